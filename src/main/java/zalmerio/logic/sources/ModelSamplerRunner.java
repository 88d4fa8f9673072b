/*
 * Runs as a Quartz job that drains one ModelSampler: execute reads the sampler, publisher and
 * session from the job data map and calls createNextModels in a loop while the sampler reports
 * running. Each pass turns the next DataObj into atomics. For local-id repositories it buffers
 * them for sendAtomics; otherwise it stores and publishes each at once on a per-thread media
 * connection tracked in the shared threads map. An empty pass sets the map's FINISHED flag, after
 * which monitor-mode samplers sleep and sample again and other samplers end the loop.
 */
package zalmerio.logic.sources;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;

import zalmerio.config.Configuration;
import zalmerio.logic.atomic.data.AtomicDataRepository;
import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.com.CommunicationAdminMessage;
import zalmerio.logic.com.CommunicationMessage;
import zalmerio.logic.com.Publisher;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.transaction.data.TransactionParadigmInfo;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.util.LogicMediaManager;

/**
 * This is the base class that handle the logic for all samplings
 * This class produce the next DataObj and deliver to the listener
 * 
 */
public class ModelSamplerRunner implements Job {
    
	Logger log = Logger.getLogger(ModelSamplerRunner.class);
    public static  String SAMPLER_KEY         = "SAMPLER_KEY";
    public static  String PUBLISHER_KEY       = "PUBLISHER_KEY";
    public static  String SESSION_KEY         = "SESSION_KEY";
    public static  String LAST_DATE_KEY       = "LAST_DATE_KEY";
    public static  String THREADS_MAP_KEY     = "THREADS_MAP_KEY";
    public static  String TRANSACTION_ID	  = "TRANSACTION_ID";
    /**
     * Default pause between monitor-mode sampling rounds in milliseconds, read once from
     * configuration when the class loads; 300000 is five minutes.
     */
    public static final long DEFAULT_SAMPLING_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("logic.samplerRunner.defaultSamplingInterval", 300000L);

    
    protected ModelSampler sampler;
    protected Publisher publisher;
    protected DataSessionRuntime dataSessionRuntime;
    
    public void execute(JobExecutionContext context){
        
        try {
            JobDetail details=context.getJobDetail();
            JobDataMap map=details.getJobDataMap();
            setSampler((ModelSampler)map.get(SAMPLER_KEY));
            setPublisher((Publisher)map.get(PUBLISHER_KEY));
            setDataSessionRuntime((DataSessionRuntime)map.get(SESSION_KEY));
            
            ArrayList list=new ArrayList();
            // Decided once per run, this fixes for the whole job whether atomics are batched in
            // list or written one by one.
            boolean isLocalId = AtomicDataRepository.getRepository(this.getDataSessionRuntime(),false).isLocalId();
            while(sampler.isRunning()){
            	createNextModels(map,list,isLocalId);
            	// FINISHED is set by createNextModels when a pass yields no atomics, so it marks
            	// the end of the data currently available.
            	if (map.get("FINISHED")!=null){
            		if(sampler.isModeMonitor()){
            			// in monitor mode wait before sampling again
            			long onlineSleepInterval = DEFAULT_SAMPLING_INTERVAL;
            			String transactionId = null;
            			// Only time-transaction samplers carry a transaction id; their paradigm
            			// info may override the sleep with an onlineSleepInterval property.
            			if(sampler instanceof TimeTransactionModelSampler){
            				transactionId = ((TimeTransactionModelSampler)sampler).getTransactionId();
                			if(transactionId!=null && transactionId.length()>0){
                				BrainConfigurationRepository repository =BrainConfigurationRepository.getRepository();
                				TransactionParadigm transaction =repository.getTransactionParadigmById(transactionId);
                				if(transaction!=null){
                					TransactionParadigmInfo info = transaction.getTransactionInfo();
                					if (info!=null){
                						try{
                							String onlineSleepIntervalStr = info.getProperty("onlineSleepInterval", String.valueOf(DEFAULT_SAMPLING_INTERVAL));
                							onlineSleepInterval = Long.parseLong(onlineSleepIntervalStr);
                						}
                						catch (Exception e) {
                							// A non-numeric property such as "abc" throws while
                							// parsing and falls back to the configured default
                							// instead of stopping the job.
                							onlineSleepInterval = DEFAULT_SAMPLING_INTERVAL;
                						}
                					}
                				}
                			}
            			}
                		try{
                			Thread.sleep(onlineSleepInterval);
                		}
                		catch (InterruptedException e) {
                			// An interrupt ends sampling; the loop exits and the local buffer is
                			// still flushed below.
                			break;
                		}
            			map.remove("FINISHED");
            		}
            		else
            			break;
            	}

            }
            
            
            // Atomics still buffered when sampling ends are stored and published before the job
            // returns.
            if (isLocalId)
            	sendAtomics(list);
        } catch(Exception ex){
            // On any failure the listeners still receive a Finished admin message, so they are not
            // left waiting for one.
            log.error("Failed to run sampler ",ex);
            if (publisher != null)
            	publisher.publish(new CommunicationAdminMessage(0L,2,"Finished"));
        }
    }
    
