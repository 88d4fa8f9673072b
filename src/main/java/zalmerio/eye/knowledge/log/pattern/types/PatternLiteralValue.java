/*
 * Literal text value whose pattern form is the text with quote and brace characters escaped;
 * isLimitValue returns true.
 */
package zalmerio.eye.knowledge.log.pattern.types;

/**
 * Fixed text in a pattern. getZalmerioPattern escapes the value before it is emitted.
 */
public class PatternLiteralValue extends PatternValue {

	protected String value;

	public PatternLiteralValue() {
	}

	public PatternLiteralValue(final String value) {
		super();
		setValue(value);
	}

	@Override
	public String getType() {
		return PatternTypes.LITERAL_TYPE;
	}

	public String getValue() {
		return value;
	}

	public void setValue(final String value) {
		this.value = value;
	}

	@Override
	public String getZalmerioPattern() {
		// Quotes are doubled before braces are wrapped, because the reverse order would double the
		// quotes added around each brace. For example "it's {x}" becomes "it''s '{'x}". value must
		// be set first, since replaceAll is called on it.
		String result = value;
		result = result.replaceAll("\\'", "''");
		result = result.replaceAll("\\{", "'{'");
		return result;
	}

	@Override
	public boolean isLimitValue() {
		return true;
	}
}
