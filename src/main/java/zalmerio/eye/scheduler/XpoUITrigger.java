package zalmerio.eye.scheduler;

import org.quartz.CronTrigger;

/**
 * Wraps the QuartzCronTrigger so that it can be used by the various UI Components of ZalmeRio.
 *
 */
public class XpoUITrigger extends CronTrigger {
	
	private static final long serialVersionUID = -2290442498281865730L;
	
	/**
	 * Adds no behaviour; only gives the UI components a distinct type for cron triggers.
	 */
	public XpoUITrigger(){
		super();
	}
	
	public XpoUITrigger(String name, String group) {
		super(name, group);
	}

	public XpoUITrigger(String name, String group, String jobName,
			String jobGroup) {
		super(name, group, jobName, jobGroup);
		
	}
	
}
