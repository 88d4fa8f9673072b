/*
 * Serializable carrier grouping an lbm id, its LogDataInfo, a LogFileDataCommit and the save
 * response for that commit, sent as message data by UpdateLogDataInfoProducerHandler. That handler
 * sets the priority flag itself just before sending, based on whether the lbm id is live, so any
 * value a caller sets beforehand is overwritten.
 */
package zalmerio.eye.util.cluster.com.client.producers.data;

import java.io.Serializable;

import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.log.LogDataInfo;
import zalmerio.eye.data.store.log.LogFileDataCommit;

public class LogFileDataCommitWrapper implements Serializable {

	/**
	 * Fixed so that both ends of the message agree on the class version when the wrapper is
	 * serialized.
	 */
	private static final long serialVersionUID = 1468019492321678059L;
	protected String lbmId;
	protected LogDataInfo logDataInfo;
	protected LogFileDataCommit dataCommit;
	protected DataCommit.DataCommitSaveResponse dataCommitSaveResponse;
	/**
	 * The constructor leaves this false; only setPriority changes it.
	 */
	protected boolean isPriority = false;

	public LogFileDataCommitWrapper(String lbmId, LogDataInfo logDataInfo,
			LogFileDataCommit dataCommit,
			DataCommit.DataCommitSaveResponse dataCommitSaveResponse) {
		super();
		this.lbmId = lbmId;
		this.logDataInfo = logDataInfo;
		this.dataCommit = dataCommit;
		this.dataCommitSaveResponse = dataCommitSaveResponse;
	}

	public String getLbmId() {
		return lbmId;
	}

	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}

	public LogDataInfo getLogDataInfo() {
		return logDataInfo;
	}

	public void setLogDataInfo(LogDataInfo logDataInfo) {
		this.logDataInfo = logDataInfo;
	}

	public LogFileDataCommit getDataCommit() {
		return dataCommit;
	}

	public void setDataCommit(LogFileDataCommit dataCommit) {
		this.dataCommit = dataCommit;
	}

	public DataCommit.DataCommitSaveResponse getDataCommitSaveResponse() {
		return dataCommitSaveResponse;
	}

	public void setDataCommitSaveResponse(
			DataCommit.DataCommitSaveResponse dataCommitSaveResponse) {
		this.dataCommitSaveResponse = dataCommitSaveResponse;
	}

	public boolean isPriority() {
		return isPriority;
	}

	public void setPriority(boolean isPriority) {
		this.isPriority = isPriority;
	}
}
