package zalmerio.eye.data.consumers;

import org.apache.log4j.Logger;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.consumers.exceptions.DataConsumerException;
import zalmerio.eye.data.consumers.requests.DataConsumerInitRequest;
import zalmerio.eye.data.consumers.requests.DataConsumerOptimizeRequest;
import zalmerio.eye.data.consumers.requests.DataConsumerPostRunRequest;
import zalmerio.eye.data.consumers.requests.DataConsumerRunRequest;
import zalmerio.eye.data.consumers.responses.DataConsumerResponse;

/**
 * Subclasses must implement run and postRun. Each runner holds one log's type, id and consumer
 * info.
 */
public abstract class DataConsumerRunner {

	/**
	 * default jobStatus that can be used as a progress monitor
	 */
	protected final JobStatus jobStatus = new JobStatus();
	
	/**
	 * Logger
	 */
	protected Logger log = Logger.getLogger(this.getClass());
	
	/**
	 * log type
	 */
	protected String logType;

	/**
	 * log id
	 */
	protected String logId;
	
	/**
	 * information of data consumer
	 */
	protected DataConsumerInfo info;
	
	/** 
	 * constructor 
	 */
	public DataConsumerRunner() {
		
	}
	
	/**
	 * 
	 * inits consumer runner
	 * 
	 * @param DataConsumerInitRequest dataConsumerInitRequest
	 * @throws DataConsumerException
	 */
	public void init(DataConsumerInitRequest dataConsumerInitRequest) throws DataConsumerException {
		// Null request values leave the current log type and id unchanged, so a reinit can update
		// only one of them.
		if (dataConsumerInitRequest.getLogType() != null) {
			setLogType(dataConsumerInitRequest.getLogType());
		}

		if (dataConsumerInitRequest.getLogId() != null) {
			setLogId(dataConsumerInitRequest.getLogId());
		}
	}
	
	/**
	 * 
	 * re-inits consumer runner
	 * 
	 * @param DataConsumerInitRequest dataConsumerInitRequest
	 * @throws DataConsumerException
	 */
	public void reinit(DataConsumerInitRequest dataConsumerInitRequest) throws DataConsumerException {
		// Reinit reuses init by default. Override it if reinitializing needs extra steps.
		init(dataConsumerInitRequest);
	}
	
	/**
	 *  main func - run
	 * 
	 * @param DataConsumerRunRequest dataConsumerRunRequest
	 * @return DataConsumerResponse
	 * @throws DataConsumerException
	 */
	public abstract DataConsumerResponse run(DataConsumerRunRequest dataConsumerRunRequest) throws DataConsumerException;

	/**
	 * post run func - post run 
	 * 
	 * @param DataConsumerPostRunRequest dataConsumerPostRunRequest
	 * @return DataConsumerResponse
	 * @throws DataConsumerException
	 */
	public abstract DataConsumerResponse postRun(DataConsumerPostRunRequest dataConsumerPostRunRequest) throws DataConsumerException;

	/** 
	 * optimize data consumer 
	 * default implementation runs no optimization and reports success
	 * 
	 * @param DataConsumerOptimizeRequest dataConsumerOptimizeRequest
	 * @return DataConsumerResponse
	 */
	public DataConsumerResponse optimize(DataConsumerOptimizeRequest dataConsumerOptimizeRequest) throws DataConsumerException {
		return new DataConsumerResponse(true);
	}
	
	// ***** Setters and Getters *****

	/**
	 * @return the logType
	 */
	public String getLogType() {
		return logType;
	}

	/**
	 * @param logType the logType to set
	 */
	public void setLogType(String logType) {
		this.logType = logType;
	}

	/**
	 * @return the logId
	 */
	public String getLogId() {
		return logId;
	}

	/**
	 * @param logId the logId to set
	 */
	public void setLogId(String logId) {
		this.logId = logId;
	}
	
	/**
	 * @return the info
	 */
	public DataConsumerInfo getInfo() {
		return info;
	}
	
	/**
	 * @param info the info to set
	 */
	public void setInfo(DataConsumerInfo info) {
		this.info = info;
	}
}
