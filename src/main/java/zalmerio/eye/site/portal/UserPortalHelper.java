/*
 * Formats portal output in two ways. It builds an HTML error table that lists missing mandatory
 * fields and field groups. It also formats dates with a configured pattern, adding milliseconds
 * only when the time is not on a whole second. The patterns are read from properties once, at
 * class load, with defaults.
 */
package zalmerio.eye.site.portal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.util.ui.html.HtmlDisplayItem;

public class UserPortalHelper {
	
	public static final String dateFormatStr = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
	
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatStr);
	
	public static final String millisecondsSeperator = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormatMillisecondsSeperator", ".");
	
	/**
	 * With the defaults this gives "MM/dd/yyyy HH:mm:ss.SSS".
	 */
	public static final String dateFormatMS = dateFormatStr + millisecondsSeperator + "SSS";
	
	/**
	 * Returns an empty string for null input. Otherwise it opens a table, adds one heading row
	 * plus one comma-joined row of display texts for the mandatory items, then adds a heading row
	 * per missing group, each followed by that group's items when groupItems has an entry for it.
	 */
	public static String getErrorMessageFromMissingCriteria(UserPortalLbmRequest.MissingMandatoryItemsAndGroups missing)
	{
		StringBuffer sb = new StringBuffer();
		String sep = ", ";
		if (missing != null)
		{
			sb.append("<table class=\"ERRORMESSAGE_LIGHT\">");
			List missingItems = missing.getMissingItems();
			if  (missingItems != null && missingItems.size() > 0)
			{
				StringBuffer itemsList = new StringBuffer();
				sb.append("<tr><td>- Following fields are mandatory: </td></tr>");
				for (int i = 0; i < missingItems.size(); i++)
				{
					HtmlDisplayItem displayItem = (HtmlDisplayItem) missingItems.get(i);
					// The separator goes only before the second and later names, so two items give
					// "Name, Date".
					if (itemsList.length() > 0)
						itemsList.append(sep);
					itemsList.append(displayItem.getDisplayText());
				}
				sb.append("<tr><td style=\"padding-left:10px\">" + itemsList.toString() + "</td></tr>");
			}
			List missingGroups = missing.getMissingGroups();
			HashMap groupItems = missing.getGroupItems();
			if (missingGroups != null && missingGroups.size() > 0)
			{
				for (int i = 0; i < missingGroups.size(); i++)
				{
					// The heading is written before the lookup, so a group with no entry in
					// groupItems still gets a heading but no item row.
					sb.append("<tr><td>- At least one of the following fields should be set: </td></tr>");
					String group = (String) missingGroups.get(i);
					List items = (List) groupItems.get(group);
					if (items != null)
					{
						StringBuffer itemsList = new StringBuffer();
						for (int j = 0; j < items.size(); j++)
						{
					        HtmlDisplayItem displayItem = (HtmlDisplayItem) items.get(j);
							if (itemsList.length() > 0)
								itemsList.append(", ");
							itemsList.append(displayItem.getDisplayText());
						}
						sb.append("<tr><td style=\"padding-left:10px\">" + itemsList.toString() + "</td></tr>");
					}
				}
			}
			sb.append("</table>");
		}
		return sb.toString();
	}
	
	/**
	 * Delegates with a zero shift, so the date is formatted unchanged.
	 */
	public static String transformDateToString(Date d) {
		return transformDateToString(d, 0);
	}
	
	public static String transformDateToString(Date d, long timeDiff) {
		if (d == null) {
			return null;
		}
		if (timeDiff != 0) {
			long time = d.getTime();
			// Works on a clone so the caller's Date keeps its original time.
			d = (Date) d.clone();
			d.setTime(time + timeDiff);
		}
		String format = "";
		// A time of 1500 ms leaves remainder 500 and picks the millisecond pattern; 2000 ms leaves
		// 0 and picks the plain pattern.
		if (d.getTime() % 1000 == 0) {
			format = dateFormatStr;
		}
		else {
			format = dateFormatMS;
		}
		return new SimpleDateFormat(format).format(d);
	}

}
