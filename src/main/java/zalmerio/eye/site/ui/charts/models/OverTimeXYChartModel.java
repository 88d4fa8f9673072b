/*
 * Time-series XY chart model that builds a time axis of step-spaced slots. Its static helpers
 * append timed points to a set, merging points that share a time and filling gaps with empty
 * points. createTimeAxis derives or adjusts the step, labels each slot with a format chosen by
 * step size and time zone, and picks the axis start and end from configuration and chart type. The
 * time zone id serves both the axis labels and the query.
 */
package zalmerio.eye.site.ui.charts.models;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import zalmerio.config.Configuration;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartQuery;
import zalmerio.eye.site.ui.charts.view.axis.TimeChartAxis;
import zalmerio.eye.site.ui.charts.view.data.XYChartData;
import zalmerio.eye.site.ui.charts.view.data.XYChartDataSet;
import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartDataExtraData;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.util.DateUtil;

public class OverTimeXYChartModel extends XYChartModel
{
	/**
	 * Read from configuration for each instance, with a default of 100.
	 * GeneralOverTimeXYChartModel compares the axis slot count against it.
	 */
	public final int CHARTS_ZOOM_MIN_SLOTS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widget.charts.zoom.minSlots" , 100 );
	
	protected int[][] startingCalTypes = null;
	
	protected String timeZoneId = null;
	
	public static long addEmptyTimeData( XYChartDataSet set , long newTime , long lastStartTime , long calStep , double value )
	{
		return addEmptyTimeData( set, newTime, lastStartTime, calStep, value , false );
	}
	
	public static long addEmptyTimeData( XYChartDataSet set , long newTime , long lastStartTime , long calStep , double value , boolean completeAllEmpty )
	{
		return addEmptyTimeData( set, newTime, lastStartTime, calStep, value, completeAllEmpty , null );
	}
	
	public static long addEmptyTimeData( XYChartDataSet set , long newTime , long lastStartTime , long calStep , double value , boolean completeAllEmpty , Calendar calendar )
	{
		return addEmptyTimeData( set, newTime, lastStartTime, calStep, value, completeAllEmpty , false , calendar );
	}
	
	/**
	 * Adds empty points to the slots between lastStartTime and newTime, and returns the last slot
	 * time reached so the caller can pass it back as lastStartTime. Nothing is added when the gap
	 * is not wider than calStep.
	 */
	public static long addEmptyTimeData( XYChartDataSet set , long newTime , long lastStartTime , long calStep , double value , boolean completeAllEmpty , boolean ignoreLastAfterNewTime , Calendar calendar )
	{	
		// fill empty time slots during data scan
		if( ( newTime - lastStartTime ) > calStep )
		{
			double emptyDataValue = 0;
			
			// Double.MIN_VALUE marks a missing value; passing it on makes addTimeData store a null
			// y. Otherwise gaps are filled with 0.
			if( value == Double.MIN_VALUE )
				emptyDataValue = value;
			
			//let's prevent creation of too much empty data points
			long emptyDataMaxPoints = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("widget.charts.xy.emptyDataMaxPoints",100000);
			
			long calculateEmptynodes = (( newTime - lastStartTime ) / calStep);
			
			// When there are too many slots to fill one by one, only the first and last empty
			// points of the gap are added.
			if( completeAllEmpty && (calculateEmptynodes > emptyDataMaxPoints ))
			{
				completeAllEmpty = false;
			}
			
			
			if( calendar == null )
			{
				//let's seed calendar once in advance
				calendar = Calendar.getInstance();
			}
			
			boolean isFirst = true;
			boolean addLast = false;
			
			while((newTime -  lastStartTime) > calStep)
			{
				lastStartTime = DateUtil.getNextTimeByStep( lastStartTime , calStep , calendar );
				
				// Stops once a step lands on or after newTime, so no empty point is placed at or
				// after the real point.
				if(( newTime - lastStartTime ) <= 0 )
				{
					break;
				}
				
				if( completeAllEmpty )
				{
					addTimeData( set , lastStartTime , emptyDataValue ,null ); 
				}
				else
				{
					//push only the first empty point; with too many empty slots jump close to the last one
					if( isFirst )
					{
						addTimeData( set , lastStartTime , emptyDataValue ,null ); 
						isFirst = false;
						
						// With the default limit of 100000 and a gap of 200000 slots, the cursor
						// jumps 199997 steps past the first empty point, leaving only a few turns
						// before newTime.
						if( calculateEmptynodes > emptyDataMaxPoints )
							lastStartTime = lastStartTime + ((calculateEmptynodes - 3) * calStep);
						
					}
					else
					{
						addLast = true;
					}
				}
			}
			
			// In sparse mode the gap also gets an empty point at the last slot reached before
			// newTime, so each end of the gap has one.
			if( addLast )
			{
				addTimeData( set , lastStartTime , emptyDataValue ,null ); 
				
				return lastStartTime;
			}
			
			// After every slot is filled, one further slot is stepped to and added. With
			// ignoreLastAfterNewTime set, that slot is skipped when it falls at or after newTime,
			// but its time is still returned.
			if( completeAllEmpty )
			{
					//add last empty node
					lastStartTime = DateUtil.getNextTimeByStep( lastStartTime , calStep , calendar );
					
					if( ignoreLastAfterNewTime )
					{
						if( lastStartTime >= newTime )
						{
							return lastStartTime;
						}
					}
					
					addTimeData( set , lastStartTime , emptyDataValue ,null );
			}
		}
		return lastStartTime;
	}
	
