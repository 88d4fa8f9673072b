/*
 * Runs an endless round-robin over the running adapter container. Each turn takes one adapter
 * execution wrapper and advances it by one step, then releases it back for a later turn unless it
 * is finished or failed. The steps, in order, are: create the adapter through the wrapper's init;
 * validate data and initialise the reader and workers; then read one batch per turn into
 * dsResultsQueue for the parsers. Errors set the wrapper's error flag and pass it to
 * disposeExecutionWrapper. Process info carries this thread's name while an adapter is being
 * worked on.
 */
package zalmerio.eye.data.store.collection.engine;

import java.util.HashMap;
import java.util.List;

import zalmerio.eye.data.store.collection.DataPacketsWrapper;
import zalmerio.eye.data.store.collection.StoreCollectionAdapter;
import zalmerio.eye.data.store.collection.StoreDataSourceReader;
import zalmerio.eye.data.store.collection.StoreDataSourceReaderRequest;
import zalmerio.eye.data.store.collection.StoreDataSourceReaderResponse;
import zalmerio.eye.data.store.collection.core.StoreCollectionAdapterExecutionWrapper;
import zalmerio.eye.data.store.collection.core.StoreCollectionBlockingQueue;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;

/**
 * Reads data from data source (DataSource)
 * and enqueues the data objects to the data source
 * results queue (dsResultsQueue) in the form of
 * DataPacketsWrapper objects.
 * 
 * Failed or interrupted adapters are handed to one of the disposers (StoreDisposer),
 * which moves them to the completedAdapters container.
 *
 * This way several adapters can be collected in parallel.
 */

public class StoreReader extends StoreCollectionRunnable
{
	public static final String STORE_READER_TYPE = "STORE_READER";
	protected StoreCollectionAdapterExecutionWrapper currentAdapterWrapper = null;
	protected StoreCollectionBlockingQueue dsResultsQueue;
	protected boolean print = false;
	
