/*
 * Builds a "runDataForwarder" request for one forwarder. The id is set as the "forwarderId"
 * property, the same name the extended forwarder consumer reads. Any response is ignored, so the
 * caller gets no confirmation that the run happened.
 */
package zalmerio.eye.messaging.producers.data.forwarding;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageProducerHandler;

public class ZalmerioExtendedDataForwarderProducerHandler extends ZalmerioMessageProducerHandler {

    protected String forwarderId = null;

    public ZalmerioExtendedDataForwarderProducerHandler(String forwarderId) {
        this.forwarderId = forwarderId;
    }

    @Override
    protected ZalmeRioMessage getRequest() {
        ZalmeRioMessage msg = new ZalmeRioMessage();
        msg.setHandlerKey("runDataForwarder");
        // A null id is set as given. The consuming side drops messages whose "forwarderId" is
        // null.
        msg.setProperty("forwarderId", forwarderId);
        return msg;
    }//end of getRequest function

    @Override
    protected void responseArrived(ZalmeRioMessage response) {

    }

}//end of class
