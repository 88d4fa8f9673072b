/*
 * Turns a search result into a line, bar or pie chart model. createChartModel resolves the search
 * context and time window from the request. It then picks result elements: the root "Log" node for
 * summaries, or the top elements of the selected simple-search option. Each element becomes an
 * over-time series filled with zeros on missing time slots, or a pie slice. Colours from the
 * previous chart's series are carried over, and the response lists series ids that disappeared.
 */
package zalmerio.eye.search.ui.model.chartbuilders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchContext;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchResult;
import zalmerio.eye.search.ui.SearchResultElement;
import zalmerio.eye.search.ui.state.SearchUISearchState;
import zalmerio.eye.search.ui.views.SearchViewOption;
import zalmerio.eye.search.ui.views.SearchViewOptionsGroup;
import zalmerio.eye.site.ui.charts.ZalmeRioChartModel;
import zalmerio.eye.site.ui.charts.models.GeneralOverTimeXYChartModel;
import zalmerio.eye.site.ui.charts.models.OverTimeXYChartModel;
import zalmerio.eye.site.ui.charts.models.XYChartModel;
import zalmerio.eye.site.ui.charts.view.data.PieChartData;
import zalmerio.eye.site.ui.charts.view.data.PieChartDataSet;
import zalmerio.eye.site.ui.charts.view.data.XYChartDataSet;
import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartDataSet;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ModuleMembersUtil;

public class SimpleSearchChartModelBuilder extends SearchChartModelBuilder {
	/**
	 * Slot length used only for the placeholder live series; read from configuration (default
	 * 1000) each time an instance is constructed.
	 */
	protected long liveSteps = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsLong("zalmerio.eye.search.ui.liveSteps",1000);
	
