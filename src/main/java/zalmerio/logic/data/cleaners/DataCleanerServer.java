/*
 * Builds Quartz cleanup jobs and schedules them on a shared scheduler. createSweepers reads
 * SweeperInfo entries from the configuration returned by getDataService, and createSweeper turns
 * each entry into a JobDetail plus a CronTrigger stored in the sweepers array. registerSweepers
 * schedules each stored pair, and unRegisterSweepers removes them by name. The fixed-slot builders
 * write to slots 0 to 3, so the array must already hold at least four entries before they run.
 * Each job gets its retention period as milliseconds under Sweeper.PERIOD_TO_KEEP.
 */
package zalmerio.logic.data.cleaners;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

import zalmerio.logic.data.DataServer;

public class DataCleanerServer extends DataServer {

	protected Logger log = Logger.getLogger(DataCleanerServer.class);
	/**
	 * Every job and trigger goes into this one group, and unscheduling looks triggers up by it.
	 */
	public final String SWEEPER_GROUP = "sweepers";
	private boolean running = true;

	/**
	 * One slot per configured sweeper. It stays null until createSweepers allocates it, and a slot
	 * stays null if building that entry fails.
	 */
	protected SweepersData[] sweepers = null;

	private DataCleanerConfiguration dataCleanConf;

	public DataCleanerServer(){
		super("DataCleanerServer");

		try{
			// If getting or starting the default scheduler fails, the error is only logged and
			// construction goes on with whatever scheduler value was set.
			scheduler = StdSchedulerFactory.getDefaultScheduler();
			scheduler.start();
		}catch(Exception e){
			log.error(e);
		}
		log.info("XpoLogic Data Cleaner Server Started");
	}

	public DataCleanerServer(Scheduler scheduler){
		super("DataCleanerServer");
		// The given scheduler is stored as it is; this constructor does not start it.
		this.scheduler = scheduler;
		log.info("XpoLogic Data Cleaner Server Started");
	}

	protected void init(){
	}

	/**
	 * The job class is loaded by name, so a missing class or a bad cron expression lands in the
	 * catch and leaves sweepers[ind] unset.
	 */
	private void createSweeper(SweeperInfo info, int ind){

		SweepersData sw = new SweepersData();

		JobDetail detail = new JobDetail();

		try{
			detail.setJobClass(Class.forName(info.getSweeperClass()));

			detail.setName(info.getName());
			detail.setGroup(SWEEPER_GROUP);

			JobDataMap map = new JobDataMap();
			// The product is long arithmetic. For example, 24 hours gives 86,400,000 ms.
			int i = info.getHoursToKeep();
			Long l = new Long(i*60L*60*1000);
			map.put(Sweeper.PERIOD_TO_KEEP, l);

			detail.setJobDataMap(map);

			// The trigger takes the job's name, which lets unRegisterSweepers unschedule by the
			// detail name.
			CronTrigger trigger = new CronTrigger(info.getName(), SWEEPER_GROUP);
			trigger.setCronExpression(info.getCron());

			sw.detail = detail;
			sw.trigger = trigger;

			sweepers[ind] = sw;
		}catch(Exception e){
			e.printStackTrace();
			log.error(e);
		}
	}

	/**
	 * Here the cron expression has its own try, so a bad expression is logged and the pair is
	 * still stored in the slot.
	 */
	private void createDailyAggSweeper(){

		SweepersData sw = new SweepersData();
		JobDetail detail = new JobDetail();

		detail.setJobClass(zalmerio.logic.data.cleaners.DailyAggregationSweeper.class);

		detail.setName("DailyAggregationSweeper");
		detail.setGroup(SWEEPER_GROUP);

		JobDataMap map = new JobDataMap();
		// This is read as days, so 2 gives 172,800,000 ms, which is two days.
		int i = ((DataCleanerConfiguration)getDataService()).getAggDaysToKeep();
		Long l = new Long(i*24L*60*60*1000);
		map.put(Sweeper.PERIOD_TO_KEEP, l);

		detail.setJobDataMap(map);

		CronTrigger trigger = new CronTrigger("DailyAggregationSweeper", SWEEPER_GROUP);
		try{
			trigger.setCronExpression(((DataCleanerConfiguration)getDataService()).getAggDaysToKeepCron());

		}catch(Exception e){
			e.printStackTrace();
			log.error(e);
		}

		sw.detail = detail;
		sw.trigger = trigger;

		sweepers[0] = sw;
	}

