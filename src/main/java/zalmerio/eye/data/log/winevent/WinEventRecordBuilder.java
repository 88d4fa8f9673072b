/*
 * Turns raw event arrays from a WinEventDataSource into LogRecord objects for forward and backward
 * reading. transformData rewrites the raw fields in place: the numeric type becomes a name, epoch
 * seconds become a Date, and the event id becomes a string. A description that starts with the
 * separator marker is rebuilt from per-source message templates. The data source is created from
 * the nested DataSource element in setConfiguration, and both building and cloning delegate to it.
 */
package zalmerio.eye.data.log.winevent;

import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.logcache.LogManagerInfoCache;

public class WinEventRecordBuilder extends LinearRecordBuilder {

	static Logger log = Logger.getLogger(WinEventRecordBuilder.class);
	/**
	 * Type names come from a configurable list of number=name pairs, which getType consults before
	 * its built-in switch.
	 */
	protected static final String typesMapStr = Configuration.getInstance().getPropertiesManager().getProperty(
			"WinEvent.typesToName", "0=Success,1=Error,2=Warning,4=Information,8=Audit Success,16=Audit Failure");
	protected static HashMap typesMap = new HashMap();
	static {
		if (typesMapStr != null && typesMapStr.length() > 0) {
			HashMap map = new HashMap();
			try {
				String[] types = typesMapStr.split(",");
				if (types != null) {
					for (int i = 0; i < types.length; i++) {
						String typeStr = types[i];
						int index = typeStr.indexOf("=");
						// Entries without '=' or with an empty number are skipped; a non-numeric
						// number throws, and typesMap then stays the empty initial map, so getType
						// falls back to the switch.
						if (index > 0) {
							Integer type = new Integer(typeStr.substring(0, index));
							String value = typeStr.substring(index + 1);
							map.put(type, value);
						}
					}
				}
				// The map is published only after every entry has parsed, so a partial map is
				// never used.
				typesMap = map;
			} catch (Exception e) {
				log.error("record builder failed to load typesMapStr" + typesMapStr);
			}
		}

	}

	/**
	 * These flag values match the Windows event log type codes that updateType reads from field 0.
	 */
	public final static int EVENTLOG_SUCCESS = 0x0000;
	public final static int EVENTLOG_ERROR_TYPE = 0x0001;
	public final static int EVENTLOG_WARNING_TYPE = 0x0002;
	public final static int EVENTLOG_INFORMATION_TYPE = 0x0004;
	public final static int EVENTLOG_AUDIT_SUCCESS = 0x0008;
	public final static int EVENTLOG_AUDIT_FAILURE = 0x0010;

	public static final String DESC_SEP_ATT = "[ZALMERIO_SEP]";
	public static final String DESC_SEP_REGEXP = "\\[XPOLOG_SEP\\]";

	public static final String ZALMERIO_PATTERN_ATT = "zalmerioPattern";

	protected WinEventDataSource ds;
	protected String zalmerioPattern;

	protected HashMap propMap = new HashMap();

	public WinEventRecordBuilder() {
		super();
	}

	public void setConfiguration(Element elem) {
		this.setConfiguration(elem, new LbmRequest());
	}

