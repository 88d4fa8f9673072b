package zalmerio.eye.system.health.ui;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.alerts.policies.SystemAlertsPoliciesManager;
import zalmerio.eye.system.health.SystemHealthConfiguration;
import zalmerio.eye.system.health.SystemHealthUnitConfiguration;
import zalmerio.eye.system.health.SystemHealthVolume;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;
import zalmerio.eye.system.health.collection.SystemHealthCollectionGroupConfiguration;
import zalmerio.eye.system.health.collection.rules.config.SystemHealthCollectionDataVolumeRangeRuleConfiguration;
import zalmerio.eye.system.health.collection.rules.config.SystemHealthCollectionDataVolumeRuleConfiguration;
import zalmerio.eye.system.health.collection.rules.config.SystemHealthCollectionRuleConfiguration;
import zalmerio.eye.system.health.collection.rules.config.SystemHealthCollectionZeroDataVolumeRuleConfiguration;
import zalmerio.eye.system.monitor.collection.SystemHealthCollectionMonitorConfiguration;
import zalmerio.eye.util.DateUtil;

public class SystemHealthViewHelper {

	/**
	 * Validates the submitted collection group form and, only when no error was collected, reloads
	 * the health configuration, replaces the group in the unit for the given key and saves it. It
	 * is synchronized on the class so two saves cannot interleave the load, modify and save steps.
	 * All failures are reported through the returned ErrorModel, and an empty model means the save
	 * went through.
	 */
	public static synchronized ErrorModel saveSystemHealthCollectionGroupConfiguration(HttpServletRequest request, UserContext userContext) {
		ErrorModel errorModel=new ErrorModel();
		
		String key=request.getParameter("key");
		if(key==null) {
			errorModel.addError("An error occurred while saving, please try again");
		} else {
			try {
				SystemHealthUnitConfiguration unitConfig=ZalmeRioSystemHealth.getInstance().getUnitConfig(key);
				
				String collectionGroupConfigurationId=request.getParameter("collectionGroupConfigurationId");
				if(collectionGroupConfigurationId==null || collectionGroupConfigurationId.length()==0) {
					// A new group gets the current time in milliseconds as its id. The duplicate
					// name check below compares against this id, so a new group never matches
					// itself.
					collectionGroupConfigurationId=String.valueOf(System.currentTimeMillis());
				}
				String collectionGroupConfigurationName=request.getParameter("collectionGroupConfigurationName");
				if(collectionGroupConfigurationName==null || collectionGroupConfigurationName.trim().length()==0) {
					errorModel.addError("Value of Name is missing");
				} else {
					collectionGroupConfigurationName=collectionGroupConfigurationName.trim();
					
					if(unitConfig instanceof SystemHealthCollectionMonitorConfiguration) {
						List<SystemHealthCollectionGroupConfiguration> collectionGroupsConfig=((SystemHealthCollectionMonitorConfiguration)unitConfig).getCollectionGroupsConfig();
						if(collectionGroupsConfig!=null && collectionGroupsConfig.size()>0) {
							for(int i=0;i<collectionGroupsConfig.size();i++) {
								SystemHealthCollectionGroupConfiguration collectionGroupConfig=collectionGroupsConfig.get(i);
								// Names are compared without regard to case. The loop keeps going
								// after a match, so the same error can be added more than once.
								if(collectionGroupConfig.getName().equalsIgnoreCase(collectionGroupConfigurationName) && !collectionGroupConfig.getId().equals(collectionGroupConfigurationId)) {
									errorModel.addError("A rule with the same name already exists");
								}
							}
						}
					}
				}
				
				String collectionGroupConfigurationType=request.getParameter("collectionGroupConfigurationType");
				// The value "none" is treated as no type selected.
				if(collectionGroupConfigurationType==null || collectionGroupConfigurationType.trim().length()==0 || collectionGroupConfigurationType.trim().equals("none")) {
					errorModel.addError("Value of Type is missing");
				} else {
					collectionGroupConfigurationType=collectionGroupConfigurationType.trim();
				}
				
				String collectionGroupConfigurationIncludeStr=request.getParameter("collectionGroupConfigurationIncludeStr");
				if(collectionGroupConfigurationIncludeStr!=null) {
					collectionGroupConfigurationIncludeStr=collectionGroupConfigurationIncludeStr.trim();
					if(collectionGroupConfigurationIncludeStr.length()>0) {
						// The include text is checked by parsing it as the query "* in <text>". If
						// no log source resolves, the save is rejected. An empty or absent value
						// skips the check and is stored as it came in, null or trimmed empty.
						SearchQueryParseResponse parseResponse=SearchUtil.getSearchQueryParseResponse(userContext, "* in "+collectionGroupConfigurationIncludeStr);
						if(parseResponse==null) {
							errorModel.addError("An error occurred, please try again");
						} else if(parseResponse.getErrorMessage()!=null && parseResponse.getErrorMessage().length()>0) {
							errorModel.addError("The include logs doesn't exist");
						} else {
							HashMap sourcesToQueries=parseResponse.getSourcesToQueries();
							if(sourcesToQueries==null || sourcesToQueries.size()==0) {
								errorModel.addError("An error occurred, please try again");
							}
						}
					}
				}
				
				String collectionGroupConfigurationExcludeStr=request.getParameter("collectionGroupConfigurationExcludeStr");
				if(collectionGroupConfigurationExcludeStr!=null) {
					collectionGroupConfigurationExcludeStr=collectionGroupConfigurationExcludeStr.trim();
					if(collectionGroupConfigurationExcludeStr.length()>0) {
						// The exclude text is checked the same way as the include text.
						SearchQueryParseResponse parseResponse=SearchUtil.getSearchQueryParseResponse(userContext, "* in "+collectionGroupConfigurationExcludeStr);
						if(parseResponse==null) {
							errorModel.addError("An error occurred, please try again");
						} else if(parseResponse.getErrorMessage()!=null && parseResponse.getErrorMessage().length()>0) {
							errorModel.addError("The exclude logs doesn't exist");
						} else {
							HashMap sourcesToQueries=parseResponse.getSourcesToQueries();
							if(sourcesToQueries==null || sourcesToQueries.size()==0) {
								errorModel.addError("An error occurred, please try again");
							}
						}
					}
				}
				
				List<SystemHealthCollectionRuleConfiguration> groupCollectionRuleConfigurations=new ArrayList<SystemHealthCollectionRuleConfiguration>();
				List<SystemHealthCollectionRuleConfiguration> logsCollectionRuleConfigurations=new ArrayList<SystemHealthCollectionRuleConfiguration>();
				
				String collectionGroupConfigurationBusinessHoursModeStr=request.getParameter("collectionGroupConfigurationBusinessHoursMode");
				int collectionGroupConfigurationBusinessHoursMode=0;
				if(collectionGroupConfigurationBusinessHoursModeStr!=null) {
					try {
						// A missing or non numeric mode silently stays 0, which means plain mode.
						// Only the value 1 turns business hours mode on.
						collectionGroupConfigurationBusinessHoursMode=Integer.parseInt(collectionGroupConfigurationBusinessHoursModeStr);
					} catch(Exception e) {}
				}
				int businessHoursType=0;
				if(collectionGroupConfigurationBusinessHoursMode==1) {
					businessHoursType=1;
				}
				
				// request parameter suffixes have the form _<groupType>_<businessHoursType>
				String groupSuffix=null;
				String logsSuffix=null;
				// The first pass always reads the parameters ending in "_0_0" and "_1_0", whatever
				// the mode. Only the businessHoursType recorded on the rules changes, becoming 1
				// when business hours mode is on.
				groupSuffix="_0_0";
				updateCollectionGroupConfigurationRules(request, errorModel, groupCollectionRuleConfigurations, 0, businessHoursType, groupSuffix);
				logsSuffix="_1_0";
				updateCollectionGroupConfigurationRules(request, errorModel, logsCollectionRuleConfigurations, 1, businessHoursType, logsSuffix);
				
				if(collectionGroupConfigurationBusinessHoursMode==1) {
					List<SystemHealthCollectionRuleConfiguration> nonBusinessGroupCollectionRuleConfigurations=new ArrayList<SystemHealthCollectionRuleConfiguration>();
					List<SystemHealthCollectionRuleConfiguration> nonBusinessLogsCollectionRuleConfigurations=new ArrayList<SystemHealthCollectionRuleConfiguration>();
					businessHoursType=2;
					// In this second pass the suffix and the type agree, giving "_0_2" for group
					// rules and "_1_2" for logs rules.
					groupSuffix="_0_"+businessHoursType;
					updateCollectionGroupConfigurationRules(request, errorModel, nonBusinessGroupCollectionRuleConfigurations, 0, businessHoursType, groupSuffix);
					logsSuffix="_1_"+businessHoursType;
					updateCollectionGroupConfigurationRules(request, errorModel, nonBusinessLogsCollectionRuleConfigurations, 1, businessHoursType, logsSuffix);
					
					// In business hours mode, both the business hours set and the non business
					// hours set must each contain at least one rule. If either set is empty the
					// whole save fails, even when the other set has rules.
					if((groupCollectionRuleConfigurations.size()==0 && logsCollectionRuleConfigurations.size()==0) || (nonBusinessGroupCollectionRuleConfigurations.size()==0 && nonBusinessLogsCollectionRuleConfigurations.size()==0)) {
						errorModel.addError("At least one rule should be specified");
					} else {
						// Non business hours rules are merged into the same two lists as the
						// business hours rules. They are told apart afterwards only by the
						// businessHoursType stored on each rule.
						groupCollectionRuleConfigurations.addAll(nonBusinessGroupCollectionRuleConfigurations);
						logsCollectionRuleConfigurations.addAll(nonBusinessLogsCollectionRuleConfigurations);
					}
				} else {
					if(groupCollectionRuleConfigurations.size()==0 && logsCollectionRuleConfigurations.size()==0) {
						errorModel.addError("At least one rule should be specified");
					}
				}
				
				String suffix="custom";
				String collectionGroupConfigurationUseCustomAlertingPolicyStr=request.getParameter("collectionGroupConfigurationUseCustomAlertingPolicy");
				boolean collectionGroupConfigurationUseCustomAlertingPolicy=(collectionGroupConfigurationUseCustomAlertingPolicyStr!=null && collectionGroupConfigurationUseCustomAlertingPolicyStr.equals("true"));
				String alertsPolicyId=request.getParameter("alertsPolicyId"+suffix);
				if(collectionGroupConfigurationUseCustomAlertingPolicy) {
					if(alertsPolicyId==null || alertsPolicyId.length()==0) {
						// A new policy id is allocated only when the form sent none. An existing
						// id is kept so editing a group overwrites its own policy.
						int idInt=SystemAlertsPoliciesManager.getInstance().getNextSystemAlertsPolicyIdInt(true);
						alertsPolicyId=String.valueOf(idInt);
					}
					saveSystemHealthAlertsPolicySettings(request, errorModel, unitConfig, true, alertsPolicyId, suffix);
				}
				
				// Every check above only adds errors and never returns early, so the user gets all
				// messages at once. Nothing is written unless the count is zero.
				if(errorModel.getErrorCount()==0) {
					// The configuration is loaded fresh here rather than reusing the unit fetched
					// earlier, so the save works on the stored state at this moment. If the key no
					// longer maps to a collection monitor, nothing is saved and no error is
					// reported.
					SystemHealthConfiguration config=ZalmeRioSystemHealth.getInstance().loadConfiguration();
					if(config!=null) {
						unitConfig=config.getUnitConfig(key);
						if(unitConfig instanceof SystemHealthCollectionMonitorConfiguration) {
							SystemHealthCollectionGroupConfiguration collectionGroupConfiguration=new SystemHealthCollectionGroupConfiguration();
							collectionGroupConfiguration.setUser(true);
							collectionGroupConfiguration.setId(collectionGroupConfigurationId);
							collectionGroupConfiguration.setName(collectionGroupConfigurationName);
							collectionGroupConfiguration.setType(collectionGroupConfigurationType);
							collectionGroupConfiguration.setIncludeStr(collectionGroupConfigurationIncludeStr);
							collectionGroupConfiguration.setExcludeStr(collectionGroupConfigurationExcludeStr);
							collectionGroupConfiguration.setBusinessHoursMode(collectionGroupConfigurationBusinessHoursMode);
							
							if(groupCollectionRuleConfigurations!=null && groupCollectionRuleConfigurations.size()>0) {
								for(int i=0;i<groupCollectionRuleConfigurations.size();i++) {
									collectionGroupConfiguration.addRuleConfiguration(0, groupCollectionRuleConfigurations.get(i));
								}
							}
							if(logsCollectionRuleConfigurations!=null && logsCollectionRuleConfigurations.size()>0) {
								for(int i=0;i<logsCollectionRuleConfigurations.size();i++) {
									collectionGroupConfiguration.addRuleConfiguration(1, logsCollectionRuleConfigurations.get(i));
								}
							}
							if(collectionGroupConfigurationUseCustomAlertingPolicy) {
								collectionGroupConfiguration.setAlertsPolicyId(alertsPolicyId);
							} else {
								// When no custom policy is requested, the policy id sent under the
								// "custom" suffix is removed and the policy manager saved, so a
								// group switched away from a custom policy leaves none behind.
								SystemAlertsPoliciesManager systemAlertsPoliciesManager=SystemAlertsPoliciesManager.getInstance();
								systemAlertsPoliciesManager.removeSystemAlertsPolicy(alertsPolicyId);
								systemAlertsPoliciesManager.save();
							}
							
							((SystemHealthCollectionMonitorConfiguration)unitConfig).setCollectionGroupConfig(collectionGroupConfiguration);
							ZalmeRioSystemHealth.getInstance().saveConfiguration(config);
						}
					}
				}
			} catch(Exception e) {
				// Any unexpected exception while validating or saving becomes a single generic
				// error. Errors collected before the exception stay in the model.
				errorModel.addError("An error occurred while saving, please try again");
			}
		}
		
		return errorModel;
	}
	
