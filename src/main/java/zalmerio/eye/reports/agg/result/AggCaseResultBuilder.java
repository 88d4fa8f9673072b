/*
 * Reads aggregation rows from a LogBrowsingManager's linear data source, leapSize rows at a time,
 * and turns each row into result objects. getAggCaseResultsFromLbm fills aggCaseResultsMap with
 * one AggCaseResult per id. loadTimeCaseResultsFromLbm then reads time-frame rows and attaches
 * them to those parents by id, so the parent pass must run first or frames find no parent. Time
 * rows that share a merge id are summed into one entry kept in aggTimeDimsResultsMap.
 * defaultFrameKey limits which frames reach parents, and isCancel stops both loops between rows.
 */
package zalmerio.eye.reports.agg.result;

import java.util.Date;
import java.util.HashMap;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.util.Configurator;

/**
 * AggregationCaseResults builder
 * 1) parse all result from LogBrowsingManager and build AggCaseResults (aggCaseResultsMap)
 * 2) parse all time frame results from LogBrowsingManager and build AggTimeCaseResults in each AggCaseResults (aggTimeDimsResultsMap)
 */
public class AggCaseResultBuilder{

	/** LBM to get all aggregation results **/
	public static final String aggCaseResultsLbmId = "aggCaseResults";

	/** LBM to get all aggregation results with time frames **/
	public static final String aggCaseTimeFramesLbmId = "aggCaseTimeFrames";

	/**
	 * Rows requested per getNextEntries call; a load ends on the first empty page, so 250 rows are
	 * read as pages of 100, 100 and 50, and then an empty one.
	 */
	protected static final int leapSize = 100;

	protected LogBrowsingManager lbm;

	//map of AggCaseResult by id
	protected HashMap aggCaseResultsMap = new HashMap();

	//map of AggTimeCaseResult by time frame id
	protected HashMap aggTimeDimsResultsMap = new HashMap();

	/**
	 * Checked before each page and each row; once true, both loads stop and keep whatever was
	 * already built.
	 */
	protected boolean isCancel = false;

	/**
	 * Null or empty means every frame key is in use; otherwise only frames whose key equals it are
	 * attached to parents.
	 */
	protected String defaultFrameKey;

	public AggCaseResultBuilder() {
		super();
	}

	public AggCaseResultBuilder(LogBrowsingManager lbm){
		this();
		this.lbm = lbm;
		try{
			// Rewinds the source so the first read starts at the beginning; any exception is
			// ignored.
			this.lbm.getLinearDataBuilder().getLinearDataSource().goStart();
		}
		catch(Exception e){
		}

	}


	/** parse all aggregation results AggCaseResults built from LBM**/
	public HashMap getAggCaseResultsFromLbm(){
		// Without a manager there is nothing to read, and the caller gets null rather than an
		// empty map.
		if(lbm == null){
			return null;
		}
		try{
			// Refreshes the source, rewinds it and sets its view mode before paging, so each call
			// rereads every row from the start.
			lbm.getLinearDataBuilder().getLinearDataSource().update();
			lbm.getLinearDataBuilder().getLinearDataSource().goStart();
			lbm.getLinearDataBuilder().getLinearDataSource().setDataViewMode(6);

			int leap = leapSize;
			RecordsMaskTableModel model = lbm.getNextEntries(leap);

			int total = 0;
			while(!isCancel && model.getRowCount()>0){
				updateFromModel(model);
				total = total + model.getRowCount();
				model = lbm.getNextEntries(leap);
			}
		}
		catch(Exception e){
		}
		// Returns the builder's own map; an exception thrown mid-load leaves the rows parsed
		// before it in place.
		return aggCaseResultsMap;
	}

	public void updateFromModel(RecordsMaskTableModel model){
		for(int i=0; !isCancel && i<model.getRowCount(); i++){
			LogRecord record = (LogRecord)model.getRecordAt(i);
			getAggCaseResultFromRecord(record);
		}
	}

