package zalmerio.eye.reports.agg.result;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.util.similarity.admin.filters.SimilarityResultsBucketFilter;
import zalmerio.eye.data.util.similarity.result.SimilarityResultsBucket;
import zalmerio.eye.util.Configurator;

/**
 * Builds aggregated log similarity computation.
 * 
 */
public class AggSimilarityResultBuilder {

	/**
	 * All similarity results for lbm;
	 */
	public static final String aggSimilarityResultsLbmId = "aggSimilarityResults";

	/**
	 * Time frames similarity results for lbm.
	 */
	public static final String aggSimilarityTimeFramesLbmId = "aggSimilarityTimeFrames";

	/**
	 * Db leap size.
	 */
	protected static final int leapSize = 100;

	/**
	 * Log browsing manager.
	 */
	protected LogBrowsingManager lbm;

	/**
	 * Log browsing manager with aggregation results.
	 */
	protected LogBrowsingManager resultsLbm;

	/**
	 * Aggregated data map.
	 */
	protected HashMap aggSimilarityResultsMap = null;
	
	/**
	 * All reports similarity aggregation results.
	 */
	protected HashMap aggAllSimilarityResultsMap = new HashMap();

	/**
	 * Aggregation results over time.
	 */
	protected HashMap aggTimeSimilarityResultsMap = new HashMap();

	/**
	 * Set to true to cancel aggregation.
	 */
	protected boolean isCancel = false;
	
	/**
	 * Default frame key.
	 */
	protected String defaultFrameKey;
	
	/**
	 * Main column name.
	 */
	protected String mainColumnName = null;

	/**
	 * Default constructor.
	 */
	public AggSimilarityResultBuilder() {
	}

	/**
	 * Aggregation constructor.
	 * 
	 * @param lbm
	 *            log browsing manager with log(s)
	 * @param resultsLbm
	 *            results log(s)
	 */
	public AggSimilarityResultBuilder(LogBrowsingManager lbm,
			LogBrowsingManager resultsLbm) {
		this();

		this.lbm = lbm;
		this.resultsLbm = resultsLbm;

		// Both sources are rewound to the start. Any failure, including a null manager, is
		// silently ignored.
		try {
			this.lbm.getLinearDataBuilder().getLinearDataSource().goStart();

			this.resultsLbm.getLinearDataBuilder().getLinearDataSource()
					.goStart();

		} catch (Exception e) {
		}
	}