	public static void  addTimeData( XYChartDataSet set , long time , double value )
	{
		addTimeData( set, time, value , null );
	}
	
	public static void  addTimeData( XYChartDataSet set , long time , double value , GridValueWrapper linkWrapper )
	{
		addTimeData( set, time, value , linkWrapper , null );
	}
	
	/**
	 * When merging is on and the set's last point has exactly this time, no point is added and
	 * that point keeps the larger y. For example, a last point (1000, 5.0) becomes 7.0 for a new
	 * value 7.0 and stays 5.0 for 3.0. A null y is never replaced.
	 */
	public static void  addTimeData( XYChartDataSet set , long time , double value , GridValueWrapper linkWrapper , ZalmeRioChartDataExtraData extraData )
	{
		ArrayList list = set.getDataset();
		
		XYChartData prevData = null;
		if( list != null && list.size() > 0 && set.isMergeData() )
		{
			XYChartData data = (XYChartData)list.get( list.size() - 1 );
			
			if( data != null )
			{
				Long l = (Long)data.getXAxis();
				if( l != null && l.longValue() == time )
				{
					prevData = data;
				}
			}
		}
		
		if( prevData != null )
		{
			Double d = (Double)prevData.getYAxis();
			if( d != null && value > d )
			{
				prevData.setYAxis( new Double( value ) );
			}
			return;
		}
		
		XYChartData data = new XYChartData();
		data.setXAxis( new Long( time ) );
		if( value != Double.MIN_VALUE )
			data.setYAxis( new Double( value ) );
		else
			data.setYAxis( null );
		data.setLinkWrapper( linkWrapper );
		
		if( extraData != null )
		{
			data.setExtraData( extraData );
		}
		
		set.addChartData( data );
	}
	
	/**
	 * Returns false here. When true, createTimeAxis walks the slots without adding axis labels.
	 */
	protected boolean isZoom( long startTime , long endTime , long step )
	{
		return false;
	}
	
