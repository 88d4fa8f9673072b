/*
 * Turns plugin messages into ZalmerioDataMessage objects and hands them to the
 * ZalmerioDataMessagesListener singleton. An optional pre-write handler may rewrite a message's
 * text and host, either before the message is built (acting on the plugin message) or after
 * (acting on the built one), depending on handlePreWriteAfter. The handler is cached and fetched
 * again from the factory once the refresh interval has passed. A message whose text the handler
 * turns into the configured ignore text is set to null and dropped, and forwardData reports true
 * without forwarding it.
 */
package zalmerio.eye.plugin;

import com.zalmerio.plugins.common.interfaces.PluginDataForwarder;
import com.zalmerio.plugins.common.interfaces.PluginDataForwarderMessage;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerRecordHandler;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.ListenersRecordHandlerFactory;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.PreWriteListenerRecordHandler;
import zalmerio.eye.data.util.ZalmerioDataMessage;
import zalmerio.eye.data.util.listeners.ZalmerioDataMessagesListener;
import zalmerio.eye.media.listeners.ListenerAccountInfo;
import zalmerio.eye.util.StringUtil;

public class PluginDataForwarderImpl implements PluginDataForwarder
{
   private static final String KEY_DATA_SEPERATOR = "^^";
   protected static final Logger log = Logger.getLogger(PluginDataForwarderImpl.class);
   private String sourceId;
   private PluginKey key;
   /**
    * Stays null with the two-argument constructor, and then handlePreWrite returns at once, so no
    * pre-write ever runs.
    */
   private ListenerAccountInfo listenerAccountInfo = null;

   //pre-write configuration
   protected boolean loggerEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("listeners.plugin.preWrite.loggerEnabled",false);
   protected long preWriteHandlerUpdateIntervalMS = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("listeners.plugin.preWrite.handlerUpdateIntervalMS",60000);
   protected boolean handlePreWriteAfter = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("listeners.plugin.preWrite.prewriteAfterBuildMessage",false);
   /**
    * Flag when true it forces the data forwarder to fetch the flag listeners.plugin.preWrite.enabled to asknowledge
    whether the logic for handling the preWrite functionality is enabled
    */
   protected boolean checkPrewriteEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("listeners.plugin.preWrite.checkPrewriteEnabled",true);
   /**
    * Specifies a custom transformed message which can be used by the prewrite handler to skip forwarding of the message
    */
   protected String IGNORE_MESSAGE = Configuration.getInstance().getPropertiesManager().getProperty("listeners.plugin.preWrite.ignoreMessage","");
   /**
    * Flag indicating whether we should handle the logic for skiping forwarding of some messages.
    After calling
    transformZalmerioMessage
    we check if the message is the ignoreMessage and if so ignore forwarding it
    */
   protected boolean ignoreMessage = StringUtil.isNotEmpty(IGNORE_MESSAGE);
   /**
    * -1 means the handler has never been fetched; together with a null handler it forces the first
    * lookup.
    */
   protected long lastPreWriteHandlerUpdate = -1;
   protected GeneralListenerRecordHandler preWriteHandler = null;

   public PluginDataForwarderImpl(String sourceId, PluginKey key)
   {
      this.sourceId = sourceId;
      this.key = key;
   }

   public PluginDataForwarderImpl(String sourceId, PluginKey key, ListenerAccountInfo listenerAccountInfo)
   {
      this.sourceId = sourceId;
      this.key = key;
      this.listenerAccountInfo = listenerAccountInfo;
   }

