/*
 * Builds a system audit event from a queue job. The job state code sets the type and action text,
 * the job type sets the audit context, and the job details supply host, object type, object id and
 * job name. Process time is copied from the job statistics only when the job is completed. The
 * second constructor replaces the message prefix, and the job's user, when present, takes
 * precedence over the inherited user.
 */
package zalmerio.eye.jobs.core;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.event.SystemAuditEvent;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.site.SystemUserConext;

public class JobSystemAuditEvent extends SystemAuditEvent
{

    protected ZalmerioUser user=null;

    public JobSystemAuditEvent()
    {
    }

    public JobSystemAuditEvent(ZalmeRioQueueJob job)
    {
        // Starts from the system user context at the basic audit level, with the job type passed
        // as the audit subject.
        super(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),"","", job.getJobType(), "");
        setType(getTypeString(job.getJobState()));
        setAction(getActionString(job.getJobState()));
        
        ZalmeRioQueueJobDetails details=job.getDetails();
        // For example, state 4, key "k1" and name "Daily" give the message "Start job(k1) -
        // Daily".
        setMessage(getActionString(job.getJobState())+"("+job.getJobKey()
                +") - "+details.getJobName());
        setContext(getAuditContext(job.getJobType()));
        setHost(details.getHost());
        setObjectType(details.getObjectType());
        setObjectId(details.getObjectId());
        ZalmeRioJobStatistics statistics=job.getStatistics();
        // Both conditions are needed; a running job, or one without statistics, leaves the process
        // time unset.
        if(job.isJobCompleted()&&statistics!=null)
        {
            setProcessTime(statistics.getAuditTime());
        }
        // Kept so that getUser can report the job's user instead of the system user.
        user=job.getUser();

    }

    public JobSystemAuditEvent(ZalmeRioQueueJob job, String message)
    {
        // Builds the full event first and then replaces only the message, so the action prefix is
        // swapped for the caller's text.
        this(job);
        ZalmeRioQueueJobDetails details=job.getDetails();
        setMessage(message+"("+job.getJobKey()+") - "+details.getJobName());
    }

    /**
     * Codes 4 and 9, 5 and 10, and 7 and 8 each share one label; any other code is returned as its
     * number as text.
     */
    protected String getTypeString(int type)
    {
        switch(type)
        {
        case 4:
        case 9:
            return "START JOB";
        case 5:
        case 10:
            return "END JOB";
        case 6:
            return "IGNORE JOB";
        case 7:
        case 8:
            return "STOP JOB";
        default:
            return String.valueOf(type);
        }
    }

    protected String getActionString(int type)
    {
        switch(type)
        {
        case 4:
        case 9:
            return "Start job";
        case 5:
        case 10:
            return "End job";
        case 6:
            return "Ignore job";
        case 7:
        case 8:
            return "Cancel job";
        default:
            return "Job";
        }
    }
    
    /**
     * Known job types map to fixed context names; any other value, including null, is returned
     * unchanged.
     */
    protected String getAuditContext(String jobType)
    {
	if("indexing".equals(jobType))return "SEARCH_ENGINE";
	if("collection".equals(jobType))return "LOG_COLLECTION";
	if("dashboard".equals(jobType))return "DASHBOARD";
	if("monitor".equals(jobType))return "MONITORS";
	if("report".equals(jobType))return "REPORTS";
	if("logsync".equals(jobType))return "LOGS_SYNC";
	if("dataConsumer".equals(jobType))return "AUDITY";
	return jobType;	    
    }

    /**
     * Falls back to the inherited user only when the job had no user.
     */
    protected ZalmerioUser getUser()
    {
        return user==null ? super.getUser() : user;
    }
}
