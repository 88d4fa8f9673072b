/*
 * Static helpers for analyzer output. Path statistics for each log live in a text file data.log
 * under the statistics root directory and a subdirectory named by the log id, with one line per
 * path. Load and save convert between that file and a map keyed by the path sequence string, and
 * updatePathStandardDeviation merges new statistics into old ones from their running sums.
 * updateTotalAnalyticsEvents walks nested aggregation results and adds analyzer error counts to
 * the total. loadAalyzerErrorDataResults finds the executions inside the filter's date range,
 * reads each execution directory through a log browsing manager with the filter's conditions
 * applied, and merges the error data.
 */
package zalmerio.eye.analytics.analyzer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.analytics.AnalyticsResult;
import zalmerio.eye.analytics.analyzer.error.AnalyzerErrorDataBuilder;
import zalmerio.eye.analytics.analyzer.error.AnalyzerErrorDataFilter;
import zalmerio.eye.analytics.analyzer.error.AnalyzerErrorDatas;
import zalmerio.eye.analytics.analyzer.impl.path.PathAnalyzer;
import zalmerio.eye.analytics.analyzer.impl.path.stats.PathAverageTimeStats;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.HealthConfig;
import zalmerio.eye.computation.impl.FilterComputationDefUnit;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.aggregate.AggregationResultData;
import zalmerio.eye.data.aggregate.AnalyticsAggregationResult;
import zalmerio.eye.data.aggregate.TimeFrameAggregatorResult;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.reports.ExecutionResult;
import zalmerio.eye.util.ZalmerioUtil;

public class AnalyzerHelper {
	
	public static final Logger log = Logger.getLogger(AnalyzerHelper.class);
	
	/**
	 * Returns an empty map when the root directory cannot be created or the log has no directory.
	 * A missing data.log fails in the reader, is logged and also gives an empty map.
	 */
	public static HashMap loadPathAnalyzerStatistics( String logId){
		final int PATH_SEQUENCE_STRING_INDX = 0;
		final int COUNT_INDEX = 1;
		final int TOTAL_TIME_INDEX = 2;
		final int TOTAL_TIME_SQUARE_INDEX = 3; 
		
		HashMap pathAverageTimeStats = new HashMap();
		File pathAnalyzerStatisticsRootDir = new File( PathAnalyzer.PATH_ANALYZER_STATISTICS_ROOT_DIR);
		// Creates the root directory even on a load; if it cannot be created there is nothing to
		// read.
		if (!pathAnalyzerStatisticsRootDir.exists() && !pathAnalyzerStatisticsRootDir.mkdirs())
		return pathAverageTimeStats;
		
		File logPathAnalyzerStatisticsDir = new File( pathAnalyzerStatisticsRootDir, logId);
		if (!logPathAnalyzerStatisticsDir.exists())
		return pathAverageTimeStats;
		
		File dataFile = new File( logPathAnalyzerStatisticsDir, "data.log");
		BufferedReader br = null;
		String line = null;
		String[] tokens = null;
		String pathSequenceString = null;
		PathAverageTimeStats averageTimeStats = null;
		try{
			br = new BufferedReader(new FileReader( dataFile));
			// each line: path sequence, count, total time, total time square separated by "$;$"
			while ((line = br.readLine() ) != null){				
				tokens = ZalmerioUtil.split( line, "$;$");
				// A line with fewer than four fields, or with non-numeric numbers, throws and ends
				// the loop in the catch below, leaving only the earlier lines in the map. A
				// repeated path sequence overwrites the earlier entry.
				pathSequenceString = tokens[PATH_SEQUENCE_STRING_INDX];
				averageTimeStats = new PathAverageTimeStats();
				averageTimeStats.setPathSequenceString( pathSequenceString);
				averageTimeStats.setCount( Integer.parseInt( tokens[COUNT_INDEX]));
				averageTimeStats.setTotalTime( Long.parseLong( tokens[TOTAL_TIME_INDEX]));
				averageTimeStats.setTotalTimeSquare( Long.parseLong( tokens[TOTAL_TIME_SQUARE_INDEX]));
				pathAverageTimeStats.put( pathSequenceString, averageTimeStats);
				}
			
		} catch ( Exception e){
			log.error( "Faild to load path analyzer statistics of log " + logId, e);
		} finally {
			if ( br != null){
				try{
					br.close();
				}catch ( IOException ex){}
				}
		}
		return pathAverageTimeStats;
		}
	
