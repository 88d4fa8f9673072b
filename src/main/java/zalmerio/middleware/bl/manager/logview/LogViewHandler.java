/*
 * Turns a RecordsMaskTableModel of log records into column headers and one LogViewEvent per row
 * for the log view. getHeaders makes one "text" Header per column name. getRowsEvents copies each
 * row's cell values, flags unparsed records and gives each event an id.
 */
package zalmerio.middleware.bl.manager.logview;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.middleware.bl.commons.configuration.Header;
import zalmerio.middleware.bl.manager.logview.pojo.LogViewEvent;
import zalmerio.middleware.bl.manager.logview.view.LogViewRepresentation;

public class LogViewHandler {

	protected Logger log = Logger.getLogger(getClass());

	/**
	 * Set on the first failed cell read so that only the first failure of this handler instance is
	 * logged.
	 */
	protected boolean errorWrote = false;

	/**
	 * A null model yields an empty list rather than an error.
	 */
	public List<Header> getHeaders(RecordsMaskTableModel logTableModel) {
		List<Header> list = new ArrayList<>();

		if (logTableModel != null) {
			new LogViewRepresentation();

			for (int i = 0; i < logTableModel.getColumnCount(); ++i) {
				String name = logTableModel.getColumnName(i);
				Header header = new Header();
				header.setDisplayName(name);
				header.setHeaderType("text");
				list.add(header);
			}
		}

		return list;
	}

	public List<LogViewEvent> getRowsEvents(RecordsMaskTableModel logTableModel) {

		List<LogViewEvent> result = new ArrayList<>();
		// Unlike getHeaders, this dereferences logTableModel without a null check.
		for (int i = 0; i < logTableModel.getRowCount(); ++i) {
			Object[] data = new Object[logTableModel.getColumnCount()];
			for (int j = 0; j < data.length; ++j) {
				try {
					data[j] = logTableModel.getValueAt(i, j);
				} catch (Exception e) {
					// The failing cell is left null in data and the row is still emitted.
					if (!errorWrote) {
						errorWrote = true;
						log.error("Log View failed to get value from table for row " + i + " and column " + j, e);
					}
				}
			}

			zalmerio.eye.data.Record rec = logTableModel.getRecordAt(i);
			LogViewEvent event = new LogViewEvent();
			// special type 2 marks an unparsed record
			event.setUnparsed(rec.isSpecialType(2));
			event.setData(data);
			// LogRecord rows use their key as id; other records fall back to the row index, so the
			// fourth row gets "3".
			if (rec instanceof LogRecord) {
				LogRecord logRecord = (LogRecord) rec;
				event.setId(logRecord.getKey());
			} else {
				event.setId(String.valueOf(i));
			}
			result.add(event);
		}

		return result;
	}
}
