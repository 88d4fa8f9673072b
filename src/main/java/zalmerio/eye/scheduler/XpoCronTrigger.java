/*
 * Quartz CronTrigger that reads and writes its settings as a Trigger XML element. setConfiguration
 * takes the name, group, job name and group, cron expression, end and start times (epoch
 * milliseconds) and misfire options from attributes, and drops unparsable values without notice.
 * getConfiguration writes the same attributes back except the start time, and writes
 * ignoreFirstMisfire only when the misfire instruction is 1.
 */
package zalmerio.eye.scheduler;

import java.util.Date;

import org.quartz.CronTrigger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.XMLUtil;

public class XpoCronTrigger extends CronTrigger implements XmlCofingFile{
	
	private static final long serialVersionUID = -2983692378420153722L;

	public static final String TRIGGER_TAG      = "Trigger";
	public static final String  CRON_EXP_ATT      = "cronexp";
	public static final String  NAME_ATT          = "name";
	public static final String  ID_ATT            = "id";
	public static final String  GROUP_ATT         = "group";
	public static final String  JOB_NAME_ATT      = "jobName";
	public static final String  JOB_GROUP_NAME_ATT= "jobGroup";
	public static final String DATE_START_ATT = "startDate";
	public static final String DATE_END_ATT = "endDate";
	public static final String MISSFIRE_ATT = "misfireInstruction";

	public static final String IGNORE_FIRST_MISFIRE_ATT = "ignoreFirstMisfire";
	
	
	/**
	 * Misfire instruction defaults to 2; setConfiguration changes it only for a positive attribute
	 * value.
	 */
	public XpoCronTrigger() {
		super();
		setMisfireInstruction(2);
	}
	
	@Override
	public void setConfiguration(Element elem){
		
		long start = -1;
		long end   = -1;
		
		String endtime = elem.getAttribute(DATE_END_ATT);
		// DOM getAttribute returns "" for a missing attribute, so the length check skips absent
		// times; a non-numeric value is caught and the time left unchanged.
		if( endtime != null && endtime.length() > 0){
			try {
				end = Long.parseLong(endtime);
				Date ed = new Date(end);
				super.setEndTime(ed);
			} catch (Exception e) {
			}	
		}
		
		
		String startime = elem.getAttribute(DATE_START_ATT);
		if( startime != null && startime.length() > 0){
		try {
				start = Long.parseLong(startime);
				Date ed = new Date(start);
				super.setStartTime(ed);
			} catch (Exception e) {
			}	
		}
		
		String name = elem.getAttribute(NAME_ATT);
		super.setName(name);
		
		String group =elem.getAttribute(GROUP_ATT);
		super.setGroup(group);
		
		String jobName = elem.getAttribute(JOB_NAME_ATT);
		super.setJobName(jobName);
		
		String jobGroup = elem.getAttribute(JOB_GROUP_NAME_ATT);
		super.setJobGroup(jobGroup);
		
		String cronExp = elem.getAttribute(CRON_EXP_ATT);
		// -1 when the attribute is missing; zero and negative values are ignored by the check
		// below, keeping the constructor's 2.
		int missfire = XMLUtil.getAttribute(elem, MISSFIRE_ATT, -1);
		
		if(missfire > 0)
		  setMisfireInstruction(missfire);
		
		// An invalid expression throws and is swallowed, leaving the earlier expression in place.
		try {
			super.setCronExpression(cronExp);
		} catch (Exception e) {
		}
		
	  // Read whatever the misfire instruction is, defaulting to false.
	  setIgnoreFirstMisfire(XMLUtil.getAttribute(elem, IGNORE_FIRST_MISFIRE_ATT, false));    
	}
	
	
	@Override
	public Element getConfiguration (Document doc) {
		Element elem = doc.createElement(TRIGGER_TAG);
		elem.setAttribute("classKey", this.getClass().getName());
		elem.setAttribute(CRON_EXP_ATT, this.getCronExpression());
		
		
		String name   = "";
		
		// Quartz builds the full name as group.name; with group "G" and name "n", "G.n" contains
		// "G", so just "n" is written.
		if(super.getFullName().indexOf(super.getGroup()) == -1){
			name = super.getFullName();
		}else{
			name = super.getName();
		}
		
		
		elem.setAttribute(NAME_ATT, name);
		
		String group = super.getGroup();
		elem.setAttribute(GROUP_ATT, group);
		
		String jobName = super.getJobName();
		elem.setAttribute(JOB_NAME_ATT,jobName);
		
		String jobGroup = super.getJobGroup();
		elem.setAttribute(JOB_GROUP_NAME_ATT, jobGroup);
		
	  elem.setAttribute("misfireInstruction", String.valueOf(this.getMisfireInstruction()));
	  
	  // Only for instruction 1 is the flag written; otherwise a reload falls back to false.
	  if (this.getMisfireInstruction() == 1) {
	    elem.setAttribute("ignoreFirstMisfire", String.valueOf(this.isIgnoreFirstMisfire()));  
	  }
	  
		// the end time, as epoch milliseconds, so a reload keeps the end of the schedule window
		if (super.getEndTime() != null) {
			elem.setAttribute(DATE_END_ATT, String.valueOf(super.getEndTime().getTime()));
		}
		
		return elem;
		
		
	}

	protected boolean ignoreFirstMisfire = false;

  public boolean isIgnoreFirstMisfire() {
    return ignoreFirstMisfire;
  }

  public void setIgnoreFirstMisfire(boolean ignoreFirstMisfire) {
    this.ignoreFirstMisfire = ignoreFirstMisfire;
  }
}
