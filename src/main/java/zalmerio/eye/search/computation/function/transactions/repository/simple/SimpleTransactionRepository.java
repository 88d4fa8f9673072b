/*
 * Stores transaction events in memory and on disk, grouped into segments that fill in arrival
 * order and are written through a file handler under the cache base directory. Each event's
 * wrapper is indexed by node id, its event by key, and the wrapper also sits in one segment of
 * multiSegment. A segment's data may be loaded, or held only as changes in temporary wrappers
 * until it is next read. Adding or updating an event places it in the last segment and may trigger
 * truncateObjects, which keeps the newest segments in memory, writes changed ones through
 * writeRepositorySerialiaze and releases the rest. Reads walk the segments, reloading data through
 * the file handler, and run under a process lock on the cache directory when the repository is a
 * read-only global cache.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.search.computation.function.transactions.repository.TransactionRepository;
import zalmerio.eye.search.computation.function.transactions.repository.TransactionRepositoryFilter;
import zalmerio.eye.search.computation.function.transactions.repository.simple.actions.TransactionRepositoryActionRequest;
import zalmerio.eye.search.computation.function.transactions.repository.simple.actions.TransactionRepositoryActions;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioProcessLock;
import zalmerio.eye.util.ZalmerioProcessLockRunner;

/**
 * The two maps index the same wrappers that the segments hold; truncateObjects and trauncate
 * rebuild them after reset by re-adding wrappers through addTransactionWrapper.
 */
public class SimpleTransactionRepository extends TransactionRepository {
	
	private static final long serialVersionUID = 7773892951142577161L;
	
	
	/**
	 * Default add policy used by the single-argument add methods; the field is static, so it is
	 * shared by every instance.
	 */
	public static AddTransactionRepositoryWrapperPolicy DEFAULT_ADD_WRAPPER_REQUEST = new AddTransactionRepositoryWrapperPolicy();
	/**
	 * Same as the default but with ignoreKeyUpdate set, so the key index is not pointed at the
	 * added event while the id index still is.
	 */
	public static AddTransactionRepositoryWrapperPolicy IGNORE_KEY_UPDATE_DEFAULT_ADD_WRAPPER_REQUEST = new AddTransactionRepositoryWrapperPolicy().setIgnoreKeyUpdate(true);
	
	/**
	 * Source of node ids for events added without one; each id is the pre-incremented count as a
	 * string, so from a count of 0 the first id is "1".
	 */
	protected long tranIdCount = 0;
	protected ReadTransactionRepositoryPolicy defaultReadTransactionPolicy = new ReadTransactionRepositoryPolicy(); 
	
	/**
	 * Serialized with the repository, unlike the transient indexes below; removeTransaction and
	 * reset are the only methods in this class that change it.
	 */
	protected ArrayList<SearchDataModelTransactionEvent> transactions = new ArrayList<SearchDataModelTransactionEvent>();
	/**
	 * Key to the event most recently registered under it; removal drops a key only while it still
	 * maps to the removed event.
	 */
	protected transient Map<String, SearchDataModelTransactionEvent> transactionsKeys = new HashMap<String, SearchDataModelTransactionEvent>();
	/**
	 * Node id to wrapper for each event held in memory; its size is the transaction count that
	 * checkForTruncate compares against the limit.
	 */
	protected transient HashMap<String, SimpleTransactionWrapper> transactionsIdsToWrappers = new HashMap<String, SimpleTransactionWrapper>();
	
	
	/**
	 * Transient; readTransactions returns an empty response while it is null.
	 */
	protected transient SimpleTransactionsRepositoryFileHandler fileHandler = null;
	/**
	 * Ordered segments; the last one receives new wrappers, and truncateObjects walks them from
	 * the end as newest first.
	 */
	protected transient SimpleTransactionsMultiSegment multiSegment = null;
	/**
	 * Highest id handed to a segment by createSegment, seeded with the construction time so that
	 * ids keep increasing.
	 */
	protected long maxTimeStamp = System.currentTimeMillis();
	
	
	/**
	 * A segment is full at this many wrappers; a value that is not positive disables the check.
	 */
	protected int maxTransactionsPerSegment =  Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.search.transaction.repository.simple.maxTransactionsPerSegment", 10000);
	/**
	 * Soft limit on in-memory transactions: truncation starts above this plus
	 * truncateObjectsPercent of it, and truncateObjects then keeps the newest loaded segments
	 * until their count exceeds it. The default of 100000 gives a trigger above 150000.
	 */
	protected int maxTransactionsToBeUse =  Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.search.transaction.repository.simple.maxTransactionsToBeUse", 100000);
	//transaction truncate stop limit (ignored when not positive)
	protected int maxTransactionsToBeUseInTruncate =  Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.search.transaction.repository.simple.maxTransactionsToBeUseInTruncate", -1);
	/**
	 * Passed as the read request's segment-data limit only when it is not negative.
	 */
	protected int maxSegmentsDataToBeUse =  Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.search.transaction.repository.simple.maxSegmentsDataToBeUse", -1);
	/**
	 * Passed as the read request's segment limit only when it is not negative.
	 */
	protected int maxSegmentsToBeUse =  Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.search.transaction.repository.simple.maxSegmentsToBeUse", -1);
	/**
	 * Object limit per segment for isSegmentFull; a value that is not positive disables it.
	 */
	protected int maxObjectPerSegment =  Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.search.transaction.repository.simple.maxObjectsPerSegment", -1);
	/**
	 * Object limit that works like maxTransactionsToBeUse; the default of -1 leaves only the
	 * transaction limit active.
	 */
	protected int maxObjectToBeUse =  Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.search.transaction.repository.simple.maxObjectsToBeUse", -1);
	/**
	 * Slack above each limit before truncation starts; 0.5 lets a count reach 150% of its limit. A
	 * negative value disables both triggers.
	 */
	protected double truncateObjectsPercent =  Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.computation.search.transaction.repository.simple.truncateObjectsPercent", 0.5);
	/**
	 * When set, memory use in gigabytes is printed around writes and dispose.
	 */
	protected boolean prinMemory =  Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.transaction.repository.fill.printMemory", false);
	/**
	 * Running object count: updateTransaction adds one per call that has a segment,
	 * updateObjectCount adds a segment's count, truncateObjects recomputes it and reset zeroes it.
	 * addTransaction leaves it unchanged.
	 */
	protected long objectsCount = 0;
	protected TransactionRepositoryFillEventsHandler fillEventsHandler = null;
	protected TransactionRepositoryActions transactionRepositoryActions = null;
	protected TransactionRepositoryInfo repositoryInfo = null; 
	protected SimpleTransactionsRepositoryWritePolicy writePolicy = null;
	/**
	 * Set by createExternalLockProcess; while it is set, shouldReadingLock is false, so reads do
	 * not take their own lock.
	 */
	protected SimpleTransactionRepositoryWriteLock externalLock = null;
	/**
	 * Newest segment modification time, recorded after a reload from the cache directory.
	 */
	protected long previousModifiedTime = -1L;
	/**
	 * Created lazily by getRepositoryPersistency.
	 */
	protected SimpleTransactionRepositoryPersistency persistency = null;
	
