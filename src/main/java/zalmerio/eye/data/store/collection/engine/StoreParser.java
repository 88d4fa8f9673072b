/*
 * Runs an endless loop that takes data packet wrappers from the results queue and finds the
 * running adapter for each packet's source id. It feeds the packet to that adapter's parser and
 * pushes every wrapper the parser returns onto the log record persistencies queue. init must set
 * both queues and the adapter containers from the shared data map before run starts. Interrupted
 * adapters, and adapters whose processing throws, are handed to the disposer pool.
 */
package zalmerio.eye.data.store.collection.engine;

import java.util.HashMap;
import java.util.List;

import zalmerio.eye.data.store.collection.DataPacketsWrapper;
import zalmerio.eye.data.store.collection.DataSourceResultsParser;
import zalmerio.eye.data.store.collection.DataSourceResultsParserRequest;
import zalmerio.eye.data.store.collection.DataSourceResultsParserResponse;
import zalmerio.eye.data.store.collection.LogRecordPersistenciesWrapper;
import zalmerio.eye.data.store.collection.StoreCollectionAdapter;
import zalmerio.eye.data.store.collection.core.StoreCollectionAdapterExecutionWrapper;
import zalmerio.eye.data.store.collection.core.StoreCollectionBlockingQueue;

/**
 * The Parser collects wrappers of collected data (DataPacketsWrapper objects) from the
 * data source reader. Then passes them to parser to process.
 * The parser outcome is then stored to an outcomes queue waiting 
 * in the queue for writers to collect.
 * 
 */
public class StoreParser extends StoreCollectionRunnable
{
	public static final String STORE_PARSER_TYPE = "STORE_PARSER";
	
	/**
	 * A per-packet field, reset to null in finally. Without the reset, a failure before the next
	 * lookup would dispose the previous packet's adapter.
	 */
	protected StoreCollectionAdapterExecutionWrapper currentAdapterWrapper = null;
	protected StoreCollectionBlockingQueue dsResultsQueue;
	protected StoreCollectionBlockingQueue logRecordPersistenciesQueue;
	protected boolean print = false;
	
	@Override
	public void run()
	{
		List<LogRecordPersistenciesWrapper> wrappers = null;
		LogRecordPersistenciesWrapper wrapper = null;
		StoreCollectionAdapter adapter = null;
		DataSourceResultsParser parser = null;
		DataSourceResultsParserRequest parserRequest = null;
		DataSourceResultsParserResponse parserResponse = null;
		DataPacketsWrapper dataPacketsWrapper = null;
		
		while(true)
		{
			adapter = null;
			parser = null;
			parserRequest = null;
			parserResponse = null; 
			dataPacketsWrapper = null;
			
			try
			{
				dataPacketsWrapper = (DataPacketsWrapper)dsResultsQueue.pop();
				// A null from pop is treated as no packet ready. The thread sleeps 100 ms, ignores
				// any interrupt and polls again.
				if (dataPacketsWrapper == null)
				{
					if (print)
						System.out.println("Empty wrapper returned");
					
					try
					{
						Thread.sleep(100);
					}
					catch(InterruptedException ie)
					{}
					continue;
				}
				
				String sourceId = dataPacketsWrapper.getSourceId();
				currentAdapterWrapper = runningAdapters.get(sourceId);
				
				// A packet whose source has no running adapter is dropped after a 100 ms pause,
				// and the finally block still releases it.
				if (currentAdapterWrapper == null)
				{
					try
					{
						Thread.sleep(100);
					}
					catch(InterruptedException ie)
					{}
					continue;
				}
					
				if (currentAdapterWrapper.isInterrupted())
				{
					disposeExecutionWrapper(currentAdapterWrapper);
					continue;
				}
				
				adapter = currentAdapterWrapper.getStoreCollectionAdapter();
				parser = adapter.getParser();
				// The packet is added to the parser first, and nextWrapper is then asked for
				// whatever output is ready. A null response or a null list means there is nothing
				// to forward yet.
				parser.addDataPacketsWrapper(dataPacketsWrapper);
				parserRequest = new DataSourceResultsParserRequest();
				parserResponse = null;
				
				parserResponse = parser.nextWrapper(parserRequest);
				if (parserResponse == null)
					continue;
				
				wrappers = parserResponse.getLogRecordPersistenciesWrappers();
				
				if (wrappers == null)
					continue;
				
				if (print)
					System.out.println("Fetching next parser's wrapper of " + adapter.getId() + " by thread " 
							+ Thread.currentThread().getName());
				
				for (int i=0; i < wrappers.size(); i++)
				{
					wrapper = wrappers.get(i);
					logRecordPersistenciesQueue.push(wrapper);
				}
			}
			catch (Throwable e) 
			{
				// A null adapter or parser also ends up here as an exception, so the adapter
				// wrapper is disposed.
				log.error("Failed to collect data of " + (adapter != null ? adapter.getLbmId() : "NA")
						+ " to store", e);
				if (currentAdapterWrapper != null)
					disposeExecutionWrapper(currentAdapterWrapper);
			}
			finally 
			{	
				// Runs on every path, continue included. dataPacketsWrapper is cleared at the top
				// of each pass, so each popped packet is released back to dsResultsQueue exactly
				// once.
				if (dataPacketsWrapper != null)
					dsResultsQueue.releaseData(dataPacketsWrapper);
				parserResponse = null;
				wrappers = null;
				wrapper = null;
				currentAdapterWrapper = null;
			}
		}
	}

	@Override
	public String getType() 
	{
		return STORE_PARSER_TYPE;
	}
	
	@Override
	protected boolean init(HashMap<String, Object> runnableDataMap)
	{
		// Fails if a base field or either queue key is missing.
		boolean result = super.init(runnableDataMap);
		if (!result)
			return false;
		
		this.dsResultsQueue = (StoreCollectionBlockingQueue)runnableDataMap.get("DS_RESULTS_QUEUE");
		if (this.dsResultsQueue == null)
			return false;
		
		this.logRecordPersistenciesQueue = (StoreCollectionBlockingQueue)runnableDataMap.get("LOG_RECORD_PERSISTENCIES_QUEUE");
		if (this.logRecordPersistenciesQueue == null)
			return false;
		
		return true;
	}
}
