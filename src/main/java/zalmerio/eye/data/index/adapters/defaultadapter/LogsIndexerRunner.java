/*
 * Runs manual indexing of a set of logs and deletes log indexes, guarding both with a SearchEngine
 * license check. executeIndexing claims the runner under lock, then builds a queue job either on
 * the calling thread, waiting until the job completes or stops, or on the general cached pool. The
 * runner registers itself as the job's state listener, and stateChanged writes the final status
 * and calls reset, which clears the run state and wakes any waiter. cancel flags the run and stops
 * the adapter, thread utilization and job, and isCancelStuck reports a cancel still pending after
 * a minute.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.IndexingPath;
import zalmerio.eye.data.index.IndexingRequest;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.ZalmeRioIndexingMultiJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioJobStateEvent;
import zalmerio.eye.jobs.core.ZalmeRioJobStateListener;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobStatus;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.resource.ThreadsUtilization;

public class LogsIndexerRunner implements ZalmeRioJobStateListener
{
    protected transient Logger log = Logger.getLogger(getClass());
    protected IndexAdapter indexer;
    /**
     * Ids of the current run; set when a run is claimed and nulled by reset.
     */
    protected String[] logsIds;
    /**
     * Replaced by a ZalmeRioQueueJobStatus in init; getStatus only hands it out while a run is
     * active.
     */
    protected JobStatus status;
    /**
     * The claim flag: executeIndexing sets it under lock and refuses a second run while it is
     * true, and only reset clears it.
     */
    protected boolean isRunning = false;
    /**
     * Set by cancel and cleared when a new run is claimed; it selects the canceled wording in
     * status text.
     */
    protected boolean isCancel = false;
    /**
     * Handle of the last task submitted to the pool; reset nulls it.
     */
    protected Future future = null;
    /**
     * Guards the run claim, cancel and reset, and is also the monitor a synchronous
     * executeIndexing waits on.
     */
    protected Object lock = new Object();
    /**
     * When true, indexing and deletes run on the calling thread instead of the pool.
     */
    protected boolean synchronic = false;
    /**
     * Stays -1 when neither cpuLimit property is set; passed to the job builder and to indexing
     * requests.
     */
    protected double cpuLimit = -1;
    ThreadsUtilization threadsUtilization;
    protected boolean multiThreaded = true;
    protected boolean doOptimization = false;
    
    /**
     * Current queue job; reset nulls it, and the synchronous wait loop ends once it is null.
     */
    protected ZalmeRioQueueJob job = null;
    /**
     * Time of the last cancel in milliseconds, or -1 when none is pending; isCancelStuck measures
     * from it.
     */
    protected long lastCancelTimeStamp = -1;

    public LogsIndexerRunner()
    {
        this(SearchEngineManager.getInstance().getDefaultIndexAdapter());
    }

    public LogsIndexerRunner(IndexAdapter indexer)
    {
        this.indexer = indexer;
        init();
    }
    
    
    public void init()
    {
        // This reads into the cpuLimit field, and setCpuLimit can change it later.
        cpuLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("cpuLimit", -1);                
        // The general cpuLimit property wins; the linearRecords one is read only when the first is
        // absent or set to -1.
        if(cpuLimit == -1)
            cpuLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("linearRecords.cpuLimit", -1);
        // A fresh status on each call; executeIndexingJobs also calls init when status is null.
        status = new ZalmeRioQueueJobStatus();
        lastCancelTimeStamp = -1;
    }

    public IndexAdapter getIndexer()
    {
        return indexer;
    }

    public void setIndexer(IndexAdapter indexer)
    {
        this.indexer = indexer;
    }

    public String[] getLogsIds()
    {
        return logsIds;
    }

    public boolean isRunning()
    {
        return isRunning;
    }

    /**
     * Refreshes the text before returning: with a group job the count is its completed jobs,
     * otherwise 1 is shown, e.g. 3 done of 5 ids reads "3/5 logs indexed". Returns null when not
     * running, even though the text was updated.
     */
    public JobStatus getStatus()
    {
        if(status != null && job != null)
        {
        	int indexedLogs = 1;
        	
        	if(job instanceof ZalmeRioQueueGroupJob)
        	{        		
        		ZalmeRioQueueGroupJob groupJob = (ZalmeRioQueueGroupJob)job;
        		indexedLogs = groupJob.getCompletedJobsCount();
        	}
        	
            if(!isCancel)
                status.setCurrentStatus(indexedLogs + "/" + logsIds.length + " logs indexed");
            else
                status.setCurrentStatus(indexedLogs + "/" + logsIds.length + " logs canceled");
        }
        
        if(isRunning())
            return status;
        else
            return null;
    }

    public boolean isSynchronic()
    {
        return synchronic;
    }

    public void setSynchronic(boolean synchronic)
    {
        this.synchronic = synchronic;
    }

    public double getCpuLimit()
    {
        return cpuLimit;
    }

    public void setCpuLimit(double cpuLimit)
    {
        this.cpuLimit = cpuLimit;
    }

    public boolean executeIndexing(String[] logsIds)
    {
        return executeIndexing(logsIds, null, null);
    }

    
    public boolean executeIndexing(final String[] logsIds, final UserContext userContext,
            final String initiator)
    {
        // Without a valid SearchEngine license nothing runs and false is returned.
        if(!(SiteManagment.getInstance().getZalmerioManagment().isComponentLicenseValid("SearchEngine")))
            return false;
    
        // The check and the set of isRunning happen under one lock, so two callers cannot both
        // start a run; the second gets false.
        synchronized(lock)
        {
            if(isRunning)
                return false;
            lastCancelTimeStamp = -1;
            this.logsIds = logsIds;
            isRunning = true;
            isCancel = false;
        }
        // Synchronous mode builds and submits the job here and then blocks until it ends.
        if(isSynchronic())
        {
            executeIndexingJobs();            
            
            // Polls once a second until the job completes or stops, or until reset nulls job;
            // reset's notifyAll cuts a wait short. An interrupt ends the wait early without
            // stopping the job.
            while(job != null)
            {
                ZalmeRioQueueJob tmpJob = job;
                
                if(tmpJob == null || tmpJob.isJobCompleted() || tmpJob.isStopped())
                    break;
                else
                {
                    synchronized(lock)
                    {   
                        try
                        {
                            lock.wait(1000);
                        }
                        catch(InterruptedException  iex)
                        {
                            break;                        
                        }
                    }
                }  
            }        
        }
        else
        {
            // Asynchronous mode returns true at once and builds the job on a pool thread.
            future = Configuration.generalCacheThreadPool.submit(new Runnable()
            {
                public void run()
                {
                    executeIndexingJobs();
                }
            });
        }
        // True means a run was started, not that it finished.
        return true;
    }
    
    
    /**
     * Builds a manual indexing job for all ids and hands it to the jobs manager. Completion
     * arrives later through stateChanged. With no ids it calls reset and returns.
     */
    protected void executeIndexingJobs()
    {        
        if(status == null)
            this.init();
        
        status.reset();
        
        if(logsIds == null || logsIds.length == 0)
        {
            reset();
            return;
        }
        
        String type = "manual";
        
        try
        {                
            ZalmeRioIndexingMultiJobBuilder builder = new ZalmeRioIndexingMultiJobBuilder();
            // useIfIndex is turned off and the type fixed to manual; the ids are passed as a
            // fixed-size list view of the array.
            builder.setUseIfIndex(false);
            builder.setIndexingType(type);
            builder.setCpuLimit(getCpuLimit());            
            builder.setLogIdsCol(Arrays.asList(logsIds));
            
            job = builder.createZalmeRioQueueJob();
           
            if(job != null)
            {
                if(status instanceof ZalmeRioQueueJobStatus)
                    ((ZalmeRioQueueJobStatus)status).setJob(job);
                // The runner listens to the job so that its completion or stop reaches
                // stateChanged, which resets the runner.
                job.addZalmeRioJobStateListener(this);
                ZalmeRioJobsManager.getInstance().addJob(job);
            }
        }        
        catch(Throwable t)
        { 
            // Any failure, an Error included, is logged, the listener is detached if a job was
            // built, and reset frees the runner for another run.
            log.error("Failed to add indexing job for group " + type, t);
            if(job != null)
            {
                try
                {
                    job.removeZalmeRioJobStateListener(this);
                }
                catch (Exception e) {
                }
            }
            reset();
        }      
    }
    
    
    /**
     * Acts only when the event's job has completed or stopped and ignores other state changes. It
     * counts logs as getStatus does, writes the final text, and resets in finally so the runner is
     * freed even if building the text throws.
     */
    public void stateChanged(ZalmeRioJobStateEvent event)
    {
        ZalmeRioQueueJob job = (ZalmeRioQueueJob)event.getSource();        
        
        if(job.isJobCompleted() || job.isStopped())
        {
        	int indexedLogs = 1;
            try
            {	            	
            	if(job instanceof ZalmeRioQueueGroupJob)
            	{
            		ZalmeRioQueueGroupJob groupJob = (ZalmeRioQueueGroupJob)job;
            		indexedLogs = groupJob.getCompletedJobsCount();            		
            	}
                        
                if(status != null && logsIds != null)
                    status.setCurrentStatus((isCancel ? "Indexing was canceled. " : "") + "Finished indexing "
                            + " (" + indexedLogs + "/" + logsIds.length + ") logs successfully");                    
            }
            catch(Throwable t)
            {
                log.error("log indexing runner stateChanged completed ", t);                
            }
            finally
            {
                reset();
            }
            
        }
       
    }

    /**
     * Indexes the ids one by one on the current thread, one log browsing manager at a time; ids
     * without a manager are skipped and logs with indexing turned off are disposed without work.
     * The default adapter is fetched for each log into a local, and the loop stops before the next
     * log once isCancel is set.
     */
    protected void executeLogsIndexing(UserContext userContext, String initiator)
    {
        status.reset();
        int i = 0;
        String currentLbmId = null;
        LinearBrowsingManager lbm = null;
        IndexAdapter indexer = null;

        try
        {
            status.setCurrentStatus("Start indexing " + logsIds.length + " logs");
            SiteManagment mgmt = SiteManagment.getInstance();
            
            for(; !isCancel && i < logsIds.length; i++)
            {
                lbm = mgmt.getLogBrowserManager(logsIds[i]);
                if(lbm == null)
                    continue;
                if(lbm.isUseIndexing())
                {
                    currentLbmId = lbm.getId();
                    lbm.setUsingProxy(false);
                    status.setCurrentStatus("Current Indexing: " + lbm.getName() + " (" + (i + 1) + "/" + logsIds.length + ")");
                    IndexingRequest indReq = new LogIndexingRequest(lbm, false);
                    indReq.setCpuLimit(cpuLimit);
                    indReq.setUserContext(userContext);
                    indReq.setInitiator(initiator);
                    indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter();
                    // Indexes only when the adapter accepts the request; process info is removed
                    // in finally whether index returns or throws.
                    if(indexer.setIndexingRequest(indReq))
                    {
                        try
                        {
                            indexer.addProcessInfo(indReq);
                            indexer.index();
                        }
                        finally
                        {
                            // The adapter is cleared and nulled after every log unless cancel
                            // happened mid-index, so the cancel branch below sees a non-null
                            // indexer only then.
                            indexer.removeProcessInfo();
                            if(!isCancel || indexer.isIndexCompleted())
                            {
                                indexer.clear();
                                indexer = null;
                            }
                        }
                    }
                }
                lbm.dispose();
                lbm = null;
            }

            // A cancel that left the last log half indexed deletes that log's index and drops it
            // from the count: a cancel during the third of five logs ends the loop with i at 3,
            // which becomes 2 and is reported as 2/5.
            if(isCancel)
            {
                if(indexer != null && !indexer.isIndexCompleted())
                {
                    deleteIndex(currentLbmId);

                    if(i > 0)
                        i--;
                }
            }
            status.setCurrentStatus((isCancel ? "Indexing was canceled. " : "") + "Finished indexing "
                    + " (" + i + "/" + logsIds.length + ") logs successfully");
        }
        catch(Exception e)
        {
            // Interrupts get the canceled wording only; other exceptions are also logged with the
            // id of the log being indexed.
            if((e instanceof InterruptedException) == false)
            {
                status.setCurrentStatus((isCancel ? "Indexing has failed. " : "") + "Finished indexing "
                        + " (" + i + "/" + logsIds.length + ") logs successfully");
                log.error("Failed to execute log indexing " + currentLbmId, e);
            }
            else
            {               
                status.setCurrentStatus((isCancel ? "Indexing was canceled. " : "") + "Finished indexing "
                        + " (" + i + "/" + logsIds.length + ") logs successfully");
            }
        }
        finally
        {
            // Cleanup on every exit: dispose a manager still held, clear an adapter still held,
            // and reset the run.
            if(lbm != null)
                lbm.dispose();
            if(indexer != null)
            {
                indexer.clear();
                indexer = null;
            }
            reset();
        }
    }

    public boolean deleteIndexes()
    {
    
        // Refused without a license or in demo mode. Otherwise any run is canceled first, then
        // every index under the main path and each alternate path is deleted, on a pool thread
        // unless synchronous.
        if((!SiteManagment.getInstance().getZalmerioManagment().isComponentLicenseValid("SearchEngine")) || ZalmerioLicenseManager.getInstance().isDemo())
            return false;
        
        if(!isSynchronic())
        {
            future = Configuration.generalCacheThreadPool.submit(new Runnable()
            {
                public void run()
                {                    
                    cancel();
                    deleteLogsIndexes();
                }
            });
        }
        else
        {
            cancel();
            deleteLogsIndexes();
        }
        return true;
    }

    /**
     * Synchronized on this object rather than on lock, so deletes serialize among themselves but
     * not with cancel or reset.
     */
    protected synchronized void deleteLogsIndexes()
    {
        
        SearchEngineConfiguration searchEngineConfig = SearchEngineManager.getInstance().getConfiguration();
        
        File indexDir = new File(searchEngineConfig.getMainIndexingPath());
        deleteLogsIndexes(indexDir);
        
        List indexPaths = searchEngineConfig.getAlternateIndexPaths();
        if(indexPaths != null)
        {
            for(int i = 0; i < indexPaths.size(); i++)
            {
                IndexingPath indexingPath = (IndexingPath)indexPaths.get(i);
                // Alternate paths go through DefaultIndexingHelper.updateIndexPath before use,
                // while the main path is used as configured.
                String path = DefaultIndexingHelper.updateIndexPath(indexingPath.getIndexPath());
                indexDir = new File(path);
                deleteLogsIndexes(indexDir);
            }
        }                
    }
    
    protected synchronized void deleteLogsIndexes(File indexDir)
    {
        // Each subdirectory is taken as one index, identified by its directory name; plain files
        // are skipped, and a missing or unreadable directory yields null and deletes nothing.
        File[] indexDirs = indexDir.listFiles(new FileFilter()
        {
            public boolean accept(File file)
            {
                return file.isDirectory();
            }
        });       
        
        if(indexDirs != null)
        {
            for(int i = 0; i < indexDirs.length; i++)
            {
                File f = indexDirs[i];                
                IndexedObject indObj = new IndexedObject(f.getName());
                indexer.removeIndex(indObj);
            }
        }
    }

    public boolean deleteIndex(final String logId)
    {
        // Same license and demo gate as deleteIndexes; it removes one log's index, asynchronously
        // unless synchronous, and does not cancel a running job.
        if((!SiteManagment.getInstance().getZalmerioManagment().isComponentLicenseValid("SearchEngine")) || ZalmerioLicenseManager.getInstance().isDemo())
            return false;

        if(!isSynchronic())
        {
            future = Configuration.generalCacheThreadPool.submit(new Runnable()
            {
                public void run()
                {
                    deleteLogIndex(logId);
                }
            });
        }
        else
        {
            deleteLogIndex(logId);
        }
        return true;
    }

    protected synchronized void deleteLogIndex(String logId)
    {
        // Only the last name of the log's index directory is used to identify the index to remove.
        File f = new File(DefaultIndexingHelper.getIndexDirectory(logId));
        IndexedObject indObj = new IndexedObject(f.getName());
        indexer.removeIndex(indObj);
    }

    /**
     * Clears the run state under lock and wakes the synchronous waiter. isCancel is left set until
     * the next run is claimed, so status text can still show the cancel.
     */
    protected void reset()
    {
        synchronized(lock)
        {
            if(threadsUtilization != null)
            {
                threadsUtilization = null;
            }
            job = null;
            future = null;            
            isRunning = false;
            lastCancelTimeStamp = -1;
            logsIds = null;
            lock.notifyAll();                                
        } 
    }
    
    /**
     * Sets the flag and stops whatever is active, all under lock; lastCancelTimeStamp starts the
     * clock that isCancelStuck watches.
     */
    public void cancel()
    {
        synchronized(lock)
        {
            isCancel = true;
            if(indexer != null)
                indexer.cancel();
            if(threadsUtilization != null)
                threadsUtilization.stop();
            lastCancelTimeStamp = System.currentTimeMillis();
            if(job != null)
            {                
                job.stopJob();
            }
                
        }
    }

    public boolean isCancel()
    {
        return isCancel;
    }

    public void setCancel(boolean isCancel)
    {
        this.isCancel = isCancel;
    }

    public boolean isMultiThreaded()
    {
        return multiThreaded;
    }

    public void setMultiThreaded(boolean multiThreaded)
    {
        this.multiThreaded = multiThreaded;
    }

    /**
     * Status whose text appends the adapter's own current status while a run is active and not
     * canceled, taking it from the runner's adapter or else from this runner's. It also copies the
     * adapter's finish and failed flags into itself, so reading the text can change those flags.
     */
    class RunnerJobStatus extends JobStatus
    {
        
        LogIndexerRunner runner;
        private static final long serialVersionUID = -8775633414457811295L;

        RunnerJobStatus()
        {
        }

        RunnerJobStatus(LogIndexerRunner runner)
        {
            this.runner = runner;
        }

        public String getCurrentStatus()
        {
            String result = super.getCurrentStatus();
            IndexAdapter statusIndexer = (runner != null ? runner.getIndexer() : null);
            if(LogsIndexerRunner.this.isRunning && !LogsIndexerRunner.this.isCancel)
            {
                String indexInfo = null;
                if(statusIndexer != null)
                {
                    indexInfo = statusIndexer.getStatus().getCurrentStatus();
                }
                else if(LogsIndexerRunner.this.indexer != null)
                {
                    indexInfo = LogsIndexerRunner.this.indexer.getStatus().getCurrentStatus();
                }
                if(indexInfo != null)
                {
                    // With no base text the adapter text stands alone, e.g. a null base and "x"
                    // give "x", not "null - x".
                    if(result != null)
                        result += " - " + indexInfo;
                    else
                        result = indexInfo;
                }
            }
            if(statusIndexer != null)
            {
                if(statusIndexer.getStatus().isFinish())
                    super.setFinish(true);
                if(statusIndexer.getStatus().isFailed())
                    super.setFailed(true);
            }
            return result;
        }
        
    }

    public boolean isDoOptimization()
    {
        return doOptimization;
    }

    public void setDoOptimization(boolean doOptimization)
    {
        this.doOptimization = doOptimization;
    }

    public long getLastCancelTimeStamp()
    {
        return lastCancelTimeStamp;
    }
    
    public boolean isCancelStuck()
    {
        // True once a cancel has been pending over 60 seconds (60 * 1000 ms) while the run is
        // still marked running; reset clears the timestamp, which ends it.
        return (isRunning && lastCancelTimeStamp > 0 && (System.currentTimeMillis() - lastCancelTimeStamp) > 60l * 1000l);
    }
}