	/**
	 * Returns null when neither the request nor the model supplies a context. Otherwise it always
	 * returns a response, whose chart model is null for chart types other than line, bar and pie.
	 */
	@Override
	public SearchChartModelBuilderResponse createChartModel(SearchChartModelBuilderRequest request) {
		SearchChartModelBuilderResponse response = new SearchChartModelBuilderResponse();
		
		SearchContext context = null;
		SearchModel model = request.getModel();
		context = request.getSearchContext();
		if(context == null && model != null) {
			context = model.getContext();
		}
		if(context == null) {
			return null;
		}
		boolean isLive = model!=null && model.isLive();
		
		SearchResult currentResult = request.getCurrentResult();
		boolean needToCreateChart = request.isNeedToCreateChart();
		List<ZalmeRioChartDataSet> previousDataSets = request.getPreviousDataSets();
		SearchUISearchState searchState = request.getSearchState();
		
		long startTime = -1;
		long endTime = -1;
		long uiSteps = -1;
		// With no UI state, uiSteps stays -1 and the window comes from the context.
		if(searchState==null) {
			if(context!=null) {
				startTime = context.getStartTime();
				endTime = context.getEndTime();
			}
		}else {
			startTime = searchState.getStartTime();
			endTime = searchState.getEndTime();
			uiSteps = searchState.getUISteps();
		}
		
		
		String viewGroupType = context.getViewGroupType();
		String chartType = getChartType(context);
		String searchResultElementsType = null;
		SearchResultElement[] elements = null;
		
		// The root node is used only when its frequency is above zero; otherwise elements stays
		// null and the empty-data branch runs. currentResult must not be null on either path.
		if(viewGroupType.equals("summary") || request.isForceSummaryChart()) {
			SearchResultElement rootNode = currentResult.getRootNodeResultElement("Log");
			if(rootNode != null && rootNode.getSearchTermFrequency()>0) {
				elements = new SearchResultElement[] {rootNode};
			}
		}else {
			SearchViewOptionsGroup optionsGroup = context.getOptionsGroupById("simpleSearchGroup");
			if(optionsGroup==null) {
				log.error("Failed to get options group simpleSearchGroup");
			}else {
				SearchViewOption selectedOption =  optionsGroup.getFirstSelectedOption();
				if(selectedOption == null) {
					log.error("Failed to get first selected option for group simpleSearchGroup");
				}else {
					searchResultElementsType = selectedOption.getId();
					
					// Caps the number of split series, default 5, so at most that many top
					// elements are charted.
					int maxSplitSeries = Configuration.getInstance().getPropertiesManager()
							.getPropertyAsInt("zalmerio.eye.search.ui.simpleSearch.maxSplitSeries", 5);
					List iSearchResultElements = currentResult.getTopResultElements(searchResultElementsType,maxSplitSeries);
					if(iSearchResultElements != null) {
						elements = (SearchResultElement[]) iSearchResultElements.toArray(new SearchResultElement[iSearchResultElements.size()]);
					}
				}
			}
		}
		
		// data sets are built from SearchResultElement
		List<ZalmeRioChartDataSet> dataSets = null;
		
		
		if(elements!=null && elements.length>0) {
			if(chartType.equals("line") || chartType.equals("bar")) {
				dataSets = createSimpleOverTimeChartDataSet(request,currentResult,elements,chartType,viewGroupType);
				boolean includeAnalyticsLayerInBar = Configuration.getInstance().getPropertiesManager()
						.getPropertyAsBoolean("zalmerio.eye.search.ui.includeAnalyticsLayerInBar", true);
				// Line charts always may get the analytics layer; bar charts only when
				// includeAnalyticsLayerInBar is true. Both the request flag and the global
				// property must then be true.
				if(chartType.equals("line") || (chartType.equals("bar") && includeAnalyticsLayerInBar)) {
					boolean includeAnalyticsLayer = request.isIncludeAnalyticsLayer();
					if(includeAnalyticsLayer) {
						includeAnalyticsLayer = Configuration.getInstance().getPropertiesManager()
								.getPropertyAsBoolean("zalmerio.eye.search.ui.includeAnalyticsLayer", true);
					}
					if(includeAnalyticsLayer) {
						List<ZalmeRioChartDataSet> analyticsDataSet = createAnalyticsOverTimeChartDataSet(model,currentResult,chartType);
						if(analyticsDataSet!=null) {
							dataSets.addAll(analyticsDataSet);
						}
					}
				}
			}else if(chartType.equals("pie")) {
				dataSets = createSimplePieChartDataSet(elements,viewGroupType);
			}
			
			// Log series get their module path as tooltip, looked up from the series id.
			if(searchResultElementsType!=null && searchResultElementsType.equals("Log")){
				for(int i=0;i<dataSets.size();i++) {
					ZalmeRioChartDataSet dataSet = dataSets.get(i);
					String id = dataSet.getId();
					if(id!=null) {
						String path = ModuleMembersUtil.getPathToRoot(id);
						if(path!=null) {
							dataSet.setTooltipText(path);
						}
					}
				}
			}
		
		}else {
			// With no elements, a line or bar chart gets one zero-filled placeholder series only
			// for a live model; otherwise the list is empty but not null, so an empty chart model
			// is still built. A pie gets a single data set with no slices.
			if(chartType.equals("line") || chartType.equals("bar")) {
				dataSets = createSimpleOverTimeChartEmptyDataSet(currentResult,chartType,searchResultElementsType,isLive);
			}else if(chartType.equals("pie")) {
				dataSets = createSimplePieChartDataSet(elements,viewGroupType);
			}
		}
	
		ZalmeRioChartModel chartModel = null;
		if(dataSets!=null) {
			if(chartType.equals("line") || chartType.equals("bar")) {
				chartModel = createOverTimeChartModel(chartType,viewGroupType,dataSets,startTime,endTime,uiSteps,context.getTimeZoneId());
			}else if(chartType.equals("pie")) {
				chartModel = createPieChartModel(dataSets);
			}
			
			// Indexes the new series by id. For each previous series, a matching id copies its
			// colour, including a null one; a pie copies colours slice by slice, matched by label.
			// A missing id is queued for removal. Example: previous ids A and B, new ids A and C
			// give A the old colour and remove B.
			if(previousDataSets != null) {
				// check for colors
				HashMap<String,ZalmeRioChartDataSet> dataSetsIds = new HashMap<String,ZalmeRioChartDataSet>();
				for(int i=0;i<dataSets.size();i++) {
					ZalmeRioChartDataSet dataSet = dataSets.get(i);
					dataSetsIds.put(dataSet.getId(), dataSet);
				}
				
				for(int i=0;i<previousDataSets.size();i++) {
					ZalmeRioChartDataSet previousDataSet = previousDataSets.get(i);
					String previousDataSetId = previousDataSet.getId();
					if(dataSetsIds.containsKey(previousDataSetId)) {
						ZalmeRioChartDataSet dataSet = dataSetsIds.get(previousDataSetId);
						if(dataSet!=null) {
							if(dataSet instanceof PieChartDataSet && previousDataSet instanceof PieChartDataSet) {
								PieChartDataSet dataSetPie = (PieChartDataSet) dataSet;
								PieChartDataSet previousDataSetPie = (PieChartDataSet) previousDataSet;
								ArrayList previousDataList = previousDataSetPie.getDataset();
								if(previousDataList!=null) {
									for(int j=0;j<previousDataList.size();j++) {
										PieChartData previousData = (PieChartData) previousDataList.get(j);
										String previousColor = previousData.getColor();
										if(previousData.getColor()!=null) {
											PieChartData data = dataSetPie.getChartData(previousData.getLabel());
											if(data!=null) {
												data.setColor(previousColor);
											}
										}
									}
								}
							}else {
								dataSet.setColor(previousDataSet.getColor());
							}
						}
					}else {
						response.addDataSetToRemove(previousDataSetId);
					}
				}
			}
		}
		
		response.setChartModel(chartModel);
		response.setNeedToCreateChart(needToCreateChart);
		response.setAllowDisplayChart(true);
		// A live model never allows the parent chart; otherwise only an over-time chart model
		// does.
		boolean displayParentChart = (model!=null && model.isLive()) ? false : (chartModel instanceof OverTimeXYChartModel);
		response.setAllowDisplayParentChart(displayParentChart);
		return response;
	}
	/**
	 * Every series is laid over the slot start times of the first element, so all series share one
	 * x axis. Each stored result uses up one slot, and slots skipped before it are filled with
	 * zero. Example: slots 0, 10, 20, 30 with results at 10 and 30 give 0@0, v@10, 0@20, v@30.
	 * Results must come in ascending time order for this to line up.
	 */
	private List<ZalmeRioChartDataSet> createSimpleOverTimeChartDataSet(SearchChartModelBuilderRequest request,SearchResult searchResult,SearchResultElement[] elements,
			String chartType,String viewGroupType) {
		List<ZalmeRioChartDataSet> dataSets = new ArrayList<ZalmeRioChartDataSet>();
		
		long[] startTimesBySlots = elements[0].getStartTimesBySlots();
		for(int i=0;i<elements.length;i++) {
			SearchResultElement childViewResults = elements[i];
			String id = childViewResults.getId();
			String name = childViewResults.getName();
			// In the summary view every series is labelled "Total", whatever the element's name.
			if(viewGroupType.equals("summary")) {
				name = "Total";
			}
			
			// An id that is null or blank falls back to the label, so colour matching by id still
			// has a key.
			if(id == null || id.trim().length()==0) {
				id = name;
			}
			
			XYChartDataSet totalDataSet = new XYChartDataSet(name);
			
			// The request's id, type and colour overrides take priority over per-element values
			// and are applied to every series alike.
			if(request.getDataSetId()!=null) {
				totalDataSet.setId(request.getDataSetId());
			}else {
				if(id!=null) {
					totalDataSet.setId(id);
				}
			}
			
			if(request.getDataSetType()==null) {
				totalDataSet.setChartType(chartType);
			}else {
				totalDataSet.setChartType(request.getDataSetType());
			}
			
			if(request.getDataSetColor()!=null) {
				totalDataSet.setColor(request.getDataSetColor());
			}else {
				if(childViewResults.getColor()!=null) {
					totalDataSet.setColor(childViewResults.getColor());
				}
			}
			
			totalDataSet.setShadow(request.isDataSetShadow());
			
			SearchResultElement[] overTimeResults = childViewResults.getResultsOverTime();
			
			int index = 0;
			for(int j=0;j<overTimeResults.length;j++) {
				long currentStartTime = overTimeResults[j].getStartTime();
				while(index<startTimesBySlots.length && currentStartTime>startTimesBySlots[index]) {
					OverTimeXYChartModel.addTimeData(totalDataSet, startTimesBySlots[index++], 0);
				}
				
				double total = overTimeResults[j].getSearchTermFrequency();
				OverTimeXYChartModel.addTimeData(totalDataSet, currentStartTime, total);
				index++;
			}
			
			// Pads the slots left after the last stored result with zeros, so each series has one
			// point per slot.
			while(index<startTimesBySlots.length) {
				OverTimeXYChartModel.addTimeData(totalDataSet, startTimesBySlots[index++], 0);
			}
			dataSets.add(totalDataSet);
		}

		return dataSets;
	}
	
