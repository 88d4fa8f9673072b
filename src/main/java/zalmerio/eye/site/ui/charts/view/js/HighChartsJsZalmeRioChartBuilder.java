/*
 * Turns a chart model and its query into a Highcharts options object, and optionally wraps that
 * object in an XML response with chart-level attributes. toXml writes the attributes first and
 * then calls toChartJson. toChartJson assembles the chart, legend, plot options, series, title,
 * tooltip and axis sections, building the series with the pie, Sankey, Venn or general data set
 * converters. The builder and the query are shared state that the calls change in order: building
 * series lowers the inherited minYValue and can switch the query to use all time slots. For that
 * reason the y axis, the tick positions and the minYValue placeholder are resolved only after the
 * series exist. The query's external chart JSON can override palettes and mark a chart as
 * four-dimensional, and it is merged over the finished object last.
 */
package zalmerio.eye.site.ui.charts.view.js;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.site.ui.charts.view.ChartConfiguration;
import zalmerio.eye.site.ui.charts.view.ChartUIOption;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChart;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartImageQuery;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartQuery;
import zalmerio.eye.site.ui.charts.view.axis.CategoriesChartAxis;
import zalmerio.eye.site.ui.charts.view.axis.LinearChartAxis;
import zalmerio.eye.site.ui.charts.view.axis.TimeChartAxis;
import zalmerio.eye.site.ui.charts.view.axis.ZalmeRioChartAxis;
import zalmerio.eye.site.ui.charts.view.data.PieChartData;
import zalmerio.eye.site.ui.charts.view.data.PieChartDataSet;
import zalmerio.eye.site.ui.charts.view.data.XYChartData;
import zalmerio.eye.site.ui.charts.view.data.XYChartDataSet;
import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartDataExtraData;
import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartDataSet;
import zalmerio.eye.site.ui.charts.view.data.sankey.SankeyChartData;
import zalmerio.eye.site.ui.charts.view.data.sankey.SankeyChartDataEdge;
import zalmerio.eye.site.ui.charts.view.data.sankey.SankeyChartDataNode;
import zalmerio.eye.site.ui.charts.view.data.sankey.SankeyChartDataSet;
import zalmerio.eye.site.ui.charts.view.data.sankey.SankeyChartPath;
import zalmerio.eye.site.ui.charts.view.data.venn.VennGroup;
import zalmerio.eye.site.ui.charts.view.data.venn.VennOtherGroup;
import zalmerio.eye.site.ui.charts.view.types.CategoryChart;
import zalmerio.eye.site.ui.charts.view.types.MapChart;
import zalmerio.eye.site.ui.charts.view.types.PieChart;
import zalmerio.eye.site.ui.charts.view.types.SankeyChart;
import zalmerio.eye.site.ui.charts.view.types.VennChart;
import zalmerio.eye.site.ui.charts.view.types.XYChart;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Fields and helpers used here but not declared here come from JSZalmeRioChartBuilder: minYValue,
 * MIN_Y_VALUE_PLACEHOLDER, the two palette arrays, log, getShortName, getEmptyStringValue, getLink
 * and adjustTimestampToGMT.
 */
public class HighChartsJsZalmeRioChartBuilder extends JSZalmeRioChartBuilder {
	@Override
	protected JSONObject toJson(final ZalmeRioChartQuery query, final ZalmeRioChart chart) {
		// Returns exactly the object that toXml embeds in its ChartJsonObj element, without the
		// XML wrapper or the chart attributes.
		return toChartJson(chart, query);
	}
	
	/**
	 * Checks the chart's runtime type in a fixed order and returns the first match, so a Venn
	 * chart or any chart of another kind gets an empty dataType attribute.
	 */
	public static String getDataType(final ZalmeRioChart chart) {
		String dataType = "";
		
		if (chart instanceof XYChart) {
			dataType = "xy";
		} else if (chart instanceof CategoryChart) {
			dataType = "category";
		} else if (chart instanceof PieChart) {
			dataType = "pie";
		} else if (chart instanceof MapChart) {
			dataType = "map";
		} else if (chart instanceof SankeyChart) {
			dataType = "sankey";
		}

		return dataType;
	}
	
	@Override
	protected String toXml(final ZalmeRioChartQuery query, final ZalmeRioChart chart) {
		// Builds the response by appending strings. Attribute values are written as they are, so
		// the query values must not contain a single quote.
		final StringBuffer buffer = new StringBuffer();

		buffer.append("<ZalmeRioChartResponse>");

		buffer.append("<ZalmeRioChart viewType='js' chartType='");
		buffer.append(chart.getChartType());
		buffer.append("'");

		final String dataType = getDataType(chart);
		buffer.append(" dataType='");
		buffer.append(dataType);
		buffer.append("'");

		// zoomLine charts default to zooming along x and have their markers turned off. This must
		// happen before toChartJson runs, because the chart object reads zoomType and both the
		// plot options and the per-point markers read isMarkerEnabled.
		if (chart.getChartType().equals("zoomLine")) {
			if (query.getZoomType() == null) {
				query.setZoomType("x");
			}
			query.setMarkerEnabled(false);
		}

		buffer.append(" isZoomChart='");
		buffer.append(query.isZoomChart());
		buffer.append("'");
		
		buffer.append(" isParentChart='");
		buffer.append(query.isParentChart());
		buffer.append("'");

		buffer.append(" allowLegendTooltip='");
		buffer.append(query.isAllowLegendTooltip());
		buffer.append("'");
		
		buffer.append(" tooltipFormatterType='");
		buffer.append(query.getTooltipFormatterType());
		buffer.append("'");
		
		// Attributes that hold an optional value are written only when the query has one. A
		// missing positioner leaves the attribute out instead of writing the text null.
		if (query.getTooltipPositioner() != null) {
			buffer.append(" tooltipPositioner='");
			buffer.append(query.getTooltipPositioner());
			buffer.append("'");
		}
		
		// The real minimum is not known yet: minYValue is lowered only while toChartJson builds
		// the series. A marker is written here and replaced once the whole buffer is finished.
		buffer.append(" minYValue='");
		buffer.append(MIN_Y_VALUE_PLACEHOLDER);
		buffer.append("'");
		
		// A width or height of zero or less means none is set, so the attribute is left out and
		// the client keeps its own size.
		if (query.getWidth() > 0) {
			buffer.append(" chartWidth='");
			buffer.append(query.getWidth());
			buffer.append("'");
		}
		
		if (query.getHeight() > 0) {
			buffer.append(" chartHeight='");
			buffer.append(query.getHeight());
			buffer.append("'");
		}		

		buffer.append(">");

		// JavaScript function bodies are wrapped in CDATA so that characters such as < and & in
		// the code are not parsed as XML markup.
		if (query.getSelectionFunction() != null) {
			buffer.append("<SelectionFunction>");
			buffer.append("<![CDATA[");
			buffer.append(query.getSelectionFunction());
			buffer.append("]]>");
			buffer.append("</SelectionFunction>");
		}

		if (query.getSetExtremesFunction() != null) {
			buffer.append("<SetExtremesFunction>");
			buffer.append("<![CDATA[");
			buffer.append(query.getSetExtremesFunction());
			buffer.append("]]>");
			buffer.append("</SetExtremesFunction>");
		}

		toSpecialAttributesXml(buffer, query);

		// Only XY, category and pie charts get type-specific XML before the JSON block. Sankey,
		// Venn and map charts are described entirely by the embedded JSON.
		if (chart instanceof XYChart) {
			toXYXml(buffer, (XYChart) chart, query);
		} else if (chart instanceof CategoryChart) {
			toCategoryXml(buffer, (CategoryChart) chart, query);
		} else if (chart instanceof PieChart) {
			toPieXml(buffer, (PieChart) chart, query);
		}

		// Building the chart JSON here also lowers minYValue as data points are read. That is why
		// the placeholder substitution below has to come after this call.
		toChartJsonXml(buffer, chart, query);

		buffer.append("</ZalmeRioChart>");

		buffer.append("</ZalmeRioChartResponse>");

		String result = buffer.toString();

		// Every occurrence of the placeholder becomes the final minimum. For example, if the
		// lowest numeric y among the series is -12 and that is below minYValue's current value,
		// the attribute reads minYValue='-12'.
		result = ZalmerioUtil.replaceAll(result, MIN_Y_VALUE_PLACEHOLDER, String.valueOf(minYValue));

		return result;
	}

	/**
	 * Writes the x date format and the tooltip formatter as child elements, each only when the
	 * query sets it, with the content inside CDATA.
	 */
	protected void toSpecialAttributesXml(final StringBuffer buffer, final ZalmeRioChartQuery query) {
		if (query.getTooltipXDateFormat() != null) {
			buffer.append("<TooltipXDateFormat>");
			buffer.append("<![CDATA[");
			buffer.append(query.getTooltipXDateFormat());
			buffer.append("]]>");
			buffer.append("</TooltipXDateFormat>");
		}

		if (query.getTooltipFormatter() != null) {
			buffer.append("<TooltipFormatter>");
			buffer.append("<![CDATA[");
			buffer.append(query.getTooltipFormatter());
			buffer.append("]]>");
			buffer.append("</TooltipFormatter>");
		}
	}

	/**
	 * Overload resolution on the static XYChart type selects the time-axis variant of toXAxisXml.
	 * The y axis and data set writers are called in the same order for both chart kinds.
	 */
	protected void toXYXml(final StringBuffer buffer, final XYChart chart, final ZalmeRioChartQuery query) {
		toXAxisXml(buffer, chart, query);
		toYAxisXml(buffer, chart, query);
		toDataSetsXml(buffer, chart, query);
	}

	/**
	 * Because the argument has the static type CategoryChart, the categories-axis overload of
	 * toXAxisXml is the one that runs.
	 */
	protected void toCategoryXml(final StringBuffer buffer, final CategoryChart chart, final ZalmeRioChartQuery query) {
		toXAxisXml(buffer, chart, query);
		toYAxisXml(buffer, chart, query);
		toDataSetsXml(buffer, chart, query);
	}

	/**
	 * For an XY chart an XAxis element is produced only when the x axis is a TimeChartAxis. Other
	 * axis types add nothing to the buffer.
	 */
	protected void toXAxisXml(final StringBuffer buffer, final XYChart chart, final ZalmeRioChartQuery query) {
		final ZalmeRioChartAxis xAxis = chart.getxAxis();
		if (xAxis instanceof TimeChartAxis) {
			toTimeAxisXml(buffer, (TimeChartAxis) xAxis, query);
		} else if (xAxis instanceof CategoriesChartAxis) {

		}
	}

	protected void toXAxisXml(final StringBuffer buffer, final CategoryChart chart, final ZalmeRioChartQuery query) {
		final ZalmeRioChartAxis xAxis = chart.getxAxis();
		if (xAxis instanceof CategoriesChartAxis) {
			toCategoriesAxisXml(buffer, (CategoriesChartAxis) xAxis, query);
		}
	}

