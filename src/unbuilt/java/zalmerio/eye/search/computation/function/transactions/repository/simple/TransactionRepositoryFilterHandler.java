/*
 * Decides whether transaction segments and single transactions match a filter's time range, node
 * id range and open-only flag. Bounds are read from the filter lazily, on the first acceptSegment
 * call. acceptSegment grades a segment as NO, FULL or PARTIAL, and acceptTransaction gives a yes
 * or no per event using the same cached bounds.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import zalmerio.eye.search.computation.function.transactions.repository.TransactionRepositoryFilter;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;
import zalmerio.eye.util.StringUtil;

public class TransactionRepositoryFilterHandler {

	enum AcceptResultType {
		NO, FULL, PARTIAL
	}

	protected TransactionRepositoryFilter filter = null;
	/**
	 * Set by init, which only acceptSegment triggers.
	 */
	protected boolean initiliazed = false;
	protected long startTime = -1L;
	protected long endTime = -1L;
	protected long firstId = -1L;
	protected long lastId = -1L;
	protected boolean openOnly = false;

	public TransactionRepositoryFilterHandler(TransactionRepositoryFilter filter) {
		this.filter = filter;
	}

	protected void init() {
		initiliazed = true;
		// A filter time of -1 or a null filter means unbounded, so the range becomes 0 to
		// Long.MAX_VALUE.
		startTime = (filter != null && filter.getStartTime() != -1L) ? filter.getStartTime() : 0L;
		endTime = (filter != null && filter.getEndTime() != -1L) ? filter.getEndTime() : Long.MAX_VALUE;
		if (filter != null) {
			// An id that fails to parse becomes -1, which turns off that id check.
			firstId = StringUtil.parseLong(filter.getFirstId(), -1L);
			lastId = StringUtil.parseLong(filter.getLastId(), -1L);
			openOnly = filter.isOpenOnly();
		}
	}

	/**
	 * Checks a segment against the filter's time and node id bounds.
	 * FULL when the whole segment lies inside the bounds, PARTIAL when it
	 * overlaps them, NO otherwise.
	 */
	public AcceptResultType acceptSegment(SimpleTransactionsSegment segment) {
		if (!initiliazed) {
			init();
		}
		if(segment.isDeleted()) {
			return AcceptResultType.NO;
		}
		if (openOnly && segment.isAllSegmentTransactionsClose()) {
			return AcceptResultType.NO;
		}
		long fromTime = segment.getFromTime();
		long toTime = segment.getToTime();

		// This is an overlap test. A segment 100–200 against a filter 150–300 passes, while a
		// segment 100–140 fails.
		boolean isInTimeBound = (toTime >= startTime && fromTime <= endTime);
		if (!isInTimeBound) {
			return AcceptResultType.NO;
		}

		// The segment's ids all fall below firstId. For example, firstId 50 with a segment last id
		// of 40 is rejected. An unparseable segment id skips the check.
		if (firstId >= 0) {
			long l = StringUtil.parseLong(segment.getLastNodeId(), -1L);
			if (l >= 0 && firstId > l) {
				return AcceptResultType.NO;
			}
		}

		if (lastId >= 0) {
			long l = StringUtil.parseLong(segment.getFirstNodeId(), -1L);
			if (l >= 0 && lastId < l) {
				return AcceptResultType.NO;
			}
		}

		// The segment lies wholly inside the time range, for example 150–250 within 100–300. It is
		// still PARTIAL if its ids straddle an id bound.
		if(startTime <= fromTime && endTime >= toTime) {
			if (firstId >= 0) {
				long l = StringUtil.parseLong(segment.getFirstNodeId(), -1L);
				if (l >= 0 && firstId > l) {
					return AcceptResultType.PARTIAL;
				}
			}

			if (lastId >= 0) {
				long l = StringUtil.parseLong(segment.getLastNodeId(), -1L);
				if (l >= 0 && lastId < l) {
					return AcceptResultType.PARTIAL;
				}
			}

			return  AcceptResultType.FULL;
		} else {
			return AcceptResultType.PARTIAL;
		}

	}

	/**
	 * Checks a single transaction against the filter's time and node id bounds.
	 */
	public boolean acceptTransaction(SearchDataModelTransactionEvent tranEvent) {
		// If acceptSegment has not run yet, init has not run either. Then openOnly is false, both
		// times are -1 so every time passes, and both ids are -1 so ids go unchecked.
		if (openOnly && tranEvent.isClosed()) {
			return false;
		}

		long time = tranEvent.getTime();
		boolean result = false;

		// After init, startTime is at least 0, so the first alternative can only match before
		// init.
		if ((startTime == -1L && endTime == -1L) || (time >= startTime && time <= endTime)) {
			result = true;
		}

		if (result && (firstId >= 0 || lastId >= 0)) {
			result = false;
			long l = StringUtil.parseLong(tranEvent.getNodeId(), -1L);
			// With firstId 3 and lastId -1, node id 5 is accepted, and a node id that does not
			// parse is rejected.
			if (l >= 0 && (firstId == -1L || l >= firstId) && (lastId == -1L || l <= lastId)) {
				result = true;
			}
		}

		return result;
	}
}
