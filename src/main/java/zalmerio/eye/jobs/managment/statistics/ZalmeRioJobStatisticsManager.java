/*
 * Tracks execution statistics per job key and uses them to set each job's time level or to cancel
 * the job. init reads configuration and, when job allocation is on, loads saved statistics in the
 * background. updateStatistics records a finished job and re-levels it, updateJobFromStatistics
 * levels a job from data already held, and checkForMaintenance periodically saves everything to a
 * serialized file. Statistics live in a current map and a previous map that lookups fall back to,
 * and optimizeMemory rotates the current map into the previous one when the cache fills. Map swaps
 * happen while synchronized on this.
 */
package zalmerio.eye.jobs.managment.statistics;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.jobs.core.JobStatisticsPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob.Reason;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.StringUtil;

public class ZalmeRioJobStatisticsManager
{
    protected Logger log = Logger.getLogger(getClass());
    
    /**
     * Current map. A newly created statistics object is put here only when its job reached
     * storeMinJobLevel.
     */
    protected HashMap<String, ZalmeRioJobManagmentStatistics> jobsStatistics = new HashMap<String, ZalmeRioJobManagmentStatistics>();
    /**
     * Fallback map, filled by optimizeMemory rotations and by loadStatistics.
     */
    protected HashMap<String, ZalmeRioJobManagmentStatistics> previousStatistics = new HashMap<String, ZalmeRioJobManagmentStatistics>();
    
    /**
     * Ascending thresholds compared against a job's average time. The job level is the index of
     * the highest threshold not above that average. This stays null if parsing fails, and then no
     * level is ever set.
     */
    protected double[] timeLevels = null;
    protected double[] standAloneGroupTimeLevels = null;
    /**
     * Gates all statistics work. It is also forced on when the ignoreJobAllocation setting is
     * true.
     */
    protected boolean isJobAllocation = false;
    /**
     * Limit for each of the two maps. It is halved at the end of init.
     */
    protected int maxJobCached = -1;
    protected long minOptimizationTimeDelay = 10000;
    protected long lastStoreTimestamp = -1; 
    protected long lastOptimizeTimestamp = -1; 
    protected String id = null;
    protected File storeFile = null;
    /**
     * Minimum time level a new statistics object needs to be cached. Both optimizeMemory and an
     * oversized load raise it to 2, and nothing here lowers it again.
     */
    protected int storeMinJobLevel = 1;
    protected boolean printDebug = false;
    /**
     * Cancel reasons that count toward disabling a job.
     */
    protected Reason CRITICAL_REASONS[] = {Reason.NO_UPDATE, Reason.OUT_OF_RESOURCE};
    
