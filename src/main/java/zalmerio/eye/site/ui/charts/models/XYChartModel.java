/*
 * Base model for XY charts, holding a split count and the column names that mark range series. It
 * creates the chart through the parent and, for XY charts, sets label stepping. Its data set
 * factories resolve a drawing type from the model's own chart type when none is given.
 */
package zalmerio.eye.site.ui.charts.models;

import zalmerio.eye.site.ui.charts.ZalmeRioChartModel;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChart;
import zalmerio.eye.site.ui.charts.view.data.XYChartDataSet;
import zalmerio.eye.site.ui.charts.view.types.CategoryChart;
import zalmerio.eye.site.ui.charts.view.types.XYChart;

public class XYChartModel extends ZalmeRioChartModel
{
	protected int splitCount = -1;
	// ranges
	protected String rangeLowColumn;
	protected String rangeHighColumn;
	protected String rangeInnerColumn;
	
	public XYChartModel()
	{
		this.chartType = "xy";
	}
	
	/**
	 * Does nothing at this level; GeneralOverTimeXYChartModel overrides it to build its chart.
	 */
	@Override
	public void init()
	{
		
	}
	
	protected XYChart getXYChart()
	{
		return (XYChart)getChart();
	}
	
	protected CategoryChart getCategoryChart()
	{
		return (CategoryChart)getChart();
	}
		
	
	@Override
	public ZalmeRioChart createChart( String type )
	{
		return createChart( type, true );
	}
	
	/**
	 * The flag is applied only when the parent returns an XYChart. Any other kind, or null, is
	 * returned unchanged.
	 */
	public ZalmeRioChart createChart( String type, boolean handleLabelStep )
	{
		ZalmeRioChart chart =  super.createChart( type );
		
		if( chart != null && chart instanceof XYChart )
		{
			((XYChart)chart).setHandleLabelStep( handleLabelStep );
		}
		
		return chart;
	}
	
	/**
	 * Returns false here, so new sets have merging off; addTimeData reads this flag to fold points
	 * that share a time.
	 */
	protected boolean isMergeDataSet()
	{
		return false;
	}
	
	protected XYChartDataSet createXYDataSet( String name , String chartType )
	{
		XYChartDataSet result = new XYChartDataSet( name );
		
		// An explicit chartType wins. Otherwise line and xy resolve to line, bar and heatmap keep
		// their names, and any other model type leaves the set's type null.
		if( chartType == null && this.chartType != null )
		{
			if( this.chartType.equals( "line" ) )
			{
				chartType = "line";
			}
			else if( this.chartType.equals( "bar" ) )
			{
				chartType = "bar";
			}
			else if( this.chartType.equals( "xy" ) )
			{
				chartType = "line";
			}
			else if( this.chartType.equals( "heatmap" ) )
			{
				chartType = "heatmap";
			}
		}
		
		result.setChartType( chartType );
		
		int dataType = getDataType( name );
		result.setDataType( dataType );
		
		// For example, an xy model yields a set with chartType line and uiChartType xy.
		result.setUiChartType( this.chartType );
		
		boolean merge = isMergeDataSet();
		result.setMergeData( merge );
		
		return result;
	}
	
	/**
	 * Uses the same fallback as createXYDataSet, but assigns no data type from the range columns
	 * and reads the UI type through getChartType.
	 */
	protected XYChartDataSet createMultiXYDataSet( String name , String chartType )
	{
		XYChartDataSet result = new XYChartDataSet( name );
		
		if( chartType == null && this.chartType != null )
		{
			if( this.chartType.equals( "line" ) )
			{
				chartType = "line";
			}
			else if( this.chartType.equals( "bar" ) )
			{
				chartType = "bar";
			}
			else if( this.chartType.equals( "xy" ) )
			{
				chartType = "line";
			}
			else if( this.chartType.equals( "heatmap" ) )
			{
				chartType = "heatmap";
			}
		}
		
		result.setChartType( chartType );
		
		result.setUiChartType( getChartType() );
		
		boolean merge = isMergeDataSet();
		result.setMergeData( merge );
		
		return result;
	}
	
	// 1 = range low column, 2 = range high column, 0 = base data
	protected int getDataType(String name)
	{
		String rangeLowColumn = getRangeLowColumn();
		if( rangeLowColumn != null && rangeLowColumn.equals( name ))
			return 1;
			
		String rangeHighColumn = getRangeHighColumn();
		if( rangeHighColumn != null && rangeHighColumn.equals( name ))
			return 2;
		
		return 0;
	}
	
	//getters/setters
	public int getSplitCount()
	{
		return splitCount;
	}

	public void setSplitCount( int splitCount )
	{
		this.splitCount = splitCount;
	}

	public String getRangeLowColumn()
	{
		return rangeLowColumn;
	}

	public void setRangeLowColumn( String rangeLowColumn )
	{
		this.rangeLowColumn = rangeLowColumn;
	}

	public String getRangeHighColumn()
	{
		return rangeHighColumn;
	}

	public void setRangeHighColumn( String rangeHighColumn )
	{
		this.rangeHighColumn = rangeHighColumn;
	}

	public String getRangeInnerColumn()
	{
		return rangeInnerColumn;
	}

	public void setRangeInnerColumn( String rangeInnerColumn )
	{
		this.rangeInnerColumn = rangeInnerColumn;
	}
	
	
}
