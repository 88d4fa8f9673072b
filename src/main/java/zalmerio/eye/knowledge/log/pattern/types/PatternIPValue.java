/*
 * IP address field type whose isLimitValue override returns true.
 */
package zalmerio.eye.knowledge.log.pattern.types;

public class PatternIPValue extends PatternValue {

	@Override
	public String getType() {
		return PatternTypes.IP_TYPE;
	}

	@Override
	public boolean isLimitValue() {
		return true;
	}
}