    public void init() {
        
        isJobAllocation = Configuration.getInstance().isDynamicAllocation();
        boolean ignoreJobAllocation = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.statistics.ignoreJobAllocation", false);
        if (StringUtil.isNotEmpty(id)) {
            ignoreJobAllocation = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.statistics.ignoreJobAllocation." + id, ignoreJobAllocation);
        }
        
        // The cluster-specific keys are read only in a cluster and only when the general lookup
        // gave false. The id-specific key overrides the cluster default.
        if (!ignoreJobAllocation && Configuration.getInstance().isCluster()) {
            
            ignoreJobAllocation = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.statistics.cluster.ignoreJobAllocation", false);
            if (StringUtil.isNotEmpty(id)) {
                ignoreJobAllocation = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.statistics.cluster.ignoreJobAllocation." + id, ignoreJobAllocation);
            }
        }
        
        if (ignoreJobAllocation) {
            isJobAllocation = true;
        }
        
        printDebug = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.statistics.printDebug", false);
        
        String timeStr =  Configuration.getInstance().getPropertiesManager().getProperty("jobs.statistics.timeLevels", "0,10000,60000");
        if (timeStr != null && timeStr.length() > 0) {
            try {
                
                String times[] = timeStr.split(",");
                // Values are parsed into a local array, so an unparsable entry such as "0,abc"
                // leaves the field as it was.
                double timeLevels[] = new double[times.length];
                for (int i = 0; i < times.length; i++) {
                    
                    timeLevels[i] = Double.parseDouble(times[i]);
                }
                
                this.timeLevels = timeLevels;
            } catch (Exception e) {
                
                log.error("Failed to update times levels in statistics manager for " + timeStr, e);
            }
        }
        
        timeStr =  Configuration.getInstance().getPropertiesManager().getProperty("jobs.statistics.group.standalone.timeLevels", "0,60000,7200000");
        if (timeStr != null && timeStr.length() > 0) {
            try {
                
                String times[] = timeStr.split(",");
                double timeLevels[] = new double[times.length];
                for (int i = 0; i < times.length; i++) {
                    
                    timeLevels[i] = Double.parseDouble(times[i]);
                }
                
                this.standAloneGroupTimeLevels = timeLevels;
            } catch (Exception e) {
                
                log.error("Failed to update group stand alone times levels in statistics manager for " + timeStr, e);
            }
        }
        
        minOptimizationTimeDelay = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("jobs.statistics.minOptimizationTimeDelay", minOptimizationTimeDelay);
        if (StringUtil.isNotEmpty(id)) {
            minOptimizationTimeDelay = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("jobs.statistics.minOptimizationTimeDelay." + id, minOptimizationTimeDelay);
        }
        
        maxJobCached =  Configuration.getInstance().getPropertiesManager().getPropertyAsInt("jobs.statistics.maxJobsCached", -1);
        if (StringUtil.isNotEmpty(id)) {
            maxJobCached =  Configuration.getInstance().getPropertiesManager().getPropertyAsInt("jobs.statistics.maxJobsCached." + id, maxJobCached);
        }
        
        // Derives the limit from the heap size. A 4 GB maximum heap with the default 524288 per GB
        // gives 2097152 / 100 = 20971. That is above 1000, so the default limit of 200 caps it,
        // and halving then gives 100. A derived value of 1000 or less becomes 10, which halves to
        // 5.
        if (maxJobCached == -1) {
            long memoryPerGb =  Configuration.getInstance().getPropertiesManager().getPropertyAsLong("jobs.statistics.maxMemoryPerGB", 512 * 1024);
            
            long maxMemory = Runtime.getRuntime().maxMemory();
            
            double memory = (double)maxMemory * 1.0 / 1024d / 1024d / 1024d * (double)memoryPerGb;
            
            maxJobCached = (int)(memory / 100);
            if (maxJobCached <= 1000) {
                maxJobCached = 10;
            }
            
            int limitMaxJobCached =  Configuration.getInstance().getPropertiesManager().getPropertyAsInt("jobs.statistics.maxMemoryPerGB.limit", 200);
            if (StringUtil.isNotEmpty(id)) {
                limitMaxJobCached =  Configuration.getInstance().getPropertiesManager().getPropertyAsInt("jobs.statistics.maxMemoryPerGB.limit" + "." + id, limitMaxJobCached);
            }
            
            // A negative limit turns the cap off.
            if (limitMaxJobCached >= 0 && limitMaxJobCached < maxJobCached) {
                maxJobCached = limitMaxJobCached;
            }
        }
        
        // Every limit is halved here, configured ones included, so a configured 100 becomes 50. A
        // configured 1 becomes 0, and a limit of 0 switches statistics off in
        // allowStatisticsCalculation.
        maxJobCached /= 2;
        
        // The first periodic store therefore waits a full interval after init.
        lastStoreTimestamp = System.currentTimeMillis();
        
        // The file name is the id followed by JobsStatistics.ser, or generalJobsStatistics.ser
        // when no id is set.
        storeFile = new File(Configuration.ZALMERIO_ROOT_PATH + "platform/system/" + (id == null ||id.length() == 0 ? "general":id) + "JobsStatistics.ser");
        
        if (isJobAllocation) {
            if (!storeFile.getParentFile().exists()) {
                storeFile.getParentFile().mkdirs();
            }
            
            // Loading runs asynchronously and merges into previousStatistics, so statistics
            // recorded before it finishes are kept unless the file has the same key.
            Configuration.admimistrationCacheThreadPool.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    loadStatistics();
                }
            });
        }
    }
    
    protected boolean allowStatisticsCalculation(ZalmeRioQueueJob job) {
        
        // User-level jobs are never tracked, and nothing is tracked while the halved cache limit
        // is 0 or below.
        if (isJobAllocation && job.getJobLevel() != ZalmeRioQueueJob.USER_JOB_LEVEL 
                && maxJobCached > 0) {
            
            return true;
        }
        
        return false;
    }
    
    public void updateJobFromStatistics(ZalmeRioQueueJob job) {
        
        if (!allowStatisticsCalculation(job)) return;

        ZalmeRioJobManagmentStatistics statistics = getJobStatistics(job.getJobKey());
        
        updateJobFromStatistics(job, statistics);
    }

    private void updateJobFromStatistics(ZalmeRioQueueJob job, ZalmeRioJobManagmentStatistics statistics) {
        // Standalone group jobs are measured against their own thresholds and skip the
        // critical-cancel check.
        boolean isStanAloneGroup = job instanceof ZalmeRioQueueGroupJob && ((ZalmeRioQueueGroupJob)job).isStandAlone();
        double[] timeLevels = this.timeLevels; 

        if (isStanAloneGroup) {
            timeLevels = standAloneGroupTimeLevels;
        }

        if (statistics != null && timeLevels != null) {
            if (statistics instanceof ZalmeRioJobManagmentSimpleStatistics) {
                ZalmeRioJobManagmentSimpleStatistics simpleStatistics = (ZalmeRioJobManagmentSimpleStatistics) statistics;
                // Counted over the whole window, but nonzero only when the newest sampling is
                // canceled.
                int numOfCritical = simpleStatistics.getNumberOfCanceled(CRITICAL_REASONS);

                if (numOfCritical > 0 && !isStanAloneGroup) {
                    int numberOfCriticalToCancel = Configuration.getInstance()
                            .getPropertiesManager()
                            .getPropertyAsInt(
                                    "jobs.statistics.cirticalCancelForDisable",
                                    3);
                    // With the default of 3, a job is cancelled only after 4 critical
                    // cancellations in the window. The cancel lasts while the last recompute is
                    // within the configured period, which defaults to one day. After that the code
                    // falls through to normal leveling, and each new sampling restarts the period.
                    if (numOfCritical > numberOfCriticalToCancel) {
                        long timeForNextRun = Configuration.getInstance()
                                .getPropertiesManager()
                                .getPropertyAsLong(
                                        "jobs.statistics.cirticalCancelEnableTime",
                                        1000 * 60 * 60 * 24); // each day
                        long time = simpleStatistics.getLastTimeForSampling();
                        if (System.currentTimeMillis() - time < timeForNextRun) {
                            job.setJobState(ZalmeRioQueueJob.CANCEL_JOB_STATE);
                            log.error("Statistics manager canceling job " + job
                                    + " from critical reasons "
                                    + numberOfCriticalToCancel);
                            return;
                        }
                    }
                }

                // When the newest run was canceled, the job gets the highest level index and
                // average-based leveling is skipped.
                if (simpleStatistics.getNumberOfCanceled() > 0) {
                    JobStatisticsPolicy statPolicy = job.getStatisticsPolicy();
                    if (statPolicy != null) {
                        statPolicy.setJobTimeLevel(timeLevels.length - 1);
                        return;
                    }
                }
            }

            double avg = statistics.getJobTime();

            if (avg >= 0) {

                int level = -1;

                // With levels [0, 10000, 60000] and avg 15000, index 2 fails (15000 < 60000) and
                // index 1 matches, giving level 1. An average below the first threshold leaves
                // level -1, and no level is set.
                level = timeLevels.length;
                while (--level >= 0) {

                    if (avg >= timeLevels[level]) break;
                }

                if (level >= 0) {

                    JobStatisticsPolicy statPolicy = job.getStatisticsPolicy();
                    if (statPolicy != null) {

                        statPolicy.setJobTimeLevel(level);
                    }
                }

                if (printDebug && log.isDebugEnabled()) {
                    log.debug("Setting job level = " + level + " , average time = " + avg + " for job " + job.getJobKey() + " - " + job);
                }
            }
        } else {
            
            if (printDebug && log.isDebugEnabled()) {
                log.debug("No job level was settings for job " + job.getJobKey() + " - " + job);
            }
        }

    }
    
    private ZalmeRioJobManagmentStatistics getJobStatistics(String key)
    {
        // The current map is checked first, then the previous map.
        ZalmeRioJobManagmentStatistics result = jobsStatistics.get(key);
        if (result == null) {
            result = previousStatistics.get(key);
        }
        return result;
    }
    
    public void updateStatistics(ZalmeRioQueueJob job) {
        
        if (!allowStatisticsCalculation(job)) return;

        String key = job.getJobKey();
        ZalmeRioJobManagmentStatistics statistics = getJobStatistics(key);
        boolean isNew = false;
        
        // A new object is in neither map yet. It is stored only after leveling, and only if its
        // level qualifies.
        if (statistics == null) {
            isNew = true;
            
            statistics = new ZalmeRioJobManagmentSimpleStatistics(job.getJobKey());
        }
        
        // Existing objects are updated in place, so they need no further put.
        statistics.addJobSampling(job);
        updateJobFromStatistics(job, statistics);
        
        if (isNew) {
            JobStatisticsPolicy statPolicy = job.getStatisticsPolicy();
            
            // A new object whose level is below the minimum is discarded. The next run therefore
            // starts fresh with its first-execution flag set again, so an ignore-first policy
            // skips it again.
            if (statPolicy != null && statPolicy.getJobTimeLevel() >= storeMinJobLevel) {
                // When the map is full and optimization is refused because of the delay, the new
                // statistics are dropped.
                if (jobsStatistics.size() > maxJobCached && !optimizeMemory()) 
                    return;
                
                synchronized (this)
                {
                    jobsStatistics.put(key, statistics);
                }
            }
        }
    }

    protected boolean optimizeMemory()
    {
        // Rotation is rate-limited. It is refused while less than minOptimizationTimeDelay has
        // passed since the last one.
        if (lastOptimizeTimestamp > 0 && System.currentTimeMillis() - lastOptimizeTimestamp < minOptimizationTimeDelay) 
            return false;
        
        storeMinJobLevel = 2;
        
        if (printDebug && log.isDebugEnabled()) {
            log.debug("optimizeMemory: previous jobs count " + previousStatistics.size() + " , new jobs count " + jobsStatistics.size());
        }
        
        HashMap<String, ZalmeRioJobManagmentStatistics> prevMap = null;
        
        try {
            // The first rotation moves the whole current map into previous without sorting.
            if (previousStatistics.isEmpty()) {
                prevMap = jobsStatistics;
            } else {
                ArrayList<ZalmeRioJobManagmentStatistics> list = createJobsStatisticsList();
                
                ZalmeRioJobManagmentStatistics[] arr = list.toArray(new ZalmeRioJobManagmentStatistics[list.size()]);
                // The sort is ascending by average, so walking from the end keeps up to
                // maxJobCached entries with the highest averages.
                Arrays.sort(arr);
                
                HashMap<String, ZalmeRioJobManagmentStatistics> map = new HashMap<String, ZalmeRioJobManagmentStatistics>();
                
                int i = arr.length;
                int count = 0;
                while (--i >= 0 && count < maxJobCached) {

                    map.put(arr[i].getJobKey(), arr[i]);

                    count++;
                }
                
                prevMap = map;
            }
        } catch (Throwable e) {

            // Any failure while building the trimmed map falls back to using the current map as
            // the new previous map.
            prevMap = jobsStatistics;
        }

        synchronized (this) {
            if (prevMap != null) {
                previousStatistics = prevMap;
            }
            
            // The current map is replaced with an empty one on every rotation that gets this far.
            jobsStatistics = new HashMap<String, ZalmeRioJobManagmentStatistics>();
        }
        
        lastOptimizeTimestamp = System.currentTimeMillis();
        return true;
    }

    protected ArrayList<ZalmeRioJobManagmentStatistics> createJobsStatisticsList()
    {
        // The lists are copied under the lock, but the statistics objects in them are shared, not
        // copied.
        ArrayList<ZalmeRioJobManagmentStatistics> list = new ArrayList<ZalmeRioJobManagmentStatistics>(previousStatistics.size() + jobsStatistics.size());
        
        synchronized (this) {
            for (ZalmeRioJobManagmentStatistics zalmeRioJobManagmentStatistics : previousStatistics.values()) {
                list.add(zalmeRioJobManagmentStatistics);
            }
            for (ZalmeRioJobManagmentStatistics zalmeRioJobManagmentStatistics : jobsStatistics.values()) {
                list.add(zalmeRioJobManagmentStatistics);
            }
            
        }
        return list;
    }

    protected void storeStatistics()
    {
        ZalmeRioStatisticsStore store = new ZalmeRioStatisticsStore();
        // Entries from both maps are written in a single store object.
        ArrayList<ZalmeRioJobManagmentStatistics> list = createJobsStatisticsList();
        store.setJobsStatistics(list);
        
        try {
            FileUtil.writeToSerializedFile(storeFile.getAbsolutePath(), store, true, true, true);
        } catch (Exception e) {
            
            log.error("Failed to store statistics file " + storeFile, e);
        }
    }

    protected void loadStatistics()
    {
        try {
            ZalmeRioStatisticsStore store = (ZalmeRioStatisticsStore) FileUtil.readFromSerializedFile(storeFile.getAbsolutePath(), true, true);
            if (store != null) {
                ArrayList<ZalmeRioJobManagmentStatistics> list = store.getJobsStatistics();
                ZalmeRioJobManagmentStatistics[] arr = list.toArray(new ZalmeRioJobManagmentStatistics[list.size()]);
                
                // When the file holds more entries than both maps allow, they are sorted by
                // average, highest first, so the slowest jobs are kept. In every case at most
                // maxJobCached entries are taken, in array order.
                if (list.size() > maxJobCached * 2) {
                    
                    storeMinJobLevel = 2;
                    
                    Arrays.sort(arr, Collections.reverseOrder());
                }
               
                synchronized (this) {
                    // Loaded entries are put over a copy of the previous map, so they replace
                    // existing entries with the same key. The result is then installed in one
                    // assignment.
                    HashMap<String, ZalmeRioJobManagmentStatistics> stat = new HashMap<String, ZalmeRioJobManagmentStatistics>(previousStatistics);
                    
                    for (int i = 0; i < arr.length && i < maxJobCached; i++) {
                        
                        stat.put(arr[i].getJobKey(), arr[i]);
                    }
                    
                    previousStatistics = stat;
                }
            }
        } catch (Exception e) {
            
            log.error("Failed to load statistics file " + storeFile, e);
        }
    }
    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }
    
    public void checkForMaintenance() {
        // The default interval is 3600000. A value of zero or below turns storing off.
        long storeInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("jobs.statistics.storeInterval", 3600000);
        
        if (storeInterval > 0) {
            long now = System.currentTimeMillis();
            // Once the interval has passed, one store is submitted and the interval restarts.
            if (now - lastStoreTimestamp > storeInterval)
            {
                lastStoreTimestamp = now;
                Configuration.admimistrationCacheThreadPool.submit(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        storeStatistics();
                    }
                });
            }
        }
    }
}
