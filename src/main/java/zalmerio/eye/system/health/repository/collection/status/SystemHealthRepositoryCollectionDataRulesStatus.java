/*
 * Reports the collection rule groups that failed. updateSummary looks up each group's display name
 * in the collection monitor configuration held by the ZalmeRioSystemHealth singleton. It appends
 * either a short label or, in detailed mode, a line per group with each rule's message beneath it.
 * The returned result tells the caller whether it counts as written and whether View and Edit
 * links apply.
 */
package zalmerio.eye.system.health.repository.collection.status;

import java.io.Serializable;

import zalmerio.eye.system.health.ZalmeRioSystemHealth;
import zalmerio.eye.system.health.collection.SystemHealthCollectionGroupConfiguration;
import zalmerio.eye.system.health.repository.collection.SystemHealthRepositoryCollectionRuleData;
import zalmerio.eye.system.health.repository.collection.SystemHealthRepositoryCollectionRuleGroupData;
import zalmerio.eye.system.monitor.collection.SystemHealthCollectionMonitorConfiguration;

public class SystemHealthRepositoryCollectionDataRulesStatus implements Serializable {

	private static final long serialVersionUID = -8754087271485170171L;
	
	/**
	 * One entry per failed rule group; null or empty means there is nothing to report.
	 */
	protected SystemHealthRepositoryCollectionRuleGroupData[] failureRulesGroups = null;

	
	

	public SystemHealthRepositoryCollectionRuleGroupData[] getFailureRulesGroups() {
		return failureRulesGroups;
	}




	public void setFailureRulesGroups(SystemHealthRepositoryCollectionRuleGroupData[] failureRulesGroups) {
		this.failureRulesGroups = failureRulesGroups;
	}




	/**
	 * Uses the short form with no key, so the link flags are never set and the result is
	 * discarded.
	 */
	public String getSummary() {
		
		SystemHealthRepositoryCollectionDataStatusRequest request = new SystemHealthRepositoryCollectionDataStatusRequest();
		
		updateSummary(request);
	
		return request.buffer.toString();
		
	}




	public SystemHealthRepositoryCollectionDataStatusUpdateSummaryResult updateSummary(SystemHealthRepositoryCollectionDataStatusRequest request) {
		
		SystemHealthRepositoryCollectionDataStatusUpdateSummaryResult result = new SystemHealthRepositoryCollectionDataStatusUpdateSummaryResult();
		
		if(request.buffer != null && (this.failureRulesGroups != null && this.failureRulesGroups.length > 0)) {
			result.setOk(true);

			ZalmeRioSystemHealth systemHealth = ZalmeRioSystemHealth.getInstance();
			
			// ok is set before this lookup, so a missing "monitor_collection" config still returns
			// an ok result with nothing appended.
			SystemHealthCollectionMonitorConfiguration unitConfig = (SystemHealthCollectionMonitorConfiguration)systemHealth.getUnitConfig("monitor_collection");
			
			if(unitConfig != null) {
			
				// Separates this block from any text already in a shared buffer.
				if(request.buffer.length() > 0) {
					request.buffer.append("\n");
				}
					
				
				if(request.detailed) {
					
					String rulesStr = "rules";
					
					if(this.failureRulesGroups.length == 1) {
						rulesStr = "rule";
					}
					
					
					for(int i = 0 ; i < this.failureRulesGroups.length ; i++) {
						
						String ruleId = this.failureRulesGroups[i].getRuleId();
						
						SystemHealthCollectionGroupConfiguration groupConfig = unitConfig.getCollectionGroupConfig(ruleId);
						
						// A rule id with no group configuration skips the whole group, including
						// its rule messages.
						if(groupConfig != null) {
					
							// Puts a newline before every group after the first; the first relies
							// on the newline written above.
							if(i > 0 && request.buffer.length() > 0) {
								request.buffer.append("\n");
							}
							
		
							request.buffer.append("\t");
							request.buffer.append(groupConfig.getName());
							request.buffer.append(": ");
							
							SystemHealthRepositoryCollectionRuleData[] rulesData = this.failureRulesGroups[i].getRulesData();
							
							
							if(rulesData != null) {
								for(int j = 0 ; j < rulesData.length ; j++) {
									// Each rule message goes on its own line, indented two tabs
									// under the group name.
									request.buffer.append("\n\t\t");
									request.buffer.append(rulesData[j].getMessage());
								}
							}
							
							
						}
						
					}
					
					
				} else {

					request.buffer.append("Data volume issues");
					
					String key = request.getKey();
					// Links are offered only for keys without a "-" or starting with "Log-"; for
					// example, "web01" and "Log-7" qualify, but "grp-3" does not.
					if(key != null && ((key.indexOf("-") == -1) || key.startsWith("Log-"))) {
						result.setAddViewLink(true);
						result.setAddEditLink(true);
					}
					
				}
			}
		}
		
		
		return result;
	
	}
	
	

	
	
}
