package zalmerio.eye.knowledge.log.pattern.types;

/**
 * A value whose pattern text is already built: getZalmerioPattern returns it as given, and the
 * type is the one passed in.
 */
public class GenericPatternValue extends PatternValue {

	protected String type;
	protected String pattern;

	public GenericPatternValue(final String type, final String pattern) {
		super();
		this.type = type;
		this.pattern = pattern;
	}

	@Override
	public String getType() {
		return type;
	}

	public String getPattern() {
		return pattern;
	}

	@Override
	public String getZalmerioPattern() {
		return pattern;
	}
}
