/*
 * Triggers a reload of the data consumers through DataConsumerUtil. Styles are included only when
 * the "includeStyles" property equals the string "true"; otherwise the request keeps its default.
 */
package zalmerio.eye.messaging.consumers.data;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.data.consumers.DataConsumerUtil;
import zalmerio.eye.data.consumers.requests.DataConsumerReloadRequest;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;

public class UpdateDataConsumerConfConsumerHandler extends ZalmerioMessageConsumerHandler {
    @Override
    public void messageArrived(ZalmeRioMessage message) {
        DataConsumerReloadRequest dataConsumerReloadRequest = new DataConsumerReloadRequest();
        Object includeStyles = message.getProperty("includeStyles");
        if ("true".equals(includeStyles)) {
            dataConsumerReloadRequest.setIncludeStyles(true);
        }
        DataConsumerUtil.reloadDataConsumers(dataConsumerReloadRequest);
    }
}
