/*
 * Holds a list of transaction rows, some of which are multi-transaction segments that expand into
 * several sub-transactions, and pages through them forward or backward with next and prev using a
 * row index plus a sub-index inside the current segment. When a delegate data model is set,
 * navigation, refs and counting go to that delegate instead, and a stream filter can be applied to
 * each page it returns. Each added transaction, and each transaction event the delegate returns,
 * is bound to the shared meta object and folded into running counts, close totals, averages and
 * min/max values. sort, limit and filter rebuild the list by reading it through next or prev and
 * install the result with setNewTransactions, which resets the position; limit and the non-stream
 * filter path then detach the delegate.
 */
package zalmerio.eye.search.data.impl.transactions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.persistancy.XPLGLargeScaleCollectionsFactory;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.delegate.view.SearchDataModelEventComparator;
import zalmerio.eye.search.data.SearchDataEventFilter;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.SearchResultDataModel;

public class SearchResultTransactionsModel extends SearchResultDataModel {

	private static final long serialVersionUID = -7719752729236366438L;

	/**
	 * Rows served by local navigation; an entry may be a segment whose sub-transactions are
	 * returned one at a time by doOp.
	 */
	protected List<SearchDataModelTransactionEvent> transactions = new ArrayList<>();

	/**
	 * Count reported when no delegate count applies; a segment adds its whole transaction count,
	 * so this can exceed transactions.size().
	 */
	protected long transactionCount = 0;

	/**
	 * Set once a segment is counted; sort then flattens segments into plain rows before ordering.
	 * setNewTransactions clears it.
	 */
	protected boolean useMultiTransactions = false;

	protected SearchDataModelTransactionEvent totalTransactionsEvent = null;

	/**
	 * Next row for forward reads; a value equal to transactions.size() means the end, where
	 * forward reads return nothing.
	 */
	protected long currentIndex = 0;

	/**
	 * Position inside the segment at currentIndex; 0 means the row has not been entered yet.
	 */
	protected int currentSubIndex = 0;

	/**
	 * Transient, so it is rebuilt lazily by getRef after deserialization.
	 */
	protected transient SearchDataTransactionRef reuseRef = null;

	/**
	 * Created lazily by getMetaData; the statistics methods write into it, and filter() may swap
	 * in a clone.
	 */
	protected SearchDataModelTransactionsMeta meta = null;

	protected TransactionInfo transactionInfo = null;

	/**
	 * Only set to true by init; checkForInit calls init on the first read so it runs once.
	 */
	protected boolean isInititliaze = false;

	/**
	 * Stays false until postSerialize runs, so only a deserialized model reports index results as
	 * needing calculation.
	 */
	protected boolean shouldCalculateIndexResults = false;

	/**
	 * When true, next and prev apply viewInfo.eventsFilter to each event instead of the list being
	 * rebuilt by filter.
	 */
	protected boolean streamFilter = false;

	/**
	 * With currentMultiSegment, these are the last two segments entered during navigation;
	 * entering a third calls resetMultiEvents on the oldest, so at most two segments are held
	 * without a reset.
	 */
	protected SearchDataModelMultiTransactionsEvent previousMultiSegment = null;

	protected SearchDataModelMultiTransactionsEvent currentMultiSegment = null;

	// these values are used for the total calculation of the average transactio time
	protected double totalCloseCount = 0;
	protected double totalCloseTime = 0;

	/**
	 * While true, doOp treats every segment except currentMultiSegment as a single row; filter
	 * sets it when its result cap is passed and clears it in a finally block.
	 */
	protected transient boolean ignoreOpenSegmentEvent = false;

	/**
	 * When false, delegate events are not counted, and eventsCount falls back to the meta
	 * statistics count if the delegate reports none.
	 */
	protected boolean updateStatistics = true;

	/**
	 * Only stored here; resetStatistics clears it.
	 */
	protected SearchResultDataModel metaDataModel = null;

	public SearchResultTransactionsModel() {
		super();
	}

	/**
	 * Returns a large-scale list when the property is enabled, otherwise a plain ArrayList; clone,
	 * limit, filter and updateAllTransactions build their new lists through it.
	 */
	protected ArrayList createList() {
		if (isAllowUseLargeScaleList()) {
			return XPLGLargeScaleCollectionsFactory.createLargeScaleList();
		}
		return new ArrayList();
	}

