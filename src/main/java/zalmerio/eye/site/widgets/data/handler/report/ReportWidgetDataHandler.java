/*
 * Serves saved report results as widget data. It turns a widget request that carries a report id
 * and an encoded case id into a handler request. From the report's last run it then builds a pie
 * chart, over-time chart or table result, or an error result with a "<br>"-separated list of
 * reasons. The inner ReportCaseWrapper splits the encoded case id and is stored as extension data
 * on the handler request, so the later steps that build UI data, links and the response type all
 * read the same parsed values. The viewer id used in the result link is only recorded on the
 * wrapper after createWidgetUIData finds a case result.
 */
package zalmerio.eye.site.widgets.data.handler.report;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.agg.result.AggReportHelper;
import zalmerio.eye.reports.agg.result.AggReportRuntime;
import zalmerio.eye.reports.agg.result.FunctionResult;
import zalmerio.eye.reports.agg.result.view.AggCaseResultViewer;
import zalmerio.eye.reports.agg.result.view.AggCaseTableModel;
import zalmerio.eye.reports.agg.result.view.AggReportViewer;
import zalmerio.eye.reports.agg.result.view.AggResultViewerGraph;
import zalmerio.eye.reports.agg.result.view.AggResultViewerTable;
import zalmerio.eye.reports.agg.result.view.FunctionsAggReportViewer;
import zalmerio.eye.reports.ui.model.result.UIReportDataResult;
import zalmerio.eye.reports.ui.model.result.UIReportOverTimeChartDataResult;
import zalmerio.eye.reports.ui.model.result.UIReportPieChartDataResult;
import zalmerio.eye.reports.ui.model.result.UIReportTableDataResult;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChart;
import zalmerio.eye.site.ui.charts.view.data.PieChartDataSet;
import zalmerio.eye.site.ui.charts.view.types.PieChart;
import zalmerio.eye.site.ui.charts.view.types.XYChart;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;

public class ReportWidgetDataHandler extends WidgetDataHandler{
	
	/**
	 * Layout of the encoded case id that ReportCaseWrapper parses: case type, this marker,
	 * response type, RESPONSE_TYPE_SEPARATOR, then the real case id. For example,
	 * "x#xplg_case_type#table#xplg_response_type#42" gives case type "x", response type "table"
	 * and case id "42".
	 */
	public static final String CASE_TYPE_SEPARATOR = "#xplg_case_type#";
	public static final String RESPONSE_TYPE_SEPARATOR = "#xplg_response_type#";
	/**
	 * Used only for "logFunctionAgg" cases, where the decoded case id may end with a function key.
	 * For example, "c1#xplg_function_key#f7" is split into case "c1" and function "f7".
	 */
	public static final String FUNCTION_KEY_SEPARATOR = "#xplg_function_key#";

	/**
	 * Response type values as they appear inside the encoded case id; getWidgetDataResponseType
	 * maps them to the base class's response codes.
	 */
	public static final String REPORT_GADGET_PIE_CHART = "pieChart";
	public static final String REPORT_GADGET_OVER_TIME_GRAPH = "overTimeGraph";
	public static final String REPORT_GADGET_TABLE = "table";
	
	
	public static final String PARAM_XPLG_REPORT_ID = "xplg_reportId";
	public static final String PARAM_XPLG_CASE_ID = "xplg_caseId";
	
	/**
	 * Extension data key under which the ReportCaseWrapper is stored here and read back by
	 * createWidgetUIData, populateResultLinks and getWidgetDataResponseType.
	 */
	public static final String REPORT_CASE_WRAPPER_KEY = "caseWrapper";
	
