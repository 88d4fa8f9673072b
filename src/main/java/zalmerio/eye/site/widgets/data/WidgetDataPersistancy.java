/*
 * A serializable record of a cached widget result: the data payload, the key of the request that
 * produced it, request and result timestamps, data consumption time, and a running-time average
 * with its weight. The class only stores these values and gives no rules between them.
 */
package zalmerio.eye.site.widgets.data;

import java.io.Serializable;

public class WidgetDataPersistancy implements Serializable
{
	/**
	 * The file name used when a result is persisted to disk.
	 */
	public static final String persistancyAllDataFileName = "gadgetResult.ser";

	private static final long serialVersionUID = -6622137717318736026L;
	/**
	 * Must itself be serializable, or writing the whole record fails.
	 */
	protected Serializable data;
	protected String requestKey;
	protected long requestTimestamp;
	protected long resultTimestamp;
	protected long dataConsumptionTime;
	/**
	 * The average and its weight both start at 0. Whoever updates one must update the other so the
	 * average stays meaningful.
	 */
	protected long avgRunningTime = 0;
	protected int runningTimeWeight = 0;
	
	public Serializable getData()
	{
		return data;
	}
	public void setData(Serializable data)
	{
		this.data = data;
	}
	public String getRequestKey()
	{
		return requestKey;
	}
	public void setRequestKey(String requestKey)
	{
		this.requestKey = requestKey;
	}
	public long getRequestTimestamp()
	{
		return requestTimestamp;
	}
	public void setRequestTimestamp(long requestTimestamp)
	{
		this.requestTimestamp = requestTimestamp;
	}
	
	public long getResultTimestamp()
	{
		return resultTimestamp;
	}
	public void setResultTimestamp(long resultTimestamp)
	{
		this.resultTimestamp = resultTimestamp;
	}
	public long getDataConsumptionTime()
	{
		return dataConsumptionTime;
	}
	public void setDataConsumptionTime(long dataConsumptionTime)
	{
		this.dataConsumptionTime = dataConsumptionTime;
	}
	public long getAvgRunningTime()
	{
		return avgRunningTime;
	}
	public void setAvgRunningTime(long avgRunningTime)
	{
		this.avgRunningTime = avgRunningTime;
	}
	public int getRunningTimeWeight()
	{
		return runningTimeWeight;
	}
	public void setRunningTimeWeight(int runningTimeWeight)
	{
		this.runningTimeWeight = runningTimeWeight;
	}
	
	
}
