/*
 * Holds a chart's data sets and display settings, with no logic beyond accessors. It starts with
 * an empty type and base directory, width and height of -1, no tooltip wrapper, and search off.
 */
package zalmerio.eye.site.ui.charts.view;

import java.util.ArrayList;

import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartDataSet;

public class ZalmeRioChart {

	/**
	 * Holds ZalmeRioChartDataSet entries added through addDataSet.
	 */
	protected ArrayList dataSets = new ArrayList();
	protected String chartType = "";
	protected String baseDirectory = "";
	protected int windowsWidth = -1;
	protected int windowsHeight = -1;
	protected String tooltipWrapperDiv = null;
	
	protected boolean isSearch = false;
	
	/**
	 * Returns the live list, so changes made through it change the chart. The list is raw, so its
	 * element types are not checked.
	 */
	public ArrayList getDataSets() {
		return dataSets;
	}
	/**
	 * addDataSet appends to whatever list is set here, and a null list makes addDataSet throw a
	 * NullPointerException.
	 */
	public void setDataSets(ArrayList dataSets) {
		this.dataSets = dataSets;
	}
	public void addDataSet(ZalmeRioChartDataSet set) {
		this.dataSets.add(set);
	}
	public String getChartType() {
		return chartType;
	}
	public void setChartType(String chartType) {
		this.chartType = chartType;
	}
	public String getBaseDirectory() {
		return baseDirectory;
	}
	public void setBaseDirectory(String baseDirectory) {
		this.baseDirectory = baseDirectory;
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
	public String getTooltipWrapperDiv() {
		return tooltipWrapperDiv;
	}
	public void setTooltipWrapperDiv(String tooltipWrapperDiv) {
		this.tooltipWrapperDiv = tooltipWrapperDiv;
	}
	public boolean isSearch() {
		return isSearch;
	}
	public void setSearch(boolean isSearch) {
		this.isSearch = isSearch;
	}
}
