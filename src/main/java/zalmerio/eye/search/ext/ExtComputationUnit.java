/*
 * Runs a chain of computation models built from a query string over an input result model. execute
 * parses the string through ExtComplexQueryParser and builds one SearchComputationDataModel per
 * parsed query. Each model receives the previous model as its input, plus a name map and a single
 * SearchDataResult that all models share. Only the last model is updated, and its output becomes
 * outputModel. Before the chain starts, the request's start, end and step are taken from the
 * fields, or read from the first and last records of a records input model when any of them is -1.
 * Set the query and the input model, through the constructor or the setters, before calling
 * execute.
 */
package zalmerio.eye.search.ext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.SearchComputationDataModel;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.records.SearchResultRecordsModel;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.util.DateUtil;

/**
 * This class support external computation unit
 */
public class ExtComputationUnit {

	protected String complexQuery;
	protected SearchResultDataModel inputModel;
	protected SearchResultDataModel outputModel;
	
	/**
	 * Models are appended on every execute and never cleared, so calling execute twice leaves both
	 * chains in this list.
	 */
	protected List computationDataModels = new ArrayList();
	
	/**
	 * The value -1 means unknown: if any of the three times is -1, updateRequestTimes tries to
	 * read them from the input records.
	 */
	protected long startTime = -1;
	protected long endTime = -1;
	protected long step = -1;
	/**
	 * Created on first use in createSearchDataResult and then reused, with its times overwritten
	 * on each execute.
	 */
	protected SearchDataRequest request = null;

	public ExtComputationUnit(){
		
	}
	
	public ExtComputationUnit(String complexQuery, SearchResultDataModel inputModel){
		this.complexQuery = complexQuery;
		this.inputModel = inputModel;
	}
	
	public void execute() throws Exception{
		if (complexQuery == null){
			return;
		}
		// The parser returns null for an empty query or a syntax error, in which case execute does
		// nothing and outputModel keeps its old value.
		List queries = getComputationQueries();
		
		if (queries != null){
			SearchDataResult dataResult = createSearchDataResult();
			
			HashMap namesToModels = new HashMap();
			// Holds the model that feeds the next query, starting with the unit's own input.
			SearchResultDataModel lastModel = inputModel;
			for (int i = 0; i < queries.size();i++){
				ComputationComplexQuery cq = (ComputationComplexQuery) queries.get(i);
				
				SearchComputationDataModel dataModel = cq.createComputationDataModel();
				
				if (dataModel != null){
					dataModel.setDataResult(dataResult);
					dataModel.setInputModel(lastModel);
					dataModel.setNamesToDataModels(namesToModels);
					
					dataModel.init();
					
					computationDataModels.add(dataModel);
					
					String name = dataModel.getName();
					if (name != null){
						namesToModels.put(name,dataModel);
					}
				}
				// When a query yields no model, lastModel becomes null, so the next model gets a
				// null input and a chain that ends this way produces no output.
				lastModel = dataModel;
			}
			// With no queries, lastModel is still inputModel, so it is updated here only if it is
			// itself a SearchComputationDataModel.
			if (lastModel != null && lastModel instanceof SearchComputationDataModel){
				SearchComputationDataModel lastDataModel = (SearchComputationDataModel)lastModel; 
				lastDataModel.update();
			
				outputModel = lastDataModel.getOutputModel();
			}
		}
	}
	
	/**
	 * Builds the single result object shared by every model in the chain; its request carries the
	 * time range.
	 */
	private SearchDataResult createSearchDataResult() {
		SearchDataResult dataResult = new SearchDataResult();
		if (request == null){
			request = new SearchDataRequest();
		}
		updateRequestTimes(request);
		
		dataResult.setRequest(request);
		
		return dataResult;
	}

	private void updateRequestTimes(SearchDataRequest request) {
		// Times are read only from a records model; for any other input, the current values,
		// possibly -1, are copied into the request as they are.
		if ((startTime == -1 || endTime == -1 || step == -1) && inputModel instanceof SearchResultRecordsModel){
			SearchResultRecordsModel resultRecordsModel = (SearchResultRecordsModel)inputModel;
			try{
				resultRecordsModel.goStart();
				SearchDataModelOperationRequest widthReq = new SearchDataModelOperationRequest();
				// Reads up to 100 events from the start; the first event with a record date
				// supplies the start time.
				widthReq.setNumberOfEvents(100);
				SearchDataModelOperationResponse resp = resultRecordsModel.next(widthReq);
				startTime = getEventTime(resp);
				
				// The end is read only if a start was found, and the step only if both ends were
				// found: with no dated record in the first 100 events, all three stay -1.
				if (startTime != -1){
					resultRecordsModel.goEnd();
					resp = resultRecordsModel.prev(widthReq);
					endTime = getEventTime(resp);
					if (endTime != -1){
						step = DateUtil.getSteps(startTime,endTime);
					}
				}
			} finally{
				// The input model is rewound even when reading fails, so the first computation
				// reads it from the start.
				resultRecordsModel.goStart();
			}
		}
		
		request.setStartTime(startTime);
		request.setEndTime(endTime);
		request.setStep(step);
	}

	/**
	 * Scans the events in order and returns the millisecond time of the first record event that
	 * has a date, or -1 if there is none, including an empty batch.
	 */
	private long getEventTime(SearchDataModelOperationResponse resp) {
		SearchDataModelEvent[] events = resp.getDataEvents();
		
		if (events != null && events.length > 0){
			for (int i = 0; i < events.length;i++){
				SearchDataModelEvent event = events[i];
				if (event instanceof SearchDataModelRecordEvent){
					SearchDataModelRecordEvent recEvent = (SearchDataModelRecordEvent)event;
					SearchResultRecord recResult = recEvent.getRecResult();
					if (recResult != null && recResult.getRecordDate() != null){
						return recResult.getRecordDate().getTime();
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Returns null for a null or empty query string or a parse failure, which execute treats as
	 * nothing to run.
	 */
	protected List getComputationQueries() throws Exception{
		ExtComplexQueryParser parser = new ExtComplexQueryParser();
		return parser.parseComputationsQueries(complexQuery);
	}

	
	
	public String getComplexQuery() {
		return complexQuery;
	}

	public void setComplexQuery(String complexQuery) {
		this.complexQuery = complexQuery;
	}

	public SearchResultDataModel getInputModel() {
		return inputModel;
	}

	public void setInputModel(SearchResultDataModel inputModel) {
		this.inputModel = inputModel;
	}

	public SearchResultDataModel getOutputModel() {
		return outputModel;
	}

	public void setOutputModel(SearchResultDataModel outputModel) {
		this.outputModel = outputModel;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getStep() {
		return step;
	}

	public void setStep(long step) {
		this.step = step;
	}

	public SearchDataRequest getRequest() {
		return request;
	}

	public void setRequest(SearchDataRequest request) {
		this.request = request;
	}

}
