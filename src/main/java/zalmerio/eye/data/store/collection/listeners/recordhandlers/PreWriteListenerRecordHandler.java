/*
 * Runs a ZalmerioDataMessage through the general listener record path. It builds a two-field
 * LogRecord of source host and message, passes it to transformRecord, and writes the resulting
 * host and data back into the message. All instances share one static record mask, built once at
 * class initialisation from the "listeners.http.preWrite.recordMaskColumns" property; init
 * installs it before delegating to the parent's init.
 */
package zalmerio.eye.data.store.collection.listeners.recordhandlers;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.apache.commons.lang3.ArrayUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.store.collection.listeners.ListenerLogRecordWrapper;
import zalmerio.eye.data.util.ZalmerioDataMessage;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class PreWriteListenerRecordHandler extends GeneralListenerRecordHandler implements Cloneable{

	/**
	 * Created once when the class initialises and shared by every instance, so later configuration
	 * changes do not reach it.
	 */
	protected static RecordMask PRE_WRITE_RECORD_MASK = createRecordMask();
	public static final String LISTENERS_PREWRITE_RECORDMASK_DEFAULTCOLUMNS = "sourceHost,message";
	public static final String LISTENERS_PREWRITE_RECORDMASK_SOURCEHOST = "sourceHost";
	public static final String LISTENERS_PREWRITE_RECORDMASK_MESSAGE = "message";

	
	public PreWriteListenerRecordHandler() {
		super();
	}
	
	@Override
	public void init() {
		// The mask is set first so that super.init() runs with it in place.
		setRecordMask(PRE_WRITE_RECORD_MASK);
		super.init();
	}
	
	private static RecordMask createRecordMask() {
		RecordMask recordMask = new RecordMask();
		// Column order must match the fields set in transformZalmerioMessage: source host first,
		// then message.
		String[] columns = Configuration.getInstance().getPropertiesManager().getPropertyAsStringArray("listeners.http.preWrite.recordMaskColumns", LISTENERS_PREWRITE_RECORDMASK_DEFAULTCOLUMNS);
		MaskColumn[] cols = null;
		// Hard-coded sourceHost and message columns are used only when the property yields an
		// empty or null array; otherwise each configured name becomes a StringMask in the given
		// order.
		if (ArrayUtils.isEmpty(columns)) {
			StringMask hostMask = new StringMask(LISTENERS_PREWRITE_RECORDMASK_SOURCEHOST);
			StringMask messageMask = new StringMask(LISTENERS_PREWRITE_RECORDMASK_MESSAGE);
			cols = new MaskColumn[] {hostMask,messageMask};
		} else {
			cols = new MaskColumn[columns.length];
			for (int i=0;i<columns.length;i++) {
				cols[i] = new StringMask(columns[i]);
			}
		}
		
		//aplicam config-ul masca
		recordMask.setColumns(cols);
		return recordMask;
	}
	
	public void transformZalmerioMessage(ZalmerioDataMessage zalmerioDataMessage) throws Exception {
		//create new log record
		LogRecord logRecord = new LogRecord();
		//send it settings 
		logRecord.setAllFields(new Object[] {zalmerioDataMessage.getSourceHost(),zalmerioDataMessage.getMessage()});
		logRecord.setOriginalData(zalmerioDataMessage.getMessage());
		// The original data is the bare message; a null wrapper leaves the message untouched.
		ListenerLogRecordWrapper listenerLogRecordWrapper = transformRecord(logRecord);
		
		//no wrapper object dismiss
		if (listenerLogRecordWrapper == null) {
			return;
		}
		//new host set to zalmerioDataMessage
		String sourceHost = listenerLogRecordWrapper.getHost();
		// The host is always replaced by the wrapper's host, even if that is null, whereas the
		// message is replaced only when the wrapper has data.
		zalmerioDataMessage.setSourceHost(sourceHost);
		
		//set message to zalmerioDataMessage
		String data = listenerLogRecordWrapper.getData();
		if (data != null) {
			zalmerioDataMessage.setMessage(data);
		}
	}

	@Override
	public PreWriteListenerRecordHandler clone() throws CloneNotSupportedException {
		// Narrows the return type so callers get a PreWriteListenerRecordHandler without casting.
		return (PreWriteListenerRecordHandler)super.clone();
	}
	
	
}