	/**
	 * Builds the data volume rule and the zero data volume rule for one group type (0 for the
	 * group, 1 for logs) and one businessHoursType. It appends only the rules that are enabled and
	 * valid. Validation messages go to errorModel.
	 */
	private static void updateCollectionGroupConfigurationRules(HttpServletRequest request, ErrorModel errorModel, List<SystemHealthCollectionRuleConfiguration> collectionRuleConfigurations, int groupType, int businessHoursType, String suffix) {
		SystemHealthCollectionDataVolumeRuleConfiguration collectionDataVolumeRuleConfiguration=getSystemHealthCollectionDataVolumeRuleConfiguration(request, errorModel, groupType, businessHoursType, suffix);
		if(collectionDataVolumeRuleConfiguration!=null) {
			collectionRuleConfigurations.add(collectionDataVolumeRuleConfiguration);
		}
		
		SystemHealthCollectionZeroDataVolumeRuleConfiguration collectionZeroDataVolumeRuleConfiguration=getSystemHealthCollectionZeroDataVolumeRuleConfiguration(request, errorModel, groupType, businessHoursType, suffix);
		if(collectionZeroDataVolumeRuleConfiguration!=null) {
			collectionRuleConfigurations.add(collectionZeroDataVolumeRuleConfiguration);
		}
	}
	