	/**
	 * A null or empty map writes nothing and leaves any existing file untouched. The standard
	 * deviation is not written, so a later load restores only the count and the two sums.
	 */
	public static void savePathAnalyzerStatistics( String logId, HashMap pathAverageTimeStats){
		if ( pathAverageTimeStats == null || pathAverageTimeStats.size() == 0)
		return;
		File pathAnalyzerStatisticsRootDir = new File( PathAnalyzer.PATH_ANALYZER_STATISTICS_ROOT_DIR);
		if (!pathAnalyzerStatisticsRootDir.exists() && !pathAnalyzerStatisticsRootDir.mkdirs())
		return;
		
		File logPathAnalyzerStatisticsDir = new File( pathAnalyzerStatisticsRootDir, logId);
		if (!logPathAnalyzerStatisticsDir.exists() && !logPathAnalyzerStatisticsDir.mkdirs())
		return;
		
		File dataFile = new File( logPathAnalyzerStatisticsDir, "data.log");
		PrintWriter pw = null;
		Iterator it = pathAverageTimeStats.entrySet().iterator();
		Map.Entry entry = null;
		String pathSequenceString = null;
		PathAverageTimeStats averageTimeStats = null;
		try{		
			// Without append, the file is truncated and rewritten on each save. print never
			// triggers autoflush, so the close in finally is what flushes the output.
			pw = new PrintWriter( new FileOutputStream( dataFile), true);
			
			while (it.hasNext()){
				entry = (Map.Entry)it.next();
				pathSequenceString = (String)entry.getKey();
				averageTimeStats = (PathAverageTimeStats)entry.getValue();
				pw.print( pathSequenceString);
				pw.print( "$;$");
				pw.print( averageTimeStats.getCount());
				pw.print( "$;$");
				pw.print( averageTimeStats.getTotalTime());
				pw.print( "$;$");
				pw.print( averageTimeStats.getTotalTimeSquare());
				// Writes a bare newline whatever the platform separator is; readLine in the load
				// method splits on it.
				pw.print( "\n");
				}
			
		} catch ( Exception e){
			log.error( "Faild to save path analyzer statistics of log " + logId, e);
		} finally {
			if ( pw != null){
				pw.close();
				}
		}
		}
	
	/**
	 * Merges new into old in place; new is left unchanged. This is the population deviation from
	 * pooled sums. Example: old has times 4 and 6 (count 2, total 10, squares 52) and new has 8
	 * (count 1, total 8, squares 64). part1 = 116/3 ≈ 38.67, part2 = 18/3 = 6, part3 ≈ 2.67,
	 * deviation ≈ 1.63. With both counts zero the divisions give NaN.
	 */
	public static void updatePathStandardDeviation( PathAverageTimeStats oldAverageTimeStats, PathAverageTimeStats newAverageTimeStats){
		int oldCount = oldAverageTimeStats.getCount();
		int newCount = newAverageTimeStats.getCount();
		
		long oldTotalTime = oldAverageTimeStats.getTotalTime();
		long newTotalTime = newAverageTimeStats.getTotalTime();
		
		long oldTotalTimeSquare = oldAverageTimeStats.getTotalTimeSquare();
		long newTotalTimeSquare = newAverageTimeStats.getTotalTimeSquare();
		// The double cast makes each division floating point; the sums themselves are still added
		// as long.
		double part1 = (oldTotalTimeSquare + newTotalTimeSquare)/((double)oldCount + newCount);
		double part2 = (oldTotalTime + newTotalTime) / ((double)oldCount + newCount);
		// variance = mean of squares - square of mean
		double part3 = part1 - part2 * part2;
		double standardDeviation = Math.sqrt( part3);
		
		oldAverageTimeStats.setCount( oldCount + newCount);
		oldAverageTimeStats.setTotalTime( oldTotalTime + newTotalTime);
		oldAverageTimeStats.setTotalTimeSquare( oldTotalTimeSquare + newTotalTimeSquare);
		oldAverageTimeStats.setStandardDeviation( standardDeviation);
		}
	
