/*
 * Builds the chart model for a search view from the request's search context and current result,
 * and returns it in a response. The selected options of the view option groups "functionsGroup",
 * "groupByGroup" and "firstLastGroup" become the chart's columns, its grouping and a first/last
 * count. If an "overtimeGroup" exists, an over-time XY chart is built. Otherwise the chart type
 * from the inherited getChartType picks a categories, pie or geo map chart over the table data
 * model. The response may allow display even when no chart model was set.
 */
package zalmerio.eye.search.ui.model.chartbuilders;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.SearchContext;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchResult;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.impl.overtime.SearchResultOverTimeDataModel;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.search.ui.model.SearchUIOverTimeDataModel;
import zalmerio.eye.search.ui.model.SearchUITableDataModel;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.result.UISearchOverTimeDataResult;
import zalmerio.eye.search.ui.model.result.UISearchTableDataResult;
import zalmerio.eye.search.ui.views.SearchViewContext;
import zalmerio.eye.search.ui.views.SearchViewOption;
import zalmerio.eye.search.ui.views.SearchViewOptionsGroup;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.charts.models.search.SearchOverTimeXYChartModel;
import zalmerio.eye.site.ui.charts.models.search.SearchTableCategoriesXYChartModel;
import zalmerio.eye.site.ui.charts.models.search.SearchTableGeoIPChartModel;
import zalmerio.eye.site.ui.charts.models.search.SearchTablePieChartModel;
import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartDataSet;

/**
 * Chart builder that combines function, group-by, first/last and over-time view options into one
 * chart.
 */
public class ComplexSearchChartModelBuilder extends SearchChartModelBuilder {

	public ComplexSearchChartModelBuilder() {

	}

