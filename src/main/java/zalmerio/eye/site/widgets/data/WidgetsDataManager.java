/*
 * Routes widget data requests to a handler chosen per request and coordinates concurrent requests
 * that share a register id through a map of wrappers, locked on the map for registration,
 * unregistration and stop. getWidgetData builds the handler request and asks
 * registerWidgetDataHandler whether to run, join an identical running execution, or do neither.
 * Its finally block removes the wrapper only if it is still the registered one. Construction
 * builds a user-gadget cache, a UserWidgetsDataCache and a system-gadget cache, and static helpers
 * turn configured retention settings into deletion timestamps for PDF, CSV and Excel exports.
 */
package zalmerio.eye.site.widgets.data;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerListener;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerProcessingStatus;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHanlderResponseReadyEvent;
import zalmerio.eye.site.widgets.data.handler.search.SearchResultChartWidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.search.SearchResultOverTimeWidgetDataHandler;
import zalmerio.eye.site.widgets.data.ui.WidgetDataResponse;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.util.DateUtil;

public class WidgetsDataManager {
	
	public static final String GADGETS_DRECTORY = "platform/gadgets";
	public static final String GADGETS_PATH = Configuration.ZALMERIO_ROOT_PATH + GADGETS_DRECTORY;
	public static final String GADGETS_DATA_PATH = GADGETS_PATH + "/data";
	/**
	 * Ends with a slash so an export file name can be appended directly; the system export path
	 * below follows the same rule.
	 */
	public static final String GADGETS_EXPORT_PATH = GADGETS_PATH + "/export/";
	public static final String GADGETS_EXPORT_PATH_DEFAULT = "[GADGETS_EXPORT_PATH_DEFAULT]";
	
	public static final String GADGETS_DRECTORY_SYSTEM = "platform/systemGadgets";
	public static final String GADGETS_PATH_SYSTEM = Configuration.ZALMERIO_ROOT_PATH + GADGETS_DRECTORY_SYSTEM;
	public static final String GADGETS_DATA_PATH_SYSTEM = GADGETS_PATH_SYSTEM + "/data";
	public static final String GADGETS_EXPORT_PATH_SYSTEM = GADGETS_PATH_SYSTEM+ "/export/";
	

	private WidgetsDataCache widgetsDataCache = null;
	private UserWidgetsDataCache userWidgetsDataCache = null;
	private WidgetsDataCache systemWidgetsDataCache = null;

	
	protected static Logger log = Logger.getLogger(WidgetsDataManager.class);
	/**
	 * Maps a register id to the wrapper of the handler currently allowed to run for it; replaced
	 * when a newer request forces a run, removed by the owner when it finishes.
	 */
	protected HashMap widgetDataHandlers = new HashMap();
	
	public WidgetsDataManager(WidgetsView[] dashboards) {
		init(dashboards);
	}
	
