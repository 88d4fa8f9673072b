/*
 * Number field type that overrides only getType and keeps the inherited behaviour.
 */
package zalmerio.eye.knowledge.log.pattern.types;

//2005-12-14 02:08:21.60	160	NA
public class PatternNumberValue extends PatternValue {

	@Override
	public String getType() {
		return PatternTypes.NUMBER_TYPE;
	}
}
