/*
 * Holds a per-host job limit and system flag, read from and written to a JobsHostConfig element.
 * Loading sets host to "", maxJobs to -1 and system to true when the attributes are absent. Saving
 * returns null while host is still null.
 */
package zalmerio.eye.jobs.config;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class ZalmeRioJobsHostConfiguration
{
    public static final String JOBS_HOST_CONFIG_ELE="JobsHostConfig";
    public static final String HOST_ATT="host";
    public static final String MAX_JOBS_ATT="maxJobs";
    public static final String IS_SYSTEM_ATT="isSystem";
    /**
     * Null until it is set, either by setHost or by loading; getConfiguration returns no element
     * while it is null.
     */
    protected String host=null;
    protected int maxJobs=-1;
    /**
     * Defaults to true here and in setConfiguration, whereas the group configuration defaults
     * isSystem to false.
     */
    protected boolean  system=true;

    public ZalmeRioJobsHostConfiguration(int maxJobs)
    {
        this.maxJobs=maxJobs;
    }
    public ZalmeRioJobsHostConfiguration()
    {

    }
    protected void setConfiguration(Element elem)
    {
        if(elem==null)return;

        setHost(XMLUtil.getAttribute(elem, HOST_ATT,""));
        setMaxJobs(XMLUtil.getAttribute(elem, MAX_JOBS_ATT,-1));
        setSystem(XMLUtil.getAttribute(elem, IS_SYSTEM_ATT,true));
    }
    public Element getConfiguration(Document doc)
    {
        if(host==null)return null;
        Element elem=doc.createElement(JOBS_HOST_CONFIG_ELE);
        elem.setAttribute(HOST_ATT, getHost());
        elem.setAttribute(MAX_JOBS_ATT, String.valueOf(getMaxJobs()));
        elem.setAttribute(IS_SYSTEM_ATT, String.valueOf(isSystem()));
        return elem;
    }

    public String getHost()
    {
        return host;
    }
    public void setHost(String host)
    {
        this.host=host;
    }
    public int getMaxJobs()
    {
        return maxJobs;
    }
    public void setMaxJobs(int maxJobs)
    {
        this.maxJobs=maxJobs;
    }
    public boolean isSystem()
    {
        return system;
    }
    public void setSystem(boolean system)
    {
        this.system=system;
    }


}
