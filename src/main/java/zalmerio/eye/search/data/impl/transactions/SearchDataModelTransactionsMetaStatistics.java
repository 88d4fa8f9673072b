/*
 * Running aggregate over transactions: count, total time and total events, minimum and maximum
 * duration and event count, and the number and time of closed transactions. updateWithEvent folds
 * in one transaction and merge folds in another aggregate. Both recompute averageTime as totalTime
 * divided by count through updateAverageTime. Every field is primitive, so the shallow clone is a
 * fully independent copy.
 */
package zalmerio.eye.search.data.impl.transactions;

import java.io.Serializable;

public class SearchDataModelTransactionsMetaStatistics implements Serializable, Cloneable
{
	private static final long serialVersionUID = -4605346669240366971L;
	
	protected long count = 0;
	protected long totalEvents = 0;
	protected double averageTime = 0;
	protected long totalTime = 0;
	protected float maxDuration = 0;
	protected float minDuration = 0;
	protected long eventsMax = 0;
	/**
	 * Is -1 until the first event or merge replaces it.
	 */
	protected long eventsMin = -1;
	protected double totalCloseCount = 0;
	protected double totalCloseTime = 0;
	
	public double getAverageTime()
	{
		return averageTime;
	}
	
	public void setAverageTime( double averageTime )
	{
		this.averageTime = averageTime;
	}
	
	public float getMaxDuration()
	{
		return maxDuration;
	}

	public void setMaxDuration( float maxDuration )
	{
		this.maxDuration = maxDuration;
	}

	public float getMinDuration()
	{
		return minDuration;
	}

	public void setMinDuration( float minDuration )
	{
		this.minDuration = minDuration;
	}

	public long getEventsMax()
	{
		return eventsMax;
	}

	public void setEventsMax( long eventsMax )
	{
		this.eventsMax = eventsMax;
	}

	public long getEventsMin()
	{
		return eventsMin;
	}
	
	public void setEventsMin( long eventsMin )
	{
		this.eventsMin = eventsMin;
	}

	public double getTotalCloseCount()
	{
		return totalCloseCount;
	}

	public void setTotalCloseCount( double totalCloseCount )
	{
		this.totalCloseCount = totalCloseCount;
	}
	
	public void addTotalCloseCount( double totalCloseCount )
	{
		this.totalCloseCount += totalCloseCount;
	}

	public double getTotalCloseTime()
	{
		return totalCloseTime;
	}

	public void setTotalCloseTime( double totalCloseTime )
	{
		this.totalCloseTime = totalCloseTime;
	}
	
	public void addTotalCloseTime( double totalCloseTime )
	{
		this.totalCloseTime += totalCloseTime;
	}

	public long getCount()
	{
		return count;
	}

	public void setCount( long count )
	{
		this.count = count;
	}

	public void addCount( long count )
	{
		this.count += count;
	}
	
	public long getTotalTime()
	{
		return totalTime;
	}

	public void setTotalTime( long totalTime )
	{
		this.totalTime = totalTime;
	}

	public long getTotalEvents()
	{
		return totalEvents;
	}

	public void setTotalEvents( long totalEvents )
	{
		this.totalEvents = totalEvents;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
	
	/**
	 * Expects a non-null argument. An empty aggregate (count 0) copies the other side's extremes
	 * outright, while a non-empty one takes them only when the other side has data. For example,
	 * min 5 and max 20 merged with count 3, min 2 and max 15 give min 2 and max 20. The totals are
	 * always added, so totalTime 100 over 2 merged with 200 over 3 averages 300 / 5 = 60.
	 */
	public void merge( SearchDataModelTransactionsMetaStatistics statistics )
	{
		if( count == 0 )
		{
			maxDuration = statistics.maxDuration;
			minDuration = statistics.minDuration;
			
			eventsMin = statistics.eventsMin;
			eventsMax = statistics.eventsMax;
		}
		else if( statistics.count > 0 )
		{
			if( statistics.minDuration < minDuration )
			{
				minDuration = statistics.minDuration;
			}
			if( statistics.maxDuration > maxDuration )
			{
				maxDuration = statistics.maxDuration;
			}
			if( statistics.eventsMin < eventsMin )
			{
				eventsMin = statistics.eventsMin;
			}
			if( statistics.eventsMax > eventsMax )
			{
				eventsMax = statistics.eventsMax;
			}
		}
		
		count += statistics.count;
		totalTime += statistics.totalTime;
		totalEvents +=statistics.totalEvents;		
		updateAverageTime();
		
		totalCloseCount += statistics.totalCloseCount;
		totalCloseTime += statistics.totalCloseTime;
	}

	public void updateWithEvent( SearchDataModelTransactionEvent event )
	{
		long time = event.getTransactionTime();
		int eventsCount = event.getEventsCount();
		
		count++;
		totalTime += time;
		totalEvents += eventsCount;
		
		// The average is refreshed before the extremes, since it depends only on the totals just
		// updated.
		updateAverageTime();
		
		// minDuration starts at 0 and eventsMin at -1, so the first event sets these minimums
		// outright.
		if( count == 1 || time < minDuration )
		{
			minDuration = time;
		}
		if( time > maxDuration )
		{
			maxDuration = time;
		}
		
		if( count == 1 || eventsCount < eventsMin )
		{
			eventsMin = eventsCount;
		}
		if( eventsCount > eventsMax )
		{
			eventsMax = eventsCount;
		}
		
		// Only closed transactions add to the close count and the close time.
		if( event.isClosed() )
		{
			totalCloseCount++;
			totalCloseTime += time;
		}
	}
	
	/**
	 * An empty aggregate averages 0, which avoids dividing by zero; totalTime 90 over count 4
	 * gives 22.5.
	 */
	public void updateAverageTime()
	{
		if( count > 0 )
		{
			averageTime = (double)totalTime / count;
		}
		else
		{
			averageTime = 0;
		}
	}
}
