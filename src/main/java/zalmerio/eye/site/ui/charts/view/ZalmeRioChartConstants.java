/*
 * String keys naming chart kinds and view-group layouts, in three groups: dataset kinds, view or
 * chart-model kinds, and view-group types. Values repeat across groups, so a bare string such as
 * "bar" or "heatmap" cannot tell which group it came from.
 */
package zalmerio.eye.site.ui.charts.view;

public class ZalmeRioChartConstants
{

	// ----------------------------------
	// DATASET Class
	// ----------------------------------
	public static final String DATASET_BAR_CHART   = "bar";
	public static final String DATASET_LINE_CHART  = "line";
	/**
	 * The dataset key for area charts is "area", while the nearest view key, AREA_SPLINE_CHART, is
	 * "areaspline", so the two do not match by value.
	 */
	public static final String DATASET_AREA_CHART  = "area";
	public static final String DATASET_HEATMAP_CHART  = "heatmap";

	// ----------------------------------
	// VIEW/ChartModel Class
	// ----------------------------------
	public static final String BAR_CHART           = "bar";
	public static final String LINE_CHART          = "line";
	public static final String ZOOM_LINE_CHART     = "zoomLine";
	public static final String XY_CHART            = "xy";
	public static final String PIE_CHART           = "pie";
	public static final String MAP_CHART           = "map";
	public static final String SCATTER_CHART       = "scatter";
	public static final String AREA_SPLINE_CHART   = "areaspline";
	public static final String HEATMAP_CHART       = "heatmap";
	public static final String GRAPH_CHART         = "graph";
	public static final String SANKEY_CHART        = "sankey";
	public static final String VENN_CHART          = "venn";

	// ----------------------------------
	// View Group Class
	// ----------------------------------
	public static final String VIEW_GROUP_TYPE_SUMMARY = "summary";
	public static final String VIEW_GROUP_TYPE_SPLIT   = "split";
	public static final String VIEW_GROUP_TYPE_STACK   = "stack";

	

}
