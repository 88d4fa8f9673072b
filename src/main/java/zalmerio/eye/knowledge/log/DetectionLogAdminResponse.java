package zalmerio.eye.knowledge.log;

/**
 * One date format detected in a log: the pattern that matched it, the date format and the id of
 * its locale.
 */
public class DetectionLogAdminResponse {

	protected String zalmerioPattern = null;
	protected String dateFormat = null;
	protected String locale = null;

	public String getZalmerioPattern() {
		return zalmerioPattern;
	}

	public void setZalmerioPattern(String zalmerioPattern) {
		this.zalmerioPattern = zalmerioPattern;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	/**
	 * The locale id of the date format, null for the default locale.
	 */
	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

}