	protected void createTimeAxis( long startTime , long endTime , long step , String timeZoneId )
	{
		Calendar calendar = Calendar.getInstance();
		
		TimeChartAxis timeAxis = new TimeChartAxis();
		timeAxis.setTimeZoneId( timeZoneId );
		
		long calStep = step <= 0 ? DateUtil.getSteps( startTime , endTime, step , -1 ): step;
		
		// Starts one step before the step-aligned start, so the first loop turn advances onto that
		// start and labels it.
		long lastStartTime = DateUtil.getStartTimeByStep( startTime , calStep , calendar , getStartingCalTypes() ) - calStep;
		
		boolean isZoom = isZoom( lastStartTime , endTime , calStep );
		
		long timeAxisMaxPoints = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("widget.charts.xy.timeAxisMaxPoints",1000000);
		
		int count = 0;
		
		//let's adjust step if too many points
		long calculatMaxPoints = calStep > 0 ? ((endTime - startTime) / calStep) : -1;
		
		if( calculatMaxPoints >  timeAxisMaxPoints )
		calStep = DateUtil.getSteps( lastStartTime , endTime, calStep , -1 , 1000 );
		
		//let's reduce a small step further if the chart has too few points
		if( calStep <= 1000 )
		{
			// Small steps on a short range are halved and snapped to 500, 250 or finally 100 ms.
			// For example, a 5,000 ms range with step 1000 gives 5 points; 500 gives 10, so the
			// loop runs again, and 250 gives 20 and stops.
			while( calculatMaxPoints >= 0 && calculatMaxPoints <= 10 )
			{
				calStep = calStep/2;
				
				if( calStep >= 500 )
					calStep = 500;
				else
				{
					if( calStep >= 250 )
					{
						calStep = 250;
					}
					else
					{
						calStep = 100;
						break;
					}
				}
				
				calculatMaxPoints = calStep > 0 ? ((endTime - startTime) / calStep) : -1;
			}
		}
		
		// Labels show minutes by default, milliseconds below a 10,000 ms step, and seconds below
		// DateUtil.MINUTE.
		SimpleDateFormat sdf = new SimpleDateFormat( "dd-MMM HH:mm" );
		
		if( calStep < 10000 )
			sdf = new SimpleDateFormat("dd-MMM HH:mm:ss.SSS");
		else if( calStep < DateUtil.MINUTE )
			sdf = new SimpleDateFormat("dd-MMM HH:mm:ss");
		
		
		
		// TimeZone.getTimeZone returns GMT for an unknown id rather than null, so such labels use
		// GMT.
		if( timeZoneId != null && timeZoneId.length() > 0 )
		{
			TimeZone timeZone = TimeZone.getTimeZone( timeZoneId );
			
			if( timeZone != null )
			{
				sdf.setTimeZone( timeZone );
			}
		}
		
		long checkEndTime = endTime;
		
		// isIgnoreEndTime comes from the parent. When it is true, the end time itself is excluded
		// and a slot stepped past it gets no label.
		if( isIgnoreEndTime() )
		{
			checkEndTime = endTime - 1;
		}
		
		while( lastStartTime <= checkEndTime )
		{
			count++;
			
			if( count >= timeAxisMaxPoints  )
				break;
			
			lastStartTime = DateUtil.getNextTimeByStep( lastStartTime , calStep , calendar , getStartingCalTypes() );
			
			if( !isZoom && ( !isIgnoreEndTime() || lastStartTime <= checkEndTime ) )
			{
				String category = sdf.format( new Date( lastStartTime ) );
				timeAxis.addTimeCategory( lastStartTime  ,category);
			}
		}

		if( count > timeAxisMaxPoints )
		lastStartTime = endTime;
		
		// Defaults to true, which snaps the axis start to the step boundary instead of using the
		// exact start passed in.
		boolean adjustStartTime = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widgets.pdf.adjustStartTime" , true );
		
		if( adjustStartTime )
		{
			//let's return start time if by step
			timeAxis.setStartTime( DateUtil.getStartTimeByStep( startTime , calStep , calendar , getStartingCalTypes() ) );
		}
		else
		{
			//let's return start time as user selected
			timeAxis.setStartTime( startTime );
		}
		
		
		// Bar and heatmap charts end at the last slot the walk reached, which can lie past
		// endTime. Other types keep endTime as given.
		if((getChartType()!= null && getChartType().equals( "bar" )) || (getChartType()!= null && getChartType().equals( "heatmap" )))
		{
			timeAxis.setEndTime( lastStartTime );
		}
		else
		{
			//return to user value
			timeAxis.setEndTime( endTime );
		}		
		
		
		// The axis keeps the step as passed in, not the derived or adjusted calStep.
		timeAxis.setStep( step );
		
		getXYChart().setxAxis( timeAxis );
	}
	
	@Override
	public void updateZalmeRioChartQuery( ZalmeRioChartQuery query )
	{
		if( this.timeZoneId != null )
		{
			TimeZone timeZone = TimeZone.getTimeZone( this.timeZoneId );
			query.setUserTimeZone( timeZone );
		}
	}
	
	
	//
	//getters/setters
	//
	public int[][] getStartingCalTypes()
	{
		return startingCalTypes;
	}

	public void setStartingCalTypes( int[][] startingCalTypes )
	{
		this.startingCalTypes = startingCalTypes;
	}

	public String getTimeZoneId()
	{
		return timeZoneId;
	}

	public void setTimeZoneId( String timeZoneId )
	{
		this.timeZoneId = timeZoneId;
	}
	
	
}
