/*
 * Turns each runner of one data service into a Quartz job with a cron trigger, and removes those
 * triggers again. DataServices creates the subclass, hands it its DataService and active flag,
 * calls init, and later calls startServer or stopServer. registerRunners and unregisterRunners
 * read the runners and job infos from that DataService.
 */
package zalmerio.logic.data;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;

/**
 * Base for a server that schedules the runners of one data service on a Quartz scheduler; the
 * subclass must set scheduler before registerRunners or unregisterRunners is called.
 */
public abstract class DataServer extends Thread{
	
	protected final String SQL_GROUP = "sqlScripts";
	protected Logger log = Logger.getLogger(getClass());
	protected Class logClass = DataServer.class;
	
	private DataService dataService;
	protected Scheduler scheduler;
	protected boolean active;
	
	public DataServer(String serverName) {
		super(serverName);
	}
	
	public abstract void startServer();
	public abstract void stopServer();
	
	/**
	 * Empty hook that DataServices calls after the data service and active flag are set and before
	 * any server is started.
	 */
	protected void init(){
		
	}
	
	protected void registerRunners(){
		try {
			DataServiceRunner[] runners = getDataService().getRunners();
			DataServiceRunner runner = null;
			DataServiceJobInfo info = null;
			JobDetail detail = null;
			JobDataMap dataMap = null;
			CronTrigger trigger = null;
			
			// The whole loop sits in one try, so the first runner that throws leaves every later
			// runner unscheduled.
			for(int i=0;i<runners.length;i++){
				runner = runners[i];
				info = getDataService().getJobInfo(runner.getJobInfoId());
				dataMap = new JobDataMap();
				dataMap.put("JobInfo",info);
				detail = new JobDetail();
				// Quartz is given the runner's class, not this runner object, and builds its own
				// instance to run, so the job info reaches that instance only through the
				// JobDataMap entry.
				detail.setJobClass(runner.getClass());
				detail.setGroup(SQL_GROUP);
				detail.setName(info.getName());
				detail.setJobDataMap(dataMap);
				// The trigger name is the service type followed by the runner id: type
				// org.aggregation and id HourItemsSweeperOp give
				// org.aggregationHourItemsSweeperOp.
				trigger = new CronTrigger(dataService.getType() + runner.getId(),SQL_GROUP);
				trigger.setCronExpression(runner.getCron());
				scheduler.scheduleJob(detail,trigger);

			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		}
		
	}
	
	protected void unregisterRunners(){
		DataServiceRunner[] runners = getDataService().getRunners();
		DataServiceRunner runner = null;
		DataServiceJobInfo info = null;
		try {
			for(int i=0;i<runners.length;i++){
				runner = runners[i];
				info = getDataService().getJobInfo(dataService.getType() + runner.getJobInfoId());
				// triggers are registered under the service type followed by the runner id
				scheduler.unscheduleJob(dataService.getType() + runner.getId(),SQL_GROUP);
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
		}
		
	}
	
	public DataService getDataService() {
		return dataService;
	}
	public void setDataService(DataService dataService) {
		this.dataService = dataService;
	}
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}

}
