/*
 * Scheduled job that turns a stored collection unit id into a queued collection job. The id
 * round-trips through the job's XML configuration under the cuId attribute. On execute, after the
 * license check, the id is looked up in the collection units manager. If the unit exists, a
 * builder creates a queue job that is handed to the jobs manager.
 */
package com.zalmerio.logcollection.scheduler;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.CollectionUnitsManager;
import com.zalmerio.logcollection.LogCollectionManager;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.ZalmeRioCollectionJobBuilder;
import zalmerio.eye.scheduler.XpoJob;
import zalmerio.eye.util.XMLUtil;

public class CollectionUnitJob extends XpoJob {
	
	
	public static final String COLLECTION_UNIT_ID_ATT = "cuId";
	
	
	protected String cuId;
	
	
	
	protected static final Logger log = Logger.getLogger(CollectionUnitJob.class);
	
	public void execute() {
		
		if(!shouldBeExecutedByLicense())
			return;

		// A null id or an id with no matching unit makes execute return without doing anything or
		// logging.
		if(cuId != null) {
			CollectionUnitsManager cuMgr = LogCollectionManager.getInstance().getCollectionUnitsManager();
			CollectionUnit cu = cuMgr.getCollectionUnit(cuId);
			if(cu != null) {
				
				try {
					ZalmeRioCollectionJobBuilder builder = new ZalmeRioCollectionJobBuilder();
					builder.setCollectionId(cuId);
					builder.setCollectionUnit(cu);
					ZalmeRioJobsManager.getInstance().addJob(builder.createZalmeRioQueueJob());
				} catch (Exception e) {
					// Builder or queue failures are logged and not rethrown, so execute does not
					// throw from this step.
					log.error("Failed to add collection job "+cuId, e);
				}
				
			}
		}
	}
	
	public void setConfiguration(Element elem) {
		// An absent attribute gives a null id, which turns execute into a no-op.
		setCuId(XMLUtil.getAttribute(elem, COLLECTION_UNIT_ID_ATT, null));
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		
		if(cuId != null) 
			elem.setAttribute(COLLECTION_UNIT_ID_ATT, cuId);
		
		return elem;
	}
	
	public String getCuId() {
		return cuId;
	}

	public void setCuId(String cuId) {
		this.cuId = cuId;
	}
	
	
	
}
