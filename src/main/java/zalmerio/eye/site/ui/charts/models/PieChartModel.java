package zalmerio.eye.site.ui.charts.models;

import zalmerio.eye.site.ui.charts.ZalmeRioChartModel;
import zalmerio.eye.site.ui.charts.view.data.PieChartData;
import zalmerio.eye.site.ui.charts.view.data.PieChartDataSet;

/**
 * Each slice is one label and value added to a PieChartDataSet.
 */
public class PieChartModel extends ZalmeRioChartModel
{
	public PieChartModel()
	{
		this.chartType = "pie";
	}
	
	protected void  addSetData(  PieChartDataSet set , String label , double value )
	{
		PieChartData data = new PieChartData();
		data.setLabel( label );
		data.setValue( new Double( value ) );
		set.addChartData( data );
	}

}
