/*
 * Holds one user portal search request: the user context, the display items the request filled in,
 * time filters and missing criteria. createDisplayItemRequest builds it from an HTTP request.
 * toString and getSummary render name=value pairs. getSummary also appends a time frame, building
 * a display filter from the parameter map when none is set and storing it with
 * setDisplayTimeFilter. The nested class carries the missing mandatory items and groups that
 * UserPortalHelper turns into an error table.
 */
package zalmerio.eye.site.portal;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.eye.admin.helpers.DateFilterHelper;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.ui.html.HtmlDisplayItem;

public class UserPortalLbmRequest {
	
	protected UserContext userContext;
	
	/**
	 * Keeps items in the order they were added; the getter and setter share the list itself.
	 */
	protected List htmlDisplayItems = new LinkedList();
	
	protected DateFilter timeFilter;
	
	protected DateFilter displayTimeFilter;
	
	protected MissingMandatoryItemsAndGroups missingSearchCriteria;
	
	protected String timeIntervalStr = null;
	
	protected static final Logger log = Logger.getLogger(UserPortalLbmRequest.class); 
	
	/**
	 * Keeps only items whose request parameter is present and non-empty, so items a and b with a=x
	 * and b="" keep just a. The value is not copied onto the item here.
	 */
	public static UserPortalLbmRequest createDisplayItemRequest(HttpServletRequest request, List displayItems)
	{
		UserPortalLbmRequest displayItemRequest = new UserPortalLbmRequest();
		displayItemRequest.setUserContext(UserEnvironment.getUserContext(request));
		for (int i = 0; i < displayItems.size(); i++)
		{
			HtmlDisplayItem item = (HtmlDisplayItem) displayItems.get(i);
			String name = item.getName();
			String value = request.getParameter(name);
			if (value != null && value.length() > 0)
			{
				displayItemRequest.addHtmlDisplayItem(item);
			}
		}
		return displayItemRequest;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		HtmlDisplayItem displayItem = null;
		for (int i = 0; i < htmlDisplayItems.size(); i++)
		{
			displayItem = (HtmlDisplayItem) htmlDisplayItems.get(i);
			String name = displayItem.getDisplayText();
			String value = displayItem.getValue();
			// Items with an empty name, an empty value or the value "NONE" are left out of the
			// text.
			if (name == null || value == null || name.length() <= 0 || value.length() <= 0 || value.equals("NONE"))
				continue;
			if (sb.length() > 0)
				sb.append(" ");
			sb.append(name + "=" + value);
		}
		return sb.toString();
	}
	
	public String getSummary(Map parameterMap)
	{
		StringBuffer sb = new StringBuffer();
		HtmlDisplayItem displayItem = null;
		for (int i = 0; i < htmlDisplayItems.size(); i++)
		{
			displayItem = (HtmlDisplayItem) htmlDisplayItems.get(i);
			String name = displayItem.getDisplayText();
			String value = displayItem.getValue();
			if (name == null || value == null || name.length() <= 0 || value.length() <= 0 || value.equals("NONE"))
				continue;
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(name + "=" + value);
		}
		// Precedence is timeFilter, then displayTimeFilter, then a filter built from the
		// parameters.
		DateFilter df = getTimeFilter();
		if (df == null) {
			df = getDisplayTimeFilter();
		}
		if (df == null && parameterMap != null) {
			RecordMask mask = new RecordMask();
			mask.setDateColumnIndex(0);
			try {
				// Map values are read as String[]; a missing or empty prefix entry becomes "".
				String[] prefixArr = (String[]) parameterMap.get("prefix");
				String prefix = prefixArr != null && prefixArr.length > 0 ? prefixArr[0] : null;
				if (prefix == null) {
					prefix = "";
				}
				// If prefix+"userPortalMaxTimeStr" is present, the fixed filter is built; with
				// prefix "p1_" the key looked up is "p1_userPortalMaxTimeStr".
				boolean isOldHtmlDate = parameterMap.get(prefix + "userPortalMaxTimeStr") == null ? true: false;
				if (isOldHtmlDate) {
					df = DateFilterHelper.createDateFilter(parameterMap, null, mask);
				}
				else {
					df = DateFilterHelper.createFixedDateFilter(parameterMap);
					// The time interval string is stored only in the fixed-filter branch.
					String[] timeIntervalArr = (String[]) parameterMap.get(prefix + "timeInterval");
					String timeInterval = timeIntervalArr != null && timeIntervalArr.length > 0 ? timeIntervalArr[0] : null;
					setTimeIntervalStr(timeInterval);
				}
			} catch (Exception e) {
				// On failure df stays null if the builder threw, and null is then stored, so a
				// later call tries to build the filter again.
				log.error("Failed to create date filter", e);
			}
			// Stores the built filter, so later calls use displayTimeFilter without rebuilding.
			setDisplayTimeFilter(df);
		}
 		if (df != null)
 		{
 			// The ", " prefix is added even with no pairs, giving ", time frame: ..." alone.
 			sb.append(", time frame: " + df.getSummary(true));
 		}
		return sb.toString();
	}

	
	/**
	 * Counts only kept display items; a time filter alone does not make the request non-empty.
	 */
	public boolean isEmpty()
	{
		return (htmlDisplayItems.size() == 0);
	}
	
