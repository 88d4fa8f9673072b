/*
 * Collects ReportInfo entries keyed by id and turns them into one Tasks XML element or an HTML
 * summary. Callers fill it through addReportInfo or pass in a prepared map. getAsXml and toHtml
 * cast every key to String and every value to ReportInfo, so such a map must hold only those
 * types.
 */
package zalmerio.support.reports;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportResultData;

public class ReportsInfoResultData implements SupportResultData
{
    public static final String TASKS_DATA_TAG = "Tasks";
    public static final String TASK_FILE_EXISTS_TAG = "taskFileExists";
    public static final String SYSTEM_TASK_FILE_EXISTS_TAG = "systemTaskFileExists";

    private static final long serialVersionUID = -1868397938095640336L;
    protected HashMap reportsData = new HashMap();   // key = id, value: ReportInfo

    public ReportsInfoResultData()
    {}

    public ReportsInfoResultData(HashMap reportsData)
    {
        this.reportsData = reportsData;
    }

    public void addReportInfo(ReportInfo info)
    {
        if (info == null)
            return;
        // A second entry with the same id replaces the first.
        reportsData.put(info.getId(), info);
    }

    public Element getAsXml(Document doc)
    {
        if (reportsData == null)
            return null;

        Element elem = doc.createElement(TASKS_DATA_TAG);
        // HashMap order is unspecified, so the order of the children in the XML can differ between
        // runs.
        Iterator it = reportsData.keySet().iterator();
        while (it.hasNext())
        {
            String id = (String) it.next();
            ReportInfo info = (ReportInfo) reportsData.get(id);
            Element e = info.getAsXml(doc);
            if (e != null)
                elem.appendChild(e);
        }
        return elem;
    }

    public String toString() 
    {
    	if (reportsData == null) 
    		return null;
    	return reportsData.toString();
    }

	public String toHtml() 
	{
		if (reportsData == null) 
			return null;
		StringBuffer sb = new StringBuffer();
		sb.append("Reports:");
		Iterator it = reportsData.values().iterator();
		while (it.hasNext())
		{
			ReportInfo info = (ReportInfo) it.next();
			// The buffer already holds the heading, so every entry, the first one included, is
			// preceded by <br>.
			if (sb.length() > 0)
	    		sb.append("<br>");
			sb.append(info.toString());
		}
    	return sb.toString();
	}
}
