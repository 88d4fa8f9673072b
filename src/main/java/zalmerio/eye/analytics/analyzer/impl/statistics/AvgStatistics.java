/*
 * Merges two AnalyzerInfo entries into a count-weighted mean, then hands count merging to the
 * inherited updateAnalyzerInfoCount; getKey returns "AVG".
 */
package zalmerio.eye.analytics.analyzer.impl.statistics;

import zalmerio.eye.analytics.analyzer.AnalyzerInfo;
import zalmerio.eye.analytics.conf.AnalyzerFieldStatistics;

public class AvgStatistics extends AnalyzerFieldStatistics
{
	public static final String AVG_KEY = "AVG";
	
	protected void updateAnalyzerInfo(AnalyzerInfo info, AnalyzerInfo infoToAdd)
	{
		int infoCount = info.getCount();
		int infoToAddCount = infoToAdd.getCount();
		
		double infoValue = info.getValue();
		double infoToAddValue = infoToAdd.getValue();
		
		// The counts were read into locals first, so the mean uses the pre-merge counts: values
		// 10×2 and 20×3 give (20+60)/5 = 16. When both counts are 0 the double division yields
		// NaN.
		int newCount = infoCount + infoToAddCount;
		double newValue = ((infoValue * infoCount) + (infoToAddValue * infoToAddCount)) / newCount;
		
		info.setValue(newValue);
		
		updateAnalyzerInfoCount(info, infoToAdd);
	}
	
	public String getKey()
	{
		return AVG_KEY;
	}
}
