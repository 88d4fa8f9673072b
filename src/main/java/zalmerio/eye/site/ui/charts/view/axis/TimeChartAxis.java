/*
 * Category axis whose labels are paired with slot start times, plus an axis start, end, step and
 * time zone. getEndTimeForSlot maps a time to the end of the slot holding it, taken from the next
 * slot start or from endTime for the last slot.
 */
package zalmerio.eye.site.ui.charts.view.axis;

import java.util.ArrayList;

public class TimeChartAxis extends CategoriesChartAxis 
{
	protected long startTime = -1;
	protected long endTime = -1;
	protected long step = -1;
	protected String timeZoneId = null;
	protected ArrayList times = new ArrayList();
	
	public TimeChartAxis(){}
	
	public TimeChartAxis(String name)
	{
		super(name);
	}
	
	/**
	 * Appends to both lists together so categoriesNames and times stay index-aligned; setTimes or
	 * setCategoriesNames can break that pairing.
	 */
	public void addTimeCategory(long time,String category)
	{
		categoriesNames.add(category);
		times.add(new Long(time));
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public long getStep()
	{
		return step;
	}

	public void setStep(long step)
	{
		this.step = step;
	}

	public String getTimeZoneId()
	{
		return timeZoneId;
	}

	public void setTimeZoneId(String timeZoneId)
	{
		this.timeZoneId = timeZoneId;
	}

	public ArrayList getTimes()
	{
		return times;
	}

	public void setTimes(ArrayList times)
	{
		this.times = times;
	}
	
	/**
	 * Example with times 100 and 200 and endTime 300: 150 gives 200, 250 gives 300, and 350 fits
	 * no slot so it is returned as is. A positive time before the axis start gives the axis start;
	 * with the default start of -1 that check never matches.
	 */
	public long getEndTimeForSlot(long startTime)
	{
		if(startTime>0 && startTime<getStartTime())
		{
			return getStartTime();
		}
		
		long endSlot = 0;
		for (int i = 0; i < times.size(); i++)
		{
			long start = ((Long)times.get(i)).longValue();
			
			if(i<(times.size()-1))
			{
				endSlot = ((Long) times.get(i+1)).longValue();
			}
			else
			{
				endSlot = endTime;
			}
			
			if(startTime>=start && startTime<endSlot)
			{
				return endSlot;
			}
		}
		
		return startTime;
	}
	
}
