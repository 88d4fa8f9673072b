/*
 * Fans collected log data out to a separate store writer per listener, while the parent log keeps
 * a store of its own so it can later be loaded from disk like a regular log.
 * pushLogRecordPersistenciesWrapper merges the latest source references from a listener wrapper,
 * registers any new adapters by listener name, then routes each per-listener wrapper to the writer
 * of the adapter with that name. write passes a request to the writers of adapters not being
 * removed, folds their consumed and new-data flags into this writer's state, and triggers an
 * interval commit once COMMIT_INTERVAL has elapsed. commit0 commits the listener writers, gathers
 * their stats and extra data, then commits the parent store with the merged source reference and
 * clears old listener files.
 */
package zalmerio.eye.data.store.collection.listeners;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.DashboardAdminHelper;
import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.data.consumers.DataConsumerHelper;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.MappedMultiDataReference;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.source.meta.MultiDataSourceMetaData;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.DataCommitFilter;
import zalmerio.eye.data.store.collection.LogRecordPersistenciesWrapper;
import zalmerio.eye.data.store.collection.StoreCollectionAdapter;
import zalmerio.eye.data.store.collection.StoreCollectionWriter;
import zalmerio.eye.data.store.collection.StoreCollectionWriterRequest;
import zalmerio.eye.data.store.collection.StoreCollectionWriterResponse;
import zalmerio.eye.data.store.collection.StroeCollectionWriterStats;
import zalmerio.eye.data.store.log.LogDataHandler;
import zalmerio.eye.data.store.log.LogDataInfo;
import zalmerio.eye.data.store.log.LogFileDataCommit;
import zalmerio.eye.data.store.log.LogFileDataInfo;
import zalmerio.eye.media.listeners.ListenerAccountLogInfo;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.media.listeners.ListenersManagerHelper;
import zalmerio.eye.performance.PerformanceValidationManager;
import zalmerio.eye.performance.PerformanceValidationRequest;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * This writer is using log store collection writer in order to persist data to disk, but also deferring some of the
 * work to listeners log.
 * We create a store for this log, with the intention that this log can be later on loaded from disk like regular log
 * we also create a store for each listener linked to this log 
 * 
 *
 */
public class ListenerStoreCollectionWriter extends StoreCollectionWriter
{
 
  /**
   * When true, extra diagnostic lines are logged for last-commit lookups and for completion with
   * parser errors.
   */
  protected boolean writeToDebugLog = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("collection.writeToDebugLog", false);
    
  /**
   * Read once per instance from configuration, defaulting to 610000 ms; a value of -1 turns off
   * the interval commit in write.
   */
  protected long COMMIT_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("data.store.listener.commitInterval", 610000L); //interval (ms) at which the log store is actually committed
  
  /**
   * Passed to ListenersManagerHelper.removeOldListenerFiles after a successful parent commit.
   */
  protected String listenerAccountInfoId; 
  
  //keyed by listener name
  protected HashMap<String, StoreCollectionAdapter> adapters;
  
  /**
   * Single-source reference and metadata taken from the latest wrapper; commit0 falls back to this
   * pair only when either multi-source field is still null.
   */
  protected DataReference lastDataRef = null;
  protected DataSourceMetaData lastMetaData = null;
  /**
   * Accumulated multi-source reference and metadata, seeded from the last stored commit or from
   * the first wrapper that carries them, then merged in place with each later wrapper.
   */
  protected MappedMultiDataReference lastMultiDataRef = null;
  protected MultiDataSourceMetaData lastMultiMetaData = null;
  
  
  /**
   * Captured in createLogDataHandler; it supplies job user, level and priority for queued consumer
   * jobs, and runDataConsumers does nothing while it is null.
   */
  protected LogDataHandler logDataHandler = null;
  protected ComputationQuery computationQuery = null;
  
