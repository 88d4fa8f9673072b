/*
 * Wraps another LinearDataBuilder and keeps a small window of recent results, so stepping back and
 * forth can often be answered without reading the source again. getLinearRecords answers from
 * cachingList around currentPosition and shifts the window one slot per step, or asks the wrapped
 * builder and stores the new result. After a cacheable read it sets the CachingThread's update
 * flag and wakes the thread. The thread then runs updateCaching, which fills empty slots on both
 * sides of the current one. getLinearRecords and the background filling both hold the proxy's
 * monitor, so they never run at the same time.
 */
package zalmerio.eye.data.linear;

import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.LinearDataSource;

/**
 * Use Thread to save last 3 records data for fast load data or use cache
 */
public class ProxyLinearDataBuilder extends LinearDataBuilder {
	/**
	 * Delegate that does the real reading; most forwarding methods return null or do nothing while
	 * it is unset.
	 */
	protected LinearDataBuilder builder;
	/**
	 * Window of cached results: slots below currentPosition hold type 1 (earlier) reads and slots
	 * above hold type 0 (later) reads. It is created on the first getLinearRecords call.
	 */
	protected CachingData[] cachingList;
	/**
	 * Slot of the result returned last; resetPosition puts it in the middle.
	 */
	protected int currentPosition;
	/**
	 * Clone of the last cacheable query; null forces the next getLinearRecords call to miss and
	 * clear the window.
	 */
	protected LinearDataQuery lastQuery;
	/**
	 * Null until the first getLinearRecords call and again after dispose, so the next call starts
	 * a new thread.
	 */
	protected CachingThread thread;
	protected int cacheSize;

	
	public ProxyLinearDataBuilder() {
		this(3);
	}
	
	public ProxyLinearDataBuilder(int cacheSize) {
		this.cacheSize =cacheSize;
	}
	
	/**
	 * Must run before cachingList or currentPosition is used; getLinearRecords calls it on first
	 * use.
	 */
	protected void initCaching() {	
		cachingList = new CachingData[cacheSize];
		resetPosition();
		thread = new CachingThread(this);
		thread.start();	
	}
	
	protected boolean isCacheInitiliaze() {
		return (thread!=null);
	}
	
	public void setActionDebugOnly(boolean state) {
		super.setActionDebugOnly(state);
		if(builder!=null)
			builder.setActionDebugOnly(state);
	}
	
	public LinearDataBuilder getLinearDataBuilder() {
		return builder;
	}

	public void setLinearDataBuilder(LinearDataBuilder builder) {
		this.builder = builder;	
	}
	

	public synchronized DataReference getDataBuilderReference() throws Exception {
		return (builder == null) ? null : builder.getDataBuilderReference();
	}

	public RecordsResult getRecordsFromData(Object obj) {
		return (builder == null) ? null : builder.getRecordsFromData(obj);
	}	

	public RecordsResult getRecordsFromStringData(String str) {
		return (builder == null) ? null : builder.getRecordsFromStringData(str);
	}
	
	public RecordsResult getRecordsFromStringData(String str, DataReference ref) {
		return (builder == null) ? null : builder.getRecordsFromStringData(str, ref);
	}

	/**
	 * Clearing lastQuery makes the next read miss, which also empties the window built for the old
	 * position; clearing the update flag stops a pending background fill.
	 */
	public synchronized void goToDataBuilderReference(DataReference ref)
			throws Exception {
		if (builder != null) {
			reset();
			builder.goToDataBuilderReference(ref);
			lastQuery = null;
			if (thread != null)
				thread.setIsUpdate(false);
		}
	}

