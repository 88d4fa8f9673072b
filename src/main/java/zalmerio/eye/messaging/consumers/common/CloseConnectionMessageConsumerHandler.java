/*
 * Ends a client's message session: the session named by the incoming message's id is unregistered,
 * and a new response message carrying a plain-text close notice replaces the inherited one.
 */
package zalmerio.eye.messaging.consumers.common;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;

/**
 * Unregisters the message session and answers with a close notice
 *
 */
public class CloseConnectionMessageConsumerHandler extends ZalmerioMessageConsumerHandler {

    @Override
    public void messageArrived(ZalmeRioMessage message) {
        sesMgr.unregisterSession(message.getSessionId());
        responseMessage = new ZalmeRioMessage();
        String text = "close the connection";
        responseMessage.setData(text);
    }
}
