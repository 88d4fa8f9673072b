/*
 * Builds the queue job that runs one monitor. createZalmeRioQueueJob first checks the monitor id,
 * then resolves the Verifier, preferring one set on the builder over a lookup by id, and runs the
 * system health check. It then fills the details: log details for log verifiers, a miss-fire
 * policy for search verifiers with a predefined fixed time delay, the monitor id, optional
 * prepared data and the external-run flag. Subclasses add entries through setAdditionalExtraData
 * before the job is created. The job level starts at 0 and becomes 2 when one of the monitor's
 * writer log types appears in the configured heavy log types.
 */
package zalmerio.eye.jobs.builders;

import java.io.Serializable;

import zalmerio.config.Configuration;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.executers.ZalmeRioMonitorJobExecuter;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.verifiers.LogVerifier;
import zalmerio.eye.verifiers.SearchVerifier;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;
import zalmerio.eye.verifiers.writers.MonitorWriterConfiguration;

public class ZalmeRioMonitorJobBuilder extends ZalmeRioJobBuilder {
    
    protected String monitorId = null;
    protected Verifier verifier = null;
    protected Serializable preparedExecutionData = null;
    protected boolean allowRunExternal = true;
    
    /**
     * Every monitor job starts with this priority as its default.
     */
    public ZalmeRioMonitorJobBuilder() {
        setPriority(JobExecutionPolicy.HIGH_PRIORITY);
    }
    
    @Override
    public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception {
        
        if (monitorId == null || monitorId.length() == 0) {
            throw new IllegalArgumentException("No monitor id was supplied");
        }
        // A verifier set through setVerifier is used as is and skips the VerifierManager lookup.
        // The monitor id is still required, because it names the job.
        Verifier ver = verifier!= null ? verifier : VerifierManager.getInstance().getVerfierFromId(this.monitorId);
        if (ver == null) {
            throw new IllegalArgumentException("No monitor exists for monitor id " + this.monitorId);
        }
        
        // Runs before any details are built, so if this health check throws, no job is created.
        ZalmeRioSystemHealth.getInstance().getSystemHealthStatus().checkConfigurationProblemError();
        
        String name = ver.getName();
        // For example, id 42 with verifier name Errors gives job id monitor_42 and display name
        // Monitor Errors (42).
        ZalmeRioQueueJobDetails details = new ZalmeRioQueueJobDetails("monitor_" + monitorId, "monitor","Monitor " + name+" ("+this.monitorId+")");
        details.setShortJobName(name);
        
        if (ver instanceof LogVerifier){
            String logId = ((LogVerifier) ver).getLogId();
            if (logId != null && logId.length()>0 ){
                updateDetailsWithLog(details, logId);
            }
        }else if (ver instanceof SearchVerifier){
            SearchVerifier sv = (SearchVerifier)ver;
            if (sv.hasPredefinedFixTimeDelay()){
                // The policy is set on the builder itself, not on the details, so it stays set if
                // the same builder builds again.
                setMissFirePolicy(1);
            }
        }

        details.setExtraData("monitorId", this.monitorId);
        details.setExecuterClass(ZalmeRioMonitorJobExecuter.class.getName());
        // Called after the single-monitor executer class is set, so a subclass can replace that
        // class here, as the merged monitor builder does.
        setAdditionalExtraData(details);
        if (this.preparedExecutionData != null){
            details.setExtraData("monitorPreparedData", this.preparedExecutionData);
        }
        details.setExtraData("allowRunExternal", isAllowRunExternal());
        ZalmeRioQueueJob job = new ZalmeRioQueueJob(details);
        updateJobDefaults(job);
        
        // Set after updateJobDefaults, so the level chosen here is the one the job keeps, whatever
        // the defaults applied.
        job.setJobLevel(0);
        // monitors writing to a configured heavy log type run as heavy jobs
        MonitorWriterConfiguration writerConfiguration = ver.getWriterConfiguration();
        if (writerConfiguration != null &&  StringUtil.isNotEmpty(writerConfiguration.getLogTypesAsStr())){
            String[] logTypes = writerConfiguration.getLogTypes();
            if (logTypes != null && logTypes.length>0){
                // The heavy list is a single string and the check below is a substring match. For
                // example, writer log types {audit} with the property audit,trace give level 2.
                // With no property set, the level stays 0.
                String heavyLogTypes = Configuration.getInstance().getPropertiesManager().getProperty("monitor.tasks.heavyLogTypes", null);
                if (StringUtil.isNotEmpty(heavyLogTypes)){
                    for (String logType :logTypes){
                        if (heavyLogTypes.contains(logType)){
                            job.setJobLevel(2);
                            break;
                        }
                    }
                }
            }
            
        }
        
        return job;
    }

    /**
     * Empty here, so a plain monitor job gets only the entries set in createZalmeRioQueueJob.
     */
    protected void setAdditionalExtraData(ZalmeRioQueueJobDetails details) {
        
    }

    public String getMonitorId() {
        return monitorId;
    }

    public void setMonitorId(String monitorId) {
        this.monitorId = monitorId;
    }

    public Verifier getVerifier() {
        return verifier;
    }

    public void setVerifier(Verifier verifier) {
        this.verifier = verifier;
    }

    public Serializable getPreparedExecutionData() {
        return preparedExecutionData;
    }

    public void setPreparedExecutionData(Serializable preparedExecutionData) {
        this.preparedExecutionData = preparedExecutionData;
    }

    public boolean isAllowRunExternal() {
        return allowRunExternal;
    }

    public void setAllowRunExternal(boolean allowRunExternal) {
        this.allowRunExternal = allowRunExternal;
    }

   
}
