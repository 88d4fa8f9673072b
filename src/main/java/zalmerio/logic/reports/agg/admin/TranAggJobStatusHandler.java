/*
 * Builds the progress text for transaction aggregation from a JobStatus's primary and secondary
 * counters.
 */
package zalmerio.logic.reports.agg.admin;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.aggregate.AggJobStatusHandler;

public class TranAggJobStatusHandler extends AggJobStatusHandler {

	public TranAggJobStatusHandler(String message, JobStatus jobStatus) {
		super(message, jobStatus);
	}
	
	public String getCurrentStatus(){
		// Falls back to the bare message when there is no status, the total is not positive, or
		// the position is negative. For position 1200 of 5000 with secondary 2 of 3, it adds both
		// counts formatted by decFormat and " - 2/3 result sets". A secondary total of 1 or less
		// omits that part.
		if(jobStatus==null)return this.message;
		long total = jobStatus.getTotalSize();
		long pos = jobStatus.getPosition();		
		if(total<=0 || pos<0)
			return this.message;
		String seconderyMsg = "";
		if(jobStatus.getSeconderyTotalSize()>1){
			seconderyMsg = " - "+jobStatus.getSeconderyPosition()+"/"+jobStatus.getSeconderyTotalSize()+" result sets";
		}
		return this.message+" ("+decFormat.format(pos)+"/"+decFormat.format(total)+" transactions "+seconderyMsg+")";
	}
}
