/*
 * Timestamp field value holding a format string, an optional locale id and a numeric product,
 * emitted in the {timestamp,...} form with a default format when none is set; isLimitValue returns
 * true.
 */
package zalmerio.eye.knowledge.log.pattern.types;

/**
 * Timestamp field. getZalmerioPattern renders as {timestamp[:name][,locale=id][;product=n],format}.
 */
public class PatternTimestampValue extends PatternValue {

	protected String value;
	protected String localeId = null;
	/**
	 * -1 marks the product as unset; only values greater than 1 appear in the pattern.
	 */
	protected long product = -1L;

	public PatternTimestampValue() {
	}

	public PatternTimestampValue(String value) {
		super();
		setValue(value);
	}

	@Override
	public String getType() {
		return PatternTypes.TIMESTAMP_TYPE;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLocaleId() {
		return localeId;
	}

	public void setLocaleId(String localeId) {
		this.localeId = localeId;
	}

	@Override
	public String getZalmerioPattern() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("{").append(getType());
		if ((this.name != null) && (this.name.length() > 0)) {
			buffer.append(":").append(this.name);
		}
		// The product segment follows a ',' when no locale was written, and a ';' when it comes
		// after the locale.
		boolean addSep = true;
		if ((this.localeId != null) && (this.localeId.length() > 0)) {
			buffer.append(",locale=" + this.localeId);
			addSep = false;
		}
		if ((this.product > 0L) && (this.product != 1L)) {
			if (addSep)
				buffer.append(",");
			else {
				buffer.append(";");
			}
			buffer.append("product=").append(this.product);
		}
		String val = this.value;
		// With no name, locale "fr", product 1000 and an empty value, the output is
		// {timestamp,locale=fr;product=1000,MM/dd/yyyy HH:mm:ss.SSS}.
		if ((this.value == null) || (this.value.length() == 0)) {
			val = "MM/dd/yyyy HH:mm:ss.SSS";
		}
		buffer.append(",").append(val);
		buffer.append("}");
		return buffer.toString();
	}

	@Override
	public boolean isLimitValue() {
		return true;
	}

	public long getProduct() {
		return this.product;
	}

	public void setProduct(long product) {
		this.product = product;
	}
}