	/**
	 * Builds the live placeholder series only when isLive is true; otherwise it returns an empty
	 * list. The window keeps the result's length but is shifted so it ends at the step-aligned
	 * current time.
	 */
	private List<ZalmeRioChartDataSet> createSimpleOverTimeChartEmptyDataSet(SearchResult searchResult,
			String chartType,
			String searchResultElementsType,
			boolean isLive) {
		List<ZalmeRioChartDataSet> dataSets = new ArrayList<ZalmeRioChartDataSet>();
		if(isLive) {
			long startTime = searchResult.getStartTime();
			long endTime = searchResult.getEndTime();
			long diff = endTime - startTime;
			long curr = System.currentTimeMillis();
			endTime = DateUtil.getEndTimeByStep(curr, searchResult.getUISteps());
			startTime = endTime - diff;
			
			long calStep = liveSteps;
						
			String id = "DummyXPLGDataSet";
			String name = "-";
			// Labels the placeholder after the selected element type; unknown or null types keep
			// "-".
			if(searchResultElementsType != null) {
				if(searchResultElementsType.equals("Log")) {
					name = "Logs";
				}else if(searchResultElementsType.equals("MetaData")) {
					name = "AppTags";
				}else if(searchResultElementsType.equals("Host")) {
					name = "Servers";
				}
			}
			XYChartDataSet totalDataSet = new XYChartDataSet(name);
			
			totalDataSet.setId(id);
			totalDataSet.setChartType(chartType);
			// Starts one step before the step-aligned start. The loop then adds a zero point every
			// step while at least one step remains before endTime. Example: with a gap of 3500 and
			// a step of 1000, points fall at +1000, +2000 and +3000. With a gap of 1000 or less,
			// no point is added.
			long lastStartTime = DateUtil.getStartTimeByStep(startTime, calStep)-calStep;
			long lastEndTime = DateUtil.getEndTimeByStep(startTime, calStep)-calStep;
			
			if(endTime - lastStartTime > calStep) {
				while(endTime - lastStartTime >= calStep) {
					lastStartTime += calStep;
					lastEndTime +=calStep;
					
					OverTimeXYChartModel.addTimeData(totalDataSet, lastStartTime, 0);
				}
			}
			
			dataSets.add(totalDataSet);
		}
		return dataSets;
	}
	
