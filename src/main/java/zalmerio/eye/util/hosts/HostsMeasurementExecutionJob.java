/*
 * Scheduled job that runs one measurement type through HostsMeasurementRunner, either on
 * configured hosts or on all hosts that have default measurement info for that type. A static map
 * keyed by type and host list holds each run's start time, so a second run with the same key is
 * skipped until it ends or the timeout passes. The type, writer type and comma-separated hosts are
 * read and written as XML attributes.
 */
package zalmerio.eye.util.hosts;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.scheduler.XpoJob;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.hosts.measurements.HostsMeasurementRunner;

/**
 * class to manage execution of any kind of hosts measurement for all site hosts or per given hosts and per given type of measurement
 *
 */
public class HostsMeasurementExecutionJob extends XpoJob {
    
    public final static String MEASUREMENT_TYPE_ATT="measurementType";
    public final static String WRITER_TYPE_ATT="writerType";
    public final static String HOSTS_ATT="hosts";
    
    protected boolean isDefault=false;
    protected String measurementType;
    protected String measurementWriterType;
    protected String[] hosts;
    /**
     * Static, so it is shared by every job instance; it maps a job key to that run's start time in
     * milliseconds.
     */
    protected static HashMap<String, Long> runningJobs=new HashMap<String, Long>();
    /**
     * Defaults to 600000 ms, which is ten minutes.
     */
    protected long
    jobExecutionTimeout=Configuration.getInstance().getPropertiesManager().getPropertyAsLong("hostMeasurementExecutionTimeout", 600000L); // every job can be run only once in this period of time, if a job accidentally terminates unexpectedly, then job will be able to run again by this jobExecutionTimeout
    
    @Override
    public void execute() {
        // No work is done unless the dashboard check passes; without a measurement type nothing
        // runs either.
        if(!SiteManagment.getInstance().getZalmerioManagment().isDashboardValidAndComponentExists()) return;
        if(getMeasurementType()!=null) {
            String jobKey=getJobKey();
            long current=System.currentTimeMillis();
            // let's check if another job with same key is running, if so allow only to run one job
            synchronized (runningJobs) {
                Long exceutionTime=runningJobs.get(jobKey);
                if(exceutionTime!=null) {
                    // With the ten-minute default, a run at t+5 min after a start at t returns at
                    // once, while a run at t+11 min proceeds and overwrites the start time.
                    if((current-exceutionTime)<jobExecutionTimeout) return; // allow to run same job only after timeout period, to avoid running same job while it is actually running
                }
                // The check and the claim sit in one synchronized block, so two threads cannot
                // both pass the check for the same key.
                runningJobs.put(jobKey, current);
            }
            try {
                String[] hosts=getHosts();
                // When no hosts are configured, all default hosts for the type are used; an empty
                // result skips the run but still frees the key.
                if(hosts==null) hosts=HostsManager.getInstance().getAllDefaultMeasurementInfoHosts(getMeasurementType());
                if(hosts!=null && hosts.length>0) {
                    HostsMeasurementRunner runner=new HostsMeasurementRunner();
                    runner.setDefault(isDefault());
                    runner.setHosts(hosts);
                    runner.setMeasurementType(getMeasurementType());
                    runner.setMeasurementWriterType(getMeasurementWriterType());
                    runner.run();
                }
            }
            finally {
                // Removing the key in finally frees it even when the runner throws; the timeout
                // covers a run that ends without reaching this point.
                synchronized (runningJobs) {
                    runningJobs.remove(jobKey);
                }
            }
        }
    }
    
    /**
     * Builds the key as the type, then *;*, then the host list. For example, type cpu with hosts
     * a,b gives cpu*;*a,b, and no hosts gives cpu*;*ALL. Host order matters, so b,a is a different
     * key.
     */
    protected String getJobKey() {
        StringBuffer sb=new StringBuffer();
        if(getMeasurementType()!=null) sb.append(getMeasurementType());
        String hostsStr=getHostsAsString();
        if(hostsStr==null || hostsStr.length()==0) hostsStr="ALL";
        if(sb.length()>0) sb.append("*;*");
        sb.append(hostsStr);
        return sb.toString();
        
    }

    @Override
    public void setConfiguration(Element elem) {
        // Missing attributes give null.
        setMeasurementType(XMLUtil.getAttribute(elem, MEASUREMENT_TYPE_ATT, null));
        setMeasurementWriterType(XMLUtil.getAttribute(elem, WRITER_TYPE_ATT, null));
        String hostsStr=XMLUtil.getAttribute(elem, HOSTS_ATT, null);
        // Split on commas without trimming, so a, b yields a host with a leading space.
        if(hostsStr!=null && hostsStr.length()>0) setHosts(hostsStr.split(","));
    }
    
    @Override
    public Element getConfiguration(Document doc) {
        Element elem=super.getConfiguration(doc);
        if(getMeasurementType()!=null) elem.setAttribute(MEASUREMENT_TYPE_ATT, getMeasurementType());
        if(getMeasurementWriterType()!=null) elem.setAttribute(WRITER_TYPE_ATT, getMeasurementWriterType());
        String hostsStr=getHostsAsString();
        // Default jobs do not save their host list, since they resolve hosts at run time.
        if(hostsStr!=null && !isDefault()) elem.setAttribute(HOSTS_ATT, hostsStr);
        return elem;
    }
    
    protected String getHostsAsString() {
        // Null and empty arrays both give null, which getJobKey maps to ALL.
        if(hosts==null || hosts.length==0) return null;
        StringBuffer sb=new StringBuffer();
        for(int i=0;i<hosts.length;i++) {
            if(sb.length()>0) sb.append(",");
            sb.append(hosts[i]);
        }
        return sb.toString();
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public String getMeasurementType() {
        return measurementType;
    }

    public void setMeasurementType(String measurementType) {
        this.measurementType = measurementType;
    }

    public String getMeasurementWriterType() {
        return measurementWriterType;
    }

    public void setMeasurementWriterType(String measurementWriterType) {
        this.measurementWriterType = measurementWriterType;
    }

    public String[] getHosts() {
        return hosts;
    }

    public void setHosts(String[] hosts) {
        this.hosts = hosts;
    }

}