	/**
	 * Returns null when the rule is disabled or any field is invalid. Errors are gathered in a
	 * separate model first so that only this rule's validity decides whether it is built, and then
	 * they are copied to the caller's model.
	 */
	private static SystemHealthCollectionDataVolumeRuleConfiguration getSystemHealthCollectionDataVolumeRuleConfiguration(HttpServletRequest request, ErrorModel errorModel, int groupType, int businessHoursType, String suffix) {
		SystemHealthCollectionDataVolumeRuleConfiguration collectionDataVolumeRuleConfiguration=null;
		ErrorModel errorModelTmp=new ErrorModel();
		String collectionGroupConfigurationDataVolumeRuleEnabledStr=request.getParameter("collectionGroupConfigurationDataVolumeRuleEnabled"+suffix);
		boolean collectionGroupConfigurationDataVolumeRuleEnabled=(collectionGroupConfigurationDataVolumeRuleEnabledStr!=null && collectionGroupConfigurationDataVolumeRuleEnabledStr.equals("true"));
		boolean isRange=false;
		int collectionGroupConfigurationDataVolumeRuleRelation=-1;
		if(collectionGroupConfigurationDataVolumeRuleEnabled) {
			String collectionGroupConfigurationDataVolumeRuleRelationStr=request.getParameter("collectionGroupConfigurationDataVolumeRuleRelation"+suffix);
			try {
				// If the relation is missing or not a number, the value stays -1, an error is
				// recorded, and isRange remains false.
				collectionGroupConfigurationDataVolumeRuleRelation=Integer.parseInt(collectionGroupConfigurationDataVolumeRuleRelationStr);
				// relation 3 is a range between two volumes
				isRange=(collectionGroupConfigurationDataVolumeRuleRelation==3);
			} catch(Exception e) {
				errorModelTmp.addError("Value of Data Volume is invalid");
			}
			
			String collectionGroupConfigurationDataVolumeRuleVolumeStr=request.getParameter("collectionGroupConfigurationDataVolumeRuleVolume"+suffix);
			if(collectionGroupConfigurationDataVolumeRuleVolumeStr==null || collectionGroupConfigurationDataVolumeRuleVolumeStr.trim().length()==0) {
				errorModelTmp.addError("Value of Data Volume is missing");
			} else {
				collectionGroupConfigurationDataVolumeRuleVolumeStr=collectionGroupConfigurationDataVolumeRuleVolumeStr.trim();
				Matcher mVolume=SystemHealthVolume.PATTERN_VOLUME.matcher(collectionGroupConfigurationDataVolumeRuleVolumeStr);
				if(!mVolume.matches()) {
					errorModelTmp.addError("Value of Data Volume is invalid");
				}
			}
			
			// The second volume is read and checked only for a range relation. Otherwise it stays
			// null and is never stored.
			String collectionGroupConfigurationDataVolume0RuleVolumeStr=null;
			if(isRange) {
				collectionGroupConfigurationDataVolume0RuleVolumeStr=request.getParameter("collectionGroupConfigurationDataVolume0RuleVolume"+suffix);
				if(collectionGroupConfigurationDataVolume0RuleVolumeStr==null || collectionGroupConfigurationDataVolume0RuleVolumeStr.trim().length()==0) {
					errorModelTmp.addError("Value of Data Volume is missing");
				} else {
					collectionGroupConfigurationDataVolume0RuleVolumeStr=collectionGroupConfigurationDataVolume0RuleVolumeStr.trim();
					Matcher mVolume=SystemHealthVolume.PATTERN_VOLUME.matcher(collectionGroupConfigurationDataVolume0RuleVolumeStr);
					if(!mVolume.matches()) {
						errorModelTmp.addError("Value of Data Volume is invalid");
					}
				}
			}
			
			String collectionGroupConfigurationDataVolumeRuleTimeIntervalStr=request.getParameter("collectionGroupConfigurationDataVolumeRuleTimeInterval"+suffix);
			if(collectionGroupConfigurationDataVolumeRuleTimeIntervalStr==null || collectionGroupConfigurationDataVolumeRuleTimeIntervalStr.trim().length()==0) {
				errorModelTmp.addError("Value of Data Volume is missing");
			} else {
				collectionGroupConfigurationDataVolumeRuleTimeIntervalStr=collectionGroupConfigurationDataVolumeRuleTimeIntervalStr.trim();
				long timeInterval=DateUtil.getDescriptiveTimeInterval(collectionGroupConfigurationDataVolumeRuleTimeIntervalStr);
				if(timeInterval==-1) {
					errorModelTmp.addError("Value of Data Volume is invalid");
				} else if(timeInterval<300000) {
					errorModelTmp.addError("Value of Time Range is too small. Minimum allowed value is 5m");
				}
			}
			
			if(errorModelTmp.getErrorCount()==0) {
				if(isRange) {
					// A range rule is a subclass that also carries the second volume. Any other
					// relation uses the base class.
					collectionDataVolumeRuleConfiguration=new SystemHealthCollectionDataVolumeRangeRuleConfiguration();
					((SystemHealthCollectionDataVolumeRangeRuleConfiguration)collectionDataVolumeRuleConfiguration).setVolume0Str(collectionGroupConfigurationDataVolume0RuleVolumeStr);
				} else {
					collectionDataVolumeRuleConfiguration=new SystemHealthCollectionDataVolumeRuleConfiguration();
				}
				collectionDataVolumeRuleConfiguration.setRelation(collectionGroupConfigurationDataVolumeRuleRelation);
				collectionDataVolumeRuleConfiguration.setVolumeStr(collectionGroupConfigurationDataVolumeRuleVolumeStr);
				collectionDataVolumeRuleConfiguration.setTimeIntervalStr(collectionGroupConfigurationDataVolumeRuleTimeIntervalStr);
				collectionDataVolumeRuleConfiguration.setGroupType(groupType);
				collectionDataVolumeRuleConfiguration.setBusinessHoursType(businessHoursType);
			} else {
				String[] errors=errorModelTmp.getErrors();
				for(int i=0;i<errors.length;i++) {
					errorModel.addError(errors[i]);
				}
			}
		}
		return collectionDataVolumeRuleConfiguration;
	}
	
