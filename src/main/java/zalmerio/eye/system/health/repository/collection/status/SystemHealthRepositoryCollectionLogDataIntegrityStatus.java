/*
 * Turns a list of data integrity issues into summary text and returns flags that tell the caller
 * what to add next to it. With no buffer or no issues, it returns an untouched default result.
 * Otherwise it marks the result ok: the detailed form writes each non-empty issue summary as a
 * tab-indented line, and the short form writes one heading and asks for view and edit links.
 */
package zalmerio.eye.system.health.repository.collection.status;

public class SystemHealthRepositoryCollectionLogDataIntegrityStatus extends
		SystemHealthRepositoryCollectionDataAbstractIntegrityStatus {
	private static final long serialVersionUID = -3730724653207289148L;
	protected SystemHealthRepositoryCollectionDataAbstractIntegrityStatus[] dataIntegrityIssues = null;

	public SystemHealthRepositoryCollectionDataAbstractIntegrityStatus[] getDataIntegrityIssues() {
		return dataIntegrityIssues;
	}
	public void setDataintegrityIssues(
			SystemHealthRepositoryCollectionDataAbstractIntegrityStatus[] dataIntegrityIssues) {
		this.dataIntegrityIssues = dataIntegrityIssues;
	}
	
	
	public SystemHealthRepositoryCollectionDataStatusUpdateSummaryResult updateSummary(SystemHealthRepositoryCollectionDataStatusRequest request) {
		SystemHealthRepositoryCollectionDataStatusUpdateSummaryResult result = new SystemHealthRepositoryCollectionDataStatusUpdateSummaryResult();
		// The early return leaves every flag at whatever the result constructor gives, so callers
		// can treat it as nothing written.
		if(request.buffer == null || dataIntegrityIssues == null || dataIntegrityIssues.length <= 0){
			return result;
		}
		
		// update result and request buffer
		result.setOk(true);
		// This separates the new output from text already in the shared buffer.
		if(request.buffer.length() > 0){
			request.buffer.append("\n");
		}			
		if(request.detailed){
			for(int i=0; i<dataIntegrityIssues.length; i++){
				String issueSummary = dataIntegrityIssues[i].getSummary(request.detailed);
				if(issueSummary != null && issueSummary.length() > 0){
					// The first issue uses the separator added above, and each later issue starts
					// on its own line.
					if(i > 0 && request.buffer.length() > 0){
						request.buffer.append("\n");
					}			
					request.buffer.append("\t");
					request.buffer.append(issueSummary);
				}
			}
		}else{
			request.buffer.append("Data configuration issues");
			result.setAddViewLink(true);
			result.setAddEditLink(true);
		}
		return result;
	}
}
