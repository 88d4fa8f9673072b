/*
 * String field type that overrides only getType.
 */
package zalmerio.eye.knowledge.log.pattern.types;

public class PatternStringValue extends PatternValue {

	public PatternStringValue() {
	}

	@Override
	public String getType() {
		return PatternTypes.STRING_TYPE;
	}
}
