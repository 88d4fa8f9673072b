/*
 * Merges two AnalyzerInfo entries by adding their values, e.g. 4.5 and 3 give 7.5, then calls the
 * inherited updateAnalyzerInfoCount; getKey returns "TOTAL".
 */
package zalmerio.eye.analytics.analyzer.impl.statistics;

import zalmerio.eye.analytics.analyzer.AnalyzerInfo;
import zalmerio.eye.analytics.conf.AnalyzerFieldStatistics;

public class TotalStatistics extends AnalyzerFieldStatistics
{
	public static final String TOTAL_KEY = "TOTAL";
	
	protected void updateAnalyzerInfo(AnalyzerInfo info, AnalyzerInfo infoToAdd)
	{
		double infoValue = info.getValue();
		double infoToAddValue = infoToAdd.getValue();
		
		info.setValue(infoValue + infoToAddValue);
		
		updateAnalyzerInfoCount(info, infoToAdd);
	}
	
	public String getKey()
	{
		return TOTAL_KEY;
	}
}
