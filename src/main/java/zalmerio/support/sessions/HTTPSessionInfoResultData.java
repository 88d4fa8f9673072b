/*
 * Collects HTTPSessionInfo entries keyed by their inherited id and renders them as one
 * HTTPSessions XML element, or as an HTML list of their text forms. Entries are added through
 * addHTTPSessionInfo after HTTPSessionInfo.init has set the id, or supplied as a whole map.
 * getAsXml and toHtml cast every key to String and every value to HTTPSessionInfo.
 */
package zalmerio.support.sessions;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportResultData;

public class HTTPSessionInfoResultData implements SupportResultData
{
    private static final long serialVersionUID = -7141779131406823742L;

    public static final String HTTP_SESSIONS_DATA_TAG = "HTTPSessions";
    protected HashMap httpSessionsData = new HashMap();	  // key = id, value: HTTPSessionInfo

    public HTTPSessionInfoResultData()
    {}

    public HTTPSessionInfoResultData(HashMap httpSessionsData)
    {
        this.httpSessionsData = httpSessionsData;
    }

    public void addHTTPSessionInfo(HTTPSessionInfo info)
    {
        if (info == null)
            return;
        // Sessions with the same id replace each other, so each id appears only once.
        httpSessionsData.put(info.getId(), info);
    }

    public Element getAsXml(Document doc)
    {
        if (httpSessionsData == null)
            return null;

        Element elem = doc.createElement(HTTP_SESSIONS_DATA_TAG);
        // HashMap order is unspecified, so the sessions can appear in any order in the XML.
        Iterator it = httpSessionsData.keySet().iterator();
        while (it.hasNext())
        {
            String id = (String) it.next();
            HTTPSessionInfo info = (HTTPSessionInfo) httpSessionsData.get(id);
            Element e = info.getAsXml(doc);
            if (e != null)
                elem.appendChild(e);
        }
        return elem;
    }

    public String toString() 
    {
    	// Unlike toHtml, a null map gives an empty string here rather than null.
    	if (httpSessionsData == null) 
    		return("");
    	return httpSessionsData.toString();
    }

	public String toHtml() 
	{
		if (httpSessionsData == null) 
			return null;
		StringBuffer sb = new StringBuffer();
		sb.append("HTTP Session:");
		Iterator it = httpSessionsData.values().iterator();
		while (it.hasNext())
		{
			HTTPSessionInfo info = (HTTPSessionInfo) it.next();
			// The heading keeps the buffer non-empty, so each session line starts with <br>.
			if (sb.length() > 0)
	    		sb.append("<br>");
			sb.append(info.toString());
		}
    	return sb.toString();
	}
}
