/*
 * Result filter holding a single query string, kept in the filter attribute of its ResultFilter
 * element; since "query" is not in the shared typesMap, its classKey is written as the full class
 * name.
 */
package zalmerio.eye.knowledge.common.filters;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class QueryResultFilter extends KnowledgeResultFilter
{

    private static final long serialVersionUID = 7668725010718343392L;
    public static final String QUERY_TYPE = "query";
    public static final String FILTER_ATT = "filter";

    
    protected String filter;
    
    public QueryResultFilter()
    {
    }

    public void setConfiguration(Element elem)
    {
        super.setConfiguration(elem);
        // The attribute is read with a null fallback, so a missing filter attribute leaves the
        // field null.
        this.setFilter(XMLUtil.getAttribute(elem, FILTER_ATT, null));
    }

    public Element getConfiguration(Document doc)
    {
        Element elem = super.getConfiguration(doc);
        // A null filter is left out of the element rather than written, which reads back as null.
        if(this.getFilter() != null)
        {
            elem.setAttribute(FILTER_ATT, this.getFilter());
        }
        return elem;
    }
    
    public String getType()
    {
        return QUERY_TYPE;
    }

    public String getFilter()
    {
        return filter;
    }

    public void setFilter(String filter)
    {
        this.filter = filter;
    }
    

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("type=" ).append(this.getType());
        buffer.append(",filter=" ).append(this.getFilter());
        return buffer.toString();
    }   
    
}