    /**
     * Builds the next atomics from the sampler and stores/publishes them;
     * marks the map as finished when the sampler returns no more data.
     */
    public void createNextModels(JobDataMap map,ArrayList list,boolean isLocalId){
    	if(publisher==null || sampler== null)
			return;
    	
		AtomicModel[] models = null;
		try{
			DataObj obj=sampler.buildNextDataObj();
            
            AtomicModelReactor reactor=AtomicModelReactor.getInstance();
            models=reactor.buildAtomicModel(obj);
		}
		catch (Exception e) {
			// A failure while sampling or building is only logged; models stays null and the pass
			// is treated as end of data.
			log.error("Failed to build atomic model", e);
		}
        
    
		if(models==null || models.length==0) {
			if(isLocalId){
				sendAtomics(list);
			}
			else{				
				// In direct mode the media connection opened for this worker thread is closed and
				// the thread is dropped from the shared map, so a later pass with data opens a new
				// one.
				HashMap threads = (HashMap) map.get(THREADS_MAP_KEY);
				Thread myThread = Thread.currentThread();
				LogicMediaManager.getInstance().closeMedia(myThread);
				threads.remove(myThread);
			}
			if (map.get("FINISHED")!=null)
				return; 
			
			Date lastDate = (Date)map.get(LAST_DATE_KEY);
			// The Finished notice carries the timestamp of the last atomic handled, or 0 when none
			// was seen in this job.
			long time =lastDate==null ? 0 : lastDate.getTime();
            // Monitor-mode samplers keep running after the end of data, so only batch samplers
            // announce Finished.
            if(!sampler.isModeMonitor())
            	publisher.publish(new CommunicationAdminMessage(time,
					2, "Finished"));

			map.put("FINISHED", "true");
			return;
		}
		if(!isLocalId){
			HashMap threads = (HashMap) map.get(THREADS_MAP_KEY);
			Thread myThread = Thread.currentThread();
			// A thread gets one media connection on the repository's DB account, created on its
			// first pass with data and reused until it is closed.
			if(!threads.containsKey(myThread)){
				LogicMediaManager.getInstance().createNewMedia(AtomicDataRepository.getRepository(this.getDataSessionRuntime(),false).getDBAccount(),myThread);
				threads.put(myThread, myThread);
				//open connection if needed.
			}
		}
		for (int i = 0; i < models.length; i++) {
			if(!isLocalId){
				AtomicDataRepository.getRepository(this.getDataSessionRuntime(),false).createNewAtomic(models[i]);
				publisher.publish(new CommunicationMessage(1 , models[i]));
			}
			else
				list.add(models[i]);
			
			// LAST_DATE_KEY ends up holding the last model's timestamp. Local batches are flushed
			// once 100 or more are buffered: for example, 98 buffered plus 5 new gives one flush
			// of 103.
			map.put(LAST_DATE_KEY,models[i].getTimestamp());
		}
		
		//if too much data already, send to session
		if (list.size()>=100 && isLocalId)
			sendAtomics(list);
    }
    
    protected void sendAtomics(ArrayList list){
    	if(list.size()==0)
    		return;
    	AtomicModel[] atomics = (AtomicModel[]) list.toArray(new AtomicModel[list.size()]);
    	// All buffered atomics are stored in one repository call before any is published; the
    	// buffer is then cleared for the next passes.
    	AtomicDataRepository.getRepository(this.getDataSessionRuntime(),false).createNewAtomics(atomics);

		for (int i = 0; i < atomics.length; i++){
			publisher.publish(new CommunicationMessage(1 , atomics[i]));
			
		}
		list.clear();
    }
    
    protected boolean isModelsAlreadyExists(AtomicModel model){
    	return AtomicDataRepository.getRepository(this.getDataSessionRuntime(),false).isAtomicExistsFordata(model);
    }
    public ModelSampler getSampler() {
	return sampler;
    }
    public void setSampler(ModelSampler sampler) {
	this.sampler = sampler;
    }
    public Publisher getPublisher() {
	return publisher;
    }
    public void setPublisher(Publisher publisher) {
	this.publisher = publisher;
    }

	public DataSessionRuntime getDataSessionRuntime() {
		return dataSessionRuntime;
	}

	public void setDataSessionRuntime(DataSessionRuntime dataSessionRuntime) {
		this.dataSessionRuntime = dataSessionRuntime;
	}
}
