/*
 * Manages sampling on a private Quartz scheduler: init builds and starts a scheduler with one
 * non-daemon worker thread, samplers are registered in a map keyed by id, and start schedules a
 * ModelSamplerRunner job for each. Every job receives the publisher, the session and threadsMap
 * through its job data map, so runners can record the threads holding media connections. stop
 * shuts the scheduler down, closes those connections, closes every sampler and empties the
 * registry. init must run before registering, since the registry map is created there.
 */
package zalmerio.logic.sources;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;

import zalmerio.logic.com.Publisher;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.util.LogicMediaManager;

/**
 * 
 *         This class is responsible to manage the correct sampling for all data
 *         sources
 * 
 */
public class SamplingEngine {
    protected final String DEF_GROUP_NAME = "SAMPLING_GROUP";

    public static final String schedName = "XPLGSamplingScheduler";

    protected Scheduler scheduler = null;

    protected Logger log = Logger.getLogger(getClass());

    protected HashMap modelSamplers = null;

    /**
     * Delay in milliseconds before a job first fires, also used as the trigger's repeat interval.
     */
    protected long default_interval = 1;

    protected Publisher publisher;

    protected DataSessionRuntime dataSesRuntime = null;

    /**
     * Shared with every runner job; keys and values are the worker threads that opened media
     * connections, which clearThreads closes.
     */
    protected HashMap threadsMap = new HashMap();
    
    public SamplingEngine(Publisher _publisher,DataSessionRuntime _dataSesRuntime) {
		dataSesRuntime = _dataSesRuntime;
		publisher = _publisher;
	}
    public void setPublisher(Publisher _publisher){
    	publisher = _publisher;
    }
    public Publisher getPublisher(){
    	return publisher;
    }
 
    public void init() {
    	//make sure no dangling threads exists from last time
    	clearThreads();
        modelSamplers = new HashMap();
        
        // Putting the current time in the instance name gives each init call a freshly named
        // scheduler instance.
        String instanceId = schedName + System.currentTimeMillis();
        Properties prop = new Properties();
        prop.put(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, instanceId);
        prop.put(StdSchedulerFactory.PROP_SCHED_INSTANCE_ID, instanceId);
        // With a single worker thread, jobs run one at a time, and a runner looping in monitor
        // mode keeps that thread busy.
        prop.put(StdSchedulerFactory.PROP_THREAD_POOL_PREFIX + ".threadCount", "1");
		prop.put(StdSchedulerFactory.PROP_THREAD_POOL_CLASS, "org.quartz.simpl.SimpleThreadPool");
		prop.setProperty(StdSchedulerFactory.PROP_THREAD_POOL_PREFIX + ".makeThreadsDaemons", "false"); /*
																					 * no
																					 * daemons!
																					 */
        try {
            StdSchedulerFactory schedFact = new StdSchedulerFactory(prop);
            scheduler = schedFact.getScheduler();
            scheduler.start();
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            log.error("Failed to start schedular", ex);
        }
        return;
    }

    public void registerModelSampler(ModelSampler sampler) {
        if (sampler == null)
            return;
        // A sampler whose id is already registered replaces the earlier one; calling this before
        // init fails because the map is still null.
        modelSamplers.put(sampler.getId(), sampler);
    }

    public void registerModelSamplers(ModelSampler[] samplerArr) {
        if (samplerArr == null || samplerArr.length == 0)
            return;
        for (int i = 0; i < samplerArr.length; i++) {
            registerModelSampler(samplerArr[i]);
        }
    }

    public synchronized void start() {
        try {
            // A missing or shut-down scheduler, as after stop, is rebuilt through init before jobs
            // are created.
            if (scheduler != null && !scheduler.isShutdown()) 
                initAllJobs();
            else {
				// init() also replaces modelSamplers with an empty map, so samplers registered
				// before this call are kept aside and put back before initAllJobs.
				HashMap registered = modelSamplers;
				init(); // in case that reload was needed
				if (registered != null)
					modelSamplers = registered;
				initAllJobs();
			}    
        } catch (SchedulerException ex) {
            log.error("Failed to start schedular", ex);
        }
    }

