/*
 * Date field value that holds a date format string and an optional locale id and emits them in the
 * {date,...} form. Its isLimitValue override returns true, like the IP, literal, tab and timestamp
 * values.
 */
package zalmerio.eye.knowledge.log.pattern.types;

/**
 * Date field. getZalmerioPattern renders as {date[:name][,locale=id],value}.
 */
public class PatternDateValue extends PatternValue {

	protected String value;
	protected String localeId = null;

	public PatternDateValue() {
	}

	public PatternDateValue(final String value) {
		super();
		setValue(value);
	}

	@Override
	public String getType() {
		return PatternTypes.DATE_TYPE;
	}

	public String getValue() {
		return value;
	}

	public void setValue(final String value) {
		this.value = value;
	}

	public String getLocaleId() {
		return localeId;
	}

	public void setLocaleId(final String localeId) {
		this.localeId = localeId;
	}

	/**
	 * Name and locale segments are added only when non-empty. For example, name "ts", locale "en"
	 * and value "yyyy-MM-dd" produce {date:ts,locale=en,yyyy-MM-dd}.
	 */
	@Override
	public String getZalmerioPattern() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("{").append(getType());
		if (name != null && name.length() > 0) {
			buffer.append(":").append(name);
		}
		if (localeId != null && localeId.length() > 0) {
			buffer.append(",locale=" + localeId);
		}
		buffer.append(",").append(value);
		buffer.append("}");
		return buffer.toString();
	}

	@Override
	public boolean isLimitValue() {
		return true;
	}
}