	public synchronized RecordsResult getLinearRecords(LinearDataQuery query) {
		try {
			if(!isCacheInitiliaze())
				initCaching();			
						
			// Types 5, 6 and 7 and queries that bypass the proxy are answered but not stored, and
			// they clear lastQuery so the following call misses.
			boolean updateCache=(query.getType()!=6)&&(query.getType()!=5)&&(query.getType()!=7)&&(!query.ignoreProxy()); 
			RecordsResult result = null;

			int newPos=-1;
			// A hit needs the same kind of query as last time (see isEquals); the query type then
			// picks the slot that answers it.
			if (isEquals(query, lastQuery)) {
				switch (query.getType()) {
											
				// Steps to the slot after currentPosition. With size 3 and position 1, slot 2
				// answers if filled, then the window shifts left: old slot 2 becomes slot 1 and
				// slot 2 is freed. If newPos falls outside the window, nothing is taken and the
				// live result is not stored.
				case 0:
					newPos = currentPosition + 1;
					if (newPos < cachingList.length) {

						if (cachingList[newPos] != null) {
							result = cachingList[newPos].recordsResult;
							updateQueryWithCach(query, cachingList[newPos]);
							if (result != null) {
								// Moves the delegate to the reference saved right after that read,
								// as if it had just been read live.
								builder.goToDataBuilderReference(cachingList[newPos].ref);
							}
						} else {
							// Nothing cached, so the live result will be stored at
							// currentPosition, which after the shift is the slot just stepped
							// into.
							newPos = currentPosition;
						}
						// The slot being left is kept, shifting to the earlier side, only when its
						// operationStatus is 2.
						if (cachingList[currentPosition].operationStatus != 2)
							cachingList[currentPosition] = null;
						for (int i = 1; i < cachingList.length; i++)
							cachingList[i - 1] = cachingList[i];
						cachingList[cachingList.length - 1] = null;
					}
					break;

				// Mirror of type 0: takes the slot before currentPosition and shifts the window
				// right.
				case 1:
					newPos = currentPosition - 1;
					if (newPos >= 0) {

						if (cachingList[newPos] != null) {
							result = cachingList[newPos].recordsResult;
							updateQueryWithCach(query, cachingList[newPos]);
							if (result != null) {
								builder.goToDataBuilderReference(cachingList[newPos].ref);
							}							
						} else {
							newPos = currentPosition;
						}
						if (cachingList[currentPosition].operationStatus != 2)
							cachingList[currentPosition] = null;
						for (int i = cachingList.length - 1; i >= 1; i--)
							cachingList[i] = cachingList[i - 1];
						cachingList[0] = null;
					}
					break;
			
				// Answers from the current slot without shifting.
				case 2:
					newPos = currentPosition;
					if (cachingList[newPos] != null) {
						result = cachingList[newPos].recordsResult;
						updateQueryWithCach(query, cachingList[newPos]);
						if (result != null) {
							builder.goToDataBuilderReference(cachingList[newPos].ref);
						}						
					}
					break;

				// These types neither use nor keep the window.
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
					//do not use cache
					result = null;
					resetCachingList();
					newPos = currentPosition;
				}

			} else
			{
				// Different kind of query: the cached results no longer apply.
				resetCachingList();
				newPos = currentPosition;				
			}
			if(updateCache) {
				// Kept as a clone, not the caller's instance, for isEquals on the next call.
				lastQuery = (LinearDataQuery) query.clone();
			}
			else {
				lastQuery = null;	
			}
						
			if (result == null) {
				if(log.isDebugEnabled()) log.debug("Not found result caching");
				result = builder.getLinearRecords(query);
				if(query.isFinished()) {
					// Only finished reads inside the window are stored; for types outside 0 to 9
					// newPos stays -1, so those results are never stored.
					if (updateCache&&(newPos >= 0)&&(newPos<cachingList.length)) {
						cachingList[newPos] = new CachingData(result,
								getDataBuilderReference(), query);
					}
				} else {
					//query not finished - clean cache for this query
					updateCache=false;
					lastQuery=null;
					resetCachingList();
					newPos = currentPosition;					
				}
			} else {
				// A hit skips the delegate, so the data source update that the query asks for is
				// triggered here.
				if (query.isDoingUpdate()&&(getLinearDataSource() != null))
					getLinearDataSource().update();
				if(log.isDebugEnabled()) log.debug("Found result caching");
			}
			if(updateCache)
			{
				// notifyAll wakes the CachingThread waiting on this object; the thread can run
				// only after this synchronized method returns.
				thread.setIsUpdate(true);
				notifyAll();
			} else {
				thread.setIsUpdate(false);
			}
			return result;
		}
		catch(Exception e) {
			log.error("Failed to get records " ,e);
			// Callers get an unchecked exception with the original message and stack trace; the
			// original is not set as its cause.
			IllegalStateException il=new IllegalStateException(e.getMessage());
			il.setStackTrace(e.getStackTrace());
			throw il;			
		}
	}
	