	public static class MissingMandatoryItemsAndGroups {
		
		List missingItems;
		
		List missingGroups;
		
		/**
		 * Maps a group name to its list of HtmlDisplayItem objects, as read by UserPortalHelper.
		 */
		HashMap groupItems;

		public MissingMandatoryItemsAndGroups(List missingItems, List missingGroups, HashMap groupItems) {
			this.missingItems = missingItems;
			this.missingGroups = missingGroups;
			this.groupItems = groupItems;
		}

		public boolean hasMissingData()
		{
			// && binds tighter than ||, so this is true when either list is non-empty.
			return (missingItems != null && missingItems.size() > 0 || missingGroups != null && missingGroups.size() > 0);
		}

		public List getMissingItems() {
		
			return missingItems;
		}

		public void setMissingItems(List missingItems) {
		
			this.missingItems = missingItems;
		}

		public List getMissingGroups() {
		
			return missingGroups;
		}

		public void setMissingGroups(List missingGroups) {
		
			this.missingGroups = missingGroups;
		}

		public HashMap getGroupItems() {
		
			return groupItems;
		}

		public void setGroupItems(HashMap groupItems) {
		
			this.groupItems = groupItems;
		}
		
		
	}

	public void addHtmlDisplayItem(HtmlDisplayItem displayItem)
	{
		htmlDisplayItems.add(displayItem);
	}
	
	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}
	
	/**
	 * Returns a new array in list order; changing the array does not change the list.
	 */
	public HtmlDisplayItem[] getHtmlDisplayItemsArr()
	{
		return (HtmlDisplayItem[])htmlDisplayItems.toArray(new HtmlDisplayItem[htmlDisplayItems.size()]);
	}

	public List getHtmlDisplayItems() {
		return htmlDisplayItems;
	}

	public void setHtmlDisplayItems(List htmlDisplayItems) {
		this.htmlDisplayItems = htmlDisplayItems;
	}

	public DateFilter getTimeFilter() {
		return timeFilter;
	}

	public void setTimeFilter(DateFilter timeFilter) {
		this.timeFilter = timeFilter;
	}

	public DateFilter getDisplayTimeFilter() {
		return displayTimeFilter;
	}

	public void setDisplayTimeFilter(DateFilter displayTimeFilter) {
		this.displayTimeFilter = displayTimeFilter;
	}

	public MissingMandatoryItemsAndGroups getMissingSearchCriteria() {
		return missingSearchCriteria;
	}

	public void setMissingSearchCriteria(MissingMandatoryItemsAndGroups missingSearchCriteria) {
		this.missingSearchCriteria = missingSearchCriteria;
	}

	public String getTimeIntervalStr() {
		return timeIntervalStr;
	}

	public void setTimeIntervalStr(String timeIntervalStr) {
		this.timeIntervalStr = timeIntervalStr;
	}

}
