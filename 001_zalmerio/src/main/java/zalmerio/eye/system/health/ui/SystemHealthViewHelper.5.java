package zalmerio.eye.system.health.ui;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.alerts.exceptions.SystemAlertsException;
import zalmerio.eye.system.alerts.exceptions.SystemAlertsExceptionsManager;
import zalmerio.eye.system.alerts.policies.DefaultSystemAlertsPolicy;
import zalmerio.eye.system.alerts.policies.SystemAlertsPoliciesManager;
import zalmerio.eye.system.alerts.policies.SystemAlertsPolicy;
import zalmerio.eye.system.health.SystemHealthPercentage;
import zalmerio.eye.system.health.SystemHealthPropertyConfiguration;
import zalmerio.eye.system.health.SystemHealthStatus;
import zalmerio.eye.system.health.SystemHealthThresholdConfiguration;
import zalmerio.eye.system.health.SystemHealthThresholdsConfiguration;
import zalmerio.eye.system.health.SystemHealthUnitConfiguration;
import zalmerio.eye.system.health.SystemHealthVolume;
import zalmerio.eye.system.monitor.SystemHealthMonitorConfiguration;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ZalmerioUtil;

// Helpers that take submitted form values, validate them, and apply the changes to health unit, monitor,
// threshold, alert policy and alert exception settings.
public class SystemHealthViewHelper {

	/**
	 * Used to record threshold parse failures along with their input.
	 */
	private static final Logger log = Logger.getLogger(SystemHealthViewHelper.class);

	private static boolean updateSystemHealthUnitConfigEnable(boolean isRef, SystemHealthUnitConfiguration unitConfig,
			String newEnableStr, ErrorModel errorModel) {
		boolean changed = false;
		// Only the exact string "true" enables the unit. A missing parameter, as from an unchecked
		// box, disables it.
		boolean newEnable = (newEnableStr != null && newEnableStr.equals("true"));
		boolean currEnable = unitConfig.isEnable();
		if (newEnable != currEnable) {
			changed = true;
			unitConfig.setEnable(newEnable);
		}
		return changed;
	}

	private static boolean updateSystemHealthUnitConfigDoAlert(boolean isRef, SystemHealthUnitConfiguration unitConfig,
			String newDoAlertStr, ErrorModel errorModel) {
		boolean changed = false;
		boolean newDoAlert = (newDoAlertStr != null && newDoAlertStr.equals("true"));
		boolean currDoAlert = unitConfig.isDoAlert();
		if (newDoAlert != currDoAlert) {
			changed = true;
			unitConfig.setDoAlert(newDoAlert);
		}
		return changed;
	}

	private static boolean updateSystemHealthMonitorConfigPeriod(boolean isRef,
			SystemHealthMonitorConfiguration monitorConfig, String newPeriodStr, ErrorModel errorModel) {
		// When isRef is set, the owning monitor's name prefixes the field name, so errors from
		// several monitors on one page can be told apart.
		String displayName = "Execution Interval";
		if (isRef) {
			displayName = monitorConfig.getDisplayName() + " " + displayName;
		}
		boolean changed = false;
		String currPeriodStr = monitorConfig.getPeriodStr();
		// The interval is required. A blank value is an error, and the stored value stays
		// unchanged.
		if (newPeriodStr == null || newPeriodStr.trim().length() == 0) {
			errorModel.addError("Value of '" + displayName + "' is missing");
		} else if (!newPeriodStr.trim().equals(currPeriodStr)) {
			newPeriodStr = newPeriodStr.trim();
			long period = DateUtil.getDescriptiveTimeInterval(newPeriodStr);
			// The interval text must parse (-1 means it did not), and the result in milliseconds
			// must be at least 10000. For example "5s" gives 5000 and is rejected, while "10s" is
			// accepted.
			if (period == -1) {
				errorModel.addError("Value of '" + displayName + "' is invalid");
			} else if (period < 10000) {
				errorModel.addError("Value of '" + displayName + "' should be greater than 10s");
			} else {
				changed = true;
				monitorConfig.setPeriodStr(newPeriodStr);
			}
		}
		return changed;
	}

