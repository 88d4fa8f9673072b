/*
 * Turns a process start or end into a basic-level system audit event, taking type, object details,
 * host, user and thread name from the process info. The user comes from the info rather than from
 * a context, since none is passed.
 */
package zalmerio.eye.audit.event;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;

public class ProcessSystemAuditEvent extends SystemAuditEvent
{
	protected ZalmerioUser user = null;
	
	public ProcessSystemAuditEvent(){}
	
	public ProcessSystemAuditEvent(boolean isStart, ZalmeRioSystemProcessInfo info, int numberOfRunningProcesses)
    {
		super(AuditConstants.BASIC_AUDIT_LEVEL, null, isStart ? "START PROCESS" : "END PROCESS", isStart ? "start process" : "end process",
				info.getType(), (isStart ? "start" : "end") + " process (" + info.getId() + ") - " + info.getDesc()
				+ " (number of running processes is " + numberOfRunningProcesses  + ")",
				info.getObjectType(), info.getObjectId(), 
				info.getObjectName(), info.getHost(), null);
		
		user = info.getUser();
		// Gives the elapsed milliseconds only for end events with a positive start time, e.g.
		// started at 1000 and ended at 6000 gives 5000; otherwise -1.
		setProcessTime(!isStart && info.getStartTime() > 0 ? System.currentTimeMillis() - info.getStartTime() : -1);
		setThreadName(info.getThreadName());
    }

	@Override
    protected ZalmerioUser getUser()
    {
	    return user;
    }
}