	/**
	 * Returns null when no default health config exists; otherwise a unit of that config's type
	 * with amount 0, amount type 1 and the given weight.
	 */
	public static FilterComputationDefUnit createComputationDefUnit( int weight){
		HealthConfig defHealthConfig = ComputationConfiguration.getInstance().getDefaultHealthConfig();
		if ( defHealthConfig == null)
		return null;
		String type = defHealthConfig.getType();
		FilterComputationDefUnit defUnit = new FilterComputationDefUnit();
		defUnit.setType( type);
		defUnit.setAmount( 0);
		defUnit.setAmountType( 1);
		defUnit.setWeight( weight);
		return defUnit;
	}
	
	/**
	 * Descends through "ANALYTICS_AGGREGATOR", "AGGREGATION_RESULT" and
	 * "analyticsAggregationResult" to an AnalyticsResult; a missing level leaves the total
	 * unchanged. Example: error entries with counts 3, 5 and 2 on a total of 100 give 110.
	 */
	public static void updateTotalAnalyticsEvents( TimeFrameAggregatorResult result){
		AggregationResultData resultData = result.getResultData( "ANALYTICS_AGGREGATOR");
		if (resultData != null){
			AnalyticsAggregationResult aggregationResult = (AnalyticsAggregationResult)resultData.getResultParameter( "AGGREGATION_RESULT");
			if ( aggregationResult != null){
				AggregationResultData analyticsResultData = aggregationResult.getResultData( "analyticsAggregationResult");
				if ( analyticsResultData != null){
					AnalyticsResult analyticsResult = (AnalyticsResult)analyticsResultData.getResultParameter( "analyticsAggregationResult");
					if (analyticsResult != null){
						HashMap analyzerResults = analyticsResult.getAnalyzerResults();
						Iterator it1 = analyzerResults.values().iterator();
						AnalyzerResult analyzerResult = null;
						HashMap analyzerResultData = null;
						while ( it1.hasNext()){
							analyzerResult = (AnalyzerResult)it1.next();
							// Assumes the result data is a HashMap and that the values under
							// "ERROR" are AnalyzerInfo; any other type throws ClassCastException.
							analyzerResultData = (HashMap)analyzerResult.getResultData();
							if ( analyzerResultData != null){
								HashMap analyzerErrorResultData = (HashMap)analyzerResultData.get( "ERROR");
								if ( analyzerErrorResultData != null){
									Iterator it2 = analyzerErrorResultData.values().iterator();
									AnalyzerInfo analyzerInfo = null;
									while ( it2.hasNext()){
										analyzerInfo = (AnalyzerInfo)it2.next();
										long totalAnalyticsEvents = result.getTotalAnalyticsEvents();
										long analyzerErrorCount = analyzerInfo.getCount();
										result.setTotalAnalyticsEvents( totalAnalyticsEvents + analyzerErrorCount);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	
	/**
	 * Returns null when there is no execution info, no execution in the range, or no directory
	 * that yields data. The filter, its date filter and both of its dates must be non-null, since
	 * all are dereferenced.
	 */
	public static AnalyzerErrorDatas loadAalyzerErrorDataResults( String logId, AnalyzerErrorDataFilter errorDataFilter){
		
		ComputationExecutionManager computationExecutionManager = ComputationExecutionManager.getInstance();
		ExecutionInfo executionInfo = computationExecutionManager.getExecutionInfo( 4, logId);
		if ( executionInfo == null)
		return null;
		DateFilter df = errorDataFilter.getDateFilter();
		long startTime = df.getMinDate().getTime();
		long endTime = df.getMaxDate().getTime();
		ExecutionResult[] execResults = executionInfo.getExecutionResultsByTime( startTime, endTime);
		if ( execResults == null)
		return null;
		
		File logComputationBaseDir = computationExecutionManager.getBaseDir( 4, logId);
		ExecutionResult execResult = null;
		String executionId = null;
		AnalyzerErrorDatas analyzerErrorDatas = null;
		AnalyzerErrorDatas tmp = null;
		for (int i=0; i<execResults.length;++i){
			execResult = execResults[ i];
			executionId = execResult.getExecutionId();
			// Each execution's output is in a subdirectory named by its execution id under the
			// log's base directory; executions without one are skipped.
			File logBaseFile = new File( logComputationBaseDir, executionId);
			if ( !logBaseFile.exists())
			continue;
			tmp = loadAalyzerErrorDataResults( logId, errorDataFilter, logBaseFile);
			if ( tmp != null){
				// The first non-null result is taken as is; later ones are merged in, and the
				// object merge returns is used from then on.
				if ( analyzerErrorDatas == null)
				analyzerErrorDatas = tmp;
				else
				analyzerErrorDatas = analyzerErrorDatas.merge( tmp);
				}
			}
		return analyzerErrorDatas;
		}
	
	/**
	 * Points a log browsing manager with the fixed id "analyzerErrorDataResults" at the given
	 * execution directory, adds the filter's conditions, builds the error data and disposes of the
	 * manager. Any exception is logged and null is returned.
	 */
	public static AnalyzerErrorDatas loadAalyzerErrorDataResults( String logId, AnalyzerErrorDataFilter errorDataFilter, File logBaseFile){
		
		AnalyzerErrorDatas analyzerErrorDatas = null;
		try{
			SiteManagment mgmt = SiteManagment.getInstance();
			LogsManager logsManager = LogsManager.getInstance();
			LbmRequest lbmRequest = logsManager.getLoadOnlineLbmRequest();
			lbmRequest.setLbmId( "analyzerErrorDataResults");
			 LogBrowsingManager errorDatasLbm = mgmt.getLogBrowserManager( "analyzerErrorDataResults", lbmRequest);
			 LogAdminHelper.updateLogDirectory( errorDatasLbm, logBaseFile.getAbsolutePath());
			 errorDatasLbm.setUsingProxy( false);
			FilterCollection fc = getFilterCollection( errorDataFilter, errorDatasLbm);
			if ( fc != null) {
				FilterManager fMgr = errorDatasLbm.getFilterManager();
				fMgr.addFilterCollection( fc);
			}
			AnalyzerErrorDataBuilder builder = new AnalyzerErrorDataBuilder();
			builder.setLbm( errorDatasLbm);
			analyzerErrorDatas = builder.getAnalyzerErrorDatasFromLbm();
			errorDatasLbm.dispose();
		} catch ( Exception e){
			log.error( "Failed to load analyzer error datas log browsing manager from " + logBaseFile.getAbsolutePath(), e);
			}
		return analyzerErrorDatas;
		}
	
	/**
	 * Returns null when the filter has neither a string nor a date filter, and then no collection
	 * is added.
	 */
	protected static FilterCollection getFilterCollection( AnalyzerErrorDataFilter errorDataFilter, LogBrowsingManager lbm) {
		FilterCollection fc = null;
		StringFilter sf = errorDataFilter.getStringFilter();
		if ( sf != null){
			fc = new FilterCollection();
			fc.addFilter( sf);
		}
		DateFilter df1 = errorDataFilter.getDateFilter();
		DateFilter df2 = null;
		if ( df1 != null){
			// The column index and record mask are set on a clone, so the date filter passed in
			// keeps its own settings for other execution directories.
			df2 = (DateFilter)df1.clone();
			RecordMask mask = lbm.getRecordMask();
			df2.setColInd( mask.getDateColumnIndex());
			df2.setIndexing( mask);
			if ( fc == null)
			fc = new FilterCollection();
			fc.addFilter( df2);
		}
	return fc;
	}

}
