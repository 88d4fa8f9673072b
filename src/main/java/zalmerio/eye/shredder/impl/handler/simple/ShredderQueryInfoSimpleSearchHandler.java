/*
 * Filters events by a search query, counts the matches into time buckets of index results, and
 * folds index results or data references from other runs into one accumulated result. init builds
 * a QueryFilter from the search query, adding the record mask when the request has one, and reads
 * the minimum step. handle keeps the events that match and passes them to handleEvents, which
 * counts them into ShredderDataIndexResult buckets. handle and merge share the indexResultsModel
 * field, and whichever runs first creates it. Until init sets a filter, handle returns
 * NO_RESULT_EXECUTE_RESPONSE.
 */
package zalmerio.eye.shredder.impl.handler.simple;

import java.util.ArrayList;
import java.util.Collection;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.shredder.conf.query.simple.ShredderQuerySearchInfo;
import zalmerio.eye.shredder.impl.handler.ShredderHandlerResponseType;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandler;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerExecuteRequest;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerExecuteResponse;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerInitRequest;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerMergeRequest;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerMergeResponse;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataEventsModel;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataSimpleSearchModel;
import zalmerio.eye.shredder.impl.handler.models.index.ShredderDataIndexResult;
import zalmerio.eye.shredder.impl.handler.models.index.ShredderDataIndexResultsModel;
import zalmerio.eye.shredder.impl.optimize.QueryOptimizerUtil;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;

public class ShredderQueryInfoSimpleSearchHandler extends ShredderQueryInfoHandler {

	/**
	 * Stays null when the query info is not a ShredderQuerySearchInfo or its query is empty, and
	 * handle then returns the no-result response.
	 */
	protected QueryFilter queryFilter=null;
	
	/**
	 * One accumulator for all calls: each model built by handle points at this same instance, and
	 * merge adds to it, so results from successive calls pile up until the last merge cleans it.
	 */
	protected ShredderDataIndexResultsModel indexResultsModel;
	/**
	 * Bucket width for handleEvents; at zero or below, every timestamped event goes into one
	 * bucket.
	 */
	protected long minStep=0;
	
	/**
	 * Set on the first handle call that has events, then reused to look the query up in the
	 * precomputed accepting-query collections.
	 */
	protected String lowerSearchQuery=null;
	
	public void init(ShredderQueryInfoHandlerInitRequest request) {
		super.init(request);
		if (queryInfo instanceof ShredderQuerySearchInfo) {
			ShredderQuerySearchInfo searchInfo	=(ShredderQuerySearchInfo)queryInfo;
			minStep=searchInfo.getMinStep();
			String searchQuery	=searchInfo.getSearchQuery();
			if (StringUtil.isNotEmpty(searchQuery)) {
				RecordMask recordMask=null;
				if (request.getLbm()!=null) {
					recordMask=request.getLbm().getRecordMask();
				}
				queryFilter	=new QueryFilter(searchQuery, recordMask);
			}
		}
		
	}
	
	@Override
	public ShredderQueryInfoHandlerExecuteResponse handle(ShredderQueryInfoHandlerExecuteRequest request) throws Exception {
		if (queryFilter!=null && request.getDataModel()!=null) {
			ShredderDataSimpleSearchModel model	=new ShredderDataSimpleSearchModel();
			if (indexResultsModel==null) {
				indexResultsModel=new ShredderDataIndexResultsModel();
			}
			
			model.setIndexResultsModel(indexResultsModel);
			
			ShredderDataModel dataModel	=request.getDataModel();
			// Other model types add no events, yet the response is still SUCCESS_AND_PROCEED with
			// an empty model.
			if (dataModel instanceof ShredderDataEventsModel) {
				ShredderDataEventsModel eventsModel	=(ShredderDataEventsModel)dataModel;
				ArrayList<SearchDataModelRecordEvent> events=eventsModel.getEvents();
				ArrayList<Collection<String>> acceptingQueries	=eventsModel.getAcceptingQueries();
				if (events!=null) {
					if (lowerSearchQuery==null) {
						lowerSearchQuery	=QueryOptimizerUtil.getNormalizedString(queryFilter.getQuery());	
					}
					int eventsSize	=events.size();
					for (int i=0; i<eventsSize; i++) {
						SearchDataModelRecordEvent event	=events.get(i);
						SearchResultRecord recResult	=event.getRecResult();
						if (recResult!=null) {
							Collection<String> acceptingQueriesForEvent	=null;
							// Accepting queries are matched to events by index; when the list is
							// absent or shorter, the event falls back to running the filter on its
							// record.
							if (acceptingQueries!=null && i<acceptingQueries.size()) {
								acceptingQueriesForEvent	=acceptingQueries.get(i);
							}
							// A non-null accepting collection decides on its own: if it lacks the
							// normalized query, the event is dropped and the filter is not run.
							if ( (acceptingQueriesForEvent!=null && acceptingQueriesForEvent.contains(lowerSearchQuery)) 
									|| (acceptingQueriesForEvent==null && queryFilter.isRecordAccepted(recResult.getRecord()) ) ) {
								model.addEvent(event);
							}
						}
					}
					handleEvents(request, model);
				}
			}
			
			ShredderQueryInfoHandlerExecuteResponse response=new ShredderQueryInfoHandlerExecuteResponse(ShredderHandlerResponseType.SUCCESS_AND_PROCEED);
			response.setDataModel(model);
			return response;
		}
		return NO_RESULT_EXECUTE_RESPONSE;
	}
	
