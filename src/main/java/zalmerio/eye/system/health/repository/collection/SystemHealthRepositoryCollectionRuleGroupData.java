/*
 * Pairs a rule id with an array of per-rule results and reports the worst severity among them.
 */
package zalmerio.eye.system.health.repository.collection;

import java.io.Serializable;

public class SystemHealthRepositoryCollectionRuleGroupData implements Serializable {

	private static final long serialVersionUID = -3902199692285054674L;
	
	protected String ruleId = null;
	protected SystemHealthRepositoryCollectionRuleData[] rulesData = null;
	
	public SystemHealthRepositoryCollectionRuleGroupData() {
		super();
	}
	
	public String getRuleId() {
		return ruleId;
	}
	
	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}
	public SystemHealthRepositoryCollectionRuleData[] getRulesData() {
		return rulesData;
	}
	public void setRulesData(SystemHealthRepositoryCollectionRuleData[] rulesData) {
		this.rulesData = rulesData;
	}
	/**
	 * Returns -1 when rulesData is null or empty; otherwise it returns the highest severity in the
	 * array, whose entries must not be null. Example: severities 2, 0 and 3 give 3.
	 */
	public int getSeverity() {
		int severity = -1;
		if (this.rulesData != null) {
			for (int i = 0; i < this.rulesData.length; i++) {
				if (this.rulesData[i].getSeverity() > severity) {
					severity = this.rulesData[i].getSeverity();
				}
			}
		}
		
		return severity;
	}
	
}
