package zalmerio.eye.system.health.collection.rules.validate;

import zalmerio.eye.system.health.repository.collection.SystemHealthRepositoryCollectionRuleData;

/**
 * Holds the outcome of a validation. ignore means there was no data to judge, and ruleData is set
 * only when the rule failed.
 */
public class SystemHealthCollectionRuleValidationResult
{

	/**
	 * @return the valid
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * @param valid the valid to set
	 */
	public void setValid(boolean valid) {
		this.valid = valid;
	}

	/**
	 * @return the ruleData
	 */
	public SystemHealthRepositoryCollectionRuleData getRuleData() {
		return ruleData;
	}

	/**
	 * @param ruleData the ruleData to set
	 */
	public void setRuleData(SystemHealthRepositoryCollectionRuleData ruleData) {
		this.ruleData = ruleData;
	}

	/**
	 * @return the ignore
	 */
	public boolean isIgnore() {
		return ignore;
	}

	/**
	 * @param ignore the ignore to set
	 */
	public void setIgnore(boolean ignore) {
		this.ignore = ignore;
	}


	protected boolean valid;
	protected SystemHealthRepositoryCollectionRuleData ruleData = null;
	protected boolean ignore = false;
}
