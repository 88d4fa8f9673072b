/*
 * Loads transaction segments from a SimpleTransactionRepository and adds their transaction
 * wrappers back into that repository, using settings read from configuration at construction.
 * fillTransactionsInRepository reads the segment list and stores a copy on the repository. It then
 * seeds the repository's transaction id counter from the last segment and chooses the first
 * segment to load from the request's transaction and object limits. For each segment, it drops
 * deleted ones and decides whether a fully closed segment still needs reading. It then chooses a
 * per-segment read policy and hands every wrapper to the repository with an add policy. Protected
 * hooks let subclasses replace single decisions, such as deletion, override and whether to update
 * at all.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.util.ArrayList;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.transactions.SearchDataComputationTransactionLastRef;
import zalmerio.eye.search.computation.function.transactions.repository.TransactionRepositoryPolicy;
import zalmerio.eye.util.StringUtil;

public class DefaultTransactionRepositoryFillEventsHandler implements TransactionRepositoryFillEventsHandler{

	/**
	 * When true, the handler prints used heap at each stage in GiB, computed as (total - free)
	 * bytes divided by 1073741824.
	 */
	protected boolean prinMemory = false;
	/**
	 * A time window in milliseconds, or -1 to disable it. A fully closed segment is still read if
	 * its fromTime falls within this window before the last segment's toTime.
	 */
	protected long minCloseSegmentsStartTime = -1;
	/**
	 * A window in milliseconds, or -1 to disable it. A fully closed segment is still read if its
	 * lastModified falls within this window before the last segment's lastModified.
	 */
	protected long minCloseSegmentsAccessTime = -1;
	/**
	 * When true, segments whose transactions are all closed are read like open ones.
	 */
	protected boolean addAll = false;
	
	protected boolean overrideExistingTransaction = false;
	
	protected boolean updateDataSourceBasicOnly = false;
	protected boolean allowReadBasicOnlyPerSegment = false;
	
	protected boolean updateTransactionsBasicOnly = false;
	protected boolean updateCloseTransactionsBasicOnly = false;
	
	/**
	 * The close percentage at or above which a partly closed segment is read basic-only, provided
	 * allowReadBasicOnlyPerSegment is on. A negative value disables the percentage test.
	 */
	protected double updateTransactionsBasicOnlyPercent = 80;
	
	/**
	 * When set, any segment whose last node id is below this reference's transaction id is treated
	 * as deleted.
	 */
	protected SearchDataComputationTransactionLastRef lastRef = null;
	
	public DefaultTransactionRepositoryFillEventsHandler() {
		initDefaults();
	}
	
	/**
	 * Each property falls back to the field's current value, so the initializers above are the
	 * defaults. This runs from the constructor, so an override in a subclass runs before that
	 * subclass's own field initializers.
	 */
	protected void initDefaults() {
		
		this.minCloseSegmentsStartTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.computation.search.transaction.repository.fill.minCloseSegmentsStartTime", this.minCloseSegmentsStartTime);
		this.minCloseSegmentsAccessTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.computation.search.transaction.repository.fill.minCloseSegmentsAccessTime", this.minCloseSegmentsAccessTime);
		this.addAll = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.transaction.repository.fill.addAll", this.addAll);
		this.overrideExistingTransaction = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.transaction.repository.fill.overrideExistingTransaction", this.overrideExistingTransaction);
		
		this.updateDataSourceBasicOnly = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.transaction.repository.fill.closeTransactions.updateDataSourceBasicOnly", this.updateDataSourceBasicOnly);
		this.updateTransactionsBasicOnly = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.transaction.repository.fill.closeTransactions.updateTransactionsBasicOnly", this.updateTransactionsBasicOnly);
		this.updateCloseTransactionsBasicOnly = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.transaction.repository.fill.closeTransactions.updateCloseTransactionsBasicOnly", this.updateCloseTransactionsBasicOnly);
		this.allowReadBasicOnlyPerSegment = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.transaction.repository.fill.closeTransactions.allowReadBasicOnlyPerSegment", this.allowReadBasicOnlyPerSegment);
		this.updateTransactionsBasicOnlyPercent = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.computation.search.transaction.repository.fill.closeTransactions.updateTransactionsBasicOnlyPercent", this.updateTransactionsBasicOnlyPercent);
		
		
		this.prinMemory = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.transaction.repository.fill.printMemory", this.prinMemory);
	}
	
	public long getMinCloseSegmentsStartTime() {
		return minCloseSegmentsStartTime;
	}
	
	
	public void setMinCloseSegmentsStartTime(long minCloseSegmentsStartTime) {
		this.minCloseSegmentsStartTime = minCloseSegmentsStartTime;
	}
	
	public long getMinCloseSegmentsAccessTime() {
		return minCloseSegmentsAccessTime;
	}
	
	public void setMinCloseSegmentsAccessTime(long minCloseSegmentsAccessTime) {
		this.minCloseSegmentsAccessTime = minCloseSegmentsAccessTime;
	}
	
	public boolean isAddAll() {
		return addAll;
	}
	
	public void setAddAll(boolean addAll) {
		this.addAll = addAll;
	}
	
	
	
	public boolean isUpdateTransactionsBasicOnly() {
		return updateTransactionsBasicOnly;
	}

	public void setUpdateTransactionsBasicOnly(boolean updateTransactionsBasicOnly) {
		this.updateTransactionsBasicOnly = updateTransactionsBasicOnly;
	}

	public boolean isUpdateCloseTransactionsBasicOnly() {
		return updateCloseTransactionsBasicOnly;
	}

	public void setUpdateCloseTransactionsBasicOnly(boolean updateCloseTransactionsBasicOnly) {
		this.updateCloseTransactionsBasicOnly = updateCloseTransactionsBasicOnly;
	}

	public double getUpdateTransactionsBasicOnlyPercent() {
		return updateTransactionsBasicOnlyPercent;
	}

	public void setUpdateTransactionsBasicOnlyPercent(double updateTransactionsBasicOnlyPercent) {
		this.updateTransactionsBasicOnlyPercent = updateTransactionsBasicOnlyPercent;
	}

	/**
	 * This is a hook that defaults to the configured flag. Subclasses can decide per repository or
	 * request instead.
	 */
	protected boolean overrideExistingTransaction(SimpleTransactionRepository repository, SimpleTransactionsRepositoryReadRequest request) {
		return this.isOverrideExistingTransaction();
	}

	public boolean isOverrideExistingTransaction() {
		return overrideExistingTransaction;
	}

	public void setOverrideExistingTransaction(boolean overrideExistingTransaction) {
		this.overrideExistingTransaction = overrideExistingTransaction;
	}

	public boolean isUpdateDataSourceBasicOnly() {
		return updateDataSourceBasicOnly;
	}

	public void setUpdateDataSourceBasicOnly(boolean updateDataSourceBasicOnly) {
		this.updateDataSourceBasicOnly = updateDataSourceBasicOnly;
	}

	public boolean isPrinMemory() {
		return prinMemory;
	}

	public void setPrinMemory(boolean prinMemory) {
		this.prinMemory = prinMemory;
	}

	public boolean isAllowReadBasicOnlyPerSegment() {
		return allowReadBasicOnlyPerSegment;
	}

	public void setAllowReadBasicOnlyPerSegment(boolean allowReadBasicOnlyPerSegment) {
		this.allowReadBasicOnlyPerSegment = allowReadBasicOnlyPerSegment;
	}

	public SearchDataComputationTransactionLastRef getLastRef() {
		return lastRef;
	}

	public void setLastRef(SearchDataComputationTransactionLastRef lastRef) {
		this.lastRef = lastRef;
	}

	/**
	 * Only the override flag is set here, so ignoreKeyUpdate stays false for every wrapper added
	 * by this handler.
	 */
	protected AddTransactionRepositoryWrapperPolicy createAddTransactionRepositoryWrapperPolicy(SimpleTransactionRepository repository, SimpleTransactionsRepositoryReadRequest request){
		return new AddTransactionRepositoryWrapperPolicy().setOverrideExistsTransaction(overrideExistingTransaction(repository, request));
	}

	/**
	 * This is built once per fill and shared by all segments. A segment that needs a basic-only
	 * variant gets a clone, so the shared policy is not changed.
	 */
	protected ReadTransactionRepositoryPolicy createReadTransactionPolicyPerSegmnet(){
		ReadTransactionRepositoryPolicy result = new ReadTransactionRepositoryPolicy();
		result.setBasicTransactionOnly(isUpdateTransactionsBasicOnly());
		result.setBasicCloseTransactionOnly(isUpdateCloseTransactionsBasicOnly());
		result.setBasicDataSourceOnly(isUpdateDataSourceBasicOnly());
		return result;
	}

	/**
	 * When this returns false, the fill still reads segments, stores the segment list and seeds
	 * the id counter, but it loads no wrappers.
	 */
	protected boolean shouldUpdateRepository(SimpleTransactionRepository repository, SimpleTransactionsRepositoryReadRequest request) {
		return true;
	}

	@Override
	public void fillTransactionsInRepository(SimpleTransactionRepository repository, SimpleTransactionsRepositoryReadRequest request) throws Exception {

		// The hook is evaluated before updateRequest, so it sees the request before any configured
		// maxSegments value is applied.
		boolean shouldUpdateRepository = shouldUpdateRepository(repository, request);
		updateRequest(request);
		if(prinMemory) {
			System.out.println("fillTransactionsInRepository "+repository.getCacheBaseDirectory()+"  start reading memory = "+((((double)(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()))/1073741824)));
		}
		
		SimpleTransactionsRepositoryReadResponse response = repository.readTransactions(request);
		List<SimpleTransactionsSegment> list = response.getSegmentsList();
		
		// The repository receives a new ArrayList holding the same segments, and that list is the
		// one the loops below walk.
		ArrayList<SimpleTransactionsSegment> segmentsList = new ArrayList<>(list);
		
		repository.updateSegmentsList(segmentsList);
		
		TransactionRepositoryPolicy policy = repository.getPolicy();
		
		if(prinMemory) {
			System.out.println("fillTransactionsInRepository "+repository.getCacheBaseDirectory()+"  end reading memory = "+((((double)(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()))/1073741824)));
		}


		// Both times start at now and are replaced only by a positive, earlier value from the last
		// segment. For example, a toTime of 5000 becomes lastEventTime, while a toTime of 0 or one
		// in the future leaves it at now.
		long lastEventTime = System.currentTimeMillis();
		long lastAccessTime = lastEventTime;
		long transactionCountId = 0;
		if(!segmentsList.isEmpty()) {
			SimpleTransactionsSegment lastSegment = segmentsList.get(segmentsList.size() - 1);
			String lastId = lastSegment.getLastNodeId();
			if(StringUtil.isNotEmpty(lastId)) {
				// A last node id that cannot be parsed as a long is ignored, leaving the seed at
				// 0.
				try {
					transactionCountId = Long.parseLong(lastId);
				}catch(Exception e) {}
			}
			long toTime = lastSegment.getToTime();
			if(toTime > 0 && toTime < lastEventTime) {
				lastEventTime = toTime;
			}


			long lastModified = lastSegment.getLastModified();

			if(lastModified > 0 && lastModified < lastAccessTime) {
				lastAccessTime = lastModified;
			}

		}
		// The counter is seeded only when the repository does not already hold a positive count.
		if(repository.getTranIdCount() <= 0) {
			repository.setTranIdCount(transactionCountId);
		}
		
		if(!shouldUpdateRepository) {
			return;
		}
		// For example, with lastEventTime at 10,000,000 and a window of 3,600,000,
		// minCloseStartTime is 6,400,000. Closed segments whose fromTime is at or after that are
		// reloaded below.
		long minCloseStartTime = minCloseSegmentsStartTime == -1 ? -1 : lastEventTime - minCloseSegmentsStartTime;
		long minCloseAccessTime = minCloseSegmentsAccessTime == -1 ? -1 : lastAccessTime - minCloseSegmentsAccessTime;
		
		int startSegment = 0;
		
		// walk back from the newest segment until the transactions/objects limit is reached
		if(request.getMaxTransactionsCount() > 0 || request.getMaxObjectsCount() > 0) {
			
			int maxTransactionsCount = 0;
			int maxObjectsCount = 0;
			
			// The walk goes from the newest segment down, skipping segments that end before the
			// policy start time. For example, with a transaction limit of 100 and counts [50, 40,
			// 70] from oldest to newest, the totals are 70 at index 2 and 110 at index 1, so
			// startSegment becomes 1 and index 0 is not loaded. The transaction check comes first,
			// so the segment that reaches that limit does not add its objects. If neither limit is
			// reached, startSegment stays 0.
			int i = segmentsList.size();
			while(--i >= startSegment){
				SimpleTransactionsSegment segment = segmentsList.get(i);
				if(policy!= null && policy.getStartTime() > 0 && segment.getToTime() < policy.getStartTime()) {
					continue;
				}
				
				maxTransactionsCount += segment.getTransactionsCount();
				
				if(request.getMaxTransactionsCount() > 0 && maxTransactionsCount >= request.getMaxTransactionsCount()) {
					startSegment = i;
					break;
				} 
				
				maxObjectsCount += segment.getObjectsCount();
				if(request.getMaxObjectsCount() > 0 && maxObjectsCount >= request.getMaxObjectsCount()) {
					startSegment = i;
					break;
				} 
			}
		}
		
		AddTransactionRepositoryWrapperPolicy addTransactionWrapperRequest = createAddTransactionRepositoryWrapperPolicy(repository, request);
		ReadTransactionRepositoryPolicy readTransactionPolicyPerSegmnet = createReadTransactionPolicyPerSegmnet();
		
		
		
		// The deletion check runs for every segment, including those before startSegment, so their
		// attached wrappers are also dropped.
		for (int i = 0; i < segmentsList.size(); i++) {
			SimpleTransactionsSegment segment = segmentsList.get(i);
			
			
			if(isDeletedSegment(repository, request, segment)) {
				segment.setDeleted();
				segment.setTransactionsWrapper(null);
				continue;
			}

			if(i >= startSegment) {
				// Wrappers already attached to the segment are reused without reading it again.
				SimpleTransactionWrapper[] wrappers = segment != null && segment.getTransactionsWrapper() != null ? segment.getTransactionsWrapper().getWrappersArr() : null;
				if(wrappers == null) {
					
					SimpleSegementTransactionsWrapper simpleSegementTransactionsWrapper = null;
					boolean isSegmentFullClose = segment.isAllSegmentTransactionsClose();
					
					// Open segments are always read. Closed ones are read only with addAll, or
					// when one of the two recency windows above matches.
					boolean updateSegment = !isSegmentFullClose || addAll; 
					if(!updateSegment && (minCloseSegmentsStartTime > 0 || minCloseSegmentsAccessTime > 0)) {
						
						if(minCloseStartTime > 0 && segment.getFromTime() >= minCloseStartTime) {
							updateSegment = true;
						}
						if(!updateSegment && minCloseAccessTime > 0 && segment.getLastModified() >= minCloseAccessTime) {
							updateSegment = true;
						}
					}
					
					if(updateSegment) {
						
						
						
						ReadTransactionRepositoryPolicy readPolicy = readTransactionPolicyPerSegmnet;
						
						// The basic-only switch for a single segment applies only when the shared
						// policy is not already basic.
						if(!readPolicy.isBasicTransactionOnly() && isReadBasicOnly(segment)) {
							readPolicy = readPolicy.clone();
							readPolicy.setBasicTransactionOnly(true);
						}
						
						simpleSegementTransactionsWrapper = repository.readTransactionsWrappersPerSegment(segment, readPolicy);
						
						// A null result leaves wrappers null, so nothing is added and the
						// segment's object count is not updated.
						if(simpleSegementTransactionsWrapper != null) {
							wrappers = simpleSegementTransactionsWrapper.getWrappersArr();
							
							if(prinMemory) {
								System.out.println("fillTransactionsInRepository "+repository.getCacheBaseDirectory()+"  load segment"+i+" = "+((((double)(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()))/1073741824))+" , wrappers = "+(wrappers == null ? "" : wrappers.length));
							}
							
						}
					}
				}
				if(wrappers != null) {
					
					for (SimpleTransactionWrapper wrapper : wrappers) {
						addTransactionWrapperToRepository(repository, addTransactionWrapperRequest, wrapper);
					}
					
					// The object count is updated only after all of the segment's wrappers have
					// been added.
					repository.updateObjectCount(segment);
				}
				if(prinMemory) {
					System.out.println("fillTransactionsInRepository "+repository.getCacheBaseDirectory()+"  after segment"+i+" = "+((((double)(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()))/1073741824))+" , wrappers = "+(wrappers == null ? "" : wrappers.length));
				}
			}
		}
		if(prinMemory) {
			System.out.println("fillTransactionsInRepository "+repository.getCacheBaseDirectory()+" complete updating repository memory = "+((((double)(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()))/1073741824)));
		}
	}

	/**
	 * The result is true when per-segment basic reading is allowed and either all transactions are
	 * closed or the close percentage reaches the threshold. For example, 90 closed out of 100
	 * gives 90, which meets the default of 80. A segment with zero transactions that is not fully
	 * closed returns false.
	 */
	protected boolean isReadBasicOnly(SimpleTransactionsSegment segment) {
		if(!isAllowReadBasicOnlyPerSegment()) {
			return false;
		}
		boolean result = false;
		if(segment.isAllSegmentTransactionsClose()) {
			result = true;
		} else if(updateTransactionsBasicOnlyPercent >= 0) {
			int transactionsCloseCount = segment.getTransactionsCloseCount();
			int transactionsCount = segment.getTransactionsCount();
			if(transactionsCount > 0) {
				
				double closePercent = (((double)transactionsCloseCount * 100))/transactionsCount;
				if(closePercent >= updateTransactionsBasicOnlyPercent) {
					return true;
				}
			}
		}
		
		return result;
	}

	protected void addTransactionWrapperToRepository(SimpleTransactionRepository repository, AddTransactionRepositoryWrapperPolicy addTransactionWrapperRequest, SimpleTransactionWrapper wrapper) {
		repository.addTransactionWrapper(wrapper, addTransactionWrapperRequest);
	}

	/**
	 * A segment counts as deleted if it ends before the policy start time, or if its last node id
	 * is below the lastRef transaction id. For example, a reference id of 500 and a segment last
	 * id of 420 mark the segment deleted. An id that cannot be parsed becomes -1, which fails the
	 * checks and keeps the segment.
	 */
	protected boolean isDeletedSegment(SimpleTransactionRepository repository, SimpleTransactionsRepositoryReadRequest request, SimpleTransactionsSegment segment) {
		TransactionRepositoryPolicy policy = repository.getPolicy();
		if(policy!= null && policy.getStartTime() > 0 && segment.getToTime() < policy.getStartTime()) {
			return true;
		}
		if(lastRef != null) {
			long segLastId = StringUtil.parseLong(segment.getLastNodeId(), -1);
			long lastRefId = StringUtil.parseLong(lastRef.getTransactionId(), -1);
			if(lastRefId > 0 && segLastId >= 0 && lastRefId > segLastId) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * The property is read on every call. The default of -1 leaves the request as is, while 0 or
	 * more replaces its maximum segment count.
	 */
	protected void updateRequest(SimpleTransactionsRepositoryReadRequest request) {
		int maxReadSegments = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.search.transaction.repository.fill.maxReadSegments", -1);
		if(maxReadSegments >= 0) {
			request.setMaxSegments(maxReadSegments);
		}
	}

}
