package zalmerio.eye.data.consumers.requests;

import java.util.List;

import zalmerio.eye.data.consumers.DataConsumerRunner;
import zalmerio.eye.data.index.IndexingRequest;

/**
 * This class is a request to run multiple data consumers
 */

public class MultiDataConsumerRequest  extends IndexingRequest  {
	
	
	/**
	 * This log id is kept apart from the lbm id handed to the parent, though the two-argument
	 * constructor starts it at that same value.
	 */
	private String logId;
	
	/**
	 * Directory under each lbm that contains the data consumer property and style files
	 */
	protected String dataConsumerDirectory = null;
	
	/**
	 * External data consumers that needs to be executed (like stats etc)
	 */
	protected List<DataConsumerRunner> extDataConsumerRunners = null;
	
	/**
	 *  If this flag is set to true, consumers that maintain references to data refs will have to start browsing data from start 
	 *  (for example s3 uploader) 
	 *  This flag will be false (by default) for other cron jobs that runs on the hot data and runs once per period
	 */
	protected boolean forceRunFromStart = false;
	
	/**
	 * These limits start at -1, a value no real count or time can take, so callers can tell a
	 * limit that was never set.
	 */
	protected long maxLogRead = -1;
	protected int maxLogReadToCommit = -1;
	protected long maxTimeToCommit = -1;
	
	/**
	 * Off by default, so maintenance runs only when a caller turns it on.
	 */
	protected boolean runMaintenance = false;
	
	
	
	/**
	 * Leaves the log id null, while the other constructor copies the lbm id into it.
	 */
	public MultiDataConsumerRequest(){};
	
	public MultiDataConsumerRequest(String lbmId, boolean create){
		super(lbmId, create);
		// The log id starts as the lbm id and can be changed later through setLogId.
		setLogId(lbmId);
	};

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public String getLogId() {
		return logId;
	}

	public String getDataConsumerDirectory() {
		return dataConsumerDirectory;
	}

	public void setDataConsumerDirectory(String dataConsumerDirectory) {
		this.dataConsumerDirectory = dataConsumerDirectory;
	}
	
	/**
	 * Null unless set, so callers must check before going through the list.
	 */
	public List<DataConsumerRunner> getExtDataConsumerRunners() {
		return extDataConsumerRunners;
	}

	public void setExtDataConsumerRunners(List<DataConsumerRunner> extDataConsumerRunners) {
		this.extDataConsumerRunners = extDataConsumerRunners;
	}
	
	public boolean isForceRunFromStart() {
		return forceRunFromStart;
	}

	public void setForceRunFromStart(boolean forceRunFromStart) {
		this.forceRunFromStart = forceRunFromStart;
	}
	
	public long getMaxLogRead() {
		return maxLogRead;
	}

	public void setMaxLogRead(long maxLogRead) {
		this.maxLogRead = maxLogRead;
	}
	
	public int getMaxLogReadToCommit() {
		return maxLogReadToCommit;
	}
	
	public void setMaxLogReadToCommit(int maxLogReadToCommit) {
		this.maxLogReadToCommit = maxLogReadToCommit;
	}
	
	public long getMaxTimeToCommit() {
		return maxTimeToCommit;
	}
	
	public void setMaxTimeToCommit(long maxTimeToCommit) {
		this.maxTimeToCommit = maxTimeToCommit;
	}

	public boolean isRunMaintenance() {
		return runMaintenance;
	}

	public void setRunMaintenance(boolean runMaintenance) {
		this.runMaintenance = runMaintenance;
	}
	
}