	/**
	 * Builds the zero data volume rule, which only needs a time interval. It returns null when the
	 * rule is disabled or the interval is missing, unparseable or under 5 minutes, with errors
	 * copied to the caller's model in the last case.
	 */
	private static SystemHealthCollectionZeroDataVolumeRuleConfiguration getSystemHealthCollectionZeroDataVolumeRuleConfiguration(HttpServletRequest request, ErrorModel errorModel, int groupType, int businessHoursType, String suffix) {
		SystemHealthCollectionZeroDataVolumeRuleConfiguration collectionZeroDataVolumeRuleConfiguration=null;
		ErrorModel errorModelTmp=new ErrorModel();
		String collectionGroupConfigurationZeroDataVolumeRuleEnabledStr=request.getParameter("collectionGroupConfigurationZeroDataVolumeRuleEnabled"+suffix);
		boolean collectionGroupConfigurationZeroDataVolumeRuleEnabled=(collectionGroupConfigurationZeroDataVolumeRuleEnabledStr!=null && collectionGroupConfigurationZeroDataVolumeRuleEnabledStr.equals("true"));
		if(collectionGroupConfigurationZeroDataVolumeRuleEnabled) {
		
			String collectionGroupConfigurationZeroDataVolumeRuleTimeIntervalStr=request.getParameter("collectionGroupConfigurationZeroDataVolumeRuleTimeInterval"+suffix);
			if(collectionGroupConfigurationZeroDataVolumeRuleTimeIntervalStr==null || collectionGroupConfigurationZeroDataVolumeRuleTimeIntervalStr.trim().length()==0) {
				errorModelTmp.addError("Value of Data Volume is missing");
			} else {
				collectionGroupConfigurationZeroDataVolumeRuleTimeIntervalStr=collectionGroupConfigurationZeroDataVolumeRuleTimeIntervalStr.trim();
				long timeInterval=DateUtil.getDescriptiveTimeInterval(collectionGroupConfigurationZeroDataVolumeRuleTimeIntervalStr);
				if(timeInterval==-1) {
					errorModelTmp.addError("Value of Data Volume is invalid");
				} else if(timeInterval<300000) {
					errorModelTmp.addError("Value of Time Range is too small. Minimum allowed value is 5m");
				}
			}
			
			if(errorModelTmp.getErrorCount()==0) {
				collectionZeroDataVolumeRuleConfiguration=new SystemHealthCollectionZeroDataVolumeRuleConfiguration();
				collectionZeroDataVolumeRuleConfiguration.setTimeIntervalStr(collectionGroupConfigurationZeroDataVolumeRuleTimeIntervalStr);
				collectionZeroDataVolumeRuleConfiguration.setGroupType(groupType);
				collectionZeroDataVolumeRuleConfiguration.setBusinessHoursType(businessHoursType);
			} else {
				String[] errors=errorModelTmp.getErrors();
				for(int i=0;i<errors.length;i++) {
					errorModel.addError(errors[i]);
				}
			}
		}
		return collectionZeroDataVolumeRuleConfiguration;
	}
}