  /**
   * -1 means no write has stamped it yet; the first write that has not consumed all data stamps
   * the current time, so the first interval commit comes one full interval after that write.
   */
  protected long lastCommitTime = -1;
  
  
  public ListenerStoreCollectionWriter(String listenerAccountInfoId)
  {
    this.listenerAccountInfoId = listenerAccountInfoId;
  }
  
  /**
   * The adapter map is created only after the parent init succeeds, and direct writes on the
   * parent log file writer are switched off, so record data goes through the listener writers
   * while the parent store only receives commits.
   */
  @Override
  public boolean init()
  {
    boolean initOk = super.init();
    
    if(initOk)
    {
      adapters = new HashMap<String, StoreCollectionAdapter>();
      if(logFileWriter != null)
      {
        logFileWriter.setAllowWrite(false);
      }
    }
    
    return initOk;
  }
 
  
  /**
   * Besides returning the parent's last commit, seeds lastMultiDataRef and lastMultiMetaData from
   * it when they are multi-source types, so later wrappers merge into the stored state instead of
   * starting from nothing; single-source values are not kept here.
   */
  @Override
  public DataCommit getLastDataCommit(DataCommitFilter dataCommitFilter)
  {
   DataCommit dataCommit = super.getLastDataCommit(dataCommitFilter);
   
   if(dataCommit instanceof LogFileDataCommit)
   {
     LogFileDataCommit logFileDataCommit = (LogFileDataCommit) dataCommit;
    
     
     DataReference dataRef = logFileDataCommit.getSourceDataRef();
     
     DataSourceMetaData metaData = logFileDataCommit.getSourceMetaData();
     if(dataRef instanceof MappedMultiDataReference)
     {
       MappedMultiDataReference mmdr = (MappedMultiDataReference) dataRef;
       lastMultiDataRef = mmdr;
       
     }
     
     if(metaData instanceof MultiDataSourceMetaData)
     {
       MultiDataSourceMetaData multiDsmd = (MultiDataSourceMetaData) metaData;
       lastMultiMetaData = multiDsmd;
     }
     
     if(writeToDebugLog)
     {
       log.error("getLastDataCommit for log " + lbmId +  " , " + dataRef +  " , " + metaData);
     }
   }
   
   return dataCommit;
  }
  
  /**
   * Only ListenerLogRecordPersistenciesWrapper instances are handled; any other wrapper type is
   * silently ignored. New adapters are registered before routing so that a listener introduced by
   * this same wrapper already has a writer to receive its records.
   */
  @Override
  public synchronized void pushLogRecordPersistenciesWrapper(LogRecordPersistenciesWrapper logRecordPersistenciesWrapper)
  {
   if(logRecordPersistenciesWrapper instanceof ListenerLogRecordPersistenciesWrapper)
   {
     ListenerLogRecordPersistenciesWrapper listenerLogRecordPersistenciesWrapper = (ListenerLogRecordPersistenciesWrapper) logRecordPersistenciesWrapper;
   
     updateFromWrapper(listenerLogRecordPersistenciesWrapper);
     
     HashMap<String, StoreCollectionAdapter> newAdapters = listenerLogRecordPersistenciesWrapper.getNewAdapters();
     if(newAdapters  != null)
     {
       // putAll overwrites by key, so a new adapter with an existing listener name replaces the
       // earlier one.
       adapters.putAll(newAdapters); 
     }
     
     HashMap<String, LogRecordPersistenciesWrapper> wrappers = listenerLogRecordPersistenciesWrapper.getWrappers();
     
     Iterator<Entry<String, LogRecordPersistenciesWrapper>>it = wrappers.entrySet().iterator();
     Entry<String, LogRecordPersistenciesWrapper> entry = null;
     String listenerName = null;
     LogRecordPersistenciesWrapper listenerWrapper = null;
     StoreCollectionWriter listenerWriter = null;
     while(it.hasNext())
     {
       entry = it.next();
       listenerName = entry.getKey();
       listenerWrapper = entry.getValue();
      // Wrappers are matched to adapters by listener name; a null writer just skips that
      // listener's records.
      listenerWriter = adapters.get(listenerName).getWriter();
       if(listenerWriter != null)
       {
         listenerWriter.pushLogRecordPersistenciesWrapper(listenerWrapper);
       }
     }
   }
  }

