/*
 * Schedules the hourly and daily aggregation units with Quartz. loadAggregationUnits fills
 * aggUnits with the hourly unit at index 0 and the daily unit at index 1. startServer registers
 * each unit as a JobDetail and CronTrigger in the "aggregation" group, using the cron strings of
 * the AggregationConfiguration data service, and stopServer unschedules them by name. The
 * no-argument constructor starts the default scheduler but loads no units, so init and
 * setDataService must be called before startServer. The Scheduler constructor loads the units at
 * once and does not start the given scheduler.
 */
package zalmerio.logic.data.aggregation;

import java.text.ParseException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

import zalmerio.logic.data.DataServer;

public class AggregationServer extends DataServer {

	Logger log = Logger.getLogger(AggregationServer.class);

	public final String AGGREGATION_GROUP = "aggregation";

	/**
	 * These instances only supply names and classes. Quartz creates its own instance of the job
	 * class each time a trigger fires.
	 */
	AggregationUnit[] aggUnits;

	Scheduler scheduler;

	boolean running = true;
	
	public AggregationServer() {
		super("AggregationServer");
		try {
			scheduler = StdSchedulerFactory.getDefaultScheduler();
			scheduler.start();
		} catch (Exception e) {
			log.error(e);
		}
		log.info("XpoLogic Aggregation Server Started");
	}
	
	/**
	 * Must run before startServer when the no-argument constructor was used, since registerUnits
	 * indexes aggUnits.
	 */
	protected void init(){
		loadAggregationUnits();
	}

	public AggregationServer(Scheduler scheduler) {
		super("AggregationServer");
		this.scheduler = scheduler;
		loadAggregationUnits();
		log.info("XpoLogic Aggregation Server Started");
	}

	private void loadAggregationUnits() {
		aggUnits = new AggregationUnit[2];
		aggUnits[0] = new HourlyAggregationUnit();
		aggUnits[1] = new DailyAggregationUnit();
	}

	private void registerUnits() {
		// The job and its trigger share the unit's name in AGGREGATION_GROUP. unregisterUnits
		// relies on this when it unschedules by that name.
		JobDetail details = new JobDetail(aggUnits[0].getName(),
				AGGREGATION_GROUP, aggUnits[0].getClass());
		CronTrigger trigger = new CronTrigger(aggUnits[0].getName(),
				AGGREGATION_GROUP);
		trigger.setStartTime(new Date());
		try {
			trigger.setCronExpression(((AggregationConfiguration)getDataService()).getHourlyAggregationCron());
		} catch (ParseException e1) {
			e1.printStackTrace();
			log.error(e1);
		}
		try {
			scheduler.scheduleJob(details, trigger);
		} catch (SchedulerException e) {
			e.printStackTrace();
			log.error(e);
		}
		details = new JobDetail(aggUnits[1].getName(), AGGREGATION_GROUP,
				aggUnits[1].getClass());
		CronTrigger trig = new CronTrigger(aggUnits[1].getName(),
				AGGREGATION_GROUP);
		trig.setStartTime(new Date());
		try {
			trig.setCronExpression(((AggregationConfiguration)getDataService()).getDailyAggregationCron());
		} catch (ParseException e1) {
			e1.printStackTrace();
			log.error(e1);
		}
		try {
			scheduler.scheduleJob(details, trig);
		} catch (SchedulerException e) {
			e.printStackTrace();
			log.error(e);
		}
	}

	private void unregisterUnits() {
		for (int i = 0; i < aggUnits.length; i++) {
			try {
				// Each unit is unscheduled on its own, so a failure for one unit is logged and the
				// other is still tried.
				scheduler.unscheduleJob(aggUnits[i].getName(),
						AGGREGATION_GROUP);
			} catch (SchedulerException e) {
				e.printStackTrace();
				log.error(e);
			}
		}
	}

	public void startServer() {
		registerUnits();
	}
	
	public void stopServer(){
		unregisterUnits();
	}

}
