/*
 * Base for a Quartz job that carries the schedule of one data service job: its id, name, matching
 * job info id and cron expression, read from and written to a Runner element. DataServer hands the
 * runner's class and cron to Quartz, and the same fields can also be turned into a
 * scheduled-operation object.
 */
package zalmerio.logic.data;

import java.util.Date;
import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.scheduler.ActionJob;
import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.logic.util.LogicMediaManager;

/**
 * Quartz creates instances of the concrete subclass itself, so subclasses need a public
 * no-argument constructor.
 */
public abstract class DataServiceRunner implements Job {
		public static final String RUNNER_ELE = "Runner";
		public static final String JOB_INFO_ID_ATT = "jobInfoId";
		public static final String CRON_ATT = "cron";
		
		private String id;
		private String name;
		private String jobInfoId;
		private String cron;
		/**
		 * Written as the classKey attribute by getConfiguraton; it holds this base class's name
		 * unless a subclass assigns its own.
		 */
		protected String className = DataServiceRunner.class.getName();
		protected Logger log = Logger.getLogger(DataServiceRunner.class);
		
		/**
		 * Static, so one array is shared by every runner instance and every subclass.
		 */
		protected static String [] queries;

		
		public void setConfiguration(Element elem) {
			id = elem.getAttribute(DataService.ID_ATT);
			name = elem.getAttribute(DataService.NAME_ATT);
			jobInfoId = elem.getAttribute(JOB_INFO_ID_ATT);
			cron = elem.getAttribute(CRON_ATT);
		}
		
		public Element getConfiguraton(Document doc){
			Element elem = doc.createElement(RUNNER_ELE);
			elem.setAttribute(DataService.ID_ATT,id);
			elem.setAttribute(DataService.NAME_ATT,name);
			elem.setAttribute(JOB_INFO_ID_ATT,jobInfoId);
			elem.setAttribute(DataService.CLASS_ATT,className);
			elem.setAttribute(CRON_ATT,cron);
			return elem;
		}
		
		/**
		 * Create a scheduled operation for this runner.
		 */
		public XpoScheduledOperation createXpoScheduledOperation(){
		
			XpoScheduledOperation xpo = new XpoScheduledOperation();
			XpoCronTrigger trigger = new XpoCronTrigger();
			XpoJobDetails details = new XpoJobDetails();
			ActionJob job = new ActionJob();
			job.setActionrId("dummy");
			details.setId(id);
			details.setDescription("");
			details.setName(name);
			details.setType("op");
			details.setXpoJob(job);
			trigger.setStartTime(new Date(-1));
			trigger.setEndTime(new Date(-1));
			trigger.setName(name);
			
			// A cron expression that cannot be parsed is only logged; the operation is still
			// returned with that trigger.
			try {
				trigger.setCronExpression(cron);
			} catch (Exception e) {
				log.error("Failed to set cron expression",e);
			}
			LinkedList triggers = new LinkedList();
			triggers.add(trigger);
			xpo.setState(1);
			xpo.setTriggers(triggers);
			xpo.setDetails(details);
			return xpo;
		}

		/**
		 * Uses the account of the global DataServicesConfiguration, not the account of the
		 * runner's own DataService.
		 */
		protected DBMedia getMedia(){
			DBAccount account = DataServicesConfiguration.getInstance().getDbDataAccount();
			return LogicMediaManager.getInstance().createNewDBMedia(account);
		}
		
		public String getCron() {
			return cron;
		}

		public void setCron(String cron) {
			this.cron = cron;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getJobInfoId() {
			return jobInfoId;
		}

		public void setJobInfoId(String jobInfoId) {
			this.jobInfoId = jobInfoId;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

}
