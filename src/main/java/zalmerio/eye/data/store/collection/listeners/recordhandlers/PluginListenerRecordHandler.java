/*
 * Turns a record from a plugin listener into a listener wrapper. Log name and host come first from
 * the optional LogNameExtractor, falling back to "N/A" and then to the mask's "Host" column. The
 * plugin listener found under listenerAccountInfoId and key then fills a SimpleLogInfoQuery built
 * from the record and recordMask; its log name is appended and its creator info attached.
 * transformRecord reads all three fields, which only the setters assign.
 */
package zalmerio.eye.data.store.collection.listeners.recordhandlers;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.store.collection.listeners.ListenerLogRecordWrapper;
import zalmerio.eye.data.store.collection.listeners.ListenerRecordHandler;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.SimpleLogInfoQuery;
import zalmerio.eye.plugin.ZalmerioListener;
import zalmerio.eye.util.naming.LogNameExtractor;
import zalmerio.eye.util.naming.LogNameWrapper;
import zalmerio.eye.util.naming.LogNamingQuery;

public class PluginListenerRecordHandler extends ListenerRecordHandler {

	public static final String COL_MESSAGE = "Message";
	public static final String COL_HOST = "Host";
	public static final String COL_FIELD_NA = "N/A";
	public static final String PLUGIN_RECORD_HANDLER_ID = "pluginRecordHandler";
	protected String listenerAccountInfoId;
	protected PluginKey key;
	protected RecordMask recordMask;

	@Override
	public ListenerLogRecordWrapper transformRecord(LogRecord record, LogNameExtractor logNameExtractor) throws Exception {
		ListenerLogRecordWrapper listenerLogRecordWrapper=null;
		
		LogNamingQuery logNamingQuery = new LogNamingQuery(record);
		String logName=COL_FIELD_NA;
		String host = COL_FIELD_NA;
		String message = COL_FIELD_NA;
		//daca accesam cu o metoda de logNaming putem sa facem logname si hostname mai curat
		if (logNameExtractor != null) {
			LogNameWrapper logNameWrapper = logNameExtractor.getLogName(logNamingQuery);
			if (logNameWrapper != null) {
				logName = logNameWrapper.getLogName();
				String wrapperHost = logNameWrapper.getHostName();
				if (wrapperHost != null && wrapperHost.length() > 0) {
					host = wrapperHost;
				}
			}
			// Replaces each run of characters that are neither word characters, dots nor
			// whitespace with a single underscore, so "app/log:1.x" becomes "app_log_1.x".
			logName = logName.replaceAll("[\\W&&[^\\.\\s]]+", "_");
			int hostCol = findColumnByName(COL_HOST);
			// The Host column is used only when the extractor gave no non-empty host, and only
			// when an extractor was passed at all.
			if (host.equals(COL_FIELD_NA) && hostCol != -1) {
				host = (String)record.getFieldAt(hostCol);
			}
		}
		ZalmerioListener zalmerioListener = ListenersManager.getInstance().getPluginListener(listenerAccountInfoId, key);
		SimpleLogInfoQuery query = new SimpleLogInfoQuery(record,recordMask);
		zalmerioListener.setLogInfo(query);
		if (query.getLogName() != null) {
			// Appended after a space, so with no extractor and a query log name of "syslog" the
			// result is "N/A syslog".
			logName += " "+query.getLogName();
		}
		// Data is the record's original text; type, source ID and process ID are empty strings,
		// and the record itself is attached below.
		listenerLogRecordWrapper = new ListenerLogRecordWrapper((String)record.getOriginalData(), "", host, "",  logName, "");
		listenerLogRecordWrapper.setBuilderCreatorInfo(query.getSimpleLogBuilderCreatorInfo());
		listenerLogRecordWrapper.setRecord(record);
		

		return listenerLogRecordWrapper;
	}

	/**
	 * Returns the index of the first mask column whose name equals colName exactly
	 * (case-sensitive), or -1 when none matches or the mask has no columns.
	 */
	public int findColumnByName(String colName) {
		MaskColumn[] columns = recordMask.getMaskColumns();
		if (columns != null) {
			for (int i=0;i<columns.length;i++) {
				if (columns[i].getName().equals(colName)) {
					return i;
				}
			}
		}
		return -1;
	}

	public RecordMask getRecordMask() {
		return recordMask;
	}

	public void setRecordMask(RecordMask recordMask) {
		this.recordMask = recordMask;
	}

	public String getListenerAccountInfoId() {
		return listenerAccountInfoId;
	}

	public void setListenerAccountInfoId(String listenerAccountInfoId) {
		this.listenerAccountInfoId = listenerAccountInfoId;
	}


	public void setPluginKey(PluginKey pluginKey) {
		key = pluginKey;
		
	}
	
	
	
}