	/**
	 * Builds the file handler, the segment container, the fill handler and the write policy; the
	 * last two come from overridable factories.
	 */
	public SimpleTransactionRepository(){
		fileHandler = new SimpleTransactionsRepositoryFileHandler();
		multiSegment = new SimpleTransactionsMultiSegment();
		fillEventsHandler = createDefaultTransactionRepositoryFillEventsHandler();
		writePolicy = createWritePolicy();
	}
	
	/**
	 * Factory for the write policy that writeRepositorySerialiaze attaches to its write requests;
	 * it is called from the constructor.
	 */
	public  SimpleTransactionsRepositoryWritePolicy  createWritePolicy(){
		return new SimpleTransactionsRepositoryWritePolicy();
	}
	
	/**
	 * Default fill handler, which updateFromFunctionSerialiaze uses to load the repository from
	 * its cache directory.
	 */
	protected TransactionRepositoryFillEventsHandler createDefaultTransactionRepositoryFillEventsHandler(){
		return new DefaultTransactionRepositoryFillEventsHandler();
	}

	
	@Override
	public void addTransaction(SearchDataModelTransactionEvent tranEvent) {
		addTransaction(tranEvent, DEFAULT_ADD_WRAPPER_REQUEST);
	}
	
	/**
	 * The wrapper is indexed first, then placed in a segment, then the limits are checked, so a
	 * truncation triggered here already includes the new event. A null node id is filled from
	 * tranIdCount: with tranIdCount 41 the event gets "42".
	 */
	public void addTransaction(SearchDataModelTransactionEvent tranEvent, AddTransactionRepositoryWrapperPolicy policy) {
		if (tranEvent.getNodeId() == null) {
			tranEvent.setNodeId(String.valueOf(++tranIdCount));	
		}
		SimpleTransactionWrapper wrapper = new SimpleTransactionWrapper(tranEvent);
		addTransactionWrapper(wrapper, policy);
		updateTransactionWrapperSegment(wrapper);
		checkForTruncate();
	}
	
	/**
	 * Events without a node id are added as new. Otherwise the existing wrapper is reused, or, for
	 * an unknown id, a new one is indexed by id only, leaving the key index unchanged. Each call
	 * whose wrapper ends up in a segment adds one object to that segment's count and to
	 * objectsCount.
	 */
	@Override
	public void updateTransaction(SearchDataModelTransactionEvent tranEvent) {
		if (tranEvent.getNodeId() == null) {
			addTransaction(tranEvent);
			return;
		}
		
		SimpleTransactionWrapper wrapper = transactionsIdsToWrappers.get(tranEvent.getNodeId());
		if (wrapper == null) {
			wrapper = new SimpleTransactionWrapper(tranEvent);
			transactionsIdsToWrappers.put(tranEvent.getNodeId(), wrapper);
		} 
		
		// A wrapper already in a segment has its info refreshed there; otherwise it is placed as
		// if it were new.
		if (wrapper.getSegment() != null) {
			wrapperUpdateSegmentInfo(wrapper, wrapper.getSegment());
		} else {
			updateTransactionWrapperSegment(wrapper);
		}
		
		if (wrapper.getSegment() != null) {
			wrapper.getSegment().setObjectsCount(wrapper.getSegment().getObjectsCount() + 1);
			objectsCount++;
		}
		checkForTruncate();
	}
	
	/**
	 * When the segment's data is not loaded, the wrapper is parked as a temporary one, so
	 * updatePartialSegmentForWriting can merge it into the data read from disk before writing.
	 */
	protected void wrapperUpdateSegmentInfo(SimpleTransactionWrapper wrapper, SimpleTransactionsSegment segment){
		if (segment.getTransactionsWrapper() == null) {
			segment.addTempTransactionsWrapper(wrapper);
		} 
		segment.updateInfo(wrapper, false);
	}
	
	/**
	 * Appends to the last segment unless that segment is full or deleted, or, when policy defines
	 * a start time, lies in a different time slot than the event.
	 */
	protected void updateTransactionWrapperSegment(SimpleTransactionWrapper wrapper){
		if (wrapper.getSegment() != null) {
			return;
		}
		SimpleTransactionsSegment lastSegment = multiSegment.getLastSegment();
		// A wrapper without an event gets time -1, which skips the slot check.
		long time = wrapper.getTranEvent() == null ? -1: wrapper.getTranEvent().getTime();
		if (policy != null && lastSegment != null && time> 0 && policy.getStartTime() > 0 && lastSegment.getFromTime() > 0 ) {
			// The event time and the segment's from-time are both mapped with the policy's start
			// time and step; different results mean the event belongs to another slot, so the last
			// segment is not reused.
			long slotStartTime = DateUtil.getStartTimeByStep(policy.getStartTime(), time, policy.getStep());
			long segmentSlotStartTime = DateUtil.getStartTimeByStep(policy.getStartTime(), lastSegment.getFromTime(), policy.getStep());
			if (slotStartTime != segmentSlotStartTime) {
				lastSegment = null;
			}
		}
		// A deleted last segment also counts as full, so events re-added by trauncate land in
		// fresh segments.
		if (lastSegment == null || isSegmentFull(lastSegment)){
			lastSegment = createSegment();
			multiSegment.addSegment(lastSegment);
		}
		lastSegment.addTransactionWrapper(wrapper);
	}
	
	
	public void addTransactionWrapper(SimpleTransactionWrapper wrapper) {
		addTransactionWrapper(wrapper, DEFAULT_ADD_WRAPPER_REQUEST);
	}
	
