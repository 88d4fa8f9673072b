/*
 * Turns forwarded log batches received for one listener account into events for the data messages
 * listener. ZalmerioListenersManager routes each ForwardedLogDataWrapper here by token; message
 * guards the call and counts failures, and messageVer1 first makes sure, through checkLbm, that a
 * log browsing manager exists for the sender and log. It then turns each data packet into one
 * prefixed event line. Each event is sent as a ZalmerioDataMessage under source type 2 and the
 * account info id, the pair under which ZalmerioListenerInstance registered its file forwarder.
 * The constructor copies the account info's id, name and version once.
 */
package zalmerio.eye.media.xpologlistener;

import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.data.StringDataPacket;

import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.builders.SimpleLogBuilderCreatorInfo;
import zalmerio.eye.data.forwarders.impl.zalmerio.ForwardedLogDataWrapper;
import zalmerio.eye.data.forwarders.impl.zalmerio.ForwardedLogInfo;
import zalmerio.eye.data.store.collection.DataPacketsWrapper;
import zalmerio.eye.data.util.ZalmerioDataMessage;
import zalmerio.eye.data.util.listeners.ZalmerioDataMessagesListener;
import zalmerio.eye.logcollection.data.DataSourceResultDataPacket;
import zalmerio.eye.media.listeners.ListenerAccountInfo;
import zalmerio.eye.media.listeners.ListenerLogInfo;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.media.listeners.ListenersManagerHelper;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Zalmerio Listener Adapter<br>
 * An adapter that handles forwarded Zalmerio events.<br>
 * 
 */
public class ZalmerioListenerAdapter
{
	public final static String RESPONSE_TYPE_PARAM = "responseType";
	public final static String TIMESTAMP_PARAM = "timestamp";
	public final static String DATA_PARAM = "data";
	public final static String LOG_NAME_PARAM = "logName";
	public final static String LAYOUT_PARAM = "layout";
	public final static String URL_PARAM = "url";
		
	/**
	 * Defaults to the account's current version and is replaced by the account info's version when
	 * one is passed in.
	 */
	protected int version = ZalmerioListenerAccount.CURRENT_VERSION;

	protected String listenerAccountInfoId = null;
	protected String listenerAccountInfoName = null;

	protected boolean initialized = false;
	
	/**
	 * Read once per adapter from listeners.http.maxErrorCounts, default 10; only that many
	 * failures are logged, and later ones are only counted.
	 */
	protected int maxErrorCount = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("listeners.http.maxErrorCounts", 10);
	protected int errorCount = 0;
	
	protected static final Logger log = Logger.getLogger(ZalmerioListenerAdapter.class);

	public ZalmerioListenerAdapter(ListenerAccountInfo listenerAccountInfo) 
	{
		if (listenerAccountInfo != null) 
		{
			listenerAccountInfoId = listenerAccountInfo.getId();
			listenerAccountInfoName = listenerAccountInfo.getName();
			version = listenerAccountInfo.getVersion();
		}
	}

	/**
	 * Catches every Throwable, so no failure reaches ZalmerioListenersManager.message; with the
	 * default limit the first 10 failures are logged and the counter keeps growing without further
	 * logs.
	 */
	public void message(ForwardedLogDataWrapper forwardedLogInfoWrapper) throws Exception
	{
		try {
			messageVer1(forwardedLogInfoWrapper);
		}
		catch (Throwable e) 
		{
			if (errorCount < maxErrorCount) {
				log.error("Failed to handle event", e);
			}
			errorCount++;
		}
	}	

