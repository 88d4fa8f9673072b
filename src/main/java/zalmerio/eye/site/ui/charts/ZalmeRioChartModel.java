/*
 * Holds the display settings for one chart and builds the matching chart view object. createChart
 * maps a type name to a chart class and copies the size and the search flag into it.
 * setBaseDirectory also pushes the directory to a chart already given through setChart.
 * getNumberValue turns mixed cell values into numbers or null.
 */
package zalmerio.eye.site.ui.charts;

import java.text.NumberFormat;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

import zalmerio.eye.search.computation.core.SearchPercentNumber;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.charts.models.CategoriesXYChartModel;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChart;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartQuery;
import zalmerio.eye.site.ui.charts.view.types.CategoryChart;
import zalmerio.eye.site.ui.charts.view.types.GraphChart;
import zalmerio.eye.site.ui.charts.view.types.MapChart;
import zalmerio.eye.site.ui.charts.view.types.PieChart;
import zalmerio.eye.site.ui.charts.view.types.SankeyChart;
import zalmerio.eye.site.ui.charts.view.types.VennChart;
import zalmerio.eye.site.ui.charts.view.types.XYChart;

/**
 * Base holder for chart settings; subclasses fill in init and updateZalmeRioChartQuery.
 */
public class ZalmeRioChartModel {

	/**
	 * The logger is keyed by the runtime class, so subclasses log under their own class name.
	 */
	protected Logger log = Logger.getLogger(getClass());
	
	protected String baseDirectory = "";
	protected UserContext userContext = null;
	protected ZalmeRioChart chart = null;
	protected String chartType = null;
	protected String chartGroupType = null;
	/**
	 * Width and height stay -1 until set, and createChart copies them into the chart unchanged.
	 */
	protected int windowsWidth = -1;
	protected int windowsHeight = -1;
	protected String backgroundColor = null;
	protected boolean hasLinks = false;
	protected boolean skipEmptyPoints = false;
	protected boolean ignoreEmptyPoints = false;
	protected boolean isSearch = false;
	protected boolean completeAllEmptyData = false;
	protected boolean ignoreEndTime = false;
	
	protected JSONObject uiPrefsJson = null;

	protected NumberFormat numberFormat = NumberFormat.getNumberInstance();
	
	public void init() {
		
	}
	
	public ZalmeRioChart getChart() {
		return chart;
	}

	public void setChart(ZalmeRioChart chart) {
		this.chart = chart;
	}

	/**
	 * Matches type case-insensitively and returns null for null or any unknown name; the chart
	 * keeps the type string exactly as passed. The result is not stored in chart, so setChart is
	 * needed before setBaseDirectory can reach it.
	 */
	public ZalmeRioChart createChart(String type) {
		if (type == null) {
			return null;
		}
		ZalmeRioChart result = null;
		// xy, line and zoomLine all build the same XYChart class; only the stored type string
		// tells them apart.
		if (type.equalsIgnoreCase("xy")) {
			result = new XYChart();
		} else if (type.equalsIgnoreCase("line")) {
			result = new XYChart();
		} else if (type.equalsIgnoreCase("zoomLine")) {
			result = new XYChart();
		} else if (type.equalsIgnoreCase("bar") || type.equalsIgnoreCase("heatmap")) {
			// bar and heatmap become a CategoryChart only for CategoriesXYChartModel instances;
			// any other model gets an XYChart.
			if (this instanceof CategoriesXYChartModel) {
				result = new CategoryChart();
			} else {
				result = new XYChart();
			}
		} else if (type.equalsIgnoreCase("pie")) {
			result = new PieChart();
		} else if (type.equalsIgnoreCase("map")) {
			result = new MapChart();
		} else if (type.equalsIgnoreCase("graph")) {
			result = new GraphChart();
		} else if (type.equalsIgnoreCase("sankey")) {
			result = new SankeyChart();
		} else if (type.equalsIgnoreCase("venn")) {
			result = new VennChart();
		}
		if (result != null) {
			result.setChartType(type);
			result.setWindowsWidth(getWindowsWidth());
			result.setWindowsHeight(getWindowsHeight());
			result.setSearch(isSearch());
		}
		return result;
	}

	public void updateZalmeRioChartQuery(ZalmeRioChartQuery query) {
		
	}
	
	public String getBaseDirectory() {
		return baseDirectory;
	}

	public void setBaseDirectory(String baseDirectory) {
		this.baseDirectory = baseDirectory;
		// The directory is forwarded only to a chart that is already present; a chart set
		// afterwards does not receive it.
		if (chart != null) {
			chart.setBaseDirectory(baseDirectory);
		}
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public String getChartType() {
		return chartType;
	}

	public void setChartType(String chartType) {
		this.chartType = chartType;
	}

	public String getChartGroupType() {
		return chartGroupType;
	}

	public void setChartGroupType(String chartGroupType) {
		this.chartGroupType = chartGroupType;
	}

	protected Number getNumberValue(Object obj) {
		Number result = null;
		// Checked before the general Number case so that a SearchPercentNumber comes back as a
		// plain Double holding its doubleValue.
		if (obj instanceof SearchPercentNumber) {
			result = new Double(((Number)obj).doubleValue());
		} else if (obj instanceof Number) {
			result = (Number)obj;
		} else if (obj instanceof String) {
			// Only the first word is parsed, e.g. "12.5 ms" gives 12.5, while "abc" gives null;
			// null and any other type also give null.
			String value = ((String)obj).trim();
			int index = value.indexOf(" ");
			if (index != -1) {
				value = value.substring(0, index);
			}
			try {
				result = new Double(value);
			} catch (NumberFormatException e) {
				// not a number, result stays null
			}
		}
		return result;
	}


	public int getWindowsWidth() {
		return windowsWidth;
	}

	public void setWindowsWidth(int windowsWidth) {
		this.windowsWidth = windowsWidth;
	}

	public int getWindowsHeight() {
		return windowsHeight;
	}

	public void setWindowsHeight(int windowsHeight) {
		this.windowsHeight = windowsHeight;
	}

	
	public boolean isHasLinks() {
		return hasLinks;
	}
	
	public void setHasLinks(boolean hasLinks) {
		this.hasLinks = hasLinks;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public boolean isSkipEmptyPoints() {
		return skipEmptyPoints;
	}

	public void setSkipEmptyPoints(boolean skipEmptyPoints) {
		this.skipEmptyPoints = skipEmptyPoints;
	}

	public JSONObject getUiPrefsJson() {
		return uiPrefsJson;
	}

	public void setUiPrefsJson(JSONObject uiPrefsJson) {
		this.uiPrefsJson = uiPrefsJson;
	}

	public boolean isIgnoreEmptyPoints() {
		return ignoreEmptyPoints;
	}

	public void setIgnoreEmptyPoints(boolean ignoreEmptyPoints) {
		this.ignoreEmptyPoints = ignoreEmptyPoints;
	}

	public boolean isSearch() {
		return isSearch;
	}

	public void setSearch(boolean isSearch) {
		this.isSearch = isSearch;
	}

	public boolean isCompleteAllEmptyData() {
		return completeAllEmptyData;
	}

	public void setCompleteAllEmptyData(boolean completeAllEmptyData) {
		this.completeAllEmptyData = completeAllEmptyData;
	}

	public boolean isIgnoreEndTime() {
		return ignoreEndTime;
	}

	public void setIgnoreEndTime(boolean ignoreEndTime) {
		this.ignoreEndTime = ignoreEndTime;
	}
	
}
