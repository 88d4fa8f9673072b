/*
 * Queues one data-store archiving job for each log collection policy whose storage policy has
 * archiving enabled, unless the task is disabled or the licence check fails. For each such policy
 * with a non-empty id, a builder makes the job and the shared jobs manager receives it. The
 * configuration adds the concrete class name to the inherited XML element. main runs the task once
 * and then ends the JVM.
 */
package zalmerio.eye.data.store.collection;

import com.zalmerio.logcollection.storage.StoragePolicy;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.ZalmeRioDataStoreArchivingMultiJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.util.StringUtil;

public class StoreArchivingTask extends XpoTask {

	public final static String STORE_ACHIVING_TYPE = "StoreArchiving";
	
	@Override
	public String getType() {
		return STORE_ACHIVING_TYPE;
	}

	@Override
	public void execute() {
		if(isDisabled() || !shouldBeExecutedByLicense())
			return;
		try {
			// A null list is treated as no policies, so nothing is queued.
			List<LogCollectionPolicy> policies = LogCollectionSystemManager.getInstance().getLogCollectionPolicies(null);
			if(policies != null){
				for (int i = 0; i < policies.size(); i++) {
					LogCollectionPolicy p = policies.get(i);
					if(p != null){
						StoragePolicy storagePoicy = p.getStoragePolicy();
						if(storagePoicy != null && storagePoicy.isEnableArchiving()){
							// A new builder per policy keeps one policy's id from carrying over to
							// the next.
							ZalmeRioDataStoreArchivingMultiJobBuilder builder = new ZalmeRioDataStoreArchivingMultiJobBuilder();
							if (!StringUtil.isEmpty(p.getId())) {
								builder.setCollectionPolicyId(p.getId());
								ZalmeRioQueueJob logArchivingJob = builder.createZalmeRioQueueJob();
								if (logArchivingJob != null) {
									ZalmeRioJobsManager.getInstance().addJob(logArchivingJob);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// One try spans the whole loop, so the first exception stops queuing for all later
			// policies; only the inherited type is logged, not the exception.
			log.error("Failed to add archiving job for group " + type);
		}	
	}
	
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// Set after the superclass fills the element, so it overwrites any inherited classKey.
		elem.setAttribute("classKey" , getClass().getName());
		return elem;
	}
	
	public static void main(String[] args) {
		System.out.println("Start running store achiving task");
		StoreArchivingTask task = new StoreArchivingTask();
		task.execute();
		System.out.println("Store achiving task complete");
		// Ends the JVM even if threads started by queued jobs are still running.
		System.exit(0);
	}

}
