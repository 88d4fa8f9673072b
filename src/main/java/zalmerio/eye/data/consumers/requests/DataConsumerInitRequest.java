package zalmerio.eye.data.consumers.requests;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.consumers.DataConsumerRef;
import zalmerio.eye.data.consumers.repository.DataConsumerRepository;

/**
 * This class is a request for data consumer to init. The request might not be complete/valid to run but it only used
 * for info purposes to the data consumer
 */
public class DataConsumerInitRequest {

	/**
	 * Sub mask of the log being browsed. for example can contain filter for specific date etc
	 */
	private RecordMask recordMask;
	private String logType;
	private String logId;
	
	/**
	 * The log browsing manager instance which can be used by the data consumer as reference to get metadata parser etc 
	 */
	private LogBrowsingManager lbm;
	
	/**
	 * A repository to save data that a consumer wants to keep for accessing later
	 */
	protected DataConsumerRepository repository = null;
	
	/**
	 * A data consumer reference that indicate same init of previous execution of the same consumer
	 */
	private DataConsumerRef initDataConsumerRef;
	
	
	
	/**
	 * The no-arg constructor leaves every field null, so a consumer must allow for any of them
	 * missing.
	 */
	public DataConsumerInitRequest() {};
	
	public DataConsumerInitRequest(RecordMask recordMask){
		this.recordMask = recordMask;
	};
	
	/**
	 * The log id and browsing manager stay null here, so consumers built this way cannot reach
	 * metadata through getLbm.
	 */
	public DataConsumerInitRequest(RecordMask recordMask, String logType){
		this.recordMask = recordMask;
		this.logType = logType;
	};
	
	/**
	 * The repository and initial consumer ref are never set by a constructor and must be supplied
	 * through their setters.
	 */
	public DataConsumerInitRequest(RecordMask recordMask, String logType, String logId, LogBrowsingManager lbm){
		this.recordMask = recordMask;
		this.logType = logType;
		this.logId = logId;
		this.lbm = lbm;
		
	};

	public RecordMask getRecordMask() {
		return recordMask;
	}
	
	public void setRecordMask(RecordMask recordMask) {
		this.recordMask = recordMask;
	}
	
	public String getLogType() {
		return logType;
	}
	
	public void setLogType(String logType) {
		this.logType = logType;
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}
	
	public LogBrowsingManager getLbm() {
		return lbm;
	}
	
	public void setLbm(LogBrowsingManager lbm) {
		this.lbm = lbm;
	}

	/**
	 * Null unless a caller set it, which a consumer can take to mean there is no earlier init to
	 * resume from.
	 */
	public DataConsumerRef getInitDataConsumerRef(){
		return initDataConsumerRef;
		
	}
	
	public void setInitDataConsumerRef(DataConsumerRef initDataConsumerRef){
		this.initDataConsumerRef = initDataConsumerRef;
		
	}
	
	public DataConsumerRepository getRepository() {
		return repository;
	}	
	
	public void setRepository(DataConsumerRepository repository) {
		this.repository = repository;
	}
	
	
}
