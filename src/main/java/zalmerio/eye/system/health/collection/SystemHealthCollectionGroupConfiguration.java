/*
 * Holds one health-collection group definition: which sources it covers, its business-hours mode,
 * an optional alerts policy id, and its collection rules. The rules are split into whole-group
 * rules and per-log rules. setConfiguration reads the definition from an XML element, and
 * getConfiguration writes it back into a new element. The rule lists feed the lookup, filter and
 * summary methods. getGroupMembers turns the include and exclude strings into a set of member ids
 * by parsing them as search sources.
 */
package zalmerio.eye.system.health.collection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.system.health.collection.rules.config.SystemHealthCollectionDataPercentageRuleConfiguration;
import zalmerio.eye.system.health.collection.rules.config.SystemHealthCollectionDataVolumeRangeRuleConfiguration;
import zalmerio.eye.system.health.collection.rules.config.SystemHealthCollectionDataVolumeRuleConfiguration;
import zalmerio.eye.system.health.collection.rules.config.SystemHealthCollectionRuleConfiguration;
import zalmerio.eye.system.health.collection.rules.config.SystemHealthCollectionZeroDataVolumeRuleConfiguration;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class SystemHealthCollectionGroupConfiguration {

	/**
	 * getSummary only checks for BUSINESS_HOURS_MODE_ACTIVE, so any other stored value, including
	 * values read from XML outside these two, is summarised like BUSINESS_HOURS_MODE_IGNORE.
	 */
	public static final int BUSINESS_HOURS_MODE_IGNORE = 0;
	public static final int BUSINESS_HOURS_MODE_ACTIVE = 1;

	public static final String COLLECTION_GROUP_CONFIGURATION_TAG = "CollectionGroupConfiguration";

	public static final String ATT_ID = "id";
	public static final String ATT_NAME = "name";
	public static final String ATT_TYPE = "type";
	public static final String ATT_INCLUDE_STR = "includeStr";
	public static final String ATT_EXCLUDE_STR = "excludeStr";
	public static final String ATT_BUSINESS_HOURS_MODE = "businessHoursMode";
	public static final String ATT_ALERTS_POLICY_ID = "alertsPolicyId";

	/**
	 * These codes are the same strings that getTypeDisplay maps to labels, so a new entry here
	 * also needs a branch there or it will display as "N/A".
	 */
	public static final String[] TYPES = new String[] { "Module", "Log", "MetaData", "Host", "LogCollectionPolicy" };

	protected String id;
	protected String name;
	protected String type;
	protected String includeStr;
	protected String excludeStr;

	protected int businessHoursMode = BUSINESS_HOURS_MODE_IGNORE;
	protected String alertsPolicyId = null;

	/**
	 * Either list stays null until a rule is added. That is why every reader checks for null
	 * before iterating, and a null list means "no rules of that kind".
	 */
	protected List<SystemHealthCollectionRuleConfiguration> groupCollectionRuleConfigurations;
	protected List<SystemHealthCollectionRuleConfiguration> logsCollectionRuleConfigurations;

	/**
	 * Set only from the setConfiguration argument or setUser. getConfiguration does not write it,
	 * so it does not survive a round trip through XML.
	 */
	protected boolean isUser = false;

	public SystemHealthCollectionGroupConfiguration() {

	}

	/**
	 * Each scalar attribute is read with the current field value as its default, so attributes
	 * missing from the element keep whatever this object already held. The two rule lists, by
	 * contrast, are always rebuilt from the child elements alone. Any rules added earlier are
	 * dropped, and a list ends up null when no child of its kind is found.
	 */
	public void setConfiguration(Element elem, boolean isUser) {

		setId(XMLUtil.getAttribute(elem, ATT_ID, this.id));
		setName(XMLUtil.getAttribute(elem, ATT_NAME, this.name));
		setType(XMLUtil.getAttribute(elem, ATT_TYPE, this.type));
		setIncludeStr(XMLUtil.getAttribute(elem, ATT_INCLUDE_STR, this.includeStr));
		setExcludeStr(XMLUtil.getAttribute(elem, ATT_EXCLUDE_STR, this.excludeStr));

		setBusinessHoursMode(XMLUtil.getAttribute(elem, ATT_BUSINESS_HOURS_MODE, this.businessHoursMode));
		setAlertsPolicyId(XMLUtil.getAttribute(elem, ATT_ALERTS_POLICY_ID, this.alertsPolicyId));

		setUser(isUser);

		ArrayList<SystemHealthCollectionRuleConfiguration> groupCollectionRuleConfigurationsList = null;
		ArrayList<SystemHealthCollectionRuleConfiguration> logsCollectionRuleConfigurationsList = null;

		List<Element> list = XMLUtil.getChildsElementsByTagName(elem, "CollectionRuleConfiguration");
		for (int i = 0; i < list.size(); i++) {
			Element element = list.get(i);
			// Children for which the configurator yields null are skipped silently, so an
			// unrecognised rule element simply disappears from the loaded group.
			SystemHealthCollectionRuleConfiguration collectionRuleConfiguration = (SystemHealthCollectionRuleConfiguration)Configurator.createInstance(element);
			if (collectionRuleConfiguration != null) {
				collectionRuleConfiguration.setConfiguration(element);
				// group type 0 = rules on the whole group, otherwise per-log rules
				if (collectionRuleConfiguration.getGroupType() == 0) {
					if (groupCollectionRuleConfigurationsList == null) {
						groupCollectionRuleConfigurationsList = new ArrayList<SystemHealthCollectionRuleConfiguration>();
					}
					groupCollectionRuleConfigurationsList.add(collectionRuleConfiguration);
				} else {
					if (logsCollectionRuleConfigurationsList == null) {
						logsCollectionRuleConfigurationsList = new ArrayList<SystemHealthCollectionRuleConfiguration>();
					}
					logsCollectionRuleConfigurationsList.add(collectionRuleConfiguration);
				}
			}
		}

		// Both lists are assigned only after the loop finishes, so the fields are never left
		// holding a partly built list.
		this.groupCollectionRuleConfigurations = groupCollectionRuleConfigurationsList;
		this.logsCollectionRuleConfigurations = logsCollectionRuleConfigurationsList;

	}

	/**
	 * Attributes that are null are left off, except the business-hours mode, which is always
	 * written as a number. Group rules are appended before per-log rules. On reload,
	 * setConfiguration sorts them again by group type, so the order within each list is kept.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(COLLECTION_GROUP_CONFIGURATION_TAG);

		if (getId() != null) {
			elem.setAttribute(ATT_ID, getId());
		}
		if (getName() != null) {
			elem.setAttribute(ATT_NAME, getName());
		}
		if (getType() != null) {
			elem.setAttribute(ATT_TYPE, getType());
		}
		if (getIncludeStr() != null) {
			elem.setAttribute(ATT_INCLUDE_STR, getIncludeStr());
		}
		if (getExcludeStr() != null) {
			elem.setAttribute(ATT_EXCLUDE_STR, getExcludeStr());
		}
		elem.setAttribute(ATT_BUSINESS_HOURS_MODE, String.valueOf(getBusinessHoursMode()));

		if (alertsPolicyId != null) {
			elem.setAttribute(ATT_ALERTS_POLICY_ID, alertsPolicyId);
		}

		if (groupCollectionRuleConfigurations != null) {
			for (int i = 0; i < groupCollectionRuleConfigurations.size(); i++) {
				Element e = groupCollectionRuleConfigurations.get(i).getConfiguration(doc);
				if (e != null) {
					elem.appendChild(e);
				}
			}
		}

		if (logsCollectionRuleConfigurations != null) {
			for (int i = 0; i < logsCollectionRuleConfigurations.size(); i++) {
				Element e = logsCollectionRuleConfigurations.get(i).getConfiguration(doc);
				if (e != null) {
					elem.appendChild(e);
				}
			}
		}
		return elem;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public String getTypeDisplay() {
		return getTypeDisplay(type);
	}

	/**
	 * Returns "N/A" for null, blank or unknown codes. Matching is exact and case-sensitive, so
	 * "log" gives "N/A" while "Log" gives "Logs".
	 */
	public static String getTypeDisplay(String type) {

		if (type == null || type.trim().length() == 0) {
			return "N/A";
		}

		if (type.equals("Module")) {
			return "Folders";
		} else if (type.equals("Log")) {
			return "Logs";
		} else if (type.equals("MetaData")) {
			return "AppTags";
		} else if (type.equals("Host")) {
			return "Servers";
		} else if (type.equals("LogCollectionPolicy")) {
			return "Collection Policies";
		} else {
			return "N/A";
		}
	}

	public static String[] getAvailableTypes() {
		return TYPES;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getIncludeStr() {
		return includeStr;
	}

	public void setIncludeStr(String includeStr) {
		this.includeStr = includeStr;
	}

	/**
	 * A string of only spaces counts as absent here. getGroupMembers relies on this to decide
	 * whether to run a query at all.
	 */
	public boolean hasInclude() {
		return this.includeStr != null && this.includeStr.trim().length() > 0;
	}

	public String getExcludeStr() {
		return excludeStr;
	}

	public void setExcludeStr(String excludeStr) {
		this.excludeStr = excludeStr;
	}

	public boolean hasExclude() {
		return excludeStr != null && excludeStr.trim().length() > 0;
	}

	public int getBusinessHoursMode() {
		return businessHoursMode;
	}

	public void setBusinessHoursMode(int businessHoursMode) {
		this.businessHoursMode = businessHoursMode;
	}

	public String getAlertsPolicyId() {
		return alertsPolicyId;
	}

	public void setAlertsPolicyId(String alertsPolicyId) {
		this.alertsPolicyId = alertsPolicyId;
	}

	public List<SystemHealthCollectionRuleConfiguration> getCollectionRuleConfigurations() {
		return getCollectionRuleConfigurations(0);
	}

	/**
	 * Merges the filtered group list and the filtered log list, group rules first. For example,
	 * with group rules of business-hours types 1 and 2, no log rules, and an argument of 2, the
	 * result holds just the type-2 group rule. If neither side yields anything, the result is null
	 * rather than an empty list.
	 */
	public List<SystemHealthCollectionRuleConfiguration> getCollectionRuleConfigurations(int businessHoursType) {

		List<SystemHealthCollectionRuleConfiguration> groupCollectionRuleConfigurations = getGroupCollectionRuleConfigurations(businessHoursType);
		List<SystemHealthCollectionRuleConfiguration> logsCollectionRuleConfigurations = getLogsCollectionRuleConfigurations(businessHoursType);

		if (groupCollectionRuleConfigurations == null && logsCollectionRuleConfigurations == null) {
			return null;
		}

		List<SystemHealthCollectionRuleConfiguration> collectionRuleConfigurations = new ArrayList<SystemHealthCollectionRuleConfiguration>();

		if (groupCollectionRuleConfigurations != null) {
			for (int i = 0; i < groupCollectionRuleConfigurations.size(); i++) {
				collectionRuleConfigurations.add(groupCollectionRuleConfigurations.get(i));
			}
		}

		if (logsCollectionRuleConfigurations != null) {
			for (int i = 0; i < logsCollectionRuleConfigurations.size(); i++) {
				collectionRuleConfigurations.add(logsCollectionRuleConfigurations.get(i));
			}
		}

		return collectionRuleConfigurations;
	}

	public List<SystemHealthCollectionRuleConfiguration> getGroupCollectionRuleConfigurations() {
		return getGroupCollectionRuleConfigurations(0);
	}

	public List<SystemHealthCollectionRuleConfiguration> getGroupCollectionRuleConfigurations(int businessHoursType) {
		return getCollectionRuleConfigurations(groupCollectionRuleConfigurations, businessHoursType);
	}

	public List<SystemHealthCollectionRuleConfiguration> getLogsCollectionRuleConfigurations() {
		return getLogsCollectionRuleConfigurations(0);
	}

	public List<SystemHealthCollectionRuleConfiguration> getLogsCollectionRuleConfigurations(int businessHoursType) {
		return getCollectionRuleConfigurations(logsCollectionRuleConfigurations, businessHoursType);
	}

	/**
	 * With 0 or a null list, the stored list itself is returned, not a copy, so changes made by a
	 * caller alter this object's rules. With any other value, a new list is built holding only the
	 * rules whose business-hours type equals the argument, or null if none match.
	 */
	public List<SystemHealthCollectionRuleConfiguration> getCollectionRuleConfigurations(List<SystemHealthCollectionRuleConfiguration> collectionRuleConfigurations, int businessHoursType) {
		// business hours type 0 means no filtering
		if (businessHoursType == 0 || collectionRuleConfigurations == null) {
			return collectionRuleConfigurations;
		} else {
			List<SystemHealthCollectionRuleConfiguration> result = null;
			for (int i = 0; i < collectionRuleConfigurations.size(); i++) {
				SystemHealthCollectionRuleConfiguration tmp = collectionRuleConfigurations.get(i);
				if (tmp.getBusinessHoursType() == businessHoursType) {
					if (result == null) {
						result = new ArrayList<SystemHealthCollectionRuleConfiguration>();
					}
					result.add(tmp);
				}
			}
			return result;
		}
	}

	public boolean isUser() {
		return isUser;
	}

	public void setUser(boolean isUser) {
		this.isUser = isUser;
	}

	public boolean isDataVolumeRuleEnabled(int groupType, int businessHoursType) {
		return isRuleEnabled(0, groupType, businessHoursType);
	}

	public boolean isDataVolumeRangeRuleEnabled(int groupType, int businessHoursType) {
		return isRuleEnabled(1, groupType, businessHoursType);
	}

	public boolean isZeroDataVolumeRuleEnabled(int groupType, int businessHoursType) {
		return isRuleEnabled(2, groupType, businessHoursType);
	}

	public boolean isDataPercentageRuleEnabled(int groupType, int businessHoursType) {
		return isRuleEnabled(SystemHealthCollectionRuleConfiguration.TYPE_DATA_PERCENTAGE, groupType, businessHoursType);
	}

	/**
	 * Unlike the list filter above, the business-hours type is compared exactly here, so 0 matches
	 * only rules stored with business-hours type 0, not every rule. A groupType of 0 selects the
	 * group list, and any other value selects the per-log list.
	 */
	private boolean isRuleEnabled(int type, int groupType, int businessHoursType) {
		List<SystemHealthCollectionRuleConfiguration> collectionRuleConfigurations = null;
		if (groupType == 0) {
			collectionRuleConfigurations = this.groupCollectionRuleConfigurations;
		} else {
			collectionRuleConfigurations = this.logsCollectionRuleConfigurations;
		}
		if (collectionRuleConfigurations == null || collectionRuleConfigurations.size() == 0) {
			return false;
		}
		for (int i = 0; i < collectionRuleConfigurations.size(); i++) {
			SystemHealthCollectionRuleConfiguration collectionRuleConfiguration = collectionRuleConfigurations.get(i);
			if (collectionRuleConfiguration.getType() == type && collectionRuleConfiguration.getBusinessHoursType() == businessHoursType) {
				return true;
			}
		}
		return false;
	}

	public SystemHealthCollectionDataVolumeRuleConfiguration getDataVolumeRuleConfiguration(int groupType, int businessHoursType) {
		// The rule-type code passed here must be the same one isDataVolumeRuleEnabled uses.
		// updateRulesSummary calls getSummary on this result right after that check returns true,
		// and it would get null if the codes differed.
		return (SystemHealthCollectionDataVolumeRuleConfiguration)getRuleConfiguration(0, groupType, businessHoursType);
	}

	public SystemHealthCollectionDataVolumeRangeRuleConfiguration getDataVolumeRangeRuleConfiguration(int groupType, int businessHoursType) {
		return (SystemHealthCollectionDataVolumeRangeRuleConfiguration)getRuleConfiguration(1, groupType, businessHoursType);
	}

	public SystemHealthCollectionZeroDataVolumeRuleConfiguration getZeroDataVolumeRuleConfiguration(int groupType, int businessHoursType) {
		return (SystemHealthCollectionZeroDataVolumeRuleConfiguration)getRuleConfiguration(2, groupType, businessHoursType);
	}

	public SystemHealthCollectionDataPercentageRuleConfiguration getDataPercentageRuleConfiguration(int groupType, int businessHoursType) {
		return (SystemHealthCollectionDataPercentageRuleConfiguration)getRuleConfiguration(SystemHealthCollectionRuleConfiguration.TYPE_DATA_PERCENTAGE, groupType, businessHoursType);
	}

	/**
	 * Returns the first rule in list order that matches both codes, so when duplicates exist, the
	 * later ones are never returned.
	 */
	private SystemHealthCollectionRuleConfiguration getRuleConfiguration(int type, int groupType, int businessHoursType) {
		List<SystemHealthCollectionRuleConfiguration> collectionRuleConfigurations = null;
		if (groupType == 0) {
			collectionRuleConfigurations = this.groupCollectionRuleConfigurations;
		} else {
			collectionRuleConfigurations = this.logsCollectionRuleConfigurations;
		}
		if (collectionRuleConfigurations == null || collectionRuleConfigurations.size() == 0) {
			return null;
		}
		for (int i = 0; i < collectionRuleConfigurations.size(); i++) {
			SystemHealthCollectionRuleConfiguration collectionRuleConfiguration = collectionRuleConfigurations.get(i);
			if (collectionRuleConfiguration.getType() == type && collectionRuleConfiguration.getBusinessHoursType() == businessHoursType) {
				return collectionRuleConfiguration;
			}
		}
		return null;
	}

	/**
	 * Creates the target list on first use. No check for an existing rule with the same type and
	 * business-hours type is made, so adding a second one leaves the first as the one returned by
	 * getRuleConfiguration.
	 */
	public void addRuleConfiguration(int groupType, SystemHealthCollectionRuleConfiguration collectionRuleConfiguration) {
		if (groupType == 0) {
			if (this.groupCollectionRuleConfigurations == null) {
				this.groupCollectionRuleConfigurations = new ArrayList<SystemHealthCollectionRuleConfiguration>();
			}
			this.groupCollectionRuleConfigurations.add(collectionRuleConfiguration);
		} else {
			if (this.logsCollectionRuleConfigurations == null) {
				this.logsCollectionRuleConfigurations = new ArrayList<SystemHealthCollectionRuleConfiguration>();
			}
			this.logsCollectionRuleConfigurations.add(collectionRuleConfiguration);
		}
	}

	/**
	 * Returns null when neither string has content, and a possibly empty set otherwise. Each
	 * string is parsed as the source part of a "* in ..." search, and the keys of the resulting
	 * source-to-query map are taken as member ids. A parse that reports an error message or asks
	 * to ignore the search adds or removes nothing.
	 */
	public Set<String> getGroupMembers() throws Exception {
		Set<String> membersIds = new HashSet<String>();
		if (!hasInclude() && !hasExclude()) {
			return null;
		}
		if (hasInclude() || hasExclude()) {
			if (hasInclude()) {
				// The include ids are collected first, because the exclude step below either
				// removes ids from this set or, when there is no include, builds the set from
				// every log.
				SearchQueryParseResponse parseResponse = SearchUtil.getSearchQueryParseResponse(null, "* in " + includeStr);
				if (parseResponse != null) {
					boolean isError = parseResponse.getErrorMessage() != null && parseResponse.getErrorMessage().length() > 0;
					if (!isError && !parseResponse.isIgnoreSearch()) {
						HashMap sourcesToQueries = parseResponse.getSourcesToQueries();
						boolean hasSourcesToQueries = sourcesToQueries != null;
						if (hasSourcesToQueries) {
							membersIds.addAll(sourcesToQueries.keySet());
						}
					}
				}
			}
			if (hasExclude()) {
				SearchQueryParseResponse parseResponse = SearchUtil.getSearchQueryParseResponse(null, "* in " + excludeStr);
				if (parseResponse != null) {
					boolean isError = parseResponse.getErrorMessage() != null && parseResponse.getErrorMessage().length() > 0;
					if (!isError && !parseResponse.isIgnoreSearch()) {
						HashMap sourcesToQueries = parseResponse.getSourcesToQueries();
						boolean hasSourcesToQueries = sourcesToQueries != null;
						if (hasSourcesToQueries) {
							Set soruces = sourcesToQueries.keySet();
							if (hasInclude()) {
								// For example, include ids {A, B, C} and exclude ids {B} leave {A,
								// C}. If the include parse failed, the set is still empty at this
								// point and nothing is removed.
								membersIds.removeAll(soruces);
							} else {
								// exclude only: all logs except the excluded ones
								ModuleMember[] members = SiteManagment.getInstance().getAllLogBrowsersIds();
								if (members != null) {
									for (int i = 0; i < members.length; i++) {
										ModuleMember moduleMember = members[i];
										if (!soruces.contains(moduleMember.getId())) {
											membersIds.add(moduleMember.getId());
										}
									}
								}
							}
						}
					}
				}

			}
		}

		return membersIds;
	}

	/**
	 * Builds a single line such as "Include [x], Exclude [y], Rule Definition: Group: [...], Per
	 * Log: [...]". The include and exclude parts are checked with length, not trim, so
	 * whitespace-only strings still appear here.
	 */
	public String getSummary() {
		StringBuffer buffer = new StringBuffer();
		if (includeStr != null && includeStr.length() > 0) {
			buffer.append("Include [");
			buffer.append(includeStr);
			buffer.append("]");
		}
		if (excludeStr != null && excludeStr.length() > 0) {
			if (buffer.length() > 0) {
				buffer.append(", ");
			}
			buffer.append("Exclude [");
			buffer.append(excludeStr);
			buffer.append("]");
		}
		String title = "Rule Definition: ";
		// In ACTIVE mode, two sections are produced, for business-hours types 1 and 2. Otherwise,
		// one section is produced for type 0, which matches only rules stored with type 0 because
		// the enabled checks compare exactly.
		int businessHoursType = 0;
		if (businessHoursMode == SystemHealthCollectionGroupConfiguration.BUSINESS_HOURS_MODE_ACTIVE) {
			title = "Business Hours Rule Definition: ";
			businessHoursType = 1;
		}
		updateRulesSummary(buffer, title, businessHoursType);
		if (businessHoursMode == SystemHealthCollectionGroupConfiguration.BUSINESS_HOURS_MODE_ACTIVE) {
			title = "Non-Business Hours Rule Definition: ";
			updateRulesSummary(buffer, title, 2);
		}
		return buffer.toString();
	}

	/**
	 * Appends the title even when no rules match, so a section can read just "Rule Definition: ".
	 * Only the data volume, volume range and zero volume kinds are summarised here.
	 */
	private void updateRulesSummary(StringBuffer buffer, String title, int businessHoursType) {
		if (buffer.length() > 0) {
			buffer.append(", ");
		}
		buffer.append(title);
		boolean groupIsDataVolumeRuleEnabled = isDataVolumeRuleEnabled(0, businessHoursType);
		boolean groupIsDataVolumeRangeRuleEnabled = isDataVolumeRangeRuleEnabled(0, businessHoursType);
		boolean groupIsZeroDataVolumeRuleEnabled = isZeroDataVolumeRuleEnabled(0, businessHoursType);
		boolean hasGroupRules = false;
		// Each flag is checked before its getter is called, so the getSummary calls below always
		// get a matching rule. The separators are placed so that no leading or doubled comma
		// appears whatever subset is enabled.
		if (groupIsDataVolumeRuleEnabled || groupIsDataVolumeRangeRuleEnabled || groupIsZeroDataVolumeRuleEnabled) {
			hasGroupRules = true;
			// The type is compared directly, so this step expects type to be set whenever group
			// rules exist.
			if (type.equals("Log")) {
				buffer.append("All Logs: [");
			} else {
				buffer.append("Group: [");
			}
			if (groupIsDataVolumeRuleEnabled) {
				buffer.append(getDataVolumeRuleConfiguration(0, businessHoursType).getSummary());
			}
			if (groupIsDataVolumeRangeRuleEnabled) {
				if (groupIsDataVolumeRuleEnabled) {
					buffer.append(", ");
				}
				buffer.append(getDataVolumeRangeRuleConfiguration(0, businessHoursType).getSummary());
			}
			if (groupIsZeroDataVolumeRuleEnabled) {
				if (groupIsDataVolumeRuleEnabled || groupIsDataVolumeRangeRuleEnabled) {
					buffer.append(", ");
				}
				buffer.append(getZeroDataVolumeRuleConfiguration(0, businessHoursType).getSummary());
			}
			buffer.append("]");
		}
		// Per-log rules come from the second list (groupType 1). A comma separates them from the
		// group part only when that part was written, as tracked by hasGroupRules.
		boolean logsIsDataVolumeRuleEnabled = isDataVolumeRuleEnabled(1, businessHoursType);
		boolean logsIsDataVolumeRangeRuleEnabled = isDataVolumeRangeRuleEnabled(1, businessHoursType);
		boolean logsIsZeroDataVolumeRuleEnabled = isZeroDataVolumeRuleEnabled(1, businessHoursType);
		if (logsIsDataVolumeRuleEnabled || logsIsDataVolumeRangeRuleEnabled || logsIsZeroDataVolumeRuleEnabled) {
			if (hasGroupRules) {
				buffer.append(", ");
			}
			buffer.append("Per Log: [");
			if (logsIsDataVolumeRuleEnabled) {
				buffer.append(getDataVolumeRuleConfiguration(1, businessHoursType).getSummary());
			}
			if (logsIsDataVolumeRangeRuleEnabled) {
				if (logsIsDataVolumeRuleEnabled) {
					buffer.append(", ");
				}
				buffer.append(getDataVolumeRangeRuleConfiguration(1, businessHoursType).getSummary());
			}
			if (logsIsZeroDataVolumeRuleEnabled) {
				if (logsIsDataVolumeRuleEnabled || logsIsDataVolumeRangeRuleEnabled) {
					buffer.append(", ");
				}
				buffer.append(getZeroDataVolumeRuleConfiguration(1, businessHoursType).getSummary());
			}
			buffer.append("]");
		}
	}

}