	public void setConfiguration(Element elem, LbmRequest lbmRequest) {
		super.setConfiguration(elem);
		setZalmerioPattern(elem.getAttribute(ZALMERIO_PATTERN_ATT));
		Element dataElem = XMLUtil.getFirstElementByTagName(elem, "DataSource");
		if (dataElem != null) {
			WinEventDataSource lds = (WinEventDataSource) Configuration.getInstance().getClassResourceManager()
					.createObjectByKey("DATA_SOURCE", dataElem.getAttribute("classKey"));
			if (lds != null) {
				lds.setConfiguration(dataElem, lbmRequest);
				// Keeps the data source's results as raw values, which createRecord then casts to
				// Object[] and transforms.
				lds.setTransformDataToString(false);
				setDataSource(lds);
			} else {
				log.error("Can't find log data source for element " + dataElem);
			}
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(ZALMERIO_PATTERN_ATT, getZalmerioPattern());
		if (ds != null) {
			Element dsElem = ds.getConfiguration(doc);
			if (dsElem != null) {
				elem.appendChild(dsElem);
			}
		}
		return elem;
	}

	public void setDataSource(WinEventDataSource ds) {
		this.ds = ds;
	}

	public LinearDataSource getLinearDataSource() {
		return ds;
	}

	public Record buildNextRecord() {
		try {
			// Any exception, including a missing data source, is logged and reported as null, the
			// same as reaching the end.
			LogDataSourceResult result = ds.nextLogResult();
			if (result == null) {
				return null;
			}
			return createRecord(result);
		} catch (Exception e) {
			log.error("Error on build Next record", e);
			return null;
		}
	}

	public Record buildPrevRecord() {
		try {
			LogDataSourceResult result = ds.prevLogResult();
			if (result == null) {
				return null;
			}
			return createRecord(result);
		} catch (Exception e) {
			log.error("Error on build Next record", e);
			e.printStackTrace();
			return null;
		}
	}

	protected LogRecord createRecord(LogDataSourceResult result) {
		Object data[] = (Object[]) result.getValue();
		transformData(data);
		LogRecord rec = new LogRecord(data);
		rec.setDataReference(result.getDataReference());
		rec.setLineNumber(result.getLineNumber());
		rec.setPercent(result.getPercent());
		rec.setTotalLength(result.getTotalLength());
		rec.setTotalPosition(result.getTotalPosition());
		rec.setTotalPercent(result.getTotalPrecent());

		rec.setSourceID(result.getID());

		// The default pattern formats field 1 with a number format, so the Date is swapped for its
		// milliseconds while formatting and put back afterwards; a Date at 1000000 ms appears as
		// "1000000".
		if (isAddOrigDataToResult()) {

			Object date = null;
			if (data != null && data.length > 1 && data[1] instanceof Date) {
				date = data[1];
				data[1] = new Long(((Date) data[1]).getTime());
			}
			String origData = MessageFormat.format(getDefaultPattern(), data);
			if (origData != null) {
				rec.setOriginalData(origData);
			}
			if (date != null) {
				data[1] = date;
			}
		}
		return rec;
	}

	public Record buildRecordFromStringData(String str) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Order matters: updateToString must run on field 4 before updateDesc, which casts fields 2
	 * and 4 to String to look up the message.
	 */
	public void transformData(Object[] data) {
		// 0 = type, int
		updateType(data, 0);
		// 1 = date, seconds
		updateDate(data, 1);
		// 2 = source, string
		// nothing
		// 3 = record number
		// nothing
		// 4 = event id, string
		updateToString(data, 4);
		// 5, 6
		// nothing
		// 7 = description, string
		updateDesc(data, 7);

	}

	public void updateDate(Object[] data, int index) {
		if (data[index] != null) {
			// Converts epoch seconds to milliseconds, e.g. "1000" becomes a Date at 1000000 ms; a
			// non-numeric value throws NumberFormatException.
			data[index] = new Date(Long.parseLong(data[index].toString()) * 1000);
		}
	}

	public void updateType(Object[] data, int index) {
		if (data[index] != null) {
			int i = Integer.parseInt(data[index].toString());
			data[index] = getType(i);
		}
	}

	public void updateToString(Object[] data, int index) {
		if (data[index] != null) {
			data[index] = data[index].toString();
		}
	}

	public void updateDesc(Object[] data, int index) {
		if (data[index] != null) {
			String desc = (String) data[index];
			// Only descriptions that start with the marker are rebuilt; a description that is just
			// the marker gives an empty parameter array.
			if (desc.startsWith(DESC_SEP_ATT)) {
				String[] params = (desc.length() <= DESC_SEP_ATT.length()) ? (new String[0]) : desc.substring(
						DESC_SEP_ATT.length()).split(DESC_SEP_REGEXP);
				data[index] = getDesc((String) data[2], (String) data[4], params);
			}
		}
	}

	/**
	 * Looks up the message template for eventId in bin/dlls/<source>.properties and fills in
	 * params with MessageFormat. It returns "" when source or eventId is null or empty. When there
	 * is no file, no key or the format fails, it returns a fallback text that lists each
	 * parameter.
	 */
	protected String getDesc(String source, String eventId, String params[]) {
		if (source != null && source.length() != 0 && eventId != null && eventId.length() != 0) {
			Properties prop = (Properties) propMap.get(source);
			// Only a successfully loaded file is cached, so a missing file is checked again on
			// every call.
			if (prop == null) {
				File f = new File(Configuration.ZALMERIO_ROOT_PATH + "bin/dlls/" + source + ".properties");
				if (f.exists()) {
					FileInputStream fis = null;
					try {
						prop = new Properties();
						fis = new FileInputStream(f);
						prop.load(fis);
						propMap.put(source, prop);
					} catch (Exception e) {
						log.error("Failed to load properties for file " + f, e);
					} finally {
						try {
							if (fis != null) {
								fis.close();
							}
						} catch (Exception e) {
						}
					}
				}
			}
			String result = null;
			if (prop != null) {
				String msg = prop.getProperty(eventId);
				if (msg != null) {
					try {
						result = MessageFormat.format(msg, params);
					} catch (Exception e) {
						log.error("Failed to format message for source " + source + " with event id " + eventId, e);

					}
				}
			}
			if (result == null) {
				result = "No message was found  for event id " + eventId;
				if (params != null && params.length > 0) {
					for (int i = 0; i < params.length; i++) {
						// Parameters are numbered from 1, e.g. params {"a","b"} add the lines
						// "Parameter 1 = a" and "Parameter 2 = b".
						result += "\nParameter " + (i + 1) + " = " + params[i];
					}
				}
			}
			return result;
		} else {
			return "";
		}
	}

	public String getDefaultPattern() {
		// Eight fields joined by "*;*", with field 1 formatted as a plain number without grouping.
		return "{0}*;*{1,number,#}*;*{2}*;*{3}*;*{4}*;*{5}*;*{6}*;*{7}";
	}

	public static String getType(int type) {
		// The configured names take priority; for example, with the default setting, type 8 gives
		// "Audit Success" rather than the switch's "Success Audit".
		if (typesMap != null && typesMap.size() > 0) {
			String result = (String) typesMap.get(new Integer(type));
			if (result != null) {
				return result;
			}
		}
		switch (type) {
		case EVENTLOG_SUCCESS:
			return "Success";
		case EVENTLOG_ERROR_TYPE:
			return "Error";
		case EVENTLOG_WARNING_TYPE:
			return "Warning";
		case EVENTLOG_INFORMATION_TYPE:
			return "Information";
		case EVENTLOG_AUDIT_SUCCESS:
			return "Success Audit";
		case EVENTLOG_AUDIT_FAILURE:
			return "Failure Audit";
		}
		return "Unknown";
	}

	public WinEventDataSource getDs() {
		return ds;
	}

	public void setDs(WinEventDataSource ds) {
		this.ds = ds;
	}

	public String getZalmerioPattern() {
		return zalmerioPattern;
	}

	public void setZalmerioPattern(String zalmerioPattern) {
		this.zalmerioPattern = zalmerioPattern;
	}

	@Override
	public void getLogInfoCache(LogManagerInfoCache logInfo, StringBuffer buffer) {
		buffer.append("lrb:").append("win").append(";");
		LinearDataSource ds = getLinearDataSource();
		if (ds != null) {
			ds.getLogInfoCache(logInfo, buffer);
		}
	}

	@Override
	public LinearRecordBuilder cloneFromInfoCache(LogManagerInfoCache infoCache) {
		// The clone gets its own copy of the data source only when the data source returns a
		// WinEventDataSource; otherwise the clone keeps whatever the parent clone set.
		WinEventRecordBuilder result = (WinEventRecordBuilder) super.cloneFromInfoCache(infoCache);
		LinearDataSource ds = getLinearDataSource();
		if (result != null && ds != null) {
			LinearDataSource resultDs = ds.cloneFromInfoCache(infoCache);
			if (resultDs != null && resultDs instanceof WinEventDataSource) {
				result.ds = (WinEventDataSource) resultDs;
			}
		}
		return result;
	}
}