	/**
	 * parse all aggregation result AggCaseResult built from LBM **/
	protected AggCaseResult getAggCaseResultFromRecord(zalmerio.eye.data.Record rec){
		// Layout is class, id, name, [group, subgroup,] parentId, start, end, total: with 9 fields
		// group and subgroup sit at 3 and 4, with 7 they are absent and stay "".
		Object[] fields = rec.getAllFields();
		//LBM fields -> aggClass, aggId, aggName, group, subgroup, parentAggId, start time, end time, total (default timeframe)
		AggCaseResult result = null;
		//aggClass
		int i=0;
		String cls = (String)fields[i++];
		// Rows without a class name are skipped and nothing is stored.
		if(cls == null){
			return null;
		}
		result = (AggCaseResult)Configurator.createInstance(cls);
		//id
		String id = (String)fields[i++];
		//name
		String name = (String)fields[i++];
		//group
		String group = "";
		//subgroup
		String subgroup = "";
		if(fields.length>7){
			group = (String)fields[i++];
			subgroup = (String)fields[i++];
		}
		//parentAggId
		String parentId = (String)fields[i++];
		//start time
		Date startTime = (Date)fields[i++];
		//end time
		Date endTime = (Date)fields[i++];
		//total hits
		String totalStr = (String)fields[i++];
		// A non-numeric total throws, and the exception ends the whole load in the caller.
		long total = Long.parseLong(totalStr);

		result.setId(id);
		result.setName(name);
		// Start and end dates must be non-null here, unlike in the time-frame rows.
		result.setStartTime(startTime.getTime());
		result.setEndTime(endTime.getTime());
		result.setTotal(total);
		result.setGroup(group);
		result.setSubGroup(subgroup);

		// A later row with the same id replaces the earlier result.
		aggCaseResultsMap.put(id, result);
		return result;
	}

	public AggCaseResult getAggCaseResultById(String id){
		return (AggCaseResult)aggCaseResultsMap.get(id);
	}

	/** parse over time aggregation with dimension results AggCaseResultByTime from LBM**/
	public void loadTimeCaseResultsFromLbm(){
		if(lbm == null){
			return;
		}
		try {
			lbm.getLinearDataBuilder().getLinearDataSource().update();
			lbm.getLinearDataBuilder().getLinearDataSource().goStart();
			lbm.getLinearDataBuilder().getLinearDataSource().setDataViewMode(6);
			int leap = leapSize;
			RecordsMaskTableModel model = lbm.getNextEntries(leap);

			int total = 0;
			while(!isCancel && model.getRowCount()>0){
				updateTimeFramesFromModel(model);
				total = total + model.getRowCount();
				model = lbm.getNextEntries(leap);
			}
		} catch (Exception ex) {
		}

	}


	public void updateTimeFramesFromModel(RecordsMaskTableModel model){
		for(int i=0; !isCancel && i<model.getRowCount(); i++){
			LogRecord record = (LogRecord)model.getRecordAt(i);
			getTimeCaseResultFromRecord(record);
		}
	}

