/*
 * Creates a data forwarder from a REST API input by building a new RestApiDataForwarderHandler
 * around the stored input and returning whatever its createForwarder call returns.
 */
package zalmerio.middleware.bl.manager.administration.dataForwarders.executers;

import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.dataForwarders.RestApiDataForwarderHandler;
import zalmerio.middleware.bl.manager.administration.dataForwarders.pojo.RestApiDataForwardersInput;

public class RestApiDataForwarderBEExecuter extends BEExecuter {
    protected RestApiDataForwardersInput input = null;

    public RestApiDataForwarderBEExecuter(RestApiDataForwardersInput input) {
        this.input = input;
    }

    @Override
    protected Object executeProcess() throws Exception {
        // A fresh handler is made on each run, so no handler state carries over between
        // executions.
        RestApiDataForwarderHandler restApiDataForwarderHandler = new RestApiDataForwarderHandler(input);
        return restApiDataForwarderHandler.createForwarder();
    }
}
