/*
 * Text field type that overrides only getType.
 */
package zalmerio.eye.knowledge.log.pattern.types;

public class PatternTextValue extends PatternValue {

	@Override
	public String getType() {
		return PatternTypes.TEXT_TYPE;
	}
}
