/*
 * Base for integrity statuses that render themselves as text: getSummary builds a request carrying
 * the detail flag, lets the subclass's updateSummary append to that request's buffer, and returns
 * the buffer's text.
 */
package zalmerio.eye.system.health.repository.collection.status;

import java.io.Serializable;

public abstract class SystemHealthRepositoryCollectionDataAbstractIntegrityStatus implements Serializable {

	private static final long serialVersionUID = -3653727000217806656L;


	
	

	public String getSummary(boolean detailed) {
		
		SystemHealthRepositoryCollectionDataStatusRequest request = new SystemHealthRepositoryCollectionDataStatusRequest();
		request.setDetailed(detailed);
		
		updateSummary(request);
	
		return request.buffer.toString();
		
	}



	public abstract SystemHealthRepositoryCollectionDataStatusUpdateSummaryResult updateSummary(SystemHealthRepositoryCollectionDataStatusRequest request);
	
	
	
	/**
	 * Does nothing here, so a merge into this type is silently dropped; the group status overrides
	 * it to add counts.
	 */
	public void addIntegrityStatus(SystemHealthRepositoryCollectionDataAbstractIntegrityStatus status) {
		
		
		
	}
	
	

}
