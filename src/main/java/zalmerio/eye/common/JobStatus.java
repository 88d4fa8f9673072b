/*
 * Tracks a job's progress: a history of status strings, a position against a total size, secondary
 * sub-process counters, failure and finish flags, and a percent window. An attached
 * JobStatusHandler takes over the status text, position, total size and percent. The text and
 * percent getters fall back to the job's own fields when the handler answers null or -1. As a
 * JobStatusListener it records each event's status either into the history or as the current
 * status, as keepStatusChanged selects.
 */
package zalmerio.eye.common;

import java.util.ArrayList;

public class JobStatus implements Status,JobStatusListener,Cloneable
{
	private static final long serialVersionUID = -7551155504906192570L;
	
	/**
	 * Status history in arrival order; the newest entry is the current status unless currentStatus
	 * is set.
	 */
	ArrayList statuses = null;
	boolean isFailed = false;
	
	/** current totalSize of the entire process **/
	protected long totalSize;
	
	/** current position of the entire process **/
	protected long position;
	
	/** current totalSize of the sub process **/
    protected long seconderyTotalSize;    
    
    /** current position of the sub process **/
    protected long seconderyPosition;
    
	protected boolean isFinish = false;
	/**
	 * When non-null it wins over the newest history entry, so later addStatus calls don't show
	 * until it is set back to null.
	 */
	protected String currentStatus = null;
	protected boolean keepStatusChanged = true;
	/**
	 * Transient, so a serialized copy loses the handler and its getters use the fields.
	 */
	protected transient JobStatusHandler statusHandler;
	
	protected double maxPercent = 0;
	protected double minPercent = 0;
	protected double currentPercent = 0;
	
	public JobStatus()
	{
		statuses = new ArrayList();
	}

	/**
	 * Clears the statuses, failure flag, handler, percentages and secondary progress.
	 */
	public void reset() {
        // Position, totalSize, isFinish and keepStatusChanged keep their values.
        statuses = new ArrayList();
        isFailed = false;
        currentStatus = null;
        statusHandler = null;
        maxPercent = 0;
        minPercent = 0;
        currentPercent = 0;
        
        seconderyTotalSize = 0;
        seconderyPosition = 0;
	}
	
	public int getStatusCount()
	{
		return statuses == null ? 0 :  statuses.size();
	}
	
  	
	/**
     * @see Status#getCurrentStatus()
	 */
	public String getCurrentStatus()
	{
		if(statusHandler != null)
		{
			String currStatus = statusHandler.getCurrentStatus();
			if(currStatus != null)
			{
				return currStatus;
			}
		}
		
		return getOriginalCurrentStatus();
	}
	
	/**
	 * Ignores the handler: currentStatus first, else the newest history entry, else null.
	 */
	public String getOriginalCurrentStatus()
	{
		if(currentStatus != null)
		{
			return currentStatus;
		}
		
		if(statuses.isEmpty())
		{
			return null;
		}
		else
		{
			return (String)statuses.get(statuses.size()-1);
		}
	}
	
	/**
     * @see Status#getAllStatus()
	 */
	public String[] getAllStatus()
	{
		// Returns null rather than an empty array when nothing has been added.
		if(statuses.isEmpty())
		{
			return null;
		}
		
		String[] status = new String[statuses.size()];
		statuses.toArray(status);
		return status;
	}
	
	public void addStatus(String status)
	{
		statuses.add(status);
	}
	
	public void clearStatus(String status)
	{
	    // ArrayList.remove(Object) drops only the first entry equal to the string.
	    statuses.remove(status);
	}
	
	public void setCurrentStatus(String status)
	{
		currentStatus = status;
	}
	
	public boolean isFailed()
	{
		return isFailed;
	}
	
	public void setFailed(boolean b)
	{
		isFailed = b;
	}


	/**
     * @see JobStatusListener#statusChanged(JobStatusEvent)
	 */
	public void statusChanged(JobStatusEvent evt)
	{
		// With the default true every event extends the history; with false each event just
		// replaces currentStatus.
		if(keepStatusChanged)
		{
			addStatus(evt.getStatus());
		}
		else
		{
			setCurrentStatus(evt.getStatus());
		}

	}

