/*
 * Builds the list of time-range menu entries for the search UI. It reads a configuration property,
 * falling back to a built-in default, and parses it with DateUtil into GetTimeParams objects. A
 * parse failure is logged and gives an empty list instead of an exception.
 */
package zalmerio.middleware.bl.search.executers;

import java.util.ArrayList;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.util.DateUtil;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.search.pojo.GetTimeParams;

public class TimeMenuBEExecuter extends BEExecuter
{
	public TimeMenuBEExecuter() {
		
	}
	
	@Override
	protected List<GetTimeParams> executeProcess() throws Exception
	{
		// In the default, "|" separates groups, ";" separates items within a group, and each item
		// has four comma-separated fields. For example, "last3Hours,Last 3 Hours,3h,false" is one
		// item in the second group.
		String fixedIntervalMenuItemsStr = Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.search.ui.fixedIntervalMenuItems", 
				"last15Minutes,Last 15 Minutes,15m,false;" +
				"last30Minutes,Last 30 Minutes,30m,false;"+
				"last60Minutes,Last 60 Minutes,60m,false"+
				"|last3Hours,Last 3 Hours,3h,false;"+
				"last12Hours,Last 12 Hours,12h,false;"+
				"last24Hours,Last 24 Hours,24h,true"+
				"|last7Days,Last 7 Days,7d,true;"+
				"last14Days,Last 14 Days,14d,true"+
				"|last1Months,Last 1 Month,1M,true;"+
				"last3Months,Last 3 Months,3M,true"+
				"|currentDay,Today,-,true;"+
				"previousDay,Yesterday,-,true"+
				"|currentWeek,This Week,-,true;"+
				"previousWeek,Last Week,-,true"+
				"|allData,All Time,-,true" +
				"|custom,Custom,-,true");
		
		try 
		{
			return DateUtil.getGetTimeParams(fixedIntervalMenuItemsStr);
		} 
		catch (Exception exc) 
		{
			// The whole raw string is logged so a bad configured value can be found.
			log.error("Failed to parse: " + fixedIntervalMenuItemsStr, exc);
			// A fresh empty list keeps the menu request from failing when parsing fails.
			return new ArrayList<GetTimeParams>();
		}
	}
}
