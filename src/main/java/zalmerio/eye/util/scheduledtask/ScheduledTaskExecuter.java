/*
 * Runs a Callable repeatedly, either through the shared scheduling manager or on its own polling
 * threads, driven by configuration read under propPrefix. start reads the schedule property. When
 * it is set, each entry split on "#;#" becomes either a cron job that wraps the callable in
 * JobOnCallable or, if it contains a colon, a thread that fires at that hour:minute. When it is
 * empty, one thread calls the callable every checkForChangeTime milliseconds. tasksList records
 * each task id and thread started, so cleanup can unregister and stop them before a new schedule
 * is applied.
 */
package zalmerio.eye.util.scheduledtask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.quartz.CronTrigger;

import zalmerio.config.Configuration;
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.JobBuilder;
import zalmerio.eye.util.StringUtil;

public class ScheduledTaskExecuter {

	protected static final Logger log = Logger.getLogger(ScheduledTaskExecuter.class);

	/**
	 * The single interval thread used when no schedule is set; it is kept so that repeated start
	 * calls do not launch another.
	 */
	protected CallableExecutionThread checkerThread;
	protected Callable<?> callable ;
	protected String taskIdName;
	protected String propPrefix;
	/**
	 * Last schedule string applied; startCheckerFlow rebuilds the tasks only when a new value
	 * differs from it.
	 */
	protected String oldCronExpression = null;
	/**
	 * Mixed list of String task ids for scheduler jobs and CallableExecutionThread objects for
	 * threads; cleanup picks its action by element type.
	 */
	protected List tasksList  = new ArrayList();
	
	/**
	 * Sleep between loop passes in every thread, in milliseconds; defaults to 60000.
	 */
	protected long checkForChangeTime;

	public ScheduledTaskExecuter(Callable<?> callable, String taskIdName, String propPrefix) {
		this.callable = callable;
		// Task ids are this name followed by the cron entry index, e.g. "ZALMERIO_X_TASK_0".
		this.taskIdName = "ZALMERIO_" + taskIdName + "_TASK_";
		this.propPrefix = propPrefix;
		// read only once the prefix is known
		this.checkForChangeTime = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsLong(propPrefix + ".checkForChangeTime", 60 * 1000L);
	}

	/**
	 * Each call re-reads the schedule property, so calling start again with a changed non-empty
	 * value replaces the scheduled tasks.
	 */
	public void start() {
		String currentCronExpression = Configuration.getInstance().getPropertiesManager()
				.getProperty(propPrefix  + "checkForChangeTime.scheduler", null);
		
		if (StringUtil.isNotEmpty(currentCronExpression)) {
			startCheckerFlow(currentCronExpression);
		}
		else if (checkerThread == null){
			checkerThread = new CallableExecutionThread();
			tasksList.add(checkerThread);
			checkerThread.start();
		}
	}
	
	private void startCheckerFlow (String currentCronExpression) {
		// An unchanged expression leaves running tasks alone; any change first tears down
		// everything in tasksList.
		if (oldCronExpression == null || !oldCronExpression.equals(currentCronExpression)) {
			cleanup ();

			// When Configuration.canRunScheduledTasks is false, the old tasks are gone and nothing
			// restarts, and oldCronExpression is left as it was, so a later start with the same
			// value checks again.
			if (currentCronExpression != null && Configuration.canRunScheduledTasks()) {
				oldCronExpression = currentCronExpression;
				// A value "A#;#14:30", where A is a cron expression, yields job
				// ZALMERIO_<name>_TASK_0 for A and a thread firing at 14:30; the index is the
				// entry's position, so ids follow the entry order.
				String[] currentCronExpressions = currentCronExpression.split("#;#");
				if (ArrayUtils.isNotEmpty(currentCronExpressions)) {
					for (int i = 0; i < currentCronExpressions.length; i++) {
						String cronExpression = currentCronExpressions[i];
						// Entries that contain a colon go to the else branch and are read as an
						// hour:minute time.
						if(!cronExpression.isEmpty() && !cronExpression.contains(":")) {

							String taskId = taskIdName + i;
							XpoScheduledOperation schedOp = createTaskScheduler (cronExpression, taskId );
							// A null operation from JobBuilder skips the entry, so nothing is
							// recorded for cleanup.
							if (schedOp != null) {
								updateTaskScheduler (taskId, schedOp);
								tasksList.add(taskId);
							}
						}else {
							//run at predetermine time
							
							CallableExecutionThread proxyLogsManagerCheckerThread = new CallableExecutionThread(cronExpression);
							proxyLogsManagerCheckerThread.start();
							tasksList.add(proxyLogsManagerCheckerThread);
						}
					}
				}
			}
		}
	}
	
	public void cleanup () {
		try {
			// A String id is unregistered by setting an empty operation list for it; a thread is
			// flagged to stop and interrupted to cut its sleep short.
			for (int i = 0; i < tasksList.size(); i++) {
				Object task = tasksList.get(i);
				if (task instanceof String) {
					String taskId = (String) task;
					removeTaskScheduler(taskId);
				}
				else if (task instanceof CallableExecutionThread) {
					CallableExecutionThread thread  = (CallableExecutionThread) task;
					thread.cancel();
					thread.interrupt();
				}
			}
		}catch(Exception e) {
			log.error("Failed to start checker flow");
		}
		// Clearing happens after the catch, so the list is emptied whether or not every removal
		// succeeded.
		tasksList.clear();
	}
	