	/**
	 * Returns null when either the report id or the case id parameter is missing or empty, so a
	 * widget lacking either gets no handler request; caching is turned off for every request built
	 * here.
	 */
	@Override
	public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest) {
		WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);
		
		widgetDataHandlerRequest.setUseCache(false);
		
		updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);
		
		String xplgReportId = widgetDataRequest.getParam(PARAM_XPLG_REPORT_ID);
		
		if (xplgReportId == null || xplgReportId.length() == 0){
			return null;
		}
		
		// The report id is copied into the handler request parameters because getDataLogs reads it
		// from there, not from the wrapper.
		widgetDataHandlerRequest.addParam(PARAM_XPLG_REPORT_ID, xplgReportId, true);
		
		String xplgCaseId = widgetDataRequest.getParam(PARAM_XPLG_CASE_ID);
		
		if (xplgCaseId == null || xplgCaseId.length() == 0){
			return null;
		}
		
		widgetDataHandlerRequest.addParam(PARAM_XPLG_CASE_ID, xplgCaseId, true);
		
		// The wrapper keeps the raw encoded case id; its getters parse it on each call.
		ReportCaseWrapper wrapper = new ReportCaseWrapper();
		wrapper.reportId = xplgReportId;
		wrapper.caseId = xplgCaseId;
		
		widgetDataHandlerRequest.addExtData(REPORT_CASE_WRAPPER_KEY, wrapper);
		
		// This time filter comes from the widget request; createWidgetUIData may later replace it
		// with the time range of the report run.
		updateTimeFilter(widgetDataRequest, widgetDataHandlerRequest);
		
		return widgetDataHandlerRequest;
	}

	/**
	 * Returns null when no wrapper was stored. Otherwise it checks in order that the report exists
	 * and that its last runtime is an aggregate runtime, producing a distinct error result for
	 * each failed check.
	 */
	@Override
	protected UIDataResult createWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		
		UIReportDataResult dataResult = null;
		
		ReportCaseWrapper wrapper = (ReportCaseWrapper)widgetDataHandlerRequest.getExtData(REPORT_CASE_WRAPPER_KEY);
		
		if (wrapper != null){
			
			String reportId = wrapper.reportId;
			String caseType = wrapper.getCaseType();
			String caseId = wrapper.getCaseId();
			String responseType = wrapper.getResponseType();
			
			ReportsManager reportMgr = ReportsManager.getInstance();
			
			Report report = reportMgr.getReportById(reportId);
	
			if (report != null){
				ReportRuntime reportRuntime = report.getLastReportRuntime();
				
				// Any other runtime type falls through to the "Selected report does not have
				// results" error.
				if (reportRuntime != null && reportRuntime instanceof AggReportRuntime){
					AggReportViewer viewer = new AggReportViewer();
					viewer.setReport(report);
					viewer.setReportRuntime((AggReportRuntime)reportRuntime);
					viewer.setBaseDirectory(widgetDataHandlerRequest.getBaseDirectory());
					viewer.setUserContext(widgetDataHandlerRequest.getUserContext());
					// The viewer gets its report, runtime, base directory and user context before
					// init, and init runs before any getReportResult lookup.
					viewer.init();
					
					AggCaseResultViewer result = null;
					
					if (caseType.equals("logFunctionAgg")){
						String tmpCaseId = caseId;
						// If the separator is absent the function id stays empty, and the check
						// below then takes the error branch even when a case result exists.
						String tmpFunctionId = "";
						
						int index = tmpCaseId.indexOf(FUNCTION_KEY_SEPARATOR);
						if (index != -1){
							tmpCaseId = caseId.substring(0, index);
							tmpFunctionId = caseId.substring(index + FUNCTION_KEY_SEPARATOR.length());
						}
						
						result = viewer.getReportResult(caseType, tmpCaseId);
						
						if (result != null && tmpFunctionId.length() > 0){
							result.setSaveImage(false);
							wrapper.viewerId = result.getId();
							// removeOther is called with the chosen function before init, so init
							// runs on a viewer from which the other functions have been removed.
							FunctionsAggReportViewer functionViewer = (FunctionsAggReportViewer)result;
							functionViewer.removeOther(tmpFunctionId);
							
							functionViewer.init();
							
							FunctionResult functionResult = functionViewer.getFunctionResult(tmpFunctionId);
							
							// Function cases handle only over-time and table responses; a pie
							// chart request, or a missing function result, leaves dataResult null
							// with no error.
							if (functionResult != null){
								// The over-time chart is searched among the graphs of the whole
								// case viewer, while the table comes from the function-specific
								// table viewer.
								if (responseType.equals(REPORT_GADGET_OVER_TIME_GRAPH)){
									dataResult = createReportOverTimeChartUIData(result);
									
									if (dataResult != null){
										// The result is stamped with the run's running time and
										// marked as not needing a timestamp update; each
										// successful branch below does the same.
										dataResult.setResultTimestamp(reportRuntime.getRunningTime());
										dataResult.setNeedToUpdateResultTimestamp(false);
									}
								}
								else if (responseType.equals(REPORT_GADGET_TABLE)){
									AggResultViewerTable viewerTable = functionViewer.getTableFunctionViewer(functionResult);
									
									if (viewerTable != null){
										dataResult = createReportTableUIData(viewerTable.getTableModel());
										
										if (dataResult != null){
											dataResult.setResultTimestamp(reportRuntime.getRunningTime());
											dataResult.setNeedToUpdateResultTimestamp(false);
										}
									}
								}
							}
							
						}
						else {
							dataResult = new UIReportDataResult();
							dataResult.setErrorTitle("[Report Result Error]");
							dataResult.setErrorMessage("Selected report case does not have results");
							
							StringBuffer buffer = new StringBuffer();
							buffer.append("<br>Possible reasons:");
							
							buffer.append("<br>Report case was never generated");
							buffer.append("<br>Report case was deleted");
							buffer.append("<br>Permissions problem");
							
							dataResult.setErrorQuery(buffer.toString());
						}
						
					}
					else{
						// Other case types pass the decoded case id to the lookup unchanged.
						result = viewer.getReportResult(caseType, caseId);
						
						if (result != null){
							result.setSaveImage(false);
							wrapper.viewerId = result.getId();
							result.init();
							
							// A response type other than the three known values leaves dataResult
							// null without setting an error.
							if (responseType.equals(REPORT_GADGET_PIE_CHART)){
								dataResult = createReportPieChartUIData(result);
								
								if (dataResult != null){
									dataResult.setResultTimestamp(reportRuntime.getRunningTime());
									dataResult.setNeedToUpdateResultTimestamp(false);
								}
							}
							else if (responseType.equals(REPORT_GADGET_OVER_TIME_GRAPH)){
								dataResult = createReportOverTimeChartUIData(result);
								
								if (dataResult != null){
									dataResult.setResultTimestamp(reportRuntime.getRunningTime());
									dataResult.setNeedToUpdateResultTimestamp(false);
								}
							}
							else if (responseType.equals(REPORT_GADGET_TABLE)){
								dataResult = createReportTableUIData(result);
								
								if (dataResult != null){
									dataResult.setResultTimestamp(reportRuntime.getRunningTime());
									dataResult.setNeedToUpdateResultTimestamp(false);
								}
							}
						}
						else {
							dataResult = new UIReportDataResult();
							dataResult.setErrorTitle("[Report Result Error]");
							dataResult.setErrorMessage("Selected report case does not have results");
							
							StringBuffer buffer = new StringBuffer();
							buffer.append("<br>Possible reasons:");
							
							buffer.append("<br>Report case was never generated");
							buffer.append("<br>Report case was deleted");
							buffer.append("<br>Permissions problem");
							
							dataResult.setErrorQuery(buffer.toString());
						}
					}
					
					// Times of zero or less count as unset, so a filter is built only when at
					// least one bound is positive; for example, start 1000 and end 0 gives a
					// filter with only a minimum date. This runs whether or not a case result was
					// found, and it replaces the request's time filter.
					long startTime = reportRuntime.getStartTime();
					long endTime = reportRuntime.getEndTime();
					
					if (startTime > 0 || endTime > 0){
						DateFilter df = new DateFilter();
						
						if (startTime > 0){
							df.setMinDate(new Date(startTime));
						}
						
						if (endTime > 0){
							df.setMaxDate(new Date(endTime));
						}
						
						df.updateMinTime();
						
						widgetDataHandlerRequest.setTimeFilter(df);
					}
				}
				else {
					dataResult = new UIReportDataResult();
					dataResult.setErrorTitle("[Report Result Error]");
					dataResult.setErrorMessage("Selected report does not have results");
					
					StringBuffer buffer = new StringBuffer();
					buffer.append("<br>Possible reasons:");
					
					buffer.append("<br>Report was never generated");
					buffer.append("<br>Permissions problem");
					
					dataResult.setErrorQuery(buffer.toString());
				}
			}
			else {
				dataResult = new UIReportDataResult();
				dataResult.setErrorTitle("[Sources Error]");
				dataResult.setErrorMessage("Selected report was not found");
				
				StringBuffer buffer = new StringBuffer();
				buffer.append("<br>Possible reasons:");
				buffer.append("<br>Report does not exist");
				buffer.append("<br>Permissions problem");
				dataResult.setErrorQuery(buffer.toString());
			}
		}
		
		return dataResult;
	}
	
	/**
	 * Links are switched off on the viewer before its table model is read, and only the first
	 * table viewer is used; null comes back when there are no table viewers.
	 */
	protected UIReportTableDataResult createReportTableUIData(AggCaseResultViewer result){
		result.setIncludeLinksInTableModel(false);
		AggResultViewerTable[] tableViewers = result.getTableViewer();
		
		if (tableViewers != null && tableViewers.length > 0){
			AggCaseTableModel tableModel = tableViewers[0].getTableModel();
			
			return createReportTableUIData(tableModel);
		}
		
		return null;
	}
	
	/**
	 * A null table model gives a null result rather than an empty table.
	 */
	protected UIReportTableDataResult createReportTableUIData(AggCaseTableModel tableModel){
		if (tableModel != null){
			UIReportTableDataResult dataResult = new UIReportTableDataResult();
			dataResult.setTableModel(tableModel);
			
			return dataResult;
		}

		return null;

	}
	
	/**
	 * Scans the graphs in order and converts the first one whose chart info is a PieChartInfo
	 * holding a PieChart; returns null if none matches.
	 */
	protected UIReportPieChartDataResult createReportPieChartUIData(AggCaseResultViewer result){
		AggResultViewerGraph[] graphs = result.getGraphsResults();
		AggResultViewerGraph graph = null;
		Object chartInfo = null;
		ZalmeRioChart chart = null;
		
		for (int i = 0; i<graphs.length; i++){
			graph = graphs[i];
			chartInfo = graph.getChartInfo();
					
			if (chartInfo != null && chartInfo instanceof AggReportHelper.PieChartInfo){
				chart = ((AggReportHelper.PieChartInfo)chartInfo).getChart();
					
				if (chart != null && chart instanceof PieChart){
					return createReportPieChartUIData((PieChart)chart);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Only the first data set supplies the pie categories; a chart with no data sets still yields
	 * a result, just without categories.
	 */
	protected UIReportPieChartDataResult createReportPieChartUIData(PieChart chart){
		
		if (chart != null){
			UIReportPieChartDataResult dataResult = new UIReportPieChartDataResult();
			List dataSets = chart.getDataSets();
			
			if (dataSets != null && dataSets.size() > 0){
				PieChartDataSet dataSet = (PieChartDataSet)dataSets.get(0);
				
				dataResult.setPieCategories(dataSet.getDataset());
			}
			
			return dataResult;
		}

		return null;

	}
	
	/**
	 * Same scan as the pie version, but the match needs an OverTimeChartInfo whose chart is an
	 * XYChart, and the chart info, not the chart, is passed on.
	 */
	protected UIReportOverTimeChartDataResult createReportOverTimeChartUIData(AggCaseResultViewer result){
		AggResultViewerGraph[] graphs = result.getGraphsResults();
		AggResultViewerGraph graph = null;
		Object chartInfo = null;
		ZalmeRioChart chart = null;
		
		for (int i = 0; i<graphs.length; i++){
			graph = graphs[i];
			chartInfo = graph.getChartInfo();
					
			if (chartInfo != null && chartInfo instanceof AggReportHelper.OverTimeChartInfo){
				chart = ((AggReportHelper.OverTimeChartInfo)chartInfo).getChart();
					
				if (chart != null && chart instanceof XYChart){
					return createReportOverTimeChartUIData((AggReportHelper.OverTimeChartInfo)chartInfo);
				}
			}
		}
		
		return null;
	}
	
	protected UIReportOverTimeChartDataResult createReportOverTimeChartUIData(AggReportHelper.OverTimeChartInfo chartInfo){
		
		if (chartInfo != null){
			UIReportOverTimeChartDataResult dataResult = new UIReportOverTimeChartDataResult();
			
			dataResult.setChartInfo(chartInfo);
			
			return dataResult;
		}

		return null;
	}
	
	/**
	 * Adds a single "View report result" link, and only for report results that are not errors and
	 * have a stored wrapper.
	 */
	@Override
	protected void populateResultLinks(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult result){
		
		if (result instanceof UIReportDataResult && !result.isError()){
		
			ReportCaseWrapper wrapper = (ReportCaseWrapper)widgetDataHandlerRequest.getExtData(REPORT_CASE_WRAPPER_KEY);
			
			if (wrapper != null){
			
				String[] links = new String[1];
				int index = 0;
				
				StringBuilder link = new StringBuilder();
				
				// The base directory stays as a literal placeholder. The inner page's "?" is
				// percent-encoded as %3F and its parameters are joined with the XPLG_AMP marker
				// instead of "&", which keeps them out of the outer query string.
				link.append("[BASE_DIRECTORY]");
				link.append("componentAction.jsp?");
				link.append("selectedCompId=ZalmeRio");
				link.append("&");
				link.append("forward=root.jsp");
				link.append("?mainPage=reports/reportView.jsp%3F");
				link.append("params=");
				link.append("reportId=");
				link.append(wrapper.reportId);
				link.append("XPLG_AMP");
				link.append("goLast").append("=true");
				link.append("XPLG_AMP");
				link.append("viewerId").append("=");
				// If no case result was found, viewerId is null and StringBuilder appends the text
				// "null".
				link.append(wrapper.viewerId);
				
				links[index++] = link.toString();
				
				GridValueWrapper linkWrapper = GridValueWrapper.createTextLinkGridValueWrapper("View report result", links, null);
				linkWrapper.addClassName("WIDGETS_PORTAL_GADGET_GENERAL_ZOOM_IN_LINK");
				
				result.setGeneralLinkWrapper(linkWrapper);
			}
		}
	}
	
	/**
	 * Returns -1 when there is no wrapper, no response type or an unrecognised response type.
	 */
	@Override
	protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest){
		
		ReportCaseWrapper wrapper = (ReportCaseWrapper)widgetDataHandlerRequest.getExtData(REPORT_CASE_WRAPPER_KEY);
		
		if (wrapper != null){
			String responseType = wrapper.getResponseType();
			
			if (responseType != null){
				// report pie chart result type
				if (responseType.equals(REPORT_GADGET_PIE_CHART)){
					return RESPONSE_TYPE_DATA_PIE_CHART;
				}
				// report over time chart result type
				else if (responseType.equals(REPORT_GADGET_OVER_TIME_GRAPH)){
					return RESPONSE_TYPE_OVER_TIME_LINE_CHART;
				}
				// report table result type
				else if (responseType.equals(REPORT_GADGET_TABLE)){
					return 2;
				}
			}
		}
		
		
		return -1;
	}
	
	/**
	 * Returns an empty set when the report is not found or has no source element; otherwise it
	 * returns a set holding that one id.
	 */
	@Override
	public Set getDataLogs(WidgetDataHandlerRequest widgetDataHandlerRequest){
		Set dataLogs = new HashSet();
		String reportId = widgetDataHandlerRequest.getParam(PARAM_XPLG_REPORT_ID);
		
		Report report = ReportsManager.getInstance().getReportById(reportId);
		
		String lbmId = report != null ? report.getSourceByElement() : null;
		
		if (lbmId != null){
			dataLogs.add(lbmId);
		}
		
		return dataLogs;
	}
	
	/**
	 * A non-static inner class whose fields are package-private and assigned directly by the outer
	 * class. Each parsing getter returns null when the case id is null or its separator is absent.
	 */
	public class ReportCaseWrapper {
		String reportId;
		String caseId;
		String viewerId;
		
		public String getCaseType (){
			if (caseId == null){
				return null;
			}
			
			int index = caseId.indexOf(CASE_TYPE_SEPARATOR);
			
			if (index != -1){
				return caseId.substring(0, index);
			}
			
			return null;
		}
		
		public String getResponseType (){
			if (caseId == null){
				return null;
			}
			
			// The response type is the text between the two markers, so the case-type marker is
			// expected to come before the response-type marker.
			int index1 = caseId.indexOf(CASE_TYPE_SEPARATOR);
			int index2 = caseId.indexOf(RESPONSE_TYPE_SEPARATOR);
			
			if (index1 != -1 && index2 != -1){
				return caseId.substring(index1 + CASE_TYPE_SEPARATOR.length() , index2);
			}
			
			return null;
		}
		
		/**
		 * Returns everything after the response-type marker, which for function cases still
		 * contains the function key separator.
		 */
		public String getCaseId (){
			if (caseId == null){
				return null;
			}
			
			int index = caseId.indexOf(RESPONSE_TYPE_SEPARATOR);
			
			if (index != -1){
				return caseId.substring(index + RESPONSE_TYPE_SEPARATOR.length());
			}
			
			return null;
		}
		
		public String getViewerId(){
			return viewerId;
		}
	}
}