	/**
	 * Indexes a wrapper by node id, replacing any wrapper with the same id, and also by key when
	 * the event has one.
	 */
	public void addTransactionWrapper(SimpleTransactionWrapper wrapper, AddTransactionRepositoryWrapperPolicy addPolicy) {
		SearchDataModelTransactionEvent tranEvent = wrapper.getTranEvent();
		if ( tranEvent.getKey() != null) {
			// With override on, a closed event already stored under the same key has its wrapper
			// dropped from the id index; an open one stays indexed.
			if (addPolicy.isOverrideExistsTransaction()) {
				SearchDataModelTransactionEvent searchDataModelTransactionEvent = transactionsKeys.get(tranEvent.getKey());
				if (searchDataModelTransactionEvent != null && searchDataModelTransactionEvent.isClosed()) {
					transactionsIdsToWrappers.remove(searchDataModelTransactionEvent.getNodeId());
				}
			}
			// With ignoreKeyUpdate set, the key keeps pointing at the earlier event.
			if (!addPolicy.isIgnoreKeyUpdate()) {
				transactionsKeys.put(tranEvent.getKey(), tranEvent);
			}
		}
		transactionsIdsToWrappers.put(tranEvent.getNodeId(), wrapper);
	}
	
	
	/**
	 * The transaction trigger is checked first; the object trigger is tested only when the
	 * transaction trigger does not fire. Example: with a limit of 100000 and 0.5, the 150001st
	 * indexed wrapper starts truncateObjects.
	 */
	protected void checkForTruncate(){
		if (maxTransactionsToBeUse > 0 || maxObjectToBeUse > 0) {
			long maxTransactionsToTruncate = getMaxTrunctionsToTruncate();
			if (maxTransactionsToTruncate  > 0 && maxTransactionsToTruncate < transactionsIdsToWrappers.size() ) {
				AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL,
						SystemUserConext.getSystemUserContext(), "SEARCH_ENGINE", "complex query transaction respoitory",
						"SEARCH_ENGINE", "complex query transaction repository truncate transactions " + maxTransactionsToTruncate +
								" from " +  transactionsIdsToWrappers.size());  
				truncateObjects();
			} else if (maxObjectToBeUse > 0) {
				long maxObjectsToTruncate = getMaxObjectsToTruncate();
				// Compared against the incrementally kept objectsCount field, not against
				// getObjectsCount.
				if (maxObjectsToTruncate   > 0 && maxObjectsToTruncate <  objectsCount) {
					
					AuditManager.getInstance().writeSystem(AuditConstants.BASIC_AUDIT_LEVEL,
							SystemUserConext.getSystemUserContext(), "SEARCH_ENGINE", "complex query transaction respoitory",
							"SEARCH_ENGINE", "complex query transaction repository truncate data objects " + maxObjectsToTruncate +
									" from " +  objectsCount);  
					truncateObjects();
				}
			}
		}
		
	}
	
	/**
	 * Returns the limit plus the percent slack, truncated to a whole number, or -1 when the limit
	 * or the percent is disabled. A limit of 100000 with 0.5 gives 150000.
	 */
	protected long getMaxTrunctionsToTruncate(){
		long maxTransactionsToTruncate = -1;
		if (maxTransactionsToBeUse > 0 && truncateObjectsPercent >= 0) {
			maxTransactionsToTruncate = (long)maxTransactionsToBeUse + (long)(maxTransactionsToBeUse * truncateObjectsPercent) ;
		}
		return maxTransactionsToTruncate;
	}
	
	/**
	 * Same rule for objects: a limit of 2000 with 0.5 gives 3000.
	 */
	protected long getMaxObjectsToTruncate(){
		long maxObjectsToTruncate = -1;
		if (maxObjectToBeUse > 0 && truncateObjectsPercent >= 0) {
			maxObjectsToTruncate = (long)maxObjectToBeUse + (long)(maxObjectToBeUse * truncateObjectsPercent) ;
		}
		return maxObjectsToTruncate;
	}
	
	/**
	 * Sums the events count of each indexed wrapper, unlike the objectsCount field, which is kept
	 * incrementally.
	 */
	protected long getObjectsCount(){
		long result = 0;
		for (SimpleTransactionWrapper transactionWrapper : transactionsIdsToWrappers.values()) {
			result+= transactionWrapper.getTranEvent().getEventsCount();
		}
		return result;
	}
	
	/**
	 * A segment is full when its wrapper count reaches maxTransactionsPerSegment, its object count
	 * reaches maxObjectPerSegment, or it is deleted. With maxObjectPerSegment at 100, a segment
	 * holding 100 objects is full.
	 */
	protected boolean isSegmentFull(SimpleTransactionsSegment segment){
		if ((maxTransactionsPerSegment > 0 && segment.getTransactionsWrappersCount() >= maxTransactionsPerSegment ) || 
				(maxObjectPerSegment > 0 && segment.getObjectsCount() > maxObjectPerSegment) ){
			return true;
		}
		if (maxObjectPerSegment > 0 &&  segment.getObjectsCount() >= maxObjectPerSegment) {
			return true;
		}
		
		if (segment.isDeleted() ) {
			return true;
		}
		return false;
	}

	
	@Override
	public SearchDataModelTransactionEvent getTransactionEventByKey(String key) {
		return transactionsKeys.get(key);
	}
	
	/**
	 * Drops the key mapping when it still points at this event, removes the wrapper by node id,
	 * flags its event deleted and records the removal in its segment.
	 */
	@Override
	public void removeTransaction(SearchDataModelTransactionEvent tranEvent) {
		if (tranEvent != null && tranEvent.getKey() != null) {
			removeTransactionKey(tranEvent.getKey(), tranEvent);
		}
		
		SimpleTransactionWrapper removed = transactionsIdsToWrappers.remove(tranEvent.getNodeId());
		if (removed != null){
			removed.getTranEvent().setDeleted();
			removeTransactionFromSegment(removed, removed.getSegment());
		}
		
		transactions.remove(tranEvent);
	}

	
	/**
	 * Removes the key only when the stored event equals tranEvent, so a newer event registered
	 * under the same key is kept.
	 */
	public void removeTransactionKey(String key, SearchDataModelTransactionEvent tranEvent) {
		SearchDataModelTransactionEvent prevEvent= transactionsKeys.get(key);
		if (prevEvent != null && prevEvent.equals(tranEvent)) {
			transactionsKeys.remove(tranEvent.getKey());
			transactionsKeys.remove(key);
			
		}
	}

	/**
	 * Loaded data has the event removed directly. Otherwise the wrapper is parked as temporary;
	 * when it comes from removeTransaction its event is already flagged deleted, so the next write
	 * drops it from the data read back from disk.
	 */
	protected void removeTransactionFromSegment(SimpleTransactionWrapper wrapper, SimpleTransactionsSegment segment){
		if (segment == null) {
			return;
		}
		if (segment.getTransactionsWrapper() != null) {
			segment.removeEvent(wrapper.getTranEvent());
		} else {
			segment.addTempTransactionsWrapper(wrapper);
		}
	}
	

	/**
	 * Takes the repository process lock only for a read-only global cache with no external lock,
	 * unless the filter asks to skip it. A failure under the lock is logged and yields null rather
	 * than an empty array.
	 */
	@Override
	public SearchDataModelTransactionEvent[] getTransactions(TransactionRepositoryFilter filter) {
		if (shouldReadingLock() && ! filter.isIgnoreLock()){
			ZalmerioProcessLock lockProcess = createLockProcess();
			ZalmerioProcessLockRunnerTransactionsRead transactionsRead = new ZalmerioProcessLockRunnerTransactionsRead(filter);
			try {
				lockProcess.run(transactionsRead);
				return transactionsRead.getResult();
			} catch(Exception e){
				log.error("Failed to get transactions in repository " + getCacheBaseDirectory() + " with filter " + filter);
				return null;
			}
		} else {
			return getTransactions0(filter);
		}
	}
	
	protected boolean shouldReadingLock(){
		return isGlobalCache() && isReadOnly() && externalLock == null;
	}


	/**
	 * Walks the segments in order and asks the filter handler about each one. NO skips the
	 * segment; PARTIAL filters each event, reading the segment's events from disk when they are
	 * not loaded; any other answer takes the whole segment. A wholly accepted segment that is not
	 * loaded becomes a single SearchDataModelMultiTransactionsSegmentEvent covering its time range
	 * and object count, so its events are not read here.
	 */
	protected SearchDataModelTransactionEvent[] getTransactions0(TransactionRepositoryFilter filter) {

		long startTime = filter != null && filter.getStartTime() != -1 ? filter.getStartTime() : 0;
		long endTime = filter != null && filter.getEndTime() != -1 ? filter.getEndTime() : Long.MAX_VALUE;
		
		ArrayList<SearchDataModelTransactionEvent> result = new ArrayList<SearchDataModelTransactionEvent>(); 
		// A missing segment container yields an empty result.
		List<SimpleTransactionsSegment> segmentsList = multiSegment == null ? new ArrayList<SimpleTransactionsSegment>() : multiSegment.getSegmentsList();
		
		TransactionRepositoryFilterHandler filterHandler = new TransactionRepositoryFilterHandler(filter);
		long firstId = filter == null ? -1L: StringUtil.parseLong(filter.getFirstId(), -1L);
		long lastId = filter == null ? -1L: StringUtil.parseLong(filter.getLastId(), -1L);
		for (SimpleTransactionsSegment segment : segmentsList) {
			TransactionRepositoryFilterHandler.AcceptResultType acceptResultType = filterHandler.acceptSegment(segment);
			if (acceptResultType == TransactionRepositoryFilterHandler.AcceptResultType.NO) {
				continue;
			} 
			SimpleSegementTransactionsWrapper transactionsWrapper = segment.getTransactionsWrapper();
			if (acceptResultType == TransactionRepositoryFilterHandler.AcceptResultType.PARTIAL ) {
				if (transactionsWrapper == null) {
					List<SearchDataModelTransactionEvent> transEvents = getTransactionEventsForSegment(segment);
					if (transEvents != null) {
						for (SearchDataModelTransactionEvent tranEvent : transEvents) {
							if (filterHandler.acceptTransaction(tranEvent)) {
								result.add(tranEvent);
							}
						}
					}
				} else {
					List<SimpleTransactionWrapper> wrappers = transactionsWrapper.getWrappers();
					for (SimpleTransactionWrapper wrapper : wrappers) {
						SearchDataModelTransactionEvent tranEvent = wrapper.getTranEvent();
						if (filterHandler.acceptTransaction(tranEvent)) {
							result.add(tranEvent);
						}
					}	
				}
			} else {
				if (transactionsWrapper == null) {
					SearchDataModelMultiTransactionsSegmentEvent multiEvent = new SearchDataModelMultiTransactionsSegmentEvent();
					multiEvent.setSegment(segment);
					multiEvent.setRepository(this);
					multiEvent.setStartTime(segment.getFromTime());
					multiEvent.setEndTime(segment.getToTime());
					multiEvent.setTime(segment.getFromTime());
					multiEvent.setEventsCount(segment.getObjectsCount());
					// Passes the filter's basic-only request on to the placeholder event.
					if (filter != null && filter.isBasicOnly()) {
						multiEvent.setTransactionBasicOnly(true);
					}
					result.add(multiEvent);
					
				} else {
					List<SimpleTransactionWrapper> wrappers = transactionsWrapper.getWrappers();
					for (SimpleTransactionWrapper wrapper : wrappers) {
						result.add(wrapper.getTranEvent());
					}
				}
				
			}
		}
		return result.toArray(new SearchDataModelTransactionEvent[0]);
	}
	
	/**
	 * Built on getTransactions, so placeholders for unloaded segments may appear among the
	 * iterated events.
	 */
	public Iterator<SearchDataModelTransactionEvent> getTransactionsIterator(TransactionRepositoryFilter filter){
		SearchDataModelTransactionEvent[] transactions = getTransactions(filter);
		return new MultiTransactionEventIterator(transactions);
		
	}
	
	
	/**
	 * Walks segments newest first. Until a limit is passed, loaded segments are kept and their
	 * transactions and objects are summed, while totalTrans also sums unloaded ones for
	 * maxTransactionsToBeUseInTruncate. The segment that crosses a limit is kept too, because it
	 * is added before the check. Example: with a limit of 100000 and loaded segments of 10000
	 * transactions each, the eleventh newest reaches 110000 and passes the limit, so eleven
	 * segments stay loaded.
	 */
	public void truncateObjects(){
		List<SimpleTransactionsSegment> segments = multiSegment.getSegmentsList();
		
		long totalTrans = 0;
		long transCount = 0;
		// Local count that shadows the field; the field is set from the kept segments further
		// down.
		long objectsCount = 0;
		boolean passLimit = false;
		List<SimpleTransactionsSegment> newSegments = new ArrayList<SimpleTransactionsSegment>();
		List<SimpleTransactionsSegment> truncateSegments = new ArrayList<SimpleTransactionsSegment>();
		List<SimpleTransactionsSegment> unusedSegments = new ArrayList<SimpleTransactionsSegment>();
		
		int i = segments.size();
		while (--i >= 0) {
			SimpleTransactionsSegment segment = segments.get(i);
			if (!passLimit && segment.getTransactionsWrapper() != null) {
				transCount += segment.getTransactionsCount();
				objectsCount += segment.getObjectsCount();
				newSegments.add(segment);
			}
			if (!passLimit) {
				totalTrans +=segment.getTransactionsCount();
			}
			if (!passLimit && ((maxTransactionsToBeUse > 0 && transCount > maxTransactionsToBeUse ) || 
					(maxObjectToBeUse > 0 && objectsCount > maxObjectToBeUse ) ||
					(maxTransactionsToBeUseInTruncate > 0 && totalTrans > maxTransactionsToBeUseInTruncate ))) {
				passLimit = true;
			} else if (passLimit && segment.getTransactionsWrapper() != null){
				// Open events in a segment being released are closed with VOLUME_CLOSE_STATE, and
				// the segment is marked changed so that the closed state is written.
				if (!segment.isAllSegmentTransactionsClose()) {
					SimpleSegementTransactionsWrapper wrappers = segment.getTransactionsWrapper();
					List<SimpleTransactionWrapper> wrappersList = wrappers.getWrappers();
					for (SimpleTransactionWrapper wrapper : wrappersList) {
						SearchDataModelTransactionEvent tranEvent = wrapper.getTranEvent();
						if (!tranEvent.isClosed()) {
							tranEvent.setState(SearchDataModelTransactionEvent.VOLUME_CLOSE_STATE);
						}
					}
					segment.updateChanged();
					truncateSegments.add(segment);
				} else if (segment.isChanged()) {
					truncateSegments.add(segment);
				} else {
					// Unchanged segments are released after the write, whether or not the write
					// succeeds.
					unusedSegments.add(segment);
				}
				
			}
		}
		// The indexes are rebuilt from the kept segments only, so events of released segments drop
		// out of both maps.
		reset();
		long count = 0;
		for (SimpleTransactionsSegment segment : newSegments) {
			SimpleTransactionWrapper[] wrappers = segment == null ? null : (segment.getTransactionsWrapper() == null ? null : segment.getTransactionsWrapper().getWrappersArr());
			if (wrappers != null) {
				for (SimpleTransactionWrapper wrapper : wrappers ) {
					addTransactionWrapper(wrapper);
				}
				// objectsCount becomes the sum of the kept segments' object counts.
				count+= segment.getObjectsCount();
			}
		}
		this.objectsCount = count;
		// The write runs before any wrapper is released, so changed and truncated segments are
		// persisted while their data is still in memory. A failed write is only logged and the
		// truncated segments keep their wrappers for a later write.
		try {
			writeRepositorySerialiaze();
			for (SimpleTransactionsSegment segment : truncateSegments) {
				segment.setTransactionsWrapper(null);
			}
		} catch(Exception e){
			log.error("Failed to write truncate objects", e);
		}
		for (SimpleTransactionsSegment segment : unusedSegments) {
			segment.setTransactionsWrapper(null);
		}
		
		// The change counter is bumped after every truncation, including one whose write failed.
		changeCounter++;
		
	}

	/**
	 * Keeps only the events matching filter and rebuilds the repository around them. Each unloaded
	 * live segment is loaded first, so getTransactions returns real events instead of
	 * whole-segment placeholders. Then every segment is marked deleted and changed and its data
	 * dropped, and the matching events are re-added, which opens fresh segments because deleted
	 * ones count as full. A null filter does nothing.
	 */
	@Override
	public void trauncate(TransactionRepositoryFilter filter) {
		if (filter != null) {
			List<SimpleTransactionsSegment> segmentsList = multiSegment.getSegmentsList();
			for (SimpleTransactionsSegment segment : segmentsList) {
				if (!segment.isDeleted() && segment.getTransactionsWrapper() == null) {
					updatePartialSegmentForWriting(segment, null);
				}
			}
			SearchDataModelTransactionEvent[] truncateTransactions = getTransactions(filter);
			reset();
			for (SimpleTransactionsSegment segment : segmentsList) {
				segment.setDeleted();
				segment.updateChanged();
				segment.setTransactionsWrapper(null);
			}
			for (SearchDataModelTransactionEvent searchDataModelTransactionEvent : truncateTransactions) {
				addTransaction(searchDataModelTransactionEvent);
			}
		}
		
	}
	
	/**
	 * Clears only the in-memory indexes and the object count; the segments and their data stay as
	 * they are.
	 */
	protected void reset(){
		transactions = new ArrayList<SearchDataModelTransactionEvent>();
		transactionsKeys = new HashMap<String, SearchDataModelTransactionEvent>();
		transactionsIdsToWrappers = new HashMap<String, SimpleTransactionWrapper>();
		objectsCount = 0;
		
	}
	
	/**
	 * A SimpleTransactionRepositorySer triggers a reload from the cache base directory through the
	 * fill handler, under the configured limits. Transaction and object limits are passed only
	 * when positive, segment limits only when not negative. The change counter is bumped for any
	 * argument.
	 */
	@Override
	public void updateFromFunctionSerialiaze(Serializable ser) throws  Exception{
		if (ser instanceof SimpleTransactionRepositorySer) {
			SimpleTransactionsRepositoryReadRequest request =  new SimpleTransactionsRepositoryReadRequest(getCacheBaseDirectory());
			if (maxTransactionsToBeUse > 0 ){
				request.setMaxTransactionsCount(maxTransactionsToBeUse);
			}
			if (maxObjectToBeUse > 0 ){
				request.setMaxObjectsCount(maxObjectToBeUse);
			}
			if (maxSegmentsDataToBeUse >= 0){
				request.setMaxSegmentsTransactionsData(maxSegmentsDataToBeUse);
			}
			if (maxSegmentsToBeUse >= 0){
				request.setMaxSegments(maxSegmentsToBeUse);
				
			}
			request.setRepositoryInfo(getRepositoryInfo());
			if (fillEventsHandler != null) {
				fillEventsHandler.fillTransactionsInRepository(this, request);
			} 
			// Records the newest segment modification time after the fill.
			setPreviousModifiedTime(getLastModifiedTime());
		}
		changeCounter++;
	}

	/**
	 * Creates the segment container when it is missing, then replaces its list.
	 */
	public void updateSegmentsList(ArrayList<SimpleTransactionsSegment> segmentsList) {
		if (multiSegment == null) {
			multiSegment = new SimpleTransactionsMultiSegment();
		}
		multiSegment.setSegmentsList(segmentsList);
		
	}
	
	/**
	 * Fills in the default read policy when the request has none. Under the reading lock, the
	 * result is copied out of the runner into a response created outside it; without a file
	 * handler an empty response is returned.
	 */
	public SimpleTransactionsRepositoryReadResponse readTransactions(SimpleTransactionsRepositoryReadRequest request) throws Exception{
		if (fileHandler != null) {
			if (request.getReadTransactionPolicy() == null) {
				request.setReadTransactionPolicy(getDefaultReadTransactionPolicy());
			}
			
			if (shouldReadingLock()) {
				final SimpleTransactionsRepositoryReadResponse response = new SimpleTransactionsRepositoryReadResponse();
				ZalmerioProcessLock lockProcess = createLockProcess();
				lockProcess.run(new ZalmerioProcessLockRunner() {
					@Override
					public void execute() throws Exception {
						SimpleTransactionsRepositoryReadResponse simpleTransactionsRepositoryReadResponse = fileHandler.readTransactions(request);
						// A null read leaves the response empty.
						if (simpleTransactionsRepositoryReadResponse != null) {
							response.setMultiSegment(simpleTransactionsRepositoryReadResponse.getMultiSegment());
							response.setSegmentsList(simpleTransactionsRepositoryReadResponse.getSegmentsList());
						}
					}
					
					public String toString() {
						return "read transactions for " + getCacheBaseDirectory();
					}
				});
				return response;
				
			} else {
				return fileHandler.readTransactions(request);
			}
			
			
		} else {
			return new SimpleTransactionsRepositoryReadResponse();
			
		}
	}
	
	
	/**
	 * Adds one segment's object count to the running total.
	 */
	public void updateObjectCount(SimpleTransactionsSegment segment){
		objectsCount += segment.getObjectsCount();
	}
	
	public List<SearchDataModelTransactionEvent> getTransactionEventsForSegment(SimpleTransactionsSegment segment){
		return getTransactionEventsForSegment(segment, getDefaultReadTransactionPolicy());
	}
	
	/**
	 * Flattens the segment's wrappers into events; an unreadable segment gives an empty list, not
	 * null.
	 */
	public List<SearchDataModelTransactionEvent> getTransactionEventsForSegment(SimpleTransactionsSegment segment, ReadTransactionRepositoryPolicy readTransactionPolicy){
		ArrayList<SearchDataModelTransactionEvent> result = new ArrayList<SearchDataModelTransactionEvent>();
		SimpleSegementTransactionsWrapper segmentWrapper = readTransactionsWrappersPerSegment(segment, readTransactionPolicy);
		if (segmentWrapper != null ) {
			SimpleTransactionWrapper[] wrappers = segmentWrapper.getWrappersArr();
			for (SimpleTransactionWrapper wrapper : wrappers) {
				result.add(wrapper.getTranEvent());
			}
		}
		return result;
	}

	public SimpleSegementTransactionsWrapper readTransactionsWrappersPerSegment(SimpleTransactionsSegment segment){
		return readTransactionsWrappersPerSegment(segment, getDefaultReadTransactionPolicy());
	}
	
	/**
	 * Reads one segment by naming it as the only specified segment of a request that also carries
	 * the whole multiSegment. Returns null when the read yields no segments or fails; a failure is
	 * only logged.
	 */
	public  SimpleSegementTransactionsWrapper  readTransactionsWrappersPerSegment(SimpleTransactionsSegment segment, ReadTransactionRepositoryPolicy readTransactionPolicy){
		
		if (readTransactionPolicy == null) {
			readTransactionPolicy = getDefaultReadTransactionPolicy();
		}
		ArrayList<SearchDataModelTransactionEvent> result = new ArrayList<SearchDataModelTransactionEvent>();
		SimpleTransactionsRepositoryReadRequest request =  new SimpleTransactionsRepositoryReadRequest(getCacheBaseDirectory());
		request.setReadTransactionPolicy(readTransactionPolicy);
		request.setMultiSegments(multiSegment);
		List<SimpleTransactionsSegment> segments = new ArrayList<SimpleTransactionsSegment>();
		segments.add(segment);
		request.setSpecifiedSegments(segments);
		try {
			SimpleTransactionsRepositoryReadResponse response = readTransactions(request);
			segments = response.getSegmentsList();
			if (segments.size() <= 0) {
				return null;
			}
			segment = segments.get(0);
			SimpleSegementTransactionsWrapper transactionsWrapper = segment.getTransactionsWrapper();
			// For basic-only reads, events whose nodes are not loaded and that have no loader
			// share one SearchTransactionEventDataLoader. It is built on the segment's original
			// segment when there is one, otherwise on the segment itself.
			if (transactionsWrapper != null && ( readTransactionPolicy.isBasicTransactionOnly() ||  readTransactionPolicy.isBasicCloseTransactionOnly() )) {
				List<SimpleTransactionWrapper> wrappers = transactionsWrapper.getWrappers();
				if (wrappers != null && !wrappers.isEmpty()) {
					SearchTransactionEventDataLoader dataLoader = new SearchTransactionEventDataLoader(segment.getOrigSegment() == null ? segment : segment.getOrigSegment(), this);
					for (SimpleTransactionWrapper wrapper : wrappers) {
						SearchDataModelTransactionEvent tranEvent = wrapper.getTranEvent();
						if (tranEvent != null && !tranEvent.isNodesLoaded() && tranEvent.getDataLoader() == null) {
							tranEvent.setDataLoader(dataLoader);
						}
					}
				}
			}
			return transactionsWrapper;
		} catch(Exception e){
			log.error("Failed to readTransactionsWrappersPerSegment for segment " + segment, e);
			return null;
		}
		
	}	
	
	
	/**
	 * Overridable factory; createSegment assigns the id and the times.
	 */
	protected  SimpleTransactionsSegment createDefaultSegment(){
		return new SimpleTransactionsSegment();
	}
	
	/**
	 * Segment ids are creation millis. The bump keeps each id above the previous one, even when
	 * several segments are created in the same millisecond.
	 */
	protected  SimpleTransactionsSegment createSegment(){
		SimpleTransactionsSegment result = createDefaultSegment();
		long time = System.currentTimeMillis();
		if (time <= maxTimeStamp) {
			time = maxTimeStamp + 1;
		}
		maxTimeStamp  = time;
		result.setId(String.valueOf(time));
		// The created time is a fresh clock read and may differ from the id. Example: a clock
		// reading of 5000 with maxTimeStamp at 5000 gives id 5001.
		result.setCreatedTime(System.currentTimeMillis());
		return result;
	}

	@Override
	public Serializable getRepositorySerialiaze() throws Exception {
		SimpleTransactionRepositorySer repSer = new SimpleTransactionRepositorySer();
		writeRepositorySerialiaze();
		return repSer;
	}
	
	/**
	 * True for a repository that reads the global cache or is marked read-only;
	 * writeRepositorySerialiaze does nothing for such repositories.
	 */
	public boolean isReadOnly(){
		return repositoryInfo != null && (repositoryInfo.isReadingGlobalCache() || repositoryInfo.isReadOnly());
	}
	
	/**
	 * Runs the pre-write actions, pushes changed events into their segments, passes over the
	 * segments in order to load the data the write needs, writes, then releases the segments
	 * loaded only for the write. Once a changed segment with data or temporary wrappers is seen,
	 * each later unloaded segment is loaded too. Changed ones use the default policy and stay
	 * loaded; unchanged ones use the bytes-only policy and are released afterwards. An exception
	 * from the write propagates and skips that release.
	 */
	protected void writeRepositorySerialiaze() throws Exception{
		
		if (isReadOnly()) {
			return;
		}
		
		if (prinMemory) {
			System.out.println("writeRepositorySerialiaze starting " + summary() + " with memory " + ((Runtime.getRuntime().totalMemory() -Runtime.getRuntime().freeMemory() )/(1024.0*1024*1024)) );
		}
		
		preUpdateActions();
		
		updateChangedSegments();
		
		List<SimpleTransactionsSegment> segments = multiSegment.getSegmentsList();
		boolean shouldUpdateSegmentsTransactionWrapper = false;
		
		// Node id of the first segment that is not deleted; it is the clear-before point when
		// deleted segments changed.
		String firstNotDeletedTransaction = null;
		boolean foundDeletedChanged = false;
		boolean allDeleted = true;
		
		List<SimpleTransactionsSegment> tmpSegments = new ArrayList<SimpleTransactionsSegment>(); 
		ReadTransactionRepositoryPolicy keepBytesPolicy = null;
		for (SimpleTransactionsSegment segment : segments) {
			if (!segment.isDeleted()) {
				allDeleted = false;
				if (firstNotDeletedTransaction == null) {
					firstNotDeletedTransaction = segment.getFirstNodeId();
				}
			}
			if (segment.isChanged()) {
				if (!segment.isDeleted() ) {
					if ( segment.getTransactionsWrapper() != null ||  segment.isContainsTempWrappers()) {
						shouldUpdateSegmentsTransactionWrapper = true;
					} 
					if (shouldUpdateSegmentsTransactionWrapper && segment.getTransactionsWrapper() == null) {
						updatePartialSegmentForWriting(segment, null);
					}
					segment.updateTransactionsTimes();
				} else {
					foundDeletedChanged = true;
				}
				continue;
			} 
			if (shouldUpdateSegmentsTransactionWrapper && segment.getTransactionsWrapper() == null) {
				if (keepBytesPolicy == null) {
					if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
							"complexQuery.computation.search.transaction.repository.simple.update.readBytesOnly", true)) {
						keepBytesPolicy = getReadBytesOnlyPolicy();
					} else{
						keepBytesPolicy = getDefaultReadTransactionPolicy();
					}
				}
				
				updatePartialSegmentForWriting(segment, keepBytesPolicy);
				segment.updateTransactionsTimes();
				tmpSegments.add(segment);
			} 
		}
		
		// When every segment is deleted, the last node id of the last segment becomes the clear
		// point instead.
		if (foundDeletedChanged && allDeleted && firstNotDeletedTransaction == null) {
			if (!segments.isEmpty()) {
				firstNotDeletedTransaction = segments.get(segments.size() - 1).getLastNodeId();
			}
		}
		if (prinMemory) {
			System.out.println("writeRepositorySerialiaze before writing " + summary() + " with memory " + ((Runtime.getRuntime().totalMemory() -Runtime.getRuntime().freeMemory() )/(1024.0*1024*1024)) );
		}
		
		
		// With no cache directory nothing is written, but segments loaded for the write are still
		// released below.
		if (StringUtil.isNotEmpty(getCacheBaseDirectory())) {
			
			final  SimpleTransactionsRepositoryWriteRequest request = new SimpleTransactionsRepositoryWriteRequest(getCacheBaseDirectory());
			request.setMultiSegments(multiSegment);
			request.setWritePolicy(getWritePolicy());
			
			if (foundDeletedChanged) {
				request.setClearBeforeFirstTransaction(firstNotDeletedTransaction);
			}
			
			// A global cache is written under the process lock on its directory.
			if (isGlobalCache()) {
				ZalmerioProcessLock lockProcess = createLockProcess();
				lockProcess.run(new ZalmerioProcessLockRunner() {
					@Override
					public void execute() throws Exception {
						fileHandler.writeTransactions(request);
						if (prinMemory) {
							System.out.println("writeRepositorySerialiaze after lock writing "  + summary() + " with memory " + ((Runtime.getRuntime().totalMemory() -Runtime.getRuntime().freeMemory() )/(1024.0*1024*1024)) );
						}
					}
					public String toString() {
						return "writeRepositorySerialiaze for " + getCacheBaseDirectory();
					}
				});
			} else {
				fileHandler.writeTransactions(request);
				if (prinMemory) {
					System.out.println("writeRepositorySerialiaze after writing " + summary() + " with memory " + ((Runtime.getRuntime().totalMemory() -Runtime.getRuntime().freeMemory() )/(1024.0*1024*1024)) );
				}
			
			}
		}
		// Only segments loaded for this write are released; changed segments keep their loaded
		// data.
		for (SimpleTransactionsSegment segment : tmpSegments) {
			if (segment.getTransactionsWrapper() != null) {
				segment.getTransactionsWrapper().clearBytes();
			}
			segment.setTransactionsWrapper(null);
		}
	}
	
	
	/**
	 * Applies the configured pre-write action to all indexed wrappers; nothing happens when no
	 * action is set.
	 */
	public void preUpdateActions(){
		if (transactionRepositoryActions != null && transactionRepositoryActions.getPreWriteAction() != null) {
			TransactionRepositoryActionRequest req = createActionsRequest();
			transactionRepositoryActions.getPreWriteAction().apply(req);
		}
	}
	
	protected TransactionRepositoryActionRequest createActionsRequest(){
		return new TransactionRepositoryActionRequest(transactionsIdsToWrappers.values());
	}
	
	/**
	 * Returns a new lock object for the cache directory on each call.
	 */
	protected ZalmerioProcessLock createLockProcess(){
		return new SimpleTransactionRepositoryWriteLock(getCacheBaseDirectory());
	}
	
	/**
	 * Stores the lock, so reads skip taking their own until removeExternalLock is called.
	 */
	public ZalmerioProcessLock createExternalLockProcess(){
		externalLock = new SimpleTransactionRepositoryWriteLock(getCacheBaseDirectory());
		return externalLock;
	}
	
	public void removeExternalLock(){
		externalLock = null;
	}
	
	protected boolean isGlobalCache(){
		return repositoryInfo != null && repositoryInfo.isGlobalCache();
	}
	
	/**
	 * Loads the segment from disk, replaces loaded events with pending temporary ones by node id,
	 * and removes the ones flagged deleted. When the read returns null, the temporary wrappers are
	 * kept.
	 */
	protected void updatePartialSegmentForWriting(SimpleTransactionsSegment segment, ReadTransactionRepositoryPolicy readTransactionPolicy){
		
		if (readTransactionPolicy == null) {
			readTransactionPolicy = getDefaultReadTransactionPolicy();
		}
		SimpleSegementTransactionsWrapper  simpleSegementTransactionsWrapper = readTransactionsWrappersPerSegment(segment, readTransactionPolicy); 
		// The read result replaces the segment's data even when it is null.
		segment.setTransactionsWrapper(simpleSegementTransactionsWrapper);
		if (segment.isContainsTempWrappers() && simpleSegementTransactionsWrapper != null) {
			Map<String, SimpleTransactionWrapper> tempTransactionsWrapperMap = segment.getTempTransactionsWrapperMap();
			List<SimpleTransactionWrapper> wrappers = simpleSegementTransactionsWrapper.getWrappers();
			Set<SimpleTransactionWrapper> removeWrappers = new HashSet<SimpleTransactionWrapper>(); 
			for (int i = 0; i < wrappers.size(); i++) {
				SimpleTransactionWrapper transactionWrapper = wrappers.get(i);
				SimpleTransactionWrapper tempWrapper = tempTransactionsWrapperMap.get(transactionWrapper.getTranEvent().getNodeId());
				if (tempWrapper != null) {
					transactionWrapper.setTranEvent(tempWrapper.getTranEvent());
					if (tempWrapper.getTranEvent().isDeleted() ) {
						removeWrappers.add(transactionWrapper);
					}
				}
			}
			// Temporary wrappers are consumed here, so a later write does not apply them again.
			tempTransactionsWrapperMap.clear();
			if (!removeWrappers.isEmpty()) {
				List<SimpleTransactionWrapper> newWrappers = new ArrayList<SimpleTransactionWrapper>();
				for (SimpleTransactionWrapper wrapper : wrappers) {
					if (!removeWrappers.contains(wrapper)) {
						newWrappers.add(wrapper);
					}
				}
				// The list is filtered in place, so the segment's wrapper holder sees the removal
				// without being replaced.
				wrappers.clear();
				wrappers.addAll(newWrappers);
			}
			
			segment.updateInfo();
		}
	}
	
	/**
	 * Pushes each changed in-memory event into its segment: refreshed there when the segment is
	 * loaded, parked as temporary otherwise.
	 */
	protected void updateChangedSegments(){
		for (SimpleTransactionWrapper wrapper : transactionsIdsToWrappers.values()) {
			SimpleTransactionsSegment segment = wrapper.getSegment();
			if (segment != null && wrapper.getTranEvent() != null && wrapper.getTranEvent().isChanged()) {
				wrapperUpdateSegmentInfo(wrapper, segment);
			}
		}
	}
	
	
	public int getMaxTransactionsPerSegment() {
		return maxTransactionsPerSegment;
	}

	public void setMaxTransactionsPerSegment(int maxTransactionsPerSegment) {
		this.maxTransactionsPerSegment = maxTransactionsPerSegment;
	}

	public int getMaxTransactionsToBeUse() {
		return maxTransactionsToBeUse;
	}

	public void setMaxTransactionsToBeUse(int maxTransactionsToBeUse) {
		this.maxTransactionsToBeUse = maxTransactionsToBeUse;
	}


	public int getMaxSegmentsDataToBeUse() {
		return maxSegmentsDataToBeUse;
	}


	public void setMaxSegmentsDataToBeUse(int maxSegmentsDataToBeUse) {
		this.maxSegmentsDataToBeUse = maxSegmentsDataToBeUse;
	}


	public int getMaxSegmentsToBeUse() {
		return maxSegmentsToBeUse;
	}


	public void setMaxSegmentsToBeUse(int maxSegmentsToBeUse) {
		this.maxSegmentsToBeUse = maxSegmentsToBeUse;
	}
	
	
	public int getMaxObjectPerSegment() {
		return maxObjectPerSegment;
	}

	public void setMaxObjectPerSegment(int maxObjectPerSegment) {
		this.maxObjectPerSegment = maxObjectPerSegment;
	}



	public int getMaxObjectToBeUse() {
		return maxObjectToBeUse;
	}

	public void setMaxObjectToBeUse(int maxObjectToBeUse) {
		this.maxObjectToBeUse = maxObjectToBeUse;
	}
	
	
	
	/**
	 * Counts the wrappers held in memory; after a truncation, events of released segments are not
	 * included.
	 */
	public int getTransactionsCount(){
		return transactionsIdsToWrappers.size();
	}
	
	public int getTransactionsKeysCount(){
		return transactionsKeys.size();
	}
	
	/**
	 * Text used in the memory printouts.
	 */
	public String summary(){
		return "SimpleTransactionRepository{" +
				"cacheBaseDirectory='" + cacheBaseDirectory + '\'' +
				", maxTimeStamp=" + new Date(maxTimeStamp) +
				", objectsCount=" + objectsCount +
				", transactionsSize=" + transactionsIdsToWrappers.size() +
				", transactionsKeysSize=" + transactionsKeys.size() +
				", segmentsSize=" + multiSegment.getSegmentsList().size() +
				'}';
	}

	public long getTranIdCount() {
		return tranIdCount;
	}

	public void setTranIdCount(long tranIdCount) {
		this.tranIdCount = tranIdCount;
	}

	public TransactionRepositoryInfo getRepositoryInfo() {
		return repositoryInfo;
	}

	public void setRepositoryInfo(TransactionRepositoryInfo repositoryInfo) {
		this.repositoryInfo = repositoryInfo;
	}

		
	
	public TransactionRepositoryFillEventsHandler getFillEventsHandler() {
		return fillEventsHandler;
	}

	public void setFillEventsHandler(
			TransactionRepositoryFillEventsHandler fillEventsHandler) {
		this.fillEventsHandler = fillEventsHandler;
	}
	
	public ReadTransactionRepositoryPolicy getDefaultReadTransactionPolicy() {
		return defaultReadTransactionPolicy;
	}

	public void setDefaultReadTransactionPolicy(
			ReadTransactionRepositoryPolicy defaultReadTransactionPolicy) {
		this.defaultReadTransactionPolicy = defaultReadTransactionPolicy;
	}
	
	/**
	 * A clone of the default policy with bytes-only set; writeRepositorySerialiaze uses it for
	 * unchanged segments loaded only to be rewritten.
	 */
	protected ReadTransactionRepositoryPolicy getReadBytesOnlyPolicy(){
		ReadTransactionRepositoryPolicy result = getDefaultReadTransactionPolicy().clone();
		result.setReadBytesOnly(true);
		return result;
	}
	
	public SimpleTransactionsRepositoryWritePolicy getWritePolicy() {
		return writePolicy;
	}

	public void setWritePolicy(SimpleTransactionsRepositoryWritePolicy writePolicy) {
		this.writePolicy = writePolicy;
	}


	/**
	 * Runs getTransactions0 under the process lock and holds its result for the caller; the result
	 * stays null if execute did not run.
	 */
	protected class ZalmerioProcessLockRunnerTransactionsRead implements ZalmerioProcessLockRunner{
		protected TransactionRepositoryFilter filter = null;
		protected SearchDataModelTransactionEvent[] result = null;
		
		public ZalmerioProcessLockRunnerTransactionsRead(TransactionRepositoryFilter filter) {
			super();
			this.filter = filter;
		}
		
		@Override
		public void execute() throws Exception {
			result = getTransactions0(filter);
		}
		
		public SearchDataModelTransactionEvent[] getResult(){
			return result;
		}
		
		public String toString() {
			return "get transactions for " + getCacheBaseDirectory() + "and filter " + filter;
		}
		
	}
	
	/**
	 * Clears the indexes and disposes each segment; the segment list itself is kept.
	 */
	public void dispose(){
		if (prinMemory) {
			System.out.println("writeRepositorySerialiaze dispose " + summary() + " with memory " + ((Runtime.getRuntime().totalMemory() -Runtime.getRuntime().freeMemory() )/(1024.0*1024*1024)) );
		}
		reset();
		if( multiSegment != null) {
			ArrayList<SimpleTransactionsSegment> segmentsList = multiSegment.getSegmentsList();
			if (segmentsList != null) {
				for (SimpleTransactionsSegment simpleTransactionsSegment : segmentsList) {
					simpleTransactionsSegment.dispose();
				}
			}
			
		}
	}

	/**
	 * Newest last-modified time over all segments, or -1 when there are none.
	 */
	public long getLastModifiedTime(){
		long result = -1;
		if( multiSegment != null) {
			ArrayList<SimpleTransactionsSegment> segmentsList = multiSegment.getSegmentsList();
			if (segmentsList != null) {
				for (SimpleTransactionsSegment simpleTransactionsSegment : segmentsList) {
					long lastModified = simpleTransactionsSegment.getLastModified();
					if (result == -1 || result < lastModified) {
						result = lastModified;
					}
				}
			}
			
		}
		return result;
	}

	public long getPreviousModifiedTime() {
		return previousModifiedTime;
	}

	public void setPreviousModifiedTime(long previousModifiedTime) {
		this.previousModifiedTime = previousModifiedTime;
	}

	public TransactionRepositoryActions getTransactionRepositoryActions() {
		return transactionRepositoryActions;
	}

	public void setTransactionRepositoryActions(
			TransactionRepositoryActions transactionRepositoryActions) {
		this.transactionRepositoryActions = transactionRepositoryActions;
	}
	
	/**
	 * Clears memory, marks every segment deleted with its data dropped, and asks the file handler
	 * to clear the cache directory; a failure there is logged without its exception.
	 */
	public void clearRepository(){
		reset();
		if( multiSegment != null) {
			ArrayList<SimpleTransactionsSegment> segmentsList = multiSegment.getSegmentsList();
			if (segmentsList != null) {
				for (SimpleTransactionsSegment simpleTransactionsSegment : segmentsList) {
					simpleTransactionsSegment.setDeleted();
					simpleTransactionsSegment.setTransactionsWrapper(null);
				}
			}
			
		}
		if (fileHandler != null) {
			SimpleTransactionsRepositoryWriteRequest request = new SimpleTransactionsRepositoryWriteRequest(getCacheBaseDirectory());
			try {
				fileHandler.clearRepository(request);
			} catch(Exception e){
				log.error("Failed to clear repository " +  getCacheBaseDirectory());
			}
		}
	}

	
	/**
	 * Created once, on the first call, with the cache directory of that moment.
	 */
	public SimpleTransactionRepositoryPersistency getRepositoryPersistency() {
		if (persistency == null) {
			persistency = createRepositoryPersistency();
		}
		return persistency;
	}

	protected SimpleTransactionRepositoryPersistency createRepositoryPersistency() {
		SimpleTransactionRepositoryPersistency persistency =  new SimpleTransactionRepositoryPersistency();
		persistency.setCacheBaseDirectory(getCacheBaseDirectory());
		return persistency;
	}
	
	
	
}
