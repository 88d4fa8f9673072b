/*
 * Parses and formats dates with a SimpleDateFormat built for a configured locale, and reuses the
 * parent's lazy init and milliseconds reparsing. When local zone parsing is on and clearTZ is off,
 * a pattern ending in z or Z is split. The date is parsed without the zone, then the zone text is
 * resolved on its own, and its offset is cached under that exact text. Locale and clearTZ settings
 * round-trip through the XML element along with the parent's attributes. Settings must be made
 * before the first parse or format, because dateFormat is built only once.
 */
package zalmerio.eye.data.util.formats;

import java.text.DateFormatSymbols;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class ZalmerioLocaleDateFormat extends ZalmerioDateFormat {

	private static final long serialVersionUID = -4965240898965602813L;

	// when true local time zone information used
	protected boolean useLocalZoneParsing = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("parsing.useLocalTimezoneParsing", false);

	public static final String PATTERN_ATT = "pattern";

	public static final String LOCALE_ATT = "locale";

	public static final String CLEAR_TZ_ATT = "clearTZ";

	// no timezone names
	protected static DateFormatSymbols emptysymbols = new DateFormatSymbols();

	static {
		emptysymbols.setZoneStrings(new String[0][]);
	}

	public ZalmerioLocaleDateFormat() {
		super();
	}

	public ZalmerioLocaleDateFormat(int index, String pattern, String localeStr) {
		setMessageIndex(index);
		setPattern(pattern);
		setDateLocale(localeStr);
	}

	public ZalmerioLocaleDateFormat(int index, String pattern, String localeStr, boolean clearTimeZones) {
		this(index, pattern, localeStr);
		setClearTimeZones(clearTimeZones);
	}

	public void setConfiguration(Element elem) {
		setConfiguration(elem, new LbmRequest());
	}

	public void setConfiguration(Element elem, LbmRequest lbmRequest) {
		super.setConfiguration(elem, lbmRequest);
		setDateLocale(XMLUtil.getAttribute(elem, LOCALE_ATT, ""));
		setClearTimeZones(XMLUtil.getAttribute(elem, CLEAR_TZ_ATT, false));
	}

	public Element getConfiguration(Document doc) {
		Element e = super.getConfiguration(doc);
		if (locale != null)
			e.setAttribute(LOCALE_ATT, locale);
		// Written on every save, even when false, while locale is skipped only when null.
		e.setAttribute(CLEAR_TZ_ATT, String.valueOf(isClearTimeZones()));
		return e;
	}

	protected void init() {
		// super.init resolves the log time zone, calls the overridden createDateFormat and sets up
		// ms reparsing, so the symbols can only be applied afterwards, once dateFormat exists.
		super.init();
		// apply symbols
		if (isClearTimeZones())
			dateFormat.setDateFormatSymbols(emptysymbols);

	}

	protected boolean isLocalTimeZoneParsing() {
		return useLocalZoneParsing && !isClearTimeZones();
	}

	protected void createDateFormat() {
		String pat = pattern;
		Locale loc = createDateLocale(locale);
		// The length check leaves at least one pattern char for dateFormat. For example, "HH:mm z"
		// gives dateFormat "HH:mm " and zDateFormat "z", while zFullDateFormat keeps the whole
		// pattern.
		if (isLocalTimeZoneParsing() &&
				pat.length() > 1 &&
				(pat.endsWith("z") ||
				pat.endsWith("Z"))) {
			String zChar = pat.substring(pat.length() - 1);
			zDateFormat = new SimpleDateFormat(zChar, loc);
			zFullDateFormat = new SimpleDateFormat(pat, loc);
			pat = pat.substring(0, pat.length() - 1);
			useLocalZ = true;
		}

		dateFormat = new SimpleDateFormat(pat, loc);
	}

	public Object parseObject(String source, ParsePosition pos) {
		if (dateFormat == null)
			init();
		int startPos = pos.getIndex();
		ParsePosition orgPos = new ParsePosition(startPos);

		Date d = (Date) dateFormat.parseObject(source, pos);
		// Runs only after a successful zoneless parse; it moves pos past the zone text, so the ms
		// reparse below covers the zone too.
		if (useLocalZ && d != null)
			d = subParseZoneString(source, pos, d, startPos);

		if (reparseMs) {
			// begin reparsing
			int endPos = pos.getIndex();
			updateDate(d, source, startPos, endPos, orgPos);

		}
		return d;
	}

	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		if (dateFormat == null)
			init();
		return dateFormat.format(obj, toAppendTo, pos);
	}

	protected Locale createDateLocale(String localeStr) {
		return ZalmerioUtil.createLocale(localeStr);
	}

	protected String locale = "";
	protected boolean clearTimeZones = false;

	protected boolean useLocalZ = false;

	protected SimpleDateFormat zDateFormat = null;
	protected SimpleDateFormat zFullDateFormat = null;

	/**
	 * Maps exact zone text to its offset minus the local offset at the date it was learnt;
	 * lastZone and lastDiff hold the latest match, which is checked first.
	 */
	protected HashMap zonesMap = new HashMap();
	protected String lastZone = null;
	protected Long lastDiff = null;

	public void setDateLocale(String locale) {
		this.locale = locale;
	}

	public boolean isClearTimeZones() {
		return clearTimeZones;
	}

	public void setClearTimeZones(boolean clearTimeZones) {
		this.clearTimeZones = clearTimeZones;
	}

	/**
	 * True only if text holds zone char for char at start; false when too few chars remain.
	 */
	protected boolean verifyZone(String zone, String text, int start) {
		if (text.length() - start >= zone.length()) {
			
			boolean find = true;
			for (int i = 0; i < zone.length(); i++) {
				if (zone.charAt(i) != text.charAt(start + i)) {
					find = false;
					break;
				}
			}
			return find;
		}
		return false;
	}
	private Date subParseZoneString(String text, ParsePosition pos, Date date, int dateStart) {
        // zone is parsed separately only when a zone format exists
        if (zDateFormat == null) return date;
	
		
		int start = pos.getIndex();
		// check if we know this zone
		boolean validateZone;
		// With an empty cache, or when no key matches, control falls through to parsing the zone
		// with zDateFormat.
		if (!zonesMap.isEmpty()) {
			Long longDiff = null;
			validateZone = lastZone != null ? verifyZone(lastZone, text, start) : false; 			
			if (!validateZone) {
				//Find out zone diff
				Iterator iterator = zonesMap.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();
					String key = (String) entry.getKey();
					if (key != lastZone) {
						validateZone = verifyZone(key, text, start);
						if (validateZone) {
							longDiff = (Long)entry.getValue();
							lastZone = key;
							lastDiff = longDiff;
							break;
						}
					}
				}
			}
			else {
				longDiff = lastDiff;
			}
			
			//If find diff apply it to date
			if (longDiff != null) {				
				pos.setIndex(start+lastZone.length());
				// Adds back the local offset for this date, so the shift follows daylight saving
				// changes; a total of zero keeps the zoneless result.
				long l = longDiff.longValue() + dateFormat.getTimeZone().getOffset(date.getTime());
				if (l == 0L)
					return date;
				else
					return new Date(date.getTime() + l);
			}
		}
		
		//if diff not found
		Date d = (Date) zDateFormat.parseObject(text, pos);
		
		if (d != null && zFullDateFormat != null) {
			int end = pos.getIndex();
			String zone = text.substring(start, end);
			String txt = text.substring(dateStart, end);
			// Parses the whole text again with the zone included; the difference from the zoneless
			// result, less the local zone offset at that date, is cached under the zone's exact
			// text.
			d = (Date) zFullDateFormat.parseObject(txt, new ParsePosition(0));
			if (d == null)
				return date;
			else {
				// E.g. with a local zone of +0200 and text 01:00:00 +0300, the zoneless parse
				// gives 23:00 UTC and the full parse 22:00 UTC. So diff is -3600000 and zoneDiff
				// is -10800000, and a later cache hit adds back 7200000.
				long diff = d.getTime()-date.getTime();
				long zoneDiff = diff - dateFormat.getTimeZone().getOffset(date.getTime());
				zonesMap.put(zone, new Long(zoneDiff));
				lastZone = zone;
				lastDiff = new Long(zoneDiff);
				return new Date(date.getTime()+diff);
			}
	
		}
		else
			return date;
    }
	
	/**
	 * Repeats zone texts so later parses can take the cached path; init runs on the first parse,
	 * after useLocalZ is set here, and createDateFormat may set it again.
	 */
	public static void main(String[] args) throws Exception {
		ZalmerioLocaleDateFormat format = new ZalmerioLocaleDateFormat(0, "MM/dd/yyyy HH:mm:ss z", null);
		format.useLocalZ = false;
		Object d = format.parseObject("08/13/2010 00:00:00 +0300");
		System.out.println("result = "+d);
		d = format.parseObject("08/13/2010 01:00:00 +0300");
		System.out.println("result = "+d);
		d = format.parseObject("08/13/2010 01:00:00 +0200");
		System.out.println("result = "+d);
		d = format.parseObject("08/13/2010 01:00:00 +0200");
		System.out.println("result = "+d);
		d = format.parseObject("08/13/2010 01:00:00 +0300");
		System.out.println("result = "+d);
	}

}
