/*
 * Map chart type holding three string settings: map type, map view type and map chart type. The
 * public constants give named string values, but no code in this class reads them. The setters
 * store any string unchecked.
 */
package zalmerio.eye.site.ui.charts.view.types;

import zalmerio.eye.site.ui.charts.view.ZalmeRioChart;

public class MapChart extends ZalmeRioChart
{
	public static final String WORLD_MAP_TYPE = "world";
	public static final String WORLD_COUNTRIES_MAP_TYPE = "world_countries";
	public static final String SIMPLE_VIEW_TYPE = "simple"; 
	public static final String GOOGLE_MAP_VIEW_TYPE = "googleMap"; 
	/**
	 * All three settings stay null until their setters run.
	 */
	protected String mapType = null;
	protected String mapViewType = null;
	protected String mapChartType = null;
	
	public String getMapType()
	{
		return mapType;
	}

	public void setMapType(String mapType)
	{
		this.mapType = mapType;
	}

	
	public String getMapViewType()
	{
		return mapViewType;
	}

	public void setMapViewType(String mapViewType)
	{
		this.mapViewType = mapViewType;
	}

	public String getMapChartType()
	{
		return mapChartType;
	}

	public void setMapChartType(String mapChartType)
	{
		this.mapChartType = mapChartType;
	}
}