	/**
	 * A bucket is closed only when an event's step-aligned start differs from the open bucket's
	 * start, so an event that returns to an earlier time after a later one opens a new bucket
	 * instead of rejoining the old one.
	 */
	protected void handleEvents(ShredderQueryInfoHandlerExecuteRequest request, ShredderDataSimpleSearchModel model) throws Exception {
		// This local shadows the field, but it is the same instance that handle attached to the
		// model.
		ShredderDataIndexResultsModel indexResultsModel	=model.getIndexResultsModel();
		ArrayList<SearchDataModelRecordEvent> events	=model.getEvents();
		if (events!=null && !events.isEmpty()) {
			ShredderDataIndexResult indexResult=null;
			// Never changes, so every bucket is added with true.
			boolean addToOvertime=true;
			for (SearchDataModelRecordEvent event : events) {
				long time		=event.getTime();
				long startTime	=time;
				long endTime	=startTime;
				// only events with a real timestamp (beyond one day in ms) are bucketed over time
				if (time>DateUtil.DAY) {
					if (minStep>0) {
						// The return value is discarded; the call only makes sure the request's
						// reuse calendar exists before the time is aligned to the step.
						request.getOrCreateReuseCal();
						startTime	=DateUtil.getStartTimeByStep(startTime, minStep);
						// The end is one step after the aligned start, e.g. a start of 120000 with
						// minStep 60000 gives an end of 180000.
						endTime		=startTime+minStep;
						if (indexResult==null) {
							indexResult=new ShredderDataIndexResult();
						} else {
							// A new aligned start flushes the open bucket and starts a fresh one.
							if (indexResult.getStartTime()!=startTime) {
								indexResultsModel.addIndexOvertimeResult(indexResult, addToOvertime);
								indexResult=new ShredderDataIndexResult();
							}
						}
					} else {
						// Without a step, one bucket covers all timestamped events, and its start
						// and end widen to the earliest start and latest end.
						if (indexResult==null) {
							indexResult=new ShredderDataIndexResult();
						}
					}
					
					// A start of 0 means unset, so the first timestamped event always sets it.
					if (indexResult.getStartTime()==0 || startTime<indexResult.getStartTime()) {
						indexResult.setStartTime(startTime);
					}
					if (endTime>indexResult.getEndTime()) {
						indexResult.setEndTime(endTime);
					}
					if (minStep>0) {
						indexResult.setStep(minStep);
					}
					
					SearchResultRecord recResult=event.getRecResult();
					if (recResult!=null) {
						DataReference	dataReference	=recResult.getDataReference();
						// The start reference stays on the first referenced event, while the end
						// reference is overwritten so it ends up on the last one.
						if (indexResult.getStartRef()==null) {
							indexResult.setStartRef(dataReference);
						}
						indexResult.setEndRef(dataReference);
					}
					indexResult.setSearchTermFrequency(indexResult.getSearchTermFrequency()+1);
				} else {
					if (indexResult==null) {
						indexResult=new ShredderDataIndexResult();
					}
					indexResult.setSearchTermFrequency(indexResult.getSearchTermFrequency()+1);
				}
				
			}
			// The loop flushes only when the start changes, so the last open bucket is added here.
			if (indexResult!=null) {
				indexResultsModel.addIndexOvertimeResult(indexResult, addToOvertime);
			}
		}
	}

	
	/**
	 * Merges an incoming index result into the single accumulated one, or, when there is no model
	 * but there is a data reference, merges that reference. In both cases it first creates an
	 * empty accumulated result if none exists.
	 */
	@Override
	public ShredderQueryInfoHandlerMergeResponse merge(ShredderQueryInfoHandlerMergeRequest request)
			throws Exception {
		if (indexResultsModel==null) {
			indexResultsModel=new ShredderDataIndexResultsModel();
		}
		ShredderQueryInfoHandlerMergeResponse response=new ShredderQueryInfoHandlerMergeResponse(ShredderHandlerResponseType.SUCCESS);
		ShredderDataModel dataModel=request.getDataModel();
		if (dataModel instanceof ShredderDataIndexResultsModel) {
			ShredderDataIndexResultsModel indexModel=(ShredderDataIndexResultsModel)dataModel;
			ShredderDataIndexResult indexResult=indexModel.getIndexResult();
			if (indexResult!=null) {
				// Merging into a clone leaves the caller's result unchanged.
				indexResult=indexResult.deepClone();
				if (indexResultsModel.getIndexResult()==null) {
					ShredderDataIndexResult newIndexResult=new ShredderDataIndexResult();
					indexResultsModel.setIndexResult(newIndexResult);
				}
				if (indexResultsModel.getIndexResult()!=null ) {
					mergeIndexResults(request, indexResultsModel.getIndexResult() , indexResult);
				} else {
					indexResultsModel.setIndexResult(indexResult);
				}
			}
		} else if (dataModel==null && request.getDataRef()!=null) {
			if (indexResultsModel.getIndexResult()==null) {
				ShredderDataIndexResult newIndexResult=new ShredderDataIndexResult();
				indexResultsModel.setIndexResult(newIndexResult);
			}
			mergeILastIndexDataRefs(request, indexResultsModel.getIndexResult());
		}
		response.setDataModel(indexResultsModel);
		
		// Cleaning happens after the response was given this same model, so on the last merge the
		// caller receives the cleaned model.
		if (request.isLastMerge()) {
			indexResultsModel.clean();
		}
		return response;
	}
	
}
