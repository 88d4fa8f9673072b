package zalmerio.eye.computation;

import java.util.Calendar;

import zalmerio.config.Configuration;

/**
 * Decides when daily and monthly aggregations are due; -1 in a setting disables that schedule, and
 * -1 in a last-run time means none has run yet.
 */
public class ComputationAggregationInfo {

	/**
	 * Determines the hour that the aggregation will run. For example, if it is 2, aggregation will run only after 2AM 
	 */
	protected int dailyAggregationExecutionHour = Configuration.getInstance().getPropertiesManager().
																			getPropertyAsInt("computation.dailyAggregationExecutionHour", -1);
	
	protected int weeklyAggregationExecutionDay = Configuration.getInstance().getPropertiesManager().
	getPropertyAsInt("computation.weeklyAggregationExecutionDay", -1);
	
	protected int monthlyAggregationExecutionDay = Configuration.getInstance().getPropertiesManager().
	getPropertyAsInt("computation.monthlyAggregationExecutionDay", -1);
	
	protected String id;
	
	protected long lastDailyAggregation = -1;
	
	protected long lastWeeklyAggregation = -1;
	
	protected long lastMonthlyAggregation = -1;

	public ComputationAggregationInfo(String id){
		this.id = id;
	}
	
	public boolean shouldExecuteDailyAggregation(){
		
		if(dailyAggregationExecutionHour != -1){
			
			Calendar cal = Calendar.getInstance();
			
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int day = cal.get(Calendar.DAY_OF_WEEK);
			
			// Before any recorded run, aggregation is due at once, whatever the configured hour.
			if(lastDailyAggregation == -1)
				return true;
			
			
			Calendar lastAggCal = Calendar.getInstance();
			lastAggCal.setTimeInMillis(lastDailyAggregation);
			
			int lastAggDay = lastAggCal.get(Calendar.DAY_OF_WEEK);
			
			// A different weekday alone is not enough once a full day has passed on the same
			// weekday, hence the 24h check, 86,400,000 ms.
			return hour >= dailyAggregationExecutionHour && 
					(day != lastAggDay || System.currentTimeMillis() - lastDailyAggregation >= (24 * 60 * 60 *1000));			
		}
		
		return false;
	}
	
	
	public boolean shouldExecuteMonthlyAggregation(){
		
		if(monthlyAggregationExecutionDay != -1){
			
			Calendar cal = Calendar.getInstance();
			
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int month = cal.get(Calendar.MONTH);

			if(lastMonthlyAggregation == -1)
				return true;

			// get the last day of the month
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			// First day of next month minus one day yields the length of this month, e.g. 28 or 29
			// in February.
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.add(Calendar.MONTH, 1);
			cal.add(Calendar.DAY_OF_YEAR, -1);
			
			int lastDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
			
			// if this is the last day of the month but the last day of the month is less than the monthly agg day, set day to monthly agg day.. just to make sure we are in the if statement below
			if(day == lastDayOfMonth && lastDayOfMonth < monthlyAggregationExecutionDay)
				day = monthlyAggregationExecutionDay;
			
			
			Calendar lastAggCal = Calendar.getInstance();
			lastAggCal.setTimeInMillis(lastMonthlyAggregation);
			
			int lastAggMonth = lastAggCal.get(Calendar.MONTH);
			
			// Compares only the month field, so the same month in a later year counts as already
			// run.
			return day >= monthlyAggregationExecutionDay && month != lastAggMonth;			
		}
		
		return false;
	}	
	
	public long getLastDailyAggregation() {
		return lastDailyAggregation;
	}

	public void setLastDailyAggregation(long lastDailyAggregation) {
		this.lastDailyAggregation = lastDailyAggregation;
	}

	public long getLastWeeklyAggregation() {
		return lastWeeklyAggregation;
	}

	public void setLastWeeklyAggregation(long lastWeeklyAggregation) {
		this.lastWeeklyAggregation = lastWeeklyAggregation;
	}

	public long getLastMonthlyAggregation() {
		return lastMonthlyAggregation;
	}

	public void setLastMonthlyAggregation(long lastMonthlyAggregation) {
		this.lastMonthlyAggregation = lastMonthlyAggregation;
	}	
}
