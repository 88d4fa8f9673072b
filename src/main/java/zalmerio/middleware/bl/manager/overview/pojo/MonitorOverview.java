/*
 * Holds one monitor row for the overview page: the verifier id, name, last execution time and
 * status, plus derived colour and time text for display. Its natural order ranks rows by status
 * priority, then newest execution first, and is what MonitorsOverviewBEExecuter sorts by before
 * cutting the list to three rows.
 */
package zalmerio.middleware.bl.manager.overview.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MonitorOverview implements Comparable<MonitorOverview>
{

	private String id;
	private String name;
	/**
	 * -1 marks a monitor that has never run; getLut then returns an empty string.
	 */
	private long lastExecution = -1;
	private int status;

	public MonitorOverview()
	{
	}

	public MonitorOverview(String id, String name, long lastExecutaion, int status)
	{
		this.id = id;
		this.name = name;
		this.lastExecution = lastExecutaion;
		setStatus(status);
	}

	/**
	 * Colours exist only for statuses 0, 1, 3 and 4; status 2, the executer's default for monitors
	 * without a result, gets an empty string.
	 */
	public String getMonitorColorHex()
	{
		switch (status)
		{
		case 0:
			return "#74c164";
		case 1:
			return "#FF9933";
		case 3:
			return "#EE3132";
		case 4:
			return "#BDCCD3";
		default:
			return "";
		}
	}

	@Override
	public int compareTo(MonitorOverview o)
	{
		// A negative result puts this row first, so within a status a larger (newer) execution
		// time sorts earlier, e.g. times 200 and 100 come out as 200, 100.
		if (o.getStatus() == this.getStatus())
		{
			// same status: most recent execution first
			if (o.getLastExecutaion() > this.getLastExecutaion())
			{
				return 1;
			} else if (o.getLastExecutaion() < this.getLastExecutaion())
			{
				return -1;
			}
			return 0;
		} else
		{
			// status order: 1, then 3, then 0, then the rest
			if (o.getStatus() == 1)
				return 1;
			if (this.getStatus() == 1)
				return -1;
			
			if (o.getStatus() == 3)
				return 1;
			if (this.getStatus() == 3)
				return -1;
			
			if (o.getStatus() == 0)
				return 1;
			if (this.getStatus() == 0)
				return -1;
			

			return 0;
		}
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setLastExecutaion(long lastExecutaion)
	{
		this.lastExecution = lastExecutaion;
	}

	/**
	 * Hidden from JSON so clients only see the formatted time from getLut.
	 */
	@JsonIgnore
	public long getLastExecutaion()
	{
		return lastExecution;
	}

	public String getLut()
	{
		Calendar cal = Calendar.getInstance();
		if (lastExecution != -1)
			cal.setTimeInMillis(lastExecution);
		else
			return "";
		// The time is formatted in the JVM's default time zone and locale, e.g. "05 Mar 14:02:09",
		// with no year.
		SimpleDateFormat format = new SimpleDateFormat("dd MMM HH:mm:ss");
		return format.format(cal.getTime());
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public int getStatus()
	{
		return status;
	}

	public boolean isError()
	{
		return status == 3;
	}
}