	/**
	 * Always emits an XAxis element with no children. Its attributes describe at most one plot
	 * band.
	 */
	protected void toTimeAxisXml(final StringBuffer buffer, final TimeChartAxis axis, final ZalmeRioChartQuery query) {
		buffer.append("<XAxis");

		// The plot band is written only when all four values are present: id and color non-null,
		// and from and to not equal to the -1 that marks them as unset. If any one is missing, no
		// band attributes are written at all.
		if (query.getxAxisPlotBandId() != null && query.getxAxisPlotBandFrom() != -1 && query.getxAxisPlotBandTo() != -1
				&& query.getxAxisPlotBandColor() != null) {
			buffer.append(" xAxisPlotBandId='");
			buffer.append(query.getxAxisPlotBandId());
			buffer.append("' xAxisPlotBandFrom='");
			buffer.append(query.getxAxisPlotBandFrom());
			buffer.append("' xAxisPlotBandTo='");
			buffer.append(query.getxAxisPlotBandTo());
			buffer.append("' xAxisPlotBandColor='");
			buffer.append(query.getxAxisPlotBandColor());
			buffer.append("'");
		}

		buffer.append(">");

		buffer.append("</XAxis>");
	}

	protected void toCategoriesAxisXml(final StringBuffer buffer, final CategoriesChartAxis axis,
			final ZalmeRioChartQuery query) {

	}

	protected void toYAxisXml(final StringBuffer buffer, final ZalmeRioChart chart, final ZalmeRioChartQuery query) {

	}

	protected void toDataSetsXml(final StringBuffer buffer, final ZalmeRioChart chart, final ZalmeRioChartQuery query) {

	}

	/**
	 * Serializes the series array that toDataSetsJsonArray builds, for callers that need the JSON
	 * as text.
	 */
	protected String toDataSetsJson(final ZalmeRioChart chart, final ZalmeRioChartQuery query) {
		return toDataSetsJsonArray(chart, query).toJSONString();
	}

	/**
	 * Flattens the chart's data sets into Highcharts series. A top-level set that has inner data
	 * sets contributes each inner set instead of itself. Within one such group, range-low and
	 * range-high sets are combined into a single Range series that is appended after the group's
	 * other series.
	 */
	protected JSONArray toDataSetsJsonArray(final ZalmeRioChart chart, final ZalmeRioChartQuery query) {
		final JSONArray dataSetsArray = new JSONArray();	
		final HashMap<String, ZalmeRioChartDataSet> setsMap = new HashMap<String, ZalmeRioChartDataSet>();
		final HashMap<String, JSONObject> jsonSetsMap = new HashMap<String, JSONObject>();		
		final List sets = chart.getDataSets();
		// index counts series across all groups in traversal order. It selects the palette color
		// for sets without one, and it becomes the heatmap row number, which getYAxisJsonObject
		// matches by walking the sets in the same order.
		int index = 0;
		// The four-dimensional test runs once, on the first data set reached (inner or top-level),
		// and its result applies to every later set.
		boolean is4DChecked = false;
		boolean is4d = false;
		
		for (int i = 0; i < sets.size(); i++) {
			final ZalmeRioChartDataSet dataset = (ZalmeRioChartDataSet) sets.get(i);
			if (dataset.getInnerDatasets() != null && dataset.getInnerDatasets().size() > 0) {
				final List list = dataset.getInnerDatasets();
				// This is a chart-wide answer: if any group anywhere has a range set, every inner
				// set in every group is built without the compact turbo format.
				final boolean isRange = isRangeChart(chart);
				JSONObject rangeLowDsJsonObj = null;
				JSONObject rangeHighDsJsonObj = null;
				
				for (int j = 0; j < list.size(); j++) {
					ZalmeRioChartDataSet ds = (ZalmeRioChartDataSet) list.get(j);
					
					if (is4DChecked == false) {
						is4DChecked = true;
						if (is4DChart(query, chart, ds)) {
							is4d = true;
							
							// Once a chart is four-dimensional, toTickPositionsJsonArray uses a
							// step of 1. This works because toChartJson builds the x axis after
							// the series.
							query.setUseAllTimeSlots(true);
							
							// The legend-entry objects for the distinct data sets and stacks are
							// added before any real series, so they lead the array.
							add4DDataSetsJsonArray(chart, query, dataSetsArray);
						}
					}					
					
					// allowTurbo is false for range charts. createRangeDataSet casts each point to
					// a JSONObject and reads its x and y keys, which the compact [x, y] arrays of
					// turbo mode do not have.
					final JSONObject dataSetJsonObj = toDataSetJsonObj(setsMap, jsonSetsMap, chart, ds, query, index++, !isRange, is4d);
					
					// A null result means the set's points were appended to a heatmap series
					// object that has already been returned once, so nothing new is added.
					if (dataSetJsonObj != null) {
						if (ds instanceof XYChartDataSet) {
							XYChartDataSet xyChartDataSet = (XYChartDataSet) ds;
							// Range-low and range-high series are held back instead of added. If a
							// group has several of either, only the last one is kept.
							if (xyChartDataSet.isRangeLow()) {
								rangeLowDsJsonObj = dataSetJsonObj;								
							} else if (xyChartDataSet.isRangeHigh()) {
								rangeHighDsJsonObj = dataSetJsonObj;
							} else {
								dataSetsArray.add(dataSetJsonObj);
							}
						} else {
							dataSetsArray.add(dataSetJsonObj);
						}
					}
				}
				
				// The Range series is built only when the group has both a low and a high set. A
				// group with just one of them drops it.
				if (rangeLowDsJsonObj != null && rangeHighDsJsonObj != null) {
					final JSONObject dataSetJsonObj = createRangeDataSet(dataSetsArray, rangeLowDsJsonObj, rangeHighDsJsonObj, query);
					if (dataSetJsonObj != null) {
						dataSetsArray.add(dataSetJsonObj);
					}
				}
			} else {
				if (is4DChecked == false) {
					is4DChecked = true;
					if (is4DChart(query, chart, dataset)) {
						is4d = true;
						
						query.setUseAllTimeSlots(true);
						
						add4DDataSetsJsonArray(chart, query, dataSetsArray);
					}
				}				
				
				// Top-level sets without inner sets always allow the turbo format, whether or not
				// the chart has range sets elsewhere.
				final JSONObject dataSetJsonObj = toDataSetJsonObj(setsMap, jsonSetsMap, chart, dataset, query, index++, true, is4d);
				if (dataSetJsonObj != null) {
					dataSetsArray.add(dataSetJsonObj);					
				}
			}
		}

		return dataSetsArray;
	}

	
	
	/**
	 * Returns the JSON array's entries as strings, casting each one. It falls back to
	 * defaultColors when the array is null or empty, so a missing "colors" key keeps the builder's
	 * palette.
	 */
	protected String[] convertJsonColorsToArr(JSONArray arr, String[] defaultColors) {
		if (arr != null && arr.size() != 0) {
			final String[] result = new String[arr.size()];
			for (int i = 0; i < arr.size(); i++)
				result[i] = (String) arr.get(i);
			
			return result;
		}
			
		return defaultColors;
	}
	
	/**
	 * Adds one legend-only entry per distinct data set id and one per distinct stack, visiting
	 * inner sets in place of their parents as toDataSetsJsonArray does. The two sets of seen keys
	 * persist across the whole walk, so no id and no stack gets a second entry.
	 */
	protected void add4DDataSetsJsonArray(final ZalmeRioChart chart, final ZalmeRioChartQuery query, final JSONArray dataSetsArray) {
		final HashSet<String> stackSet = new HashSet();
		final List sets = chart.getDataSets();
		final HashSet<String> dataSet = new HashSet();
		
		// Local copies let the external chart JSON's "colors" and "borderColors" replace the
		// palettes for this call only, leaving the builder's fields unchanged.
		String[] chartDataItemsColorsArr = this.chartDataItemsColorsArr;
		String[] chartSecondDataItemsColorsArr = this.chartSecondDataItemsColorsArr;
		if (query.getExternalChartJson() != null) {
			chartDataItemsColorsArr = 
					convertJsonColorsToArr((JSONArray) query.getExternalChartJson().get("colors"), 
							chartDataItemsColorsArr);
			chartSecondDataItemsColorsArr = 
					convertJsonColorsToArr((JSONArray) query.getExternalChartJson().get("borderColors"), 
							chartSecondDataItemsColorsArr);
		}
		
		for (int i = 0; i < sets.size(); i++) {
			final ZalmeRioChartDataSet dataset = (ZalmeRioChartDataSet) sets.get(i);
			
			if (dataset.getInnerDatasets() != null && dataset.getInnerDatasets().size() > 0) {
				List list = dataset.getInnerDatasets();
				for (int j = 0; j < list.size(); j++) {
					ZalmeRioChartDataSet ds = (ZalmeRioChartDataSet) list.get(j);
					
					add4DDataSetToJsonArray(chart, query, ds, dataSetsArray, dataSet, stackSet, 
							chartDataItemsColorsArr, chartSecondDataItemsColorsArr);
				}
			} else {
				add4DDataSetToJsonArray(chart, query, dataset, dataSetsArray, dataSet, stackSet, 
						chartDataItemsColorsArr, chartSecondDataItemsColorsArr);
			}			
		}		
	}
	
	/**
	 * Adds up to two legend objects for one data set: one for its id with legendID 1 and data set
	 * colors, and one for its stack with legendID 0 and the second palette. Each is added only the
	 * first time its key is seen.
	 */
	protected void add4DDataSetToJsonArray(final ZalmeRioChart chart, final ZalmeRioChartQuery query, final ZalmeRioChartDataSet set, final JSONArray dataSetsArray, final HashSet<String> dataSet, final HashSet<String> stackSet, final String[] chartDataItemsColorsArr, final String[] chartSecondDataItemsColorsArr) {
		String dataSetId = null;
		String name = set.getName();
		name = getEmptyStringValue(name);
		
		// A set whose name is empty after getEmptyStringValue is skipped entirely, so its stack
		// cannot add a legend entry through it either.
		if (name == null || name.length() <= 0)
			return;		
		
		name = getShortName(name, query);
		name = ZalmerioUtil.replaceAll(name, "=", "= ");
		
		dataSetId = set.getId();
		
		// The id falls back to the processed display name, so two sets with no id and the same
		// name share one legend entry.
		if (dataSetId == null || dataSetId.trim().length() == 0) {
			dataSetId = name;
		} else {
			dataSetId = getShortName(dataSetId, query);
		}

		if (!dataSet.contains(dataSetId)) {
			JSONObject tmpObj = new JSONObject();
			
			tmpObj.put("id", getEmptyStringValue(dataSetId));
			tmpObj.put("name", getEmptyStringValue(name));		
			
			tmpObj.put("legendID", 1);		
			
			if (set.getLegendName() != null && set.getLegendName().length() > 0)
				tmpObj.put("label", set.getLegendName());
			
			if (chartDataItemsColorsArr != null && chartDataItemsColorsArr.length > 0) {
				// Colors are assigned by how many distinct ids have been added so far, wrapping
				// around the palette. With a three-color palette, the fourth distinct id gets the
				// first color again. A "#" is prepended only when the entry does not already start
				// with one.
				String color = chartDataItemsColorsArr[dataSet.size() % chartDataItemsColorsArr.length];
				if (!color.startsWith("#"))
					color = "#" + color;
				
				tmpObj.put("color", color);
			}
			
			dataSet.add(dataSetId);
			
			dataSetsArray.add(tmpObj);			
		}		
		
		// Stacks are keyed by their raw value, so a null stack counts as one key of its own and
		// produces one entry with the empty-string handling applied to its id and name.
		if (!stackSet.contains(set.getStack())) {
			JSONObject tmpObj = new JSONObject();
			
			tmpObj.put("id", getEmptyStringValue(set.getStack()));
			tmpObj.put("name", getEmptyStringValue(set.getStack()));		
			
			tmpObj.put("legendID", 0);
			
			if (set.getStackLegendName() != null && set.getStackLegendName().length() > 0)
				tmpObj.put("label", set.getStackLegendName());			
			
			if (chartSecondDataItemsColorsArr != null && chartSecondDataItemsColorsArr.length > 0) {
				String color = chartSecondDataItemsColorsArr[stackSet.size() % chartSecondDataItemsColorsArr.length];
				if (!color.startsWith("#"))
					color = "#" + color;
				
				tmpObj.put("color", color);
			}				
			
			stackSet.add(set.getStack());
			
			dataSetsArray.add(tmpObj);			
		}	
	}
	
