/*
 * Builds log records from Windows event log entries read by a WinEventDataSource. Each entry
 * arrives as an Object array. transformData rewrites it in place: slot 0's numeric type becomes a
 * name, slot 1's seconds become a Date, slot 4 becomes a string, and a slot 7 that starts with the
 * separator marker becomes a description expanded from a per-source properties file. createRecord
 * copies position data from the source result and can add the original line rebuilt from the
 * default pattern. Settings are read from and written to an XML element with a nested DataSource
 * element, and type names come from a configuration property with a built-in fallback.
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
	 * A comma list of number=name pairs. The default shown here is used when the property is
	 * absent.
	 */
	protected final static String typesMapStr = Configuration.getInstance().getPropertiesManager()
			.getProperty("WinEvent.typesToName",
					"0=Success,1=Error,2=Warning,4=Information,8=Audit Success,16=Audit Failure");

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
						if (index > 0) {
							Integer type = Integer.valueOf(typeStr.substring(0, index));
							String value = typeStr.substring(index + 1);
							map.put(type, value);
						}
					}
				}
				typesMap = map;
			} catch (Exception e) {
				log.error("record builder failed to load typesMapStr" + typesMapStr);
			}
		}
	}

	public final static int EVENTLOG_SUCCESS = 0x0000;
	public final static int EVENTLOG_ERROR_TYPE = 0x0001;
	public final static int EVENTLOG_WARNING_TYPE = 0x0002;
	public final static int EVENTLOG_INFORMATION_TYPE = 0x0004;
	public final static int EVENTLOG_AUDIT_SUCCESS = 0x0008;
	public final static int EVENTLOG_AUDIT_FAILURE = 0x0010;

	/**
	 * A description starting with this marker holds raw insert strings rather than text;
	 * updateDesc strips it and splits the rest on DESC_SEP_REGEXP.
	 */
	public final static String DESC_SEP_ATT = "[ZALMERIO_SEP]";
	public final static String DESC_SEP_REGEXP = "\\[XPOLOG_SEP\\]";
	public static final String ZALMERIO_PATTERN_ATT = "zalmerioPattern";
	protected WinEventDataSource ds;

	protected String zalmerioPattern;

	/**
	 * Properties per event source name. Only files that load without error are stored, so a
	 * missing or failing file is looked up again on every call.
	 */
	protected HashMap propMap = new HashMap();

	@Override
	public void setConfiguration(Element elem) {
		setConfiguration(elem, new LbmRequest());

	}

	/**
	 * The data source class is chosen by the DataSource element's classKey and is configured with
	 * the same request. It is told not to transform its data to a string, while createRecord casts
	 * each result value to Object[].
	 */
	@Override
	public void setConfiguration(Element elem, LbmRequest lbmRequest) {
		super.setConfiguration(elem);

		setZalmerioPattern(elem.getAttribute(ZALMERIO_PATTERN_ATT));
		Element dataElem = XMLUtil.getFirstElementByTagName(elem, "DataSource");
		if (dataElem != null) {
			WinEventDataSource lds = (WinEventDataSource) Configuration.getInstance().getClassResourceManager()
					.createObjectByKey("DATA_SOURCE", dataElem.getAttribute("classKey"));
			if (lds != null) {
				lds.setConfiguration(dataElem, lbmRequest);
				lds.setTransformDataToString(false);
				setDataSource(lds);
			} else {
				log.error("Can't find log data source for element " + dataElem);
			}
		}
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);

		elem.setAttribute(ZALMERIO_PATTERN_ATT, this.getZalmerioPattern());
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

	@Override
	public LinearDataSource getLinearDataSource() {
		return ds;
	}

	/**
	 * Returns null both when the source has no further entry and when any exception occurs
	 * (logged), so callers cannot tell the two apart.
	 */
	public Record buildNextRecord() {
		try {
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

	/**
	 * The data array is changed in place by transformData before the record wraps it.
	 */
	protected LogRecord createRecord(LogDataSourceResult result) {

		Object[] data = (Object[]) result.getValue();

		transformData(data);

		LogRecord rec = new LogRecord(data);
		rec.setDataReference(result.getDataReference());
		rec.setLineNumber(result.getLineNumber());
		rec.setPercent(result.getPercent());
		rec.setTotalLength(result.getTotalLength());
		rec.setTotalPosition(result.getTotalPosition());
		rec.setTotalPercent(result.getTotalPrecent());
		rec.setSourceID(result.getID());
		if (this.isAddOrigDataToResult()) {
			Object date = null;
			// The pattern formats slot 1 as a number, so the Date is swapped for epoch
			// milliseconds while formatting and restored afterwards; fields are joined with "*;*".
			if (data != null && data.length > 1 && data[1] instanceof Date) {
				date = data[1];
				data[1] = ((Date) data[1]).getTime();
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

	@Override
	public Record buildRecordFromStringData(String str) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Expects at least eight slots. updateToString on slot 4 must run before updateDesc, which
	 * casts slots 2 and 4 to String.
	 */
	public void transformData(Object[] data) {
		updateType(data, 0);
		updateDate(data, 1);
		updateToString(data, 4);
		updateDesc(data, 7);

	}

	/**
	 * The value is in seconds: "1500" becomes the Date at 1,500,000 ms. A non-numeric value
	 * throws, and buildNextRecord then returns null.
	 */
	public void updateDate(Object[] data, int index) {
		if (data[index] != null) {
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
			if (desc.startsWith(DESC_SEP_ATT)) {
				// A description that is exactly the marker yields an empty parameter array.
				String params[] = desc.length() <= DESC_SEP_ATT.length() ? new String[0]
						: desc.substring(DESC_SEP_ATT.length()).split(DESC_SEP_REGEXP);
				data[index] = getDesc((String) data[2], (String) data[4], params);
			}
		}
	}

	/**
	 * Loads ZALMERIO_ROOT_PATH + "bin/dlls/" + source + ".properties" and looks up the event id as
	 * the key. MessageFormat fills {0} from params[0]. When no text is found or formatting fails,
	 * the fallback lists the parameters numbered from 1.
	 */
	protected String getDesc(String source, String eventId, String params[]) {

		if (source == null || source.length() == 0 || eventId == null || eventId.length() == 0) {
			return "";
		}
		Properties prop = (Properties) propMap.get(source);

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
			result = "No message was found "+" for event id " + eventId;
			if( params != null && params.length > 0) {
				for(int i=0; i < params.length; i++) {
					result += "\nParameter "+(i+1)+" = "+params[i];
				}
			}
		}

		return result;
	}

	public String getDefaultPattern() {
		// Eight fields matching the array slots. {1,number,#} prints the millisecond value with no
		// grouping separators.
		String result = "{0}*;*{1,number,#}*;*{2}*;*{3}*;*{4}*;*{5}*;*{6}*;*{7}";
		return result;
	}

	/**
	 * Configured names take priority, so with the default property 8 gives "Audit Success" rather
	 * than the switch's "Success Audit". A code in neither place, such as 32, gives "Unknown".
	 */
	public static String getType(int type) {

		if (typesMap != null && typesMap.size() > 0) {
			String result = (String) typesMap.get(type);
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
		default:
			return "Unknown";
		}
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

	public void getLogInfoCache(LogManagerInfoCache logInfo, StringBuffer buffer) {
		// Writes the "lrb:win;" prefix, then lets the data source append its own part.
		buffer.append("lrb:").append("win").append(";");
		LinearDataSource ds = this.getLinearDataSource();
		if (ds != null) {
			ds.getLogInfoCache(logInfo, buffer);
		}
	}

	/**
	 * If the data source clone is null or not a WinEventDataSource, the result keeps whatever data
	 * source the superclass clone gave it.
	 */
	public LinearRecordBuilder cloneFromInfoCache(LogManagerInfoCache infoCache) {
		WinEventRecordBuilder result = (WinEventRecordBuilder) super.cloneFromInfoCache(infoCache);
		LinearDataSource ds = this.getLinearDataSource();
		if (result != null && ds != null) {
			LinearDataSource resultDs = ds.cloneFromInfoCache(infoCache);
			if (resultDs != null && resultDs instanceof WinEventDataSource) {
				result.ds = (WinEventDataSource) resultDs;
			}
		}
		return result;
	}

}