	private static boolean updateSystemHealthMonitorConfigFirstTimeDelay(boolean isRef,
			SystemHealthMonitorConfiguration monitorConfig, String newFirstTimeDelayStr, ErrorModel errorModel) {
		String displayName = "First Time Delay";
		if (isRef) {
			displayName = monitorConfig.getDisplayName() + " " + displayName;
		}
		boolean changed = false;
		String currFirstTimeDelayStr = monitorConfig.getFirstTimeDelayStr();
		// A missing first-time delay parameter is ignored, not treated as an error. Unlike the
		// interval, there is no lower limit, only a parse check.
		if (newFirstTimeDelayStr != null && !newFirstTimeDelayStr.trim().equals(currFirstTimeDelayStr)) {
			newFirstTimeDelayStr = newFirstTimeDelayStr.trim();
			long firstTimeDelay = DateUtil.getDescriptiveTimeInterval(newFirstTimeDelayStr);
			if (firstTimeDelay == -1) {
				errorModel.addError("Value of '" + displayName + "' is invalid");
			} else {
				changed = true;
				monitorConfig.setFirstTimeDelayStr(newFirstTimeDelayStr);
			}
		}
		return changed;
	}

	private static boolean updateSystemHealthUnitConfigProperty(boolean isRef, SystemHealthUnitConfiguration unitConfig,
			SystemHealthPropertyConfiguration propertyConfig, String newPropertyValue, ErrorModel errorModel,
			UserContext userContext) {
		String displayName = propertyConfig.getDisplayName();
		if (isRef) {
			displayName = unitConfig.getDisplayName() + " " + displayName;
		}
		String messageExt = null;
		boolean changed = false;
		boolean valid = true;
		String propertyType = propertyConfig.getType();
		String currPropertyValue = propertyConfig.getValue();

		// Mandatory properties must hold a non-blank value. The new value is compared trimmed
		// against the stored value, so surrounding spaces alone never count as a change.
		if (propertyConfig.isMandatory() && (newPropertyValue == null || newPropertyValue.trim().length() == 0)) {
			errorModel.addError("Value of property '" + displayName + "' is missing");
		} else if (!newPropertyValue.trim().equals(currPropertyValue)) {
			newPropertyValue = newPropertyValue.trim();
			if (propertyType.equals("number")) {
				try {
					Double.parseDouble(newPropertyValue);
					changed = true;
				} catch (Throwable t) {
					valid = false;
				}
			} else if (propertyType.equals("time")) {
				long timeInterval = DateUtil.getDescriptiveTimeInterval(newPropertyValue);
				if (timeInterval == -1) {
					valid = false;
				} else {
					changed = true;
				}
			} else if (propertyType.equals("boolean")) {
				if (newPropertyValue.equals("true") || newPropertyValue.equals("false")) {
					changed = true;
				} else {
					valid = false;
				}
			} else if (propertyType.equals("severity")) {
				try {
					int severity = Integer.parseInt(newPropertyValue);
					// Severity must be an integer from 0 to 4 inclusive. Any other number, or text
					// that is not a number, is rejected.
					if (severity == 0 || severity == 1 || severity == 2 || severity == 3 || severity == 4) {
						changed = true;
					} else {
						valid = false;
					}
				} catch (Throwable t) {
					valid = false;
				}
			} else if (propertyType.equals("percentage")) {
				Matcher mPercentage = SystemHealthPercentage.PATTERN_PERCENTAGE.matcher(newPropertyValue);
				if (mPercentage.matches()) {
					SystemHealthPercentage newPropertyPercentage = new SystemHealthPercentage(newPropertyValue);
					// The pattern match only checks the form. The parsed percentage must also fall
					// between 0 and 100 inclusive; for example "100%" passes and "150%" fails.
					if (newPropertyPercentage.getPercentage() < 0 || newPropertyPercentage.getPercentage() > 100) {
						valid = false;
					} else {
						changed = true;
					}
				} else {
					valid = false;
				}
			} else if (propertyType.equals("include")) {
				// The value has already been trimmed, so a blank entry is stored as an empty
				// include.
				if (newPropertyValue == null || newPropertyValue.length() <= 0) {
					// empty include query also works
					changed = true;
				} else {
					SearchQueryParseResponse parseResponse = SearchUtil.getSearchQueryParseResponse(userContext,
							"* in " + newPropertyValue, false);
					if (parseResponse == null) {
						valid = false;
						messageExt = ": An error occurred, please try again";
					} else if (parseResponse.getErrorMessage() != null && parseResponse.getErrorMessage().length() > 0) {
						valid = false;
						messageExt = ": The include/exclude logs doesn't exist";
					} else {
						HashMap sourcesToQueries = parseResponse.getSourcesToQueries();
						if (sourcesToQueries == null || sourcesToQueries.size() == 0) {
							valid = false;
							messageExt = ": An error occurred, please try again";
						} else {
							changed = true;
						}
					}
				}
			} else {
				// Any type not listed above is treated as free text and accepted as entered.
				changed = true; // default to string property
			}
			if (!valid) {
				String message = "Value of property '" + displayName + "' is invalid";
				if (messageExt != null) {
					message += messageExt;
				}
				errorModel.addError(message);
			}
		}
		// Only a value that passed its type check is stored, and it is marked as user-set. An
		// invalid value leaves the stored property as it was and returns false.
		if (valid && changed) {
			propertyConfig.setValue(newPropertyValue);
			propertyConfig.setUser(true);
		}
		return changed;
	}

