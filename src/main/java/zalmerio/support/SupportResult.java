/*
 * Models one support query result: a key, an optional query name, a SupportResultData payload, an
 * integer health state and a Properties map of query parameters, filled through setters and
 * addQueryProperty. Each rendering shows a different subset. toString shows only key and data, and
 * toHtml adds the query data and health state. getAsXML builds a SupportResult element whose
 * children come from the payload's own getAsXml and from getPropertiesElement. The message, failed
 * flag and attached files are held but appear in none of these renderings.
 */
package zalmerio.support;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Generic support utility result class.
 * Holds the key, data, health state and query properties of a single result,
 * and renders them as text, html or xml.
 */
public class SupportResult implements Serializable
{
    private static final long serialVersionUID = 4029922285296938258L;
    
    /* XML tags */
    public static final String SUPPORT_RESULT_TAG = "SupportResult";
    public static final String KEY_ATT = "key";
    public static final String QUERY_NAME_ATT = "queryName";
    public static final String DATA_TAG = "Data";
    public static final String HEALTH_STATE_ = "healthState";
    public static final String MESSAGE_ATT = "message";
    public static final String PROPERTIES_ELE = "QueryProperties";
    public static final String PROPERTY_ELE = "Property";
    public static final String PROPERTY_KEY_ATT = "key";
    public static final String PROPERTY_VALUE_ATT = "value";
    
    protected String key;
    protected SupportResultData data;
    protected int healthState;
    protected String message;
    /**
     * Starts as an empty Properties so addQueryProperty works right away; setQueryData may replace
     * it with null, which getPropertiesElement and toHtml tolerate.
     */
    protected Properties queryData = new Properties();
    protected File[] attachedFiles = null;
    protected boolean failed = false;  // whether failed to obtain info
    protected String queryName;
    
    public SupportResult()
    {
        
    }
    
    public String getQueryName()
    {
        return queryName;
    }

    public void setQueryName(String queryName)
    {
        this.queryName = queryName;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public SupportResultData getData()
    {
        return data;
    }

    public void setData(SupportResultData data)
    {
        this.data = data;
    }

    public int getHealthState()
    {
        return healthState;
    }

    public void setHealthState(int healthState)
    {
        this.healthState = healthState;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public boolean isFailed()
    {
        return failed;
    }

    public void setFailed(boolean failed)
    {
        this.failed = failed;
    }

    public Properties getQueryData()
    {
        return queryData;
    }

    public void setQueryData(Properties queryData)
    {
        this.queryData = queryData;
    }
    
    /**
     * Properties is a Hashtable, so a null propKey or value throws NullPointerException, and a
     * repeated key overwrites the earlier value.
     */
    public void addQueryProperty(String propKey, String value)
    {
        queryData.put(propKey, value);
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("key: " + key);
        sb.append(", data: " + ((data != null) ? data.toString() : "NA"));
        return sb.toString();
    }
    
    /**
     * @return an html version of this result
     */
    public String toHtml()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("key: " + key + "<br>");
        // Hashtable.toString gives the form {a=1, b=2}; a null map prints as nothing after the
        // label.
        sb.append("query data: " + ((queryData!= null) ? queryData.toString() : ""));
        sb.append(((data != null) ? ("<br>" + data.toHtml()) : "<br>NA"));
        sb.append("<br>result health indication: " + healthState);
        return sb.toString();
    }
    
    /**
     * @return an Element representing this result as xml, or null on failure
     */
    public Element getAsXML(Document doc)
    {
        try
        {
            Element elem = doc.createElement(SUPPORT_RESULT_TAG);
            elem.setAttribute(KEY_ATT, key);
            if (queryName != null)
            {
                elem.setAttribute(QUERY_NAME_ATT, queryName);
            }
            // data
            Element dataElem = (data != null) ? data.getAsXml(doc) : null;
            if (dataElem != null)
            {
                elem.appendChild(dataElem);
            }
            // health state
            elem.setAttribute(HEALTH_STATE_, String.valueOf(healthState));
            
            // query properties, if exists
            Element e = getPropertiesElement(doc);
            if (e != null)
            {
                elem.appendChild(e);
            }
            
            return elem;
        }
        catch (Exception e)
        {
            // Any exception while building, whether from the DOM or from the payload, yields null
            // rather than a partly built element, so callers must check for null.
            return null;
        }
    }
    
    /**
     * @return get the element representing the Properties attribute of this query
     */
    protected Element getPropertiesElement(Document doc)
    {        
        // Returns null only when there is no map; a map with no usable entries still yields an
        // empty QueryProperties element.
        if (queryData == null)
        {
            return null;
        }
        
        Element e = doc.createElement(PROPERTIES_ELE);
        
        // Keys are cast to String, so a non-String key throws ClassCastException, which getAsXML
        // turns into a null result; iteration follows the Hashtable's order, not insertion order.
        Iterator it = queryData.keySet().iterator();
        while (it.hasNext())
        {
            String key = (String)it.next();
            String value = queryData.getProperty(key);
            // getProperty returns null for non-String values, so those and empty strings are
            // dropped; for example {a="1", b=""} gives one Property element with key a and value
            // 1.
            if (value == null || value.length() <= 0)
            {
                continue;  // no need to include such properties
            }
            Element propElem = doc.createElement(PROPERTY_ELE);
            propElem.setAttribute(PROPERTY_KEY_ATT, key);
            propElem.setAttribute(PROPERTY_VALUE_ATT, value);
            e.appendChild(propElem);
        }
        
        return e;
    }
    
    public void printResult()
    {
    }
}
