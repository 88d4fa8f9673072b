/*
 * Time-based XY chart model that collects data sets before init. During init it creates the chart,
 * builds a time axis from startTime, endTime and step, and then attaches the collected sets. If no
 * set was added, init only creates the chart and installs no axis.
 */
package zalmerio.eye.site.ui.charts.models;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.site.ui.charts.view.axis.TimeChartAxis;
import zalmerio.eye.site.ui.charts.view.data.XYChartDataSet;
import zalmerio.eye.util.DateUtil;

public class GeneralOverTimeXYChartModel  extends OverTimeXYChartModel
{
	private List<XYChartDataSet> dataSets;
	
	private long startTime;
	private long endTime;
	private long step;
	
	public GeneralOverTimeXYChartModel( String chartType )
	{
		this.chartType = chartType;
	}
	
	public void addDataSet( XYChartDataSet dataSet )
	{
		if( dataSets == null )
		{
			dataSets = new ArrayList<XYChartDataSet>();
		}
		
		dataSets.add( dataSet );
	}
	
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
			// The axis is installed before the sets are attached, and the TimeChartAxis cast below
			// relies on createTimeAxis having set it.
			createTimeAxis(startTime, endTime , step , getTimeZoneId() );
			
			updateDataSets();
			
			TimeChartAxis timeAxis =  (TimeChartAxis)getXYChart().getxAxis(); 
			
			if( timeAxis != null )
			{
				int size = timeAxis.getTimes().size();
				
				// A zero or negative setting disables the switch. With the default of 100, an axis
				// of 101 slots turns the chart into a zoomLine chart.
				if( CHARTS_ZOOM_MIN_SLOTS > 0 && size > CHARTS_ZOOM_MIN_SLOTS )
				{
					getChart().setChartType( "zoomLine" );
				}
			}
		}
	}
	
	protected void updateDataSets()
	{
		long startTime = this.startTime;
		long endTime = this.endTime;
		
		// A non-positive step is derived by DateUtil from the range. A result of -1 means no step
		// was found, and then no set is attached.
		long calStep = step <= 0 ? DateUtil.getSteps( startTime , endTime, step , -1 ): step;
		
		
		if( calStep == -1 )
		return;
		
		for( int i = 0; i < this.dataSets.size() ; i++ )
		{
			this.chart.addDataSet( this.dataSets.get( i ));
		}
	}
	
	
	//getters/setters
	public long getStartTime()
	{
		return startTime;
	}
	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}
	public long getEndTime()
	{
		return endTime;
	}
	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}
	public long getStep()
	{
		return step;
	}
	public void setStep(long step)
	{
		this.step = step;
	}

	
}
