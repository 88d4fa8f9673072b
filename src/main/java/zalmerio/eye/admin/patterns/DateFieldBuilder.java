/*
 * Holds a date field's settings: the parse format (pattern), display format, time difference,
 * locale, locale view, date source and year validation. It moves these between an XML element, a
 * DateZalmerioConverter, a form map and the pattern string. setConfiguration and getConfiguration
 * read and write the same attribute names, and update pulls values from the converter and its
 * properties. updatePatternFromMap takes form values and then calls updatePattern. validateFormat
 * checks both formats with SimpleDateFormat, checks the time difference as an integer, and checks
 * the date source against three allowed words.
 */
package zalmerio.eye.admin.patterns;

import java.text.SimpleDateFormat;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.DateZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.util.XMLUtil;

public class DateFieldBuilder extends FieldBuilder {
	public static final String TYPE = "date";
	public static final String ATT_DATE_FORMAT = "dateFormat";
	public static final String ATT_DISPLAY_FORMAT = "displayFormat";
	public static final String ATT_TIME_DIFF = "timeDiff";
	public static final String ATT_LOCALE = "locale";
	public static final String ATT_LOCALE_VIEW = "localeView";
	public static final String ATT_DATE_SOURCE = "dateSource";
	public static final String ATT_YEAR_VALIDATION = "yearValidation";
	
	protected String displayFormat;	
	protected String dateFormatStr;
	protected String timeDiff;
	protected String locale;
	protected String localeView;
	protected String dateSource;
	protected boolean isYearValidation = false;

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setType(TYPE);

		String timeDiffStr = elem.getAttribute(ATT_TIME_DIFF);
		// DOM's getAttribute returns an empty string, not null, for a missing attribute, so these
		// checks pass and absent attributes become "".
		if (timeDiffStr != null)
			timeDiff = timeDiffStr;

		String displayFormat = elem.getAttribute(ATT_DISPLAY_FORMAT);
		if (displayFormat != null)
			this.displayFormat = displayFormat;

		String _dateFormatStr = elem.getAttribute(ATT_DATE_FORMAT);
		if (_dateFormatStr != null)
			this.dateFormatStr = _dateFormatStr;
		
		String localeStr = elem.getAttribute(ATT_LOCALE);
		if (localeStr != null)
			this.locale = localeStr;
		
		String localeViewStr = elem.getAttribute(ATT_LOCALE_VIEW);
		if (localeViewStr != null)
			this.localeView = localeViewStr;
		
		String dateSource = elem.getAttribute(ATT_DATE_SOURCE);
		if (dateSource != null)
			this.dateSource = dateSource;
		
		
		
