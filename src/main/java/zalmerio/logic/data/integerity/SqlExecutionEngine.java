/*
 * Server wrapper around a Quartz scheduler for SQL script jobs. The no-argument constructor takes
 * the default scheduler and starts it, and the other constructor uses the scheduler it is given.
 * startServer delegates to registerRunners. stopServer unschedules one trigger per SqlScript job
 * info of the data service, in the "sqlScripts" group.
 */
package zalmerio.logic.data.integerity;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

import zalmerio.logic.data.DataServer;
import zalmerio.logic.data.DataService;
import zalmerio.logic.data.DataServiceJobInfo;
import zalmerio.logic.data.SqlScript;

public class SqlExecutionEngine extends DataServer{
	/**
	 * Group used for both job and trigger names. Unscheduling finds a trigger by script name plus
	 * this group, so both must match how the trigger was created.
	 */
	protected final String SQL_GROUP = "sqlScripts";

	Logger log = Logger.getLogger(SqlExecutionEngine.class);


	public SqlExecutionEngine(){
		super("SqlExecutionEngine");
		log = Logger.getLogger(SqlExecutionEngine.class);

		try {
			// If getting or starting the scheduler fails, the failure is printed and logged, and
			// construction still finishes and logs the start message.
			scheduler = StdSchedulerFactory.getDefaultScheduler();
			scheduler.start();
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		}
		log.info("Sql Execution Engine Started");
	}

	/**
	 * The supplied scheduler is stored as it is and is not started here.
	 */
	public SqlExecutionEngine(Scheduler scheduer){
		super("SqlExecutionEngine");
		scheduler = scheduer;
	}

	private void registerScripts(){
		try{
			DataService ds = getDataService();
			DataServiceJobInfo[] jobInfos = ds.getJobInfos();

			JobDetail detail = null;
			JobDataMap dataMap = null;
			SqlScript script = null;
			for (int i = 0; i < jobInfos.length; i++) {


				script = (SqlScript)jobInfos[i];
				dataMap = new JobDataMap();
				dataMap.put("script", script);

				detail = new JobDetail();
				detail.setJobClass(Class.forName(script.getRunnerClass()));
				detail.setGroup(SQL_GROUP);
				detail.setName(script.getName());
				detail.setJobDataMap(dataMap);

				CronTrigger trigger = new CronTrigger(script.getName(), SQL_GROUP);
				trigger.setCronExpression("* * * * * ? *");

				scheduler.scheduleJob(detail, trigger);
			}
	    }catch(Exception ex){
	        ex.printStackTrace();
	        log.error(ex);
	    }
	}

	private void unRegisterScripts(){
		DataService ds = getDataService();
		DataServiceJobInfo[] jobInfos = ds.getJobInfos();

		JobDataMap dataMap = null;
		SqlScript script = null;
		try {
			// Every job info must be a SqlScript. A failed cast or unschedule stops the loop, so
			// the scripts after it stay scheduled, and the exception is logged.
			for (int i = 0; i < jobInfos.length; i++) {
				script = (SqlScript)jobInfos[i];
				scheduler.unscheduleJob (script.getName(), SQL_GROUP);
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		}
	}

	@Override
	public void startServer() {
		registerRunners();
	}

	@Override
	public void stopServer() {
		unRegisterScripts();
	}
}
