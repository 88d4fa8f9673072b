/*
 * Map chart model whose map type starts as WORLD_COUNTRIES. Its helper appends one region value,
 * keyed by id and carrying a tooltip and a scale, to a map data set.
 */
package zalmerio.eye.site.ui.charts.models;

import zalmerio.eye.site.ui.charts.ZalmeRioChartModel;
import zalmerio.eye.site.ui.charts.view.data.MapChartData;
import zalmerio.eye.site.ui.charts.view.data.MapChartDataSet;

public class MapChartModel extends ZalmeRioChartModel
{
	public final static String WORLD_COUNTRIES = "WORLD_COUNTRIES";
	
	protected String mapType = WORLD_COUNTRIES;
	
	public MapChartModel()
	{
		this.chartType = "map";
	}
	
	protected void  addSetData(  MapChartDataSet set , String id , double value , String tooltip , double scale )
	{
		MapChartData data = new MapChartData();
		data.setValue( value );
		data.setId( id );
		data.setTooltip( tooltip );
		data.setScale( scale );
		set.addChartData( data );
	}
	
	//getters/setters

	public String getMapType()
	{
		return mapType;
	}

	public void setMapType( String mapType )
	{
		this.mapType = mapType;
	}
}