	/**
	 * The first cache takes user gadgets only with its default paths; the second takes system
	 * gadgets only and is pointed at the system gadget, data and export paths.
	 */
	protected void init(WidgetsView[] dashboards) {
		
		WidgetsDataCache.WidgetsDataCacheInitRequest initRequest = new WidgetsDataCache.WidgetsDataCacheInitRequest();
		initRequest.setDashboards(dashboards);
		initRequest.setIncludeUserGadget(true);
		initRequest.setIncludeSystemGadget(false);

		widgetsDataCache = new WidgetsDataCache(initRequest);
		userWidgetsDataCache = new UserWidgetsDataCache();
		
		initRequest = new WidgetsDataCache.WidgetsDataCacheInitRequest();
		initRequest.setDashboards(dashboards);
		initRequest.setIncludeUserGadget(false);
		initRequest.setIncludeSystemGadget(true);
		initRequest.setGadgetsPath(GADGETS_PATH_SYSTEM);
		initRequest.setGadgetsDataPath(GADGETS_DATA_PATH_SYSTEM);
		initRequest.setGadgetsExportPath(GADGETS_EXPORT_PATH_SYSTEM);

		systemWidgetsDataCache = new WidgetsDataCache(initRequest);
		
	}
	
	
	/**
	 * Returns null for a null request, for a request with no matching handler, or when
	 * registration decides neither to run nor to join a running execution.
	 */
	public WidgetDataResponse getWidgetData(WidgetDataRequest request) {
		
        if (request == null)
			return null;

        WidgetDataResponse widgetDataResponse = null;
        
	    WidgetDataHandler widgetDataHandler = WidgetDataHandler.getWidgetDataHandler(request);
	    if (widgetDataHandler != null) {
	    	
	    	WidgetDataHandlerRequest widgetDataHandlerRequest = widgetDataHandler.createWidgetDataHandlerRequest(request);
	    	if (widgetDataHandlerRequest != null) {
	    		widgetDataHandlerRequest.setOffline(request.isOffline());
	    		widgetDataHandlerRequest.setUi(request.isUi());
	    		widgetDataHandlerRequest.setAllowZoom(request.isAllowZoom());
	    		widgetDataHandlerRequest.setAllowItemClick(request.isAllowZoom());
	    		if (request.getUserDataFilter() != null)
	    			widgetDataHandlerRequest.setUserFilterKey(request.getUserDataFilter().getKey());
	    		widgetDataHandlerRequest.setZalmerioDataSources(request.getZalmerioDataSources());
	    	}
	    	
	    	// Pairing the handler with its request lets a later request under the same register id
	    	// compare request keys against this one and attach to it as a listener.
	    	WidgetDataHandlerWrapper wrapper = new WidgetDataHandlerWrapper(widgetDataHandler, widgetDataHandlerRequest);
	    	String gadgetId = request.getRegisterId();
	    	
	    		// this try is only to remove pending hanler from registry
	    	try {
	    		int action = registerWidgetDataHandler(wrapper, request, widgetDataHandlerRequest);
	    		// 4: run this handler (no other handler, or the previous one was replaced)
		    	if (action == WidgetDataRequest.FORCE_RUN) {	
		    		
		    		// this will block request until response is got //
		    		widgetDataResponse = widgetDataHandler.getWidgetData(request);
		    		
		    		// The order-by is read from the handler after it has produced the response.
		    		if (widgetDataResponse != null) {
		    			widgetDataResponse.setOrderByJSON(widgetDataHandler.getOrderBy());
		    		}
		    		
		    		// Without a register id the wrapper was never put in the map, so no other
		    		// request could have joined it and there is nothing to unregister or inform.
		    		if ((gadgetId != null) && (gadgetId.length() > 0)) {
		    			// we do not need the history any more
		    			unregisterWidgetDataHandler(request.getRegisterId(), wrapper);
		    			
		    			// may be there are more clients waiting for this request results
		    			wrapper.informListeners(widgetDataResponse);
		    		}
		    		
		    	} else if (action == 1) {
		        	// 1: an identical request is already running, wait for its response
		        	widgetDataResponse = widgetDataHandler.waitForResponse();
		    	}
	         } 
	    	finally {
	    		// Runs even when the handler throws; the unregister is identity-checked, so
	    		// repeating it after the earlier call is harmless, and dispose drops the
	    		// references to any joined handlers.
	    		try {
	    			unregisterWidgetDataHandler(request.getRegisterId(), wrapper);
	    			wrapper.dispose();
	    		} catch (Exception e) {
	    			log.error("Failed to dispose widget data wrapper", e);
	    		}
	         }

	        // search result charts do not allow decimal values on the Y-Axis
			if ((widgetDataResponse != null) &&
					((widgetDataHandler instanceof SearchResultOverTimeWidgetDataHandler) || (widgetDataHandler instanceof SearchResultChartWidgetDataHandler))) {
				
				widgetDataResponse.setyAxisAllowDecimals(false);
				
			}			
			
			// Item clicks are turned off whenever zoom is disallowed, overriding whatever the
			// handler set on the response.
			if (widgetDataResponse != null && !request.isAllowZoom())
				widgetDataResponse.setAllowItemClick(false);
			
	    }
	    else
	    	log.error("Cannot find widget data handler for gadget type " + request.getGadgetType());

	    return widgetDataResponse;
	}
	
