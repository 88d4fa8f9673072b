/*
 * Wraps a DataConsumerRef to give it readable times for logs and saving. The Format getters return
 * a DateUtil string, or null when the ref is missing or the time is negative. toString builds a
 * JSON-style string, and clone deep-copies the wrapped ref.
 */
package zalmerio.eye.shredder.impl;

import java.io.Serializable;
import java.util.Date;

import zalmerio.eye.data.consumers.DataConsumerRef;
import zalmerio.eye.util.DateUtil;

public class LogShredderDataConsumerRef implements Serializable, Cloneable 
{
	private static final long serialVersionUID = 2309048676071242765L;
	
	protected DataConsumerRef ref;

	public LogShredderDataConsumerRef()
	{
		super();
	}
	
	public LogShredderDataConsumerRef(DataConsumerRef ref)
	{
		super();
		this.ref = ref;
	}



	public DataConsumerRef getRef()
	{
		return ref;
	}

	public void setRef(DataConsumerRef ref)
	{
		this.ref = ref;
	}

	public String getMinTimeFormat()
	{
		// A negative time counts as unset; zero is still formatted.
		if (ref != null && ref.getMinTime() >= 0)
			return DateUtil.formatDate(ref.getMinTime());
		return null;
	}
	
	public String getMaxTimeFormat()
	{
		if (ref != null && ref.getMaxTime() >= 0)
			return DateUtil.formatDate(ref.getMaxTime());
		return null;
	}
	
	public String getCreateTimeFormat()
	{
		if (ref != null && ref.getCreatedTime() >= 0)
			return DateUtil.formatDate(ref.getCreatedTime());
		return null;
	}
	
	public String toString()
	{
		// Unlike the getters, toString uses Date.toString, and missing or negative values become
		// empty strings rather than null.
		StringBuilder sb = new StringBuilder("{\"minTime\":\"")
		.append((ref != null && ref.getMinTime() >= 0) ? new Date(ref.getMinTime()) : "")
		.append("\", \"maxTime\":\"")
		.append((ref != null && ref.getMaxTime() >= 0) ? new Date(ref.getMaxTime()) : "")
		.append("\", \"createdTime\":\"")
		.append((ref != null && ref.getCreatedTime() >= 0) ? new Date(ref.getCreatedTime()) : "")
		.append("\", \"startRefKey\":\"")
		.append((ref != null && ref.getStartDataRefKey() != null) ? ref.getStartDataRefKey() : "")
		.append("\", \"lastRefKey\":\"")
		.append((ref != null && ref.getLastDataRefKey() != null) ? ref.getLastDataRefKey() : "")
		.append("\"}");
		return sb.toString();
	}
	
	@Override
	public LogShredderDataConsumerRef clone() throws CloneNotSupportedException
	{
		// The wrapped ref is cloned too, so the copy never shares it with the original.
		LogShredderDataConsumerRef result = (LogShredderDataConsumerRef) super.clone();
		if (result != null && ref != null)
			result.ref = ref.clone();
		return result;
	}
	
}