  /**
   * Single references are replaced outright, even with null, while multi references are merged:
   * the first non-null value is adopted as is and later ones are merged into it with the true
   * flag, so the held object grows across calls. A null multi value in the wrapper leaves the
   * field unchanged.
   */
  protected void updateFromWrapper(ListenerLogRecordPersistenciesWrapper listenerLogRecordPersistenciesWrapper)
   {
    setLastDataRef(listenerLogRecordPersistenciesWrapper.getLastDataRef());
    setLastMetaData(listenerLogRecordPersistenciesWrapper.getLastMetaData());
    
    MappedMultiDataReference wrapperLastMultiDataRef = listenerLogRecordPersistenciesWrapper.getLastMultiDataRef();
    MultiDataSourceMetaData wrapperLastMultiMetaData = listenerLogRecordPersistenciesWrapper.getLastMultiMetaData();
    
    if(wrapperLastMultiDataRef != null)
    {
      if(lastMultiDataRef == null)
      {
        lastMultiDataRef = wrapperLastMultiDataRef;
      }
      else
      {
        lastMultiDataRef.merge(wrapperLastMultiDataRef, true);
      }
    }
    
    if(wrapperLastMultiMetaData != null)
    {
      if(lastMultiMetaData == null)
      {
        lastMultiMetaData = wrapperLastMultiMetaData;
      }
      else
      {
        lastMultiMetaData.merge(wrapperLastMultiMetaData, true);
      }
    }
    
  }
  
  
  /**
   * Passes the write request to each listener's writer so each writes to its own store, and commits periodically
   */
  @Override
  public StoreCollectionWriterResponse write(StoreCollectionWriterRequest writeRequest) throws Exception
  {
    // The performance unit is created once per writer and reused; every return path of this method
    // stops it after the start below.
    if(performanceValidationUnit == null)
    {
      PerformanceValidationRequest performanceValidationRequest = PerformanceValidationManager.getInstance().createPerformanceValidationRequest("dataStoreCollection", "writeData", "Log", lbmId, lbmName, "performance.validation.dataStoreCollection.writeData", -1L);
      performanceValidationUnit = PerformanceValidationManager.getInstance().createPerformanceValidationUnit(performanceValidationRequest);
    }
    
    performanceValidationUnit.start();
    
    StoreCollectionWriterResponse response = new StoreCollectionWriterResponse();
    response.setWriting();
    
    StoreCollectionWriter listenerWriter = null;
    
    Iterator<Entry<String, StoreCollectionAdapter>> it = adapters.entrySet().iterator();
    
    // With no adapters the cancel flag is set, so the loop is skipped and the response is finished
    // at once, or marked as an error if the parser reported errors.
    if(adapters == null || adapters.size() == 0)
    {
      cancel = true;
    }
    Entry<String, StoreCollectionAdapter> entry = null;
    String logId = null;
    StringBuilder errorBuilder = new StringBuilder();
    LogsManager logsMgr = LogsManager.getInstance();
    LogInfo logInfo = null;
    StoreCollectionAdapter adapter = null;
    
    // removedOnly stays true until an adapter that is not being removed is seen; with hasRemoved
    // it detects a collection whose adapters are all being removed. Example: two adapters, both
    // removed, give removedOnly true and hasRemoved true, so all data is marked consumed and new
    // data is flagged after the loop.
    boolean removedOnly = true;
    boolean hasRemoved = false;
    boolean foundLog = false;
    while(!cancel && it.hasNext())
    {
      entry = it.next();
      adapter = entry.getValue();
      if(adapter.isRemoved())
      {
        //adapter is being removed, skip it
        hasRemoved = true;
        continue;
      }
      
      removedOnly = false;
      
      listenerWriter = adapter.getWriter();
      
      logId = listenerWriter.getLbmId();
      // The log is looked up in LogsManager first, then as a dynamic log through SiteManagment,
      // where an exception counts as not found. A missing log adds a message and skips that
      // writer, but the remaining adapters still write.
      if(logId != null && logId.length() > 0)
      {
        //check that super log still exists
        logInfo = logsMgr.getLogInfo(logId);
        if(logInfo == null)
        {
          //check if its a dynamic log
          foundLog = false; 
          try
          {
            foundLog = SiteManagment.getInstance().getLogBrowserManager(logId, true, false) != null;
          }
          catch (Exception e)
          {
            //ignore log was not found
          }
          if(!foundLog)
          {
            errorBuilder.append("No log was found during listener writeing collection for log id " + logId + ".This process will stop and will recreate again");
            continue;
          }
        }
      }
      
      // After an error response only the dynamic-log lookup is repeated; an error while the log
      // still exists adds nothing to errorBuilder, so the overall response is not turned into an
      // error for it.
      StoreCollectionWriterResponse res = listenerWriter.write(writeRequest);
      if(res.isError())
      {
        logId = listenerWriter.getLbmId();
        if(logId != null && logId.length() > 0)
        {
          //check that super log still exists
          
          foundLog = false; 
          try
          {
            foundLog = SiteManagment.getInstance().getLogBrowserManager(logId, true, false) != null;
          }
          catch (Exception e)
          {
            //ignore log was not found
          }
          if(!foundLog)
          {
            errorBuilder.append("No log was found during listener writeing collection for log id " + logId + ".This process will stop and will recreate again");
          }
        } 
      }
      
      // One listener reporting all data consumed is enough to mark the whole collection consumed,
      // while new data is OR-ed across listeners.
      if(listenerWriter.isAllDataConsumed())
      {
       allDataConsumed = true;
      }
      
      if(!isHasNewData() && listenerWriter.isHasNewData())
      {
        setHasNewData(true);
      }
    }
    
    if(removedOnly && hasRemoved)
    {
      allDataConsumed = true;
      setHasNewData(true);
    }
    

    // Any missing-log message makes the whole response an error and returns before completion
    // handling and the interval commit.
    if(errorBuilder.length() > 0)
    {
      response.setError(errorBuilder.toString());
      log.error("Failed to write data from the following reason " + errorBuilder.toString());
      performanceValidationUnit.stop();
      return response;
    }
    
    // Completion sets completed in both branches; parser errors only change the response from
    // finished to an error.
    if(allDataConsumed || cancel)
    {
      if(parserCompleteWithErrors)
      {
        response.setError("Parsed completed with errors");
        if(writeToDebugLog)
        {
          log.warn("Parsed completed with errors for log " + lbmId);
        }
      }
      else
      {
        response.setFinishedWriting();
      }
      completed = true;
      
      if(print)
      {
        System.out.println("Finished writing " + lbmName + " (" + lbmId + ")");
      }
    }
    
    performanceValidationUnit.stop();
    
    // The interval commit runs only while data remains and collection jobs may run. Example: with
    // the default 610000 ms, a write 700000 ms after the stamp commits and restamps, while one at
    // 600000 ms does not.
    if(allDataConsumed == false)
    {
      if(lastCommitTime == -1)
      {
        lastCommitTime = System.currentTimeMillis();
      }
      
      long commitInterval = COMMIT_INTERVAL;
    
      boolean doCommit = Configuration.canRunCollectionJobs() && commitInterval != -1 && lastCommitTime != -1 && (System.currentTimeMillis() - lastCommitTime) >=commitInterval;
    
      if(doCommit)
      {
        lastCommitTime = System.currentTimeMillis();
        this.commit0(true);
      }
    }
    
    return response;
  }
  
