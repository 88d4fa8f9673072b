/*
 * Extends the audit record with the object it concerns (type, id, name), the host, an elapsed
 * processing time and free extra data. Both constructors that take arguments pass false for the
 * configuration flag. Events of this family therefore show the user's display name rather than its
 * name.
 */
package zalmerio.eye.audit.event;

import zalmerio.eye.site.UserContext;

public class SystemAuditEvent extends AuditEvent
{
	protected String objectType;
	protected String objectId;
	protected String objectName;
	protected String host;
	/**
	 * -1 means no time was measured; ProcessSystemAuditEvent sets a real value only for end
	 * events.
	 */
	protected long processTime = -1;
	protected String extraData;
	
	public SystemAuditEvent(){}
	
	/**
	 * Leaves the object, host and extra data fields null.
	 */
	public SystemAuditEvent(int level, UserContext userContext, String type, String action, String context,
            String message)
    {
		super(level, userContext, type, action, context, message, false);
    }
	
	public SystemAuditEvent(int level, UserContext userContext, String type, String action, String context,
            String message, String objectType, String objectId, String objectName, String host, String extraData)
    {
		super(level, userContext, type, action, context, message, false);
		
		this.objectType = objectType;
		this.objectId = objectId;
		this.objectName = objectName;
		this.host = host;
		this.extraData = extraData;
    }

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public long getProcessTime() {
		return processTime;
	}

	public void setProcessTime(long processTime) {
		this.processTime = processTime;
	}

	public String getExtraData() {
		return extraData;
	}

	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}



}