	private static boolean updateSystemHealthUnitConfigThreshold(boolean isRef,
			SystemHealthUnitConfiguration unitConfig, SystemHealthThresholdsConfiguration thresholdsConfig, int severity,
			String newThresholdStr, ErrorModel errorModel) {
		boolean changed = false;
		boolean valid = true;
		// A severity with no configured threshold is skipped entirely. It reports nothing and
		// returns false.
		SystemHealthThresholdConfiguration currThreshold = thresholdsConfig.getThreshold(severity);
		Object newThreshold = null;
		if (currThreshold != null) {
			String displayName = thresholdsConfig.getDisplayName() + " " + SystemHealthStatus.getSeverityAsString(severity);
			if (currThreshold.isMandatory() && (newThresholdStr == null || newThresholdStr.trim().length() == 0)) {
				errorModel.addError("Value of threshold '" + displayName + "' is missing");
			} else {
				// A non-mandatory threshold left empty is parsed as "". For the numeric types this
				// throws, so the empty value is reported as invalid through the catch below.
				if (newThresholdStr == null)
					newThresholdStr = "";
				else
					newThresholdStr = newThresholdStr.trim();
				String currThresholdType = currThreshold.getType();
				try {
					if (currThresholdType.equals("int")) {
						Integer currThresholdValue = (Integer) currThreshold.getValue();
						newThreshold = new Integer(newThresholdStr);
						// Negative values are rejected for both the int and double threshold
						// types. Zero is allowed.
						if ((Integer) newThreshold < 0) {
							valid = false;
						} else if (((Integer) newThreshold).intValue() != currThresholdValue.intValue()) {
							changed = true;
						}
					} else if (currThresholdType.equals("double")) {
						Double currThresholdValue = (Double) currThreshold.getValue();
						newThreshold = new Double(newThresholdStr);
						if ((Double) newThreshold < 0) {
							valid = false;
						} else if (((Double) newThreshold).doubleValue() != currThresholdValue.doubleValue()) {
							changed = true;
						}
					} else if (currThresholdType.equals("text")) {
						String currThresholdValue = (String) currThreshold.getValue();
						newThreshold = newThresholdStr;
						if (!currThresholdValue.equals(newThresholdStr)) {
							changed = true;
						}
					} else if (currThresholdType.equals("volume")) {
						// A volume needs at least two characters, enough for an amount plus a unit
						// or percent sign. It may be written either as a percentage (0 to 100) or
						// as an absolute volume whose amount is a non-negative int. Group 2 of
						// both patterns is read as the numeric amount.
						if (newThresholdStr.length() < 2) {
							valid = false;
						} else {
							Matcher mPercentage = SystemHealthPercentage.PATTERN_PERCENTAGE.matcher(newThresholdStr);
							Matcher mVolume = SystemHealthVolume.PATTERN_VOLUME.matcher(newThresholdStr);
							boolean isPercentage = mPercentage.matches();
							boolean isVolume = mVolume.matches();
							if (isPercentage || isVolume) {
								String amount = null;
								if (isPercentage) {
									amount = mPercentage.group(2);
									double d = Double.parseDouble(amount);
									if (d < 0 || d > 100) {
										valid = false;
									}
								} else {
									amount = mVolume.group(2);
									int i = Integer.parseInt(amount);
									if (i < 0) {
										valid = false;
									}
								}
								if (valid) {
									SystemHealthVolume currThresholdValue = (SystemHealthVolume) currThreshold.getValue();
									newThreshold = new SystemHealthVolume(newThresholdStr);
									// The volume change test compares the normalised volume
									// strings rather than the raw input, so an equivalent spelling
									// of the current value is not a change.
									if (!currThresholdValue.getVolumeStr()
											.equals(((SystemHealthVolume) newThreshold).getVolumeStr())) {
										changed = true;
									}
								}
							} else {
								valid = false;
							}
						}
					} else if (currThresholdType.equals("time")) {
						// For time thresholds the stored value is the parsed interval as a Long,
						// not the text. "Changed" is decided on that number, so different texts
						// giving the same interval are not a change.
						long timeInterval = DateUtil.getDescriptiveTimeInterval(newThresholdStr);
						if (timeInterval == -1) {
							valid = false;
						} else {
							Long currThresholdValue = (Long) currThreshold.getValue();
							newThreshold = new Long(timeInterval);
							if (((Long) newThreshold).longValue() != currThresholdValue.longValue()) {
								changed = true;
							}
						}
					} else if (currThresholdType.equals("percentage")) {
						Matcher mPercentage = SystemHealthPercentage.PATTERN_PERCENTAGE.matcher(newThresholdStr);
						if (mPercentage.matches()) {
							SystemHealthPercentage currThresholdValue = (SystemHealthPercentage) currThreshold.getValue();
							newThreshold = new SystemHealthPercentage(newThresholdStr);
							if (((SystemHealthPercentage) newThreshold).getPercentage() < 0
									|| ((SystemHealthPercentage) newThreshold).getPercentage() > 100) {
								valid = false;
							} else {
								if (!currThresholdValue.getPercentageStr()
										.equals(((SystemHealthPercentage) newThreshold).getPercentageStr())) {
									changed = true;
								}
							}
						} else {
							valid = false;
						}
					}
				} catch (Throwable t) {
					log.error("Failed to parse threshold, key=" + thresholdsConfig.getKey() + ", type=" + currThresholdType + ", value="
							+ newThresholdStr, t);
					valid = false;
				}
				if (!valid) {
					errorModel.addError("Value of threshold '" + displayName + "' is invalid");
				}
			}
		}
		// Both the typed value and the trimmed text are passed on, and the whole set is flagged as
		// user-set.
		if (valid && changed) {
			thresholdsConfig.setThreshold(severity, newThreshold, newThresholdStr);
			thresholdsConfig.setUser(true);
		}
		return changed;
	}

