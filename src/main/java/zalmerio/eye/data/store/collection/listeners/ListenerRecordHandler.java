/*
 * Base type for handlers that turn a listener LogRecord into a ListenerLogRecordWrapper, with
 * subclasses supplying the conversion itself. A static map links type keys to handler class names,
 * and getRecordHandler builds a new handler by name through Configurator on every call. Column
 * indexes start at -1 until a caller sets them. getRecordPattern runs automatic pattern detection
 * on one message for subclasses to use.
 */
package zalmerio.eye.data.store.collection.listeners;

import java.util.HashMap;
import java.util.List;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.knowledge.KnowledgeResponse;
import zalmerio.eye.knowledge.common.KnowledgeResponseData;
import zalmerio.eye.knowledge.log.KnowledgeLogAdminProcessing;
import zalmerio.eye.knowledge.log.LogAdminRequest;
import zalmerio.eye.knowledge.log.LogAdminResult;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.naming.LogNameExtractor;

public abstract class  ListenerRecordHandler {
		
	/**
	 * Each index stays -1 until its setter is called.
	 */
	protected int messageColumnIndex = -1;
	protected int logNameColumnIndex = -1;
	protected int hostNameColumnIndex = -1;
	
	protected int logKeyColumnIndex = -1;
	
	protected static final String XPOLOGEXT_APPLICATION_NAME_PREFIX = "zalmerio";

	/**
	 * Passes a null name extractor, so implementations receive null whenever this overload is
	 * used.
	 */
	public ListenerLogRecordWrapper transformRecord(LogRecord record) throws Exception {
		return transformRecord(record, null);
	}	
	
	
	public abstract ListenerLogRecordWrapper transformRecord(LogRecord record, LogNameExtractor logNameExtractor) throws Exception;
	
	/**
	 * Public, static and mutable: a later put with the same key replaces the class name for every
	 * caller.
	 */
	public static HashMap<String, String> recordHandlers = new HashMap<String, String>();
	
	static {
		recordHandlers.put("xpologext_logstash_json", "zalmerio.eye.data.store.collection.listeners.recordhandlers.LogStashRecordHandler");
		recordHandlers.put("xpologext_http_listener_json", "zalmerio.eye.data.store.collection.listeners.recordhandlers.HttpListenerRecordHandler");
		recordHandlers.put("xpologext_webapp_listener_json", "zalmerio.eye.data.store.collection.listeners.recordhandlers.WebappListenerRecordHandler");
		recordHandlers.put("xpologext_zalmerio_listener_json", "zalmerio.eye.data.store.collection.listeners.recordhandlers.ZalmerioListenerRecordHandler");
		
		recordHandlers.put("pluginRecordHandler", "zalmerio.eye.data.store.collection.listeners.recordhandlers.PluginListenerRecordHandler");

	}

	/**
	 * An unknown or null type key returns null. A known key creates a fresh instance each time,
	 * and the cast fails if that class is not a ListenerRecordHandler.
	 */
	public static ListenerRecordHandler getRecordHandler(String type) {
		String clsName = recordHandlers.get(type);
		if(clsName != null) {
			return (ListenerRecordHandler)Configurator.createInstance(clsName);
		}
		
		return null;
	}
	
	public int getMessageColumnIndex() {
		return messageColumnIndex;
	}

	public void setMessageColumnIndex(int messageColumnIndex) {
		this.messageColumnIndex = messageColumnIndex;
	}

	public int getLogNameColumnIndex() {
		return logNameColumnIndex;
	}

	public void setLogNameColumnIndex(int logNameColumnIndex) {
		this.logNameColumnIndex = logNameColumnIndex;
	}

	public int getHostNameColumnIndex() {
		return hostNameColumnIndex;
	}


	public void setHostNameColumnIndex(int hostNameColumnIndex) {
		this.hostNameColumnIndex = hostNameColumnIndex;
	}
	
	public int getLogKeyColumnIndex() {
		return logKeyColumnIndex;
	}


	public void setLogKeyColumnIndex(int logKeyColumnIndex) {
		this.logKeyColumnIndex = logKeyColumnIndex;
	}

	// detects the pattern of a single message, falling back to "{string}"
	protected String getRecordPattern(String msg) {	
		// Detection runs on a one-element event array holding only this message.
		String [] events = { msg };
	
		LogAdminRequest dataPattAdminReq = new LogAdminRequest();
		dataPattAdminReq.setKnowledgeTypes(new String [] { "logAdmin"});
		// Automatic detection is on and template detection is off, so a pattern can come back
		// without templates being built.
		dataPattAdminReq.setDoAutomaticDetection(true);
		dataPattAdminReq.setDoTemplatesDetection(false);
		dataPattAdminReq.setEvents(events);
		
		KnowledgeLogAdminProcessing process = new KnowledgeLogAdminProcessing();
		// Each call uses a new processor and a new JobStatus, so no detection state is carried
		// between messages.
		KnowledgeResponse res = process.processRequest(dataPattAdminReq, new JobStatus());
		
		KnowledgeResponseData [] data = res.getAllResultsData();
		if(data != null && data.length > 0 ) {
			// Scans results in order and returns the first non-null pattern. Example: if the first
			// result list holds one entry with a null pattern and then one with a pattern, the
			// second entry's pattern is returned.
			for(int i = 0; i < data.length; i++) {
				List list = data[i].getAllResponseResults();
			
				if(list != null && list.size() > 0 ) {
				for(int j = 0; j < list.size(); j++) {
					LogAdminResult	logAdminResult = (LogAdminResult )list.get(j);
					if(logAdminResult != null && logAdminResult.getZalmerioPattern() != null) {
						return logAdminResult.getZalmerioPattern();
					}
				}
				}
			}
		}//end iterate data
		
		// Fallback for null or empty result data, or when no result carries a pattern.
		return "{string}";
	}	
}
