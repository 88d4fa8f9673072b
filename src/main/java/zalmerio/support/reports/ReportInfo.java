/*
 * Holds the identity, run count and last run time of one report task, and renders it as a TaskInfo
 * XML element or as a one-line text summary. ReportsInfoResultData collects these objects keyed by
 * id and calls getAsXml and toString on each one. The inherited exists flag decides which form
 * both renderers produce: the full one with run details, or a short one marking the task as
 * missing.
 */
package zalmerio.support.reports;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.support.SupportInfo;

public class ReportInfo extends SupportInfo
{
    public static final String TASK_INFO_TAG = "TaskInfo";

    public static final String TOTAL_RUNTIMES_ATT = "totalRuntimes";
    public static final String LAST_RUN_ATT ="lastRun";

    private static final long serialVersionUID = -603396178574034725L;
    /**
     * Both run fields start at -1 when the no-argument constructor is used and nothing is set
     * afterwards.
     */
    protected int totalRuntimes = -1;
    protected long lastRun = -1;

    public ReportInfo()
    {}
    
    public ReportInfo(
    	String id,
    	String name,
    	String description,
    	int totalRuntimes,
    	long lastRun,
   		boolean exists)
    {
    	this.id = id;
    	this.name = name;
    	this.description = description;
    	this.totalRuntimes = totalRuntimes;
    	this.lastRun = lastRun;
    	this.exists = exists;
    }    

    public int getTotalRuntimes()
    {
        return totalRuntimes;
    }

    public void setTotalRuntimes(int totalRuntimes)
    {
        this.totalRuntimes = totalRuntimes;
    }

    public long getLastRun()
    {
        return lastRun;
    }

    public void setLastRun(long lastRun)
    {
        this.lastRun = lastRun;
    }

    /**
     * A missing task carries only id, name and exists="false". The run fields are written only
     * when exists is true, and they appear as "-1" if they were never set.
     */
    public Element getAsXml(Document doc)
    {
        Element elem = doc.createElement(TASK_INFO_TAG);
        if (id != null)
            elem.setAttribute("id", id);
        if (name != null)
            elem.setAttribute("name", name);
        if (exists)
        {
            if (description != null)
                elem.setAttribute("description", description);
            elem.setAttribute(TOTAL_RUNTIMES_ATT, String.valueOf(totalRuntimes));
            elem.setAttribute(LAST_RUN_ATT, String.valueOf(lastRun));
        }
        else
        {
            elem.setAttribute("exists", "false");
        }
        return elem;
    }
    
    public String toString()
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append("id: " + id + ", name: " + name);
    	if (exists)
    	{
	    	sb.append(", desc: " + (description != null ? description : "NA"));
	    	// The pattern is read from configuration on every call and falls back to
	    	// month/day/year with 24-hour time. lastRun is treated as epoch milliseconds.
	    	String dateFormat = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat","MM/dd/yyyy HH:mm:ss");
	    	SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
	    	String date = sdf.format(new Date(lastRun));
	    	sb.append(", total runs: " + totalRuntimes + ", last run: " + date);
    	}
    	else
    		sb.append(" DOES NOT EXIST");
    	return(sb.toString());
    }

	public String getTagName() 
	{
		return TASK_INFO_TAG;
	}
}