	private static void saveSystemHealthAlertsPolicySettings(HttpServletRequest request, ErrorModel errorModel,
			SystemHealthUnitConfiguration unitConfig, boolean external, String alertsPolicyId, String suffix) {
		if (unitConfig != null) {
			SystemAlertsPoliciesManager systemAlertsPoliciesManager = SystemAlertsPoliciesManager.getInstance();
			SystemAlertsPolicy policy = null;
			// An external policy id, when given and known, takes precedence. Otherwise the policy
			// linked to the unit is edited. If neither resolves, nothing is saved.
			if (external && alertsPolicyId != null && alertsPolicyId.length() > 0) {
				policy = systemAlertsPoliciesManager.getSystemAlertsPolicy(alertsPolicyId);
			}
			if (policy == null) {
				String tmp = unitConfig.getAlertPolicyId();
				if (tmp != null)
					policy = systemAlertsPoliciesManager.getSystemAlertsPolicy(tmp);
			}
			if (policy != null) {
				boolean changed = false;
				try {
					// Edits are made on a clone, so the registered policy is left untouched unless
					// the clone is added back at the end.
					policy = (SystemAlertsPolicy) policy.clone();
					String newMailRecipients = request.getParameter("mailRecipients" + suffix);
					// An invalid recipient list is reported but still copied into the clone. The
					// error count check below then prevents saving.
					if (newMailRecipients != null && newMailRecipients.trim().length() > 0
							&& !ZalmerioUtil.isEmailAddressValid(newMailRecipients)) {
						errorModel.addError("Mail Recipients are not valid");
					}
					String currMailRecipients = policy.getMailRecipients();
					// Clearing the field empties a non-empty recipient list. Otherwise a trimmed
					// value that differs from the current one replaces it.
					if ((newMailRecipients == null || newMailRecipients.trim().length() == 0)
							&& (currMailRecipients != null && currMailRecipients.length() > 0)) {
						changed = true;
						policy.setMailRecipients("");
					} else if (newMailRecipients != null && !newMailRecipients.trim().equals(currMailRecipients)) {
						changed = true;
						policy.setMailRecipients(newMailRecipients.trim());
					}

					String newSendEmailAlertStr = request.getParameter("sendEmailAlert" + suffix);
					boolean newSendEmailAlert = (newSendEmailAlertStr != null && newSendEmailAlertStr.equals("true"));
					boolean currSendEmailAlert = policy.isSendEmailAlert();
					if (newSendEmailAlert != currSendEmailAlert) {
						changed = true;
						policy.setSendEmailAlert(newSendEmailAlert);
					}
					String newSendPositiveEmailAlertStr = request.getParameter("sendPositiveEmailAlert" + suffix);
					boolean newSendPositiveEmailAlert = (newSendPositiveEmailAlertStr != null
							&& newSendPositiveEmailAlertStr.equals("true"));
					boolean currSendPositiveEmailAlert = policy.isSendPositiveEmailAlert();
					if (newSendPositiveEmailAlert != currSendPositiveEmailAlert) {
						changed = true;
						policy.setSendPositiveEmailAlert(newSendPositiveEmailAlert);
					}
					String newSendSNMPAlertStr = request.getParameter("sendSNMPAlert" + suffix);
					boolean newSendSNMPAlert = (newSendSNMPAlertStr != null && newSendSNMPAlertStr.equals("true"));
					boolean currSendSNMPAlert = policy.isSendSNMPAlert();
					if (newSendSNMPAlert != currSendSNMPAlert) {
						changed = true;
						policy.setSendSNMPAlert(newSendSNMPAlert);
					}
					String newSendPositiveSNMPAlertStr = request.getParameter("sendPositiveSNMPAlert" + suffix);
					boolean newSendPositiveSNMPAlert = (newSendPositiveSNMPAlertStr != null
							&& newSendPositiveSNMPAlertStr.equals("true"));
					boolean currSendPositiveSNMPAlert = policy.isSendPositiveSNMPAlert();
					if (newSendPositiveSNMPAlert != currSendPositiveSNMPAlert) {
						changed = true;
						policy.setSendPositiveSNMPAlert(newSendPositiveSNMPAlert);
					}

					if (policy instanceof DefaultSystemAlertsPolicy) {
						DefaultSystemAlertsPolicy defaultPolicy = (DefaultSystemAlertsPolicy) policy;
						String alertFrequency = request.getParameter("alertFrequency" + suffix);
						if (alertFrequency != null) {
							// "immediately" drops both resend delta and schedule interval, but
							// only if one of them is active. The update calls recompute the
							// derived state after clearing.
							if (alertFrequency.equals("immediately")) {
								if (defaultPolicy.isScheduled() || defaultPolicy.isAllowResendAlert()) {
									changed = true;
									defaultPolicy.clearDelta();
									defaultPolicy.clearInterval();
									defaultPolicy.updateDelta();
									defaultPolicy.updateInterval();
								}
							} else if (alertFrequency.equals("resend")) {
								String delta = request.getParameter("delta" + suffix);
								if (delta != null && delta.length() > 0) {
									// Delta and interval arrive as "<value>_<unit>", split at the
									// first underscore, and the value part must be non-empty. For
									// example "5_minutes" gives value "5" and unit "minutes",
									// while "_minutes" is ignored.
									int index = delta.indexOf("_");
									if (index > 0) {
										String deltaValue = delta.substring(0, index);
										String deltaUnit = delta.substring(index + 1);
										// Selecting resend clears any schedule interval. Selecting
										// scheduled below clears any delta, so only one mode stays
										// active.
										if (deltaValue.length() > 0 && deltaUnit.length() > 0
												&& (!defaultPolicy.isAllowResendAlert()
														|| !deltaValue.equals(defaultPolicy.getDeltaValue())
														|| !deltaUnit.equals(defaultPolicy.getDeltaUnit()))) {
											changed = true;
											defaultPolicy.setDeltaValue(deltaValue);
											defaultPolicy.setDeltaUnit(deltaUnit);
											defaultPolicy.clearInterval();
											defaultPolicy.updateDelta();
											defaultPolicy.updateInterval();
										}
									}
								}
							} else if (alertFrequency.equals("scheduled")) {
								String interval = request.getParameter("interval" + suffix);
								if (interval != null && interval.length() > 0) {
									int index = interval.indexOf("_");
									if (index > 0) {
										String intervalValue = interval.substring(0, index);
										String intervalUnit = interval.substring(index + 1);
										if (intervalValue.length() > 0 && intervalUnit.length() > 0
												&& (!defaultPolicy.isScheduled()
														|| !intervalValue.equals(defaultPolicy.getIntervalValue())
														|| !intervalUnit.equals(defaultPolicy.getIntervalUnit()))) {
											changed = true;
											defaultPolicy.setIntervalValue(intervalValue);
											defaultPolicy.setIntervalUnit(intervalUnit);
											defaultPolicy.clearDelta();
											defaultPolicy.updateDelta();
											defaultPolicy.updateInterval();
										}
									}
								}
							}
						}
					}

					// The policy is saved only if something changed and no error was recorded by
					// any earlier step that shares this error model. This includes steps outside
					// this method.
					if (changed && errorModel.getErrorCount() == 0) {
						// A saved copy is never marked as a system policy. For external policies
						// the id is set from the request, and the numeric id only when the id
						// parses as an int.
						policy.setIsSystem(false);
						policy.setExternal(external);
						if (external) {
							policy.setId(alertsPolicyId);
							try {
								policy.setIdInt(Integer.parseInt(alertsPolicyId));
							} catch (Exception e) {
							}
						}
						// The clone is stored and the manager is persisted, so a save happens at
						// most once per call.
						systemAlertsPoliciesManager.addSystemAlertsPolicy(policy);
						systemAlertsPoliciesManager.save();
					}
				} catch (CloneNotSupportedException e) {
					errorModel.addError("An error occurred while saving, please try again");
				}
			}
		}
	}

