/*
 * Orders EnvironmentAnalysisProperty objects by their sequence ids, which the runtime uses to sort
 * its property list.
 */
package zalmerio.eye.reports.environmentAnalysis;

import java.util.Comparator;

public class EnvironmentAnalysisPropertyComparator implements Comparator {

	public int compare(Object first,Object second)
	{
		EnvironmentAnalysisProperty firstEnvironmentAnalysisProperty = (EnvironmentAnalysisProperty)first;
		EnvironmentAnalysisProperty secondEnvironmentAnalysisProperty = (EnvironmentAnalysisProperty)second;
		// Plain string order, so "10" sorts before "9".
		return firstEnvironmentAnalysisProperty.getSequenceId().compareTo(secondEnvironmentAnalysisProperty.getSequenceId()); 
	}

}
