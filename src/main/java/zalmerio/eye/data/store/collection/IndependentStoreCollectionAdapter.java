/*
 * Runs store collection as a three-stage pipeline on separate threads: the reader pushes
 * DataPacketsWrapper batches onto one queue, the parser is given that queue and produces
 * LogRecordPersistenciesWrapper items onto a second queue, and the writer is given the second
 * queue to write from. initWorkers must run first: it creates both queues, wires them into reader,
 * parser and writer, passes the writer's last persisted item and last commit to the parser, and
 * builds the three Thread objects without starting them. collect then starts the threads if
 * initialization succeeded and joins all three. Each stage loop checks the inherited cancel flag,
 * and each stage can instead hand control to the worker's own loop when its continuous flag is
 * set.
 */
package zalmerio.eye.data.store.collection;

import com.zalmerio.logcollection.data.DataPacket;

import java.util.List;

import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.collection.core.StoreCollectionBlockingQueue;
import zalmerio.eye.data.store.data.Persistable;
import zalmerio.eye.logcollection.data.DataSourceResultDataPacket;

public class IndependentStoreCollectionAdapter extends StoreCollectionAdapter {
  
  /**
   * Shared between the reader thread, which pushes into it, and the parser, which receives it in
   * initWorkers.
   */
  protected StoreCollectionBlockingQueue packetsWrapperQueue;
  
  /**
   * Shared between the parser thread, which pushes into it, and the writer, which receives it in
   * initWorkers.
   */
  protected StoreCollectionBlockingQueue logRecordPersistenciesQueue;
  
  protected Thread readerThread;
  
  protected Thread parserThread;
  
  protected Thread writerThread;
  
  @Override
  protected boolean initWorkingThreads() {
    return initWorkers();
  }
  
  @Override
  public boolean initWorkers()
  {
    // packets queue
    packetsWrapperQueue = new StoreCollectionBlockingQueue(MAX_DS_RESULTS_QUEUE_SIZE);
    
    // init reader and parser queue 
    reader.setDsResultsQueue(packetsWrapperQueue);
    // Reader and parser get the same queue object, which is what links the first two stages.
    parser.setDsResultsQueue(packetsWrapperQueue);
    
    // log record persistencies queue
    logRecordPersistenciesQueue = new StoreCollectionBlockingQueue(MAX_LOG_RECORDS_PERSISTENCIES_QUEUE_SIZE);
    
    // Both queues already exist before this block, so the threads built inside it can only see
    // wired queues.
    try {
    
      // get last persistable (and log record) that was saved to the temp file log 
      Persistable lastPersistable = writer.getLastPersistableFromTempFile();
      
      DataCommit lastDataCommit = writer.getLastDataCommit();

      // init queue init
      parser.setLogRecordPersistencisQueue(logRecordPersistenciesQueue);
      // The parser's output queue is set before initQueue, and initQueue receives the writer's
      // last persisted item and last commit read just above.
      parser.initQueue(lastPersistable, lastDataCommit);
      
      // queue init
      writer.setLogRecordPersistenciesQueue(logRecordPersistenciesQueue);
      
      // init threads
      initReaderThread();
      // These only construct the threads; collect starts them.
      initParserThread();
      initWriterThread();
    
    } catch(Exception e) {
      log.error("Failed to init workers for store collection adapter " + getId(), e);
      // Any exception from the writer lookups, parser setup or thread construction makes
      // initWorkers return false; the queues assigned above stay in place.
      return false;
    }
    
    return true;
  }
  
  // init reader
  boolean readContinuously = false;
  
  protected void initReaderThread()
  {
    readerThread = new Thread()
    {
      @Override
      public void run()
      {
        // One-shot mode pulls batches here; otherwise reader.collect runs the reader's own loop
        // and nothing below applies.
        if (!readContinuously)
        {
          StoreDataSourceReaderRequest readerRequest = new StoreDataSourceReaderRequest();
          
          StoreDataSourceReaderResponse readerResponse = null;
          
          try
          {
            // Initialize collection
            readerResponse = reader.initCollection();
            // This return sits inside the outer try, so finalizeCollection in the finally block
            // still runs when nothing is collected or init fails.
            if (!readerResponse.isOk() || readerResponse.isNothingToCollect())
              return;
  
            try
            {
              // Read source wrappers one by one while there are more and stop was not
              // requested and
              // currently initialized without errors
              List<DataPacketsWrapper> wrappers = null;
  
              DataPacketsWrapper wrapper = null;
  
              // The first batch is fetched before the loop so the loop condition can test it.
              readerResponse = reader.nextWrapper(readerRequest);
              
              // Stops on cancel, on a null response or once the reader reports it has finished
              // collecting.
              while (!cancel && readerResponse != null && !readerResponse.isFinishedCollecting())
              {
  
                wrappers = readerResponse.getDataPacketsWrappers();
  
                if (wrappers != null)
                {
                  for (int i = 0; i < wrappers.size(); i++)
                  {
                    wrapper = wrappers.get(i);
                    printFirstDataPacket(wrapper);
                    packetsWrapperQueue.push(wrapper);
                  }
                }
                
                readerResponse = reader.nextWrapper(readerRequest);
              }
  
              // The response that ended the loop has not been pushed yet, whether the loop ended
              // by finishing or by cancel, so its wrappers are pushed here.
              wrappers = readerResponse.getDataPacketsWrappers();
              
              if (wrappers != null)
              {
                for (int i = 0; i < wrappers.size(); i++)
                {
                  wrapper = wrappers.get(i);
                  printFirstDataPacket(wrapper);
                  packetsWrapperQueue.push(wrapper);
                }
              }
            }
            catch (Exception e)
            {
              // Reading errors are logged and not rethrown; the outer finally still calls
              // finalizeCollection.
              log.error("Failed to collect data of " + lbmId + " to store", e);
            }
          }
          finally
          {
            // Cleaning up
            readerResponse = reader.finalizeCollection();
          }
        }
        else
        {
          reader.collect();
        }
      }
    };
  }
  
