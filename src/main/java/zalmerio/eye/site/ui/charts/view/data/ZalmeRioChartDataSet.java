/*
 * Holds one chart series: a raw list of data points plus display settings for color, shadow,
 * marker, z-order, stacking and legend, and a list of nested series of the same type. Setters
 * store values without any checks. Both list getters hand out the live lists, so a caller that
 * changes a returned list changes this set.
 */
package zalmerio.eye.site.ui.charts.view.data;

import java.util.ArrayList;

public class ZalmeRioChartDataSet {

	/**
	 * Three-state legend flag. NONE (0) is the default of showInLegend and leaves the choice
	 * unset, apart from an explicit TRUE or FALSE.
	 */
	public static final int SHOW_IN_LEGEND_NONE = 0;
	public static final int SHOW_IN_LEGEND_TRUE = 1;
	public static final int SHOW_IN_LEGEND_FALSE = 2;
	
	/**
	 * Filled by addChartData with ZalmeRioChartData items, but setDataset can swap in any raw
	 * list.
	 */
	protected ArrayList dataset = new ArrayList();
	protected String id;
	protected String name = "";
	protected String legendName;
	protected String tooltipText = null;
	
	protected String chartType = "";
	
	/**
	 * Nested series added through addInnerChartDataSet.
	 */
	protected ArrayList innerDatasets = new ArrayList();	
	protected String color;
	
	protected boolean shadow = true;
	
	protected String markerSymbol;
	protected int markerRadius = 3;
	protected String markerFillColor;
	
	protected int zIndex = 1;
	
	protected String stack = null;
	protected String stackLegendName = null;
	protected int showInLegend = SHOW_IN_LEGEND_NONE;
	
	protected String uiChartType;
	
	/**
	 * Leaves id null and name as the empty string.
	 */
	public ZalmeRioChartDataSet(){}
	
	/**
	 * id has no initializer, so the check passes here and the id becomes the name; for example,
	 * new ZalmeRioChartDataSet("cpu") gets id "cpu" until setId changes it.
	 */
	public ZalmeRioChartDataSet(String name) {
		super();
		this.name = name;
		if( this.id == null ){
			this.id = name;
		}
	}	
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTooltipText() {
		return tooltipText;
	}

	public void setTooltipText(String tooltipText) {
		this.tooltipText = tooltipText;
	}

	public void addChartData(ZalmeRioChartData data) {
		this.dataset.add(data);
	}

	public String getChartType() {
		return chartType;
	}

	public void setChartType(String chartType) {
		this.chartType = chartType;
	}

	public ArrayList getDataset() {
		return dataset;
	}

	public void setDataset(ArrayList dataset) {
		this.dataset = dataset;
	}
	
	public ArrayList getInnerDatasets() {
		return innerDatasets;
	}

	public void setInnerDatasets(ArrayList innerDatasets) {
		this.innerDatasets = innerDatasets;
	}

	public void addInnerChartDataSet( ZalmeRioChartDataSet set ){
		this.innerDatasets.add(set);
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public boolean isShadow() {
		return shadow;
	}

	public void setShadow(boolean shadow) {
		this.shadow = shadow;
	}

	public String getMarkerSymbol() {
		return markerSymbol;
	}

	public void setMarkerSymbol(String markerSymbol) {
		this.markerSymbol = markerSymbol;
	}

	public int getMarkerRadius() {
		return markerRadius;
	}

	public void setMarkerRadius(int markerRadius) {
		this.markerRadius = markerRadius;
	}

	public String getMarkerFillColor() {
		return markerFillColor;
	}

	public void setMarkerFillColor(String markerFillColor) {
		this.markerFillColor = markerFillColor;
	}

	public int getzIndex() {
		return zIndex;
	}

	public void setzIndex(int zIndex) {
		this.zIndex = zIndex;
	}

	public String getStack() {
		return stack;
	}

	public void setStack(String stack) {
		this.stack = stack;
	}

	/**
	 * Meant for one of the SHOW_IN_LEGEND constants, but any int is stored as given.
	 */
	public void setShowInLegend(int showInLegend) {
		this.showInLegend = showInLegend;
	}

	public int getShowInLegend() {
		return showInLegend;
	}

	public String getUiChartType() {
		return uiChartType;
	}

	public void setUiChartType(String uiChartType) {
		this.uiChartType = uiChartType;
	}

	public String getLegendName() {
		return legendName;
	}

	public void setLegendName(String legendName) {
		this.legendName = legendName;
	}

	public String getStackLegendName() {
		return stackLegendName;
	}

	public void setStackLegendName(String stackLegendName) {
		this.stackLegendName = stackLegendName;
	}

	
	
}
