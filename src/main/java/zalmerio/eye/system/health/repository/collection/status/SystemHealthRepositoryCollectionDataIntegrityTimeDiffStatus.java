/*
 * Integrity status for a time offset between a log and the system. It renders as one tab-indented
 * line that shows a signed offset in detailed mode.
 */
package zalmerio.eye.system.health.repository.collection.status;

import zalmerio.eye.util.DateUtil;

public class SystemHealthRepositoryCollectionDataIntegrityTimeDiffStatus extends SystemHealthRepositoryCollectionDataAbstractIntegrityStatus {

	private static final long serialVersionUID = -6642313105038983704L;
	
	protected long timeDiff = -1;

	

	
	public long getTimeDiff() {
		return timeDiff;
	}


	public void setTimeDiff(long timeDiff) {
		this.timeDiff = timeDiff;
	}


	@Override
	public SystemHealthRepositoryCollectionDataStatusUpdateSummaryResult updateSummary(SystemHealthRepositoryCollectionDataStatusRequest request) {
		SystemHealthRepositoryCollectionDataStatusUpdateSummaryResult result = new SystemHealthRepositoryCollectionDataStatusUpdateSummaryResult();
		
		// A null buffer leaves the result not ok, so the caller skips the tooltip and links.
		if(request.buffer != null) {
			result.setOk(true);
			
			request.buffer.append("\t");
			
			if(request.detailed) {
				
				request.buffer.append("Time difference: ");
				
				
				// The sign is written by hand and only the magnitude goes to formatTime; for
				// example, -90000 appends "-" and then formatTime(90000), and 0 counts as
				// positive.
				if(timeDiff >= 0) {
					request.buffer.append("+");
					request.buffer.append(DateUtil.formatTime(timeDiff));
				} else {
					request.buffer.append("-");
					request.buffer.append(DateUtil.formatTime(-timeDiff));
				}
				
				
				
			} else {

				request.buffer.append("Time difference");
				
			}
		}
		
		return result;
		
	}
	
	

}
