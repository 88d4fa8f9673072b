/*
 * Priority field value. Unlike the date and timestamp values, its pattern form carries no name or
 * locale, and it keeps the inherited isLimitValue.
 */
package zalmerio.eye.knowledge.log.pattern.types;

/**
 * Priority field. getZalmerioPattern renders as {priority,value}.
 */
public class PatternPriorityValue extends PatternValue {

	protected String value;
	protected String localeId = null;

	public PatternPriorityValue() {
	}

	public PatternPriorityValue(final String value) {
		super();
		setValue(value);
	}

	@Override
	public String getType() {
		return PatternTypes.PRIORITY_TYPE;
	}

	public String getValue() {
		return value;
	}

	public void setValue(final String value) {
		this.value = value;
	}

	@Override
	public String getZalmerioPattern() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("{").append(getType());
		buffer.append(",").append(value);
		buffer.append("}");
		return buffer.toString();
	}
}
