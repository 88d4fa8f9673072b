/*
 * Holds one log's row for a system overview: its name, host, collector, store size, last-modified
 * time and a thirty-slot series of daily data volumes. The main constructor fills the identity and
 * size fields from a LogInfo and the host cache. setData must run afterwards to fill the daily
 * series from the statistics and to format the size text. Until then logSize stays null.
 * getDataPerDay and getLastModified hand out derived values (a zero-filled copy and formatted
 * text) rather than the stored fields, and the statistics getters are marked JsonIgnore.
 */
package zalmerio.eye.system;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import zalmerio.eye.LogInfo;
import zalmerio.eye.data.store.log.LogDataInfo;
import zalmerio.eye.data.store.log.LogDataInfoStatistics;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.HostsManager;

public class SystemOverviewTopLogData implements Serializable, Cloneable 
{
	private static final long serialVersionUID = 9007436724674442815L;
	private String logName;
	/**
	 * Slot 29 holds the newest day and slot 0 the oldest; callers reading through getDataPerDay
	 * see unfilled slots as 0.0.
	 */
	private Double[] dataPerDay;
	/**
	 * Source of the daily volumes read by setData and getMaxDayDataVolume; both dereference it, so
	 * it must be set first.
	 */
	private zalmerio.eye.data.store.log.LogDataInfoStatistics logStat;
	private long logDataPrevPeriod;
	/**
	 * Store size as reported by the log data info when constructed; setData turns it into the
	 * logSize text.
	 */
	private Double size;
	private String lastModified;
	private String logSize;
	private String host;
	private String collector;
	/**
	 * Store last-modified time in epoch milliseconds; -1 means unknown and makes getLastModified
	 * return an empty string.
	 */
	private long lut;
	
	public SystemOverviewTopLogData(LogDataInfoStatistics stat,
			long logDataPrevPeriod,
			LogInfo info) 
	throws JsonParseException, JsonMappingException, IOException
	{
		// Fixed at thirty slots, one per day; setData fills at most thirty, so shorter histories
		// leave leading nulls.
		this.dataPerDay = new Double[30];
		this.logStat = stat;
		this.setLogName(info.getLbmName());
		this.logDataPrevPeriod = logDataPrevPeriod;
		
		LogDataInfo dataInfo = info.getLogDataInfo();
		this.setLut(dataInfo.getStoreLastModified());
		this.size = (double) dataInfo.getSize();
		
		this.setCollector(ZalmerioUtil.getLogSourceType(info));
				
		HostsManager hostsMgr = HostsManager.getInstance();
		// The host comes from the HostsManager cache keyed by the log's id, not from the LogInfo
		// itself.
		this.setHost(hostsMgr.getCachedHostForLog(info.getLbmId()));
	}
	
	public SystemOverviewTopLogData() 
	{
	}
	
	public String getLogName() {
		return logName;
	}

	public void setLogName(String logName) {
		this.logName = logName;
	}

	public Double[] getDataPerDay() 
	{
		// A fresh array is returned, so callers cannot change the stored series, and empty slots
		// read as 0.0.
		Double[] retVal = new Double[30];
		for (int i=0; i < dataPerDay.length; i++)
		{
			if (dataPerDay[i] == null)
			{
				retVal[i] = 0.0;
			}
			else
			{
				retVal[i] = dataPerDay[i];
			}
		}
		return retVal;
	}

    // Fills the per-day values (oldest first) from the daily statistics, newest first in the source
    public void setData(long formatUnit) {
        long[] days = logStat.getDailyList().toLongArr();
        // Uses at most the first thirty daily values. With 12 days of history, only slots 18 to 29
        // are written.
        int collectedPeriod = days.length < 30 ? days.length : 30;
        for (int i=0; i<collectedPeriod; i++) {
            // A -1 daily value marks a day without data and is stored as 0 instead of being
            // divided.
            if (days[i] == -1) {
            	dataPerDay[dataPerDay.length - i - 1] = (double)0;            	
            }
            else {
            	// Reverses the order: source index 0 goes to the last slot. With 12 days,
            	// days[0] lands in slot 29 and days[11] in slot 18. The value is divided by
            	// formatUnit, e.g. 2097152 bytes with a unit of 1048576 gives 2.0.
            	dataPerDay[dataPerDay.length - i - 1] = (double)days[i] / formatUnit;
            }
        }
        // The size text is rebuilt on every call from the full store size, not from the daily
        // values.
        this.setLogSize(ZalmerioUtil.formatSize(size.longValue(), 2));
    }

	@JsonIgnore
	public LogDataInfoStatistics getLogStat()
	{
		return logStat;
	}
	
	public void setLogStat(LogDataInfoStatistics logStat)
	{
		this.logStat = logStat;
	}
	
	@JsonIgnore
	public long getLogDataPrevPeriod() {
		return logDataPrevPeriod;
	}

	public void setLogDataPrevPeriod(long logDataPrevPeriod) {
		this.logDataPrevPeriod = logDataPrevPeriod;
	}


	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getCollector() {
		return collector;
	}

	public void setCollector(String collector) {
		this.collector = collector;
	}

	public long getLut() {
		return lut;
	}

	public void setLut(long lut) {
		this.lut = lut;
	}

	/**
	 * Text is derived from lut in the JVM default zone on each call, in HH:mm:ss dd MMM form, with
	 * a new formatter per call.
	 */
	public String getLastModified() {
        Calendar cal = Calendar.getInstance();
        if (getLut() != -1) {
	        cal.setTimeInMillis(getLut());
	        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss dd MMM");
	        return format.format(cal.getTime());
        }
        return "";
	}

	/**
	 * The value is always derived from lut, so this setter stores nothing.
	 */
	public void setLastModified(String lastModified) {
	}

	public void setDataPerDay(Double[] dataPerDay) {
		this.dataPerDay = dataPerDay;
	}

	public String getLogSize() {
		return logSize;
	}

	public void setLogSize(String logSize) {
		this.logSize = logSize;
	}
	
	@JsonIgnore
	public long getMaxDayDataVolume()
	{
		// Scans the whole daily list, not just thirty days, and returns raw values not divided by
		// any unit; starting at 0 makes an empty list or all -1 markers give 0.
		long[] days = logStat.getDailyList().toLongArr();
		long retVal = 0;
        for (int i=0; i < days.length; i++)
        {
        	if (days[i] > retVal)
        	{
        		retVal = days[i];
        	}
        }
        return retVal;
	}
}