	/**
	 * Read aggregated results.
	 * 
	 * @return similarity results map
	 */
	public HashMap getAggSimilarityResultsFromLbm() {
		if (resultsLbm == null)
			return null;

		// The map is rebuilt on every call, so earlier lookups see the new map only after this
		// returns.
		aggSimilarityResultsMap = new HashMap();

		try {
			resultsLbm.getLinearDataBuilder().getLinearDataSource().update();
			resultsLbm.getLinearDataBuilder().getLinearDataSource().goStart();
			resultsLbm.getLinearDataBuilder().getLinearDataSource()
					.setDataViewMode(6);

			//get first data from db
			RecordsMaskTableModel model = resultsLbm.getNextEntries(leapSize);

			int i = 0;

			// Reads in pages of leapSize (100) records. Stops on an empty page or on cancel. An
			// exception from any row ends the whole read but keeps the rows already loaded.
			while (!isCancel && model.getRowCount() > 0) {
				updateFromModel(model);
				i += model.getRowCount();
				//next
				model = resultsLbm.getNextEntries(leapSize);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return aggSimilarityResultsMap;
	}

	/**
	 * Update similarity results from model.
	 * 
	 * @param model
	 *            table
	 */
	public void updateFromModel(RecordsMaskTableModel model) {
		for (int i = 0; !isCancel && i < model.getRowCount(); i++) {
			LogRecord record = (LogRecord) model.getRecordAt(i);
			getAggSimilarityResultFromRecord(record);
		}
	}

	/**
	 * Get similarity result from row data.
	 * 
	 * @param rec
	 *            record with log record
	 * @return similarity result
	 */
	@SuppressWarnings("unchecked")
	protected SimilarityResultsBucket getAggSimilarityResultFromRecord(Record rec) {
		Object[] fields = rec.getAllFields();
		SimilarityResultsBucket result = null;

		// similarity cell
		String str = (String) fields[0];
		if (str == null)
			return null;

		str = str.trim();

		// Fields arrive in the order written by AggSimilarityResult.writeSimilarityResultsBucket.
		// A row with fewer than 8 fields throws ArrayIndexOutOfBoundsException, which ends the
		// read in the caller.
		String[] args = str.split("\\*;\\*");
		int i = 0;

		//bucket class
		String cls = args[i++].trim();
		if (cls == null)
			return null;
		if (cls.equalsIgnoreCase("default")) {
			result = new SimilarityResultsBucket();
		} else {
			// Any value other than "default" is taken as a class name and instantiated through
			// Configurator.
			result = (SimilarityResultsBucket) Configurator.createInstance(cls);
		}

		if (result == null)
			return null;

		//key
		String key = args[i++].trim();
		//type
		String type = args[i++].trim();
		//name		
		String name = args[i++].trim();
		// description
		String desc = null;	
		// rest description
		String restDesc = null;		
		// The name cell may carry "name@;@description". Within the description, text after "[::]"
		// becomes the rest description, and a leading "[**col**] " gives the main column name. For
		// example, "[**Host**] disk full[::]more" gives main column "Host", description "disk
		// full" and rest "more".
		if(name.indexOf("@;@") != -1) {
			int ind = name.indexOf("@;@");
			desc = name.substring(ind + 3);
			name = name.substring(0, ind);
			
			if(desc.indexOf("[::]") != -1) {
				ind = desc.indexOf("[::]");
				restDesc = desc.substring(ind + 4);
				desc = desc.substring(0, ind);
				
				//try to get main column name
				if(desc.startsWith("[**")) {
					ind = desc.indexOf("**] ");
					if(ind != -1){
						mainColumnName = desc.substring(3, ind);
						desc = desc.substring(ind + 4);												
					}
				}
				
			} else {
				//delete main column sign
				desc = desc.replaceAll("(\\*\\*)", "");
				desc = desc.replaceAll("( \\|)", "");
			}
		}		
		//risk level
		i++;
		//confidence level
		i++;
		// similarity key		
		String similarityKey = args[i++].trim();
		//filters
		ArrayList filters = new ArrayList();
		String filtersStr = args[i++].trim();		
		if(filtersStr != null) {
			String[] filtersArr = filtersStr.split("@;@");
			for(int j= 0; j < filtersArr.length; j++) {
				SimilarityResultsBucketFilter filter = SimilarityResultsBucketFilter.createFilter(filtersArr[j]);
				if(filter != null) {
					filters.add(filter);					
				}				
			}
		}

		result.setType(type);
		result.setShortKey(key);
		result.setName(name);
		result.setDescription(desc);
		result.setRestDescription(restDesc);
		result.setSimilarityKey(similarityKey);
		result.setFilters(filters);
		
		//add into map
		aggSimilarityResultsMap.put(key, result);

		return result;
	}

	/**
	 * Returns computation results by key from all aggregated results by key.
	 * 
	 * @param key
	 *            row result key
	 * @return computation result or null if it is not found.
	 */
	public SimilarityResultsBucket getAggSimilarityResultByKey(String key) {
		return aggSimilarityResultsMap == null ? null
				: (SimilarityResultsBucket) aggSimilarityResultsMap.get(key);
	}

	/**
	 * Read time aggregated results.
	 */
	public void loadTimeSimilarityResultsFromLbm() {
		if (lbm == null)
			return;

		// Time rows resolve buckets by short key, so the bucket map must be loaded first.
		if (aggSimilarityResultsMap == null) {
			getAggSimilarityResultsFromLbm();
		}

		try {
			lbm.getLinearDataBuilder().getLinearDataSource().update();
			lbm.getLinearDataBuilder().getLinearDataSource().goStart();
			lbm.getLinearDataBuilder().getLinearDataSource().setDataViewMode(
					6);

			//get first data from db
			RecordsMaskTableModel model = lbm.getNextEntries(leapSize);

			int i = 0;

			while (!isCancel && model.getRowCount() > 0) {
				updateTimeFramesFromModel(model);
				i += model.getRowCount();
				//next
				model = lbm.getNextEntries(leapSize);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Update time frames results from model.
	 * 
	 * @param model
	 *            table
	 */
	public void updateTimeFramesFromModel(RecordsMaskTableModel model) {
		for (int i = 0; !isCancel && i < model.getRowCount(); i++) {
			LogRecord record = (LogRecord) model.getRecordAt(i);
			getTimeSimilarityResultFromRecord(record);
		}
	}

	/**
	 * Get time similarity result from row data.
	 * 
	 * @param rec
	 *            record with log record
	 * @return AggTimeSimilarityResult result
	 */
	@SuppressWarnings("unchecked")
	protected AggTimeSimilarityResult getTimeSimilarityResultFromRecord(Record rec) {
		Object[] fields = rec.getAllFields();
		AggTimeSimilarityResult result = null;

		//value
		String clsKey = (String) fields[0];
		if (clsKey == null)
			return null;

		//get class name
		String cls = AggTimeSimilarityResult.getClassStringFromKey(clsKey);
		if (cls == null)
			cls = clsKey;

		//create instance
		result = (AggTimeSimilarityResult) Configurator.createInstance(cls);

		//parent id
		String parentId = (String) fields[1];
		//start time
		Date startTime = (Date) fields[2];
		//start time in millis
		long startTimeLong = startTime == null ? 0 : startTime.getTime();
		//end time
		Date endTime = (Date) fields[3];

		//time frame key
		String timeFrameKey = (String) fields[4];

		//Total
		String totalStr = (String) fields[5];
		// A null or non-numeric total throws here, which ends the whole time load.
		long total = Long.parseLong(totalStr);

		//short key
		String key = (String) fields[8];
		if(key != null && key.equals("-"))
			key = null;
		
		//get parent result
		AggSimilarityResult parent = (AggSimilarityResult) aggAllSimilarityResultsMap
				.get(parentId);
		
		SimilarityResultsBucket simResult = key == null ? null 
				: getAggSimilarityResultByKey(key);

		if (simResult != null) {
			AggSimilarityData similarityResult = new AggSimilarityData();
			similarityResult.setSimilarityResult(simResult);			
			similarityResult.setTotal(total);
			
			//make id
			String id = parentId + "_" + key + "_" + startTimeLong + "_" + timeFrameKey;
			//try to get result
			AggTimeSimilarityResult aggTimeSimilarityResult = (AggTimeSimilarityResult) aggTimeSimilarityResultsMap
					.get(id);

			if (aggTimeSimilarityResult == null) {
				aggTimeSimilarityResult = new AggTimeSimilarityResult();
				aggTimeSimilarityResult.setStartTime(startTime == null ? 0
						: startTime.getTime());
				aggTimeSimilarityResult.setEndTime(endTime == null ? 0 : endTime
						.getTime());
				aggTimeSimilarityResult.setFrameKey(timeFrameKey);

				//add general map
				aggTimeSimilarityResultsMap.put(id, aggTimeSimilarityResult);

				//add to parent
				if (parent != null && isTimeFrameInUsed(timeFrameKey)) {
					parent.addFrameCaseResult(timeFrameKey, aggTimeSimilarityResult);
				}
			}
			
			// add similarity data into result.
			aggTimeSimilarityResult.addSimilarityResult(similarityResult);
			
			// update main result
			if (parent != null && isTimeFrameInUsed(timeFrameKey)) {				
				AggSimilarityResult aggSimilarityResult = parent;
				AggSimilarityData data = aggSimilarityResult.getSimilarityResultByKey(key);
				if (data == null) {
					data = new AggSimilarityData();
					data.setSimilarityResult(simResult);				
					aggSimilarityResult.addSimilarityResult(data);
				}
				// The parent's per-bucket total adds up the totals of every accepted frame row.
				data.setTotal(data.getTotal() + total);
			}
		} else {
			// Rows with no bucket keep their own total in the Configurator-created instance.
			result.setStartTime(startTime == null ? 0 : startTime.getTime());
			result.setEndTime(endTime == null ? 0 : endTime.getTime());
			result.setTotal(total);
			result.setFrameKey(timeFrameKey);

			//add to parent
			if (parent != null && isTimeFrameInUsed(timeFrameKey)) {
				parent.addFrameCaseResult(timeFrameKey, result);
			}
		}
		
		return result;
	}
	
	/**
	 * Checks whether time frame fit default frame key. 
	 * 
	 * @param timeFrameKey time frame key
	 * @return true or false
	 */
	protected boolean isTimeFrameInUsed(String timeFrameKey) {
		// With no default frame key, every frame is accepted. Otherwise only the exactly equal key
		// is accepted.
		if(defaultFrameKey != null && defaultFrameKey.length() > 0) {
			return defaultFrameKey.equals(timeFrameKey);
		}
		return true;
	}

	public LogBrowsingManager getLbm() {
		return lbm;
	}

	public void setLbm(LogBrowsingManager lbm) {
		this.lbm = lbm;

		try {
			this.lbm.getLinearDataBuilder().getLinearDataSource().goStart();

		} catch (Exception e) {
		}
	}

	public void setResultsLbm(LogBrowsingManager resultsLbm) {
		this.resultsLbm = resultsLbm;
		try {

			this.resultsLbm.getLinearDataBuilder().getLinearDataSource()
					.goStart();

		} catch (Exception e) {
		}
	}

	public HashMap getAggSimilarityResultsMap() {
		return aggSimilarityResultsMap;
	}

	public void setAggSimilarityResultsMap(
			HashMap aggSimilarityResultsMap) {
		this.aggSimilarityResultsMap = aggSimilarityResultsMap;
	}

	/**
	 * Clear data.
	 */
	public void dispose() {
		if (lbm != null)
			lbm.dispose();
		if (resultsLbm != null)
			resultsLbm.dispose();

		// After this call the maps are null, so loading again throws until new maps are set.
		aggSimilarityResultsMap = null;
		aggTimeSimilarityResultsMap = null;
	}

	public String getDefaultFrameKey() {
		return defaultFrameKey;
	}

	public void setDefaultFrameKey(String defaultFrameKey) {
		this.defaultFrameKey = defaultFrameKey;
	}

	public HashMap getAggAllSimilarityResultsMap() {
		return aggAllSimilarityResultsMap;
	}

	public void setAggAllSimilarityResultsMap(HashMap aggAllSimilarityResultsMap) {
		this.aggAllSimilarityResultsMap = aggAllSimilarityResultsMap;
	}
	
	public AggSimilarityResult getAggSimilarityResultById(String id) {
		return (AggSimilarityResult)aggAllSimilarityResultsMap.get(id);
	}

	public String getMainColumnName() {
		return mainColumnName;
	}

	public void setMainColumnName(String mainColumnName) {
		this.mainColumnName = mainColumnName;
	}
	

}
