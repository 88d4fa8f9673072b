/*
 * Contract for a function updated from serialized statistics: it applies an update request, tells
 * whether a verify function falls in its statistics time range, and reads or replaces its update
 * info.
 */
package zalmerio.eye.search.computation.function.statistics;

public interface StatisticsComputationFunctionUpdater {
	
	public void updateFromStatisticsFunctionSerialiaze(StatisticsUpdateRequest updateReq) throws Exception;
	
	public boolean inStatisticsTimeRange(SearchDataComputationFunctionStatisticsVerify computationFunction);
	
	public boolean isStatisticsUpdateFirst();
	
	public void prepareUsingStatistics();
	
	public StatisticsComputationFunctionUpdaterInfo getStatisticsUpdateInfo();
	
	public void updateWithNewStatisticsInfo(StatisticsComputationFunctionUpdaterInfo info);
	
}
