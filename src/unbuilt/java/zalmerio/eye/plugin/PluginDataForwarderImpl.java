/*
 * Turns messages supplied by plugins into ZalmerioDataMessage objects and hands them to the shared
 * data messages listener, returning the listener's result.
 */
package zalmerio.eye.plugin;

import com.zalmerio.plugins.common.interfaces.PluginDataForwarder;
import com.zalmerio.plugins.common.interfaces.PluginDataForwarderMessage;

import zalmerio.eye.data.util.ZalmerioDataMessage;
import zalmerio.eye.data.util.listeners.ZalmerioDataMessagesListener;

/**
 * an implementation of PluginDataForwarder interface
 */
public class PluginDataForwarderImpl implements PluginDataForwarder {
	
	private static final String KEY_DATA_SEPERATOR = "^^";
	private String sourceId;
	private PluginKey key;
	
	/**
	 * Constructor for plugin data forwarder
	 */
	public PluginDataForwarderImpl(String sourceId, PluginKey key) {
		this.sourceId = sourceId;
		this.key = key;
	}

	@Override
	public boolean forwardData(PluginDataForwarderMessage msg) {
		String ptrnMessage = "";
		ZalmerioDataMessage xplgMsg;
		
		if(!msg.isCustomMessage()) {
			// Non-custom messages get timestamp, host, application and extra info in brackets,
			// with nulls shown as empty, and this forwarder's source id. For example, timestamp T,
			// host h, no application or extra info, and message m give "XPLG:[ T ] [ h ] [  ][
			// ]m".
			ptrnMessage = "XPLG:[ " + msg.getTimestamp() +" ] [ " + (msg.getHost()==null ? "" : msg.getHost()) + " ] [ " + (msg.getApplicationName()==null ? "" : msg.getApplicationName()) + " ][ " + (msg.getExtraInfo()==null ? "" : msg.getExtraInfo()) + " ]" + msg.getMessage();
			xplgMsg =  new ZalmerioDataMessage(0, sourceId, msg.getTimestamp(), ptrnMessage);
		
		} else {
			ptrnMessage = msg.getMessage();
			// Custom messages pass through unchanged, with an empty source id.
			xplgMsg =  new ZalmerioDataMessage(0, "", msg.getTimestamp(), msg.getMessage());
		}
		
		return ZalmerioDataMessagesListener.getInstance().message(xplgMsg);
	}

}
