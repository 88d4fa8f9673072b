/*
 * Base class for search chart builders: subclasses implement createChartModel and may use the
 * shared helpers here. getChartType maps the context's view type to a chart type, and
 * createPieChartModel rewraps pie data sets in a general pie model.
 * createAnalyticsOverTimeChartDataSet turns the over-time computation results of a health view
 * into one scatter data set. That data set's tooltip size, y value, marker symbol and marker
 * radius tiers come from configuration properties.
 */
package zalmerio.eye.search.ui.model.chartbuilders;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.MultiComputationResults;
import zalmerio.eye.reports.health.ui.HealthViewResult;
import zalmerio.eye.reports.health.ui.HealthViewRiskModel;
import zalmerio.eye.search.SearchContext;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchResult;
import zalmerio.eye.search.ui.views.SearchViewOption;
import zalmerio.eye.search.ui.views.SearchViewOptionsGroup;
import zalmerio.eye.site.ui.charts.models.GeneralPieChartModel;
import zalmerio.eye.site.ui.charts.models.OverTimeXYChartModel;
import zalmerio.eye.site.ui.charts.models.PieChartModel;
import zalmerio.eye.site.ui.charts.view.data.PieChartDataSet;
import zalmerio.eye.site.ui.charts.view.data.XYChartData;
import zalmerio.eye.site.ui.charts.view.data.XYChartDataSet;
import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartDataAnalyticsExtraData;
import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartDataAnalyticsExtraDataInitRequest;
import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartDataAnalyticsExtraDataUpdateRequest;
import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartDataSet;
import zalmerio.eye.util.DateUtil;

public abstract class SearchChartModelBuilder {

	/**
	 * A single class-level logger, shared by all subclasses, for missing option groups and
	 * options.
	 */
	protected static final Logger log = Logger.getLogger(SearchChartModelBuilder.class);

	public SearchChartModelBuilder() {

	}
 
	abstract public SearchChartModelBuilderResponse createChartModel(SearchChartModelBuilderRequest request);

	/**
	 * Accepts an XML configuration element and ignores it in this class.
	 */
	public void setConfiguration(Element elem) {
	}

	/**
	 * Maps "line", "bar" and "pie" to themselves and "geomap" to "map"; any other view type falls
	 * back to "line".
	 */
	protected String getChartType(SearchContext context) {
		String viewType = context.getViewType();
		String chartType = "line";

		if (viewType.equals("line")) {
			chartType = "line";
		} else if (viewType.equals("bar")) {
			chartType = "bar";
		} else if (viewType.equals("pie")) {
			chartType = "pie";
		} else if (viewType.equals("geomap")) {
			chartType = "map";
		}
		return chartType;
	}

	/**
	 * A null list yields an empty but initialized pie model. Each element is cast to
	 * PieChartDataSet, so a non-pie data set throws a ClassCastException.
	 */
	protected static PieChartModel createPieChartModel(List<ZalmeRioChartDataSet> dataSets) {
		GeneralPieChartModel chartModel = new GeneralPieChartModel();
		chartModel.setChartType("pie");
		for (int i = 0; dataSets != null && i < dataSets.size(); i++) {
			chartModel.addDataSet((PieChartDataSet) dataSets.get(i));
		}
		chartModel.init();

		return chartModel;
	}