	private  XpoScheduledOperation createTaskScheduler (String cronExpression, String taskId ) {
		// JobBuilder parses the expression. The operation is marked external and not master-only,
		// and its job details and first trigger are named with taskId, so replacing or removing by
		// that id reaches them.
		XpoScheduledOperation schedOp = JobBuilder.createXpoScheduledOperation(cronExpression);
		if (schedOp != null) {
			schedOp.setExternal(true);
			schedOp.setMasterOnly(false);

			// XpoJobDetails

			XpoJobDetails details = schedOp.getDetails();
			if (details != null) {
				details.setId(taskId );
				details.setName(taskId );
				details.setPresName(taskId);
				details.setType("op");
				JobOnCallable job = new JobOnCallable(callable);
				details.setXpoJob(job);
			}
				
			List triggers = schedOp.getTriggers();
			if (triggers != null && triggers.size() > 0) {
				// Only the first trigger is set up; misfire instruction 1 is the Quartz
				// CronTrigger fire-once-now value, and the first run is held back ten seconds from
				// now.
				CronTrigger trigger = (XpoCronTrigger) triggers.get(0);
				trigger.setName(taskId );
				trigger.setJobName(taskId);
				trigger.setMisfireInstruction(1);
				trigger.setStartTime(new Date(System.currentTimeMillis() + 10 * 1000L));
			}
		}
		
		return schedOp;
	}
	
	
	
	/**
	 * A MultiScheduledOperation is flattened into its child operations; a null op gives an empty
	 * list, which unregisters taskId.
	 */
	protected  void updateTaskScheduler (String taskId, XpoScheduledOperation op) {
		List scheduledOpsList = new ArrayList();
		if (op != null) {
			if (op instanceof MultiScheduledOperation) {
				MultiScheduledOperation multi = (MultiScheduledOperation) op;
				List schedOps = multi.getSchedOps();
				if (schedOps != null) {
					scheduledOpsList.addAll(schedOps);
				}
			} else {
				scheduledOpsList.add(op);
			}
		}
		updateTaskScheduler(taskId, scheduledOpsList);
	}
	
	protected  void removeTaskScheduler (String taskId) {
		updateTaskScheduler(taskId, new ArrayList() );
	}
	
	
	/**
	 * Every registration and removal goes through SchedulingMgr.setScheduledOps, which receives
	 * the full operation list for the id.
	 */
	protected void updateTaskScheduler(String taskId, List scheduledOpsList) {
		SchedulingMgr mgr = ZalmeRioScheduleFactory.getSchdulingManager();
		mgr.setScheduledOps(taskId, scheduledOpsList);
	}
	
	/**
	 * Polling thread that calls the callable whenever its hour and minute match the clock, or on
	 * every pass when both are -1.
	 */
	class CallableExecutionThread extends Thread {

		protected boolean isCancel = false;
		protected int runAtHour = -1;
		protected int runAtMinute = -1;
		/**
		 * Reused by run for each clock reading; each thread has its own Calendar.
		 */
		protected Calendar calendar = Calendar.getInstance();
		
		public CallableExecutionThread() {}

		/**
		 * Parses "H:M" into runAtHour and runAtMinute, so "14:30" gives 14 and 30. If the hour
		 * fails to parse, both stay -1 and the thread runs on every pass; if only the minute
		 * fails, the thread never runs.
		 */
		public CallableExecutionThread(String runAtTime) {
			if(StringUtil.isNotEmpty(runAtTime)) {
				int index = runAtTime.indexOf(":");
				if(index!=-1) {
					try{
						String restartHourStr = runAtTime.substring(0, index); 
						String restartMinuteStr = runAtTime.substring(index + 1);
						
						runAtHour = Integer.parseInt(restartHourStr);
						runAtMinute = Integer.parseInt(restartMinuteStr);
					}catch (Throwable t) {
						log.error("Failed to initialize restart thread, runAtTime=" + runAtTime, t);
					}
				}
			}
		}
		
		@Override
		public void run() {
			long start =System.currentTimeMillis();
			// The key is propPrefix followed directly by "startupIgnoreInterval"; the default is
			// two minutes.
			long startupIgnoreInterval = Configuration.getInstance().getPropertiesManager()
					.getPropertyAsLong(ScheduledTaskExecuter.this.propPrefix  + "startupIgnoreInterval", 2 * 60 * 1000L);
			
			while (!isCancel ) {
				
				try {
					
					// skip runs during the startup interval
					if(startupIgnoreInterval > 0 && ((System.currentTimeMillis() - start ) < startupIgnoreInterval )) {
						if(!isCancel) {
							try {Thread.sleep(checkForChangeTime);}catch(InterruptedException e) {}
						}
						continue;
					}
					
					//Handle runAt
					
					calendar.setTimeInMillis(System.currentTimeMillis());
					int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
					int minute = calendar.get(Calendar.MINUTE);
					// Because checks are checkForChangeTime apart, a fixed time fires on each pass
					// that lands in that minute. With the 60000 default that is about once; a
					// shorter interval fires several times in the minute and a longer one can miss
					// it.
					if((runAtHour == hourOfDay && runAtMinute == minute ) || (runAtHour == -1 && runAtMinute == -1)) {
						
						if (callable != null) {
							try {
								callable.call();
							} catch (Exception e1) {
								log.error("failed to execute callable for taskId = " + taskIdName, e1);
							}
						}
					}

					// wait
					if (!isCancel) {
						// An interrupt from cleanup ends the sleep early, and the loop then sees
						// isCancel and exits.
						try {Thread.sleep(checkForChangeTime);}catch(InterruptedException e) {}
					}
					
				} catch (Exception e) {}
			}
		}


		public void setCancel(boolean isCancel) {
			this.isCancel = isCancel;
		}

		public void cancel() {
			this.isCancel = true;
		}
	}


}
