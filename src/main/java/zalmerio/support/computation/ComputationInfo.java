/*
 * Holds the computation time span of one log or one host, with whether it exists and whether it is
 * used in the dashboard, and renders it as a DOM element or a one-line string. A log entry carries
 * its id, name and module, and a host entry only its host; both renderings choose between these by
 * which field is set. The two dates are epoch milliseconds passed to Date, with EMPTY_VALUE
 * marking a missing bound, and they are shown only when the inherited exists flag is true.
 */
package zalmerio.support.computation;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportInfo;

public class ComputationInfo extends SupportInfo
{
    public static final String LOG_COMPUTATION_INFO_TAG = "LogComputationInfo";
    public static final String LOG_ID_ATT = "logId";
    public static final String LOG_NAME_ATT = "logName";
    public static final String HOST_ATT = "host";
    public static final String MIN_COMPUTATION_DATE_ATT = "minComputationDate";
    public static final String MAX_COMPUTATION_DATE_ATT = "maxComputationDate";
    
    /**
     * Marks a missing min or max date. Both renderings print N/A for it, and hasData treats it as
     * no data because it is not above zero.
     */
    protected static final int EMPTY_VALUE = -1;
    
    private static final long serialVersionUID = -14223504591680817L;

    protected String logId;
    protected String logName;
    protected String moduleName;
    protected String host;
    protected long minComputationDate;
    protected long maxComputationDate;
    
    /**
     * Starts true, so an entry counts as used in the dashboard until setUseInDashboard(false) is
     * called. It drives getStatus and the sort order in ComputationResultData.getLogIds.
     */
    protected boolean isUseInDashboard = true;
    
    public ComputationInfo()
    {
    }

    /**
     * Log-level entry. host stays null, so toString labels it by logId and getAsXml writes no host
     * attribute.
     */
    public ComputationInfo(String logId, String logName,String moduleName, long minComputationDate, long maxComputationDate, 
                           boolean exists)
    {
        this.logId = logId;
        this.logName = logName;
        this.moduleName = moduleName;
        
        this.minComputationDate = minComputationDate;
        this.maxComputationDate = maxComputationDate;
        this.exists = exists;
    }
    
    /**
     * Host-level entry. logId, logName and moduleName stay null, so getAsXml writes only the host
     * attribute and toString labels it by host.
     */
    public ComputationInfo(String host, long minComputationDate, long maxComputationDate, 
                           boolean exists)
    {
        this.host = host;
        this.minComputationDate = minComputationDate;
        this.maxComputationDate = maxComputationDate;
        this.exists = exists;
    }

    public String getLogId()
    {
        return logId;
    }

    public void setLogId(String logId)
    {
        this.logId = logId;
    }

    public String getLogName()
    {
        return logName;
    }

    public void setLogName(String logName)
    {
        this.logName = logName;
    }

    /**
     * Identity attributes are written only when non-null, date attributes only when exists is
     * true, and the exists attribute always. A missing entry therefore yields just its identity
     * and exists="false"; moduleName is never written.
     */
    public Element getAsXml(Document doc)
    {
        Element elem = doc.createElement(getTagName());
        
        if (logId != null){
            elem.setAttribute(LOG_ID_ATT, logId);
        }
        if (logName != null){
            elem.setAttribute(LOG_NAME_ATT, logName);
        }
        if (host != null)
        {
            elem.setAttribute(HOST_ATT, host);
        }
        
        // A date equal to EMPTY_VALUE is written as N/A, not as a number. For example,
        // minComputationDate -1 gives minComputationDate="N/A" and no formatted date for it.
        if (exists)
        {
            if (minComputationDate != EMPTY_VALUE){
                elem.setAttribute(MIN_COMPUTATION_DATE_ATT, String.valueOf(minComputationDate));
                elem.setAttribute("dateFormat", "MM/dd/yyyy HH:mm:ss");
                elem.setAttribute("formatedDate", dateFormat.format(new Date(minComputationDate)));
            }
            else{
                elem.setAttribute(MIN_COMPUTATION_DATE_ATT, "N/A");
            }
            if (maxComputationDate != EMPTY_VALUE){
                elem.setAttribute(MAX_COMPUTATION_DATE_ATT, String.valueOf(maxComputationDate));
                elem.setAttribute("dateFormat", "MM/dd/yyyy HH:mm:ss");
                elem.setAttribute("formatedDate", dateFormat.format(new Date(maxComputationDate)));
            }
            else{
                elem.setAttribute(MAX_COMPUTATION_DATE_ATT, "N/A");
            }
        }
        
        elem.setAttribute("exists", String.valueOf(exists));
        
        return elem;
    }

    /**
     * host takes precedence over logId as the label, so an entry holding both prints the host
     * only. For a missing entry the dates are replaced by DOES NOT EXIST.
     */
    public String toString()
    {        
        StringBuffer sb = new StringBuffer();
        
        if (host != null)
        {
            sb.append("host: " + host);
        }
        else
        {
            sb.append("logId: " + logId);
        }
        
        if (exists)
        {
            String minDate = (minComputationDate !=EMPTY_VALUE) ? dateFormat.format(new Date(minComputationDate)) : "N/A";
            String maxDate = (maxComputationDate !=EMPTY_VALUE) ? dateFormat.format(new Date(maxComputationDate)) : "N/A";
            sb.append (", min compuation date: " + minDate + ", max compuation date: " + maxDate);
        }
        else
        {
            sb.append (" DOES NOT EXIST");
        }
        
        return sb.toString();
    }

    public String getTagName()
    {
       return LOG_COMPUTATION_INFO_TAG;
    }

    public long getMinComputationDate()
    {
        return minComputationDate;
    }

    public void setMinComputationDate(long minComputationDate)
    {
        this.minComputationDate = minComputationDate;
    }

    public long getMaxComputationDate()
    {
        return maxComputationDate;
    }

    public void setMaxComputationDate(long maxComputationDate)
    {
        this.maxComputationDate = maxComputationDate;
    }

    public String getModuleName()
    {
        return moduleName;
    }

    public void setModuleName(String moduleName)
    {
        this.moduleName = moduleName;
    }

    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public boolean isUseInDashboard()
    {
        return isUseInDashboard;
    }

    public void setUseInDashboard(boolean isUseInDashboard)
    {
        this.isUseInDashboard = isUseInDashboard;
    }

    /**
     * True when either bound is positive, whatever the exists flag says. Both at -1 or both at 0
     * give false; min -1 with max 1000 gives true.
     */
    public boolean hasData()
    {                
        return (minComputationDate > 0) || (maxComputationDate > 0);
    }

    /**
     * The dashboard flag is checked first, so an entry not used in the dashboard reports Not
     * Active even when it exists. Otherwise the inherited exists flag picks Active or Empty.
     */
    public String getStatus()
    {
        if (!isUseInDashboard()){
            return "Not Active";
        }
        else if (isExists()){
            return "Active";
        }
        else{
            return "Empty";
        }
    }
}
