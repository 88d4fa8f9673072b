/*
 * Groups the verifiers listed under one key in the VerifierManager into merged monitor jobs.
 * execute resolves the ids to verifiers and puts MultiVerifiers, and SearchVerifiers without a
 * delay, into one shared builder. SearchVerifiers with a delay go into one builder per delay
 * value. The shared builder's jobs are queued at once, while each delayed builder's jobs are
 * handed to the jobs manager's scheduler to be queued after that many milliseconds. Only the key
 * is persisted, as an XML attribute.
 */
package zalmerio.eye.scheduler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.monitors.ZalmeRioMergedMultiMonitorJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.verifiers.MultiVerifier;
import zalmerio.eye.verifiers.SearchVerifier;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;

public class MergedMultiVerifierJob extends VerifierJob{

	protected String keyToMapFromVerifierManager;
	public static final String KEY_TO_VERIFIERS_IDS = "key_to_verifier_ids";
	
	@Override
	public void execute(XpoJobExecutionContext context) {
		// The licence is checked only in this overload, before delegating to the base class; the
		// no-argument execute has no check of its own.
		if (!shouldBeExecutedByLicense()){
			return;
		}
		super.execute(context);
	}
	@Override
	public void execute() {

		Map<String,Verifier> idsToVerifiers = fillVerifierIdsMap();
		ZalmeRioMergedMultiMonitorJobBuilder multiMergeJobBuilder = new ZalmeRioMergedMultiMonitorJobBuilder();
		Map<Long, ZalmeRioMergedMultiMonitorJobBuilder> timeToDelayToMap = new HashMap<Long, ZalmeRioMergedMultiMonitorJobBuilder>(); 
		
		// Verifiers that are neither SearchVerifier nor MultiVerifier match no branch and are
		// skipped without a log entry.
		for ( Verifier verifier: idsToVerifiers.values())
		{
			try{
			
				if (verifier instanceof SearchVerifier)
				{
					SearchVerifier searchVerifier = (SearchVerifier) verifier;
					// For example, search verifiers with delays 5000, 5000 and 10000 give two
					// builders: one keyed 5000 holding two monitors and one keyed 10000 holding
					// one.
					if (verifier.hasTimeDelay()) //group monitors sharing the same delay into one builder
					{
						Long timeDelay = searchVerifier.getTimeDelay();
						ZalmeRioMergedMultiMonitorJobBuilder builder = timeToDelayToMap.get(timeDelay);
						if (builder == null){
							builder = new ZalmeRioMergedMultiMonitorJobBuilder();
							timeToDelayToMap.put(timeDelay, builder);
						}
						builder.addMonitor(verifier);
					}
					else
					{
						multiMergeJobBuilder.addMonitor(verifier);
					}
				}
				else if (verifier instanceof MultiVerifier)
				{
					multiMergeJobBuilder.addMonitor(verifier);
					
				}
			}
			catch(Exception e)
			{
				// A failure on one verifier is logged and the loop goes on with the rest.
				log.error(" failed to run merged execution on monitor " + verifier.getId(), e);
			}
		}
		
		// The undelayed jobs are queued first; the delayed ones are only scheduled here and are
		// queued later.
		runAllJobsFromMap(multiMergeJobBuilder);
		runAllJobsFromMapTimeDelay(timeToDelayToMap);
	
	}
	private void runAllJobsFromMap(ZalmeRioMergedMultiMonitorJobBuilder multiMergeJobBuilder) {
		
		try {
			// Each separate job has its own try, so one failed addJob does not stop the others.
			// External group jobs have no per-job try, so a failure there ends that loop and
			// reaches the outer log.
			List<ZalmeRioQueueJob> seperateZalmeRioQueueJobs = multiMergeJobBuilder.createSeperateZalmeRioQueueJobs();
			if (seperateZalmeRioQueueJobs != null){
				for (ZalmeRioQueueJob job : seperateZalmeRioQueueJobs) {
					try{
						ZalmeRioJobsManager.getInstance().addJob(job);
					}
					catch(Exception e){
						log.error("Failed to add job " + job, e);
					}
				}
			}
			List<ZalmeRioQueueJob> externalGroupsJobs = multiMergeJobBuilder.getExternalGroupsJobs();
			if (externalGroupsJobs != null){
				for (ZalmeRioQueueJob zalmeRioQueueJob : externalGroupsJobs) {
					ZalmeRioJobsManager.getInstance().addJob(zalmeRioQueueJob);
				}
			}
		} catch (Exception e) {
			log.error("Failed to create createSeperateZalmeRioQueueJobs for multiMergeJobBuilder " + multiMergeJobBuilder.getMonitors(),e );
		}
	}
	private void runAllJobsFromMapTimeDelay(Map<Long, ZalmeRioMergedMultiMonitorJobBuilder> timeToDelayToMaparyMap) {
		for (Map.Entry<Long, ZalmeRioMergedMultiMonitorJobBuilder> cacheKeysToMergedJobsEntry : timeToDelayToMaparyMap.entrySet()) {
			ZalmeRioMergedMultiMonitorJobBuilder jobBuilder= cacheKeysToMergedJobsEntry.getValue();
			try {
				List<ZalmeRioQueueJob> multiMergeJobBuilder = jobBuilder.createSeperateZalmeRioQueueJobs();
				if (multiMergeJobBuilder!=null){
					for (final ZalmeRioQueueJob seperateZalmeRioQueueJob : multiMergeJobBuilder) {
						try{
							// The Runnable runs later on the scheduler's thread, so its addJob
							// errors are logged inside run; the outer catch covers only a failure
							// to schedule.
							ZalmeRioJobsManager.getInstance().getScheduler().schedule(
									new Runnable() {
										public void run() {
											try {
												ZalmeRioJobsManager.getInstance().addJob(seperateZalmeRioQueueJob);
											} catch (Exception e) {
												log.error("Failed to execute verifier job " + seperateZalmeRioQueueJob,e);
											}
										}
									}
									, 
									cacheKeysToMergedJobsEntry.getKey(), TimeUnit.MILLISECONDS);
						}
						catch (Exception e) {
							log.error("Failed to execute verifier job " + seperateZalmeRioQueueJob,e);
						}
					}
				}
				// External group jobs are scheduled with the same delay as their builder's monitor
				// jobs.
				List<ZalmeRioQueueJob> externalGroupsJobs = jobBuilder.getExternalGroupsJobs();
				if (externalGroupsJobs != null){
					for (final ZalmeRioQueueJob externalGroupsJob : externalGroupsJobs) {
						try{
							ZalmeRioJobsManager.getInstance().getScheduler().schedule(
									new Runnable() {
										public void run() {
											try {
												ZalmeRioJobsManager.getInstance().addJob(externalGroupsJob);
											} catch (Exception e) {
												log.error("Failed to add group job " + externalGroupsJob,e);
											}
										}
									}
									, 
									cacheKeysToMergedJobsEntry.getKey(), TimeUnit.MILLISECONDS);
						}
						catch (Exception e) {
							log.error("Failed to add group job " + externalGroupsJob,e);
						}
					}
				}
				
			} catch (Exception e) {
				// A failure for one delay is logged with the delay and its monitors, and the
				// remaining delays are still processed.
				log.error("Failed to create monitor jobs delay for " +
						"delay " + cacheKeysToMergedJobsEntry.getKey()
						+ " and monitors " + jobBuilder.getMonitors()
				,e);
			}
		}		
	}
	/**
	 * Reads the id set stored under keyToMapFromVerifierManager in the manager's
	 * mergeVerifierJobIdToListOfMonitors and resolves each id. An id whose verifier no longer
	 * exists is logged and left out, so the map holds only live verifiers, keyed by id.
	 */
	private HashMap<String,Verifier> fillVerifierIdsMap() {
		VerifierManager vmgr = SiteManagment.getInstance().getVerifierManager();
		HashMap<String,Verifier> ret=new HashMap<String,Verifier>();
		Set<String> verifierIdsList = vmgr.mergeVerifierJobIdToListOfMonitors.get(keyToMapFromVerifierManager);
		Verifier ver=null;
		for(String verifierId:verifierIdsList){
			ver=vmgr.getVerfierFromId(verifierId);
			if(ver==null){
				log.error("Can not create job since verifier was deleted - " + verifierId);
				continue;
			}
			ret.put(verifierId,ver);
		}
		return ret;
	}
	@Override
	public void setConfiguration(Element elem) {
		// Only the key is read; a missing attribute gives null, and the base class's
		// setConfiguration is not called.
		this.keyToMapFromVerifierManager = XMLUtil.getAttribute(elem, KEY_TO_VERIFIERS_IDS, null);
	}
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(KEY_TO_VERIFIERS_IDS, keyToMapFromVerifierManager);
		return elem;
	}

	public String getKeyToMapFromVerifierManager() {
		return keyToMapFromVerifierManager;
	}

	public void setKeyToMapFromVerifierManager(String keyToMapFromVerifierManager) {
		this.keyToMapFromVerifierManager = keyToMapFromVerifierManager;
	}

}