  /**
   * Diagnostic only: it looks at the first packet alone and, when print is on, shows its data
   * source result value or a no-data message.
   */
  protected void printFirstDataPacket(DataPacketsWrapper wrapper)
  {
    if(wrapper.getSize() > 0)
    {
      DataPacket dp = wrapper.getDataPacket(0);
      if(dp instanceof DataSourceResultDataPacket)
      {
        DataSourceResultDataPacket dataSourceResultDataPacket = (DataSourceResultDataPacket)dp;
        LogDataSourceResult dsResult = dataSourceResultDataPacket.getDataSourceResult();
        String dsStringValue = (String)dsResult.getValue();
        if(print) System.out.print("Pushing data packets wrapper with first data " + dsStringValue);
        // Returning here keeps the no-data message from also printing for a packet that was shown.
        return;
      }
    }
    if(print) System.out.println("No data from wrapper");
  }
  
  // init the parser
  boolean parseContinuously = false;

  protected void initParserThread()
  {
    // PARSER LOOP
    parserThread = new Thread()
    {
      @Override
      public void run()
      {
        // One-shot mode polls the parser here; otherwise parser.run drives parsing itself.
        if (!parseContinuously)
        {
  
          boolean parserComplete = false;
  
          DataSourceResultsParserRequest parserRequest = new DataSourceResultsParserRequest();
          
          DataSourceResultsParserResponse parserResponse = null;
          
          List<LogRecordPersistenciesWrapper> wrappers = null;
          
          LogRecordPersistenciesWrapper wrapper = null;
          
          
          // 1. while (!end && there are more)
          while (!cancel && !parserComplete)
          {
  
            // 1. parsing data
            parserResponse = parser.nextWrapper(parserRequest);
  
            // A null response ends the parser thread at once, without pushing anything further.
            if (parserResponse == null)
            {
              return;
            }
  
            // While the parser has no input, the thread sleeps 100 ms and polls again; an
            // interrupt is ignored and the loop simply continues.
            if (parserResponse.isWaitingForDataToParse())
            {
              try
              {
                if (print) System.out.println("Parser thread waiting for 100 ms");
                Thread.sleep(100);
              }
              catch (InterruptedException e)
              {
              }
            }
            else
            {
              // Every wrapper in the batch is pushed, including the one that marks completion.
              wrappers = parserResponse.getLogRecordPersistenciesWrappers();
              if (wrappers != null)
              {
                if (print) System.out.println("Number of LogRecordPersistenciesWrapper = " + wrappers.size());
                for (int i = 0; i < wrappers.size(); i++)
                {
                  wrapper = wrappers.get(i);
                  
                  // Only complete-ok or complete-with-errors end the loop, and only after the rest
                  // of this batch is pushed; stopped or failed wrappers are passed on and parsing
                  // continues.
                  if (wrapper.isParserComplete())
                  {
                    parserComplete = true;
                  }
  
                  // push the persistencies and record to writing queue
                  logRecordPersistenciesQueue.push(wrapper);
                }
              }
            }
          }
        }
        else
        {
          parser.run();
        }
      }
    };
  }
  
  // init the writer
  boolean writeContinuously = false;

  protected void initWriterThread()
  {
    // WRITER LOOP
    writerThread = new Thread()
    {
      @Override
      public void run()
      {
        try
        {
          // One-shot mode calls write repeatedly here; otherwise writer.run runs the writer's own
          // loop.
          if (!writeContinuously)
          {
  
            boolean writerComplete = false;
  
            StoreCollectionWriterRequest writeRequest = new StoreCollectionWriterRequest();
  
            StoreCollectionWriterResponse writeResponse = null;
  
            // 1. while (!end && there are more)
            while (!cancel && !writerComplete)
            {
              // write persistencies and log records to store
              writeResponse = writer.write(writeRequest);
  
              // The loop ends on cancel, on a null response or when the writer reports finished
              // writing.
              if (writeResponse == null || writeResponse.isFinishedWriting())
              {
                break;
              }
            }
          }
          else
          {
            writer.run();
          }
        
        }
        catch (Exception e)
        {
          log.error("Failure in collection writer thread", e);
          // A write failure stops every stage through stopAll, and the finally block below still
          // commits.
          stopAll();
        }
        finally
        {
          // write state
          try
          {
            // Commit runs after normal completion, after a failure and after writer.run returns; a
            // commit error is only logged.
            writer.commit();
          }
          catch (Exception e)
          {
            log.error("Failed to commit store data writing of log " + lbmId, e);
          }
        }
      }
    };
  }

  @Override
  public void collect() {
    
    long start = System.currentTimeMillis();
    
    // 1: start
    if (initSuccessfully) {

      // Threads start only when initialization succeeded; the joins below still run either way.
      readerThread.start();
      parserThread.start();
      writerThread.start();
    }

    try {
      // 2: wait for them to complete
      readerThread.join();
      // Joins in order reader, parser, writer, so collect returns only after all three end; an
      // exception is logged and any remaining joins are skipped.
      parserThread.join();
      writerThread.join();
      
    } catch (Exception e) {
      log.error("Failed to wait for store collection adapter worker threads", e);
    }
    
    // Elapsed milliseconds from the start of collect to the end of the joins.
    long end = System.currentTimeMillis();

    if (print)
      System.out.println("Total time to collect data: " + (end - start));
  }
  
}
