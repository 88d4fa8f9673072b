/*
 * Base for Quartz cleanup jobs. execute reads a SweeperSqlScript from the job data under
 * "JobInfo", copies its statements into queries, converts its hours into milliseconds in
 * peroidToKeep, then calls the subclass's discardOldData. Subclasses read the period back through
 * getPeroidToKeep, mostly via computeTimeLimit.
 */
package zalmerio.logic.data.cleaners;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

import zalmerio.logic.data.DataServiceRunner;

public abstract class Sweeper extends DataServiceRunner {

	Logger log = Logger.getLogger(Sweeper.class);

	public static final String HOURS_TO_KEEP_ATT = "hoursToKeep";
	public static final String PERIOD_TO_KEEP = "periodToKeep";

	/**
	 * Holds -1 until execute sets it.
	 */
	public long peroidToKeep = -1;

	public Sweeper() {
		className = "zalmerio.logic.data.cleaners.Sweeper";
	}

	public void execute(JobExecutionContext context){
		JobDataMap map = context.getJobDetail().getJobDataMap();
		long time = -1;

		SweeperSqlScript info = (SweeperSqlScript)map.get("JobInfo");
		queries = info.getStatements();

		long i = info.getHoursToKeep();
		// i is a long, so the product stays in long arithmetic: 6 hours gives 21,600,000 ms.
		time = i*60*60*1000;

		if(time != -1)
			setPeroidToKeep(time);
		else
			log.error("Couldnt compute time to keep on sweeping!");
		// Zero or negative hours skip the sweep entirely.
		if(time<=0) return;
		discardOldData();
	}

	public abstract void discardOldData();


	public abstract long computeTimeLimit();


	public long getPeroidToKeep() {
		return peroidToKeep;
	}


	public void setPeroidToKeep(long peroidToKeep) {
		this.peroidToKeep = peroidToKeep;
	}
}
