/*
 * Converts bucket filters to and from an XML ResultFilter element. The classKey attribute holds
 * either a short alias from typesMap or a full class name. createFilter resolves the alias,
 * instantiates the class through ClassResourceManager, then lets the new object read its own
 * attributes in setConfiguration. getConfiguration writes the matching classKey, so a subclass
 * extends both methods to round-trip its fields.
 */
package zalmerio.eye.data.util.similarity.admin.filters;

import java.io.Serializable;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.util.XMLUtil;

public abstract class SimilarityResultsBucketFilter implements Serializable {
  
    private static final long serialVersionUID = 1550042633224793514L;
    public static final String RESULT_FILTER_ELE = "ResultFilter";
    public static final String CLASS_KEY_ATT = "classKey";
    
    /**
     * Alias to class-name table; the alias is written instead of the class name whenever a
     * filter's getType() is a key here.
     */
    protected static HashMap typesMap = new HashMap();
    
    static {
        typesMap.put("text", "zalmerio.eye.data.util.similarity.admin.filters.SimilarityTextResultFilter");
    }
    
    public abstract String getType();

    public void setConfiguration(Element elem) {
    }
    
    public Element getConfiguration(Document doc)
    {
        Element elem = doc.createElement(RESULT_FILTER_ELE);
        // Example: a text filter writes classKey="text", while a subclass whose type is not
        // registered writes its fully qualified class name, which createFilter later passes
        // straight to ClassResourceManager.
        if (typesMap.containsKey(getType()))
            elem.setAttribute(CLASS_KEY_ATT, getType());
       else
            elem.setAttribute(CLASS_KEY_ATT, getClass().getName());
        return elem;
    }
    
    public String getConfigurationAsStr()
    {
        try {
            Document doc = XMLUtil.buildXml();
            Element e = getConfiguration(doc);
            if (e == null)
                return null;
            return XMLUtil.getXml(e, true);
        } catch(Exception e) {
            return null;
        }
    }
    
    public static SimilarityResultsBucketFilter createFilter(Element elem)
    {
        SimilarityResultsBucketFilter result = null;
        if (elem != null) {
            String classKey = XMLUtil.getAttribute(elem, CLASS_KEY_ATT, null);
            if (classKey != null) {
                if (typesMap.containsKey(classKey))
                    classKey = (String) typesMap.get(classKey);
                result = (SimilarityResultsBucketFilter) ClassResourceManager.createObject(classKey);
                if (result != null)
                    result.setConfiguration(elem);
            }
        }  
        return result;
    }
    
    public static SimilarityResultsBucketFilter createFilter(String xml)
    {
        if (xml == null || xml.length() == 0)
            return null;
        // Parse errors are swallowed, so both malformed XML and a null parse result give null.
        try {
            Element elem = XMLUtil.parseString(xml);
            if (elem != null) {
                return createFilter(elem);
            }
            System.out.println("elem = "+XMLUtil.getXml(elem, false));
        } catch(Exception e) {
        }
        return null;
    }
}