	@Override
	public void run() 
	{
		StoreDataSourceReaderResponse readerResponse = null;
		
		try 
		{
			// Waits 5 seconds once before the first turn. An interrupt is printed and the loop
			// starts anyway.
			Thread.sleep(5000);
		}
		catch (InterruptedException e1) 
		{
			e1.printStackTrace();
		}
		
		while(true)
		{
			ZalmeRioSystemProcessInfo processInfo = null;
			try
			{
				currentAdapterWrapper = null;
				currentAdapterWrapper = runningAdapters.next();
				// When no wrapper is available, the loop polls again at once without sleeping.
				if (currentAdapterWrapper == null)
				{
					continue;
				}
				
				processInfo = currentAdapterWrapper.getProcessInfo();
				// Tags the thread with the adapter id. The finally block resets it to IDLE on
				// every exit from the turn, continue included.
				if (processInfo != null)
					processInfo.setThreadName(Thread.currentThread().getName() +
							" - " + currentAdapterWrapper.getId());
				
				if (currentAdapterWrapper.isInterrupted())
				{
					disposeExecutionWrapper(currentAdapterWrapper);
					continue;
				}
				StoreCollectionAdapter adapter = currentAdapterWrapper.getStoreCollectionAdapter();
				// First step for a new wrapper is to build the adapter. A successful init is
				// released, so a later turn can validate the data and start the reader.
				if (adapter == null)
				{
					try
					{
						currentAdapterWrapper.setRunning();
						boolean initOk = currentAdapterWrapper.init();
						if (initOk)
						{
							runningAdapters.releaseAvailableAdapterExecutionWrapper(currentAdapterWrapper);
						}
						else
						{
							currentAdapterWrapper.setError(true);
							disposeExecutionWrapper(currentAdapterWrapper);
						}
					}
					catch (Throwable e)
					{
						String lbmInfo = currentAdapterWrapper.getLbmName()+ " (" + currentAdapterWrapper.getLbmId() + ")";
						log.error("Error initializing collector " + lbmInfo, e);
						currentAdapterWrapper.setError(true);
						disposeExecutionWrapper(currentAdapterWrapper);
					}
				}
				else
				{
					StoreDataSourceReader reader = adapter.getReader();
					if (!reader.isInitialized())
					{
						// A failed validation disposes the adapter, and reader initialization
						// below is skipped.
						if (!adapter.validateData())
						{
							currentAdapterWrapper.setError(true);
							disposeExecutionWrapper(currentAdapterWrapper);
							System.out.println("Failed to validate data for adapter " + adapter.getId() 
									+ " by thread " + Thread.currentThread().getName());
							continue;
						}
						
						try
						{
							adapter.setRunning();
							readerResponse = reader.initCollection();
							
							// A response that is not ok disposes the wrapper. It counts as an
							// error only when isError is set, so a source with nothing to collect
							// is disposed without the error flag. A null response throws and lands
							// in the catch below.
							if (readerResponse.isOk())
							{
								boolean workersOk = currentAdapterWrapper.initWorkers();
								if (workersOk)
								{
									runningAdapters.releaseAvailableAdapterExecutionWrapper(currentAdapterWrapper);
								}
								else
								{
									currentAdapterWrapper.setError(true);
									disposeExecutionWrapper(currentAdapterWrapper);
								}
							}
							else
							{
								if (readerResponse.isError())
									currentAdapterWrapper.setError(true);
								disposeExecutionWrapper(currentAdapterWrapper);
								if (print)
								{
									if (!readerResponse.isError())
										System.out.println("Nothing to collect for adatper " + adapter.getId() + " by thread " 
										  + Thread.currentThread().getName());
								}
							}
						}
						catch (Throwable e)
						{
							log.error("Failed to initialize reader of " + adapter.getId(), e);
							currentAdapterWrapper.setError(true);
							disposeExecutionWrapper(currentAdapterWrapper);
						}
						// Initialisation takes a whole turn; reading starts on the wrapper's next
						// turn.
						continue;
					}
					
					StoreDataSourceReaderRequest readerRequest = new StoreDataSourceReaderRequest();
					// A cancelled adapter still gets one more read, with forceDispose set on the
					// request.
					if (adapter.isCancel())
						readerRequest.setForceDispose(true);
					
					List<DataPacketsWrapper> wrappers = null;
					DataPacketsWrapper wrapper = null;
					
					try
					{
						if (print)
							System.out.println("Fetching next reader's wrapper of " + adapter.getId() + " by thread " 
									+ Thread.currentThread().getName());
						readerResponse = reader.nextWrapper(readerRequest);
						wrappers = readerResponse.getDataPacketsWrappers();
						
						boolean readerOk = true;
						if (readerResponse.isError())
						{
							currentAdapterWrapper.setError(true);
							disposeExecutionWrapper(currentAdapterWrapper);
							readerOk = false;
						}
						else if (wrappers != null)
						{
							
							// Each wrapper is pushed before its failure flag is checked, so a
							// wrapper from a failed reader still reaches the parsers. Pushing
							// stops after that wrapper.
							for (int i=0; i < wrappers.size(); i++)
							{
								wrapper = wrappers.get(i);
								if (print)
									System.out.println("Pushing " + wrapper.getType() 
									 + " of adapter " + wrapper.getSourceId() 
									 + " to dsResultsQueue. finished reading =  " + readerResponse.isFinishedReading());
								dsResultsQueue.push(wrapper);
								
								if (wrapper != null && wrapper.isReaderFailed())
								{
									readerOk = false;
									break;
								}
							}
						}
						
						// The wrapper returns for another turn only if no error or failed-reader
						// packet was seen and collection is not finished. A finished wrapper, or
						// one with a failed-reader packet, is not released here.
						if (readerOk && !readerResponse.isFinishedCollecting())
							runningAdapters.releaseAvailableAdapterExecutionWrapper(currentAdapterWrapper);
					}
					catch (Throwable e) 
					{
						log.error("Failed to collect data of " + adapter.getLbmId() + " to store", e);
						currentAdapterWrapper.setError(true);
						disposeExecutionWrapper(currentAdapterWrapper);
					}
					finally 
					{	
						readerResponse = null;
						wrappers = null;
						wrapper = null;
					}
				}
			}
			catch(Throwable ex)
			{
				// Catches anything that escapes the inner handlers, so one bad turn never ends the
				// thread. The wrapper is logged here but not disposed.
				String lbmId = currentAdapterWrapper != null ? currentAdapterWrapper.getId() : "NA";
				log.error("Failed to collect data of " + lbmId, ex);
			}
			finally
			{
				if (processInfo != null)
					processInfo.setThreadName(Thread.currentThread().getName() + " - IDLE");
			}
		}
	}

	@Override
	public String getType() 
	{
		return STORE_READER_TYPE;
	}

	@Override
	protected boolean init(HashMap<String, Object> runnableDataMap)
	{
		// Needs the base fields plus DS_RESULTS_QUEUE.
		boolean result = super.init(runnableDataMap);
		if (!result)
			return false;
		
		this.dsResultsQueue = (StoreCollectionBlockingQueue)runnableDataMap.get("DS_RESULTS_QUEUE");
		if (this.dsResultsQueue == null)
			return false;
		
		return true;
	}
}
