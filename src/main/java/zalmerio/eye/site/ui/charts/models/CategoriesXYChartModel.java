/*
 * Builds bar-type XY charts whose x axis is a list of named categories. Points can be keyed by
 * category name or by a numeric x value. createChart turns label stepping off,
 * createCategoriesAxis installs the axis on whichever chart kind is current, and the add helpers
 * each append one point to a set.
 */
package zalmerio.eye.site.ui.charts.models;

import zalmerio.eye.site.ui.charts.view.ZalmeRioChart;
import zalmerio.eye.site.ui.charts.view.axis.CategoriesChartAxis;
import zalmerio.eye.site.ui.charts.view.data.XYChartData;
import zalmerio.eye.site.ui.charts.view.data.XYChartDataSet;
import zalmerio.eye.site.ui.charts.view.types.CategoryChart;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;

public class CategoriesXYChartModel extends XYChartModel
{
	public CategoriesXYChartModel()
	{
		this.chartType = "bar";
	}
	
	@Override
	public ZalmeRioChart createChart( String type )
	{
		return createChart( type, false );
	}
	
	/**
	 * Categories go onto the axis in array order. The chart must already be set, because getChart
	 * is read to choose between the category and XY setter.
	 */
	protected void createCategoriesAxis( String[] categories )
	{
		CategoriesChartAxis categoriesAxis = new CategoriesChartAxis();
		
		for( int i = 0; i < categories.length; i++ )
		{
			categoriesAxis.addCategory( categories[ i ] );
		}
		
		if( getChart() instanceof CategoryChart )
			getCategoryChart().setxAxis( categoriesAxis );
		else
			getXYChart().setxAxis( categoriesAxis );
	}
	
	protected void addCategoryData( XYChartDataSet set , String categoryName , double value , GridValueWrapper linkWrapper )
	{
		XYChartData data = new XYChartData();
		data.setXAxis( new String( categoryName ) );
		data.setYAxis( new Double( value ) );
		data.setLinkWrapper( linkWrapper );
		set.addChartData( data );
	}

	protected void addLinearData( XYChartDataSet set , double x , double value , GridValueWrapper linkWrapper )
	{
		XYChartData data = new XYChartData();
		data.setXAxis( new Double( x ) );
		data.setYAxis( new Double( value ) );
		data.setLinkWrapper( linkWrapper );
		set.addChartData( data );
	}

}
