/*
 * Builds an overview of collected log data: the five logs with the most data over the last 30
 * days, a daily total across all logs for the same period, and the licensed volume per day.
 * checkUpdateLogs is called once per log and feeds both the top list and the daily totals.
 * saveToFile then runs generateData to scale the figures into display units and writes the object
 * as JSON through Jackson's getters. Totals accumulate on this instance, so each fresh overview
 * needs a new object.
 */
package zalmerio.eye.system;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.data.store.log.LogDataInfo;
import zalmerio.eye.data.store.log.LogDataInfoStatistics;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class SystemOverviewData implements Serializable{
	
	private static final long serialVersionUID = -8509563041851174669L;
	protected Logger log=Logger.getLogger(getClass());
	
	private final  int NUMBER_OF_TOP_LOGS = 5;
	@JsonIgnore 
	public final static int NUMBER_OF_DAYS_PERIOD = 30;
	private final  int DAY_MILI_SECONDS = 86400000;
	
	
	private static final String OVERVIEW_DATA_FILE = "SystemOverviewDataTrend.json";
	@JsonIgnore 
	public final static String OVERVIEW_DATA_FILE_PATH = Configuration.ZALMERIO_ROOT_PATH+"conf/general/"+OVERVIEW_DATA_FILE;
	
	
	private SystemOverviewTopLogData[] topDataLogs;
	private double[] overallDataCollectedPastPeriod;
	private String dataAllowedPerDay;
	private String dataToday;
	
	
	
	/**
	 * The smallest 30-day volume in the top list and its slot. Until the list is full, the index
	 * is simply the next free slot and the minimum stays at Long.MIN_VALUE.
	 */
	private long minLogData = Long.MIN_VALUE;
	private int minDataLogIdx = 0;
	private int numberOfTopLogs = 0;

	public SystemOverviewData()
	{
		this.topDataLogs = new SystemOverviewTopLogData[NUMBER_OF_TOP_LOGS];
		this.overallDataCollectedPastPeriod = new double[NUMBER_OF_DAYS_PERIOD];
	}
	
	
	/**
	 * Divides the licensed volume by the length of the license time frame in days, rounded, and at
	 * least one day. E.g. a 30-day frame divides by 30, and a frame under half a day divides by 1.
	 * With no licensed volume the result is "0 GB".
	 */
	private String getLicenseDataAllowed()
	{
		ZalmerioLicenseManager licenseManager = ZalmerioLicenseManager.getInstance();
		if(licenseManager.getDataVolume()!=null && licenseManager.getDataVolume().length()>0)
		{
			long dataVolumeAllowed = ZalmerioUtil.getFormattedVolumeSize(licenseManager.getDataVolume());
			String dataVolumeTimeFrame = licenseManager.getDataTimeFrame();
			long[] timeFrame = DateUtil.getTimeFrame(dataVolumeTimeFrame);
			long days = Math.round((timeFrame[1] - timeFrame[0]) / 86400000.0);
			if(days == 0)
				days = 1;
			return ZalmerioUtil.formatSize(dataVolumeAllowed/days);
		}
		else
			return "0 GB";
		
	}
	
	
	/**
	 * Keeps the top five by replacing the current minimum. The first five logs fill slots 0 to 4
	 * in order; once five are held, every insert rescans all slots for the new minimum. E.g. with
	 * 10, 40, 20, 30 and 50 held, the minimum is 10 in slot 0. A log with 25 replaces it, and 20
	 * in slot 2 becomes the minimum; a log with 5 is ignored.
	 */
	public void checkUpdateLogs(LogInfo info) throws JsonParseException, JsonMappingException, IOException
	{
		LogDataInfo dataInfo = info.getLogDataInfo();
		LogDataInfoStatistics stat = dataInfo.getStatistics();
		if(stat != null)
		{
			// Runs for every log with statistics, whether or not it makes the top list, so the
			// daily totals cover all logs.
			long logDataPrevPeriod = calcLogCollectedData(stat, NUMBER_OF_DAYS_PERIOD);
			if(logDataPrevPeriod > this.minLogData || numberOfTopLogs < NUMBER_OF_TOP_LOGS)
			{
				this.topDataLogs[this.minDataLogIdx] = new SystemOverviewTopLogData(stat, logDataPrevPeriod, info);
				numberOfTopLogs++;
				if(numberOfTopLogs >= NUMBER_OF_TOP_LOGS)
				{
					minLogData = Long.MAX_VALUE;
					for(int i = 0; i<NUMBER_OF_TOP_LOGS ; i++)
					{
						if(this.topDataLogs[i].getLogDataPrevPeriod() < this.minLogData)
						{
							this.minLogData = this.topDataLogs[i].getLogDataPrevPeriod();
							this.minDataLogIdx = i;
						}
					}
				}
				else
					this.minDataLogIdx++;
			}
		}
	}
	
	
	private long calcLogCollectedData(LogDataInfoStatistics stat, int daysBack)
	{
		long retVal = 0;
		long[] days = stat.getDailyList().toLongArr();
		// Reads at most daysBack entries and skips -1 days; e.g. entries 100, -1, 50 return 150.
		int count = days.length < daysBack? days.length:daysBack;
		for(int i = 0; i<count; i++)
		{
			if(days[i] != -1)
			{
				retVal += days[i];
				// Index 0 of the statistics is the most recent day, and it is stored at the end.
				// For example, today always goes into index 29, however many days there are.
				this.overallDataCollectedPastPeriod[this.overallDataCollectedPastPeriod.length - i -1]+=days[i];
			}
		}
		return retVal;
	}
	
	
	
	
	/**
	 * The largest single-day volume among the held top logs, or 0 when none are held; generateData
	 * uses it to pick one unit for all of them.
	 */
	@JsonIgnore
	public long getMaxDailyCollection()
	{
		long retVal = 0;
		for(int i = 0; i<this.topDataLogs.length; i++)
		{
			if(this.topDataLogs[i]!= null)
			{
				long topDay = this.topDataLogs[i].getMaxDayDataVolume();
				if(topDay > retVal)
					retVal = topDay;
			}
		}
		return retVal;
	}
	
	
	
	/**
	 * Scales the overall array in place by a unit fitted to its own largest day, and the top logs
	 * by a unit fitted to their largest day, so the two units can differ.
	 */
	public void generateData()
	{
		formatDataArray(this.overallDataCollectedPastPeriod, null);
		long maxDayVolume = getMaxDailyCollection();
		long unit = ZalmerioUtil.getFitUnit(maxDayVolume);
		for(int i = 0; i<this.topDataLogs.length; i++)
		{
			if(this.topDataLogs[i]!= null)
			{
				this.topDataLogs[i].setData(unit);
			}
		}
	}
	
	
	private void formatDataArray(double[] data, Long unit)
	{
		if(unit == null)
		{
			double maxVal = 0;
			for(int i = 0; i<data.length ; i++)
			{
				if(maxVal < data[i])
					maxVal = data[i];
			}
			unit = ZalmerioUtil.getFitUnit(maxVal);
		}
		
		for(int i = 0; i<data.length ; i++)
		{
			data[i] = data[i]/unit;
		}
		
	}


	public SystemOverviewTopLogData[] getTopDataLogs()
	{
		return topDataLogs;
	}


	public void setTopDataLogs(SystemOverviewTopLogData[] topLogs)
	{
		this.topDataLogs = topLogs;
	}


	public double[] getOverallDataCollectedPastPeriod()
	{
		return overallDataCollectedPastPeriod;
	}


	public void setDataAllowedPerDay()
	{
		this.dataAllowedPerDay = getLicenseDataAllowed();
	}
	
	
	/**
	 * Recomputes from the license on every call instead of returning the field set by
	 * setDataAllowedPerDay, so the JSON written by saveToFile carries the current license value.
	 */
	public String getDataAllowedPerDay()
	{
		return getLicenseDataAllowed();
	}
	
	/**
	 * Failures are logged, not thrown, so the caller is not told whether the file was written.
	 */
	public void saveToFile() 
	{
		generateData();
		ObjectMapper mapper = new ObjectMapper();
		try {
			mapper.writeValue(new File(OVERVIEW_DATA_FILE_PATH), this);
		} 
		catch (Exception e) {
			log.error("Failed to write overview data to file"+e);
		}

	}

	public String getDataToday()
	{
		return dataToday;
	}


	public void setDataToday(String dataToday)
	{
		this.dataToday = dataToday;
	}


}