	/**
	 * A heatmap is never four-dimensional. Otherwise, an external chart JSON whose chart.type is
	 * stackedGroupedColumn (compared case-insensitively) makes it so, and an XY chart on a time
	 * axis does when the tested data set has a non-empty stack.
	 */
	protected boolean is4DChart(final ZalmeRioChartQuery query, final ZalmeRioChart chart, final ZalmeRioChartDataSet dataset) {
		if (chart.getChartType().equals("heatmap"))
			return false;
		
		if (query.getExternalChartJson() != null) {
			final JSONObject json = (JSONObject) query.getExternalChartJson().get("chart");
			
			if (json != null) {
				String type = (String) json.get("type");
				
				if (type != null && type.equalsIgnoreCase("stackedGroupedColumn")) {
					return true;
				}
			}
		}
		
		if (chart instanceof XYChart) {
			final XYChart xyChart = (XYChart) chart;
			final ZalmeRioChartAxis xAxis = xyChart.getxAxis();
			
			if (xAxis instanceof TimeChartAxis) {
				if (dataset.getStack() != null && dataset.getStack().length() > 0) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Merges a low series and a high series into one Highcharts range series by renaming their y
	 * values to low and high. It reuses and returns the low series object. It also raises the
	 * zIndex of every series already in dataSetsArray so that they draw above the range band.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected JSONObject createRangeDataSet(final JSONArray dataSetsArray, final JSONObject rangeLowDataSetJsonObj,
			final JSONObject rangeHighDataSetJsonObj, final ZalmeRioChartQuery query) {
		if (rangeLowDataSetJsonObj == null || rangeHighDataSetJsonObj == null)
			return null;

		// currZIndex starts at the higher numeric zIndex of the two input series, or 0 if neither
		// has a numeric one.
		int currZIndex = 0;
		final HashMap<Object, JSONObject> jsonObjects = new HashMap<Object, JSONObject>();

		final JSONArray rangeLowDataArrayObj = (JSONArray) rangeLowDataSetJsonObj.get("data");
		Object zIndex = rangeLowDataSetJsonObj.get("zIndex");
		if (zIndex != null && (zIndex instanceof Number)) {
			int zInd = ((Number) zIndex).intValue();
			if (zInd > currZIndex)
				currZIndex = zInd;
		}

		final JSONArray rangeHighDataArrayObj = (JSONArray) rangeHighDataSetJsonObj.get("data");
		zIndex = rangeHighDataSetJsonObj.get("zIndex");
		if (zIndex != null && (zIndex instanceof Number)) {
			int zInd = ((Number) zIndex).intValue();
			if (zInd > currZIndex)
				currZIndex = zInd;
		}

		// With no low data there is nothing to merge into, so the low series is returned as it is:
		// not renamed, and with no type change.
		if (rangeLowDataArrayObj == null)
			return rangeLowDataSetJsonObj;

		// Each low point's y is renamed to low. Points that have an x are also indexed by x so
		// that high points can find their partner.
		for (int i = 0; i < rangeLowDataArrayObj.size(); i++) {
			final JSONObject obj = (JSONObject) rangeLowDataArrayObj.get(i);
			Object x = obj.get("x");
			if (x != null) {
				jsonObjects.put(x, obj);
				Object y = obj.remove("y");
				if (y != null)
					obj.put("low", y);
			} else {
				Object y = obj.remove("y");
				if (y != null)
					obj.put("low", y);
			}
		}

		// A high point with an x is merged with the low point at the same x, or appended as a new
		// point if no low point has that x. For example, lows at x 1 and 2 and highs at x 2 and 3
		// give {1, low}, {2, low and high} and {3, high}.
		if (rangeHighDataArrayObj != null) {
			for (int i = 0; i < rangeHighDataArrayObj.size(); i++) {
				final JSONObject obj = (JSONObject) rangeHighDataArrayObj.get(i);
				Object x = obj.get("x");
				if (x != null) {
					Object y = obj.remove("y");
					obj.put("high", y);
					JSONObject currObj = jsonObjects.get(x);
					if (currObj != null) {
						ZalmerioUtil.mergeJson(currObj, obj);
					} else {
						rangeLowDataArrayObj.add(obj);
					}
				} else {
					// High points without an x are paired by position, and only while the position
					// is inside the low array. Extra high points beyond the low array's length are
					// dropped.
					if (i < rangeLowDataArrayObj.size()) {
						Object y = obj.remove("y");
						obj.put("high", y);
						JSONObject currObj = (JSONObject) rangeLowDataArrayObj.get(i);
						if (currObj != null) {
							ZalmerioUtil.mergeJson(currObj, obj);
						} else {
							rangeLowDataArrayObj.add(obj);
						}
					}
				}
			}
		}

		// The merged series is always named and identified as Range, whatever the low set was
		// called.
		rangeLowDataSetJsonObj.put("name", "Range");
		rangeLowDataSetJsonObj.put("id", "Range");

		final String type = (String) rangeLowDataSetJsonObj.get("type");
		String innerSeriesType = null;

		// A low series of type column becomes columnrange. Otherwise areasplinerange is used,
		// unless the query's extra data sets arearange.type to arearange, in which case arearange
		// is used and the chart's other series are drawn as lines.
		String chartUiOption = "areasplinerange";
		if (type != null && type.equals("column")) {
			chartUiOption = "columnrange";
		} else if (query != null && query.getExtraData() != null) {
			final String arearangeType = (String) query.getExtraData().get("arearange.type");
			if (arearangeType != null && arearangeType.equals("arearange")) {
				chartUiOption = "arearange";
				innerSeriesType = "line";
			}
		}

		// Series defaults from the configured highcharts ChartUIOption of the chosen range type
		// are merged into the Range series. When no configuration or option exists, nothing is
		// merged.
		final ChartConfiguration highChartsConf = ZalmeRioWidgetsManager.getIntsance().getChartConfiguration("highcharts");
		if (highChartsConf != null) {
			final ChartUIOption chartUIOption = highChartsConf.getChartUIOption(chartUiOption);
			if (chartUIOption != null) {
				final JSONObject uiOptionJsonObj = chartUIOption.toJsonObject(null);
				if (uiOptionJsonObj != null) {
					final JSONObject seriesObj = (JSONObject) uiOptionJsonObj.get("series");

					if (seriesObj != null) {
						ZalmerioUtil.mergeJson(rangeLowDataSetJsonObj, seriesObj);
					}
				}
			}
		}

		// Each series that already has a numeric zIndex at or below the current top is moved one
		// above it, and the top advances. For example, with the Range band at 3, series with
		// zIndex 1 and then 0 become 4 and 5. Series that have no zIndex are left unchanged.
		if (dataSetsArray != null && dataSetsArray.size() > 0) {
			for (int i = 0; i < dataSetsArray.size(); i++) {
				final JSONObject rangeInnerDataSetJsonObj = (JSONObject) dataSetsArray.get(i);
				zIndex = rangeInnerDataSetJsonObj.get("zIndex");
				if (zIndex != null && (zIndex instanceof Number)) {
					int zInd = ((Number) zIndex).intValue();
					if (zInd <= currZIndex) {
						currZIndex++;
						rangeInnerDataSetJsonObj.put("zIndex", currZIndex);
					}
				}

				// When arearange was chosen, every series already in the array is switched to type
				// line, including series from earlier groups.
				if (innerSeriesType != null && innerSeriesType.length() > 0) {
					rangeInnerDataSetJsonObj.put("type", innerSeriesType);
				}
			}
		}

		return rangeLowDataSetJsonObj;
	}

	/**
	 * Returns the lowest y, truncated to a long, across all data points, with inner sets taking
	 * the place of their parents. Since it starts at 0 the result is never positive: y values 3,
	 * -7 and 2 give -7, and all-positive data gives 0. Every point is cast to XYChartData.
	 */
	protected long getMinY(final ZalmeRioChart chart) {
		long minY = 0;
		
		final List sets = chart.getDataSets();
		for (int i = 0; i < sets.size(); i++) {
			final ZalmeRioChartDataSet dataset = (ZalmeRioChartDataSet) sets.get(i);
			if (dataset.getInnerDatasets() != null && dataset.getInnerDatasets().size() > 0) {
				final List list = dataset.getInnerDatasets();
				for (int j = 0; j < list.size(); j++) {
					ZalmeRioChartDataSet ds = (ZalmeRioChartDataSet) list.get(j);
					
					final List dataList = ds.getDataset();
					final int numberOfPoints = dataList.size();
					for (int k = 0; k < numberOfPoints; k++) {
						XYChartData data = (XYChartData) dataList.get(k);
						Object y = data.getYAxis();
						if (y != null && (y instanceof Number)) {
							long l = ((Number)y).longValue();
							if (l < minY)
								minY = l;
						}						
					}
				}
			} else {
				final List dataList = dataset.getDataset();
				final int numberOfPoints = dataList.size();
				for (int k = 0; k < numberOfPoints; k++) {
					XYChartData data = (XYChartData) dataList.get(k);
					Object y = data.getYAxis();
					if (y != null && (y instanceof Number)) {
						long l = ((Number)y).longValue();
						if (l < minY)
							minY = l;
					}						
				}
			}
		}
		
		return minY;
	}
	
	/**
	 * Converts one data set into a Highcharts series object with type, id, name, color, marker and
	 * data. It samples the points when there are too many and writes them as objects, or as
	 * compact [x, y] arrays in turbo mode. setsMap and jsonSetsMap are shared across calls for one
	 * chart, so duplicate ids reuse colors and heatmap sets share one series.
	 */
	protected JSONObject toDataSetJsonObj(final HashMap<String, ZalmeRioChartDataSet> setsMap,
			final HashMap<String, JSONObject> jsonSetsMap, final ZalmeRioChart chart, final ZalmeRioChartDataSet set,
			final ZalmeRioChartQuery query, final int index, final boolean allowTurbo, final boolean is4Dimension) {
		final String chartType = chart.getChartType();
		HashMap<String, String> categoriesMapping = null;
		boolean isStacked = false;
		boolean isHeatMap = chartType.equals("heatmap") ? true : false;
		// Stacked bar charts map each category label to its axis position so that bar points can
		// be placed by index. The chart is cast to CategoryChart here, so a stacked bar chart of
		// another kind would fail.
		if (chartType.equals("bar")) {
			final String chartGroupType = query.getChartModel().getChartGroupType();
			if ((chartGroupType != null) && chartGroupType.equals("stack")) {
				isStacked = true;
				final ZalmeRioChartAxis xAxis = ((CategoryChart) chart).getxAxis();
				if (xAxis instanceof CategoriesChartAxis) {
					categoriesMapping = getCategoriesIndexes((CategoriesChartAxis) xAxis, query);
				}
			}
		} else if (chartType.equals("heatmap") && chart instanceof CategoryChart) {
			final ZalmeRioChartAxis xAxis = ((CategoryChart) chart).getxAxis();
			if (xAxis instanceof CategoriesChartAxis) {
				categoriesMapping = getCategoriesIndexes((CategoriesChartAxis) xAxis, query);
			}
		}
		
		boolean useExistingJson = false;
		JSONObject dataSetObj = new JSONObject();
		ZalmeRioChartDataSet prevSet = null;
		// The first set seen with a given id is remembered, and later sets with the same id find
		// it as prevSet. In a heatmap, every set with an id writes into the single series object
		// stored under "main", and only the first call returns it.
		if (set != null && set.getId() != null && set.getId().length() > 0) {
			prevSet = setsMap.get(set.getId());
			if (prevSet == null)
				setsMap.put(set.getId(), set);
			
			if (isHeatMap) {
				JSONObject prevJson = jsonSetsMap.get("main");
				if (prevJson == null) {
					jsonSetsMap.put("main", dataSetObj);
				} else {
					dataSetObj = prevJson;
					useExistingJson = true;
				}
			}
		}
		
		// Reusing the shared heatmap object's data array makes each later set append its cells to
		// the same series.
		JSONArray dataArray = (JSONArray) dataSetObj.get("data");
		if (dataArray == null)
			dataArray = new JSONArray();

		// The axis time zone is used only for shifting x timestamps to GMT. It stays null for
		// charts that are not on a time axis.
		TimeZone userTimeZone = null;
		if (chart instanceof XYChart) {
			final XYChart xyChart = (XYChart) chart;
			final ZalmeRioChartAxis xAxis = xyChart.getxAxis();

			if (xAxis instanceof TimeChartAxis) {
				final TimeChartAxis timeChartAxis = (TimeChartAxis) xAxis;
				final String timeZoneId = timeChartAxis.getTimeZoneId();
				if (timeZoneId != null) {
					userTimeZone = TimeZone.getTimeZone(timeZoneId);
				}
			}
		}

		// A heatmap forces the series type. Otherwise the set's own chart type decides, and types
		// not listed below get no type key, so the chart-level type applies.
		final String type = isHeatMap ? "heatmap" : set.getChartType();
		if (type != null && type.length() > 0) {
			// Plain line series use the configured line type, which is spline unless the property
			// says otherwise.
			if (type.equals("line")) {
				String lineChartType = Configuration.getInstance().getPropertiesManager()
						.getProperty("zalmerio.eye.search.ui.lineChartType", "spline");
				dataSetObj.put("type", lineChartType);
			} else if (type.equals("bar")) {
				dataSetObj.put("type", "column");
			} else if (type.equals("scatter")) {
				dataSetObj.put("type", "scatter");
			} else if (type.equals("areaspline")) {
				dataSetObj.put("type", "areaspline");
			}
		}
		
		String dataSetId = null;
		String name = set.getName();
		name = getEmptyStringValue(name);
		
		// A set whose processed name is empty gets no id or name, and its dataSetId stays null, so
		// its points get an empty id.
		if (name != null && name.length() > 0) {
			name = getShortName(name, query);
			name = ZalmerioUtil.replaceAll(name, "=", "= ");
			
			dataSetId = set.getId();
			
			if (dataSetId == null || dataSetId.trim().length() == 0) {
				dataSetId = name;
			} else {
				dataSetId = getShortName(dataSetId, query);
			}
			
			// In a four-dimensional chart both the id and the name are prefixed with the stack.
			// For example, stack "A" and id "cpu" give the id "A , cpu". No separate stack key is
			// written in that case.
			if (is4Dimension) {
				dataSetId = getEmptyStringValue(set.getStack()) + " , " + getEmptyStringValue(dataSetId);
				name = set.getStack() + " , " + name;
				
				dataSetObj.put("id", dataSetId);
				dataSetObj.put("name", name);						
			} else {
				dataSetObj.put("id", dataSetId);
				dataSetObj.put("name", name);
				
				if (set.getStack() != null && set.getStack().length() > 0)
					dataSetObj.put("stack", set.getStack());				
				
				// A showInLegend value of 2 links the series to the id it would have had and
				// removes its own id, so the series has no separate legend entry.
				if (set.getShowInLegend() == 2) {
					dataSetObj.put("linkedTo", dataSetId);
					dataSetObj.remove("id");
				}					
			}
			
			// Long tooltip texts are split with "<br>" through ZalmerioUtil.splitStringByLength at
			// the configured line length, 100 by default. A limit of zero or less disables the
			// split.
			String tooltipText = set.getTooltipText();
			if (tooltipText != null) {
				int maxCharactersInLine = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.logPathTooltip.maxCharactersInLine", 100);
				
				if (maxCharactersInLine > 0 && tooltipText.length() > maxCharactersInLine)
					tooltipText = ZalmerioUtil.splitStringByLength(tooltipText, maxCharactersInLine, "<br>");
				
				dataSetObj.put("tooltipText", tooltipText);
			}
		}
	

		// A set with its own color keeps it. A set that repeats an earlier id, and has no color of
		// its own, reuses the earlier set's color. Otherwise the color comes from the palette by
		// index, and it is written back onto the set so later duplicates can see it.
		String color = set.getColor() != null ? set.getColor() : prevSet != null ? prevSet.getColor() : null;
		if (color == null) {
			if (chartDataItemsColorsArr != null && chartDataItemsColorsArr.length > 0) {
				color = chartDataItemsColorsArr[index % chartDataItemsColorsArr.length];
				color = "#" + color;
				set.setColor(color);
			}
		}

		if (color != null) {
			dataSetObj.put("color", color);
		}
		
		// A negative zIndex on the set means none, and the key is left out so that Highcharts
		// orders the series itself.
		if (set.getzIndex() >= 0) {
			dataSetObj.put("zIndex", set.getzIndex());			
		}
		
		// A marker symbol brings its radius and a hover state with the same radius. A fill color
		// is applied to both the marker and the hover state. A fill color without a symbol sets
		// only the marker's fill.
		final String markerSymbol = set.getMarkerSymbol();
		final String markerFillColor = set.getMarkerFillColor();
		if (markerSymbol != null || markerFillColor != null) {
			final JSONObject markerObj = new JSONObject();
			
			if (markerSymbol != null) {
				markerObj.put("symbol", markerSymbol);
				markerObj.put("radius", set.getMarkerRadius());
				
				final JSONObject statesObj = new JSONObject();
				final JSONObject hoverObj = new JSONObject();
				
				hoverObj.put("radius", set.getMarkerRadius());
				
				if (markerFillColor != null) {
					hoverObj.put("fillColor", markerFillColor);
				}				
				
				statesObj.put("hover", hoverObj);
				
				markerObj.put("states", statesObj);
			}			
			
			if (markerFillColor != null) {
				markerObj.put("fillColor", markerFillColor);
			}
			
			dataSetObj.put("marker", markerObj);
		}

		final List dataList = set.getDataset();
		final int numberOfPoints = dataList.size();
		
		// Set-level point limits come from configuration: turbo mode above 1000 points, at most
		// 500 points per series, and at most 100 for bar series outside zoomLine charts.
		final int turboThreshold = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.chart.turboThreshold", 1000);

		int maxNumberOfPoints = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.chart.maxNumberOfPoints", 500);
		
		if (type.equals("bar") && !chart.getChartType().equals("zoomLine")) {
			maxNumberOfPoints = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.chart.bar.maxNumberOfPoints", 100);
		}
		
		// Image rendering raises the limit to one above the turbo threshold, which is 1001 with
		// the defaults. Heatmaps keep their normal limit.
		final boolean isImage = query.getChartViewType().equals("jsImage") ? true : false;
		if (isImage && !isHeatMap) {
			maxNumberOfPoints = turboThreshold + 1;
		}
		
		// With too many points, every mod-th numeric point is kept. For example, 1200 points
		// against a limit of 500 give mod = 1200 / 500 + 1 = 3, so indexes 0, 3, 6 and so on are
		// kept, which is 400 points.
		int actualNumberOfPoints = numberOfPoints;
		int mod = -1;
		if (numberOfPoints > maxNumberOfPoints) {
			actualNumberOfPoints = maxNumberOfPoints;
			mod = (numberOfPoints / maxNumberOfPoints) + 1;
		}
	
		// Turbo mode writes each point as a bare [x, y] array. It is chosen only when allowed and
		// when the point count after sampling still exceeds the threshold.
		boolean exceedTurboThreshold = allowTurbo && actualNumberOfPoints > turboThreshold ? true : false;
		
		final boolean useChartPercisionOptimization = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("zalmerio.eye.search.ui.chart.useChartPercisionOptimization", true);
		
		// A positive disableMarkerMinSlots turns markers off once the set has that many points.
		// For example, with 50 slots a set of 60 points gets no markers.
		boolean markerEnabled = query.isMarkerEnabled(); 
		if (markerEnabled && query.getDisableMarkerMinSlots() > 0) {
			markerEnabled = numberOfPoints < query.getDisableMarkerMinSlots();
		}
		
		// Images never show markers, and when turbo is allowed they always use the compact array
		// format, whatever the point count.
		if (isImage) {
			markerEnabled = false;
			if (allowTurbo)
				exceedTurboThreshold = true;
		}
		
		XYChartData maxYData = null;
		for (int i = 0; i < numberOfPoints; i++) {
			XYChartData data = (XYChartData) dataList.get(i);
			Object y = data.getYAxis();

			Object yVal = null;
			boolean isZeroY = false;
			// maxYData is cleared for every point, so a replacement chosen in one sampling bucket
			// cannot carry over to the next.
			maxYData = null;
			
			// Sampling only skips points whose y is a Number. Points with a null or non-numeric y
			// are all kept, even when mod is in effect.
			if (mod > 1) {
				if (y instanceof Number) {
					if (i % mod != 0)
						continue;
					else {
						// Instead of the bucket's first point, the point with the highest y among
						// the mod points that start here is kept, comparing values truncated to
						// long. This keeps peaks visible after thinning.
						if (useChartPercisionOptimization) {
							for (int j = i + 1; j < i + mod && j < numberOfPoints; j++) {
								XYChartData tmpData = (XYChartData) dataList.get(j);
								Object tmpY = tmpData.getYAxis();						
								if (tmpY instanceof Number) {
									long lY = ((Number)y).longValue();
									long lTmpY = ((Number)tmpY).longValue();
									if (lTmpY > lY) {
										y = tmpY;
										maxYData = tmpData;
									}
								}							
							}
						}
					}
				}
			}
			
			// The point with the highest y supplies the x, the link and the extra data too, not
			// just the y value.
			if (useChartPercisionOptimization && maxYData != null) {
				data = maxYData;
			}
			
			// A NaN Double becomes 0 and other Doubles are kept as numbers. Every other non-null
			// y, Longs and Integers included, is written as its string form.
			if (y != null) {
				if (y instanceof Double) {
					if (((Double) y).isNaN())
						yVal = 0;
					else
						yVal = y;
				} else {
					yVal = y.toString();
				}
				
				// Numeric values lower the shared minYValue that later becomes the y axis minimum.
				// A y that truncates to 0, such as 0.4, marks the point for a hidden marker.
				if (y instanceof Number) {
					long l = ((Number)y).longValue();
					if (l < minYValue)
						minYValue = l;
					
					if (l == 0) {
						isZeroY = true;
					}
				}
			}
			
			Object x = data.getXAxis();
			Object xVal = null;
			
			boolean xValueIsString = false;
			// String x values are shortened and have JSON special characters replaced. Long and
			// Date values become epoch milliseconds, optionally shifted to GMT. Doubles are kept
			// as numbers. Anything else is converted to a string.
			if (x != null) {
				if (x instanceof String) {
					xVal = x.toString();
					xVal = getShortName((String) xVal, query);
					xVal = ZalmerioUtil.replaceJSONSpecialChars((String) xVal);
					xValueIsString = true;
				} else if (x instanceof Long || x instanceof Date) {
					Long l;
					if (x instanceof Long) {
						l = (Long) x;
					} else {
						l = ((Date) x).getTime();
					}
					
					// The shift uses the axis time zone. For charts without a time axis that zone
					// is null, and the call gets null.
					if (query.isAdjustTimestampsToGMT()) {
						Long adjustedLong = adjustTimestampToGMT(l, userTimeZone);
						xVal = adjustedLong;
					} else {
						xVal = l;
					}
				} else if (x instanceof Double) {
					xVal = x;
				} else {
					xVal = x.toString();
					xValueIsString = true;
				}
			}

			final String link = getLink(query, chart, data.getLinkWrapper());
			String linkStr = null;
			if (link != null && link.length() > 0) {
				linkStr = link;
			}

			// The point id joins the series id and the x value with a dash. For example, series
			// "cpu" and x 42 give "cpu-42". It is built before the empty-string handling below
			// changes string x values.
			String dataId = "";
			if (dataSetId != null) {
				dataId = dataSetId + "-" + xVal;
			}
			
			if (xVal instanceof String) {
				xVal = getEmptyStringValue((String) xVal);
			}

			// The branch follows the set's own type, not the Highcharts type written above. A
			// heatmap's forced type reaches the heatmap branch, and unknown types add no points.
			if (type.equals("line") || type.equals("scatter") || type.equals("areaspline")) {
				if (exceedTurboThreshold) {
					JSONArray arr = new JSONArray();
					arr.add(xVal);
					arr.add(yVal);
					
					dataArray.add(arr);
				} else {
					final JSONObject obj = new JSONObject();
					obj.put("id", dataId);
					obj.put("x", xVal);
					obj.put("y", yVal);

					if (linkStr != null)
						obj.put("link", linkStr);

					// Points whose y truncates to 0 always have their marker hidden, even when
					// markers are enabled for the series.
					if (isZeroY) {
						JSONObject markerObj = new JSONObject();
						markerObj.put("enabled", false);
						obj.put("marker", markerObj);						
					} else if (markerEnabled) {
						JSONObject markerObj = new JSONObject();
						markerObj.put("enabled", true);
						obj.put("marker", markerObj);						
					}
					
					// Extra data attached to a point can add its own keys to the point object.
					// This happens only in object mode, not in turbo arrays.
					ZalmeRioChartDataExtraData extraData = data.getExtraData();
					if (extraData != null) {
						extraData.updateJsChartDataExtraDataJsonObj(obj);
					}
					
					dataArray.add(obj);	
				}	
			} else if (type.equals("bar")) {
				if (exceedTurboThreshold) {
					JSONArray arr = new JSONArray();
					arr.add(xVal);
					arr.add(yVal);
					
					dataArray.add(arr);
				} else {
					final JSONObject obj = new JSONObject();
					obj.put("id", dataId);

					// String x values become the point name. In stacked bar charts they are also
					// placed at their category's position. If the mapped index cannot be parsed,
					// the point gets no x.
					if (xValueIsString) {
						obj.put("name", xVal);

						if (categoriesMapping != null) {
							final String categoriesIndex = categoriesMapping.get(xVal);
							if (categoriesIndex != null && categoriesIndex.length() > 0) {
								try {
									obj.put("x", Integer.parseInt(categoriesIndex));
								} catch (Exception e) {

								}
							}
						}
					} else {
						obj.put("x", xVal);
					}

					obj.put("y", yVal);

					if (linkStr != null)
						obj.put("link", linkStr);

					dataArray.add(obj);	
				}		
			} else if (type.equals("heatmap")) {
				final JSONObject obj = new JSONObject();
				obj.put("id", dataId);

				if (xValueIsString) {
					obj.put("name", xVal);

					if (categoriesMapping != null) {
						final String categoriesIndex = categoriesMapping.get(xVal);
						if (categoriesIndex != null && categoriesIndex.length() > 0) {
							obj.put("x", categoriesIndex);
						}
					}
				} else {
					obj.put("x", xVal);
				}

				// The row is the series index, so each data set forms one heatmap row. Its label
				// is the set name that getYAxisJsonObject puts at the same position.
				obj.put("y", index);
				obj.put("value", yVal);

				if (linkStr != null)
					obj.put("link", linkStr);

				dataArray.add(obj);				
			}
		}		
		
		dataSetObj.put("data", dataArray);

		// The shared heatmap object is returned only on its first use, so it appears in the series
		// array just once.
		return useExistingJson ? null : dataSetObj;
	}
	
	protected void toPieXml(final StringBuffer buffer, final PieChart chart, final ZalmeRioChartQuery query) {
		toPieDataSetsXml(buffer, chart, query);
	}

	protected void toPieDataSetsXml(final StringBuffer buffer, final PieChart chart, final ZalmeRioChartQuery query) {

	}

	protected String toPieDataSetsJson(final PieChart chart, final ZalmeRioChartQuery query) {
		return toPieDataSetsJsonArray(chart, query).toJSONString();
	}

	/**
	 * A pie series is produced only when the chart has exactly one data set. Zero or several sets
	 * give an empty series array.
	 */
	protected JSONArray toPieDataSetsJsonArray(final PieChart chart, final ZalmeRioChartQuery query) {
		final JSONArray pieDataSetsArray = new JSONArray();		
		final List sets = chart.getDataSets();
		if (sets != null && sets.size() == 1) {
			final PieChartDataSet set = (PieChartDataSet) sets.get(0);
			final JSONObject pieDataSetObj = toPieDataSetJsonObj(chart, set, query);
			if (pieDataSetObj != null) {
				pieDataSetsArray.add(pieDataSetObj);
			}
		}		
		return pieDataSetsArray;
	}
	
	/**
	 * Expects the node set first and the edge set second, and combines them into one sankey series
	 * with shared id and name. The caller checks that there are exactly two sets.
	 */
	protected JSONObject toSankeyDataSetJsonObj(final List sets, final ZalmeRioChartQuery query) {
		JSONObject sankeyDataSetObj = new JSONObject();

		sankeyDataSetObj.put("type", "sankey");

		SankeyChartDataSet nodeDataSet = (SankeyChartDataSet) sets.get(0);
		SankeyChartDataSet edgesDataSet = (SankeyChartDataSet) sets.get(1);
		String name = nodeDataSet.getName();

		// An empty or missing name becomes "Result" before the same shortening and escaping
		// applied to pie names.
		if (StringUtil.isEmpty(name)) {
			name = "Result";
		}

		name = getShortName(name, query);
		name = ZalmerioUtil.replaceJSONSpecialChars(name);
		name = ZalmerioUtil.replaceAll(name, "=", "= ");
		sankeyDataSetObj.put("id", name);
		sankeyDataSetObj.put("name", name);

		JSONArray nodesArray = getNodesArray(nodeDataSet);
		JSONArray dataArray = getEdgesArray(edgesDataSet);
		sankeyDataSetObj.put("nodes", nodesArray);
		sankeyDataSetObj.put("data", dataArray);
		final JSONArray keysArray = new JSONArray();
		// These keys tell Highcharts how to read each edge object in the data array, and they
		// match the fields getEdgesArray writes.
		keysArray.addAll(Arrays.asList("id", "color", "from", "to", "weight", "actualWeight" , "linkOpacity"));
		sankeyDataSetObj.put("keys", keysArray);
		final JSONArray nodeColorsArray = new JSONArray();
		nodeColorsArray.addAll(Arrays.asList("black"));
		sankeyDataSetObj.put("colors", nodeColorsArray);

		return sankeyDataSetObj;
	}

	/**
	 * Each node carries its id, its path, its color and its scaled weight. The unscaled weight is
	 * not written for nodes.
	 */
	private JSONArray getNodesArray(final SankeyChartDataSet nodesSet) {
		final JSONArray nodesArray = new JSONArray();

		List nodesDataSet = nodesSet.getDataset();

		for (Object o : nodesDataSet) {
			SankeyChartDataNode data = (SankeyChartDataNode) o;
			final JSONObject nodeObj = new JSONObject();
			nodeObj.put("id", data.getId());
			nodeObj.put("path", getPathAsJsonObj(data));
			nodeObj.put("color", data.getColor());
			nodeObj.put("weight", data.getScaledWeight());
			nodesArray.add(nodeObj);
		}

		return nodesArray;
	}

	/**
	 * Edges carry both the scaled weight that Highcharts draws and the actual weight for display,
	 * plus an opacity and a list of color and label pairs.
	 */
	private JSONArray getEdgesArray(final SankeyChartDataSet edgesSet) {
		final JSONArray edgesArray = new JSONArray();

		List edgesDataSet = edgesSet.getDataset();

		for (Object o : edgesDataSet) {
			SankeyChartDataEdge data = (SankeyChartDataEdge) o;
			final JSONObject edgeObj = new JSONObject();
			edgeObj.put("id", data.getId());
			edgeObj.put("path", getPathAsJsonObj(data));
			edgeObj.put("color", data.getColor());
			edgeObj.put("from", data.getFrom());
			edgeObj.put("to", data.getTo());
			edgeObj.put("weight", data.getScaledWeight());
			edgeObj.put("actualWeight", data.getWeight());
			edgeObj.put("linkOpacity",data.getOpacity());
			final JSONArray xplgLabelObj = new JSONArray();
			data.getColorLabelWrappers().forEach(colorLabelWrapper -> {
				JSONObject labelObj = new JSONObject();
				labelObj.put("color", colorLabelWrapper.getColor());
				labelObj.put("label", colorLabelWrapper.getLabel());
				xplgLabelObj.add(labelObj);
			});
			edgeObj.put("xplgLabel", xplgLabelObj);

			edgesArray.add(edgeObj);
		}

		return edgesArray;
	}

	/**
	 * Copies the path's nodes and edges into new lists before putting them in the JSON.
	 */
	private JSONObject getPathAsJsonObj(final SankeyChartData data) {
		SankeyChartPath path = data.getPath();
		JSONObject pathObj = new JSONObject();
		pathObj.put("nodes", new ArrayList<String>(path.getNodes()));
		pathObj.put("edges", new ArrayList<String>(path.getEdges()));

		return pathObj;
	}

	/**
	 * Builds one pie series whose slices take their id and name from the label and their size from
	 * the value.
	 */
	protected JSONObject toPieDataSetJsonObj(final ZalmeRioChart chart, final ZalmeRioChartDataSet set,
			final ZalmeRioChartQuery query) {
		final JSONObject pieDataSetObj = new JSONObject();

		pieDataSetObj.put("type", "pie");

		String name = set.getName();
		// An empty name becomes "Result". A null name is left as it is, and the series then gets
		// no id or name.
		if (name != null && name.length() == 0) {
			name = "Result";
		}

		if (name != null && name.length() > 0) {
			name = getShortName(name, query);
			name = ZalmerioUtil.replaceJSONSpecialChars(name);
			name = ZalmerioUtil.replaceAll(name, "=", "= ");
			pieDataSetObj.put("id", name);
			pieDataSetObj.put("name", name);
		}

		final JSONArray dataArray = new JSONArray();
		PieChartData data = null;

		final List dataList = set.getDataset();
		int index = 0;
		for (int i = 0; i < dataList.size(); i++) {
			data = (PieChartData) dataList.get(i);

			final String link = getLink(query, chart, data.getLinkWrapper());
			String linkStr = null;
			if (link != null && link.length() > 0) {
				linkStr = link;
			}

			final JSONObject dataObj = new JSONObject();

			// The palette index counts only slices without their own color, so preset colors do
			// not use up palette entries. The chosen color is written back onto the data point.
			String color = data.getColor();
			if (color == null) {
				if (chartDataItemsColorsArr != null && chartDataItemsColorsArr.length > 0) {
					color = chartDataItemsColorsArr[(index++) % chartDataItemsColorsArr.length];
					color = "#" + color;
					data.setColor(color);
				}
			}

			if (color != null) {
				dataObj.put("color", color);
			}

			// String.valueOf turns a null label into the text "null" before getEmptyStringValue
			// and getShortName are applied.
			String label = String.valueOf(data.getLabel());
			label = getEmptyStringValue(label);
			label = getShortName(label, query);
			dataObj.put("id", label);
			dataObj.put("name", label);

			Object yVal = null;

			// String values are shortened like labels. Numeric values are passed through
			// unchanged.
			if (data.getValue() instanceof String) {
				String value = String.valueOf(data.getValue());
				value = getShortName(value, query);
				yVal = value;
			} else {
				yVal = data.getValue();
			}

			dataObj.put("y", yVal);

			if (linkStr != null)
				dataObj.put("link", linkStr);

			dataArray.add(dataObj);
		}

		pieDataSetObj.put("data", dataArray);

		return pieDataSetObj;
	}

	/**
	 * Embeds the full chart JSON in CDATA. Building it here is what fills minYValue for the
	 * placeholder substitution in toXml.
	 */
	protected void toChartJsonXml(final StringBuffer buffer, final ZalmeRioChart chart, final ZalmeRioChartQuery query) {
		buffer.append("<ChartJsonObj>");
		buffer.append("<![CDATA[");
		JSONObject chartJsonObj = toChartJson(chart, query);
		buffer.append(chartJsonObj.toJSONString());
		buffer.append("]]>");
		buffer.append("</ChartJsonObj>");
	}
	
	/**
	 * True as soon as any inner data set is an XY range-low or range-high set. Top-level sets
	 * without inner sets are not examined.
	 */
	protected boolean isRangeChart(final ZalmeRioChart chart) {
		final List sets = chart.getDataSets();
		for (int i = 0; i < sets.size(); i++) {
			final ZalmeRioChartDataSet dataset = (ZalmeRioChartDataSet) sets.get(i);
			if (dataset.getInnerDatasets() != null && dataset.getInnerDatasets().size() > 0) {
				final List list = dataset.getInnerDatasets();
				for (int j = 0; j < list.size(); j++) {
					ZalmeRioChartDataSet ds = (ZalmeRioChartDataSet) list.get(j);
					if (ds instanceof XYChartDataSet) {
						XYChartDataSet xyChartDataSet = (XYChartDataSet) ds;
						if (xyChartDataSet.isRangeLow() || xyChartDataSet.isRangeHigh()) {
							return true;
						}
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * Assembles the options object. The order matters: the series are built before the tooltip and
	 * axes, so the y axis reads the final minYValue and the tick positions see any useAllTimeSlots
	 * change.
	 */
	protected JSONObject toChartJson(final ZalmeRioChart chart, final ZalmeRioChartQuery query) {
		final JSONObject chartJsonObj = new JSONObject();

		final JSONObject chartObj = getChartJsonObject(query, chart);
		chartJsonObj.put("chart", chartObj);

		final JSONObject creditsObj = getCreditsJsonObject(query, chart);
		chartJsonObj.put("credits", creditsObj);

		// Gadget queries get neither a legend nor a tooltip section, which leaves both to the
		// client's defaults.
		if (!query.isGadgets()) {
			final JSONObject legendObj = getLegendJsonObject(query, chart);
			chartJsonObj.put("legend", legendObj);
		}
		
		// Venn charts get no plot options. Range charts get plot options with turbo disabled,
		// matching the object-format points their series need.
		if (chart instanceof VennChart == false) {
			final boolean isRangeChart = isRangeChart(chart);
			final JSONObject plotOptionsObj = getPlotOptionsJsonObject(query, chart, isRangeChart);
			chartJsonObj.put("plotOptions", plotOptionsObj);
		}

		JSONArray seriesArray = null;
		if (chart instanceof PieChart) {
			seriesArray = toPieDataSetsJsonArray((PieChart) chart, query);
		} else if (chart instanceof SankeyChart) {
			seriesArray = toSankeyDataSetsJsonArray((SankeyChart) chart, query);
		}  else if (chart instanceof VennChart) {
			//Set Legend
			boolean showLegend = !"doNotShowLegend".equals(((VennChart) chart).getLegend());
			// For a Venn chart the legend section is replaced with just enabled true unless the
			// chart's legend setting is doNotShowLegend. In that case the ordinary legend built
			// above stays.
			if (showLegend) {
				final JSONObject legendEnabledObj = new JSONObject();
				legendEnabledObj.put("enabled", true);
				chartJsonObj.put("legend", legendEnabledObj);
			}
			seriesArray = toVennDataSetsJsonArray((VennChart) chart);
		} else {
			seriesArray = toDataSetsJsonArray(chart, query);
		}
		if (seriesArray != null) {
			chartJsonObj.put("series", seriesArray);
		}

		final JSONObject titleObj = getTitleJsonObject(query, chart);
		chartJsonObj.put("title", titleObj);

		if (!query.isGadgets()) {
			final JSONObject tooltipObj = getTooltipJsonObject(query, chart);
			chartJsonObj.put("tooltip", tooltipObj);
		}

		// Only XY and category charts get axes. Pie, Sankey, Venn and map charts have none.
		if (chart instanceof XYChart || chart instanceof CategoryChart) {
			final JSONObject xAxisObj = getXAxisJsonObject(query, chart);
			chartJsonObj.put("xAxis", xAxisObj);

			final JSONObject yAxisObj = getYAxisJsonObject(query, chart);
			chartJsonObj.put("yAxis", yAxisObj);
		}

		// The external JSON is merged last, after every generated key, through
		// ZalmerioUtil.mergeJson, so its values can reach any section.
		if (query.getExternalChartJson() != null) {
			final JSONObject externalChartJson = query.getExternalChartJson();
			ZalmerioUtil.mergeJson(chartJsonObj, externalChartJson);
		}


		return chartJsonObj;
	}

	/**
	 * A Venn series is produced only when the chart has exactly one data set. Otherwise the series
	 * array is empty.
	 */
	private JSONArray toVennDataSetsJsonArray(final VennChart vennChart) {
		final JSONArray vennDataSetsArray = new JSONArray();
		final List sets = vennChart.getDataSets();
		if (sets != null && sets.size() == 1) {
			JSONObject vennDataSetObj = this.toVennDataSetJsonObj(sets, vennChart.getLegend());
			if (vennDataSetObj != null) {
				vennDataSetsArray.add(vennDataSetObj);
			}
		}
		return vennDataSetsArray;
	}

	/**
	 * Builds the venn series, with one data entry per group holding its label, its member set
	 * names and its sum. Per-group custom data carries the tooltip content and the legend names.
	 * Any exception while reading the groups is logged, and the series is returned with empty
	 * data.
	 */
	private JSONObject toVennDataSetJsonObj(final List sets, final String legendProperty) {
		final JSONObject vennDataSetObj = new JSONObject();

		vennDataSetObj.put("legendType", "point");

		//Show the legend unless it is turned off, and pass the legend state on
		boolean showLegend = !"doNotShowLegend".equals(legendProperty);
		vennDataSetObj.put("showInLegend", showLegend);

		if (showLegend) {
			final JSONObject legendState = new JSONObject();
			legendState.put("legendState", legendProperty);
			vennDataSetObj.put("custom", legendState);
		}

		vennDataSetObj.put("type", "venn");

		// Tooltip element lists are off by default. At most 10 elements are shown per tooltip. The
		// "other" group gets its own configured circle color.
		boolean generateTooltip = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("widget.charts.venn.generate.tooltip.elements", false);
		int numberOfElementsToShowInTooltip = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsInt("widget.charts.venn.max.number.of.elements.to.show.in.tooltip", 10);
		String otherCircleColor = Configuration.getInstance().getPropertiesManager()
				.getProperty("widget.charts.venn.others.circle.color", "#A7A7A8");

		final JSONArray nodesArray = new JSONArray();

		try {
			ArrayList rawDataSets = ((ZalmeRioChartDataSet) sets.get(0)).getDataset();
			for (Object o : rawDataSets) {
				VennGroup data = (VennGroup) o;
				final JSONObject nodeObj = new JSONObject();

				nodeObj.put("name", data.getLabelName());

				final JSONArray setsArray = new JSONArray();
				setsArray.addAll(data.getSets());
				nodeObj.put("sets", setsArray);

				nodeObj.put("value", data.getSum());

				// Groups marked to hide their label get data labels disabled for that entry only.
				if (data.isHideLabel()) {
					final JSONObject dataLabelObj = new JSONObject();
					dataLabelObj.put("enabled", false);
					nodeObj.put("dataLabels", dataLabelObj);
				}

				final JSONObject customObj = new JSONObject();

				if (generateTooltip) {

					// Regular groups get a default tooltip with their size, name, sum and the
					// first elements of their tooltip map, in the map's iteration order.
					if (!(data instanceof VennOtherGroup)) {
						customObj.put("tooltipType", "default");
						final JSONObject tooltipDataObj = new JSONObject();
						tooltipDataObj.put("size", data.getTooltipSize());

						String tooltipName = data.getLabelName();
						// The tooltip title uses the group's separate tooltip name only when that
						// name differs from the label name.
						if (data.isTooltipNameDifferentFromLabelName()) {
							tooltipName = data.getTooltipName();
						}

						tooltipDataObj.put("tooltipName", tooltipName);
						tooltipDataObj.put("valueSum", data.getSum());
						JSONArray elementsArray = new JSONArray();
						// A configured cap below 1 is treated as 10.
						if (numberOfElementsToShowInTooltip < 1) {
							numberOfElementsToShowInTooltip = 10;
						}
						for (Map.Entry<String, Double> tooltipElement : data.getTooltipElements().entrySet()) {
							JSONObject element = new JSONObject();
							element.put("name", tooltipElement.getKey());
							element.put("value", tooltipElement.getValue());
							elementsArray.add(element);
							if (--numberOfElementsToShowInTooltip < 1) {
								break;
							}
						}

						tooltipDataObj.put("elements", elementsArray);
						customObj.put("tooltipData", tooltipDataObj);

					} else {

						// The catch-all "other" group gets an "other" tooltip with its size, value
						// sum, number of intersections and number of individual sets, instead of
						// an element list.
						customObj.put("tooltipType", "other");
						final JSONObject tooltipObj = new JSONObject();
						tooltipObj.put("size", ((VennOtherGroup) data).getSize());
						tooltipObj.put("valueSum", ((VennOtherGroup) data).getValueSum());
						tooltipObj.put("intersections", ((VennOtherGroup) data).getNumberOfIntersections());
						tooltipObj.put("individualSets", ((VennOtherGroup) data).getNumberOfIndividualSets());
						customObj.put("tooltipData", tooltipObj);
					}
				} else {
					// Without generated tooltips, only the "other" group stores its initial value
					// in the custom data.
					if (data instanceof VennOtherGroup) {
						customObj.put("initialValue", ((VennOtherGroup) data).getInitialValue());
					}
				}

				if (data instanceof VennOtherGroup) {
					nodeObj.put("color", otherCircleColor);
				}

				// A group's legend name is passed on only when the chart shows a legend and the
				// group asks to appear in it.
				if (showLegend && data.isShowLegend()) {
					customObj.put("legendName", data.getLegendName());
				}

				// The custom key is added only when one of the branches above put something in it.
				if (!customObj.isEmpty()) {
					nodeObj.put("custom", customObj);
				}

				nodesArray.add(nodeObj);
			}

			vennDataSetObj.put("data", nodesArray);

			return vennDataSetObj;
		} catch (Exception e) {
			log.error("Invalid conversion of Venn chart.", e);
			vennDataSetObj.put("data", new JSONArray());
			return vennDataSetObj;
		}
	}

	/**
	 * A Sankey series needs exactly two data sets, nodes then edges. Any other count produces an
	 * empty series array.
	 */
	private JSONArray toSankeyDataSetsJsonArray(final SankeyChart sankeyChart, final ZalmeRioChartQuery query) {
		final JSONArray sankeyDataSetsArray = new JSONArray();
		final List sets = sankeyChart.getDataSets();
		if (sets != null && sets.size() == 2) {
			JSONObject sankeyDataSetObj = this.toSankeyDataSetJsonObj(sets, query);
			if (sankeyDataSetObj != null) {
				sankeyDataSetsArray.add(sankeyDataSetObj);
			}
		}
		return sankeyDataSetsArray;
	}
	
	/**
	 * Whether a non-gadget chart gets an empty (null) background color.
	 */
	protected boolean allowEmptyBackground() {
		return true;
	}

	/**
	 * Builds the chart section: the Highcharts type, the background, the margins, the size,
	 * zooming and a tooltip wrapper div.
	 */
	protected JSONObject getChartJsonObject(final ZalmeRioChartQuery query, final ZalmeRioChart chart) {
		final JSONObject chartObj = new JSONObject();

		final String chartType = chart.getChartType();
		if (chartType != null) {
			final String highChartsChartType = getHighChartsChartType(chartType);
			if (highChartsChartType != null) {
				chartObj.put("type", highChartsChartType);
			}
		}

		// Gadgets use the query's background color when one is set. Other charts get an explicit
		// null background whenever allowEmptyBackground returns true.
		if (query.isGadgets()) {
			if (query.getBackgroundColor() != null) {
				chartObj.put("backgroundColor", query.getBackgroundColor());
			}
		} else {
			if (allowEmptyBackground())
				chartObj.put("backgroundColor", null);
		}

		// Margins of -1 or below mean none is set and are left out. Zero is a valid margin and is
		// written.
		if (query.getMarginTop() > -1) {
			chartObj.put("marginTop", query.getMarginTop());
		}

		if (query.getMarginLeft() > -1) {
			chartObj.put("marginLeft", query.getMarginLeft());
		}

		if (query.getMarginRight() > -1) {
			chartObj.put("marginRight", query.getMarginRight());
		}

		if (query.getMarginBottom() > -1) {
			chartObj.put("marginBottom", query.getMarginBottom());
		}

		if (query.getWidth() > 0) {
			chartObj.put("width", query.getWidth());
		}

		if (query.getHeight() > 0) {
			chartObj.put("height", query.getHeight());
		}

		if (query.getZoomType() != null) {
			chartObj.put("zoomType", query.getZoomType());
		}
		
		if (chart.getTooltipWrapperDiv() != null) {
			chartObj.put("tooltipWrapperDiv", chart.getTooltipWrapperDiv());
		}


		return chartObj;
	}

	/**
	 * Maps the model's chart type to a Highcharts series type. Any type not listed, including line
	 * and zoomLine, becomes the configured line type, which is spline by default.
	 */
	protected String getHighChartsChartType(final String chartType) {
		String highChartsChartType = null;

		if (chartType != null) {
			if (chartType.equals("pie")) {
				highChartsChartType = "pie";
			} else if (chartType.equals("bar")) {
				highChartsChartType = "column";
			} else if (chartType.equals("scatter")) {
				highChartsChartType = "scatter";
			} else if (chartType.equals("areaspline")) {
				highChartsChartType = "areaspline";
			} else if (chartType.equals("heatmap")) {
				highChartsChartType = "heatmap";
			} else if (chartType.equals("sankey")) {
				highChartsChartType = "sankey";
			} else if (chartType.equals("venn")) {
				highChartsChartType = "venn";
			} else {
				String lineChartType = Configuration.getInstance().getPropertiesManager()
						.getProperty("zalmerio.eye.search.ui.lineChartType", "spline");
				highChartsChartType = lineChartType;
			}
		}

		return highChartsChartType;
	}

	protected JSONObject getCreditsJsonObject(final ZalmeRioChartQuery query, final ZalmeRioChart chart) {
		final JSONObject creditsObj = new JSONObject();

		// Credits are always turned off.
		creditsObj.put("enabled", false);

		return creditsObj;
	}

	/**
	 * Copies the query's legend settings. The background color and layout are added only when they
	 * are set.
	 */
	protected JSONObject getLegendJsonObject(final ZalmeRioChartQuery query, final ZalmeRioChart chart) {
		final JSONObject legendObj = new JSONObject();

		legendObj.put("enabled", query.isLegendEnabled());
		legendObj.put("borderWidth", query.getLegendBorderWidth());
		legendObj.put("verticalAlign", query.getLegendVerticalAlign());
		legendObj.put("align", query.getLegendAlign());

		if (query.getLegendBackgroundColor() != null) {
			legendObj.put("backgroundColor", query.getLegendBackgroundColor());
		}

		legendObj.put("x", query.getLegendX());
		legendObj.put("y", query.getLegendY());
		if (query.getLayout() != null) {
			legendObj.put("layout", query.getLayout());
		}

		return legendObj;
	}

	/**
	 * The flag turns the turbo threshold off (0) for range charts, so Highcharts accepts any
	 * number of object-format points. Other charts keep the configured threshold, 1000 by default.
	 */
	protected JSONObject getPlotOptionsJsonObject(final ZalmeRioChartQuery query, final ZalmeRioChart chart,
			final boolean disableTurboThreshold) {
		final JSONObject plotOptionsObj = new JSONObject();

		JSONObject seriesPlotOptionsObj = new JSONObject();

		if (query.isAllowItemClick()) {
			seriesPlotOptionsObj.put("cursor", "pointer");
		}	

		seriesPlotOptionsObj.put("lineWidth", query.getLineWidth());
		
		int turboThreshold = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.chart.turboThreshold", 1000);
		
		if (disableTurboThreshold)
			turboThreshold = 0;

		seriesPlotOptionsObj.put("turboThreshold", turboThreshold);

		
		plotOptionsObj.put("series", seriesPlotOptionsObj);

		final String chartType = chart.getChartType();
		if (chartType != null) {
			// One marker object and one states object are shared by the areaspline and line
			// sections. Both use the query's marker flag and radius and its line width on hover.
			JSONObject markerPlotOptionsObj = new JSONObject();
			markerPlotOptionsObj.put("enabled", query.isMarkerEnabled());
			markerPlotOptionsObj.put("radius", query.getMarkerRadius());

			JSONObject statesPlotOptionsObj = new JSONObject();
			JSONObject hoverPlotOptionsObj = new JSONObject();
			hoverPlotOptionsObj.put("lineWidth", query.getLineWidth());
			statesPlotOptionsObj.put("hover", hoverPlotOptionsObj);

			// Line charts get these settings under both areaspline and line, and areaspline charts
			// under areaspline only.
			if (chartType.equals("line") || chartType.equals("areaspline")) {
				JSONObject areaSplinePlotOptionsObj = new JSONObject();
				areaSplinePlotOptionsObj.put("marker", markerPlotOptionsObj);
				areaSplinePlotOptionsObj.put("states", statesPlotOptionsObj);
				
				plotOptionsObj.put("areaspline", areaSplinePlotOptionsObj);
			} 

			// Stacked bar charts stack their columns normally. Unstacked bar charts add no column
			// section.
			if (chartType.equals("bar")) {
				final String chartGroupType = query.getChartModel().getChartGroupType();
				if ((chartGroupType != null) && chartGroupType.equals("stack")) {
					JSONObject columnPlotOptionsObj = new JSONObject();
					columnPlotOptionsObj.put("stacking", "normal");
					
					plotOptionsObj.put("column", columnPlotOptionsObj);
				}
			} else if (chartType.equals("line")) {
				JSONObject linePlotOptionsObj = new JSONObject();
				linePlotOptionsObj.put("marker", markerPlotOptionsObj);
				linePlotOptionsObj.put("states", statesPlotOptionsObj);
				
				plotOptionsObj.put("line", linePlotOptionsObj);					
			} else if (chartType.equals("pie") && (query instanceof ZalmeRioChartImageQuery)) {
				JSONObject piePlotOptionsObj = new JSONObject();
				JSONObject dataLabelsObj = new JSONObject();
				
				dataLabelsObj.put("formatter", "PALCEHOLDER_PIE_CHART_DATA_LABELS_FORMATTER");				
				
				piePlotOptionsObj.put("dataLabels", dataLabelsObj);
				
				plotOptionsObj.put("pie", piePlotOptionsObj);
			}
		}

		return plotOptionsObj;
	}

	protected JSONObject getTitleJsonObject(final ZalmeRioChartQuery query, final ZalmeRioChart chart) {
		final JSONObject titleObj = new JSONObject();

		// The title text is null, so no chart title is drawn.
		titleObj.put("text", null);

		return titleObj;
	}

	/**
	 * Copies the query's tooltip settings, including the background color, even when that is null.
	 */
	protected JSONObject getTooltipJsonObject(final ZalmeRioChartQuery query, final ZalmeRioChart chart) {
		final JSONObject tooltipObj = new JSONObject();

		tooltipObj.put("enabled", query.isTooltipEnabled());
		tooltipObj.put("shared", query.isTooltipShared());
		tooltipObj.put("crosshairs", query.isTooltipCrosshairs());
		tooltipObj.put("backgroundColor", query.getTooltipBackgroundColor());
		tooltipObj.put("borderWidth", query.getTooltipBorderWidth());
		tooltipObj.put("shadow", query.isTooltipShadow());
		tooltipObj.put("useHTML", query.isTooltipUseHTML());
		
		return tooltipObj;
	}

	/**
	 * Builds the x axis: a datetime axis for XY charts, and categories, tick positions or a linear
	 * type for category charts, followed by the common line, tick and label settings.
	 */
	protected JSONObject getXAxisJsonObject(final ZalmeRioChartQuery query, final ZalmeRioChart chart) {
		final JSONObject xAxisObj = new JSONObject();

		boolean showLastLabel = true;

		// XY charts always use a datetime axis and hide the last label.
		if (chart instanceof XYChart) {
			xAxisObj.put("type", "datetime");
			showLastLabel = false;

			final ZalmeRioChartAxis xAxis = ((XYChart) chart).getxAxis();

			// Explicit tick positions are written for time axes on charts that are not live. A
			// zoomLine chart gets them only for searches or image rendering, so interactive
			// zooming keeps automatic ticks.
			if (!query.isLive() && xAxis instanceof TimeChartAxis) {
				if (chart.isSearch() || query.getChartViewType().equals("jsImage") || !chart.getChartType().equals("zoomLine")) {
					JSONArray tickPositionsArray = toTickPositionsJsonArray((TimeChartAxis) xAxis, query);
					if (tickPositionsArray != null) {
						xAxisObj.put("tickPositions", tickPositionsArray);
					}
				}
			}
		} else if (chart instanceof CategoryChart) {
			// For a category chart the kind of x axis decides between category names, explicit
			// time ticks and a plain linear axis.
			final ZalmeRioChartAxis xAxis = ((CategoryChart) chart).getxAxis();
			if (xAxis instanceof CategoriesChartAxis) {
				JSONArray categoriesArray = toCategoriesJsonArray((CategoriesChartAxis) xAxis, query);
				if (categoriesArray != null) {
					xAxisObj.put("categories", categoriesArray);
				}
			} else if (xAxis instanceof TimeChartAxis) {
				JSONArray tickPositionsArray = toTickPositionsJsonArray((TimeChartAxis) xAxis, query);
				if (tickPositionsArray != null) {
					xAxisObj.put("tickPositions", tickPositionsArray);
				}
			} else if (xAxis instanceof LinearChartAxis) {
				xAxisObj.put("type", "linear");
			}
		}

		xAxisObj.put("opposite", query.isxAxisOpposite());
		xAxisObj.put("lineColor", query.getxAxisLineColor());
		xAxisObj.put("lineWidth", query.getxAxisLineWidth());
		xAxisObj.put("showLastLabel", showLastLabel);
		xAxisObj.put("tickLength", query.getxAxisTickLength());
		xAxisObj.put("minorTickLength", query.getxAxisMinorTickLength());

		JSONObject labelsObj = new JSONObject();
		labelsObj.put("enabled", query.isxAxisLabelEnabled());
		labelsObj.put("rotation", query.getxAxisLabelRotation());		
		
		if (chart instanceof XYChart) {
			final ZalmeRioChartAxis xAxis = ((XYChart) chart).getxAxis();

			if (xAxis instanceof TimeChartAxis) {
				String format = null;
				if (query.getxAxisLabelsFormatter() != null) {
					format = query.getxAxisLabelsFormatter();
				} else {
					format = "%b %e, %H:%M";
				}
				
				// Time-axis labels are wrapped as a format string. The default "%b %e, %H:%M"
				// applies when the query supplies none.
				labelsObj.put("format", "{value: " + format + "}");
			}
		}
		
		labelsObj.put("y", query.getxAxisLabelY());
		xAxisObj.put("labels", labelsObj);

		// A tick pixel interval of zero or less is left out, so Highcharts keeps its default
		// spacing.
		if (query.getxAxisTickPixelInterval() > 0) {
			xAxisObj.put("tickPixelInterval", query.getxAxisTickPixelInterval());
		}

		return xAxisObj;
	}

	protected String toTickPositionsJson(final TimeChartAxis axis, final ZalmeRioChartQuery query) {
		return toTickPositionsJsonArray(axis, query).toJSONString();
	}

	/**
	 * Picks about six evenly spaced tick times, or every slot when useAllTimeSlots is set, and
	 * optionally shifts them to GMT with the query's time zone.
	 */
	protected JSONArray toTickPositionsJsonArray(final TimeChartAxis axis, final ZalmeRioChartQuery query) {
		final JSONArray tickPositionsArray = new JSONArray();		
		final List times = axis.getTimes();
		int mod = query.isUseAllTimeSlots() ? 1 : times.size() / 6;
		if (mod == 0)
			mod = 1;
		final TimeZone userTimeZone = query.getUserTimeZone();
		
		for (int i = 0; i < times.size(); i++) {
			// The last slot is always included. For example, 20 times give a step of 20 / 6 = 3,
			// so indexes 0, 3, 6, 9, 12, 15, 18 and 19 become 8 ticks. Fewer than 6 times give a
			// step of 0, which becomes 1, so every slot is used.
			if (i % mod == 0 || i >= times.size() - 1) {
				Long time = (Long) times.get(i);					
				
				if (query.isAdjustTimestampsToGMT()) {
					time = adjustTimestampToGMT(time, userTimeZone);
				}
				
				tickPositionsArray.add(time);
			}
		}
		
		return tickPositionsArray;
	}

	protected String toCategoriesJson(final CategoriesChartAxis axis, final ZalmeRioChartQuery query) {
		return toCategoriesJsonArray(axis, query).toJSONString();
	}

	/**
	 * Category labels go through getShortName and the empty-string handling in the same order as
	 * in getCategoriesIndexes, so the bar and heatmap lookups match these names.
	 */
	protected JSONArray toCategoriesJsonArray(final CategoriesChartAxis axis, final ZalmeRioChartQuery query) {
		final JSONArray categoriesArray = new JSONArray();
		final List categories = axis.getCategoriesNames();
				
		for (int i = 0; i < categories.size(); i++) {
			String label = (String) categories.get(i);
			label = getShortName(label, query);
			label = getEmptyStringValue(label);
			categoriesArray.add(label);
		}
		
		return categoriesArray;
	}
	
	/**
	 * Maps each processed label to its position as a string. If two labels become identical after
	 * processing, the later position wins.
	 */
	protected HashMap<String, String> getCategoriesIndexes(final CategoriesChartAxis axis, final ZalmeRioChartQuery query) {
		final HashMap<String, String> map = new HashMap<String, String>();
		final List categories = axis.getCategoriesNames();
				
		for (int i = 0; i < categories.size(); i++) {
			String label = (String) categories.get(i);
			label = getShortName(label, query);
			label = getEmptyStringValue(label);
			map.put(label, String.valueOf(i));
		}
		
		return map;
	}

	/**
	 * Builds the y axis, with its minimum taken from the minYValue that the series building just
	 * lowered.
	 */
	protected JSONObject getYAxisJsonObject(final ZalmeRioChartQuery query, final ZalmeRioChart chart) {
		final JSONObject yAxisObj = new JSONObject();

		yAxisObj.put("allowDecimals", query.isyAxisAllowDecimals());
		yAxisObj.put("gridLineColor", query.getyAxisGridLineColor());
		yAxisObj.put("min", minYValue);

		JSONObject titleObj = new JSONObject();
		titleObj.put("text", null);
		yAxisObj.put("title", titleObj);

		JSONObject labelsObj = new JSONObject();
		labelsObj.put("enabled", query.isyAxisLabelEnabled());
		yAxisObj.put("labels", labelsObj);

		final Properties extraData = query.getExtraData();
		if (extraData != null) {
			// With automatic scaling requested in the extra data, min, max and minRange are reset
			// to null, so the computed minimum is discarded.
			if ("true".equals(extraData.getProperty("xplg_autoScaleAxes"))) {
				yAxisObj.put("min", null);
				yAxisObj.put("max", null);
				yAxisObj.put("minRange", null);			}
			
			// A decimals value must parse as an integer. A non-numeric value throws
			// NumberFormatException.
			if (StringUtil.isNotEmpty(extraData.getProperty("xplg_yAxisDecimals")))
				yAxisObj.put("decimals", Integer.parseInt(extraData.getProperty("xplg_yAxisDecimals")));
		}		

		// Heatmap rows are labelled with the set names in the same flattened order that
		// toDataSetsJsonArray numbers them, with a null name shown as an empty label.
		if (chart.getChartType().equals("heatmap")) {
			final List sets = chart.getDataSets();	
			
			int index = 0;
			
			final JSONArray arr = new JSONArray();
			
			for (int i = 0; i < sets.size(); i++) {
				final ZalmeRioChartDataSet dataset = (ZalmeRioChartDataSet) sets.get(i);
				if (dataset.getInnerDatasets() != null && dataset.getInnerDatasets().size() > 0) {
					final List list = dataset.getInnerDatasets();
					if (list != null) {
						for (int j = 0; j < list.size(); j++) {
							ZalmeRioChartDataSet ds = (ZalmeRioChartDataSet) list.get(j);
							
							String name = ds.getName();
							name = name == null ? "" : name;
							
							arr.add(name);
						}						
					}		
				} else {
					String name = dataset.getName();
					name = name == null ? "" : name;						
					
					arr.add(name);
				}
			}
			
			yAxisObj.put("categories", arr);
		}		

		return yAxisObj;
	}
}
