package zalmerio.middleware.bl.manager.administration.dataflow.pojo;

import com.zalmerio.plugins.common.interfaces.DataRequest;

/**
 * Used for the Data-Flow selector,
 * Currently contains only the data-request
 * */
public class DataFlowSelectorRequest {

    private DataRequest dataRequest;

    public DataRequest getDataRequest() {
        return dataRequest;
    }

    public void setDataRequest(DataRequest dataRequest) {
        this.dataRequest = dataRequest;
    }
}
