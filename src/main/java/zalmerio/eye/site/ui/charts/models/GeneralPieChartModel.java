/*
 * Pie chart model that gathers data sets, either one at a time or as a whole list. During init it
 * creates a chart of the current type and attaches every set in list order.
 */
package zalmerio.eye.site.ui.charts.models;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.site.ui.charts.view.data.PieChartDataSet;

public class GeneralPieChartModel extends PieChartModel
{
	private List<PieChartDataSet> dataSets;
	
	@Override
	public void init()
	{
		super.init();
		
		initGraph();
	}
	
	
	protected void initGraph()
	{
		String chartType = this.chartType;
		
		setChart( createChart(chartType) );
		
		if( this.dataSets != null )
		{
			for( int i = 0; i < this.dataSets.size() ; i++ )
			{
				getChart().addDataSet( this.dataSets.get( i ));
			}
		}
		
	}


	public List<PieChartDataSet> getDataSets()
	{
		return dataSets;
	}


	/**
	 * The given list is stored by reference, so later addDataSet calls append to the caller's
	 * list.
	 */
	public void setDataSets(List<PieChartDataSet> dataSets)
	{
		this.dataSets = dataSets;
	}
	
	public void addDataSet( PieChartDataSet dataSet )
	{
		if( this.dataSets == null )
		{
			this.dataSets = new ArrayList<PieChartDataSet>();
		}
		
		this.dataSets.add( dataSet );
	}

	
}
