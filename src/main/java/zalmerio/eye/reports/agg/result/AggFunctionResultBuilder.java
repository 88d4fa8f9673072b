/*
 * Turns rows read through two log browsing managers into aggregate function results. Rows from the
 * data manager become case results stored by id, and rows from the other manager become time-frame
 * results that are attached to the case named by their parent id. Both loaders read batches of
 * leapSize rows until a batch comes back empty or isCancel is set. The case results must therefore
 * be loaded, or supplied through setAggFunctionResultsMap, before the time frames, or no parent is
 * found. defaultFrameKey limits which frames get attached.
 */
package zalmerio.eye.reports.agg.result;

import java.util.Date;
import java.util.HashMap;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.util.Configurator;

public class AggFunctionResultBuilder {


	public static final String aggFunctionResultsLbmId = "aggFunctionResults";
	public static final String aggFunctionTimeFramesLbmId = "aggFunctionTimeFrames";

	/**
	 * Rows fetched per batch; a loader stops at the first batch that has no rows.
	 */
	protected static final int leapSize = 100;

	protected LogBrowsingManager lbm;
	protected LogBrowsingManager dataLbm = null;

	/**
	 * Case results keyed by their id; time-frame rows look up their parent here.
	 */
	protected HashMap aggFunctionResultsMap = new HashMap();
	/**
	 * Grouped time-frame results keyed by parentId_functionKey_startMillis_frameKey, so all rows
	 * of one frame share one object.
	 */
	protected HashMap aggTimeFunctionResultsMap = new HashMap();

	protected boolean isCancel = false;

	/**
	 * When non-empty, only time frames with exactly this key are attached to their parent case.
	 */
	protected String defaultFrameKey;





	public AggFunctionResultBuilder() {

	}


	/**
	 * Rewinds both managers. Any failure, including one from a null manager, is swallowed, so
	 * construction always completes.
	 */
	public AggFunctionResultBuilder(LogBrowsingManager lbm, LogBrowsingManager dataLbm) {
		this();
		this.lbm = lbm;
		this.dataLbm = dataLbm;
		try {
			this.lbm.getLinearDataBuilder().getLinearDataSource().goStart();
			this.dataLbm.getLinearDataBuilder().getLinearDataSource().goStart();
		} catch(Exception e) {}

	}


	/**
	 * Returns null when there is no data manager. Otherwise it refreshes and rewinds the source,
	 * then parses batches until one is empty. An exception ends reading quietly, and the map then
	 * holds the rows parsed so far.
	 */
	public HashMap getAggFunctionResultsFromLbm() {
		if(dataLbm == null) {
			return null;
		}

		try {

			dataLbm.getLinearDataBuilder().getLinearDataSource().update();
			dataLbm.getLinearDataBuilder().getLinearDataSource().goStart();
			dataLbm.getLinearDataBuilder().getLinearDataSource().setDataViewMode(6);
			RecordsMaskTableModel model = dataLbm.getNextEntries(leapSize);
			int i = 0;
			while(!isCancel && model.getRowCount() > 0) {
				updateFromModel(model);
				i += model.getRowCount();
				model = dataLbm.getNextEntries(leapSize);
			}

		} catch(Exception e) {
			/* ok continue */
		}
		return aggFunctionResultsMap;
	}

	public void updateFromModel(RecordsMaskTableModel model) {
		for(int i = 0; !isCancel && i < model.getRowCount(); i++) {
			LogRecord record = (LogRecord)model.getRecordAt(i);
			getAggFunctionResultFromRecord(record);
		}
	}

	/**
	 * Fields are read in order: class, id, name, then group and subgroup only when the record has
	 * more than nine fields, then parent id, start, end, function key, value and data. With nine
	 * fields the parent id is at index 3; with eleven it moves to index 5. A null class skips the
	 * row. "default" in any letter case gives a plain result, and any other value is instantiated
	 * by name. A later row with the same id replaces the stored one.
	 */
	protected AggCaseResult getAggFunctionResultFromRecord(Record rec) {
		Object[] fields = rec.getAllFields();
		int i = 0;

		AggFunctionResult result = null;
		String cls = (String)fields[i++];
		if(cls == null) {
			return null;
		} else {
			if(cls.equalsIgnoreCase("default")) {
				result = new AggFunctionResult();
			} else {
				result = (AggFunctionResult)Configurator.createInstance(cls);
			}
		}
		
		String id = (String)fields[i++];
		String name = (String)fields[i++];
		
		String group = "";
		String subgroup = "";
		if(fields.length > 9) {
			group = (String)fields[i++];
			subgroup = (String)fields[i++];
		}
		
		String parentId = (String)fields[i++];

		Date startTime = (Date)fields[i++];
		Date endTime = (Date)fields[i++];

		String functionKey = (String)fields[i++];
		String value = (String)fields[i++];
		String data = (String)fields[i++];

		result.setId(id);
		result.setName(name);
		result.setStartTime(startTime.getTime());
		result.setEndTime(endTime.getTime());
		result.addFunctionResult(functionKey, value);
		result.setGroup(group);
		result.setSubGroup(subgroup);
		
		aggFunctionResultsMap.put(id, result);

		return result;
	}

	public AggFunctionResult getAggCaseResultById(String id) {
		return (AggFunctionResult)aggFunctionResultsMap.get(id);
	}


