/*
 * Gathers monitor output for a simple monitor query into one monitors model owned by the handler.
 * handle feeds each batch of events into that model, keeping the newest events and their data
 * references up to a limit and counting every event seen. merge folds another monitors model's
 * refs and count into the same model, optionally keeping only refs inside a min/max reference
 * range. doFinal returns the accumulated model together with the configured repository key and
 * type. init must run first so that monitorsInfo is set.
 */
package zalmerio.eye.shredder.impl.handler.monitor;

import java.util.ArrayList;
import java.util.LinkedList;

import zalmerio.eye.data.log.store.StoreDataSourceComparator;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.shredder.conf.query.monitor.ShredderQuerySimpleMonitorInfo;
import zalmerio.eye.shredder.impl.handler.ShredderHandlerResponseType;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandler;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerExecuteRequest;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerExecuteResponse;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerFinalRequest;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerFinalResponse;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerInitRequest;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerMergeRequest;
import zalmerio.eye.shredder.impl.handler.ShredderQueryInfoHandlerMergeResponse;
import zalmerio.eye.shredder.impl.handler.common.ShredderSimpleDataRef;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataEventsModel;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;
import zalmerio.eye.shredder.impl.repository.LogShredderReaderQuery;

public class ShredderQueryInfoSimpleMonitorsHandler extends ShredderQueryInfoHandler {

	/**
	 * Set only by init, and only when the query info is a simple monitor info.
	 */
	protected ShredderQuerySimpleMonitorInfo monitorsInfo = null;

	/**
	 * Created by whichever of handle or merge runs first, then reused on every later call so
	 * results accumulate across batches.
	 */
	protected ShredderDataMonitorsModel model = null;

	@Override
	public void init(ShredderQueryInfoHandlerInitRequest request) {
		super.init(request);
		if(queryInfo instanceof ShredderQuerySimpleMonitorInfo) {
			monitorsInfo = (ShredderQuerySimpleMonitorInfo)queryInfo;
		}
	}	

	@Override
	public ShredderQueryInfoHandlerExecuteResponse handle(ShredderQueryInfoHandlerExecuteRequest request)
			throws Exception {

		// Without a simple monitor configuration there is nothing to collect.
		if (monitorsInfo == null) {
			return NO_RESULT_EXECUTE_RESPONSE;
		}

		if (model == null) {
			model = new ShredderDataMonitorsModel();
		}

		ShredderDataModel dataModel = request.getDataModel();
		if (dataModel instanceof ShredderDataEventsModel) {
			ShredderDataEventsModel eventsModel = (ShredderDataEventsModel) dataModel;
			 ArrayList<SearchDataModelRecordEvent> events = eventsModel.getEvents();
			if(events != null) {
				// A limit of -1 means a default of 100. Other values pass through as they are, and
				// the model's add methods treat zero or less as unbounded.
				int maxEventsToKeep = monitorsInfo.getMaxEventsToKeep();
				int maxDataRefs = maxEventsToKeep;
				if(maxEventsToKeep == -1) {
					maxEventsToKeep = 100;
					maxDataRefs = 100;
				}
				// Events without a record result add neither an event nor a ref. An event whose
				// record has no data reference is kept without a ref, so the two queues can differ
				// in length.
				for(SearchDataModelRecordEvent event : events) {
					SearchResultRecord recResult = event.getRecResult();
					if(recResult != null) {
						DataReference dataReference = recResult.getDataReference();
						if(dataReference != null) {
							// A missing record date is stored as time -1, and the reference is
							// stored in its string form.
							model.addDataRef(new ShredderSimpleDataRef(recResult.getRecordDate() == null ? -1 : recResult.getRecordDate().getTime() , dataReference.toString()), maxDataRefs);
						}
						model.addEvent(event, maxEventsToKeep);
					}
				}
				// The count grows by the whole batch size, including events skipped above.
				model.increaseCount(events.size());
			}
		}

		// Every call returns the same accumulating model object, so the caller sees the running
		// totals rather than this batch alone.
		ShredderQueryInfoHandlerExecuteResponse response = new ShredderQueryInfoHandlerExecuteResponse(ShredderHandlerResponseType.SUCCESS_AND_PROCEED);
		response.setDataModel(model);

		return response;
	}

	@Override
	public ShredderQueryInfoHandlerFinalResponse doFinal(ShredderQueryInfoHandlerFinalRequest request) throws Exception {
		ShredderQueryInfoHandlerFinalResponse response = new ShredderQueryInfoHandlerFinalResponse(ShredderHandlerResponseType.SUCCESS);
		// If neither handle nor merge ever ran, the final response carries no model and no
		// repository details.
		if(model != null) {
			response.setDataModel(model);
			response.setRepositoryKey(monitorsInfo.getDataRepositoryKey());
			response.setRepositoryType(monitorsInfo.getDataRepositoryType());
		}
		return response;
	}

