/*
 * Text-based bucket filter holding a pattern string, a flag telling whether it is a regular
 * expression, and a column list. It registers under the alias "text", and its configuration
 * methods add filter and isRegExp attributes on top of the base classKey attribute, so a filter
 * can go through getConfiguration and SimilarityResultsBucketFilter.createFilter and come back
 * with the same pattern and flag.
 */
package zalmerio.eye.data.util.similarity.admin.filters;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class SimilarityTextResultFilter extends SimilarityResultsBucketFilter {
    static final long serialVersionUID = -8568816275241793714L;
    public static final String TEXT_TYPE = "text";
    
    public static final String FILTER_ATT = "filter";
    public static final String IS_REG_EXP_ATT = "isRegExp";
    
    protected String filter;
    protected boolean isRegExp = false;
    /**
     * Neither written to nor read from XML, so it is lost in a configuration round trip.
     */
    protected int[] columns;
    
    public SimilarityTextResultFilter()
    {
        
    }
    
    public SimilarityTextResultFilter(String filter, boolean isRegExp)
    {
        this.filter = filter;
        this.isRegExp = isRegExp;
    }
    
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        setFilter(XMLUtil.getAttribute(elem, FILTER_ATT, null));
        setRegExp(XMLUtil.getAttribute(elem, IS_REG_EXP_ATT, false));
    }

    
    public Element getConfiguration(Document doc)
    {
        Element elem = super.getConfiguration(doc);
        String f = getFilter();
        if (f != null) {
            // XML attribute-value normalisation would turn raw line breaks into spaces, so each
            // run of CR/LF characters becomes one <TEXT> token instead; for example "a\r\nb" is
            // written as "a<TEXT>b" and is not turned back on read.
            if (f.indexOf("\n") != -1 || f.indexOf("\r") != -1) {
               f = f.replaceAll("[\\n\\r]+", "<TEXT>"); 
            }
            elem.setAttribute(FILTER_ATT, f);
        }
        // Always written, so a reloaded filter gets an explicit true or false.
        elem.setAttribute(IS_REG_EXP_ATT, String.valueOf(isRegExp()));
        return elem;
    }
    
    public String getType()
    {
        return TEXT_TYPE;
    }
    
    public String getFilter()
    {
        return filter;
    }
    
    public void setFilter(String filter)
    {
        this.filter = filter;
    }
    
    public boolean isRegExp()
    {
        return isRegExp;
    }
    
    public void setRegExp(boolean isRegExp)
    {
        this.isRegExp = isRegExp;
    }
    
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("type=").append(getType());
        buffer.append(",filter=").append(getFilter());
        buffer.append(",isRegExp=").append(isRegExp());
        return buffer.toString();
    }

    public int[] getColumns()
    {
        return columns;
    }

    public void setColumns(int[] columns)
    {
        this.columns = columns;
    }
}
