/*
 * Measures how long a piece of work runs and judges the result against the request's
 * maxAllowedTime. Callers call start and then stop. Each stop adds the elapsed span to a running
 * total, so repeated start/stop pairs accumulate. isValidated passes unless both times are set,
 * the limit is positive and the total reaches the limit; getValidationMessage and toString report
 * that outcome with formatted times.
 */
package zalmerio.eye.performance;

import java.util.Date;

import zalmerio.eye.util.DateUtil;

/**
* Defines a unit of work for measuring the system performance
*
*/
public class PerformanceValidationUnit
{
	protected PerformanceValidationRequest request;
	protected long creationTime = 0;
	protected long totalRunningTime = 0;
	/**
	 * -1 marks a time not yet recorded, and start resets endTime to -1 so the unit counts as
	 * running again.
	 */
	protected long startTime = -1;
	protected long endTime = -1;

	public PerformanceValidationUnit(PerformanceValidationRequest request)
	{
		this.request = request;
		this.creationTime = System.currentTimeMillis();
	}

	public PerformanceValidationRequest getRequest()
	{
		return request;
	}

	public void setRequest(PerformanceValidationRequest request)
	{
		this.request = request;
	}

	public void start()
	{
		startTime = System.currentTimeMillis();
		endTime = -1;
	}

	public void stop()
	{
		endTime = System.currentTimeMillis();
		// Example: start at 1,000 and stop at 1,500 adds 500; a second pair from 2,000 to 2,300
		// brings the total to 800.
		totalRunningTime += (endTime - startTime);
	}

	public long getRunningTime()
	{
		// Returns 0 before start. While running it returns only the span since the latest start,
		// not the earlier total. After stop it returns the accumulated total.
		if(startTime == -1)
			return 0;
		if(endTime == -1)
			return System.currentTimeMillis() - startTime;
		return totalRunningTime;
	}

	public long getCurrentRunningTime()
	{
		// Unlike getRunningTime, this gives only the latest span and ignores earlier start/stop
		// pairs.
		if(endTime != -1)
			return endTime - startTime;
		else
			return System.currentTimeMillis() - startTime;
	}

	public long timeSinceCreation()
	{
		return System.currentTimeMillis() - creationTime;
	}

	public boolean isValidated()
	{
		if(startTime != -1 && endTime != -1)
		{
			long maxAllowedTime = request.getMaxAllowedTime();
			if(maxAllowedTime > 0)
			{
				// Reaching the limit fails: with a limit of 500, a total of 499 passes and 500
				// fails.
				return getRunningTime() < maxAllowedTime;
			}

			return true;
		}
		else
			// Without both a start and an end time the unit counts as validated
			return true;
	}

	public String getValidationMessage()
	{
		return "validated=" + isValidated() + " for " + toString();
	}

	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("request ");
		buffer.append(request);
		buffer.append(", startTime=");
		buffer.append(startTime);
		if(startTime != -1)
		{
			buffer.append(" (");
			buffer.append(DateUtil.formatDate(new Date(startTime).getTime(), DateUtil.dateFormat));
			buffer.append(")");
		}

		buffer.append(", endTime=");
		buffer.append(endTime);
		if(endTime != -1)
		{
			buffer.append(" (");
			buffer.append(DateUtil.formatDate(new Date(endTime).getTime(), DateUtil.dateFormat));
			buffer.append(")");
		}

		buffer.append(", runningTime=");
		// Running time is printed only when both times are set, so a unit that is still running
		// shows N/A.
		buffer.append(startTime != -1 && endTime != -1 ? getRunningTime() : "N/A");

		return buffer.toString();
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
}
