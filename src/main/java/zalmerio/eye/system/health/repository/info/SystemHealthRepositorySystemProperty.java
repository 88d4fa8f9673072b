/*
 * Holds one named property value with an optional remark and a summary flag, and writes it as one
 * text line into a shared description buffer. Identity rests on the inherited key alone: equals
 * and hashCode both use key, so two properties with the same key but different values or remarks
 * count as equal in sets and maps.
 */
package zalmerio.eye.system.health.repository.info;

import zalmerio.eye.system.health.SystemHealthDataDescriptionRequest;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.SystemHealthRepositoryData;

public class SystemHealthRepositorySystemProperty extends SystemHealthRepositoryData
{
	private static final long serialVersionUID = 6927250459686326662L;

	
	protected String value = "";
	

	protected String remark = "";
	
	protected boolean showInSummary = false;
	
	public SystemHealthRepositorySystemProperty()
	{
	}	
	
	public SystemHealthRepositorySystemProperty(String key , String name, String value)
	{
		setKey(key);
		setName(name);
		this.value = value;
	}
	
	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(obj == this)
		{
			return true;
		}
		if(obj instanceof SystemHealthRepositorySystemProperty)
		{
			// Only the keys are compared; value, name and remark are ignored.
			return key.equals(((SystemHealthRepositorySystemProperty)obj).key);
		}
		
		// Objects of any other type fall back to the superclass rule.
		return super.equals(obj);
	}
	
	@Override
	public int hashCode() 
	{
		return key.hashCode();
	}

	public String getRemark() 
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	@Override
	public void updateTextDescription(SystemHealthDataDescriptionRequest request)
	{
		StringBuilder buffer = request.getBuffer();
		
		if(request.getPrefix() != null)
		{
			buffer.append(request.getPrefix());
		}
		
		buffer.append("Name: ");
		buffer.append(getName());
		buffer.append(" , Value: ");
		buffer.append(value);
		
		// The remark segment is added only when it is non-null and non-empty, so a remark of ""
		// with name cpu and value 4 gives "Name: cpu , Value: 4" and then the line ending.
		if(remark != null && remark.length() > 0)
		{
			buffer.append(" , Remark: ");
			buffer.append(remark);
		}
		
		// Severity is skipped when it is -1 and status when it is 0, so neither appears unless set
		// to something else.
		if(getSeverity() != -1)
		{
			buffer.append(" , Severity: ");
			buffer.append(getSeverityString());
		}
		if(getStatus() != 0)
		{
			buffer.append(" , Status: ");
			buffer.append(getStatusString());
		}
		
		// The update time is printed only when it differs from the creation time.
		if(getLastUpdateTime() != getCreatedTime())
		{
			buffer.append(" , Last Update Time: ");
			buffer.append(SystemHealthHelper.getDateInStringFormat(getLastUpdateTime()));
		}
		
		// Called last so the line ending follows every optional segment.
		appendEndOfLine(buffer , request);
	}

	public boolean isShowInSummary()
	{
		return showInSummary;
	}

	public void setShowInSummary(boolean showInSummary)
	{
		this.showInSummary = showInSummary;
	}
	
	
}
