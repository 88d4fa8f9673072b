/*
 * Integrity status for a log whose records carry a date outside the accepted range. It is rendered
 * as one tab-indented line, which includes the formatted date in detailed mode.
 */
package zalmerio.eye.system.health.repository.collection.status;

import zalmerio.eye.util.DateUtil;

public class SystemHealthRepositoryCollectionDataIntegrityOutOfRangeTimeStatus extends SystemHealthRepositoryCollectionDataAbstractIntegrityStatus {

	private static final long serialVersionUID = -5238646606389972079L;
	
	/**
	 * Passed to DateUtil.formatDate in the detailed line; it stays -1 until setTime is called.
	 */
	protected long time = -1;
	protected boolean future = true;
	
	
	
	
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	
	
	
	
	public boolean isFuture() {
		return future;
	}
	public void setFuture(boolean future) {
		this.future = future;
	}




	@Override
	public SystemHealthRepositoryCollectionDataStatusUpdateSummaryResult updateSummary(SystemHealthRepositoryCollectionDataStatusRequest request) {
		SystemHealthRepositoryCollectionDataStatusUpdateSummaryResult result = new SystemHealthRepositoryCollectionDataStatusUpdateSummaryResult();
		
		// With a null buffer the result stays not ok, so the caller adds no help indicator or
		// links for this status.
		if(request.buffer != null) {
			result.setOk(true);
			
			request.buffer.append("\t");
			
			if(request.detailed) {
				
				// No newline is written, so the line runs on from whatever text is already in a
				// shared buffer.
				request.buffer.append("Date out of range: ");
				request.buffer.append(DateUtil.formatDate(time));
				
			} else {

				request.buffer.append("Date out of range");
				
			}
		}
		
		
		return result;
	
		
	}
	
	
	
	

}