	protected int registerWidgetDataHandler(WidgetDataHandlerWrapper wrapper, WidgetDataRequest request, WidgetDataHandlerRequest widgetDataHandlerRequest) {

		// The request's own action is returned unchanged when the register id is null or empty, or
		// when the id is taken and the action is neither 0 nor FORCE_RUN.
		int action = request.getActionByConcurrentExecutions();
    	String registerId = request.getRegisterId();
    	if ((registerId != null) && (registerId.length() > 0)) {
    		
    		WidgetDataHandlerWrapper currentHandlerWrapper = null;
    		WidgetDataHandler currentHandler = null;
    		synchronized (widgetDataHandlers) {
    			currentHandlerWrapper = (WidgetDataHandlerWrapper) widgetDataHandlers.get(registerId);

	    		// The first request for an id becomes the registered runner and always runs.
	    		if (currentHandlerWrapper == null) {
	    			widgetDataHandlers.put(registerId, wrapper);
	    			action = WidgetDataRequest.FORCE_RUN;
	    			return action;
	    		} else {
	    			currentHandler = currentHandlerWrapper.handler;
	    			WidgetDataHandlerRequest currentRequest = currentHandlerWrapper.request;
	    			// 0: join the running execution if it has the same request key
	    			if (action == 0) {
	    				String requestKey = widgetDataHandlerRequest != null ? widgetDataHandlerRequest.getKey() : null;
    	    			String currentExecutionRequestKey = currentRequest != null ? currentRequest.getKey() : null;
    	    			// If either key is null the new request runs instead of joining, so
    	    			// keyless requests never share a result.
    	    			if ((requestKey != null) && (currentExecutionRequestKey != null)) {
    	    				if (requestKey.equals(currentExecutionRequestKey)) {
    	    					action = 1;
    	    					// The new request's handler is added to the running wrapper, so
    	    					// that wrapper's informListeners hands it the response;
    	    					// getWidgetData then blocks in waitForResponse.
    	    					currentHandlerWrapper.addListener(wrapper.handler);
    	    				}
    	    				else
    	    					action = WidgetDataRequest.FORCE_RUN;
    	    			}
    	    			else
    	    				action = WidgetDataRequest.FORCE_RUN;
	    			}
	    			
	    			if (action == WidgetDataRequest.FORCE_RUN) {
	    				// The new wrapper takes over the id only when the old one holds a handler;
	    				// otherwise the old entry stays and the new request still runs.
	    				if (currentHandler != null) {
	    					widgetDataHandlers.put(registerId, wrapper);
	    				}
	    			}
    			}
    		} // end of synchronized
    		
    		// The cancel happens outside the lock; the replaced runner's later unregister then
    		// leaves the map alone because the registered wrapper is no longer its own.
    		if (action == WidgetDataRequest.FORCE_RUN) {
	    		if (currentHandler != null) {
		    		currentHandler.cancel();
	    		}
    		}
    	}
    	
		return action;
	}
	
	/**
	 * Removes by identity, not by id alone: if request A registers, B replaces it, and A then
	 * finishes, the map still holds B, so A's call removes nothing. Returns true in every case.
	 */
	protected boolean unregisterWidgetDataHandler(String gadgetId, WidgetDataHandlerWrapper wrapper) {
		

		synchronized (widgetDataHandlers) {
			WidgetDataHandlerWrapper currentWrapper = (WidgetDataHandlerWrapper) widgetDataHandlers.get(gadgetId);
			if (currentWrapper == wrapper) {
				widgetDataHandlers.remove(gadgetId);
			}
		} // end of synchronized
		
		return true;
	}
	
	/**
	 * Cancels the registered handler but leaves its entry; the owning getWidgetData call removes
	 * it in its finally block. Returns true even when nothing is registered.
	 */
	public boolean stopWidgetDataHandler(String gadgetId) {
		
		synchronized (widgetDataHandlers) {
			WidgetDataHandlerWrapper currentWrapper = (WidgetDataHandlerWrapper) widgetDataHandlers.get(gadgetId);
			if (currentWrapper != null) {
				currentWrapper.stop();
			}
		} // end of synchronized
		
		return true;
	}
	
	public WidgetsDataCache getWidgetsDataCache() {
		return widgetsDataCache;
	}
	
	public UserWidgetsDataCache getUserWidgetsDataCache() {
		return userWidgetsDataCache;
	}
	
	public WidgetsDataCache getSystemWidgetsDataCache() {
		return systemWidgetsDataCache;
	}
	
	public static String getExportToPDFDeletionInterval() {
		return Configuration.getInstance().getPropertiesManager().getProperty("widgets.pdf.defaultEexportToPDFDeletionInterval", "1");
	}
	
	public static int getExportToPDFDeletionIntervalUnit() {
		
		return Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widgets.pdf.defaultEexportToPDFDeletionIntervalUnit", 7);
	}
	
	/**
	 * Combines the configured interval, default "1", and unit, default 7; the interval stays a
	 * string and both are handed unchanged to DateUtil.getTimestampFromNow.
	 */
	public static long getExportToPDFDeletionTimestamp() {
		String defaultExportToPDFDeletionInterval = getExportToPDFDeletionInterval();
		int defaultExportToPDFDeletionIntervalUnit = getExportToPDFDeletionIntervalUnit();	
		return getExportToPDFDeletionTimestamp(defaultExportToPDFDeletionInterval, defaultExportToPDFDeletionIntervalUnit);
	}
	
	public static long getExportToPDFDeletionTimestamp(String defaultExportToPDFDeletionInterval, int defaultExportToPDFDeletionIntervalUnit) {
		return DateUtil.getTimestampFromNow(defaultExportToPDFDeletionInterval, defaultExportToPDFDeletionIntervalUnit);
	}
	