    protected void initAllJobs() {
        // Every registered sampler gets a job on each call, so a second start without stop tries
        // to add jobs with the same names, which the scheduler rejects and createJobForData logs.
        Collection col = modelSamplers.values();
        Iterator iter = col.iterator();
        while (iter.hasNext()) {
            ModelSampler ms = (ModelSampler) iter.next();
            createJobForData(ms, zalmerio.logic.sources.ModelSamplerRunner.class,
                    DEF_GROUP_NAME);
        }
    }

    public synchronized void pause() {
        try {

            scheduler.pauseAll();
        } catch (Exception ex) {
            log.error("Failed to pause schedular", ex);
        }
    }

    public synchronized void resume() {
        try {

            scheduler.resumeAll();
        } catch (Exception ex) {
            log.error("Failed to resume schedular", ex);
        }
    }

    public synchronized void stop() {
    	try {
            if (!scheduler.isShutdown()) {
            	scheduler.pauseAll();
            	scheduler.shutdown();
            	// Setting scheduler to null makes the next start run init again.
            	scheduler = null;
            }
        } 
    	catch (Exception ex) {
            log.error("Failed to stop schedular", ex);
        }
        //need to stop all media  connections if only in local we continue with all samplers even after done
        clearThreads();
        // Samplers are closed after the media connections and the registry is emptied, so samplers
        // must be registered again before a later start schedules anything.
        stopAllSamplers();
    }

    /**
     * Closes the media connection held by each recorded thread through LogicMediaManager, then
     * forgets all of them.
     */
    private synchronized void clearThreads(){
    	Iterator iter = threadsMap.values().iterator();
        while (iter.hasNext()) {
        	Thread thread = (Thread)iter.next();
        	LogicMediaManager.getInstance().closeMedia(thread);
        }
        threadsMap.clear();
    }
    public void stopAllSamplers() {
        if (modelSamplers == null)
            return;
        Collection col = modelSamplers.values();
        ModelSampler mdarr[] = (ModelSampler[]) col
                .toArray(new ModelSampler[col.size()]);
        for (int i = 0; i < mdarr.length; i++) {
            mdarr[i].close();
        }
        modelSamplers.clear();
        return;
    }

    protected void createJobForData(ModelSampler data, Class cls, String groupName) {
        long interval = default_interval;
        JobDetail details = new JobDetail();
        details.setJobClass(cls);
        // Joining the sampler id with the session id keeps job and trigger names distinct when the
        // same sampler id runs in several sessions.
        details.setName(data.getId() + "_" + this.getDataSesRuntime().getId());
        details.setGroup(groupName);

        //add all parameters to build all necessary objects
        JobDataMap map = new JobDataMap();
        map.put(ModelSamplerRunner.SAMPLER_KEY, data);
        map.put(ModelSamplerRunner.PUBLISHER_KEY,this.getPublisher() );
        map.put(ModelSamplerRunner.SESSION_KEY,getDataSesRuntime() );
        // Runners record the threads that hold media connections in this map, so that clearThreads
        // can close them.
        map.put(ModelSamplerRunner.THREADS_MAP_KEY,threadsMap );
        
        if(data instanceof TimeTransactionModelSampler){
        	map.put(ModelSamplerRunner.TRANSACTION_ID,((TimeTransactionModelSampler)data).getTransactionId());
        }
        details.setJobDataMap(map);

        SimpleTrigger trigger = new SimpleTrigger();
        // The trigger first fires default_interval milliseconds after scheduling, that is, 1 ms
        // from now.
        trigger.setStartTime(new Date(System.currentTimeMillis() + interval));
        trigger.setName(details.getName());
        trigger.setGroup(groupName);
        trigger.setRepeatInterval(interval);
        trigger.setRepeatCount(1);
        try {

            if (log.isDebugEnabled())
                log.debug("createJobForData = "
                        + new Date(System.currentTimeMillis() + interval)
                        + " , " + data.getId() + " , " + groupName);

            // After shutdown, scheduling is skipped without notice; failures from scheduleJob are
            // only logged, so a sampler can stay unscheduled without the caller knowing.
            if (!scheduler.isShutdown())
                scheduler.scheduleJob(details, trigger);
        } catch (Exception ex) {
            log.error("Failed to schedule job for " + data.getId()
                    + " and group " + groupName, ex);
        }
    }
	public DataSessionRuntime getDataSesRuntime() {
		return dataSesRuntime;
	}
	public void setDataSesRuntime(DataSessionRuntime dataSesRuntime) {
		this.dataSesRuntime = dataSesRuntime;
	}

}
