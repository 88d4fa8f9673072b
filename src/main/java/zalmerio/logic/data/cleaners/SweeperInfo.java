/*
 * Holds one configured sweeper's name, id, job class name, cron expression and hours to keep,
 * which DataCleanerServer.createSweeper reads. createXpoScheduledOperation turns the same entry
 * into an XpoScheduledOperation with one cron trigger and job details of type "op".
 */
package zalmerio.logic.data.cleaners;

import java.util.Date;
import java.util.LinkedList;

import org.apache.log4j.Logger;

import zalmerio.eye.scheduler.ActionJob;
import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.XpoScheduledOperation;

public class SweeperInfo {

	String name;
	String id;
	String sweeperClass;
	String cron;
	/**
	 * Whole hours; createSweeper multiplies this by 3,600,000 to get milliseconds.
	 */
	int hoursToKeep;
	
	protected Logger log = Logger.getLogger(SweeperInfo.class);
	
	/**
	 * Builds the details and a single trigger from this entry's name, id and cron. The action job
	 * carries a fixed action id, and the details get an empty description.
	 */
	public XpoScheduledOperation createXpoScheduledOperation()
	{
		XpoScheduledOperation xpo = new XpoScheduledOperation();
		
		XpoCronTrigger trigger = new XpoCronTrigger();
		XpoJobDetails details = new XpoJobDetails();
		
		ActionJob job = new ActionJob();
		job.setActionrId("dummy");
		
		details.setId(this.id);
		details.setDescription("");
		details.setName(this.name);
		details.setType("op");
		details.setXpoJob(job);
		
		
		// Start and end are both a Date at -1 milliseconds from the epoch.
		trigger.setStartTime(new Date(-1));
		trigger.setEndTime(new Date(-1));
		trigger.setName(this.name);
		
		try {
			// A bad cron expression is only logged, and the operation is still returned with this
			// trigger.
			trigger.setCronExpression(this.cron);
		} catch (Exception e) {
			log.error("Failed to set cron expression", e);
		}
		
		LinkedList triggers = new LinkedList();
		triggers.add(trigger);
		
		xpo.setState(1);
		xpo.setTriggers(triggers);
		xpo.setDetails(details);
		
		return xpo;
	}
	
	public String getCron() {
		return cron;
	}


	public void setCron(String cron) {
		this.cron = cron;
	}


	public int getHoursToKeep() {
		return hoursToKeep;
	}


	public void setHoursToKeep(int hoursToKeep) {
		this.hoursToKeep = hoursToKeep;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getId() {
		return id;
	}


	public void setId(String id) {
		this.id = id;
	}


	public String getSweeperClass() {
		return sweeperClass;
	}


	public void setSweeperClass(String sweeperClass) {
		this.sweeperClass = sweeperClass;
	}
	
}