	public static String getExportToCSVDeletionInterval() {
		return Configuration.getInstance().getPropertiesManager().getProperty("widgets.csv.defaultEexportToCSVDeletionInterval", "1");
	}
	
	public static int getExportToCSVDeletionIntervalUnit() {
		
		return Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widgets.csv.defaultEexportToCSVDeletionIntervalUnit", 7);
	}
	
	/**
	 * Same scheme as the PDF helpers, with the CSV property keys and the same defaults.
	 */
	public static long getExportToCSVDeletionTimestamp() {
		String defaultExportToCSVDeletionInterval = getExportToCSVDeletionInterval();
		int defaultExportToCSVDeletionIntervalUnit = getExportToCSVDeletionIntervalUnit();	
		return getExportToCSVDeletionTimestamp(defaultExportToCSVDeletionInterval, defaultExportToCSVDeletionIntervalUnit);
	}
	
	public static long getExportToCSVDeletionTimestamp(String defaultExportToCSVDeletionInterval, int defaultExportToCSVDeletionIntervalUnit) {
		return DateUtil.getTimestampFromNow(defaultExportToCSVDeletionInterval, defaultExportToCSVDeletionIntervalUnit);
	}
	
	public static String getExportToExcelDeletionInterval() {
		return Configuration.getInstance().getPropertiesManager().getProperty("widgets.excel.defaultEexportToExcelDeletionInterval", "1");
	}
	
	public static int getExportToExcelDeletionIntervalUnit() {
		
		return Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widgets.excel.defaultEexportToExcelDeletionIntervalUnit", 7);
	}
	
	/**
	 * Same scheme as the PDF helpers, with the Excel property keys and the same defaults.
	 */
	public static long getExportToExcelDeletionTimestamp() {
		String defaultExportToExcelDeletionInterval = getExportToExcelDeletionInterval();
		int defaultExportToExcelDeletionIntervalUnit = getExportToExcelDeletionIntervalUnit();	
		return getExportToExcelDeletionTimestamp(defaultExportToExcelDeletionInterval, defaultExportToExcelDeletionIntervalUnit);
	}
	
	public static long getExportToExcelDeletionTimestamp(String defaultExportToExcelDeletionInterval, int defaultExportToExcelDeletionIntervalUnit) {
		return DateUtil.getTimestampFromNow(defaultExportToExcelDeletionInterval, defaultExportToExcelDeletionIntervalUnit);
	}
	
	/**
	 * Holds a running handler, its request for key comparison, and the handlers of requests that
	 * joined it.
	 */
	static class WidgetDataHandlerWrapper {
		
		WidgetDataHandler handler;
		WidgetDataHandlerRequest request;
		protected List listeners = new LinkedList();
		
		public WidgetDataHandlerWrapper(WidgetDataHandler handler, WidgetDataHandlerRequest request) {
			this.handler = handler;
			this.request = request;
		}
		
		protected void addListener(WidgetDataHandler handler) {
			synchronized (listeners) {
				listeners.add(handler);
			}
		}
		
		/**
		 * Sends nothing for a null response or an empty list; otherwise one event is shared by all
		 * listeners, and each stored handler is cast to WidgetDataHandlerListener and notified in
		 * the order it joined.
		 */
		public void informListeners(WidgetDataResponse response) {
			
			if (response != null) {
				if (listeners != null && listeners.size() > 0) {
					WidgetDataHanlderResponseReadyEvent event = new WidgetDataHanlderResponseReadyEvent(response);
					WidgetDataHandlerListener listener = null;
					for (int i = 0; i < listeners.size(); ++i) {
						listener = (WidgetDataHandlerListener) listeners.get(i);						
						listener.responseReady(event);
					}
				}
			}
		}
		
		public void dispose() {
			if (listeners != null) {
				if (listeners.size() > 0)
					listeners.clear();
			}
		}
		
		public void stop() {
			if (handler != null)
				handler.cancel();
		}
	}
	
	/**
	 * Reads the map without locking it, and asks for the running handler by the registered
	 * request's key rather than using wrapper.handler; null when no wrapper, handler or running
	 * handler is found.
	 */
	public WidgetDataHandlerProcessingStatus getWidgetDataHandlerProcessingStatus(String registerId) {
		
		WidgetDataHandlerWrapper wrapper = (WidgetDataHandlerWrapper) widgetDataHandlers.get(registerId);
		if (wrapper != null) {
			if (wrapper.handler != null) {


				WidgetDataHandler runningHandler = WidgetDataHandler.getRunningHandler(wrapper.request.getKey(), false);
				if (runningHandler != null) {
					return runningHandler.getProcessingStatus();
				}
				
			}
		}
		
		return null;
	}
}