	/**
	 * Works like the case loader, but the first batch comes from getFirstEntries and nothing is
	 * returned. Results accumulate in the time-frame map and on their parents.
	 */
	public void loadTimeCaseResultsFromLbm() {
		if(lbm == null) {
			return;
		}

		try {
			lbm.setUsingProxy(false);
			lbm.getLinearDataBuilder().getLinearDataSource().update();
			lbm.getLinearDataBuilder().getLinearDataSource().goStart();
			lbm.getLinearDataBuilder().getLinearDataSource().setDataViewMode(6);
			RecordsMaskTableModel model = lbm.getFirstEntries(leapSize);
			int i = 0;
			while(!isCancel && model.getRowCount() > 0) {
				updateTimeFramesFromModel(model);
				i += model.getRowCount();
				model = lbm.getNextEntries(leapSize);
			}

		} catch(Exception e) {
			/* ok continue */
		}
	}


	public void updateTimeFramesFromModel(RecordsMaskTableModel model) {
		for(int i = 0; !isCancel && i < model.getRowCount(); i++) {
			LogRecord record = (LogRecord)model.getRecordAt(i);
			getTimeCaseResultFromRecord(record);
		}
	}

	/**
	 * Fields are read in order: class key, parent id, start, end, frame key, function key, value,
	 * data. When the parent is missing, the frame is still built and stored but is not attached to
	 * any case.
	 */
	protected AggTimeCaseResult getTimeCaseResultFromRecord(Record rec) {
		Object[] fields = rec.getAllFields();
		int i = 0;

		AggTimeFunctionResult result = null;
		String clsKey = (String)fields[i++];
		if(clsKey == null) {
			return null;
		} else {
			if(clsKey.equalsIgnoreCase("default")) {
				result = new AggTimeFunctionResult();
			} else {
				result = (AggTimeFunctionResult)Configurator.createInstance(clsKey);
			}
		}

		String parentId = (String)fields[i++];

		Date startTime = (Date)fields[i++];
		long startTimeLong = startTime.getTime();
		Date endTime = (Date)fields[i++];
		String timeFrameKey = (String)fields[i++];

		String functionKey = (String)fields[i++];
		String value = (String)fields[i++];
		String data = (String)fields[i++];

		AggFunctionResult parent = (AggFunctionResult)aggFunctionResultsMap.get(parentId);

		// Records that have both a function key and a value are grouped under
		// parentId_functionKey_startMillis_frameKey. For example, "c1", "count", 1000 and "hour" give
		// "c1_count_1000_hour". Only the first record with a given key creates the shared frame and
		// links it to its parent; later ones only add their function result to it.
		if(functionKey != null && value != null) {
			FunctionResult functionResult = new FunctionResult();
			functionResult.setFunctionKey(functionKey);
			functionResult.setData(value);
			String id = parentId+"_"+functionKey+"_"+startTimeLong+"_"+timeFrameKey;
			AggTimeFunctionResult aggTimeFunctionResult = (AggTimeFunctionResult)aggTimeFunctionResultsMap.get(id);
			if(aggTimeFunctionResult == null) {
				aggTimeFunctionResult = new AggTimeFunctionResult();
				aggTimeFunctionResult.setStartTime(startTime.getTime());
				aggTimeFunctionResult.setEndTime(endTime.getTime());
				aggTimeFunctionResult.setFrameKey(timeFrameKey);
				aggTimeFunctionResultsMap.put(id, aggTimeFunctionResult);
				if(parent != null && isTimeFrameInUsed(timeFrameKey)) {
					parent.addFrameCaseResult(timeFrameKey, aggTimeFunctionResult);
				}
			}
			aggTimeFunctionResult.addFunctionResult(functionResult);
		} else {
			// Without both a function key and a value, the instance made from the class key
			// carries this row by itself and is attached directly. There is no grouping, so each
			// such row adds a separate frame.
			result.setStartTime(startTime.getTime());
			result.setEndTime(endTime.getTime());

			result.addFunctionResult(functionKey, value);
			result.setFrameKey(timeFrameKey);

			if(parent != null && isTimeFrameInUsed(timeFrameKey)) {
				parent.addFrameCaseResult(timeFrameKey, result);
			}

		}

		return result;
	}

	/**
	 * With defaultFrameKey "hour", both a "day" frame and a null frame key are rejected. A null or
	 * empty defaultFrameKey accepts every frame.
	 */
	protected boolean isTimeFrameInUsed(String timeFrameKey) {
		if(defaultFrameKey != null && defaultFrameKey.length() > 0) {
			return defaultFrameKey.equals(timeFrameKey);
		}
		return true;
	}


	public LogBrowsingManager getLbm() {
		return lbm;
	}

	/**
	 * Rewinds the new manager so the next load starts from its first row. A failure, as with a
	 * null manager, is swallowed.
	 */
	public void setLbm(LogBrowsingManager lbm) {
		this.lbm = lbm;
		try {
			this.lbm.getLinearDataBuilder().getLinearDataSource().goStart();
		} catch(Exception e) {}
	}

	public HashMap getAggFunctionResultsMap() {
		return aggFunctionResultsMap;
	}

	/**
	 * Lets a time-frame load link frames to parents parsed elsewhere, since parents are looked up
	 * only in this map.
	 */
	public void setAggFunctionResultsMap(HashMap aggFunctionResultsMap) {
		this.aggFunctionResultsMap = aggFunctionResultsMap;
	}

	/**
	 * Disposes both managers and drops both maps, so any later parsing or lookup hits a null map.
	 */
	public void dispose() {
		if(lbm != null) {
			lbm.dispose();
		}
		if(dataLbm != null) {
			dataLbm.dispose();
		}
		aggFunctionResultsMap = null;
		aggTimeFunctionResultsMap = null;
	}

	public String getDefaultFrameKey() {
		return defaultFrameKey;
	}

	public void setDefaultFrameKey(String defaultFrameKey) {
		this.defaultFrameKey = defaultFrameKey;
	}


	public LogBrowsingManager getDataLbm() {
		return dataLbm;
	}


	public void setDataLbm(LogBrowsingManager dataLbm) {
		this.dataLbm = dataLbm;
	}



}
