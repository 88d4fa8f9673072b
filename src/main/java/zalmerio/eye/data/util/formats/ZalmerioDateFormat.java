package zalmerio.eye.data.util.formats;

import java.text.DateFormatSymbols;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;

public class ZalmerioDateFormat extends ZalmerioFormat {

	private static final long serialVersionUID = -4965240898965602813L;

	public static final String PATTERN_ATT = "pattern";

	public static final String TIMEZONE_ATT = "timezone";

	// no timezone names
	protected static DateFormatSymbols emptysymbols = new DateFormatSymbols();

	static {
		// The zone names are set to an empty table, so formats using these symbols do not match
		// time zone names.
		emptysymbols.setZoneStrings(new String[0][]);
	}

	protected static Pattern p = Pattern.compile("\\d+");
	protected static Pattern msPattern = Pattern.compile("S+");
	protected static boolean msErrorWrote = false;

	public ZalmerioDateFormat() {
	}

	public ZalmerioDateFormat(int index) {
		super(index);
	}

	public ZalmerioDateFormat(int index, String pattern) {
		super(index);
		this.pattern = pattern;
	}

	public void setConfiguration(Element elem) {
		setConfiguration(elem, new LbmRequest());
	}

	public void setConfiguration(Element elem, LbmRequest lbmRequest) {

		super.setConfiguration(elem, lbmRequest);

		pattern = XMLUtil.getAttribute(elem, PATTERN_ATT, "");

		if (lbmRequest != null)
			this.lbmId = lbmRequest.getLbmId();

		saveTimeZone = false;
		if (elem.hasAttribute(TIMEZONE_ATT)) {
			timeZoneId = XMLUtil.getAttribute(elem, TIMEZONE_ATT, (String) null);
			if (timeZoneId != null)
				saveTimeZone = true;
		}
	}

	public Element getConfiguration(Document doc) {
		Element e = super.getConfiguration(doc);
		if (pattern != null)
			e.setAttribute(PATTERN_ATT, pattern);

		// The zone attribute is written only when it was read from configuration or set
		// explicitly, and never as "default".
		if (saveTimeZone && timeZoneId != null && !timeZoneId.equals("default"))
			e.setAttribute(TIMEZONE_ATT, timeZoneId);
		return e;
	}

	protected String pattern;
	protected String lbmId = null;
	protected String timeZoneId = null;
	protected boolean logTimeZoneInitialized = false;
	protected boolean timeDiffInitialized = false;

	protected String msPrefixDelimiter;
	protected String msSuffixDelimiter;
	protected boolean patternEndsWithMs = true;

	// number of delimiters that preceded milliseconds.
	protected int precedingMsDelimiters;

	protected boolean reparseMs = false;

	protected boolean saveTimeZone = false;

	protected int msNumLimit = -1; /* limit of ms string length if there is no delimiter
									 * after milliseconds and pattern goes on.
									 * -1 means no limit is known */
	protected TimeZone logTimeZone = null;