	public long getPosition()
	{
		// A handler's position is returned as is, with no fallback to the field.
		if(statusHandler != null)
		{
			return statusHandler.getPosition();
		}
		
		return position;
	}

	/**
	 * Sets the position.
	 * @param position The position to set
	 */
	public void setPosition(long position)
	{
		this.position = position;
	}

	public long getTotalSize()
	{
		if(statusHandler != null)
		{
			return statusHandler.getTotalSize();
		}
		
		return totalSize;
	}

	/**
	 * Sets the totalSize.
	 * @param totalSize The totalSize to set
	 */
	public void setTotalSize(long totalSize)
	{
		this.totalSize = totalSize;
	}
	
	public double getPrecentPosition()
	{
		// A handler result of -1 means fall back. The fallback reads the fields, not the handler:
		// position 25 of totalSize 200 gives 12.5, a totalSize of 0 gives 0, and a negative field
		// gives -1.
		if(statusHandler != null)
		{
			double pos = statusHandler.getPrecentPosition();
			if(pos != -1)
			{
				return pos;
			}
		}
		return position >= 0 && totalSize >= 0 ? (totalSize == 0 ? 0 : ((double)position) * 100 / ((double)totalSize)) : -1; 
	}

	public boolean isFinish()
	{
		return isFinish;
	}

	/**
	 * Sets the isFinish.
	 * @param isFinish The isFinish to set
	 */
	public void setFinish(boolean isFinish)
	{
		this.isFinish = isFinish;
	}

	public boolean isKeepStatusChanged()
	{
		return keepStatusChanged;
	}

	public void setKeepStatusChanged(boolean keepStatusChanged)
	{
		this.keepStatusChanged = keepStatusChanged;
	}

	/**
	 * @return The statuseHandler.
	 */
	public JobStatusHandler getStatuseHandler()
	{
		return statusHandler;
	}
	
	/**
	 * @param statusHandler The statusHandler to set.
	 */
	public void setStatusHandler(JobStatusHandler statusHandler)
	{
		this.statusHandler = statusHandler;
	}

	public void clearStatusHandler()
	{
		this.statusHandler = null;
	}

	public double getCurrentPercent()
    {
        return currentPercent;
    }

    public void setCurrentPercent(double currentPercent)
    {
        this.currentPercent = currentPercent;
    }

    public double getMaxPercent()
    {
        return maxPercent;
    }

    public void setMaxPercent(double maxPercent)
    {
        // The old maximum becomes the new minimum, so setMaxPercent(30) then setMaxPercent(60)
        // leaves the window at 30 to 60.
        this.minPercent = this.maxPercent;
        this.maxPercent = maxPercent;
    }

    public double getMinPercent()
    {
        return minPercent;
    }

    public void setMinPercent(double minPercent)
    {
        this.minPercent = minPercent;
    }
    
    /**
     * @return the seconderyPosition
     */
    public long getSeconderyPosition()
    {
        return seconderyPosition;
    }

    /**
     * @param seconderyPosition the seconderyPosition to set
     */
    public void setSeconderyPosition(long seconderyPosition)
    {
        this.seconderyPosition = seconderyPosition;
    }

    /**
     * @return the seconderyTotalSize
     */
    public long getSeconderyTotalSize()
    {
        return seconderyTotalSize;
    }

    /**
     * @param seconderyTotalSize the seconderyTotalSize to set
     */
    public void setSeconderyTotalSize(long seconderyTotalSize)
    {
        this.seconderyTotalSize = seconderyTotalSize;
    }

    public Object clone()
    {
        JobStatus status = null;
        try
        {
            // super.clone copies the fields, so the clone shares the status handler with this job.
            status = (JobStatus)super.clone();
            String[] statuses = getAllStatus();
            // the clone gets its own list instead of sharing this one
            status.statuses = new ArrayList();
            if(statuses != null)
            {
                for(int i = 0; i < statuses.length; i++)
                {
                    status.addStatus(statuses[i]);
                }
            }
        }
        catch (Exception e)
        {
            // do  nothing...
        }
        return status;
    }
}
