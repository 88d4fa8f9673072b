/*
 * Builds a bare request message keyed "fileListRequest" with no properties or data, and ignores
 * whatever response comes back.
 */
package zalmerio.eye.messaging.producers.browse;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;

public class FileListRequestMessageProducer extends ZalmerioMessageProducerHandler {

    @Override
    protected ZalmeRioMessage getRequest() {
        ZalmeRioMessage message = new ZalmeRioMessage();
        message.setHandlerKey("fileListRequest");
        return message;
    }

    @Override
    protected void responseArrived(ZalmeRioMessage response) {

    }
}