		this.setYearValidation(XMLUtil.getAttribute(elem, ATT_YEAR_VALIDATION, this.isYearValidation));
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);

		elem.setAttribute("type", getType());

		// These keys name the date builder and converter, so a saved date field reloads as a date
		// field.
		elem.setAttribute("classKey", "zalmerio.eye.admin.patterns.DateFieldBuilder");
		elem.setAttribute("converterKey", "zalmerio.eye.admin.converters.DateZalmerioConverter");

		// attributes
		elem.setAttribute(ATT_DATE_FORMAT, getDateFormatStr());
		elem.setAttribute(ATT_DISPLAY_FORMAT, getdisplayFormat());
		elem.setAttribute(ATT_TIME_DIFF, getTimeDiff());
		elem.setAttribute(ATT_LOCALE, getLocale());
		elem.setAttribute(ATT_LOCALE_VIEW, getLocaleView());
		elem.setAttribute(ATT_DATE_SOURCE, getDateSource());
		
		// The attribute is written only when the flag is true, so a saved false leaves no
		// yearValidation attribute.
		if (this.isYearValidation())
			elem.setAttribute(ATT_YEAR_VALIDATION, String.valueOf(this.isYearValidation()));

		return elem;
	}

	@Override
	public void update(ZalmerioConverter converter) {
		super.update(converter);
		if (converter == null || !(converter instanceof DateZalmerioConverter))
			return;

		DateZalmerioConverter dateCoverter = (DateZalmerioConverter) converter;
		id = dateCoverter.getType();
		type = dateCoverter.getType();
		// The converter's date format becomes pattern, the text that validateFormat checks and
		// that updatePattern places after the attributes.
		pattern = dateCoverter.getDateFormat();
		zalmerioPattern = dateCoverter.getZalmerioPattern();
		prop = dateCoverter.getProp();

		// A null output format is stored as "", so later length checks on displayFormat see an
		// empty string.
		displayFormat = (dateCoverter.getOutputDateFormat() == null ? "" : dateCoverter.getOutputDateFormat());
		this.isYearValidation = dateCoverter.isVerifyYear();
		
		// When prop is null or empty, the four property-backed fields keep their earlier values;
		// otherwise each missing property becomes "".
		if (prop != null && !prop.isEmpty()) {

			timeDiff = prop.getProperty(ATT_TIME_DIFF);
			timeDiff = (timeDiff == null ? "" : timeDiff);

			locale = prop.getProperty(ATT_LOCALE);
			locale = (locale == null ? "" : locale);
			
			localeView = prop.getProperty(ATT_LOCALE_VIEW);
			localeView = (localeView == null ? "" : localeView);
			
			dateSource = prop.getProperty(ATT_DATE_SOURCE);
			if (dateSource == null)
				this.dateSource = "";
		}
	}

	public void updatePattern() {
		// Example: name "Start", timeDiff "2", locale "en", empty localeView, year validation off,
		// pattern "dd/MM/yyyy" and display "yyyy-MM-dd" give
		// "{date:Start,timeDiff=2;locale=en,dd/MM/yyyy;yyyy-MM-dd}". dateSource and dateFormatStr
		// are not written into the pattern.
		zalmerioPattern = "{date:" + name + ",";
		StringBuilder builder = new StringBuilder();
		if (timeDiff.length() > 0)
			builder.append(ATT_TIME_DIFF + "=" + timeDiff);
		if (locale.length() > 0) {
			if (builder.length() > 0)
				builder.append(";");
			builder.append(ATT_LOCALE + "=" + locale);
		}
		if (localeView.length() > 0) {
			if (builder.length() > 0)
				builder.append(";");
			builder.append(ATT_LOCALE_VIEW + "=" + localeView);
		}
		if (this.isYearValidation()) {
			if (builder.length() > 0)
				builder.append(";");
			builder.append(ATT_YEAR_VALIDATION + "=true");
		}
		// The attribute section and its closing comma are added only when at least one attribute
		// is present; otherwise the format follows the name's comma directly.
		if (builder.length() > 0) {
			builder.append(",");
			zalmerioPattern += builder.toString();
		}
		zalmerioPattern += pattern;
		if (displayFormat != null && displayFormat.length() > 0) {
			// A ";" is added before the display format unless the text so far already ends with
			// one.
			if (!zalmerioPattern.endsWith(";"))
				zalmerioPattern += ";";
			zalmerioPattern += displayFormat; // output date format
		}
		zalmerioPattern += "}";
	}

	@Override
	public String validateFormat() {
		String ok = "";

		// The display format is checked before the parse format, so a bad display format is
		// reported even when the pattern is empty; only building a SimpleDateFormat is tested,
		// which rejects illegal pattern letters.
		if (displayFormat != null && displayFormat.length() > 0) {

			try {

				new SimpleDateFormat(displayFormat);
			} catch (Exception e) {
				return "Display format is illegal";
			}
		}

		if (pattern.length() == 0)
			return "Please insert date format.";

		try {

			new SimpleDateFormat(pattern);

		} catch (Exception e) {
			return "Date format is illegal";
		}

		if (timeDiff.length() > 0) {

			try {
				// The time difference must be a whole number: "-3" passes, while "1.5" or "2h"
				// fail.
				Integer.parseInt(timeDiff);

			} catch (Exception e) {
				return "Time diff is illegal";
			}
		}
		// An empty or null date source is allowed; any other value must exactly match one of the
		// three names, case included.
		if (dateSource != null && dateSource.length()> 0 && !dateSource.equals("fileName") && !dateSource.equals("lastModified") && !dateSource.equals("currentDate")) {
			return "Allowed values for date source are fileName, lastModified and currentDate"; 
		}

		String result = super.validateFormat();
		if (result != null && result.length() > 0)
			return result;
		return ok;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getLocaleView() {
		return localeView;
	}

	public void setLocaleView(String localeView) {
		this.localeView = localeView;
	}

	

	public String getTimeDiff() {
		return timeDiff;
	}

	public void setTimeDiff(String timeDiff) {
		this.timeDiff = timeDiff;
	}

	public String getDateFormatStr() {
		return dateFormatStr;
	}

	public void setDateFormatStr(String dateFormatStr) {
		this.dateFormatStr = dateFormatStr;
	}

	public void updatePatternFromMap(Map pattInfoMap) {
		super.updatePatternFromMap(pattInfoMap);
		if (pattInfoMap == null || pattInfoMap.isEmpty())
			return;

		// The form keys "Pattern", "Locale" and "LocaleView" are capitalized, unlike the XML
		// attribute names. A present key with a null or empty array stores "".
		if (pattInfoMap.containsKey("Pattern")) {
			String[] values = (String[]) pattInfoMap.get("Pattern");
			this.pattern = (values != null && values.length != 0) ? values[0] : "";
		}
		if (pattInfoMap.containsKey("Locale")) {
			String[] values = (String[]) pattInfoMap.get("Locale");
			this.locale = (values != null && values.length != 0) ? values[0] : "";
		}
		if (pattInfoMap.containsKey("LocaleView")) {
			String[] values = (String[]) pattInfoMap.get("LocaleView");
			this.localeView = (values != null && values.length != 0) ? values[0] : "";
		}

		if (pattInfoMap.containsKey("timeDiff")) {

			String[] values = (String[]) pattInfoMap.get("timeDiff");
			this.timeDiff = (values != null && values.length != 0) ? values[0] : "";
		}

		if (pattInfoMap.containsKey("displayFormat")) {

			String[] values = (String[]) pattInfoMap.get("displayFormat");
			this.displayFormat = (values != null && values.length != 0) ? values[0] : "";
		}
		
		if (pattInfoMap.containsKey("dateSource")) {

			String[] values = (String[]) pattInfoMap.get("dateSource");
			this.dateSource = (values != null && values.length != 0) ? values[0] : "";
		}
		
		if (pattInfoMap.containsKey("yearValidation")) {
			String[] values = (String[]) pattInfoMap.get("yearValidation");
			String _yearValidation = (values != null && values.length != 0) ? values[0] : "";
			// Only the exact value "true" turns year validation on; anything else turns it off.
			this.isYearValidation = _yearValidation != null && _yearValidation.equals("true") ? true : false;
		}

		// Reached only for a non-empty map, so an empty map leaves zalmerioPattern as the
		// superclass update left it.
		updatePattern();

	}

	public String getdisplayFormat() {
		return displayFormat;
	}

	public void setdisplayFormat(String displayFormat) {
		this.displayFormat = displayFormat;
	}

	@Override
	public boolean isSameField(FieldBuilder fieldToCompare) {
		boolean isSame = super.isSameField(fieldToCompare);

		if (!isSame)
			return false;

		// Two fields match only when the superclass agrees and the other field is also a date
		// field with an equal pattern. A non-date field returns false even after a superclass
		// match.
		if (fieldToCompare instanceof DateFieldBuilder) {
			DateFieldBuilder _fieldToCompare = (DateFieldBuilder) fieldToCompare;

			return this.pattern.equals(_fieldToCompare.getPattern());

		}

		return false;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {	
		// The own fields are Strings and a boolean, so no array or other mutable field of this
		// class needs separate copying.
		return super.clone(); 
	}

	public String getDateSource() {
		return dateSource;
	}

	public void setDateSource(String dateSource) {
		this.dateSource = dateSource;
	}

	public boolean isYearValidation() {
		return isYearValidation;
	}

	public void setYearValidation(boolean yearValidation) {
		this.isYearValidation = yearValidation;
	}
}