	/**
	 * Returns null only when no search context is found in the request or its model. Otherwise it
	 * returns a response whose chart model stays unset when the needed data model is missing or
	 * the chart type has no branch on the chosen path.
	 */
	public SearchChartModelBuilderResponse createChartModel(SearchChartModelBuilderRequest request) {
		SearchChartModelBuilderResponse response = new SearchChartModelBuilderResponse();
		response.setNeedToCreateChart(request.isNeedToCreateChart());

		SearchModel searchModel = request.getModel();
		SearchContext context = request.getSearchContext();
		// The request's own context wins, and the model's context is only a fallback; searchModel
		// may still be null later when the request supplied the context.
		if (context == null && searchModel != null) {
			context = searchModel.getContext();
		}
		if (context == null) {
			return null;
		}

		SearchResult currentResult = request.getCurrentResult();

		UserContext userContext = context.getUserContext();
		// Without a user context the time zone stays null, and that null is passed on to the
		// over-time charts.
		String timeZoneId = (userContext != null) ? userContext.getTimeZoneId() : null;

		String chartType = getChartType(context);

		SearchViewContext viewContext = context.getViewContext();
		SearchViewOptionsGroup functionsGroup = viewContext.getOptionsGroupById("functionsGroup");
		SearchViewOptionsGroup groupByGroup;
		SearchViewOptionsGroup overTimeGroup;
		SearchViewOptionsGroup firstLastGroup;
		SearchViewOption searchViewOption;
		SearchDataMetaQuery metaQuery;
		// Each selected function option becomes a meta query keyed by its name, in selection
		// order. The list may be empty, and it is passed as the selected columns either way.
		ArrayList<SearchDataMetaQuery> selectedFunctions = new ArrayList<SearchDataMetaQuery>();
		if (functionsGroup != null) {
			List<SearchViewOption> options = functionsGroup.getSelectedOptions();
			if (options != null) {
				for (int i = 0; i < options.size(); i++) {
					searchViewOption = options.get(i);
					String name = searchViewOption.getName();
					metaQuery = new SearchDataMetaQuery(name);
					selectedFunctions.add(metaQuery);
				}
			}
		}
		// These defaults, a count of -1 and "first", hold unless a first/last option with a
		// parseable id is found below.
		int groupByCount = -1;
		boolean first = true;
		groupByGroup = viewContext.getOptionsGroupById("groupByGroup");
		ArrayList<SearchDataMetaQuery> groupByFunctions = new ArrayList<SearchDataMetaQuery>();
		if (groupByGroup != null) {
			// The presence of the group-by group alone allows display, even when none of its
			// options is selected.
			response.setAllowDisplayChart(true);
			List<SearchViewOption> options = groupByGroup.getSelectedOptions();
			if (options != null) {
				for (int i = 0; i < options.size(); i++) {
					searchViewOption = options.get(i);
					String name = searchViewOption.getName();
					metaQuery = new SearchDataMetaQuery(name);
					groupByFunctions.add(metaQuery);
				}
				// The first/last group is only consulted when the group-by group returned a
				// non-null option list.
				firstLastGroup = viewContext.getOptionsGroupById("firstLastGroup");
				if (firstLastGroup != null) {
					searchViewOption = firstLastGroup.getFirstSelectedOption();
					if (searchViewOption != null) {
						String id = searchViewOption.getId();
						// The id must split into exactly two underscore-separated parts. For
						// example, "last_5" gives first=false and groupByCount=5, and "first_10"
						// keeps first=true with a count of 10. A non-numeric second part leaves
						// the count at -1, and ids with any other number of parts are ignored.
						String[] keys = id.split("_");
						if (keys != null && keys.length == 2) {
							if (keys[0].equals("last")) {
								first = false;
							}
							try {
								groupByCount = Integer.parseInt(keys[1]);
							} catch (Exception e) {
							}
						}
					}
				}
			}
		}
		// The over-time group takes precedence over the chart type: when it exists, no table-based
		// chart is built.
		overTimeGroup = viewContext.getOptionsGroupById("overtimeGroup");
		if (overTimeGroup != null) {
			response.setAllowDisplayChart(true);
			SearchUIOverTimeDataModel graphDataModel = currentResult.getOvertimeDataModel();
			boolean hasLinks = false;
			if (graphDataModel != null) {
				// The cast assumes the over-time model's current result is a
				// UISearchOverTimeDataResult. When that result is null, no chart model is set on
				// this path.
				UISearchOverTimeDataResult uiSearchOverTimeDataResult = (UISearchOverTimeDataResult) graphDataModel
						.getCurrentUISearchDataResult();
				if (uiSearchOverTimeDataResult != null) {
					SearchResultOverTimeDataModel dataModel = (SearchResultOverTimeDataModel) graphDataModel
							.getDataModel();
					if (dataModel != null) {
						// Links are populated with the over-time meta converted to table form;
						// hasLinks stays false if the data model or the converted meta is missing.
						SearchDataModelMeta meta = dataModel.convertOverTimeMetaToTableDataModelMeta();
						if (meta != null) {
							hasLinks = SearchViewHelper.populateComplexResultLinks(searchModel,
									uiSearchOverTimeDataResult.getSearchResultEventWrappers(), meta);
						}
					}
					// Bar and heatmap share this branch, which alone applies the "stack" group
					// type. Pie and map types produce no chart model here.
					if (chartType.equals("bar") || chartType.equals("heatmap")) {
						SearchOverTimeXYChartModel overTimeChartModel = new SearchOverTimeXYChartModel();
						overTimeChartModel.setSearch(true);
						overTimeChartModel.setOverTimeResult(uiSearchOverTimeDataResult);
						overTimeChartModel.setChartType(chartType);
						String viewGroupType = context.getViewGroupType();
						if (viewGroupType != null && viewGroupType.equals("stack")) {
							overTimeChartModel.setChartGroupType("stack");
						}
						overTimeChartModel.setSelectedColumns(selectedFunctions);
						if (!groupByFunctions.isEmpty()) {
							overTimeChartModel.setGroupColumns(groupByFunctions);
						}
						overTimeChartModel.setHasLinks(hasLinks);
						// Starting calendar types are set only when the data model is present.
						if (dataModel != null) {
							overTimeChartModel.setStartingCalTypes(dataModel.getStartingCalTypes());
						}
						overTimeChartModel.setTimeZoneId(timeZoneId);
						overTimeChartModel.init();
						response.setChartModel(overTimeChartModel);
					} else if (chartType.equals("line")) {
						// The line branch fixes the type to "line" and never sets a chart group
						// type, even for a "stack" view.
						SearchOverTimeXYChartModel overTimeChartModel = new SearchOverTimeXYChartModel();
						overTimeChartModel.setSearch(true);
						overTimeChartModel.setOverTimeResult(uiSearchOverTimeDataResult);
						overTimeChartModel.setChartType("line");
						overTimeChartModel.setSelectedColumns(selectedFunctions);
						if (!groupByFunctions.isEmpty()) {
							overTimeChartModel.setGroupColumns(groupByFunctions);
						}
						overTimeChartModel.setHasLinks(hasLinks);
						if (dataModel != null) {
							overTimeChartModel.setStartingCalTypes(dataModel.getStartingCalTypes());
						}
						overTimeChartModel.setTimeZoneId(timeZoneId);
						overTimeChartModel.init();
						response.setChartModel(overTimeChartModel);
					}
				}
			} else {
				// No over-time data model: build the chart without an over-time result
				SearchOverTimeXYChartModel overTimeChartModel = new SearchOverTimeXYChartModel();
				overTimeChartModel.setSearch(true);
				overTimeChartModel.setChartType(chartType);
				String viewGroupType = context.getViewGroupType();
				if (viewGroupType != null && viewGroupType.equals("stack")) {
					overTimeChartModel.setChartGroupType("stack");
				}
				overTimeChartModel.setSelectedColumns(selectedFunctions);
				if (!groupByFunctions.isEmpty()) {
					overTimeChartModel.setGroupColumns(groupByFunctions);
				}
				// On this path hasLinks is always false, and neither an over-time result nor
				// starting calendar types are set.
				overTimeChartModel.setHasLinks(hasLinks);
				overTimeChartModel.setTimeZoneId(timeZoneId);
				overTimeChartModel.init();
				response.setChartModel(overTimeChartModel);
				
			}
		} else {
			if (chartType.equals("bar") || chartType.equals("heatmap")) {
				SearchUITableDataModel tableDataModel = currentResult.getTableDataModel();
				if (tableDataModel != null) {
					// When group-by columns are chosen, the first/last result is charted so that
					// the first or last groupByCount groups apply. Otherwise the current result is
					// used.
					UISearchTableDataResult dataResult = (UISearchTableDataResult) (groupByFunctions.isEmpty()
							? tableDataModel.getCurrentUISearchDataResult()
							: tableDataModel.getFirstLastUISearchDataResult());
					boolean hasLinks = false;
					if (dataResult != null) {
						List<UISearchDataModelEventWrapper> dataEventsWrappers = dataResult
								.getSearchResultEventWrappers();
						// Links are populated only for a non-empty list of event wrappers; a null
						// dataResult leaves hasLinks false but still builds the chart.
						if (dataEventsWrappers != null && dataEventsWrappers.size() > 0) {
							SearchDataModelMeta meta = dataResult.getSearchDataModelMeta();
							hasLinks = SearchViewHelper.populateComplexResultLinks(searchModel, dataEventsWrappers,
									meta);
						}
					}
					SearchTableCategoriesXYChartModel categoriesChartModel = new SearchTableCategoriesXYChartModel();
					categoriesChartModel.setTableResult(dataResult);
					categoriesChartModel.setChartType(chartType);
					String viewGroupType = context.getViewGroupType();
					if (viewGroupType != null && viewGroupType.equals("stack")) {
					}
					categoriesChartModel.setSelectedColumns(selectedFunctions);
					if (!groupByFunctions.isEmpty()) {
						categoriesChartModel.setGroupColumns(groupByFunctions);
					}
					// A count of -1 is passed when no first/last option was parsed.
					categoriesChartModel.setGroupByCount(groupByCount);
					categoriesChartModel.setFirst(first);
					categoriesChartModel.setHasLinks(hasLinks);
					categoriesChartModel.init();
					response.setChartModel(categoriesChartModel);
				}
			} else if (chartType.equals("pie")) {
				SearchUITableDataModel tableDataModel = currentResult.getTableDataModel();
				if (tableDataModel != null) {
					UISearchTableDataResult dataResult = (UISearchTableDataResult) (groupByFunctions.isEmpty()
							? tableDataModel.getCurrentUISearchDataResult()
							: tableDataModel.getFirstLastUISearchDataResult());
					SearchTablePieChartModel pieChartModel = new SearchTablePieChartModel();
					pieChartModel.setTableResult(dataResult);
					pieChartModel.setChartType("pie");
					pieChartModel.setSelectedColumns(selectedFunctions);
					if (!groupByFunctions.isEmpty()) {
						pieChartModel.setGroupColumns(groupByFunctions);
					}
					pieChartModel.setGroupByCount(groupByCount);
					pieChartModel.setFirst(first);
					pieChartModel.init();
					// The table pie model is only used to compute data sets. Those sets are
					// rewrapped by createPieChartModel into a general pie model, which becomes the
					// response's chart.
					List<ZalmeRioChartDataSet> dataSets = pieChartModel.getChart().getDataSets();
					response.setChartModel(createPieChartModel(dataSets));
				}
			} else if (chartType.equals("map")) {
				SearchUITableDataModel tableDataModel = currentResult.getTableDataModel();
				if (tableDataModel != null) {
					// The map uses the full result, and ignores the selected functions and
					// group-by columns.
					UISearchTableDataResult dataResult = (UISearchTableDataResult) tableDataModel
							.getFullUISearchDataResult();
					SearchTableGeoIPChartModel geoipChartModel = new SearchTableGeoIPChartModel();
					geoipChartModel.setTableResult(dataResult);
					geoipChartModel.setChartType("map");
					geoipChartModel.setMapType("world_map");
					geoipChartModel.setGroupType("country");
					geoipChartModel.init();
					response.setChartModel(geoipChartModel);
				}
			}
		}
		// A true value set by the group checks above is kept. Otherwise display is allowed only
		// when some branch produced a chart model.
		if (!response.isAllowDisplayChart()) {
			response.setAllowDisplayChart(response.getChartModel() != null);
		}
		return response;
	}
}
