/*
 * Result filter holding a text pattern and a flag saying whether it is a regular expression,
 * stored as the filter and isRegExp attributes of its ResultFilter element under the short
 * classKey "text".
 */
package zalmerio.eye.knowledge.common.filters;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class TextResultFilter extends KnowledgeResultFilter
{

    static final long serialVersionUID = -8568816275241793714L;
    public static final String TEXT_TYPE = "text";
    public static final String FILTER_ATT = "filter";
    public static final String IS_REG_EXP_ATT = "isRegExp";

    
    protected String filter;
    /**
     * Defaults to false, so a new filter is plain text until setRegExp is called.
     */
    protected boolean isRegExp = false;
    
    
    public TextResultFilter()
    {
    }

    public void setConfiguration(Element elem)
    {
        super.setConfiguration(elem);
        this.setFilter(XMLUtil.getAttribute(elem, FILTER_ATT, null));
        // A missing isRegExp attribute falls back to false.
        this.setRegExp(XMLUtil.getAttribute(elem, IS_REG_EXP_ATT, false));
    }

    public Element getConfiguration(Document doc)
    {
        Element elem = super.getConfiguration(doc);
        if(this.getFilter() != null)
        {
            elem.setAttribute(FILTER_ATT, this.getFilter());
        }
        // isRegExp is always written, as "true" or "false", while filter is written only when
        // non-null, so a round trip keeps a null pattern null.
        elem.setAttribute(IS_REG_EXP_ATT, String.valueOf(this.isRegExp()));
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
        buffer.append("type=" ).append(this.getType());
        buffer.append(",filter=" ).append(this.getFilter());
        buffer.append(",isRegExp=" ).append(this.isRegExp());
        return buffer.toString();
    }   
    
}