	private static void saveSystemHealthExceptionsSettings(HttpServletRequest request, ErrorModel errorModel,
			SystemHealthUnitConfiguration unitConfig) {
		HashSet<Integer> types = null;
		if (unitConfig != null) {
			// The unit's alert types are a comma-separated list of integers. An entry that is not
			// an int throws out of this method. With no unit or an empty list, types stays null
			// and is passed as such to the lookup.
			String alertTypes = unitConfig.getAlertTypes();
			if (alertTypes != null && alertTypes.length() > 0) {
				types = new HashSet<Integer>();
				String[] alertTypesArr = alertTypes.split(",");
				for (int i = 0; i < alertTypesArr.length; i++) {
					types.add(new Integer(alertTypesArr[i]));
				}
			}
		}
		SystemAlertsExceptionsManager systemAlertsExceptionsManager = SystemAlertsExceptionsManager.getInstance();
		SystemAlertsException[] exceptions = systemAlertsExceptionsManager
				.getSystemAlertsExceptions(types);
		if (exceptions != null) {
			List<String> exceptionsToRemove = null;
			for (int i = 0; i < exceptions.length; i++) {
				String mapKey = SystemAlertsExceptionsManager.getExceptionKey(exceptions[i]);
				// Each listed exception is kept only if its "exception_<key>" parameter is exactly
				// "true". Any other value, or a missing one, marks it for removal.
				String exceptionParam = request.getParameter("exception_" + mapKey);
				boolean exceptionExists = (exceptionParam != null && exceptionParam.equals("true"));
				if (!exceptionExists) {
					if (exceptionsToRemove == null)
						exceptionsToRemove = new ArrayList<String>();
					exceptionsToRemove.add(mapKey);
				}
			}
			// Removals are applied only when the whole form produced no errors, and the manager is
			// saved once after all removals.
			if (exceptionsToRemove != null && exceptionsToRemove.size() > 0 && errorModel.getErrorCount() == 0) {
				for (int i = 0; i < exceptionsToRemove.size(); i++) {
					systemAlertsExceptionsManager.removeSystemAlertsException(exceptionsToRemove.get(i));
				}
				systemAlertsExceptionsManager.save();
			}
		}
	}
}
