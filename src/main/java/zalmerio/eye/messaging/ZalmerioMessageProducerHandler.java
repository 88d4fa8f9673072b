/*
 * Abstract base for producer handlers that gives each subclass a logger named after its runtime
 * class.
 */
package zalmerio.eye.messaging;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.MessageProducerHandler;

public abstract class ZalmerioMessageProducerHandler extends MessageProducerHandler {

    protected Logger log = Logger.getLogger(getClass());

}
