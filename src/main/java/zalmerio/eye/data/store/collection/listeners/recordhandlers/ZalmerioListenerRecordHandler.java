/*
 * Builds a ListenerLogRecordWrapper from a raw line that has three bracketed prefixes, using the
 * text after the third as the message and carrying over the log key column's String value. The
 * wrapper's other fields are empty strings, and null is returned when the line lacks these
 * separators.
 */
package zalmerio.eye.data.store.collection.listeners.recordhandlers;

import org.apache.log4j.Logger;
import org.json.simple.parser.JSONParser;

import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.store.collection.listeners.ListenerLogRecordWrapper;
import zalmerio.eye.data.store.collection.listeners.ListenerRecordHandler;
import zalmerio.eye.util.naming.LogNameExtractor;

public class ZalmerioListenerRecordHandler extends ListenerRecordHandler {

	public static final String ZALMERIO_LISTENER_APP_NAME = "xpologext_zalmerio_listener_json";

	protected static final Logger log = Logger.getLogger(ZalmerioListenerRecordHandler.class);

	protected JSONParser parser = null;
	
	public ZalmerioListenerRecordHandler() {
		parser = new JSONParser(); 
	}

	public ListenerLogRecordWrapper transformRecord(LogRecord record, LogNameExtractor logNameExtractor) throws Exception {
		ListenerLogRecordWrapper result = null;
		String logKey = null;
		if (logKeyColumnIndex != -1) {
			Object obj = record.getFieldAt(logKeyColumnIndex);
			if (obj instanceof String) {
				logKey = (String)obj;
			}
		}
		String originalData = (String)record.getOriginalData();
		String timestamp = null;
		// The first ']' counts as the first part's end even without a following space, after which
		// two more "] " are needed.
		int index0 = originalData.indexOf("[");
		int index = originalData.indexOf("]");
		if (index0 != -1 && index != -1) {
			timestamp = originalData.substring(index0 + 1, index);
			index = originalData.indexOf("] ",index + 1);
			if (index != -1) {
				// For "[t] [x] [y] body" the searches find 2, 6 and 10, so msg is substring(12),
				// giving "body".
				index = originalData.indexOf("] ",index + 1);
				if (index != -1) {
					// the message is whatever follows the third bracketed part
					String msg = originalData.substring(index + 2);
					result = new ListenerLogRecordWrapper(msg, "", "", "", "", "");
					result.setLogKey(logKey);
				}
			}
		}
		return result;
	}
}