	/**
	 * Same steps as the daily builder, but the period is counted in hours: 3 gives 10,800,000 ms.
	 */
	private void createHouryAggSweeper(){

		SweepersData sw = new SweepersData();
		JobDetail detail = new JobDetail();

		detail.setJobClass(zalmerio.logic.data.cleaners.HourlyAggregationSweeper.class);

		detail.setName("HourlyAggregationSweeper");
		detail.setGroup(SWEEPER_GROUP);

		JobDataMap map = new JobDataMap();
		int i = ((DataCleanerConfiguration)getDataService()).getAggHoursToKeep();
		Long l = new Long(i*60L*60*1000);
		map.put(Sweeper.PERIOD_TO_KEEP, l);

		detail.setJobDataMap(map);

		CronTrigger trigger = new CronTrigger("HourlyAggregationSweeper", SWEEPER_GROUP);
		try{
			trigger.setCronExpression(((DataCleanerConfiguration)getDataService()).getAggHoursToKeepCron());

		}catch(Exception e){
			e.printStackTrace();
			log.error(e);
		}

		sw.detail = detail;
		sw.trigger = trigger;

		sweepers[1] = sw;
	}

	/**
	 * Fills slot 2, with the period counted in hours from the transaction-error setting.
	 */
	private void creatTransactionErrorSweeper(){

		SweepersData sw = new SweepersData();
		JobDetail detail = new JobDetail();

		detail.setJobClass(zalmerio.logic.data.cleaners.TransactionErrorSweeper.class);

		detail.setName("TransactionErrorSweeper");
		detail.setGroup(SWEEPER_GROUP);

		JobDataMap map = new JobDataMap();
		int i = ((DataCleanerConfiguration)getDataService()).getTranErrorToKeep();
		Long l = new Long(i*60L*60*1000);
		map.put(Sweeper.PERIOD_TO_KEEP, l);

		detail.setJobDataMap(map);

		CronTrigger trigger = new CronTrigger("TransactionErrorSweeper", SWEEPER_GROUP);
		try{
			trigger.setCronExpression(((DataCleanerConfiguration)getDataService()).getTranErrorToKeepCron());

		}catch(Exception e){
			e.printStackTrace();
			log.error(e);
		}

		sw.detail = detail;
		sw.trigger = trigger;

		sweepers[2] = sw;
	}

	/**
	 * Fills slot 3, with the period counted in hours from the transaction-history setting.
	 */
	private void createTransactionHistorySweeper(){

		SweepersData sw = new SweepersData();
		JobDetail detail = new JobDetail();

		detail.setJobClass(zalmerio.logic.data.cleaners.TransactionHistorySweeper.class);

		detail.setName("TransactionHistorySweeper");
		detail.setGroup(SWEEPER_GROUP);

		JobDataMap map = new JobDataMap();
		int i = ((DataCleanerConfiguration)getDataService()).getTranHistoryToKeep();
		Long l = new Long(i*60L*60*1000);
		map.put(Sweeper.PERIOD_TO_KEEP, l);

		detail.setJobDataMap(map);

		CronTrigger trigger = new CronTrigger("TransactionHistorySweeper", SWEEPER_GROUP);
		try{
			trigger.setCronExpression(((DataCleanerConfiguration)getDataService()).getTranHistoryToKeepCron());

		}catch(Exception e){
			e.printStackTrace();
			log.error(e);
		}

		sw.detail = detail;
		sw.trigger = trigger;

		sweepers[3] = sw;
	}

	private void createSweepers(){

		try{
			SweeperInfo[] infos = ((DataCleanerConfiguration)getDataService()).getSweeperInfos();
			// registerSweepers and unRegisterSweepers read sweepers.length outside their try, so
			// they need this array allocated first.
			sweepers =new SweepersData[infos.length];
			for(int i = 0; i < infos.length; i++)
				createSweeper(infos[i], i);
		}catch(Exception e){
			e.printStackTrace();
			log.error(e);
		}

	}

	private void registerSweepers(){

		for(int i=0; i < sweepers.length; i++)
			try{
				// A null slot throws inside the try, so it is logged and the loop moves on to the
				// next sweeper.
				scheduler.scheduleJob(sweepers[i].detail, sweepers[i].trigger);
			}catch(Exception e){
				e.printStackTrace();
				log.error(e);
			}
	}

	private void unRegisterSweepers(){
		for(int i=0; i < sweepers.length; i++)
			try{
				// Each trigger shares its job's name, so the detail name identifies the trigger to
				// remove.
				scheduler.unscheduleJob(sweepers[i].detail.getName(), SWEEPER_GROUP);
			}catch(Exception e){
				e.printStackTrace();
				log.error(e);
			}
	}

	/**
	 * Pairs a job with the trigger that fires it, in the form scheduleJob takes them.
	 */
	public class SweepersData{
		JobDetail detail;
		Trigger trigger;
	}

	public void startServer(){
		registerRunners();
	}

	public void stopServer(){
		unregisterRunners();
	}

	public static void main(String[] args){
	}
}
