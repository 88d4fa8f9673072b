/*
 * Turns an incoming message into a ready handler. The message's handler key is looked up in a
 * Properties map to get a class name, and that class is loaded and built by reflection. The
 * handler is then given the session manager and asked for the message's session. createHandler
 * reads prop, so the two-argument constructor must have supplied it.
 */
package zalmerio.common.messaging;

import java.util.Properties;

public class MessageManager {
    protected Properties prop = null;
    protected ZalmeRioMessageSessionManager sesMgr = null;


    public MessageManager() {

    }

    public MessageManager(Properties prop, ZalmeRioMessageSessionManager mgr) {
        sesMgr = mgr;
        this.prop = prop;
    }

    /**
     * A null or empty key is rejected before any lookup. The session manager is attached before
     * getSession is called with the message, and the handler is returned in that state.
     */
    public MessageConsumerHandler createMessageHandler(ZalmeRioMessage message) throws ZalmeRioMessagingException {
        String handlerKey = message.getHandlerKey();
        if (handlerKey == null || handlerKey.equals("")) {
            throw new ZalmeRioMessagingException("Handler key is null");
        } else {
            MessageConsumerHandler handler = createHandler(handlerKey);
            if (handler == null) {
                throw new ZalmeRioMessagingException("Failed to create handler for key - " + handlerKey);
            }
            handler.setSessionManager(sesMgr);
            handler.getSession(message);
            return handler;
        }

    }

    private MessageConsumerHandler createHandler(String handlerKey) throws ZalmeRioMessagingException {
        String className = "";
        if (handlerKey.equals("")) {
            return null;
        } else {
            // A key with no mapping, or an empty one, is used itself as the class name, so a
            // message can name its handler class directly. For example, a key "x.Handler" that is
            // absent from prop loads x.Handler.
            className = prop.getProperty(handlerKey);
            if (className == null || className.equals("")) {
                className = handlerKey;
            }

        }

        MessageConsumerHandler handler = null;
        try {
            // asSubclass throws ClassCastException for a class that is not a
            // MessageConsumerHandler. That error, a missing class and a missing no-argument
            // constructor all end up wrapped in ZalmeRioMessagingException.
            Class<? extends MessageConsumerHandler> handlerClass = MessageManager.class.getClassLoader().loadClass(className).asSubclass(MessageConsumerHandler.class);
            handler = handlerClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new ZalmeRioMessagingException("Failed to create handler with class name - " + className, e);
        }
        return handler;
    }


}