	protected void messageVer1(ForwardedLogDataWrapper forwardedLogInfoWrapper) throws Exception
	{		
		// A null wrapper, or one lacking the log info or the packets wrapper, is dropped without
		// any event or log.
		if (forwardedLogInfoWrapper == null) 
		{
			return;
		}
		ForwardedLogInfo forwardedLogInfo = forwardedLogInfoWrapper.getForwardedLogInfo();
		DataPacketsWrapper dataPacketsWrapper = forwardedLogInfoWrapper.getDataPacketsWrapper();
		if (forwardedLogInfo == null || dataPacketsWrapper == null) 
		{
			return;
		}
		String sourceId = listenerAccountInfoId;
		String packetSourceId = forwardedLogInfoWrapper.getSourceId();
		String lbmId = forwardedLogInfo.getLbmId();
		// Joins the packet source id and the sender's log id with "*;*", e.g. source s1 and log 7
		// give "s1*;*7"; the key identifies the log under this listener and is written into every
		// event.
		String sourceKey = packetSourceId + "*;*" + lbmId;
		// No event is sent unless a log browsing manager for this key already exists or can be
		// created.
		if (!checkLbm(forwardedLogInfo, packetSourceId, sourceKey)) {
			return;
		}
		// One timestamp taken before the loop is shared by all packets of the batch and used both
		// in the event text and in the message.
		long timestamp = System.currentTimeMillis();
		List<DataPacket> dataPackets = dataPacketsWrapper.getDataPackets();
		if (dataPackets != null) 
		{
			for (int i=0; i<dataPackets.size(); i++) 
			{
				DataPacket dataPacket = dataPackets.get(i);
				String message = null;
				if (dataPacket instanceof StringDataPacket) {
					message = ((StringDataPacket) dataPacket).getStringValue();
				}
				if (dataPacket instanceof DataSourceResultDataPacket) {
					message = (String) ((DataSourceResultDataPacket) dataPacket).getDataSourceResult().getValue();
				}
				else {
					message = new String(dataPacket.getBytes());
				}
				// For timestamp 1000 and key s1*;*7 the event reads XPLG:[1000] [s1*;*7]
				// [xpologext_zalmerio_listener_json] followed by the message.
				String event = ZalmerioListenersManager.LISTENER_EVENT_PREFIX + "[" + timestamp + "] [" + sourceKey + "] [xpologext_zalmerio_listener_json] " + message;
				// Source type 2 must match the type under which ZalmerioListenerInstance registers
				// its file forwarder.
				ZalmerioDataMessage dataMessage = new ZalmerioDataMessage(2, sourceId, timestamp, event);
				ZalmerioDataMessagesListener.getInstance().message(dataMessage);				
			}		
		}
	}
	
	/**
	 * Looks up the log registered under this account and source key. If none is registered, it
	 * builds creator info from the sender's pattern, path, charset, timezone, source types and
	 * host and creates a manager through ListenersManagerHelper; otherwise it fetches the existing
	 * manager by id. Returns false when neither yields a manager.
	 */
	protected boolean checkLbm(ForwardedLogInfo forwardedLogInfo, String packetSourceId, String sourceKey) throws Exception
	{
		ListenersManager listenersManager = ListenersManager.getInstance();
		ListenerLogInfo listenerLogInfo = listenersManager.getListenerLogInfo(listenerAccountInfoId, null, null, sourceKey);
		String lbmId = listenerLogInfo != null ? listenerLogInfo.getLogId() : null;
		LogBrowsingManager lbm = null;
		if (lbmId == null) 
		{
			String logName = forwardedLogInfo.getLbmName();
			String pattern = forwardedLogInfo.getZalmerioPattern();
			String zalmerioPath = forwardedLogInfo.getPathToRoot();
			// The comma-separated path loses its last segment, and the rest is joined with "->"
			// after the packet source id, e.g. "a,b,c" from source s1 becomes "s1->a->b"; a path
			// without a comma stays whole, giving "s1->abc" for "abc".
			if (zalmerioPath != null) 
			{
				int index = zalmerioPath.lastIndexOf(",");
				if (index != -1) 
				{
					zalmerioPath = zalmerioPath.substring(0, index);
				}
				zalmerioPath = ZalmerioUtil.replaceAll(zalmerioPath, ",", "->");
				zalmerioPath = packetSourceId + "->" + zalmerioPath;
			}
			String charset = forwardedLogInfo.getCharset();	
			String timezone = forwardedLogInfo.getTimeZone();
			SimpleLogBuilderCreatorInfo info = new SimpleLogBuilderCreatorInfo();
			info.setPattern(pattern);
			info.setZalmerioPath(zalmerioPath);
			info.setTimezoneId(timezone);
			info.setCharset(charset);
			info.setSourceTypes(forwardedLogInfo.getSourceTypes());
			info.setSourceTypesIds(forwardedLogInfo.getSourceTypesIds());
			info.setHost(forwardedLogInfo.getHost());
			lbm = ListenersManagerHelper.createListenerLbm(listenerAccountInfoId, null, logName, packetSourceId, zalmerioPath, null, info, sourceKey, null);
		}
		else 
		{
			lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId);
		}
		return lbm != null;
	}
	
	public boolean isInitialized()
	{
		return initialized;
	}

	public void setInitialized(boolean initialized)
	{
		this.initialized = initialized;
	}
}
