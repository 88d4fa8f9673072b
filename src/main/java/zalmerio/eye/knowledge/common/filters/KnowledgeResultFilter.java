/*
 * Serializes result filters to and from a ResultFilter XML element whose classKey attribute picks
 * the subclass to build. Writing goes from getConfigurationAsStr to getConfiguration, which
 * subclasses extend with their own attributes. Reading goes from createFilter(String) to
 * createFilter(Element), which builds an instance through ClassResourceManager and then calls
 * setConfiguration on it. The static typesMap lets a short type key stand in for a class name in
 * both directions.
 */
package zalmerio.eye.knowledge.common.filters;

import java.io.Serializable;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.util.XMLUtil;

public abstract class KnowledgeResultFilter implements Serializable
{

    private static final long serialVersionUID = -6916018367642670907L;
    public static final String RESULT_FILTER_ELE = "ResultFilter";
    public static final String CLASS_KEY_ATT = "classKey";
    
    /**
     * Maps a short key to a class name. It is shared by every subclass and filled once in the
     * static block, so a subclass gets a short classKey only if its type is added here.
     */
    protected static HashMap typesMap = new HashMap();
    
    static
    {
        typesMap.put(TextResultFilter.TEXT_TYPE, "zalmerio.eye.knowledge.common.filters.TextResultFilter");
    }
    
    public KnowledgeResultFilter()
    {
    }

    public abstract String getType();
    
    public void setConfiguration(Element elem)
    {
        
    }
    
    public Element getConfiguration(Document doc)
    {
        Element elem = doc.createElement(RESULT_FILTER_ELE);
        // Example: a TextResultFilter writes classKey="text". A QueryResultFilter, whose "query"
        // key is not mapped, writes its full class name. createFilter accepts both forms.
        if(typesMap.containsKey(this.getType()))
        {
            elem.setAttribute(CLASS_KEY_ATT, this.getType());
        } else
        {
            elem.setAttribute(CLASS_KEY_ATT, this.getClass().getName());
        }
        return elem;
    }
    
    /**
     * Any exception while building or printing the document, or a null element from an override,
     * yields null instead of a string.
     */
    public String getConfigurationAsStr()
    {
        try
        {
            Document doc = XMLUtil.buildXml();
            Element e = getConfiguration(doc);
            if(e == null)
            {
                return null;
            }
            return XMLUtil.getXml(e, true);
        }catch(Exception ex)
        {
            return null;
        }
    }
    
    public static KnowledgeResultFilter createFilter(Element elem)
    {
        KnowledgeResultFilter result = null;
        if(elem != null)
        {
            String classKey = XMLUtil.getAttribute(elem, CLASS_KEY_ATT, null);
            if(classKey != null)
            {
                // Keys absent from typesMap are passed on unchanged and used as class names.
                if(typesMap.containsKey(classKey))
                {
                    classKey = (String) typesMap.get(classKey);
                }
                result = (KnowledgeResultFilter) ClassResourceManager.createObject(classKey);
                if(result != null)
                {
                    result.setConfiguration(elem);
                }
            }
        }
        return result;
    }
    
    public static KnowledgeResultFilter createFilter(String xml)
    {
        // Null or empty text gives null, and parse failures are swallowed and also give null.
        if(xml == null || xml.length() == 0)
        {
            return null;
        }
        
        try
        {
            Element elem = XMLUtil.parseString(xml);
            if(elem != null)
            {
                return createFilter(elem);
            } else
            {
                System.out.println("elem = " + elem);
            }
        }catch(Exception ex)
        {
            
        }
        return null;
    }
}