	protected boolean isAllowUseLargeScaleList() {
		return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
				"largeScaleCollections.list.transactionsModel.enabled", false);
	}

	@Override
	public void preSerialize() {
		// Resources opened by the read below are disposed afterwards only when no manager existed
		// beforehand, so a manager that was already active is left open.
		boolean resourceShouldBeClosed = this.resourcesManager == null;
		try {
			// Reads at most the first 100 events from the start, through the delegate if one is
			// set, and replaces the list with them, so only that page survives serialization and
			// the count becomes its size.
			List<SearchDataModelTransactionEvent> preparedRowsEvents = new ArrayList<>();
			goStart();
			SearchDataModelOperationRequest opRequest = new SearchDataModelOperationRequest();
			opRequest.setNumberOfEvents(100);
			SearchDataModelOperationResponse response = next(opRequest);
			SearchDataModelEvent[] dataEvents = response.getDataEvents();
			if (dataEvents != null) {
				for (int i = 0; i < dataEvents.length && i < 100; i++) {
					// The cast requires every returned event to be a transaction event; any other
					// type throws ClassCastException.
					SearchDataModelTransactionEvent dataEvent = (SearchDataModelTransactionEvent) dataEvents[i];
					// Called only for its side effect; the returned value is discarded.
					dataEvent.getNodes();
					preparedRowsEvents.add(dataEvent);
				}
			}
			this.transactions = preparedRowsEvents;
			this.currentIndex = 0;
			this.currentSubIndex = 0;
			this.transactionCount = this.transactions.size();
		} finally {
			if (resourceShouldBeClosed && this.resourcesManager != null) {
				this.resourcesManager.dispose();
			}
		}
	}

	@Override
	public void postSerialize() {
		super.postSerialize();
		// Makes shouldCalculateIndexResults report true once the model has been deserialized.
		shouldCalculateIndexResults = true;
	}

	@Override
	public boolean shouldCalculateIndexResults() {
		return shouldCalculateIndexResults;
	}

	public SearchResultTransactionsModel(TransactionInfo transactionInfo) {
		super();
		this.transactionInfo = transactionInfo;
	}

	/**
	 * next, prev and goToRef call this before reading, so init runs on first use and is skipped
	 * afterwards.
	 */
	protected boolean checkForInit() {
		if (!isInititliaze()) {
			init();
		}
		return isInititliaze();
	}

	protected void init() {
		isInititliaze = true;
	}

	@Override
	public HashMap getColumnsGroupsToMembers() {
		HashMap map = new HashMap();
		if (transactionInfo != null) {
			map.put("transaction", new HashSet());
			TransactionNodeInfo[] nodes = transactionInfo.getNodes();

			if (nodes != null) {
				for (int i = 0; i < nodes.length; i++) {
					TransactionNodeInfo transactionNodeInfo = nodes[i];
					String name = transactionNodeInfo.getName();
					if (name != null && name.length() > 0) {
						HashSet set = new HashSet();
						map.put(name, set);
					}
				}
			}
		}
		return map;
	}

	@Override
	public void cancel() {

	}

	@Override
	public void close() {

	}

	@Override
	public void dispose() {

	}

	@Override
	public long eventsCount() {
		if (delegateDataModel != null) {
			if ((transactions == null || transactions.size() == 0) && !isStreamFilter()) {

				if (!isUpdateStatistics())
				{
					long result = getDelegateEventsCount();
					if (result <= 0 && meta != null)
					{
						SearchDataModelTransactionsMetaStatistics statistics = meta.getStatistics();
						if (statistics != null)
						{
							return statistics.getCount();
						}
					}
					return result;
				}

				long result = getDelegateEventsCount();
				if (result >= 0) {
					return result;
				}
			}
		}
		return transactionCount;
	}

	public long getTransactionsCount() {
		return transactionCount;
	}

	public void setTransactionCount(long transactionCount) {
		this.transactionCount = transactionCount;
	}

	@Override
	public SearchDataModelMeta getMetaData() {
		if (meta == null) {
			meta = createMeta();

			if (transactionInfo != null) {
				TransactionNodeInfo[] nodes = transactionInfo.getNodes();
				if (nodes != null) {
					for (int i = 0; i < nodes.length; i++) {
						if (nodes[i].getName() != null && nodes[i].getName().length() > 0) {
							SearchDataModelRoutineMeta nodeMeta = new SearchDataModelRoutineMeta();
							nodeMeta.setNodeName(nodes[i].getName());
							meta.addNodeMeta(nodeMeta);
						}
					}
				}
			}
		}
		return meta;
	}

	protected SearchDataModelTransactionsMeta createMeta() {
		return new SearchDataModelTransactionsMeta();
	}

	@Override
	public SearchDataModelRef getRef() {
		if (delegateDataModel != null) {
			return delegateDataModel.getRef();
		}
		SearchDataTransactionRef ref = null;
		if (isReuseRef()) {
			if (reuseRef == null) {
				reuseRef = new SearchDataTransactionRef();
			}
			ref = reuseRef;
		} else {
			ref = new SearchDataTransactionRef();
		}
		long index = currentIndex;
		int subIndex = currentSubIndex;
		// At the end the index becomes Long.MAX_VALUE with sub-index 0, the value goToRef treats
		// as "go to end"; the key then comes from getTransactionAt, which returns null past the
		// last row.
		if (currentIndex == transactions.size()) {
			index = Long.MAX_VALUE;
			subIndex = 0;
		}
		ref.setIndex(index);
		ref.setSubIndex(subIndex);
		SearchDataModelTransactionEvent event = getTransactionAt((int) currentIndex, subIndex);
		ref.setEventKey(event == null ? null : event.getNodeId());
		return ref;
	}

	@Override
	public String getType() {
		return "transactions";
	}

	@Override
	public void goEnd() {
		if (delegateDataModel != null) {
			delegateDataModel.goEnd();
		}
		currentIndex = transactions.size();
		currentSubIndex = 0;
		changePositionReset();
	}

	@Override
	public void goStart() {
		if (delegateDataModel != null) {
			delegateDataModel.goStart();
		}
		this.currentIndex = 0;
		this.currentSubIndex = 0;
		changePositionReset();
	}

	/**
	 * Calls resetMultiEvents on both held segments and forgets them, so the next doOp rotation
	 * starts from nothing.
	 */
	protected void changePositionReset() {
		if (this.currentMultiSegment != null) {
			this.currentMultiSegment.resetMultiEvents();
			this.currentMultiSegment = null;
		}
		if (this.previousMultiSegment != null) {
			this.previousMultiSegment.resetMultiEvents();
			this.previousMultiSegment = null;
		}
	}

	@Override
	public boolean goToRef(SearchDataModelRef ref) {
		checkForInit();
		changePositionReset();
		if (delegateDataModel != null) {
			return delegateDataModel.goToRef(ref);
		}
		if (ref != null && ref instanceof SearchDataTransactionRef) {
			SearchDataTransactionRef tranRef = (SearchDataTransactionRef) ref;
			long index = tranRef.getIndex();
			int subIndex = tranRef.getSubIndex();
			String key = tranRef.getEventKey();
			// With a key, the stored position is tried first; if the transaction there has a
			// different node id, the top-level rows are scanned in order and the first row whose
			// node id equals the key becomes current.
			if (key != null) {
				SearchDataModelTransactionEvent event = getTransactionAt((int) index, subIndex);
				if (event != null && event.getNodeId().equals(key)) {
					// The saved sub index is restored together with the row index.
					setCurrentIndex(index);
					currentSubIndex = subIndex;
					return true;
				} else {
					// go over all the data and retrieve the information
					for (int i = 0; i < transactions.size(); i++) {
						event = transactions.get(i);
						if (event.getNodeId().equals(key)) {
							setCurrentIndex(i);
							return true;
						}
					}
					return false;
				}
			} else {
				// Without a key only the end marker and 0 are understood; any other index returns
				// false and leaves the position unchanged.
				if (index == Long.MAX_VALUE) {
					goEnd();
					return true;
				} else if (index == 0) {
					goStart();
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public SearchDataModelOperationResponse next(SearchDataModelOperationRequest request) {
		checkForInit();
		if (delegateDataModel != null) {
			return doDelegateOp(request, true);
		}
		SearchDataModelOperationResponse response = new SearchDataModelOperationResponse();
		doOp(request, response, true);
		transformResult(response);
		return response;
	}

	@Override
	public SearchDataModelOperationResponse prev(SearchDataModelOperationRequest request) {
		checkForInit();
		if (delegateDataModel != null) {
			return doDelegateOp(request, false);
		}
		SearchDataModelOperationResponse response = new SearchDataModelOperationResponse();
		doOp(request, response, false);
		transformResult(response);
		return response;
	}

	/**
	 * The filter is used only in stream mode; otherwise the delegate's page is returned unchanged
	 * apart from the meta update.
	 */
	protected SearchDataModelOperationResponse doDelegateOp(SearchDataModelOperationRequest request, boolean next) {
		SearchDataEventFilter eventsFilter = isStreamFilter() ? (viewInfo != null ? viewInfo.eventsFilter : null) : null;

		SearchDataModelOperationResponse op = next ? delegateDataModel.next(request) : delegateDataModel.prev(request);

		if (eventsFilter != null) {
			ArrayList<SearchDataModelEvent> list = new ArrayList<SearchDataModelEvent>();
			SearchDataModelEvent[] dataEvents = op.getDataEvents();
			int numEvents = request.getNumberOfEvents();
			// Keeps asking the delegate for the shortfall until enough events pass or a page comes
			// back empty. Example: 100 requested, 40 of the first page pass, so 60 are requested
			// next; if 30 of those pass, 30 more are requested.
			while (dataEvents != null && dataEvents.length > 0) {
				for (SearchDataModelEvent dataEvent : dataEvents) {
					if (eventsFilter.accept(dataEvent)) {
						list.add(dataEvent);
					}
				}
				if (list.size() >= numEvents) {
					break;
				}

				request.setNumberOfEvents(numEvents - list.size());
				op = next ? delegateDataModel.next(request) : delegateDataModel.prev(request);
				dataEvents = op.getDataEvents();
			}
			// The requested count is put back, so the caller's request object ends unchanged.
			request.setNumberOfEvents(numEvents);
			op.setDataEvents(list.toArray(new SearchDataModelEvent[list.size()]));
		}

		// Statistics are accumulated here as pages are read, not in advance, so counts track what
		// has been read through the delegate.
		updateWithDelegateComplexEvents(op);
		return op;
	}

	/**
	 * Only transaction events get the meta attached; other event types pass through untouched.
	 */
	protected void updateWithDelegateComplexEvents(SearchDataModelOperationResponse op) {
		SearchDataModelEvent[] dataEvents = op.getDataEvents();
		if (dataEvents != null) {
			for (SearchDataModelEvent dataEvent : dataEvents) {
				if (dataEvent instanceof SearchDataModelTransactionEvent) {
					SearchDataModelTransactionEvent tranEvnt = (SearchDataModelTransactionEvent) dataEvent;
					dataEvent.setMeta(getMetaData());
					if (isUpdateStatistics())
					{
						updateTransactionStatistics(meta, tranEvnt);
					}
				}
			}
		}
	}

	protected void doOp(SearchDataModelOperationRequest request, SearchDataModelOperationResponse result, boolean forward) {
		ArrayList list = new ArrayList();

		int numOfEvents = request.getNumberOfEvents();

		SearchDataEventFilter eventsFilter = isStreamFilter() ? (viewInfo != null ? viewInfo.eventsFilter : null) : null;

		// Plain rows, and segments other than the current one while ignoreOpenSegmentEvent is set,
		// count as one unit; a rejected row still advances the position. Example: rows [A, S with
		// 3 subs, B], 2 requested: A is added, then sub 0 of S, leaving index 1 and sub-index 1;
		// the next call returns subs 1 and 2, then moves to B.
		if (forward) {
			SearchDataModelTransactionEvent event = null;
			while (currentIndex < transactions.size() && list.size() < numOfEvents) {
				event = transactions.get((int) currentIndex);
				if (!(event instanceof SearchDataModelMultiTransactionsEvent) || (ignoreOpenSegmentEvent && event != this.currentMultiSegment)) {
					if (eventsFilter == null || eventsFilter.accept(event)) {
						list.add(event);
					}
					currentIndex++;
					currentSubIndex = 0;
				} else {
					// we have a multi events
					SearchDataModelMultiTransactionsEvent multiEvent = (SearchDataModelMultiTransactionsEvent) event;
					// Entering a segment that is neither held one rotates them: the older is
					// reset, current becomes previous. Returning to the previous segment does not
					// rotate.
					if (multiEvent != this.currentMultiSegment && this.previousMultiSegment != multiEvent) {
						// we have a new segment event
						if (this.previousMultiSegment != null) {
							this.previousMultiSegment.resetMultiEvents();
						}
						this.previousMultiSegment = this.currentMultiSegment;
						this.currentMultiSegment = multiEvent;
					}
					List events = multiEvent.getTransactions();
					while (currentSubIndex < events.size() && list.size() < numOfEvents) {
						event = (SearchDataModelTransactionEvent) events.get(currentSubIndex);
						if (eventsFilter == null || eventsFilter.accept(event)) {
							list.add(event);
						}
						currentSubIndex++;
					}
					// Index advances only when the segment is used up; if the page fills
					// mid-segment, the position stays inside it for the next call.
					if (currentSubIndex == events.size()) {
						currentIndex++;
						currentSubIndex = 0;
					}
				}
			}
		} else {
			// Walking backwards: a non-zero currentSubIndex means we are mid-segment, so the index
			// is kept; otherwise currentIndex is pre-decremented, so starting from goEnd (index
			// equal to size) the first row read is the last one. The loop stops once the decrement
			// passes below zero, and currentIndex is then put back to 0.
			while (list.size() < numOfEvents && (currentSubIndex > 0 || --currentIndex >= 0)) {
				SearchDataModelTransactionEvent event = transactions.get((int) currentIndex);
				// Same rule as the forward walk: segments are expanded unless
				// ignoreOpenSegmentEvent is set and the row is not the current segment.
				if (event instanceof SearchDataModelMultiTransactionsEvent && (!ignoreOpenSegmentEvent || event == this.currentMultiSegment)) {
					SearchDataModelMultiTransactionsEvent multiEvent = (SearchDataModelMultiTransactionsEvent) event;
					// we have a multi events
					if (multiEvent != this.currentMultiSegment) {
						// we have a new segment event
						if (this.previousMultiSegment != null) {
							// The old previous segment is reset only when it is not the one being
							// re-entered, so walking back into it keeps it intact.
							if (this.previousMultiSegment != multiEvent) {
								// perform the reset for a multi segment transactions - when moving to previous
								this.previousMultiSegment.resetMultiEvents();
							}
						}
						this.previousMultiSegment = this.currentMultiSegment;
						this.currentMultiSegment = multiEvent;
					}
					List events = multiEvent.getTransactions();
					// Sub-index 0 means the segment is entered from after it, so reading starts at
					// its last sub-transaction. Example: 3 subs, sub-index becomes 3 and subs 2,
					// 1, 0 are read.
					if (currentSubIndex == 0) {
						currentSubIndex = events.size();
					}
					while (list.size() < numOfEvents && --currentSubIndex >= 0) {
						event = (SearchDataModelTransactionEvent) events.get(currentSubIndex);
						if (eventsFilter == null || eventsFilter.accept(event)) {
							list.add(event);
						}
					}
					// Once every sub is read the decrement lands on -1; clamping to 0 makes the
					// next outer iteration move to the preceding row.
					if (currentSubIndex < 0) {
						currentSubIndex = 0;
					}
				} else {
					if (eventsFilter == null || eventsFilter.accept(event)) {
						list.add(event);
					}
				}
			}
			// The outer decrement overshoots to -1 at the start; clamping keeps a later forward
			// read starting at row 0.
			if (currentIndex < 0) {
				currentIndex = 0;
			}
		}
		result.setDataEvents((SearchDataModelEvent[]) list.toArray(new SearchDataModelEvent[list.size()]));
	}

	/**
	 * Appends without moving the current position, binds the shared meta and counts the event at
	 * once.
	 */
	public void addTransaction(SearchDataModelTransactionEvent event) {
		transactions.add(event);
		event.setMeta(getMetaData());
		updateTransactionStatistics(meta, event);
	}

	/**
	 * Goes only through updateTransactionMeta, so the given meta is refilled while the model's own
	 * transactionCount and close totals stay as they are.
	 */
	protected void updateAllTransactionStatistics(SearchDataModelTransactionsMeta meta) {
		for (int i = 0; i < transactions.size(); i++) {
			SearchDataModelTransactionEvent event = transactions.get(i);
			updateTransactionMeta(meta, event);
		}
	}

	/**
	 * Updates the model counters first, then the meta. Example: two closed plain transactions of
	 * 10 and 30 give totalCloseCount 2, totalCloseTime 40 and average 20; a segment adds its own
	 * transaction count, close count and close time in one step.
	 */
	protected void updateTransactionStatistics(SearchDataModelTransactionsMeta meta, SearchDataModelTransactionEvent event) {
		// check if this multi event
		if (event instanceof SearchDataModelMultiTransactionsEvent) {
			SearchDataModelMultiTransactionsEvent multiEvent = (SearchDataModelMultiTransactionsEvent) event;
			transactionCount += multiEvent.getTransactionsCount();
			useMultiTransactions = true;
			// adjusting the average time totals
			this.totalCloseCount += multiEvent.getTransactionsCloseCount();
			this.totalCloseTime += multiEvent.getTotalCloseTransactionsTime();
		} else {
			transactionCount++;
			if (shouldEventBeCountedInTheStatistics(event)) {
				totalCloseCount++;
				totalCloseTime += event.getTransactionTime();
			}
		}
		this.updateTransactionMeta(meta, event);
		// Until at least one closed transaction is counted the average is not set, which avoids
		// dividing by zero.
		if (this.totalCloseCount > 0) {
			meta.setAverageTime(totalCloseTime / totalCloseCount);
		}
	}

	/**
	 * Segments add only totals; min and max come from plain transactions, with 0 meaning no
	 * minimum duration yet and -1 meaning no minimum event count yet.
	 */
	protected void updateTransactionMeta(SearchDataModelTransactionsMeta meta, SearchDataModelTransactionEvent event) {
		// check if this multi event
		if (event instanceof SearchDataModelMultiTransactionsEvent) {
			SearchDataModelMultiTransactionsEvent multiEvent = (SearchDataModelMultiTransactionsEvent) event;
			// add the statistics of the total transactions only
			meta.getStatistics().addCount(multiEvent.getTransactionsCount());
			meta.getStatistics().addTotalCloseCount(multiEvent.getTransactionsCloseCount());
			meta.getStatistics().addTotalCloseTime(multiEvent.getTotalCloseTransactionsTime());
			// the min / max statistics are not updated for multi events
		} else {
			meta.getStatistics().addCount(1);
			if (shouldEventBeCountedInTheStatistics(event)) {
				meta.getStatistics().addTotalCloseCount(1);
				meta.getStatistics().addTotalCloseTime(event.getTransactionTime());
				// Example: minimum 0 and a closed transaction of 15 sets it to 15; a later one of
				// 8 lowers it to 8.
				if (meta.getMinDuration() > event.getTransactionTime() || meta.getMinDuration() == 0) {
					meta.setMinDuration(event.getTransactionTime());
				}
				if (meta.getMaxDuration() < event.getTransactionTime()) {
					meta.setMaxDuration(event.getTransactionTime());
				}
			}
			if (meta.getEventsMax() < event.getEventsCount()) {
				meta.setEventsMax(event.getEventsCount());
			}
			if (meta.getEventsMin() > event.getEventsCount() || meta.getEventsMin() == -1) {
				meta.setEventsMin(event.getEventsCount());
			}
		}
		SearchDataModelTransactionsMetaStatistics statistics = meta.getStatistics();
		if (statistics != null && statistics.getTotalCloseCount() > 0) {
			statistics.setAverageTime(statistics.getTotalCloseTime() / statistics.getTotalCloseCount());
		}
	}

	protected boolean shouldEventBeCountedInTheStatistics(SearchDataModelTransactionEvent event) {
		// Open transactions, or those with a negative time, still count toward the totals but not
		// toward durations or averages.
		return event.isClosed() && event.getTransactionTime() >= 0;
	}

	/**
	 * A plain row is returned whatever the sub-index; a segment needs a sub-index within its
	 * transactions; anything out of range gives null.
	 */
	public SearchDataModelTransactionEvent getTransactionAt(int rowIndex, int subIndex) {
		if (rowIndex >= 0 && rowIndex < transactions.size()) {
			SearchDataModelTransactionEvent event = transactions.get(rowIndex);
			if (!(event instanceof SearchDataModelMultiTransactionsEvent)) {
				return event;
			}
			SearchDataModelMultiTransactionsEvent multiEvent = (SearchDataModelMultiTransactionsEvent) event;
			List events = multiEvent.getTransactions();
			if (subIndex >= 0 && subIndex < events.size()) {
				return (SearchDataModelTransactionEvent) events.get(subIndex);
			}
		}
		return null;
	}

	@Override
	public SearchDataModelEvent getTotalEvent() {
		return getTotalTransactionsEvent();
	}

	public boolean isInititliaze() {
		return isInititliaze;
	}

	public void setInititliaze(boolean isInititliaze) {
		this.isInititliaze = isInititliaze;
	}

	public List<SearchDataModelTransactionEvent> getTransactions() {
		return transactions;
	}

	public void setTransactions(List<SearchDataModelTransactionEvent> transactions) {
		this.transactions = transactions;
	}

	public SearchDataModelTransactionEvent getTotalTransactionsEvent() {
		return totalTransactionsEvent;
	}

	public void setTotalTransactionsEvent(SearchDataModelTransactionEvent totalTransactionsEvent) {
		this.totalTransactionsEvent = totalTransactionsEvent;
	}

	public long getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(long currentIndex) {
		this.currentIndex = currentIndex;
	}

	public TransactionInfo getTransactionInfo() {
		return transactionInfo;
	}

	public void setTransactionInfo(TransactionInfo transactionInfo) {
		this.transactionInfo = transactionInfo;
	}

	/**
	 * The loop restarts at 0 whatever start is, and the limit is checked against the size of the
	 * new list. The return value is the number of rows visited.
	 */
	protected int updateAllTransactions(int start, long transactionsSizeLimit) {
		ArrayList newTrans = createList();
		int i = start;
		// A non-positive limit means no limit.
		long max = transactionsSizeLimit > 0 ? transactionsSizeLimit : Long.MAX_VALUE;
		// The limit is checked before each row, so a segment can push the list past it. Example:
		// max 5, list at 4, next segment of 3 subs gives 7.
		for (i = 0; i < transactions.size() && newTrans.size() < max; i++) {
			SearchDataModelTransactionEvent event = transactions.get(i);
			if (event instanceof SearchDataModelMultiTransactionsEvent) {
				SearchDataModelMultiTransactionsEvent multiEvent = (SearchDataModelMultiTransactionsEvent) event;
				List events = multiEvent.getTransactions();
				newTrans.addAll(events);
			} else {
				newTrans.add(event);
			}
		}
		setNewTransactions(newTrans);
		return i;
	}

	/**
	 * In stream mode the count expands segments by their transaction count, counting a segment
	 * with none as 1; otherwise it is the list size. Position is reset and the multi flag cleared,
	 * so the new list is read from the start.
	 */
	protected void setNewTransactions(ArrayList trans) {
		this.transactions = trans;

		if (isStreamFilter()) {
			int total = 0;
			for (SearchDataModelTransactionEvent transaction : transactions) {
				if (transaction instanceof SearchDataModelMultiTransactionsEvent) {
					int count = ((SearchDataModelMultiTransactionsEvent) transaction).getTransactionsCount();
					if (count > 0) {
						total += count;
					} else {
						total++;
					}
				} else {
					total++;
				}
			}
			transactionCount = total;
		} else {
			transactionCount = transactions.size();
		}
		currentIndex = 0;
		currentSubIndex = 0;
		useMultiTransactions = false;
	}

	@Override
	protected void sort(ViewInfo viewInfo) {
		if (delegateDataModel != null) {

			boolean columnExistsInDelegateModel = false;
			try {
				SearchDataModelMeta metaData = delegateDataModel.getMetaData();
				if (metaData != null) {
					Collection<SearchDataMetaColumnInfo> allColumns = metaData.getAllColumns();
					if (CollectionUtils.isNotEmpty(allColumns)) {
						// The comparator is cast to SearchDataModelEventComparator; any failure
						// here is logged and treated as the column being absent.
						Set<String> allColumnNames = allColumns.stream().map(m -> m.getColumnName().toLowerCase()).collect(Collectors.toSet());
						SearchComputationColumnInfo column = ((SearchDataModelEventComparator) viewInfo.viewSortComparator).getColumn();
						columnExistsInDelegateModel = allColumnNames.contains(column.getMetaQuery().getColumnName().toLowerCase());
					}
				}
			} catch (Exception e) {
				log.error("error occured during searching for column info");
			}

			if (columnExistsInDelegateModel) {
				SearchResultDataModel.ViewInfo origDelViewInfo = delegateDataModel.getViewInfo();
				delegateDataModel.setViewInfo(viewInfo);
				delegateDataModel.sort();
				delegateDataModel.setViewInfo(origDelViewInfo);
				return;
			} else {
				// Otherwise local sorting is allowed only up to this many events (default 10000);
				// above it the sort is skipped.
				long maxEventsToSort = Configuration.getInstance().getPropertiesManager()
						.getPropertyAsLong("complexQuery.computation.search.complex.transactionsModel.sort.allowedLimit", 10000);
				if (eventsCount() > maxEventsToSort) {
					return;
				}
				setViewRowsLimit(maxEventsToSort);
				// Forcing limit reads the rows through next/prev into a local list and detaches
				// the delegate, so the local sort below has data.
				limit(viewInfo, true);
			}
		}
		Comparator comp = viewInfo.viewSortComparator;
		if (comp == null) {
			return;
		}

		// Segments are flattened first so each sub-transaction is ordered as its own row, within
		// the order-by cap.
		if (useMultiTransactions) {
			updateAllTransactions(0, getMaxOrderByResultsAllow());
		}

		SearchDataModelTransactionEvent[] transactionsArr = transactions
				.toArray(new SearchDataModelTransactionEvent[transactions.size()]);

		// Writing the sorted rows back with set keeps the same list object, large-scale or not.
		if (transactionsArr.length > 1) {
			Arrays.sort(transactionsArr, comp);
			for (int i = 0; i < transactionsArr.length; i++) {
				SearchDataModelTransactionEvent searchResultTableDataTran = transactionsArr[i];
				transactions.set(i, searchResultTableDataTran);
			}
		}

	}

	@Override
	protected void limit(SearchResultDataModel.ViewInfo viewInfo) {
		limit(viewInfo, false);
	}


	protected void limit(ViewInfo viewInfo, boolean forceRun) {
		// A limit of -1 means no limit.
		if (viewInfo.viewRowsLimit == -1) {
			return;
		}
		long eventsCount = eventsCount();

		boolean runLimit = eventsCount > viewInfo.viewRowsLimit;
		// A delegate whose count is unknown (zero or less) is always limited, since the count
		// cannot show whether it fits.
		if (!runLimit && eventsCount <= 0 && delegateDataModel != null) {
			runLimit = true;
		}

		if (runLimit || forceRun) {
			ArrayList<SearchDataModelEvent> newArr = createList();

			int limit = (int) viewInfo.viewRowsLimit;

			SearchDataModelOperationRequest request = new SearchDataModelOperationRequest();
			request.setNumberOfEvents(limit);

			// A backward limit reads from the end with prev, which returns rows last-first, so the
			// new list holds them in that order.
			if (viewInfo.viewForward) {
				goStart();
				SearchDataModelOperationResponse response = next(request);
				SearchDataModelEvent[] events = response.getDataEvents();
				newArr.addAll(Arrays.asList(events));
			} else {
				goEnd();
				SearchDataModelOperationResponse response = prev(request);
				SearchDataModelEvent[] events = response.getDataEvents();
				newArr.addAll(Arrays.asList(events));
			}
			setNewTransactions(newArr);
			// Dropping the delegate makes later reads come from the new local list.
			delegateDataModel = null;
		}
	}

	@Override
	protected void filter(ViewInfo viewInfo) {
		if (viewInfo.eventsFilter == null) {
			return;
		} else if (shouldStreamFilter()) {
			// change to stream filter - all the iterator operations (next/prev) will perform the required filtering
			// we do not want to create a new list
			setStreamFilter(true);
			if (delegateDataModel != null) {
				// With a delegate the counters are zeroed so they are rebuilt from the pages the
				// stream filter lets through.
				this.transactionCount = 0;
				this.totalCloseCount = 0;
				this.totalCloseTime = 0;
			}
			return;
		} else if (delegateDataModel != null) {
			delegateDataModel.setViewEventsFilter(viewInfo.eventsFilter);
			delegateDataModel.filter();
		}

		ArrayList<SearchDataModelEvent> newArr = createList();

		SearchDataModelOperationRequest request = new SearchDataModelOperationRequest();
		request.setNumberOfEvents(500);
		goStart();
		// The result cap only applies without a row limit; -1 means no cap.
		long maxFilterResultsAllow = viewInfo.viewRowsLimit > 0 ? -1 : getMaxFilterResultsAllow();
		try {
			while (true && !isCancel()) {
				SearchDataModelOperationResponse response = next(request);
				SearchDataModelEvent[] events = response.getDataEvents();
				if (events.length > 0) {
					for (SearchDataModelEvent event : events) {
						// After the cap is passed, ignoreOpenSegmentEvent is set: later events are
						// taken without the filter check, doOp stops expanding other segments, and
						// stream filtering is then enabled so next and prev filter them. Example:
						// cap 1000 sets it on the 1001st accepted event.
						if (isIgnoreOpenSegmentEvent() || viewInfo.eventsFilter.accept(event)) {
							newArr.add(event);
							if (maxFilterResultsAllow >= 0 && !isIgnoreOpenSegmentEvent()) {
								if (newArr.size() > maxFilterResultsAllow)
								{
									setIgnoreOpenSegmentEvent(true);
								}
							}
						}
					}
				} else {
					break;
				}
			}
			if (isIgnoreOpenSegmentEvent()) {
				setStreamFilter(true);
			}
			setNewTransactions(newArr);
			setDelegateDataModel(null);
		} finally {
			// Cleared even on failure, so later navigation expands segments normally.
			setIgnoreOpenSegmentEvent(false);
		}
	}

	@Override
	protected void updateViewOnlyColumns(SearchResultDataModel.ViewInfo viewInfo) {
		SearchComputationColumnInfo[] viewOnlyColumns = viewInfo.viewOnlyColumns;
		SearchDataMetaColumnInfo[] columns = new SearchDataMetaColumnInfo[viewOnlyColumns.length];
		for (int i = 0; i < viewOnlyColumns.length; i++) {
			SearchComputationColumnInfo viewOnlyColumn = viewOnlyColumns[i];
			columns[i] = new SearchDataMetaColumnInfo(viewOnlyColumn.getColumnName(), "string", (String) null);
		}
		meta.setColumns(columns);
	}

	@Override
	public Object clone() {
		SearchResultTransactionsModel result = null;
		try {
			result = (SearchResultTransactionsModel) super.clone();
			if (transactions != null) {
				ArrayList copy = createList();
				copy.addAll(transactions);
				result.transactions = copy;
			}
			if (result.getDelegateDataModel() != null) {
				result.setDelegateDataModel(result.getDelegateDataModel().cleanCopy());
			}
			if (delegateDataModel != null && meta != null) {
				result.meta = (SearchDataModelTransactionsMeta) result.meta.clone();
			}
		} catch (Exception e) {
		}
		return result;
	}

	@Override
	public boolean isSupportTimeFrames() {
		if (transactionInfo != null) {
			return transactionInfo.isSupportTimeFrames();
		}
		return super.isSupportTimeFrames();
	}

	@Override
	public void filter() {
		if (isCloned && viewInfo != null) {
			SearchDataModelMeta metaData = getMetaData();
			long eventsCount = eventsCount();
			super.filter();
			if (eventsCount() < eventsCount && metaData != null) {
				try {
					SearchDataModelTransactionsMeta viewMetaData = (SearchDataModelTransactionsMeta) metaData.clone();
					viewMetaData.setParentStatistics(viewMetaData.getStatistics());
					viewMetaData.resetStatistics();
					meta = viewMetaData;
					updateAllTransactionStatistics(viewMetaData);
				} catch (CloneNotSupportedException e) {
					log.error("Failed to clone transaction meta data ", e);
				}
			}
		} else {
			super.filter();
		}
	}

	public boolean isStreamFilter() {
		return streamFilter;
	}

	public void setStreamFilter(boolean streamFilter) {
		this.streamFilter = streamFilter;
	}

	public boolean isIgnoreOpenSegmentEvent() {
		return ignoreOpenSegmentEvent;
	}

	public void setIgnoreOpenSegmentEvent(boolean ignoreOpenSegmentEvent) {
		this.ignoreOpenSegmentEvent = ignoreOpenSegmentEvent;
	}

	/**
	 * A row limit rules out stream filtering because the stream filter ignores the limit.
	 */
	protected boolean shouldStreamFilter() {
		if (this.viewInfo != null && this.viewInfo.viewRowsLimit > 0) {
			// we have a limit (for transactions) which is based on the transaction count - stream filter will ignore the limit
			return false;
		}

		// The default of -1 disables the switch. Example: threshold 5000 and 8000 events gives
		// true, as does a delegate with an unknown count.
		long mexEventsCount = getChangeFilterToStreamMaxEvents();
		if (mexEventsCount >= 0 && (eventsCount() > mexEventsCount || (delegateDataModel != null && eventsCount() <= 0))) {
			return true;
		}
		return false;
	}

	protected long getChangeFilterToStreamMaxEvents() {
		return Configuration.getInstance().getPropertiesManager()
				.getPropertyAsLong("complexQuery.computation.search.complex.transactionsModel.filter.maxEventsCount.changeToStream", -1);
	}

	protected long getMaxFilterResultsAllow() {
		return Configuration.getInstance().getPropertiesManager()
				.getPropertyAsLong("complexQuery.computation.search.complex.transactionsModel.filter.maxResultsAllow", -1);
	}

	protected long getMaxOrderByResultsAllow() {
		return Configuration.getInstance().getPropertiesManager()
				.getPropertyAsLong("complexQuery.computation.search.complex.transactionsModel.orderBy.maxResultsAllow", -1);
	}

	@Override
	public SearchResultDataModel cleanCopy() {
		SearchResultTransactionsModel cloned = (SearchResultTransactionsModel) clone();
		if (cloned.getDelegateDataModel() != null) {
			cloned.setDelegateDataModel(cloned.getDelegateDataModel().cleanCopy());
		}
		cloned.goStart();
		return cloned;
	}

	@Override
	public boolean supportDelegateModel() {
		return true;
	}

	/**
	 * Zeroes the model counters and the meta statistics and drops metaDataModel; the row list and
	 * position stay as they are.
	 */
	public void resetStatistics() {
		this.transactionCount = 0;
		this.totalCloseCount = 0;
		this.totalCloseTime = 0;
		if (this.meta != null)
		{
			this.meta.resetStatistics();
		}
		this.metaDataModel = null;
	}

	public boolean isUpdateStatistics()
	{
		return updateStatistics;
	}

	public void setUpdateStatistics(boolean updateStatistics)
	{
		this.updateStatistics = updateStatistics;
	}

	public SearchResultDataModel getMetaDataModel()
	{
		return metaDataModel;
	}

	public void setMetaDataModel(SearchResultDataModel metaDataModel)
	{
		this.metaDataModel = metaDataModel;
	}

}
