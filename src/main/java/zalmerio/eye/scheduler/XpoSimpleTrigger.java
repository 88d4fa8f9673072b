/*
 * A Quartz SimpleTrigger that keeps its schedule as attributes of a Trigger XML element.
 * setConfiguration fills the superclass fields from those attributes, and getConfiguration writes
 * the same fields back, with dates stored as epoch milliseconds so a written element reads back to
 * the same times. XpoScheduledOperation creates an instance from each Trigger child element, calls
 * setConfiguration on it, and later serializes it through getConfiguration.
 */
package zalmerio.eye.scheduler;

import java.util.Date;

import org.quartz.SimpleTrigger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.XmlCofingFile;

/**
 * a simple trigger that can be written to a configuration file.
 * 
 */
public class XpoSimpleTrigger extends SimpleTrigger implements XmlCofingFile {
	
	private static final long serialVersionUID = -4513625347978865350L;
	public static final String TRIGGER_TAG = "Trigger";
    public static final String NAME_ATT = "name";
    public static final String ID_ATT = "id";
    public static final String GROUP_ATT = "group";
    public static final String JOB_NAME_ATT = "jobName";
    public static final String JOB_GROUP_NAME_ATT = "jobGroup";
    public static final String DATE_START_ATT = "startDate";
    public static final String DATE_END_ATT = "endDate";
    public static final String REP_COUNT_ATT = "repeatCount";
    public static final String REP_INTERVAL_ATT = "repeatInterval";
    
    

	public void setConfiguration(Element elem) {
		// A missing DOM attribute comes back as an empty string, so the length test skips it. A
		// value that fails to parse is swallowed, and the superclass end time stays as it was.
		String endtime = elem.getAttribute(DATE_END_ATT);
		if(endtime!= null && endtime.length()>0){
			long end = -1;
			
			try {
				end = Long.parseLong(endtime);
				Date ed = new Date(end);
				super.setEndTime(ed);
			} catch (Exception e) {
				// do nothing
			}
		}
		
		String startime = elem.getAttribute(DATE_START_ATT);
		if(startime!= null && startime.length()>0){
			long start = -1;
			
			try {
				start = Long.parseLong(startime);
				Date ed = new Date(start);
				super.setStartTime(ed);
			} catch (Exception e) {
				// do nothing
			}
		}
		
		// set the rep 
		String rpc = elem.getAttribute(REP_COUNT_ATT);
		if(rpc!= null && rpc.length()>0){
			int rp = 0;
			
			try {
				rp = Integer.parseInt(rpc);
				super.setRepeatCount(rp);
			} catch (Exception e) {
				// do nothing
			}
		}
		
		// name
		String name = elem.getAttribute(NAME_ATT);
		
		// Name, group, job name and job group are set without any check, so a missing attribute
		// sets an empty string.
		super.setName(name);
        
        // group
        String group = elem.getAttribute(GROUP_ATT);
        super.setGroup(group);
        
        // job name
        String jobName = elem.getAttribute(JOB_NAME_ATT);
        super.setJobName(jobName);
        
        // job group
        String jobGroup = elem.getAttribute(JOB_GROUP_NAME_ATT);
        super.setJobGroup(jobGroup);
        
        // repeat interval
        String repInterval = elem.getAttribute(REP_INTERVAL_ATT);
        // There is no length test here: a missing attribute gives an empty string, Long.parseLong
        // throws, and the catch leaves the interval unchanged.
        if(repInterval != null){
        	long repil = 0;
        	
        	try {
				repil = Long.parseLong(repInterval);
				super.setRepeatInterval(repil);
			} catch (Exception e) {
				// do nothing
			}
        }
        
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(TRIGGER_TAG);
        
        // how many times to run this trigger
		int repc = super.getRepeatCount();
		
		// The concrete class name is stored next to the schedule fields, so the element records
		// which trigger class produced it.
		elem.setAttribute("classKey", this.getClass().getName());
		elem.setAttribute(REP_COUNT_ATT, String.valueOf(repc));
		
		
		// the name of this trigger
        String name = super.getFullName();
        // Quartz builds the full name as the group, a dot and the name, so when the full name
        // contains the group, only the short name is written. For example, group "ops" and name
        // "nightly" give "ops.nightly", and "nightly" is stored.
        if(name.indexOf(super.getGroup()) != -1){
        	name = super.getName();
        }
        elem.setAttribute(NAME_ATT, name);
        
        // the name of the trigger group
        String group = super.getGroup();
        elem.setAttribute(GROUP_ATT, group);
        
        // the name of this job
        String jobName = super.getJobName();
        elem.setAttribute(JOB_NAME_ATT, jobName);
        
        // the job group for this job
        String jobGroup = super.getJobGroup();
        elem.setAttribute(JOB_GROUP_NAME_ATT, jobGroup);
        
        //the trigger repeat interval
        long repInterval = super.getRepeatInterval();
        elem.setAttribute(REP_INTERVAL_ATT, String.valueOf(repInterval));
        
        // the start and end times, as epoch milliseconds
        Date startTime = super.getStartTime();
        // Start and end are written only when set, as the millisecond values that setConfiguration
        // parses back.
        if(startTime != null){
        	elem.setAttribute(DATE_START_ATT, String.valueOf(startTime.getTime()));
        }
        Date endTime = super.getEndTime();
        if(endTime != null){
        	elem.setAttribute(DATE_END_ATT, String.valueOf(endTime.getTime()));
        }
        
		return elem;
	}

	

}
