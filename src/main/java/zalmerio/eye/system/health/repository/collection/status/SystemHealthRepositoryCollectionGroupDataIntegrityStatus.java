/*
 * Aggregate integrity status for a group of logs. It keeps, for each issue type, how many logs
 * show that issue, along with the total number of logs merged in. addIntegrityStatus folds in
 * either another group's counts or a single log's issue list. updateSummary prints each nonzero
 * type as a percentage of all logs.
 */
package zalmerio.eye.system.health.repository.collection.status;

import java.io.Serializable;

import zalmerio.eye.data.store.log.issues.LogDataInfoIssue;
import zalmerio.eye.util.ZalmerioUtil;

public class SystemHealthRepositoryCollectionGroupDataIntegrityStatus extends SystemHealthRepositoryCollectionDataAbstractIntegrityStatus implements Serializable {

	private static final long serialVersionUID = 9151771030277681359L;
	
	/**
	 * Slot i counts logs with the issue type that LogDataInfoIssue.getTypeDisplay receives as i+1.
	 * The array must exist with at least four slots before log statuses are merged, because slots
	 * 0, 1 and 3 are written directly.
	 */
	protected int[] dataIntegrityLogsCount = null;
	/**
	 * Denominator for every percentage; it also grows for merged statuses of unrecognised types.
	 */
	protected int logsCount = 0;
	
	
	public int[] getDataIntegrityLogsCount() {
		return dataIntegrityLogsCount;
	}
	public void setDataIntegrityLogsCount(int[] dataIntegrityLogsCount) {
		this.dataIntegrityLogsCount = dataIntegrityLogsCount;
	}
	
	
	
	public int getLogsCount() {
		return logsCount;
	}
	public void setLogsCount(int logsCount) {
		this.logsCount = logsCount;
	}
	@Override
	public SystemHealthRepositoryCollectionDataStatusUpdateSummaryResult updateSummary(SystemHealthRepositoryCollectionDataStatusRequest request) {
		SystemHealthRepositoryCollectionDataStatusUpdateSummaryResult result = new SystemHealthRepositoryCollectionDataStatusUpdateSummaryResult();
		
		// Needs counts and a positive logsCount, so no percentage divides by zero.
		if(request.buffer != null && (this.dataIntegrityLogsCount != null && this.dataIntegrityLogsCount.length > 0) && logsCount > 0) {
			
			
			
			if(request.buffer.length() > 0) {
				request.buffer.append("\n");
			}
				
			
			// In detailed mode the result is ok only if some slot is nonzero; the short label is
			// always ok.
			if(request.detailed) {
				
				for(int i = 0 ; i < this.dataIntegrityLogsCount.length ; i++) {
					
					if(dataIntegrityLogsCount[i] > 0) {
						
						result.setOk(true);
					
						// A newline goes before each line after slot 0 when the buffer already
						// holds text.
						if(i > 0 && request.buffer.length() > 0) {
							request.buffer.append("\n");
						}
						
		
						request.buffer.append("\t");
						
						request.buffer.append(LogDataInfoIssue.getTypeDisplay(i+1));
						
						request.buffer.append(" in ");
						// For example, counts {2, 0, 0, 1} with 10 logs write the type-1 line
						// using formatPercentage(2, 10) and the type-4 line using
						// formatPercentage(1, 10).
						request.buffer.append(ZalmerioUtil.formatPercentage(dataIntegrityLogsCount[i], logsCount));
						request.buffer.append("% of the logs");
						
					}
					
				}
				

				
			} else {

				result.setOk(true);
				request.buffer.append("Data configuration issues (members)");
				
			}
			
		}
		
		return result;
	}
	

	
	@Override
	public void addIntegrityStatus(SystemHealthRepositoryCollectionDataAbstractIntegrityStatus status) {

		// A group-to-group merge adds counts element by element only when both arrays exist and
		// have equal length; otherwise nothing changes, logsCount included.
		if(status instanceof SystemHealthRepositoryCollectionGroupDataIntegrityStatus) {
			
			SystemHealthRepositoryCollectionGroupDataIntegrityStatus groupStatus = (SystemHealthRepositoryCollectionGroupDataIntegrityStatus) status;
			
			int[] arr = groupStatus.getDataIntegrityLogsCount();
			if(arr != null && dataIntegrityLogsCount != null && arr.length == dataIntegrityLogsCount.length) {

				for(int i=0 ; i<arr.length ; i++) {
					dataIntegrityLogsCount[i] = dataIntegrityLogsCount[i] + arr[i];
				}
				
				logsCount = logsCount + groupStatus.getLogsCount();
			
			}
			
		} else if(status instanceof SystemHealthRepositoryCollectionLogDataIntegrityStatus) {
			
			SystemHealthRepositoryCollectionLogDataIntegrityStatus logStatus = (SystemHealthRepositoryCollectionLogDataIntegrityStatus) status;
			
			SystemHealthRepositoryCollectionDataAbstractIntegrityStatus[] issues = logStatus.getDataIntegrityIssues();
			
			if(issues != null) {
				
				// Each issue of one log bumps its type slot: unparsed goes to 0, time difference
				// to 1, and out-of-range date to 3. Two issues of the same kind count twice, and
				// other issue types are not counted.
				for(int i=0 ; i<issues.length ; i++) {
					SystemHealthRepositoryCollectionDataAbstractIntegrityStatus systemHealthRepositoryCollectionDataAbstractIntegrityStatus = issues[i];

					if(systemHealthRepositoryCollectionDataAbstractIntegrityStatus instanceof SystemHealthRepositoryCollectionDataIntegrityOutOfRangeTimeStatus) {
						
						dataIntegrityLogsCount[3]++;
						
					} else if(systemHealthRepositoryCollectionDataAbstractIntegrityStatus instanceof SystemHealthRepositoryCollectionDataIntegrityTimeDiffStatus) {
						
						dataIntegrityLogsCount[1]++;
						
					} else if(systemHealthRepositoryCollectionDataAbstractIntegrityStatus instanceof SystemHealthRepositoryCollectionDataIntegrityUnparsedStatus) {
						
						dataIntegrityLogsCount[0]++;
						
					}

				}
				
			}
			

			// A log adds exactly one to the total, whether it has many issues or none.
			logsCount++;
			
		} else {
			
			// Any other status still counts as one log, which raises the denominator without
			// touching a type slot.
			logsCount++;
		}
		
		
		
	}
	
	
	
	

}