  /**
   * A full commit, which goes through the parent's commit rather than the log file writer's
   * interval commit.
   */
  @Override
  public boolean commit() throws Exception
  {
    
    return commit0(false);
  }
  
  
  
  /**
   * Removed adapters are skipped. A writer flagged to ignore empty commits is not committed, yet
   * its last commit, stats and extra data are still collected and no consumer jobs are queued for
   * it. A failed commit or an unloadable last commit stops the loop and fails the whole commit, so
   * the parent store is not committed, while listeners handled earlier in the loop stay committed.
   */
  public boolean commit0(boolean isInterval) throws Exception
  {
    Iterator<StoreCollectionAdapter> it = adapters.values().iterator();
    
    boolean commitOk = true;
    
    StoreCollectionWriter listenerWriter = null;
    
    LogFileDataCommit lastDataCommit = new LogFileDataCommit();
    
    StoreCollectionCommitListenerExtraData listenerExtraData = null;
  
    StoreCollectionCommitMultiListenersExtraData extraData = null;
    StoreCollectionAdapter adapter = null;
    
    DataCommit dataCommit = null;
    String commitId = null;
    
    StroeCollectionWriterStats listenerWriterStats = null;
    
    String listenerLbmId = null;
    boolean ignoreCommit = false;
    
    while(it.hasNext())
    {
      adapter = it.next();
      if(adapter.isRemoved())
      {
        continue;
      }
      
      listenerWriter = adapter.getWriter();
    
      ignoreCommit = listenerWriter.isIgnoreEmptyCommit();
    
      if(ignoreCommit || listenerWriter.commit())
      {
        dataCommit = listenerWriter.getLastDataCommit();
        if(dataCommit != null)
        {
          commitId = String.valueOf(dataCommit.getCommitId());
          
          try
          {
            // Reloading the commit by id checks that it can be read back from the store; a null
            // result or an exception counts as a failed commit.
            dataCommit = listenerWriter.loadDataCommit(commitId);
            
            if(dataCommit == null)
            {
              log.error("Failed to load commit " + commitId + " of log " + listenerWriter.getLbmId(), new Exception());
              commitOk = false;
              break;
            }
            
            //we do it at the commit stage
            listenerWriter.getLastPersistableFromTempFile();
          }
          catch (Exception e)
          {
            log.error("Failed to load data commit " + commitId + " of log " + listenerWriter.getLbmId(), e);
            commitOk = false;
            break;
          }
        }
        // Listener stats are added into this writer's stats, which are created on first use.
        listenerWriterStats = listenerWriter.getStats();
        if(listenerWriterStats != null)
        {
          if(stats == null)
          {
            stats = new StroeCollectionWriterStats();
          }  
          
          stats.updateWithWriterStats(listenerWriterStats);
        }
        
        listenerLbmId =  listenerWriter.getLbmId();
        
        
        Serializable sourceExtraData = listenerWriter.getSourceExtraData();
        if(sourceExtraData instanceof StoreCollectionCommitListenerExtraData)
        {
          listenerExtraData = (StoreCollectionCommitListenerExtraData) sourceExtraData;
          // A clone of each listener's extra data is stored. The multi-listener container is
          // created for the first listener that has extra data, flagged as needing forced
          // collection, and keyed by listener log id, so a later listener with the same id
          // replaces the earlier entry.
          listenerExtraData = (StoreCollectionCommitListenerExtraData) listenerExtraData.clone();    
          if(extraData == null)
          {
            extraData = new StoreCollectionCommitMultiListenersExtraData();
            extraData.setForceCollectionNeeded(true);
          }
          extraData.addListenerLogExtraDataMap(listenerLbmId, listenerExtraData);
        }
        
        if(ignoreCommit == false)
        {
          runDataConsumers(listenerLbmId);
        }
      }
      else
      {
        log.error("Failed to save commit of " + listenerWriter.getLbmId(), new Exception());
        commitOk = false;
        break;
      }
    }
  
    // The last commit time is stamped whether or not the listener commits succeeded.
    if(this.stats != null)
    {
      this.stats.setLastCommitTime(System.currentTimeMillis());
    }
    
    boolean result;
    if(commitOk && lastDataCommit != null)
    {
      // extraData stays null when no listener supplied extra data, so the parent commit then
      // carries null source extra data.
      this.setSourceExtraData(extraData);
      
      // The merged multi-source pair is used only when both fields are set; otherwise the
      // single-source pair from the latest wrapper is written.
      if(lastMultiDataRef != null && lastMultiMetaData  != null)
      {
        lastDataCommit.setSourceDataRef(lastMultiDataRef);
        lastDataCommit.setSourceMetaData(lastMultiMetaData);
      }
      else
      {
        lastDataCommit.setSourceDataRef(lastDataRef);
        lastDataCommit.setSourceMetaData(lastMetaData);
      }
      
      lastDataCommit.setDataInfo(new LogFileDataInfo());
      LogDataInfo logDataInfo = new LogDataInfo(this.lbmId);
      lastDataCommit.setLogDataInfo(logDataInfo);
      logFileWriter.setLastDataCommit(lastDataCommit);
      logFileWriter.setSourceExtraData(this.getSourceExtraData());
      
      // An interval commit goes straight to the log file writer's commit(true); a full commit goes
      // through the parent class.
      result = logFileWriter == null || !isInterval ? super.commit() : logFileWriter.commit(true);
      if(result)
      {
        if(lastDataCommit instanceof LogFileDataCommit)
        {
          LogFileDataCommit logFileDataCommit = lastDataCommit;
          
          DataSourceMetaData sourceMetaData = logFileDataCommit.getSourceMetaData();
          
          // path stays null when no listener account info is registered for this log id.
          String path = null;
          ListenerAccountLogInfo logInfo =  ListenersManager.getInstance().getListenerAccountLogInfoFromLbmId(this.lbmId);
          if(logInfo != null && logInfo.getPath() != null)
          {
            path = logInfo.getPath();  
          }
          
          if(sourceMetaData instanceof MultiDataSourceMetaData)
          {
            MultiDataSourceMetaData multiDataSourceMetaData = (MultiDataSourceMetaData) sourceMetaData;
            HashMap<String, String> dsNames = multiDataSourceMetaData.getDsNames();
            if(dsNames != null && dsNames.size() > 0)
            {
              Iterator<Entry<String, String>> itDsNames = dsNames.entrySet().iterator();
              Entry<String, String> entry = null;
              String sourceKey = null;
              String dsName = null;
              while(itDsNames.hasNext())
              {
                entry = itDsNames.next();
                sourceKey = entry.getKey();
                dsName = entry.getValue();
                // Only the last data source name updates the last removal time; the multi-source
                // case passes allDataConsumed through, while the single-source case always passes
                // false.
                boolean updateLastRemovalTime = !itDsNames.hasNext();
                ListenersManagerHelper.removeOldListenerFiles(listenerAccountInfoId, dsName, sourceKey, updateLastRemovalTime, allDataConsumed, path);
              }
            }
          }
          else if(sourceMetaData != null)
          {
            String dsName = sourceMetaData.getDsName();
            if(dsName != null)
            {
              ListenersManagerHelper.removeOldListenerFiles(listenerAccountInfoId, dsName, null, true, false, path);
            }
          }
          
          
          // Refreshes a "commit" marker file in the listener's backup directory only when that
          // directory exists: an existing marker is deleted and, after a 5 ms pause, a new empty
          // one is created. Environment variables in the path are expanded first.
          ListenerAccountLogInfo listenerAccountLogInfo = ListenersManager.getInstance().getListenerAccountLogInfoFromLbmId(this.lbmId);
          if(listenerAccountLogInfo!= null)
          {
            File f = new File(ZalmerioUtil.replaceWithEnvVariables(listenerAccountLogInfo.getPath()) + "/backup");
           
            if(f.exists())
            {
              f = new File(f, "commit");
              if(f.exists())
              {
                f.delete();
                
                Thread.sleep(5);
              }
              f.createNewFile();
            }
            
          }
          
          
          
        }
      }
      else
      {
        // A failed parent commit makes this method return false even though the listener commits
        // already went through.
        log.warn("Listener failed to commit for log " + this.lbmId);
      }
    }
    else
    {
      log.warn("commit is not ok for log " + lbmId + " , " + lastDataCommit);
      result = false; 
    }
    
    return result;
  }
  
  
  /**
   * Keeps the handler the parent creates so runDataConsumers can read job user, level and priority
   * from it.
   */
  @Override
  protected LogDataHandler createLogDataHandler()
  {
    LogDataHandler logDataHandler = super.createLogDataHandler();
         
    this.logDataHandler = logDataHandler;
    return logDataHandler;
  }
  
