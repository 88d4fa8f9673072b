/*
 * Carries one commit with its save response, plus four flags that LogDataHandler combines with the
 * log's own settings. updateLogDataInfo and runIndexing default to true. runAnalytics and
 * runDataConsumer are read from configuration each time an instance is created, with defaults
 * false and true. The setter for runDataConsumer is named setDataConsumer.
 */
package zalmerio.eye.data.store.log;

import zalmerio.config.Configuration;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.ZalmerioDataHandlerRequest;

public class LogDataHandlerRequest extends ZalmerioDataHandlerRequest {

    protected boolean updateLogDataInfo = true;

    protected boolean runIndexing = true;

    protected boolean runAnalytics = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("collection.postCommit.runAnalytics", false);

    protected boolean runDataConsumer = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("collection.runDataConsumer", true);


    protected DataCommit dataCommit;

    protected DataCommit.DataCommitSaveResponse dataCommitSaveResponse;
    

    /**
     * Leaves the commit null, so the handler's update step returns early unless setDataCommit is
     * called.
     */
    public LogDataHandlerRequest() {
    }
    
    public LogDataHandlerRequest(DataCommit dataCommit, DataCommit.DataCommitSaveResponse dataCommitSaveResponse) {
    	this.dataCommit = dataCommit;
    	this.dataCommitSaveResponse = dataCommitSaveResponse;
    }
    
    

    public boolean isUpdateLogDataInfo() {
        return updateLogDataInfo;
    }

    public void setUpdateLogDataInfo(boolean updateLogDataInfo) {
        this.updateLogDataInfo = updateLogDataInfo;
    }

    public boolean isRunIndexing() {
        return runIndexing;
    }

    public void setRunIndexing(boolean runIndexing) {
        this.runIndexing = runIndexing;
    }

    public boolean isRunAnalytics() {
        return runAnalytics;
    }

    public void setRunAnalytics(boolean runAnalytics) {
        this.runAnalytics = runAnalytics;
    }

    public boolean isRunDataConsumer() {
        return runDataConsumer;
    }

    public void setDataConsumer(boolean runDataConsumer) {
        this.runDataConsumer = runDataConsumer;
    }

    public DataCommit getDataCommit() {
        return dataCommit;
    }

    public void setDataCommit(DataCommit dataCommit) {
        this.dataCommit = dataCommit;
    }
    
    

	public DataCommit.DataCommitSaveResponse getDataCommitSaveResponse() {
		return dataCommitSaveResponse;
	}

	public void setDataCommitSaveResponse(DataCommit.DataCommitSaveResponse dataCommitSaveResponse) {
		this.dataCommitSaveResponse = dataCommitSaveResponse;
	}
    
    
    
}
