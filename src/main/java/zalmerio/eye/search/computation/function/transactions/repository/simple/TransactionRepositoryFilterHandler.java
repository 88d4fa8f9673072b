/*
 * Decides whether stored transaction segments and single transaction events match a
 * TransactionRepositoryFilter by time range, open state and numeric node id range. acceptSegment
 * lazily copies the filter into the range fields on its first call, then sorts a segment into NO,
 * FULL or PARTIAL. acceptTransaction reads the same fields but does not call init, so it should
 * run after acceptSegment has been called at least once.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import zalmerio.eye.search.computation.function.transactions.repository.TransactionRepositoryFilter;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;
import zalmerio.eye.util.StringUtil;

public class TransactionRepositoryFilterHandler
{
	/**
	 * Segment verdict: NO when the segment cannot hold a match, FULL when its time span and node
	 * ids lie inside the filter, PARTIAL when it only overlaps.
	 */
	public static enum AcceptResultType
	{
		NO,
		FULL,
		PARTIAL
	}

	protected TransactionRepositoryFilter filter = null;
	
	/**
	 * Set by init on the first acceptSegment call; until then every range field keeps its -1
	 * default.
	 */
	protected boolean initiliazed = false;
	protected long startTime = -1;
	protected long endTime = -1;
	protected long firstId = -1;
	protected long lastId = -1;
	protected boolean openOnly = false;
	
	public TransactionRepositoryFilterHandler(TransactionRepositoryFilter filter)
	{
		this.filter = filter;
	}
	
	/**
	 * Missing time bounds become 0 and Long.MAX_VALUE so the comparisons need no special case; ids
	 * that do not parse as numbers stay -1 and disable that id check.
	 */
	protected void init()
	{
		initiliazed = true;
		
		startTime = (filter != null && filter.getStartTime() != -1) ? filter.getStartTime() : 0;
		endTime = (filter != null && filter.getEndTime() != -1) ? filter.getEndTime() : Long.MAX_VALUE;
		
		if (filter != null)
		{
			firstId = StringUtil.parseLong(filter.getFirstId(), -1);
			lastId = StringUtil.parseLong(filter.getLastId(), -1);
			openOnly = filter.isOpenOnly();
		}
	}
	
	
	/**
	 * Accept transactions segment or not. 
	 * 
	 * @param segment
	 * @return 
	 */
	public AcceptResultType acceptSegment(SimpleTransactionsSegment segment)
	{
		if (initiliazed == false)
			init();

		// always exclude deleted:
		if (segment.isDeleted())
			return AcceptResultType.NO;
		
		// check open flag
		if (openOnly && segment.isAllSegmentTransactionsClose())
			return AcceptResultType.NO;
		
		// check time range
		long fromTime = segment.getFromTime();
		long toTime = segment.getToTime();
		
		// Rejects segments with no time overlap, e.g. filter 100..200 against a segment from 250
		// to 300.
		if (toTime < startTime || fromTime > endTime)
			return AcceptResultType.NO;
		
		// first and last node id range
		if (firstId >= 0)
		{
			// A segment whose last node id is below firstId holds no matching transaction; an
			// unparseable id skips the check.
			long l = StringUtil.parseLong(segment.getLastNodeId(), -1);
			if (l >= 0 && firstId > l)
				return AcceptResultType.NO;
		}
		
		if (lastId >= 0)
		{
			long l = StringUtil.parseLong(segment.getFirstNodeId(), -1);
			if (l >= 0 && lastId < l)
				return AcceptResultType.NO;
		}
		
		// the default filter time range is the segment (include whole segment):
		if (startTime <= fromTime && endTime >= toTime)
		{
			// here we need internal checks for the segments' firstNodeId & lastNodeId
			if (firstId >= 0)
			{
				long l = StringUtil.parseLong(segment.getFirstNodeId(), -1);
				if (l >= 0 && firstId > l)
					return AcceptResultType.PARTIAL;
			}
			
			if (lastId >= 0)
			{
				long l = StringUtil.parseLong(segment.getLastNodeId(), -1);
				if (l >= 0 && lastId < l)
					return AcceptResultType.PARTIAL;
			}
			
			// Example: filter 100..200 and segment 120..180 with no id filter give FULL; a segment
			// 50..150 falls through to PARTIAL below.
			return AcceptResultType.FULL;
		}
		
		return AcceptResultType.PARTIAL;
	}
	
	public boolean acceptTransaction(SearchDataModelTransactionEvent tranEvent)
	{
		if (openOnly && tranEvent.isClosed())
			return false;
		
		long time = tranEvent.getTime();

		boolean result = false;
		// Before init has run both bounds are -1, so every time passes.
		if (startTime == -1 && endTime == -1) // no time filtering specified
			result = true;
		else
		{
			if (time >= startTime && time <= endTime)
				result = true;
		}
		
		if (result == true)
		{
			if (firstId >= 0 || lastId >= 0)
			{
				result = false;
				
				// With any id bound set, an event whose node id does not parse is rejected.
				long l = StringUtil.parseLong(tranEvent.getNodeId(), -1);
				if (l >= 0)
				{
					if (firstId == -1 || l >= firstId)
					{
						if (lastId == -1 || l <= lastId)
							result = true;
					}
				}
			}
		}
		
		return result;
	}
	
}