  /**
   * Queues indexing, dashboard and data-consumer jobs for a listener log according to its LogInfo
   * flags, each tagged with that log's last stored commit id; an unknown log id queues nothing.
   */
  protected void runDataConsumers(String listenerLbmId)
  {
    if(logDataHandler != null)
    {
      LogInfo logInfo = LogsManager.getInstance().getLogInfo(listenerLbmId);
      if(logInfo != null)
      {
        boolean runIndexing = logInfo.isUseIndexing();
        if(runIndexing)
        {
          DefaultIndexingHelper.addIndexingJob(listenerLbmId, logDataHandler.getJobUser(), logDataHandler.getJobLevel(), logDataHandler.getJobPriority(), logInfo.getStoreLastCommitId());
        }
        
        boolean runAnalytics = logInfo.isUseAnalytics();
        if(runAnalytics)
        {
          DashboardAdminHelper.addDashboardJob(listenerLbmId, LogDataHandler.COMPUTATION_QUERY, logDataHandler.getJobUser(), logDataHandler.getJobLevel(), logDataHandler.getJobPriority(), logInfo.getStoreLastCommitId());
        }
        
        boolean dataConsumer = logInfo.isUseDataConsumer();
        if(dataConsumer)
        {
          DataConsumerHelper.addDataConsumerJob(null, listenerLbmId, logDataHandler.getJobUser(), logDataHandler.getJobLevel(), logDataHandler.getJobPriority(), logInfo.getStoreLastCommitId());
        }
      }
    }
  }
  