	/**
	 * parse over time aggregation with dimension result AggTimeCaseResult from LBM **/
	protected AggTimeCaseResult getTimeCaseResultFromRecord(zalmerio.eye.data.Record rec){
		// Layout is class key, parentId, start, end, frame key, total, dimension type, dimension
		// context.
		Object[] fields = rec.getAllFields();
		//aggClass, parentAggId, start time, end time, time frame key, total, dimType, dimension context

		AggTimeCaseResult result = null;
		//aggClass key
		int i=0;
		String clsKey = (String)fields[i++];
		if(clsKey == null){
			return null;
		}
		// Keys unknown to AggTimeCaseResult are used directly as the class name.
		String cls = AggTimeCaseResult.getClassStringFromKey(clsKey);
		//unknown key - use the key itself as class name
		if(cls == null){
			cls = clsKey;
		}

		result = (AggTimeCaseResult)Configurator.createInstance(cls);

		//parentAggId
		String parentId = (String)fields[i++];
		//start time
		Date startTime = (Date)fields[i++];
		// A null start becomes -1 so it can still form part of the merge id.
		long startTimeLong = startTime==null? -1:startTime.getTime();
		//end time
		Date endTime = (Date)fields[i++];
		//timeFrameKey
		String timeFrameKey = (String)fields[i++];
		//total hits
		String totalStr = (String)fields[i++];
		long total = Long.parseLong(totalStr);
		//dimension type
		String dim = (String)fields[i++];
		// "-" marks an absent dimension; the same holds for the context below.
		if(dim!=null && dim.equals("-")){
			dim = null;
		}
		//dimension context
		String context = (String)fields[i++];
		if(context!=null && context.equals("-")){
			context = null;
		}
		// Looked up in the map built by getAggCaseResultsFromLbm; may be null.
		AggCaseResult parent = (AggCaseResult)aggCaseResultsMap.get(parentId);

		//parent is dimensions record
		if(dim!=null && context !=null){

			DimResult dimResult = new DimResult();
			dimResult.setContext(context);
			dimResult.setTotal(total);

			// Example: dimension "host", start 1000, frame "day" gives "host_1000_day"; rows with
			// this id but different contexts share one AggTimeDimsResult.
			String id =  dim+"_"+startTimeLong+"_"+timeFrameKey;
			AggTimeDimsResult aggTimeDimsResult = (AggTimeDimsResult)aggTimeDimsResultsMap.get(id);
			// First row for the id: the group starts with this row's total and one DimResult, and
			// is attached to the parent only when its frame is in use.
			if(aggTimeDimsResult == null){
				aggTimeDimsResult = new AggTimeDimsResult();
				aggTimeDimsResult.setStartTime(startTime==null? -1:startTime.getTime());
				aggTimeDimsResult.setEndTime(endTime==null? -1:endTime.getTime());
				aggTimeDimsResult.setFrameKey(timeFrameKey);
				aggTimeDimsResult.setTotal(total);

				AggTimeDimsResult aggTimeDimsResultOld = (AggTimeDimsResult)aggTimeDimsResultsMap.get(id);
				if(aggTimeDimsResultOld!=null){
					aggTimeDimsResultOld.setTotal(aggTimeDimsResultOld.getTotal() + aggTimeDimsResult.getTotal());
				}
				else{
					aggTimeDimsResultsMap.put(id, aggTimeDimsResult);
				}

				if(parent!=null && this.isTimeFrameInUsed(timeFrameKey)) {
					parent.addFrameCaseResult(timeFrameKey, aggTimeDimsResult);
				}
				aggTimeDimsResult.addDimResult(dimResult);
			}
			else{
				// Repeat rows add to the group total and to the matching context, or add a new
				// context: rows (A,5), (B,3), (A,2) give total 10, A=7, B=3.
				aggTimeDimsResult.setTotal(aggTimeDimsResult.getTotal() + total);

				DimResult dResult = aggTimeDimsResult.getDimResultByContext(context);
				if(dResult != null){
					dResult.setTotal(dResult.getTotal() + total);
				}
				else{
					aggTimeDimsResult.addDimResult(dimResult);
				}
			}

			// Dimension parents also sum each context across all in-use frames into their own
			// DimResults.
			if(parent!=null && parent instanceof AggDimsResult && this.isTimeFrameInUsed(timeFrameKey)){
				AggDimsResult aggDimsResult = (AggDimsResult)parent;
				DimResult totalDimResult = aggDimsResult.getDimResultByContext(context);
				if(totalDimResult == null){
					totalDimResult = new DimResult();
					totalDimResult.setContext(context);
					aggDimsResult.addDimResult(totalDimResult);
				}

				totalDimResult.setTotal(totalDimResult.getTotal() + total);
			}
		}
		//parent is simple aggregation record
		else{

			// Example: start 1000, frame "hour" gives "1000_hour", prefixed with the dimension
			// when one is present without a context.
			String id =  startTimeLong+"_"+timeFrameKey;
			if(dim!=null && dim.length()>0){
				id =  dim+"_"+id;
			}
			AggTimeCaseResult aggTimeResult = (AggTimeCaseResult)aggTimeDimsResultsMap.get(id);
			if(aggTimeResult == null){

				result.setStartTime(startTime.getTime());
				result.setEndTime(endTime.getTime());
				result.setTotal(total);

				result.setFrameKey(timeFrameKey);

				// The result is stored for later merging only when it is attached to a parent.
				if(parent!=null && this.isTimeFrameInUsed(timeFrameKey)){
					parent.addFrameCaseResult(timeFrameKey, result);
					aggTimeDimsResultsMap.put(id, result);
				}
			}
			else{
				// Repeat rows add their total to the stored result; the instance created for this
				// row stays unfilled.
				aggTimeResult.setTotal(aggTimeResult.getTotal() + total);
			}

		}

		// For dimension rows and repeat simple rows this is the fresh instance, not the one
		// holding the totals.
		return result;
	}

	protected boolean isTimeFrameInUsed(String timeFrameKey){
		// Example: with "day" set, "day" is in use and "hour" is not.
		if(defaultFrameKey!=null && defaultFrameKey.length()>0){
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
			// Rewinds the new source just as the constructor does; exceptions are ignored.
			this.lbm.getLinearDataBuilder().getLinearDataSource().goStart();
		} catch (Exception ex) {
		}
	}

	public HashMap getAggCaseResultsMap() {
		return aggCaseResultsMap;
	}

	public void setAggCaseResultsMap(HashMap aggCaseResultsMap) {
		this.aggCaseResultsMap = aggCaseResultsMap;
	}

	public void dispose(){
		if(this.lbm!=null){
			// Disposes the manager as well; the maps are then null and the getters return null.
			lbm.dispose();
		}
		aggCaseResultsMap = null;
		aggTimeDimsResultsMap = null;
	}

	public String getDefaultFrameKey() {
		return defaultFrameKey;
	}

	public void setDefaultFrameKey(String defaultFrameKey) {
		this.defaultFrameKey = defaultFrameKey;
	}




}