	/**
	 * Each data set is cast to XYChartDataSet, so only over-time series may be passed. init() runs
	 * last, after every series, the time range and the step are set.
	 */
	private XYChartModel createOverTimeChartModel(String chartType,String viewGroupType,List<ZalmeRioChartDataSet> dataSets,long startTime,long endTime,long steps,String timeZoneId) {
		GeneralOverTimeXYChartModel  chartModel = new GeneralOverTimeXYChartModel(chartType);
		chartModel.setChartGroupType(viewGroupType);
		chartModel.setTimeZoneId(timeZoneId);
		for(int i=0;dataSets != null && i<dataSets.size();i++) {
			chartModel.addDataSet((XYChartDataSet) dataSets.get(i));
		}
		chartModel.setStartTime(startTime);
		chartModel.setEndTime(endTime);
		chartModel.setStep(steps);
		chartModel.init();
		return chartModel;
	}
	

	/**
	 * Always returns exactly one pie data set, holding one slice per element with a non-negative
	 * frequency; null elements give a pie with no slices. Slice colours come from the elements and
	 * may later be overwritten by the previous chart's colours, matched by label.
	 */
	private List<ZalmeRioChartDataSet> createSimplePieChartDataSet(SearchResultElement[] elements,String viewGroupType) {
		List<ZalmeRioChartDataSet> dataSets = new ArrayList<ZalmeRioChartDataSet>();
		
		PieChartDataSet totalDataSet = new PieChartDataSet();
		totalDataSet.setChartType("pie");
		
		if(elements!=null) {
			for(int i=0;i<elements.length;i++) {
				SearchResultElement childViewResults = elements[i];
				String name = childViewResults.getName();
				if(viewGroupType.equals("summary")) {
					name = "Total";
				}
				
				Long value = childViewResults.getSearchTermFrequency();
				
				if(value>=0) {
					PieChartData data = new PieChartData();
					data.setLabel(name);
					data.setValue(value);
					data.setColor(childViewResults.getColor());
					totalDataSet.addChartData(data);
				}
			}
		}
		dataSets.add(totalDataSet);
		return dataSets;
	}




}
