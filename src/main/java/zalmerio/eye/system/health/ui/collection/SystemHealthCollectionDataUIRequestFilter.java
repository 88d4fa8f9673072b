/*
 * Holds the sorting and filtering choices for collection data: type, hierarchy view, sort key and
 * direction, business hours type and a name filter. Each choice is an int code taken from the
 * constants here, with -1 as the initial unset value. Static helpers turn these codes into display
 * labels. Setting a name also builds a regex from it, so name and namePattern stay paired.
 */
package zalmerio.eye.system.health.ui.collection;

import java.util.regex.Pattern;

import zalmerio.eye.util.ZalmerioUtil;

public class SystemHealthCollectionDataUIRequestFilter {
	/**
	 * The codes 0 and 1 also match their positions in HIERARCHY_TYPE_FOR_FILTER.
	 */
	public static final int	HIERARCHY_TYPE_HIERARCHIC	= 0;
	public static final int	HIERARCHY_TYPE_FLAT 		= 1;
	
	/**
	 * Lists each hierarchy code in order; a new code must be added here and to
	 * getHierarchyTypeDisplay.
	 */
	public static final int[] HIERARCHY_TYPE_FOR_FILTER =
		{
			HIERARCHY_TYPE_HIERARCHIC, HIERARCHY_TYPE_FLAT
		};
	
	public static final int	ORDER_BY_SEVERITY 		= 0;
	public static final int	ORDER_BY_NAME 			= 1;
	public static final int	ORDER_BY_TOTAL 			= 2;
	public static final int	ORDER_BY_TODAY 			= 3;
	public static final int	ORDER_BY_HOURLY 		= 4;
	public static final int	ORDER_BY_AVERAGE_DAILY 	= 5;
	public static final int	ORDER_BY_MAX_DAILY 		= 6;
	public static final int	ORDER_BY_LAST_EXECUTION	= 7;
	
	/**
	 * Holds all eight order-by codes in numeric order; keep this array and getOrderByDisplay in
	 * step with the constants.
	 */
	public static final int[] ORDER_BY_FOR_FILTER =
		{
			ORDER_BY_SEVERITY, ORDER_BY_NAME, ORDER_BY_TOTAL, ORDER_BY_TODAY, ORDER_BY_HOURLY, ORDER_BY_AVERAGE_DAILY, ORDER_BY_MAX_DAILY, ORDER_BY_LAST_EXECUTION
		};
	
	public static final int	ORDER_BY_DIRECTION_ASC 	= 0;
	public static final int	ORDER_BY_DIRECTION_DESC	= 1;
	
	public static final int[] ORDER_BY_DIRECTION_FOR_FILTER =
		{
			ORDER_BY_DIRECTION_ASC, ORDER_BY_DIRECTION_DESC
		};

	/**
	 * Every int starts at -1, which each display helper maps to "N/A" through its default case.
	 */
	private int type = -1;
	private int hierarchyType = -1;
	private int orderBy = -1;
	private int orderByDirection = -1;
	private int businessHoursType = -1;
	private String name = null;
	private Pattern namePattern = null;
	
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	public int getHierarchyType() {
		return hierarchyType;
	}

	public void setHierarchyType(int hierarchyType) {
		this.hierarchyType = hierarchyType;
	}

	public static String getHierarchyTypeDisplay(int hierarchyType) {
		String hierarchyTypeStr;

		switch (hierarchyType) {
			case HIERARCHY_TYPE_HIERARCHIC:
				hierarchyTypeStr = "Hierarchic";
				break;
			case HIERARCHY_TYPE_FLAT:
				hierarchyTypeStr = "Flat";
				break;
			default:
				hierarchyTypeStr = "N/A";
		}

		return hierarchyTypeStr;
	}

	public int getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(int orderBy) {
		this.orderBy = orderBy;
	}

	public static String getOrderByDisplay(int orderBy) {
		String orderByStr;

		switch (orderBy) {
			case ORDER_BY_SEVERITY:
				// Severity sorting is labelled "Status" for display.
				orderByStr = "Status";
				break;
			case ORDER_BY_NAME:
				orderByStr = "Name";
				break;
			case ORDER_BY_TOTAL:
				orderByStr = "Total";
				break;
			case ORDER_BY_TODAY:
				orderByStr = "Today";
				break;
			case ORDER_BY_HOURLY:
				orderByStr = "Last Hour";
				break;
			case ORDER_BY_AVERAGE_DAILY:
				orderByStr = "Avg Daily";
				break;
			case ORDER_BY_MAX_DAILY:
				orderByStr = "Max Daily";
				break;
			case ORDER_BY_LAST_EXECUTION:
				orderByStr = "Last Execution";
				break;
			default:
				orderByStr = "N/A";
		}

		return orderByStr;
	}

	public int getOrderByDirection() {
		return orderByDirection;
	}

	public void setOrderByDirection(int orderByDirection) {
		this.orderByDirection = orderByDirection;
	}

	/**
	 * Unknown directions fall back to "N/A", as in the other helpers.
	 */
	public static String getOrderByDirectionDisplay(int orderByDirection) {
		String orderByDirectionStr;

		switch (orderByDirection) {
			case ORDER_BY_DIRECTION_ASC:
				orderByDirectionStr = "Ascending";
				break;
			case ORDER_BY_DIRECTION_DESC:
				orderByDirectionStr = "Descending";
				break;
			default:
				orderByDirectionStr = "N/A";
		}

		return orderByDirectionStr;
	}
	
	public int getBusinessHoursType() {
		return businessHoursType;
	}

	public void setBusinessHoursType(int businessHoursType) {
		this.businessHoursType = businessHoursType;
	}

	public String getName() {
		return name;
	}

	/**
	 * Keeps namePattern in step with name, so set the name only through this method. Matching is
	 * lowercased and "*" works as a wildcard. For example, "Web*" matches like the regex "web.*". All
	 * other characters in the name match literally.
	 */
	public void setName(String name) {
		this.name = name;

		if (name == null) {
			this.namePattern = null;
		} else {
			// Pattern.quote wraps the lowercased name as \Q...\E, and each "*" is replaced by
			// \E.*\Q to close the quote, add a wildcard and reopen it. For example, "Web*" becomes
			// \Qweb*\E, then \Qweb\E.*\Q\E. No CASE_INSENSITIVE flag is given, so callers must
			// lowercase the text they test against the pattern.
			this.namePattern = Pattern.compile(ZalmerioUtil.replaceAll(Pattern.quote(name.toLowerCase()), "*", "\\E.*\\Q"));
		}
	}
	
	/**
	 * Null whenever name is null.
	 */
	public Pattern getNamePattern() {
		return namePattern;
	}
}