	// initializes time zone, date format and milliseconds reparsing
	protected void init() {
		initLogTimeZone();

		createDateFormat();

		// Only an S run that is not exactly three letters and follows punctuation is reparsed by
		// hand; "SSS" is left to SimpleDateFormat.
		Matcher m = msPattern.matcher(pattern);
		precedingMsDelimiters = 0;
		if (m.find()) {
			String ms = m.group();
			if (ms != null && ms.length() == 3) {
				// built in milliseconds support
				return;
			}
			int msStrPos = m.start();
			if (msStrPos > 0) {
				char del = pattern.charAt(msStrPos - 1);
				// only check prefix delimiter
				if (Pattern.matches("[\\p{Punct}]", String.valueOf(del))) {
					reparseMs = true;
					msPrefixDelimiter = String.valueOf(del);
					// find out number of delimiters
					for (int i = 0; i < msStrPos; i++) {
						char c = pattern.charAt(i);
						if (c == del)
							precedingMsDelimiters++;
					}
					// check delimiter after milliseconds
					int msStrEndPos = m.end();
					if (msStrEndPos < pattern.length()) {
						char sufDel = pattern.charAt(msStrEndPos);
						// A non-word character after the S run marks where the fraction ends in
						// the text; otherwise the run's length becomes the cut length when
						// parsing.msLimitSize is on (true when unset).
						if (Pattern.matches("[\\W]", String.valueOf(sufDel))) {
							msSuffixDelimiter = String.valueOf(sufDel);
						} else if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("parsing.msLimitSize", true)) {
							// no delimiter after ms, limit ms by pattern length
							patternEndsWithMs = false;
							msNumLimit = ms.length();
						}
					}
					else {
						patternEndsWithMs = true;
					}
				}
			}
		}
		logTimeZoneInitialized = true;
	}

	protected void createDateFormat() {
		dateFormat = new SimpleDateFormat(pattern);
		if (logTimeZone != null)
			dateFormat.setTimeZone(logTimeZone);
	}

	protected SimpleDateFormat dateFormat;

	public Object parseObject(String source, ParsePosition pos) {
		// The format is built lazily on first use, so lbmId and the time zone can be set after
		// construction and still take effect.
		if (dateFormat == null)
			init();
		int startPos = pos.getIndex();
		ParsePosition orgPos = new ParsePosition(startPos);

		// The date is null when parsing fails, and updateDate is still called with it when
		// reparseMs is set; any exception inside its try block is caught and logged.
		Date d = (Date) dateFormat.parseObject(source, pos);
		if (reparseMs) {
			// begin reparsing
			int endPos = pos.getIndex();
			updateDate(d, source, startPos, endPos, orgPos);

		}
		return d;
	}

	protected void updateDate(Date d, String source, int startPos, int endPos, ParsePosition pos) {
		String s = source.substring(startPos, endPos);
		if (msPrefixDelimiter != null) {
			//parse date format
			int currDelNum = 0;
			boolean delFound = false;

			// find preceding milliseconds delimiters
			while (currDelNum < precedingMsDelimiters) {
				int ind = s.indexOf(msPrefixDelimiter);
				if (ind == -1) {
					delFound = false;
					break;
				}
				currDelNum++;
				s = s.substring(ind + 1);
				delFound = true;
			}
			if (!delFound) {
				// no correct beginning of ms found
				return;
			}

			boolean usemsNumLimit = false;
			// check delimiter after milliseconds.
			if (msSuffixDelimiter != null) {
				// With a suffix delimiter, the fraction ends at its first match; if the delimiter
				// is absent, the date keeps the value SimpleDateFormat parsed.
				int ind = s.indexOf(msSuffixDelimiter);
				if (ind == -1)
					// end ms was not found
					return;
				//cut string till delimiter
				s = s.substring(0, ind);
			}
			else {
				if (!patternEndsWithMs) {
					// A pattern that goes on after the S run with no delimiter gives no safe end
					// for the fraction unless msNumLimit, the S run's length, is set.
					if (msNumLimit == -1) {
						// cancel format
						return;
					}
					else {
						if (s.length() < msNumLimit)
							// does not match pattern
							return;
						else if (msNumLimit > 0) {
							// get up to a certain symbol
							s = s.substring(0, msNumLimit);
						}
					}
				}
			}
			int ms = 0;
			try {
				// Short fractions are scaled to milliseconds: "5" gives 500 and "42" gives 420, so
				// the digits read as a decimal fraction of a second.
				if (s.length() == 1)
					ms = Integer.parseInt(s) * 100;
				else if (s.length() == 2)
					ms = Integer.parseInt(s) * 10;
				else if (s.length() == 3)
					ms = Integer.parseInt(s);
				else {
					ms = Integer.parseInt(s.substring(0, 3));
					// cut first 3 numbers
					String msRestStr = s.substring(3);
					int restLength = msRestStr.length();
					// Yields the whole-second digits ahead of the last three, times 1000, so 12345
					// gives 12000 and ms becomes 123 - 12000, which is negative; Calendar is
					// lenient by default and rolls the date back by that amount.
					int dif = (int) (Long.parseLong(s.substring(0, s.length() - 3)) * 1000L);
					dif = (dif - (dif % 1000));
					ms -= dif;
				}
				Calendar cal = Calendar.getInstance();
				cal.setTime(d);
				cal.set(Calendar.MILLISECOND, ms);
				d.setTime(cal.getTimeInMillis());

			}
			catch (Exception e) {
				// Static, so the failure is logged once for all instances of this class, not once
				// per format.
				if (!msErrorWrote) {
					msErrorWrote = true;
					org.apache.log4j.Logger.getLogger(getClass()).error("Failed to parse time ms", e);
				}
			}
		}
	}

	protected Calendar cal = null;

	// should be initialized after lbm is loaded
	protected void initLogTimeZone() {
		String timeZoneId = getTimeZoneId();
		// A null or "default" id falls back to the time zone of the log registered under lbmId, if
		// that log manager and its info exist.
		if (timeZoneId == null || timeZoneId.equals("default")) {
			// if timezone is not specified get it from LogInfo
			LogManager logManager = LogsManager.getInstance().getLogManager(lbmId);
			if (logManager != null) {
				LogInfo logInfo = logManager.getLogInfo();
				if (logInfo != null)
					timeZoneId = logInfo.getTimeZone();
			}
		}
		if (timeZoneId != null && timeZoneId.length() > 0 && !timeZoneId.equals("default")) {
			TimeZone timeZone = DateUtil.getTimeZone(timeZoneId);
			if (timeZone != null)
				this.logTimeZone = Calendar.getInstance(timeZone).getTimeZone();
		}
		logTimeZoneInitialized = true;
	}

	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		if (dateFormat == null)
			init();
		return dateFormat.format(obj, toAppendTo, pos);
	}

	/**
	 * Sets date pattern for parsing
	 * @param pattern pattern used for parsing
	 */
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	/**
	 * Returns date pattern used for parsing.
	 * @return date pattern used for parsing.
	 */
	public String getPattern() {
		return pattern;
	}

	/**
	 * Returns id (name) of log (lbm) associated with this format.
	 * @return id (name) of log (lbm) associated with this format.
	 */
	public String getLbmId() {
		return lbmId;
	}

	/**
		 * Sets id (name) of log (lbm) associated with this format.
		 * @param lbmId id (name) of log (lbm) associated with this format.
		 */
	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}

	/**
	 * return timezone id.<code>null</code> or "default" means use time zone of the log.
	 * @return timezone id
	 */
	public String getTimeZoneId() {
		return timeZoneId;
	}

	/**
	 * @param timeZoneId The timeZoneId to set.
	 */
	public void setTimeZoneId(String timeZoneId) {
		this.timeZoneId = timeZoneId;
	}

	/**
	 * @return Returns the saveTimeZone.
	 */
	public boolean isSaveTimeZone() {
		return saveTimeZone;
	}

	/**
	 * @param saveTimeZone The saveTimeZone to set.
	 */
	public void setSaveTimeZone(boolean saveTimeZone) {
		this.saveTimeZone = saveTimeZone;
	}
}
