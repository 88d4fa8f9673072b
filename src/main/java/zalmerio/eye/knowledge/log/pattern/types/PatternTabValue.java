/*
 * Tab field type whose isLimitValue override returns true.
 */
package zalmerio.eye.knowledge.log.pattern.types;

public class PatternTabValue extends PatternValue {

	@Override
	public String getType() {
		return PatternTypes.TAB_TYPE;
	}

	@Override
	public boolean isLimitValue() {
		return true;
	}
}
