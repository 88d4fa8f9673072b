/*
 * Merges two AnalyzerInfo entries by keeping the smaller value and then calling the inherited
 * updateAnalyzerInfoCount; getKey returns "MIN".
 */
package zalmerio.eye.analytics.analyzer.impl.statistics;

import zalmerio.eye.analytics.analyzer.AnalyzerInfo;
import zalmerio.eye.analytics.conf.AnalyzerFieldStatistics;

public class MinStatistics extends AnalyzerFieldStatistics
{
	public static final String MIN_KEY = "MIN";
	
	protected void updateAnalyzerInfo(AnalyzerInfo info, AnalyzerInfo infoToAdd)
	{
		double infoValue = info.getValue();
		double infoToAddValue = infoToAdd.getValue();
		
		// A tie keeps the current value, and since any comparison with NaN is false, a NaN value
		// being added never replaces it.
		if (infoToAddValue < infoValue)
			info.setValue(infoToAddValue);
		
		updateAnalyzerInfoCount(info, infoToAdd);
	}
	
	public String getKey()
	{
		return MIN_KEY;
	}
}
