/*
 * Describes a pending commit of computation results tied to a source data reference key. When the
 * store asks for a commit object, it builds a ComputationResultsFileDataCommit that carries the
 * key and the analytics info.
 */
package zalmerio.eye.data.store.analytics;

import zalmerio.eye.data.log.info.LogAnalyticsInfo;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.data.CommitDataInfo;

public class ComputationResultsCommitDataInfo extends CommitDataInfo {
	protected String sourceDataReferenceKey;
	
	/**
	 * Transient, so it is not kept if this object is serialized; it is only handed on to the
	 * commit built below.
	 */
	protected transient LogAnalyticsInfo logAnalyticsInfo;
	
	public ComputationResultsCommitDataInfo(String sourceDataReferenceKey){
		this.sourceDataReferenceKey = sourceDataReferenceKey;
	}

	/**
	 * Returns null when no source key is set; otherwise a fresh commit receives the key and the
	 * current analytics info.
	 */
	@Override
	public DataCommit createDataCommit(DataCommit lastDataCommit) {
		ComputationResultsFileDataCommit computationResultsFileDataCommit = null;
		if(sourceDataReferenceKey != null){
			computationResultsFileDataCommit = new ComputationResultsFileDataCommit();
			computationResultsFileDataCommit.setSourceDataRefKey(sourceDataReferenceKey);
			computationResultsFileDataCommit.setLogAnalyticsInfo(logAnalyticsInfo);
		}
		return computationResultsFileDataCommit;
	}
	
	public String getSourceDataReferenceKey() {
		return sourceDataReferenceKey;
	}

	public void setSourceDataReferenceKey(String sourceDataReferenceKey) {
		this.sourceDataReferenceKey = sourceDataReferenceKey;
	}

	public LogAnalyticsInfo getLogAnalyticsInfo() {
		return logAnalyticsInfo;
	}


	public void setLogAnalyticsInfo(LogAnalyticsInfo logAnalyticsInfo) {
		this.logAnalyticsInfo = logAnalyticsInfo;
	}

}
