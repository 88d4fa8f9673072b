/*
 * Carries a status string, and the object that raised it, to a JobStatusListener.
 */
package zalmerio.eye.common;

public class JobStatusEvent
{
	String status;
	Object source;
	
	public JobStatusEvent(Object source,String status)
	{
		setSource(source);
		setStatus(status);
	}
	
	public String getStatus()
	{
		return status;
	}
	public void setStatus(String _status)
	{
		this.status = _status;
	}
	public Object getSource()
	{
		return source;
	}
	public void setSource(Object _source)
	{
		this.source = _source;
	}
}