  /**
   * The parent store is closed first, then every adapter, including those marked as removed.
   */
  @Override
  public void close()
  {
    super.close();
    
    if(adapters != null)
    {
      Iterator<StoreCollectionAdapter> it = adapters.values().iterator();
      StoreCollectionAdapter listenerAdapter = null;
      
      while(it.hasNext())
      {
        listenerAdapter = it.next();
        listenerAdapter.close();
      }
    }
  }

  public DataReference getLastDataRef()
  {
    return lastDataRef;
  }

  public void setLastDataRef(DataReference lastDataRef)
  {
    this.lastDataRef = lastDataRef;
  }

  public DataSourceMetaData getLastMetaData()
  {
    return lastMetaData;
  }

  public void setLastMetaData(DataSourceMetaData lastMetaData)
  {
    this.lastMetaData = lastMetaData;
  }

  public LogDataHandler getLogDataHandler()
  {
    return logDataHandler;
  }

  public void setLogDataHandler(LogDataHandler logDataHandler)
  {
    this.logDataHandler = logDataHandler;
  }
  
  /**
   * Returns the map's live values view once init has run; before that it falls back to the
   * parent's adapters.
   */
  @Override
  public Collection<StoreCollectionAdapter> getCollectedAdapters()
  {
    if(adapters != null)
    {
      return adapters.values();
    }
    return super.getCollectedAdapters();
  }
}
