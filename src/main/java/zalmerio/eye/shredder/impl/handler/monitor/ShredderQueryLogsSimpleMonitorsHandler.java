/*
 * Merges monitor models arriving from several log sources into one monitors model held inside the
 * base handler's logs model. Each incoming data ref is wrapped with its source log and inserted
 * into a shared queue in time order. The oldest entries are then removed from the head until the
 * queue fits the limit, and the counts are summed. Every merge also merges log info and adds its
 * own elapsed time to the reading info. init must run first so that monitorsInfo is available.
 */
package zalmerio.eye.shredder.impl.handler.monitor;

import java.util.LinkedList;
import java.util.ListIterator;

import zalmerio.eye.shredder.conf.query.monitor.ShredderQuerySimpleMonitorInfo;
import zalmerio.eye.shredder.impl.handler.ShredderHandlerResponseType;
import zalmerio.eye.shredder.impl.handler.common.ShredderSimpleDataRef;
import zalmerio.eye.shredder.impl.handler.common.ShredderSourceDataRef;
import zalmerio.eye.shredder.impl.handler.global.ShredderDataLogsModel;
import zalmerio.eye.shredder.impl.handler.global.ShredderQueryLogsHandler;
import zalmerio.eye.shredder.impl.handler.global.ShredderQueryLogsHandlerInitRequest;
import zalmerio.eye.shredder.impl.handler.global.ShredderQueryLogsHandlerMergeRequest;
import zalmerio.eye.shredder.impl.handler.global.ShredderQueryLogsHandlerMergeResponse;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;

public class ShredderQueryLogsSimpleMonitorsHandler extends ShredderQueryLogsHandler {

	protected ShredderQuerySimpleMonitorInfo monitorsInfo = null;
	
	@Override
	public void init(ShredderQueryLogsHandlerInitRequest request) {
		super.init(request);
		if(queryInfo instanceof ShredderQuerySimpleMonitorInfo) {
			monitorsInfo = (ShredderQuerySimpleMonitorInfo)queryInfo;
		}
	}

	@Override
	protected ShredderDataModel createHandlerModel() {
		return new ShredderDataMonitorsModel();
	}

	@Override
	public ShredderQueryLogsHandlerMergeResponse merge(ShredderQueryLogsHandlerMergeRequest request) throws Exception {
		
		long start = System.currentTimeMillis();
		
		ShredderDataLogsModel logsModel = getOrCreateLogsModel();
		ShredderDataMonitorsModel model = (ShredderDataMonitorsModel) logsModel.getLogsModel();
	
		ShredderQueryLogsHandlerMergeResponse response = new ShredderQueryLogsHandlerMergeResponse(ShredderHandlerResponseType.SUCCESS);
		
		
		
		// The queue is attached to the model the first time, so later merges keep extending the
		// same list.
		LinkedList<ShredderSimpleDataRef> newDataRefsQueue = model.getDataRefsQueue();
		if(newDataRefsQueue == null) {
			newDataRefsQueue = new LinkedList<ShredderSimpleDataRef>();
			model.setDataRefsQueue(newDataRefsQueue);
		}
		
		ShredderDataModel dataModel = request.getDataModel();
		if(dataModel instanceof ShredderDataMonitorsModel) {
			ShredderDataMonitorsModel monitorsModel = (ShredderDataMonitorsModel) dataModel;
			LinkedList<ShredderSimpleDataRef> dataRefsQueue = monitorsModel.getDataRefsQueue();
			if(dataRefsQueue != null && !dataRefsQueue.isEmpty()) {
				if(dataRefsQueue != null && !dataRefsQueue.isEmpty()) {		
					
					// A limit of -1 means a default of 100.
					int maxEventsToKeep = monitorsInfo.getMaxEventsToKeep();
					int maxDataRefs = maxEventsToKeep;
					if(maxEventsToKeep == -1) {
						maxEventsToKeep = 100;
						maxDataRefs = 100;
					}
					
					// The existing queue is walked once with a single iterator, so later incoming
					// refs are only placed at or after the spot of earlier ones. Each is inserted
					// before the first existing entry whose time is greater than its own, or at
					// the end if none is.
					ListIterator<ShredderSimpleDataRef> iter = newDataRefsQueue.listIterator();
					for(ShredderSimpleDataRef shredderSimpleDataRef : dataRefsQueue) {
						// Ordering uses the wrapper's time, and each ref is tagged with the log it
						// came from.
						ShredderSourceDataRef sourceRef = new ShredderSourceDataRef(request.getSourceLog(), shredderSimpleDataRef);
						while(iter.hasNext()) {
							// Only a strictly greater time stops the scan, so ties go after
							// existing equal entries. For example, with existing times 10, 20 and
							// 30, an incoming 20 lands between the existing 20 and 30.
							if(iter.next().getTime() > sourceRef.getTime()) {
								iter.previous();
								break;
							}
						}
						iter.add(sourceRef);
					}
									
					// Since the queue is kept in time order, removing from the head drops the
					// earliest entries. For example, with a limit of 100 and a size of 130, diff
					// is 30 and the first 30 refs are removed.
					int len = newDataRefsQueue.size();
					if(len > maxDataRefs) {
						int diff = len - maxDataRefs;
						iter = newDataRefsQueue.listIterator();
						for(int i = 0; i < diff && iter.hasNext(); i++) {
							iter.next();
							iter.remove();
						}					
					}
				}
			}
			// The count is summed even when the incoming model carried no refs.
			model.setCount(monitorsModel.getCount() + model.getCount());
		}
		
		// This runs for every request, whatever its model type.
		mergeLogInfo(request);

		response.setDataModel(logsModel);
		
		// The measured time covers the whole merge, including the log info merge.
		long diff = System.currentTimeMillis() - start;
		logsModel.getOrCreateReadingInfo().appendTotalReadingTime(diff);
				
		return response;
	}
}