	/**
	 * Compares only the shape of the query: record count, filter (same instance or equal), the
	 * indexing flag and the original-data flag. The type is not compared, and a query that carries
	 * its own data reference never matches.
	 */
	public boolean isEquals(LinearDataQuery query, LinearDataQuery lastQuery) {
		if (lastQuery == null)
			return false;		
		boolean result = query.getRecordsNumber() == lastQuery.getRecordsNumber()&& (query.getFilter() == lastQuery.getFilter() || (lastQuery.getFilter() != null && lastQuery.getFilter().equals(query.getFilter())));
				
		result = result && query.isUseIndexing() == lastQuery.isUseIndexing();
		result = result && query.getDataReference()==null;
		result = result && query.isAddingOriginalDataToResult() == lastQuery.isAddingOriginalDataToResult();		
		return result;
	}
	
	/**
	 * Restores the statuses saved with a cached result, so the caller sees them as though the read
	 * had just run.
	 */
	protected void updateQueryWithCach(LinearDataQuery query, CachingData caching) {
		query.setOperationStatus(caching.operationStatus);
		query.setQueryStatus(caching.status);	
		
	}

	public void setConfiguration(Element elem, LbmRequest lbmRequest) {
	}

	public Element getConfiguration(Document doc) {
		return null;
	}

	public DataSource getDataSource() {
		return getLinearDataSource();
	}

	public LinearDataSource getLinearDataSource() {
		return (builder == null) ? null : builder.getLinearDataSource();
	}

	public synchronized void reset() throws Exception {
		if (builder != null)
			builder.reset();
	}

	public void cancel() {
		if (builder != null)
			builder.cancel();
	}

	public synchronized DataReference getCurrentReference() throws Exception {
		return builder.getCurrentReference();
	}


	/**
	 * Puts currentPosition on the middle slot, rounding down: size 3 gives 1, size 4 gives 1, size
	 * 1 gives 0. Size 0 gives -1, which makes updateCaching do nothing.
	 */
	private void resetPosition() {
		int cacheSize = cachingList.length;
		int pos = cacheSize / 2;
		if (cacheSize % 2 == 1)
			pos++;
		
		currentPosition = pos - 1;
	}

	private void resetCachingList() {
		Arrays.fill(cachingList, null);
		resetPosition();
	}

	/**
	 * Ends the loop, drops pending work and interrupts the thread's wait; because thread becomes
	 * null, a later getLinearRecords call starts a new thread.
	 */
	public void dispose() {
		if (thread != null) {
			thread.setIsRunning(false);
			thread.setIsUpdate(false);
			try {
				thread.interrupt();
				thread = null;
			} catch (Exception e) {
			}
			if(log.isDebugEnabled()) log.debug("Clean Resources Caching Manager");
		}
	}
	
