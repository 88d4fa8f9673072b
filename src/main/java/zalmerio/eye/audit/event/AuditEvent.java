/*
 * Carries the fields of one audit record (level, user context, type, action, context, message,
 * thread) and works out the text shown for the acting user. The six-argument constructor reads the
 * writeUserIdToAudit setting from Configuration, which makes getDisplayName print the user's name
 * instead of its display name. The seven-argument form can skip that read, which leaves the flag
 * false. getUser feeds getDisplayName, and subclasses may override it to supply a user that has no
 * context.
 */
package zalmerio.eye.audit.event;

import zalmerio.config.Configuration;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.site.UserContext;

public class AuditEvent
{
	protected int level;
	protected UserContext userContext;
	protected String type;
	protected String action;
	protected String context;
	protected String message;
	protected String threadName;
	/**
	 * Stays false after the no-argument constructor and whenever the constructor is told not to
	 * consult configuration.
	 */
	protected boolean writeUserIdToAudit = false;

	public AuditEvent(){}
	
	public AuditEvent(int level, UserContext userContext, String type, String action, String context, String message)
	{
		this(level, userContext, type, action, context, message, true);
	}
	
	public AuditEvent(int level, UserContext user, String type, String action, String context, String message, boolean setWriteUserIdFromConf)
	{
		super();
		this.level = level;
		this.userContext = user;
		this.type = type;
		this.action = action;
		this.context = context;
		this.message = message;
		if(setWriteUserIdFromConf)
			setWriteUserIdToAuditFromConfiguration();
	}
	
	protected void setWriteUserIdToAuditFromConfiguration()
	{
		// Reads the flag from configuration; it defaults to false when the property is absent.
		writeUserIdToAudit = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("writeUserIdToAudit", false);
	}
	
	public int getLevel()
	{
		return level;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public UserContext getUserContext()
	{
		return userContext;
	}

	public void setUserContext(UserContext userContext)
	{
		this.userContext = userContext;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getAction()
	{
		return action;
	}

	public void setAction(String action)
	{
		this.action = action;
	}

	public String getContext()
	{
		return context;
	}

	public void setContext(String context)
	{
		this.context = context;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}
	
	protected ZalmerioUser getUser()
	{
		// Returns null when either the context or its wrapped user is missing, so getDisplayName
		// falls back to "-".
		return (userContext != null && userContext.getUser() != null) ? userContext.getUser().getUser() : null;
	}
	
	public String getDisplayName()
	{
		String displayName = "-";
		ZalmerioUser user = getUser();
		if(user != null)
		{
			if(writeUserIdToAudit)
				displayName = user.getName();
			else
				displayName = user.getDisplayName();
			
			// The include-set text is appended after a space, e.g. display name admin with include
			// string S gives "admin S".
			if (userContext != null && !userContext.isEmptyIncludeSet())
			{
				displayName += " " + userContext.getIncldeSetDisplayString();
			}
		}
		return displayName;
	}
	
	public String getLocalIP()
	{
		return Configuration.getMachineNameUid();
	}
	
	public String getThreadName()
	{
		// Unless a name was set, this is the name of the thread calling the getter, which need not
		// be the thread that created the event.
		return threadName == null ? Thread.currentThread().getName() : threadName;
	}
	
	public void setThreadName(String threadName)
	{
		this.threadName = threadName;
	}
}