	/**
	 * Returns a one-element list, or null when the options group, the selected option, the health
	 * view result, its root element or computation results, or the over-time results are missing
	 * or empty. It also returns null when no analytics layer is selected.
	 */
	protected List<ZalmeRioChartDataSet> createAnalyticsOverTimeChartDataSet(SearchModel model, SearchResult searchResult,
			String chartType) {
		HealthViewResult healthViewResult = null;
		SearchContext context = model.getContext();
		SearchViewOptionsGroup optionsGroup = context.getOptionsGroupById("simpleSearchGroup");
		if (optionsGroup == null) {
			log.error("Failed to get options group simpleSearchGroup");
		} else {
			SearchViewOption selectedOption = optionsGroup.getFirstSelectedOption();
			if (selectedOption == null) {
				log.error("Failed to get first selected option for group simpleSearchGroup");
			} else {
				// The id of the first selected simple-search option picks which health view result
				// is charted.
				healthViewResult = model.getHealthViewResult(selectedOption.getId());
			}
		}
		if (healthViewResult != null) {
			if (healthViewResult.getRootNodeResultElement() != null
					&& healthViewResult.getRootNodeResultElement().getComputationResults() != null) {
				ComputationResults[] analyticsResultsOverTime = healthViewResult.getRootNodeResultElement()
						.getComputationResults().getResultsOverTime();
				if (analyticsResultsOverTime != null && analyticsResultsOverTime.length != 0) {
					String dataSetName = "Analytics";
					String dataSetNameSuffix = "";
					HashSet<String> analyticsTypesToInclude = null;
					// Selected layer ids limit which analytics types are counted, and their names
					// build the data set label.
					optionsGroup = context.getOptionsGroupById("simpleSearchLayer");
					if (optionsGroup == null) {
						log.error("Failed to get options group simpleSearchLayer");
						return null;
					} else {
						List<SearchViewOption> selectedOptions = optionsGroup.getSelectedOptions();
						if (selectedOptions != null && selectedOptions.size() != 0) {
							for (int i = 0; i < selectedOptions.size(); i++) {
								SearchViewOption selectedOption = selectedOptions.get(i);
								String id = selectedOption.getId();
								if (analyticsTypesToInclude == null) {
									analyticsTypesToInclude = new HashSet<String>();
								}
								analyticsTypesToInclude.add(id);
								if (i > 0) {
									dataSetNameSuffix += ", ";
								}
								dataSetNameSuffix += selectedOption.getName();
							}
						} else {
							return null;
						}
					}
					List<ZalmeRioChartDataSet> dataSets = new ArrayList<ZalmeRioChartDataSet>();
					if (dataSetNameSuffix.length() > 0) {
						// One selected layer named "Risk" gives "Analytics (Risk)"; two or more
						// layers give "Analytics (All)" once the joined names contain a comma.
						if (dataSetNameSuffix.indexOf(",") > 0) {
							dataSetNameSuffix = "All";
						}
						dataSetName += " (" + dataSetNameSuffix + ")";
					}
					// The points are drawn as a near-transparent scatter series at z-index 2.
					XYChartDataSet totalDataSet = new XYChartDataSet(dataSetName);
					totalDataSet.setId("analyticsInsight");
					totalDataSet.setChartType("scatter");
					totalDataSet.setColor("rgba(255, 255, 255, 0.1)");
					totalDataSet.setShadow(false);
					totalDataSet.setzIndex(2);
					// A value of -1 marks that no positive total has been seen yet.
					long minTotal = -1;
					long maxTotal = -1;
					// These default to 10 tooltip entries and a y value of 0 when the properties
					// are absent.
					int maxTooltipEntries = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
							"zalmerio.eye.search.ui.chart.analytics.maxTooltipEntries", 10);
					int yValue = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
							"zalmerio.eye.search.ui.chart.analytics.yValue", 0);
					long startTime = searchResult.getStartTime();
					long endTime = searchResult.getEndTime();
					long calStep = DateUtil.getSteps(startTime, endTime, searchResult.getUISteps(), -1L, 30);
					long lastStartTime = DateUtil.getStartTimeByStep(startTime, calStep) - calStep;
					long lastEndTime = DateUtil.getEndTimeByStep(startTime, calStep) - calStep;
					short maxWeight = -1;
					Calendar cal = Calendar.getInstance();

					for (int i = 0; i < analyticsResultsOverTime.length; i++) {
						ComputationResults computationResults = analyticsResultsOverTime[i];
						if (computationResults != null) {
							long currentStartTime = computationResults.getStartTime();
							ZalmeRioChartDataAnalyticsExtraData analyticsExtraData = null;
							// Only MultiComputationResults entries with member results can add a
							// point; plain or null entries are skipped.
							if (computationResults instanceof MultiComputationResults) {
								MultiComputationResults multiComputationResults = (MultiComputationResults) computationResults;
								ComputationResults[] memberResults = multiComputationResults.getMembersResults();
								if (memberResults != null) {
									ZalmeRioChartDataAnalyticsExtraDataInitRequest request = new ZalmeRioChartDataAnalyticsExtraDataInitRequest();
									request.setMemberResults(memberResults);
									request.setAnalyticsTypesToInclude(analyticsTypesToInclude);
									request.setMaxTooltipEntries(maxTooltipEntries);
									analyticsExtraData = new ZalmeRioChartDataAnalyticsExtraData();
									if (analyticsExtraData.init(request)) {
										long total = analyticsExtraData.getTotal();
										// A point is added at the entry's start time, with the
										// fixed y value, only when init succeeds and the total is
										// positive. Only those points update the min/max totals
										// and the maximum weight.
										if (total > 0L) {
											if (minTotal == -1 || minTotal > total) {
												minTotal = total;
											}
											if (maxTotal < total) {
												maxTotal = total;
											}
											OverTimeXYChartModel.addTimeData(totalDataSet, currentStartTime, yValue,
													null, analyticsExtraData);
											if (analyticsExtraData.getWeight() > maxWeight) {
												maxWeight = analyticsExtraData.getWeight();
											}
										}
									}
								}
							}
						}
					}
					String markerSymbol = Configuration.getInstance().getPropertiesManager().getProperty(
							"zalmerio.eye.search.ui.chart.analytics.markerSymbol", "square");
					ArrayList dataList = totalDataSet.getDataset();
					// Marker tiers are computed only when at least one point was added, which also
					// guarantees that min and max are set.
					if (dataList != null && dataList.size() > 0 && minTotal != -1 && maxTotal != -1) {
						int[] markerRadius = null;
						long[] totals = null;
						String markerRadiusStr = Configuration.getInstance().getPropertiesManager().getProperty(
								"zalmerio.eye.search.ui.chart.analytics.markerRadius", "3,4,6,8");
						if (markerRadiusStr != null && markerRadiusStr.length() > 0) {
							// A single non-integer entry discards the whole list, so the update
							// request then carries null radii and null totals.
							String[] markerRadiusStrArr = markerRadiusStr.split(",");
							if (markerRadiusStrArr != null && markerRadiusStrArr.length > 0) {
								markerRadius = new int[markerRadiusStrArr.length];
								for (int i = 0; i < markerRadiusStrArr.length; i++) {
									try {
										markerRadius[i] = Integer.parseInt(markerRadiusStrArr[i]);
									} catch (Throwable t) {
										markerRadius = null;
										break;
									}
								}
							}
						}
						if (markerRadius != null) {
							// With min 10, max 50 and radii "3,4,6,8", delta = 40/4 = 10, so
							// totals = [10,20,30,40,50]. With min 1 and max 12, integer division
							// gives delta 2, so totals = [1,3,5,7,12]; the last bound is always
							// max.
							long delta = (maxTotal - minTotal) / markerRadius.length;
							totals = new long[markerRadius.length + 1];
							for (int i = 0; i < totals.length; i++) {
								if (i == 0) {
									totals[i] = minTotal;
								} else if (i == totals.length - 1) {
									totals[i] = maxTotal;
								} else {
									totals[i] = totals[i-1] + delta;
								}
							}
						}
						ZalmeRioChartDataAnalyticsExtraDataUpdateRequest request = new ZalmeRioChartDataAnalyticsExtraDataUpdateRequest();
						request.setMarkerSymbol(markerSymbol);
						request.setMarkerRadius(markerRadius);
						request.setTotals(totals);
						request.setRiskModel(HealthViewRiskModel.getInstance());
						// Every point receives the same request. The cast holds because each point
						// was added above with analytics extra data.
						for (int i = 0; i < dataList.size(); i++) {
							XYChartData data = (XYChartData) dataList.get(i);
							ZalmeRioChartDataAnalyticsExtraData extraData = (ZalmeRioChartDataAnalyticsExtraData) data
									.getExtraData();
							extraData.update(request);
						}
					}
					totalDataSet.setMarkerSymbol(markerSymbol);
					// The fill color comes from the highest weight seen, which is still -1 when no
					// point was added.
					totalDataSet.setMarkerFillColor(
							(HealthViewRiskModel.getInstance()).getRiskColorAnalyticsLayer(maxWeight));
					totalDataSet.setMarkerRadius(5);
					dataSets.add(totalDataSet);
					return dataSets;
				} else {
					return null;
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

}