	/**
	 * Runs on the CachingThread while it holds the monitor. It saves the delegate's reference and
	 * fills the current slot with a type 2 read if empty. It then refills empty or record-less
	 * slots below with type 1 reads and above with type 0 reads, each side starting from the
	 * current slot's reference.
	 */
	public synchronized void updateCaching() {
		log.debug("updateCaching");
		if ((currentPosition >= 0)&&(lastQuery.getRecordsNumber()>=0)) {			
			try {
				DataReference ref = getDataBuilderReference();
				LinearDataQuery query = (LinearDataQuery) lastQuery.clone();
				// A fresh clone with no data reference and no update request, so background reads
				// do not carry the caller's reference or update request.
				query.resetStatus();
				query.setDataReference((DataReference)null);
				query.setDoingUpdate(false);
				if (cachingList[currentPosition] == null) {
					query.setType(2);
					LinearRecordsResult result = (LinearRecordsResult) builder
							.getLinearRecords(query);
					// An unfinished read is not cached; returning here skips the flag reset below,
					// so the thread tries again on its next pass.
					if(!query.isFinished()) {
						cachingList[currentPosition] = null;
						return;
					}
					cachingList[currentPosition] = new CachingData(result,
							getDataBuilderReference(), query);
					if (result == null)
						return;
				}

				builder
						.goToDataBuilderReference(cachingList[currentPosition].ref);
				for (int i = currentPosition - 1; i >= 0; i--) {
					if ((cachingList[i] == null)
							|| (cachingList[i].recordsResult.getRecords().size() == 0)) {
						query.setType(1);
						query.resetStatus();
						LinearRecordsResult result=null;
						// Once the query is canceled, the remaining empty slots stay null instead
						// of being read.
						if(!query.isCanceled())
						{
							query.setOperationStatus(0);
							result = (LinearRecordsResult) builder
						    .getLinearRecords(query);
							if(query.isCanceled())
								result=null;
						}							
						// Results without records are not cached, so the slot is read again on a
						// later pass.
						if((result!=null)&&(result.getRecords().size()>0))	
							cachingList[i] = new CachingData(result,
									getDataBuilderReference(), query);
						else
							cachingList[i] = null;							
					}
				}

				builder
						.goToDataBuilderReference(cachingList[currentPosition].ref);
				for (int i = currentPosition + 1; i < cachingList.length; i++) {
					if ((cachingList[i] == null)
							|| (cachingList[i].recordsResult.getRecords().size() == 0)) {
						query.setType(0);
						query.resetStatus();
						LinearRecordsResult result=null;
						if(!query.isCanceled())
						{
							query.setOperationStatus(0);
							result = (LinearRecordsResult) builder
						    .getLinearRecords(query);
							if(query.isCanceled())
								result=null;
						}
						if((result!=null)&&(result.getRecords().size()>0))		
							cachingList[i] = new CachingData(result,
									getDataBuilderReference(), query);
						else
							cachingList[i]=null;
					}
				}

				// Puts the delegate back where the foreground caller left it.
				builder.goToDataBuilderReference(ref);
			} catch (Exception e) {				
				log.error("Failed to update Caching", e);
			}
		}
		if (thread != null)
			thread.setIsUpdate(false);
	}

	/**
	 * Holds the proxy's monitor, runs updateCaching when the update flag is set, then waits up to
	 * TIMEOUT milliseconds. The wait releases the monitor; notifyAll from getLinearRecords or the
	 * interrupt from dispose ends it early.
	 */
	class CachingThread extends Thread {
		static final long TIMEOUT = 60000;

		/**
		 * Read by the loop and cleared by dispose from another thread.
		 */
		volatile boolean isRunning = true;

		boolean isUpdate = false;
		
		ProxyLinearDataBuilder builder;

		public CachingThread(ProxyLinearDataBuilder builder) {
			this.builder = builder;
		}

		public void run() {
			while (isRunning) {
				synchronized (builder) {
					if (isUpdate)
						builder.updateCaching();
					try {
						builder.wait(TIMEOUT);
					} catch (InterruptedException e) {

					} catch (Exception e) {
						log.error("Failed to load records");
					}
				}
			}
		}

		public void setIsRunning(boolean state) {
			isRunning = state;
		}

		public void setIsUpdate(boolean state) {
			isUpdate = state;
		}
	}
	
	/**
	 * Snapshot of one read: the result, the delegate's reference right after it, and the query
	 * statuses to restore on a hit. A null query leaves status null and operationStatus 0.
	 */
	private class CachingData {
		RecordsResult recordsResult;

		DataReference ref;
		
		LinearQueryStatus status;
		
		int operationStatus;

		public CachingData(RecordsResult result, DataReference ref, LinearDataQuery query) {
			this.recordsResult = result;
			this.ref = ref;
			if(query!=null) {
				status = query.getQueryStatus();
				operationStatus = query.getOperationStatus();
			}
		}
	}
}
