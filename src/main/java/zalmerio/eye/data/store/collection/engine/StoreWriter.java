/*
 * Runs an endless consumer loop that pops parsed record batches from a shared queue and hands each
 * batch to the writer of the adapter running for that batch's source. A batch is used only when
 * its execution id equals the adapter's, so batches left over from an earlier run are dropped.
 * When a write finishes, the writer is committed and the adapter's execution wrapper is disposed.
 * An error response, a parser failure or an interruption disposes the wrapper without a commit.
 */
package zalmerio.eye.data.store.collection.engine;

import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

import zalmerio.config.Configuration;
import zalmerio.eye.data.store.collection.DataSourceResultsParser;
import zalmerio.eye.data.store.collection.LogRecordPersistenciesWrapper;
import zalmerio.eye.data.store.collection.StoreCollectionAdapter;
import zalmerio.eye.data.store.collection.StoreCollectionWriter;
import zalmerio.eye.data.store.collection.StoreCollectionWriterRequest;
import zalmerio.eye.data.store.collection.StoreCollectionWriterResponse;
import zalmerio.eye.data.store.collection.StoreDataSourceReader;
import zalmerio.eye.data.store.collection.core.StoreCollectionAdapterExecutionWrapper;
import zalmerio.eye.data.store.collection.core.StoreCollectionBlockingQueue;

public class StoreWriter extends StoreCollectionRunnable {
	public static final String STORE_WRITER_TYPE = "STORE_WRITER";

	/**
	 * Kept as a field so the catch block can dispose it; the finally block resets it to null on
	 * each iteration.
	 */
	protected StoreCollectionAdapterExecutionWrapper currentAdapterWrapper = null;
	/**
	 * Set by init, which must succeed before run pops from it.
	 */
	protected StoreCollectionBlockingQueue logRecordPersistenciesQueue;
	
	protected ThreadPoolExecutor disposerThreadsPool = null;
	
	protected boolean print = false;

	@Override
	public void run() {
		StoreCollectionWriterRequest writeRequest = new StoreCollectionWriterRequest();
		StoreCollectionWriterResponse writeResponse = null;

		LogRecordPersistenciesWrapper logRecordPersistenciesWrapper = null;
		String sourceId = null;
		String executionId =  null;
			
		// Never exits; each failure is logged and the loop goes on to the next batch.
		while (true) {
			try {
			
					logRecordPersistenciesWrapper = (LogRecordPersistenciesWrapper) logRecordPersistenciesQueue
							.pop();

					// When the queue is empty, it is polled again after a 100 ms pause.
					if (logRecordPersistenciesWrapper == null) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {						
						}
						continue;
					}
					
					sourceId = logRecordPersistenciesWrapper.getSourceId();
					executionId = logRecordPersistenciesWrapper.getExecutionId();
	
					currentAdapterWrapper = runningAdapters.get(sourceId);
	
					// With no running adapter for the source, the batch is not written; continue
					// still runs the finally block, which releases the batch.
					if (currentAdapterWrapper == null) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {						
						}
						continue;
					} else if (currentAdapterWrapper.getExecutionId()==null ||  !currentAdapterWrapper.getExecutionId().equals(executionId)) {
						log.info("Execution id of adapter ("+currentAdapterWrapper.getExecutionId()+") is different than packets executionId ("+executionId+"). Wrapper will be discarded");
						continue;
					}
					
					// Each of these cases ends the execution without writing this batch.
					if (logRecordPersistenciesWrapper.isParserFailed()
							|| logRecordPersistenciesWrapper.isParserCompleteWithErrors() 
							|| currentAdapterWrapper.isInterrupted()) {
						disposeExecutionWrapper(currentAdapterWrapper);
						continue;
					}
	
					StoreCollectionAdapter adapter = currentAdapterWrapper
							.getStoreCollectionAdapter();
					StoreCollectionWriter writer = adapter.getWriter();											
	
					DataSourceResultsParser parser = adapter.getParser();
					StoreDataSourceReader reader = adapter.getReader();

					if (print && reader.isAllDataRead()&& !parser.isReaderComplete()) {
						System.out.println("Reader of "+adapter.getId()+" complete, but parser not");
					}
					
					// The batch is handed to the writer before write is called; the same request
					// object is reused for every call.
					writer.addLogRecordPersistenciesWrapper(logRecordPersistenciesWrapper);
					writeResponse = writer.write(writeRequest);					

					// The adapter's new-data flag is only raised here and is never cleared by this
					// loop.
					if (writer.isHasNewData() && !currentAdapterWrapper.isHasNewData()){
						currentAdapterWrapper.setHasNewData(true);
					}
					
					// A null response, or one that is still writing, keeps the wrapper for later
					// batches of this source.
					if (writeResponse != null
							&& (writeResponse.isFinishedWriting() || writeResponse.isError())) {
						if (writeResponse.isFinishedWriting()) {
							try {
								// When the reader has collected bytes and the updateOnCommit
								// property is true (its default), the consumer job level is put in
								// the writer's request and applied before commit.
								if (writer.getRequest()!=null && reader!=null && reader.getTotalSizeCollected()>0
										&& Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.collection.maxCollectedBytesJobLevel.updateOnCommit", true)) {
									writer.getRequest().setExtraData("jobLevel",currentAdapterWrapper.getConsumerJobLevel());
									writer.reupdateFromRequest();															
								}						
								writer.commit();
							} catch(Exception e) {
								log.error("Failed to commit store data writing of log "+sourceId,e);
							}
						}
	
						// Reached after a commit, a failed commit or an error response, so the
						// execution ends in each case.
						disposeExecutionWrapper(currentAdapterWrapper);
						

					}
			} catch (Throwable t) {
				log.error("Failed to write data for log "+sourceId, t);
				// Because finally resets the field, this never disposes a wrapper from an earlier
				// iteration, and disposes nothing if the failure came before the lookup.
				if (currentAdapterWrapper!=null) disposeExecutionWrapper(currentAdapterWrapper);								
			} finally {
				try {
					// This also runs after each continue, so every popped batch is released.
					if (logRecordPersistenciesWrapper != null) {
						
						logRecordPersistenciesQueue.releaseData(logRecordPersistenciesWrapper);
					}
					
					logRecordPersistenciesWrapper = null;
					writeResponse = null;
					currentAdapterWrapper = null;
				} catch (Throwable t) {
					log.error("Error occurred in finally of StoreWriter", t);
				}
				
			}
		}
	}

	

	@Override
	public String getType() {
		return STORE_WRITER_TYPE;
	}

	@Override
	protected boolean init(HashMap<String, Object> runnableDataMap) {
		boolean result = super.init(runnableDataMap);
		if (!result) return false;
		
		// A missing LOG_RECORD_PERSISTENCIES_QUEUE entry fails init.
		logRecordPersistenciesQueue = (StoreCollectionBlockingQueue) runnableDataMap
				.get("LOG_RECORD_PERSISTENCIES_QUEUE");
		
		if (logRecordPersistenciesQueue == null) {
			return false;
		}
	
		
		return true;
	}

	

}
