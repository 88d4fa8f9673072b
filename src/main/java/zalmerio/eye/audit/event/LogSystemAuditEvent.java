/*
 * Builds system audit events whose object type is fixed to "Log". When a LinearBrowsingManager is
 * given, the object id, name and a cached host are taken from it.
 */
package zalmerio.eye.audit.event;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.hosts.HostsManager;

public class LogSystemAuditEvent extends SystemAuditEvent
{
	public LogSystemAuditEvent(){}
	public LogSystemAuditEvent(int level, UserContext userContext, String type, String action, String context, String message)
	{
		super(level, userContext, type, action, context, message);
	}
	
	public LogSystemAuditEvent(int level, UserContext userContext, String type, String action, String context,
            String message, LinearBrowsingManager lbm)
    {
		this(level, userContext, type, action, context, message, null, lbm);
    }
	
	public LogSystemAuditEvent(int level, UserContext userContext, String type, String action, String context,
            String message, String extraData, LinearBrowsingManager lbm)
    {
		// A null manager leaves object id, name and host null; otherwise the host comes from
		// HostsManager's cache, keyed by the manager's id.
		super(level, userContext, type, action, context, message, "Log", lbm == null ? null : lbm.getId(),
				lbm == null ? null : lbm.getName(), lbm == null ? null : HostsManager.getInstance().getCachedHostForLog(lbm.getId()),
						extraData);
    }


}
