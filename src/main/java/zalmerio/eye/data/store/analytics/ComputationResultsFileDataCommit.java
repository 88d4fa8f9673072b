/*
 * Commit record for computation-results files that carries the source data reference key and
 * analytics info on top of the base commit. Copying goes through the base copy, which obtains its
 * instance from createDataCommit, and then sets the key. Extra-data saving and deletion are passed
 * straight to the base class.
 */
package zalmerio.eye.data.store.analytics;

import zalmerio.eye.data.log.info.LogAnalyticsInfo;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.DataCommitExtraDataInfo;
import zalmerio.eye.data.store.file.ExtraDataSaveResponse;

public class ComputationResultsFileDataCommit extends DataCommit{
	private static final long serialVersionUID = 5377623749808262260L;
	protected String sourceDataRefKey;
	protected LogAnalyticsInfo logAnalyticsInfo;
	
	/**
	 * The cast relies on super.copyDataCommit creating its instance through the createDataCommit
	 * override below. Only the source key is copied here.
	 */
	public DataCommit copyDataCommit(){
		ComputationResultsFileDataCommit result = (ComputationResultsFileDataCommit) super.copyDataCommit();
		result.setSourceDataRefKey(getSourceDataRefKey());
		return result;
	}
	
	/**
	 * Factory hook so that base-class copying yields this subclass.
	 */
	protected DataCommit createDataCommit(){
		return new ComputationResultsFileDataCommit();
	}
	
	public ExtraDataSaveResponse saveExtraData(DataCommitExtraDataInfo info){
		return super.saveExtraData(info);
	}
	
	public boolean deleteExtraData(DataCommitExtraDataInfo info){
		return super.deleteExtraData(info);
	}
	
	public String getSourceDataRefKey() {
		return sourceDataRefKey;
	}

	public void setSourceDataRefKey(String sourceDataRefKey) {
		this.sourceDataRefKey = sourceDataRefKey;
	}

	public LogAnalyticsInfo getLogAnalyticsInfo() {
		return logAnalyticsInfo;
	}

	public void setLogAnalyticsInfo(LogAnalyticsInfo logAnalyticsInfo) {
		this.logAnalyticsInfo = logAnalyticsInfo;
	}
}
