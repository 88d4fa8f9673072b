/*
 * Date pattern field that reads the input and output date formats from a DateZalmerioConverter
 * and, when writing back, joins them into one main-data string. The other settings (ignoreMS,
 * timeDiff, dateSource, localeView, locale, yearValidation) are kept as strings in the inherited
 * extra map. Several setters skip values equal to what the matching getter passes to getExtra, so
 * usually only non-default settings end up stored.
 */
package zalmerio.middleware.bl.manager.addata.executers.pattern.field;

import zalmerio.eye.admin.converters.DateZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

public class DatePatternField extends SimplePatternField {

	/**
	 * date format
	 */
	protected String dateFormat;

	/**
	 * ui date format
	 */
	protected String uiDateFormat;

	private String locale;

	/**
	 * timestamp difference between this pattern and the system timestamp
	 */
	private static final String TIME_DIFF = "timeDiff";

	/**
	 * date source name
	 */
	private static final String DATE_SOURCE = "dateSource";

	/**
	 * the view locale of the user
	 */
	private static final String LOCALE_VIEW = "localeView";

	/**
	 * locale var. of the pattern
	 */
	private static final String LOCALE = "locale";

	@Override
	public void updateFromConverter(ZalmerioConverter converter) throws Exception {
		super.updateFromConverter(converter);
		if (converter instanceof DateZalmerioConverter) {
			DateZalmerioConverter dateConverter = (DateZalmerioConverter) converter;
			setDateFormat(dateConverter.getDateFormat());
			setUiDateFormat(dateConverter.getOutputDateFormat());
		}

	}

	@Override
	public void updateConverter(ZalmerioConverter converter) throws Exception {
		// Builds "format;uiFormat". For example, "yyyy-MM-dd" and "dd/MM" give "yyyy-MM-dd;dd/MM",
		// a null dateFormat with "dd/MM" gives ";dd/MM", and both null give an empty string.
		StringBuilder builder = new StringBuilder();
		if (dateFormat != null) {
			builder.append(dateFormat);
		}

		if (uiDateFormat != null) {
			builder.append(";");
			builder.append(uiDateFormat);
		}
		setMainData(builder.toString());
		super.updateConverter(converter);

	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public String getUiDateFormat() {
		return uiDateFormat;
	}

	public void setUiDateFormat(String uiDateFormat) {
		this.uiDateFormat = uiDateFormat;
	}

	public boolean isIgnoreMS() {
		return getExtra("ignoreMS", false);
	}

	public void setIgnoreMS(boolean ignoreMS) {
		// Unlike most setters here, false is stored too.
		extra.put("ignoreMS", String.valueOf(ignoreMS));
	}

	public Long getTimeDiff() {
		// getExtra's result goes through intValue before being widened to long.
		return (long) getExtra(TIME_DIFF, 0).intValue();
	}

	public void setTimeDiff(Long timeDiff) {
		// A null timeDiff leaves any stored value in place.
		if (timeDiff != null) {
			extra.put(TIME_DIFF, String.valueOf(timeDiff));
		}
	}

	public String getDateSource() {
		return getExtra(DATE_SOURCE, "", true);
	}

	public void setDateSource(String dateSource) {
		if (dateSource != null && dateSource.length() > 0) {
			extra.put(DATE_SOURCE, dateSource);
		}
	}

	public String getLocaleView() {
		return getExtra(LOCALE_VIEW, "default", true);
	}

	public void setLocaleView(String localeView) {
		// An empty value or "default" is not stored, and any earlier stored value stays; "default"
		// is also what getLocaleView passes to getExtra.
		if (localeView != null && localeView.length() > 0 && !localeView.equals("default")) {
			extra.put(LOCALE_VIEW, localeView);
		}
	}

	public String getLocale() {
		return getExtra(LOCALE, "default", true);
	}

	public void setLocale(String locale) {
		// Same rule as setLocaleView, applied to the pattern's own locale key.
		if (locale != null && locale.length() > 0 && !locale.equals("default")) {
			extra.put(LOCALE, locale);
		}
	}
	
	public boolean isYearValidation() {
		return getExtra("yearValidation", false);
	}

	public void setYearValidation(Boolean yearValidation) {
		// Only true is stored; false or null leaves the map unchanged.
		if (yearValidation != null && yearValidation) {
			extra.put("yearValidation", String.valueOf(yearValidation));
		}
	}

}
