/*
 * Integrity status for the share of a log's records that could not be parsed. In detailed mode it
 * renders the unparsed count as a percentage of all events.
 */
package zalmerio.eye.system.health.repository.collection.status;

import zalmerio.eye.util.ZalmerioUtil;

public class SystemHealthRepositoryCollectionDataIntegrityUnparsedStatus extends SystemHealthRepositoryCollectionDataAbstractIntegrityStatus {




	private static final long serialVersionUID = -1908804600085401705L;
	/**
	 * Numerator of the detailed percentage; -1 until set.
	 */
	protected long unparsed = -1;
	/**
	 * Denominator of the detailed percentage; the -1 default suppresses all output.
	 */
	protected long eventsCount = -1;
	
	
	
	
	
	
	public long getUnparsed() {
		return unparsed;
	}
	
	public void setUnparsed(long unparsed) {
		this.unparsed = unparsed;
	}
	
	
	
	
	
	
	public long getEventsCount() {
		return eventsCount;
	}
	
	public void setEventsCount(long eventsCount) {
		this.eventsCount = eventsCount;
	}

	
	
	

	@Override
	public SystemHealthRepositoryCollectionDataStatusUpdateSummaryResult updateSummary(SystemHealthRepositoryCollectionDataStatusRequest request) {
		SystemHealthRepositoryCollectionDataStatusUpdateSummaryResult result = new SystemHealthRepositoryCollectionDataStatusUpdateSummaryResult();
		
		// Requiring a positive event count keeps formatPercentage from receiving a zero
		// denominator; when it fails, nothing is written and the result is not ok.
		if(request.buffer != null && (eventsCount > 0)) {
			result.setOk(true);
			
			request.buffer.append("\t");
			
			if(request.detailed) {
				
				// For example, unparsed 5 and eventsCount 200 append formatPercentage(5, 200),
				// then "% ", then " unparsed records", leaving two spaces before the word.
				request.buffer.append(ZalmerioUtil.formatPercentage(unparsed, eventsCount));
				request.buffer.append("% ");
				request.buffer.append(" unparsed records");
				
			} else {

				request.buffer.append("Unparsed records");
				
			}
		}
		
		return result;
		
	}
	
	
}
