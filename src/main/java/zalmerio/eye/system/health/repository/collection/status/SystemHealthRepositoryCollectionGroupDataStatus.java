/*
 * Keeps running totals of logs and failing logs across child data statuses and writes them into a
 * summary buffer. addStatus folds in each child: a group child adds its own totals, a child with a
 * rules status counts as one failing log, and anything else counts as one clean log. After each
 * fold, the total is pushed to the integrity status when that status is the group kind.
 * updateSummary writes either a detailed percentage line or a short heading, and the short
 * heading's help dialog text comes from a recursive detailed call.
 */
package zalmerio.eye.system.health.repository.collection.status;

import zalmerio.eye.util.ZalmerioUtil;

public class SystemHealthRepositoryCollectionGroupDataStatus extends SystemHealthRepositoryCollectionDataStatus {
	private static final long serialVersionUID = 8040506021080316376L;

	/**
	 * Both counters grow only through addStatus, and the setters overwrite them directly.
	 */
	protected int logsFailuresCount = 0;
	protected int logsCount = 0;

	public int getLogsFailuresCount() {
		return logsFailuresCount;
	}
	public void setLogsFailuresCount(int logsFailuresCount) {
		this.logsFailuresCount = logsFailuresCount;
	}
	public int getLogsCount() {
		return logsCount;
	}
	public void setLogsCount(int logsCount) {
		this.logsCount = logsCount;
	}
	
	public void updateSummary(SystemHealthRepositoryCollectionDataStatusRequest request) {
		// With no buffer to write into, nothing is rendered and the parent summary is skipped too.
		if(request.buffer == null){
			return;
		}
		
		if(request.detailed){
			// percentage of logs with failures
			if(request.buffer.length() > 0){
				request.buffer.append("\n");
			}
			// With 3 failing logs out of 12, formatPercentage receives (3, 12), and the literal "%
			// of the logs" suffix is appended after its result.
			request.buffer.append(ZalmerioUtil.formatPercentage(logsFailuresCount, logsCount));
			request.buffer.append("% of the logs");
		}else{
			// The short form shows the heading only when at least one log has failed.
			if(logsFailuresCount > 0 && logsCount > 0){
				if(request.buffer.length() > 0){
					request.buffer.append("\n");
				}
				request.buffer.append("Data volume issues (members)");
				
				// update with help tips using appendHelpIndicator
				SystemHealthRepositoryCollectionDataStatusRequest detailedRequest = new SystemHealthRepositoryCollectionDataStatusRequest();
				detailedRequest.setBuffer(new StringBuffer());
				detailedRequest.setDetailed(true);
				detailedRequest.setBaseDirectory(request.getBaseDirectory());
				detailedRequest.setKey(request.getKey());
				updateSummary(detailedRequest);

				String dialogContents = detailedRequest.getBuffer().toString();
				if(dialogContents != null && dialogContents.length() > 0){
					// The dialog content is HTML, so line breaks become <br>.
					dialogContents = ZalmerioUtil.replaceAll(dialogContents, "\n", "<br>");
					appendHelpIndicator(request, "volume", "Data volume issues (members)", dialogContents);
				}
			}
			// The parent summary is appended only in the short form, after the volume heading.
			super.updateSummary(request);
		}
	}
	
	public void addStatus(SystemHealthRepositoryCollectionDataStatus dataStatus) {
		super.addStatus(dataStatus);
		
		if(dataStatus instanceof SystemHealthRepositoryCollectionGroupDataStatus groupDataStatus ){
			logsCount += groupDataStatus.getLogsCount();
			logsFailuresCount += groupDataStatus.getLogsFailuresCount();
		}else if(dataStatus != null && dataStatus.getRulesStatus() != null){
			logsFailuresCount++;
			logsCount++;
		}else{
			logsCount++;
		}
		
		// keep the integrity status logs count in sync
		if(integrityStatus != null && integrityStatus instanceof SystemHealthRepositoryCollectionGroupDataIntegrityStatus){
			((SystemHealthRepositoryCollectionGroupDataIntegrityStatus)integrityStatus).setLogsCount(logsCount);
		}
	}
	
	public void createIntegrityStatus() {
		SystemHealthRepositoryCollectionGroupDataIntegrityStatus integrityStatus = new SystemHealthRepositoryCollectionGroupDataIntegrityStatus();
		// The integrity status starts with a zero-filled four-slot count array.
		integrityStatus.setDataIntegrityLogsCount(new int[4]);
		// This seeds the integrity status with the count at creation time, and later addStatus
		// calls keep it current.
		integrityStatus.logsCount = logsCount;
		this.integrityStatus = integrityStatus;
	}
	
}