	@Override
	public ShredderQueryInfoHandlerMergeResponse merge(ShredderQueryInfoHandlerMergeRequest request)
			throws Exception {

		if (model == null) {
			model = new ShredderDataMonitorsModel();
		}

		ShredderQueryInfoHandlerMergeResponse response = new ShredderQueryInfoHandlerMergeResponse(ShredderHandlerResponseType.SUCCESS);
		
		ShredderDataModel dataModel = request.getDataModel();
		if(dataModel instanceof ShredderDataMonitorsModel) {
			ShredderDataMonitorsModel monitorsModel = (ShredderDataMonitorsModel) dataModel;
			LinkedList<ShredderSimpleDataRef> dataRefsQueue = monitorsModel.getDataRefsQueue();
			// If the incoming model has no refs, only its count is merged below.
			if(dataRefsQueue != null && !dataRefsQueue.isEmpty()) {
				LinkedList<ShredderSimpleDataRef> currentDataRefsQueue = model.getDataRefsQueue();
				if(currentDataRefsQueue != null && !dataRefsQueue.isEmpty()) {
					// Range filtering applies only when the filter query gives at least one bound.
					if(request.getFilterQuery() != null && (request.getFilterQuery().getMinRef() != null || request.getFilterQuery().getMaxRef() != null)) {
						LogShredderReaderQuery filterQuery = request.getFilterQuery();
						StoreDataSourceComparator comp = new StoreDataSourceComparator();
						DataReference minRef = filterQuery.getMinRef() == null ? null : DataReference.createInstanceFromKey(filterQuery.getMinRef());
						DataReference maxRef = filterQuery.getMaxRef() == null ? null : DataReference.createInstanceFromKey(filterQuery.getMaxRef());
						LinkedList<ShredderSimpleDataRef> newDataRefsQueue = new LinkedList<ShredderSimpleDataRef>();
						for(ShredderSimpleDataRef shredderDF : dataRefsQueue) {
							DataReference ref = DataReference.createInstanceFromKey(shredderDF.getRef());
							// Refs that sort before minRef are dropped; a ref equal to the bound
							// is kept.
							if(minRef != null) {
								int compare = comp.compare(minRef, ref);
								if(compare > 0) {
									continue;
								}
							}
							// Refs that sort after maxRef are dropped, so the surviving refs
							// satisfy minRef <= ref <= maxRef under the store comparator.
							if(maxRef != null) {
								int compare = comp.compare(maxRef, ref);
								if(compare < 0) {
									continue;
								}
							}
							newDataRefsQueue.add(shredderDF);
						}
						dataRefsQueue = newDataRefsQueue;
					}
							
					LinkedList<ShredderSimpleDataRef> newDataRefsQueue = new LinkedList<ShredderSimpleDataRef>();
					
					// Uses the same -1 default of 100 as handle.
					int maxEventsToKeep = monitorsInfo.getMaxEventsToKeep();
					int maxDataRefs = maxEventsToKeep;
					if(maxEventsToKeep == -1) {
						maxEventsToKeep = 100;
						maxDataRefs = 100;
					}
					
					// If the incoming refs fit under the limit, the free room is filled with the
					// newest entries of the current queue, followed by all incoming refs. For
					// example, with a limit of 100, 30 incoming and 90 current: diff is 70, so
					// current entries 20 to 89 are kept, then the 30 incoming refs, making 100. If
					// the incoming refs alone reach the limit, they replace the current queue
					// untrimmed. The lists are joined end to end, not sorted by time.
					int len = dataRefsQueue.size();
					if(len < maxDataRefs) {
						int currLen = currentDataRefsQueue.size();
						int diff = maxDataRefs - len;
						if(currLen > diff) {
							// subList is only a view, but addAll copies its elements, so the new
							// queue does not depend on the old list.
							newDataRefsQueue.addAll(currentDataRefsQueue.subList(currLen - diff, currLen));
						}
						else {
							newDataRefsQueue.addAll(currentDataRefsQueue);
						}
						newDataRefsQueue.addAll(dataRefsQueue);
					}
					else {
						newDataRefsQueue.addAll(dataRefsQueue);
					}
					
					model.setDataRefsQueue(newDataRefsQueue);
				}
				else {
					// With no queue of its own yet, the model takes over the incoming list object
					// itself, without range filtering or trimming.
					model.setDataRefsQueue(dataRefsQueue);
				}
			}
			// Counts are summed whenever the incoming model is a monitors model, even when it
			// brought no refs.
			model.setCount(monitorsModel.getCount() + model.getCount());
		}
		
		response.setDataModel(model);
		
		return response;
	}
}
