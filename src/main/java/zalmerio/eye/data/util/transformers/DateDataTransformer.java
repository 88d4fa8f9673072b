/*
 * Turns the text in one configured cell of each row into a Date, using a SimpleDateFormat built
 * from a pattern, an optional locale and a time zone. When multi-value support is on, a list in
 * that cell is parsed element by element. updateInfo must run after the pattern is set, since
 * parsing uses the formatter it builds. The time zone comes from an explicit id or, when that is
 * absent or "default", from the log manager of the configured lbm id. Parse failures leave null in
 * the cell instead of throwing.
 */
package zalmerio.eye.data.util.transformers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.log.LogDataSourceHeader;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.DataPatternTransformerQuery;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class DateDataTransformer extends DataPatternTransformer {

	private static final Logger log = Logger.getLogger(DateDataTransformer.class);

	public static final String DATE_INDEX_ATT = "dateIndex";
	public static final String DATE_FORMAT_ATT = "dateFormat";
	public static final String LOCALE_ATT = "locale";
	/**
	 * Read from "pattern.date.supportMultiValues" once per instance; defaults to true.
	 */
	public final boolean isSupportMultiValues = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("pattern.date.supportMultiValues", true);

	protected int dateIndex;
	protected String format;
	/**
	 * Null until updateInfo succeeds; parsing with it before then throws inside the try blocks and
	 * yields null cells.
	 */
	protected SimpleDateFormat dateFormat = null;
	protected String locale = null;
	/**
	 * Taken from the LbmRequest and used to find the log whose time zone applies when no explicit
	 * one is set.
	 */
	protected String lbmId = null;

	protected String timeZoneId = null;

	public DateDataTransformer() {

	}

	public DateDataTransformer(int dateIndex, String dateFormat) {
		setDateIndex(dateIndex);
		setDateFormat(dateFormat);
		updateInfo();
	}

	public void setConfiguration(Element elem) {
		setConfiguration(elem, new LbmRequest());
	}

	public void setConfiguration(Element elem, LbmRequest lbmRequest) {
		super.setConfiguration(elem);
		// DOM getAttribute returns an empty string for a missing attribute, so the length check
		// keeps the current value.
		String str = elem.getAttribute(DATE_INDEX_ATT);
		if (str != null && str.length() > 0) {
			setDateIndex(Integer.parseInt(str));
		}
		str = elem.getAttribute(DATE_FORMAT_ATT);
		if (str != null && str.length() > 0) {
			setDateFormat(str);
		}
		str = elem.getAttribute(LOCALE_ATT);
		if (str != null && str.length() > 0) {
			setLocale(str);
		}
		// Set before updateInfo so that its time-zone lookup can use the log manager for this id.
		if (lbmRequest != null) {
			this.lbmId = lbmRequest.getLbmId();
		}

		updateInfo();

	}

	/**
	 * A null pattern makes the constructor throw; the error is logged and dateFormat keeps its
	 * previous value. An unresolved locale leaves the formatter built with the default locale.
	 */
	protected void updateInfo() {
		try {
			dateFormat = new SimpleDateFormat(format);
			if (locale != null && locale.length() > 0) {
				Locale loc = ZalmerioUtil.createLocale(locale);
				if (loc != null) {
					dateFormat = new SimpleDateFormat(format, loc);
				}
			}

			TimeZone logTimeZone = getLogTimeZone();
			if (logTimeZone != null) {
				dateFormat.setTimeZone(logTimeZone);
			}

		} catch (Exception e) {
			log.error("Failed to initiliaze date format", e);
		}
	}

	protected TimeZone getLogTimeZone() {
		TimeZone logTimeZone = null;

		String timeZoneId = getTimeZoneId();

		// Falls back to the log's own time zone only when no explicit id is set or the id is
		// "default".
		if (timeZoneId == null || timeZoneId.equals("default")) {
			LogManager logManager = LogsManager.getInstance().getLogManager(lbmId);
			if (logManager != null) {
				LogInfo logInfo = logManager.getLogInfo();
				if (logInfo != null) {
					timeZoneId = logInfo.getTimeZone();
				}
			}
		}

		// A "default" id coming from the log is also ignored, which leaves the formatter on the
		// JVM default zone.
		if (timeZoneId != null && timeZoneId.length() > 0 && !timeZoneId.equals("default")) {
			TimeZone timeZone = DateUtil.getTimeZone(timeZoneId);
			if (timeZone != null) {
				logTimeZone = Calendar.getInstance(timeZone).getTimeZone();
			}
		}

		return logTimeZone;

	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(DATE_INDEX_ATT, String.valueOf(getDateIndex()));
		elem.setAttribute(DATE_FORMAT_ATT, getDateFormat());
		if (locale != null && locale.length() > 0) {
			elem.setAttribute(LOCALE_ATT, locale);
		}
		return elem;
	}

	public void setDateIndex(int index) {
		dateIndex = index;
	}

	public int getDateIndex() {
		return dateIndex;
	}

	public void setDateFormat(String format) {
		this.format = format;
	}

	public String getDateFormat() {
		return format;
	}

	/**
	 * The header is ignored.
	 */
	public Object[] transformDataPattern(Object[] data, LogDataSourceHeader header) {
		return transformDataPattern(data);
	}

	/**
	 * Transform the String represntation of the date to a Date instance.
	 * 
	 */
	@SuppressWarnings({ "unchecked" })
	public Object[] transformDataPattern(Object[] data) {
		// Out-of-range indexes and null cells leave the row unchanged.
		if (dateIndex >= 0 && dateIndex < data.length && data[dateIndex] != null) {
			try {
				Object datum = data[dateIndex];
				if (isSupportMultiValues && datum instanceof List<?>) {
					List<?> datums = (List<?>) datum;
					List transformedDatums = new ArrayList<>();
					for (Object d : datums) {
						try {
							// A failing element becomes null in the same position, keeping the
							// list aligned; two items whose second cannot be parsed give [Date,
							// null].
							transformedDatums.add(dateFormat.parseObject(d.toString()));
						} catch (Exception e) {
							transformedDatums.add(null);
						}
					}
					// The cell gets a new list; the original list is not modified.
					data[dateIndex] = transformedDatums;
				} else {
					String str = datum.toString();
					if (str.length() > 0) {
						data[dateIndex] = dateFormat.parseObject(str);
					} else {
						// An empty string becomes null rather than a parse error.
						data[dateIndex] = null;
					}
				}
			} catch (Exception e) {
				data[dateIndex] = null;
			}
		}

		return data;
	}

	public Object[] transformUnparsedDataPattern(Object[] data, LogDataSourceHeader header,
			DataPatternTransformerQuery query) {
		if (data != null) {
			// Only the first Date cell is reparsed from its formatted form; the loop stops after it
			// whatever the outcome.
			for (int i = 0; i < data.length; i++) {
				if (data[i] instanceof Date) {
					try {
						// Formatting and parsing back drops any field the pattern lacks; for
						// example, a pattern without seconds zeroes the seconds.
						String str = dateFormat.format(data[i]);
						if (str.length() > 0) {
							data[i] = dateFormat.parseObject(str);
						} else {
							data[i] = null;
						}
					} catch (Exception e) {
						data[i] = null;
					}
					break;
				}
			}
		}
		return data;
	}

	/**
	 * If the id resolves to no zone, the formatter keeps its previous zone.
	 */
	public void updateTimeZone(String timeZoneId) {
		setTimeZoneId(timeZoneId);
		TimeZone logTimeZone = getLogTimeZone();
		if (logTimeZone != null) {
			dateFormat.setTimeZone(logTimeZone);
		}
	}

	public String getLocale() {
		return locale;
	}

	/**
	 * Rebuilds the formatter at once when non-empty; setConfiguration calls updateInfo again
	 * afterwards anyway.
	 */
	public void setLocale(String locale) {
		this.locale = locale;
		if (locale != null && locale.length() > 0) {
			updateInfo();
		}
	}

	public String getTimeZoneId() {
		return timeZoneId;
	}

	public void setTimeZoneId(String timeZoneId) {
		this.timeZoneId = timeZoneId;
	}
}
