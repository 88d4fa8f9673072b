/*
 * Describes one timed operation through plain mutable fields with getters and setters: its type,
 * its action, the object it acts on and the longest running time allowed. A
 * PerformanceValidationUnit reads maxAllowedTime to decide whether a measured run passed. The
 * unit's own toString embeds the text built by toString here.
 */
package zalmerio.eye.performance;

/**
* Defines a request for a system performance measuring
*
*/
public class PerformanceValidationRequest
{
	protected String type;
	protected String action;
	protected String objectType;
	protected String objectId;
	protected String objectName;

	/**
	 * Only stored and printed here; no code in this class reads a property by this name.
	 */
	protected String maxAllowedTimePropertyName;
	/**
	 * Compared by PerformanceValidationUnit.isValidated against running time measured in
	 * milliseconds. Zero or a negative value means no limit applies.
	 */
	protected long maxAllowedTime;

	public PerformanceValidationRequest(String type, String action, String objectType, String objectId, String objectName,
			String maxAllowedTimePropertyName, long maxAllowedTime)
	{
		this.type = type;
		this.action = action;
		this.objectType = objectType;
		this.objectId = objectId;
		this.objectName = objectName;

		this.maxAllowedTimePropertyName = maxAllowedTimePropertyName;
		this.maxAllowedTime = maxAllowedTime;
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

	public String getObjectType()
	{
		return objectType;
	}

	public void setObjectType(String objectType)
	{
		this.objectType = objectType;
	}

	public String getObjectId()
	{
		return objectId;
	}

	public void setObjectId(String objectId)
	{
		this.objectId = objectId;
	}

	public String getObjectName()
	{
		return objectName;
	}

	public void setObjectName(String objectName)
	{
		this.objectName = objectName;
	}

	public String getMaxAllowedTimePropertyName()
	{
		return maxAllowedTimePropertyName;
	}

	public void setMaxAllowedTimePropertyName(String maxAllowedTimePropertyName)
	{
		this.maxAllowedTimePropertyName = maxAllowedTimePropertyName;
	}

	public long getMaxAllowedTime()
	{
		return maxAllowedTime;
	}

	public void setMaxAllowedTime(long maxAllowedTime)
	{
		this.maxAllowedTime = maxAllowedTime;
	}

	public String toString()
	{
		// Null fields are appended as the text null, so a partly filled request still prints
		// without failing.
		StringBuffer buffer = new StringBuffer();
		buffer.append("type=");
		buffer.append(type);
		buffer.append(", action=");
		buffer.append(action);
		buffer.append(", objectType=");
		buffer.append(objectType);
		buffer.append(", objectId=");
		buffer.append(objectId);
		buffer.append(", objectName=");
		buffer.append(objectName);
		buffer.append(", maxAllowedTimePropertyName=");
		buffer.append(maxAllowedTimePropertyName);
		buffer.append(", maxAllowedTime=");
		buffer.append(maxAllowedTime);

		return buffer.toString();
	}
}