   @Override
   public boolean forwardData(PluginDataForwarderMessage msg)
   {
      String ptrnMessage="";
      // In this mode the handler rewrites the plugin message itself before any text is built from
      // it.
      if (!handlePreWriteAfter) {
         handlePreWrite(msg,null);
      }
      // When ignoring is enabled, a null text also drops a message that arrived from the plugin
      // with no text.
      if (ignoreMessage && msg.getMessage() == null) {
         //ignore this message
         return true;
      }

      ZalmerioDataMessage xplgMsg;
      if (!msg.isCustomMessage()) {
         // With timestamp T, host h, no application name and no extra info, the text becomes
         // "XPLG:[ T ] [ h ] [  ][  ]" followed by the message.
         ptrnMessage = "XPLG:[ "+ msg.getTimestamp() + " ] [ " + (msg.getHost() != null ? msg.getHost() : "") + " ] [ " + (msg.getApplicationName() != null ? msg.getApplicationName() : "") + " ][ "+ (msg.getExtraInfo() != null ? msg.getExtraInfo() : "") + " ]" + msg.getMessage();
         xplgMsg = new ZalmerioDataMessage(0, sourceId, msg.getTimestamp(), ptrnMessage, msg.getHost());
      }
      else {
         ptrnMessage = msg.getMessage();
         // Custom messages keep their raw text and carry an empty source id and no host.
         xplgMsg = new ZalmerioDataMessage(0, "", msg.getTimestamp(), msg.getMessage());
      }
      if (handlePreWriteAfter) {
         handlePreWrite(msg,xplgMsg);
      }
      if (ignoreMessage && xplgMsg.getMessage() == null) {
         //ignore this message
         return true;
      }
      // Returns whatever the listener reports for the forwarded message.
      return ZalmerioDataMessagesListener.getInstance().message(xplgMsg);
   }

   protected void handlePreWrite(PluginDataForwarderMessage dataMessage, ZalmerioDataMessage xplgMsg)
   {
      //checks if the preWrite is enabled
      if (checkPrewriteEnabled) {
         // Read from configuration on every call, so changing the flag takes effect without
         // recreating the forwarder.
         if (!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("listeners.plugin.preWrite.enabled",false)) {
            return;
          }
      }
      if (listenerAccountInfo == null) {
         return;
      }
      // With a 60,000 ms interval and a fetch at time 0, a call at 60,001 fetches again. A null
      // result from the factory is kept until the interval passes, because the timestamp is no
      // longer -1.
      if ((preWriteHandler == null && lastPreWriteHandlerUpdate == -1) || (System.currentTimeMillis() - lastPreWriteHandlerUpdate > preWriteHandlerUpdateIntervalMS)) {
         preWriteHandler = ListenersRecordHandlerFactory.getInstance().getPreWriteListenerRecordHandler(listenerAccountInfo);
         lastPreWriteHandlerUpdate = System.currentTimeMillis();
      }

      // A null handler, or one of any other type, leaves the message untouched.
      if (preWriteHandler instanceof PreWriteListenerRecordHandler) {
         try {
            if (xplgMsg == null) {
               // Before-build mode: a temporary message is made from the raw plugin fields and the
               // sourceId, and only its host and text are copied back.
               xplgMsg = new ZalmerioDataMessage(0, sourceId, dataMessage.getTimestamp(), dataMessage.getMessage(), dataMessage.getHost());
            }
            ((PreWriteListenerRecordHandler)preWriteHandler).transformZalmerioMessage(xplgMsg);
            //update message and host ip if there are any values present
            if (xplgMsg.getSourceHost() != null) {
               dataMessage.setHost(xplgMsg.getSourceHost());
            }
            if (xplgMsg.getMessage() != null) {
               //check if message needs to be skipped
               if (ignoreMessage && xplgMsg.getMessage().equals(IGNORE_MESSAGE)) {
                  xplgMsg.setMessage(null);
               }
               // If the handler itself returns a null text, nothing is copied back; in
               // before-build mode that message is then still forwarded.
               dataMessage.setMessage(xplgMsg.getMessage());
            }
         }
         catch (Exception exc) {
            // Errors are swallowed, and the message is forwarded with whatever changes were made
            // before the failure.
            if (loggerEnabled) {
               log.error("Could not transform ZalmerioDataMessage", exc);
            }
         }
      }
   }
}
