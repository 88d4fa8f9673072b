/*
 * Merges two AnalyzerInfo entries by count alone, leaving the value untouched, through the
 * inherited updateAnalyzerInfoCount; getKey returns "COUNT".
 */
package zalmerio.eye.analytics.analyzer.impl.statistics;

import zalmerio.eye.analytics.analyzer.AnalyzerInfo;
import zalmerio.eye.analytics.conf.AnalyzerFieldStatistics;

public class CountStatistics extends AnalyzerFieldStatistics
{
	public static final String COUNT_KEY = "COUNT";
	
	protected void updateAnalyzerInfo(AnalyzerInfo info, AnalyzerInfo infoToAdd)
	{
		updateAnalyzerInfoCount(info, infoToAdd);
	}
	
	public String getKey()
	{
		return COUNT_KEY;
	}
}
