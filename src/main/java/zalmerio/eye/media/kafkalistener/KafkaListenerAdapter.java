/*
 * Turns batches of forwarded log data into tagged event lines for one listener account. message
 * wraps the processing so that failures are counted and only the first several are logged.
 * messageVer1 unpacks the wrapper and calls checkLbm to make sure a log browsing manager exists
 * for the packet's source and log, creating one when none is registered. It then sends one
 * ZalmerioDataMessage per data packet to the shared ZalmerioDataMessagesListener.
 */
package zalmerio.eye.media.kafkalistener;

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

@Deprecated
public class KafkaListenerAdapter {

	public static final String RESPONSE_TYPE_PARAM = "responseType";
	public static final String TIMESTAMP_PARAM = "timestamp";
	public static final String DATA_PARAM = "data";
	public static final String LOG_NAME_PARAM = "logName";
	public static final String LAYOUT_PARAM = "layout";
	public static final String URL_PARAM = "url";

	protected int version = 1;
	protected String listenerAccountInfoId = null;
	protected String listenerAccountInfoName = null;
	protected boolean initialized = false;
	/**
	 * Read once per adapter from the property listeners.http.maxErrorCounts, defaulting to 10.
	 */
	protected int maxErrorCount = Configuration.getInstance()
			.getPropertiesManager()
			.getPropertyAsInt("listeners.http.maxErrorCounts", 10);
	protected int errorCount = 0;

	protected static final Logger log = Logger
			.getLogger(KafkaListenerAdapter.class);

	public KafkaListenerAdapter(ListenerAccountInfo listenerAccountInfo) {
		if (listenerAccountInfo != null) {
			this.listenerAccountInfoId = listenerAccountInfo.getId();
			this.listenerAccountInfoName = listenerAccountInfo.getName();
			this.version = listenerAccountInfo.getVersion();
		}
	}

	/**
	 * Never rethrows: every Throwable is counted. With the default limit of 10, errors 1 to 10 are
	 * logged and later ones only raise errorCount, which nothing here resets.
	 */
	public void message(ForwardedLogDataWrapper forwardedLogInfoWrapper)
			throws Exception {
		try {
			messageVer1(forwardedLogInfoWrapper);
		} catch (Throwable e) {

			if (errorCount < maxErrorCount) {
				log.error("Failed to handle event", e);
			}

			errorCount++;
		}
	}

	protected void messageVer1(ForwardedLogDataWrapper forwardedLogInfoWrapper)
			throws Exception {

		if (forwardedLogInfoWrapper == null) {
			return;
		}

		ForwardedLogInfo forwardedLogInfo = forwardedLogInfoWrapper
				.getForwardedLogInfo();
		DataPacketsWrapper dataPacketsWrapper = forwardedLogInfoWrapper
				.getDataPacketsWrapper();

		if (forwardedLogInfo == null || dataPacketsWrapper == null) {
			return;
		}

		String sourceId = listenerAccountInfoId;

		String packetSourceId = forwardedLogInfoWrapper.getSourceId();
		
		String lbmId = forwardedLogInfo.getLbmId();

		// The key ties a packet source to a log id; for example, source "s1" and log id "l7" give
		// "s1*;*l7". It is the lookup key for listener log info in checkLbm and also appears in
		// every event line.
		String sourceKey = packetSourceId + "*;*" + lbmId;

		if (!checkLbm(forwardedLogInfo, packetSourceId, sourceKey)) {
			return;
		}

		// One timestamp is taken per batch, so all events from this wrapper carry the same time.
		long timestamp = System.currentTimeMillis();

		List<DataPacket> dataPackets = dataPacketsWrapper.getDataPackets();
		if (dataPackets != null) {

			for (int i = 0; i < dataPackets.size(); i++) {
				DataPacket dataPacket = dataPackets.get(i);
				String message = null;
				if (dataPacket instanceof StringDataPacket) {
					message = ((StringDataPacket) dataPacket).getStringValue();
				}
				
				// A DataSourceResultDataPacket contributes its result value, which must be a
				// String or the cast throws. Any other packet is turned into text from its bytes
				// using the platform default charset.
				if (dataPacket instanceof DataSourceResultDataPacket) {
					message = (String) ((DataSourceResultDataPacket) dataPacket)
							.getDataSourceResult().getValue();
				} else {
					message = new String(dataPacket.getBytes());
				}

				// Each line puts the batch timestamp, the source key and a fixed format tag, each
				// in brackets, ahead of the payload text.
				String event = "XPLG:[" + timestamp + "] [" + sourceKey + "] " + 
						"[xpologext_zalmerio_listener_json] " + message;

				// Source type 2 together with the listener account info id matches the pair under
				// which KafkaListenerInstance registers its file forwarder.
				ZalmerioDataMessage zalmerioDataMessage = new ZalmerioDataMessage(
						2, sourceId,
						timestamp, event);

				ZalmerioDataMessagesListener.getInstance().message(
						zalmerioDataMessage);
			}
		}

	}

	/**
	 * Returns true when a log browsing manager is available for sourceKey. It is either the
	 * existing one under the registered log id, or a new one built from the forwarded pattern,
	 * path, charset and time zone. False makes messageVer1 drop the batch.
	 */
	protected boolean checkLbm(ForwardedLogInfo forwardedLogInfo,
			String packetSourceId, String sourceKey) throws Exception {

		ListenersManager listenersManager = ListenersManager.getInstance();
		ListenerLogInfo listenerLogInfo = listenersManager.getListenerLogInfo(
				listenerAccountInfoId, null, null, sourceKey);

		String lbmId = listenerLogInfo != null ? listenerLogInfo.getLogId()
				: null;
		LogBrowsingManager lbm = null;

		if (lbmId == null) {
			String logName = forwardedLogInfo.getLbmName();

			String pattern = forwardedLogInfo.getZalmerioPattern();

			String zalmerioPath = forwardedLogInfo.getPathToRoot();

			if (zalmerioPath != null) {
				// Example: path "a,b,c" from source "s1" becomes "a,b", then "a->b", then
				// "s1->a->b". A path without commas keeps its only segment.
				int index = zalmerioPath.lastIndexOf(",");
				if (index != -1) {
					// drop the last path segment
					zalmerioPath = zalmerioPath.substring(0, index);
				}

				// replace commas with arrow
				zalmerioPath = ZalmerioUtil.replaceAll(zalmerioPath, ",", "->");

				// add root
				zalmerioPath = packetSourceId + "->" + zalmerioPath;
			}

			String charset = forwardedLogInfo.getCharset();
			String timezone = forwardedLogInfo.getTimeZone();

			SimpleLogBuilderCreatorInfo info = new SimpleLogBuilderCreatorInfo();
			info.setPattern(pattern);
			info.setZalmerioPath(zalmerioPath);
			info.setTimezoneId(timezone);
			info.setCharset(charset);

			lbm = ListenersManagerHelper.createListenerLbm(
					listenerAccountInfoId, null, logName, packetSourceId,
					zalmerioPath, null, info, sourceKey, null);
		} else {
			lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId);
		}

		return lbm != null;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

}
