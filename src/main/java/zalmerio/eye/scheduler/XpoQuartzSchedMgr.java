/*
 * Keeps scheduled operations in three id-keyed tables (user, system and external) and mirrors the
 * active ones into one Quartz scheduler, which the constructor creates and starts. XML
 * configuration is loaded into a table by setConfiguration, which builds each operation and passes
 * it to putXpoScheduledOp. putXpoScheduledOp decides whether the operation is only stored or also
 * scheduled, and saves it unless a load is in progress. The shared initializing flag stops saving
 * while configuration is being loaded. scheduleXpoOp and unScheduleXpoOp add and remove an
 * operation's triggers in Quartz and flip its state between active and suspended.
 */
package zalmerio.eye.scheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;

public class XpoQuartzSchedMgr extends SchedulingMgr {
	
	
	/**
	 * Orders operations for listings: nulls first, then by presentation name compared in lower
	 * case, so "alpha" sorts before "Beta" even though 'B' precedes 'a' in plain string order.
	 */
	private static Comparator<XpoScheduledOperation> schedOpComp = (XpoScheduledOperation schedOp1,
			XpoScheduledOperation schedOp2) -> {
		if ((schedOp1 == null) && (schedOp2 == null)) {
			return 0;
		} else if (schedOp1 == null) {
			return -1;
		} else if (schedOp2 == null) {
			return 1;
		} else {
			return schedOp1.getDetails().getPresName().toLowerCase()
					.compareTo(schedOp2.getDetails().getPresName().toLowerCase());
		}
	};

	Logger log = Logger.getLogger(XpoQuartzSchedMgr.class);

	/**
	 * The single Quartz instance for this manager; the shutdown hook stops it without waiting for
	 * running jobs.
	 */
	protected Scheduler schdeuler;

	/**
	 * External operations keyed by job id; they are never saved or given metadata.
	 */
	protected Hashtable opExternalHash;
	
	/**
	 * User operations keyed by job id; the only table that getXpoOpslByFilter lists.
	 */
	protected Hashtable opHash;

	
	/**
	 * System operations keyed by job id, filled by setSystemConfiguration and
	 * putXpoSysScheduledOp.
	 */
	protected Hashtable opSysHash;
	

	/**
	 * External operation lists keyed by the id passed to setScheduledOps, so a later call can
	 * remove the previous list.
	 */
	protected HashMap<String, List<XpoScheduledOperation>> opExternalListById;

	/**
	 * Job ids treated as user-system jobs when saving and when writing the system configuration
	 * with isUserSystem set.
	 */
	protected HashSet userSystemJobIds;

	/**
	 * Constructor for XpoQuartzSchedMgr.
	 */
	public XpoQuartzSchedMgr() {
		super();
		schdeuler = null;
		opHash = null;
		try {
			Properties prop = new Properties();
			prop.put("org.quartz.scheduler.instanceName", "XPLGSchedMgr");
			prop.put("org.quartz.scheduler.instanceId", "XPLGSchedMgr");
			prop.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
			prop.setProperty("org.quartz.threadPool.makeThreadsDaemons", "false");
			// Agent mode uses a smaller default pool: 10 threads instead of 50 when the property
			// is absent.
			if (Configuration.getInstance().isAgentMode()) {
				prop.setProperty("org.quartz.threadPool.threadCount",
						Configuration.getInstance().getPropertiesManager().getProperty("quartz.maxThreadsAgentMode", "10"));	    
			} else {
				prop.setProperty("org.quartz.threadPool.threadCount",
						Configuration.getInstance().getPropertiesManager().getProperty("quartz.maxThreads", "50"));
			}
			prop.setProperty("org.quartz.threadPool.threadPriority", "4");
			
			StdSchedulerFactory schedFact = new StdSchedulerFactory(prop);
			schdeuler = schedFact.getScheduler();
			schdeuler.start();

			// The hook stops Quartz at JVM exit; passing false makes it return without waiting for
			// executing jobs.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					try {
						if (schdeuler != null) {schdeuler.shutdown(false);}
					} catch (SchedulerException e) {
						log.error("Failed to shudown scheduler", e);
					}
				}
			});

			opHash = new Hashtable();
			opSysHash = new Hashtable();
			opExternalHash = new Hashtable();
			opExternalListById = new HashMap<>();
			userSystemJobIds = new HashSet();
			userSystemJobIds.add("healthMonitor");
			userSystemJobIds.add("4");
			userSystemJobIds.add("5");
			userSystemJobIds.add("systemStorageHandler");
			userSystemJobIds.add("collectionSecurity");
			userSystemJobIds.add("dataStoreMaintenance");
			// Operations are loaded only when this node may run scheduled tasks; any exception
			// during setup is logged and not rethrown.
			if (Configuration.canRunScheduledTasks()) {
				loadScheduler();				
			}
			log.info("Scheduler started");
		} catch (Exception e) {
			log.error("Failed to init XpoQuartzSchedMgr", e);
		}
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.scheduler.SchedulingMgr#putXpoScheduledOp(zalmerio.eye.scheduler.XpoScheduledOperation)
	 */
	@Override
	public void putXpoScheduledOp(XpoScheduledOperation schedOp) {
		// Routes the operation to the external or user table according to its own flag.
		putXpoScheduledOp(schedOp, schedOp.isExternal() ? opExternalHash : opHash);
	}

	@Override
	public void putXpoScheduledOp(XpoScheduledOperation schedOp, UserContext userContext) {
		putXpoScheduledOp(schedOp, userContext, true);
	}

	@Override
	public void putXpoScheduledOp(XpoScheduledOperation schedOp, UserContext userContext, boolean save) {
		putXpoScheduledOp(schedOp, schedOp.isExternal() ? opExternalHash : opHash, userContext, save);
	}

	/**
	 * System operations go to the system table regardless of their external flag.
	 */
	public void putXpoSysScheduledOp(XpoScheduledOperation schedOp) {
		putXpoScheduledOp(schedOp, opSysHash);
	}

	public void putXpoSysScheduledOp(XpoScheduledOperation schedOp, UserContext userContext) {
		putXpoScheduledOp(schedOp, opSysHash, userContext);
	}

	public void putXpoScheduledOp(XpoScheduledOperation schedOp, Hashtable hash) {
		putXpoScheduledOp(schedOp, hash, null);
	}

	public void putXpoScheduledOp(XpoScheduledOperation schedOp, Hashtable hash, UserContext userContext) {
		putXpoScheduledOp(schedOp, hash, userContext, true);
	}

	public void putXpoScheduledOp(XpoScheduledOperation schedOp, Hashtable hash, UserContext userContext,
			boolean save) {
		// Returns silently, neither storing nor scheduling, when scheduling is disabled on this
		// node.
		if ((schedOp == null) || !Configuration.canRunScheduledTasks())
			return;

		XpoJobDetails details = schedOp.getDetails();
   
        boolean shouldBeExecuted = false;
        // An action job whose task reports shouldBeExecuted is scheduled even on a non-master
        // node; other job types start with false.
        if (details.getXpoJob() instanceof ActionJob){
        	String actionId = ((ActionJob) details.getXpoJob()).getActionId();                
            XpoTask task = XpoTaskManager.getInstance(false).getXpoTaskById(actionId);
            if (task != null){
            	shouldBeExecuted = task.shouldBeExecuted();
            }
        }
        
		String id = details.getId();

		// A master-only operation is only stored on a non-master node, unless its task must run
		// here or it is multi-processor and this node is allowed as master or processor.
		if (!shouldBeExecuted && schedOp.isMasterOnly()
				&& (!schedOp.isMultiProcessor() || !Configuration.getInstance().isAllowedMasterOrProcessor(true))
				&& !Configuration.getInstance().isMaster()) {
			// save the scheduled operation in the hash but do not schedule it
			hash.put(id, schedOp);
		} else {
			// unScheduleXpoOp marks the operation suspended, so an active one is set active again
			// to be rescheduled with its new triggers.
			if (schedOp.isActive()) {
				unScheduleXpoOp(schedOp);
				schedOp.setActive();
			} else if (schedOp.isSuspended()) {
				unScheduleXpoOp(schedOp);
			}

			// The table entry is replaced before scheduling, so a lookup by id returns this object
			// even if Quartz rejects a trigger.
			hash.put(id, schedOp);
			if (schedOp.isActive()) {
				scheduleXpoOp(schedOp);
			}
		}

		// Saving is skipped while setConfiguration is loading and for external operations;
		// otherwise the change time is stamped first so the saved configuration carries it.
		if (!initializing && save && !schedOp.isExternal()) {
			schedOp.setLastChanged(System.currentTimeMillis());
      
			boolean isUserSystem = false;
			String jobId = schedOp.getDetails().getId();
			// Any id outside userSystemJobIds is logged as an error and saved with isUserSystem
			// false.
			if (userSystemJobIds.contains(jobId)) {
				isUserSystem = true;
			} else {
				log.error("jobId " + jobId + " was not found in the user jobs list");
			}
			saveSchduleder(isUserSystem);
        
			// Metadata is registered only when a user context is given; a null context changes no
			// metadata.
			if (userContext != null) {
				MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
				mdMgr.addXplgObjMetaData("Scheduler", id, userContext, true, true);
			}
		}

		if (log.isDebugEnabled())
			log.debug("added schedule operation - " + id);

	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.scheduler.SchedulingMgr#scheduleXpoOp(zalmerio.eye.scheduler.XpoScheduledOperation)
	 */
	@Override
	public void scheduleXpoOp(XpoScheduledOperation schedOp) {
		if (!Configuration.canRunScheduledTasks()){
			return;
		}
		
		XpoJobDetails details = schedOp.getDetails();
		List<Trigger> trig = schedOp.getTriggers();
		// An existing job with the same name and group is deleted before the first trigger,
		// because Quartz rejects scheduling a job detail whose key already exists; later triggers
		// are attached to the job scheduled with the first one.
		boolean first = true;
		for (Trigger trigger : trig) {
			try {
				if (first) {
					JobDetail jd = schdeuler.getJobDetail(details.getName(), details.getGroup());
					if (jd != null) {
						schdeuler.unscheduleJob(trigger.getName(), details.getGroup());
						schdeuler.deleteJob(details.getName(), details.getGroup());
					}
					schdeuler.scheduleJob(details, trigger);
					first = false;
				} else {
					trigger.setJobName(details.getName());
					trigger.setJobGroup(details.getGroup());
					schdeuler.scheduleJob(trigger);
				}
				// Each trigger that is scheduled marks the operation active; a failing trigger is
				// logged and the loop goes on, and an empty trigger list leaves the state
				// unchanged.
				schedOp.setActive();
			} catch (Exception e) {
				log.error("failed to scheduleXpoOp " + (details ==null ? "N/A" : details.getName()), e);
			}
		}
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.scheduler.SchedulingMgr#unScheduleXpoOp(zalmerio.eye.scheduler.XpoScheduledOperation)
	 */
	@Override
	public void unScheduleXpoOp(XpoScheduledOperation schedOp) {
		if (!Configuration.canRunScheduledTasks()){
			return;
		}
		XpoJobDetails details = schedOp.getDetails();
		String group = details.getGroup();
		List trig = schedOp.getTriggers();
		for (int i = 0; i < trig.size(); i++) {
			try {
				schdeuler.unscheduleJob(((Trigger) trig.get(i)).getName(), group);
				schedOp.setSuspend();

			} catch (Exception e) {
				log.error("failed to unScheduleXpoOp", e);
			}
		}
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.scheduler.SchedulingMgr#removeScheduleOp(java.lang.String)
	 */
	@Override
	public void removeScheduleOp(String id) {
		removeScheduleOp(id, null);
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.scheduler.SchedulingMgr#removeScheduleOp(java.lang.String, zalmerio.eye.site.UserContext)
	 */
	@Override
	public void removeScheduleOp(String id, UserContext userContext) {
		if (id == null)
			return;

		// The id is looked up in the user, system and external tables in that order.
		XpoScheduledOperation schedOp = getScheduedOp(id);

		if (schedOp != null) {
			unScheduleXpoOp(schedOp);

			// A non-external id is removed from both the user and system tables, plus its
			// metadata; an external one only from the external table.
			if (!schedOp.isExternal) {

				opHash.remove(id);
				opSysHash.remove(id);

				MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
				mdMgr.removeXplgObjectMetaData("Scheduler", id, userContext, true);
			} else {

				opExternalHash.remove(id);
			}

			if (log.isDebugEnabled())
				log.debug("removed scheduled task - " + id);
		}

	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.scheduler.SchedulingMgr#getScheduedOp(java.lang.String)
	 */
	@Override
	public XpoScheduledOperation getScheduedOp(String id) {
		// Tables are searched user first, then system, then external, so when an id exists in
		// several tables the user entry wins.
		if (id == null) {return null;}
		
		XpoScheduledOperation xpo = (XpoScheduledOperation) opHash.get(id);
		if (xpo == null) {xpo = (XpoScheduledOperation) opSysHash.get(id);}
		if (xpo == null) {xpo = (XpoScheduledOperation) opExternalHash.get(id);}
		
		return xpo;
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.scheduler.SchedulingMgr#getScheduedOpByName(java.lang.String)
	 */
	@Override
	public XpoScheduledOperation getScheduedOpByName(String name) {
		// Matches the presentation name exactly and case-sensitively, over user and then system
		// operations only; among equal names in one table, the one returned depends on the table's
		// iteration order.
		if (name == null) {return null;}
		Iterator it  = opHash.values().iterator();
		XpoScheduledOperation xpo = null;
		XpoJobDetails details = null;
		while (it.hasNext()) {
			xpo = (XpoScheduledOperation) it.next();
			details = xpo.getDetails();
			if ((details != null) && (name.equals(details.getPresName()))){return xpo;}
		}
		it  = opSysHash.values().iterator();
		while (it.hasNext()) {
			xpo = (XpoScheduledOperation) it.next();
			details = xpo.getDetails();
			if ((details != null) && (name.equals(details.getPresName()))){return xpo;}
		}
		
		return null;
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.scheduler.SchedulingMgr#setConfiguration(org.w3c.dom.Element)
	 */
	@Override
	public void setConfiguration(Element elem) {
		setConfiguration(elem, false);
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.scheduler.SchedulingMgr#setConfiguration(org.w3c.dom.Element, boolean)
	 */
	@Override
	public void setConfiguration(Element elem, boolean forceSched) {
		
		// The flag stops putXpoScheduledOp from saving each operation while the file that holds
		// them is being loaded.
		initializing = true;
		setConfiguration(elem, opHash, forceSched, false);
		initializing = false;
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.scheduler.SchedulingMgr#setSystemConfiguration(org.w3c.dom.Element, boolean, boolean)
	 */
	@Override
	public void setSystemConfiguration(Element elem, boolean forceSched, boolean useOldTable) {
		initializing = true;
		setConfiguration(elem, opSysHash, forceSched, useOldTable);
		initializing = false;
	}

	/**
	 * Method setConfiguration.
	 * @param elem
	 * @param table
	 */
	public void setConfiguration(Element elem, Hashtable table, boolean forceSched, boolean useOldTable) {
		// The copy keeps the previous operations for the change check and for unscheduling ids
		// that disappear; with useOldTable the table is kept, so existing ids take priority over
		// the element.
		Hashtable oldTable = (Hashtable) table.clone();
		if (!useOldTable) {table.clear();}
		List list = XMLUtil.getChildsElementsByTagName(elem, "ScheduleOp");
		String compIdsList = null;
		String compId = null;
		boolean componentOk = false;
		String[] compIdsArr = null;
		SiteManagment mgmt = null;
		if (checkComponentValid) {
			mgmt = SiteManagment.getInstance();			
		}
		for (int i = 0; i < list.size(); i++) {
			Element e = (Element) list.get(i);
		
			// DOM returns an empty string for a missing attribute, so an element without a
			// component list is never filtered out.
			compIdsList = e.getAttribute("component");
			
			if (mgmt != null && compIdsList != null) {
				compIdsArr = compIdsList.split(",");
				// The element is kept if any listed component is valid; for "a,b" with only b
				// valid it is kept, and with neither it is skipped.
				if (compIdsList.length() > 0 && compIdsArr != null && compIdsArr.length > 0) {
					componentOk = false;
					for (int j = 0; j < compIdsArr.length; j++) {
						compId = compIdsArr[j];
						componentOk = mgmt.getZalmerioManagment().isComponentValid(compId);
						if (componentOk) {
							break;
						}
					}
					if (!componentOk) {
						continue;
					}
				}
			}
			XpoScheduledOperation xpo = new XpoScheduledOperation();

			xpo.setConfiguration(e);
			// Elements that yield no details or no id are skipped.
			if (xpo.getDetails() == null){continue;}

			String id = xpo.getDetails().getId();
			if (id == null) {
				continue;
			}
			
			XpoScheduledOperation oldXpo = (XpoScheduledOperation) oldTable.get(id);
			if (useOldTable && table.containsKey(id)){continue;}

			// Unchanged operations (same change time, not forced) replace the old object in the
			// table without touching Quartz, so the jobs already scheduled for that id keep
			// running.
			if (!forceSched && (oldXpo != null) && (oldXpo.getLastChanged() == xpo.lastChanged)) {
				table.put(id, xpo);
			} else {
				List triggers = xpo.getTriggers();
				if (triggers != null) {
					XpoCronTrigger cronTrigger;
					Trigger trigger;
					for (int j = 0; j < triggers.size(); j++) {
						trigger = (Trigger)triggers.get(j);
						if ((Object) trigger instanceof XpoCronTrigger) {
							cronTrigger = (XpoCronTrigger)(Object)trigger;
							// skip the first misfire by starting from the next fire time
							if (cronTrigger.getMisfireInstruction() == 1 && cronTrigger.isIgnoreFirstMisfire()) {
								Date startTime = cronTrigger.getFireTimeAfter(new Date());
								cronTrigger.setStartTime(startTime);
							}							
						}
					}
				}
				// Goes through putXpoScheduledOp with no user context; nothing is saved because
				// initializing is set.
				putXpoScheduledOp(xpo, table);
			}
		}

		// Ids that were in the old table but are not in the new one are unscheduled; with
		// useOldTable none are, since the table was not cleared.
		if (oldTable.size() > 0) {
			Iterator iter = oldTable.keySet().iterator();
			while (iter.hasNext()) {
				String id = (String) iter.next();
				if (!table.containsKey(id)) {
					XpoScheduledOperation schedOp = (XpoScheduledOperation) oldTable.get(id);
					if (schedOp != null){unScheduleXpoOp(schedOp);}
				}
			}
		}

	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.scheduler.SchedulingMgr#getConfiguration(org.w3c.dom.Document)
	 */
	@Override
	public Element getConfiguration(Document doc) {
		return getConfiguration(doc, opHash);
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.scheduler.SchedulingMgr#getSystemConfiguration(org.w3c.dom.Document, boolean)
	 */
	@Override
	public Element getSystemConfiguration(Document doc, boolean isUserSystem) {
		return getConfiguration(doc, opSysHash, isUserSystem);
	}

	/**
	 * Method getConfiguration.
	 * @param doc
	 * @param table
	 */
	public Element getConfiguration(Document doc, Hashtable table) {
		return getConfiguration(doc, table, false);
	}

	/**
	 * Get the scheduler configuration
	 * @param doc
	 * @param table
	 * @param isUserSystem
	 * @return
	 */
	public Element getConfiguration(Document doc, Hashtable table, boolean isUserSystem) {
		// The superclass supplies the root element; each operation's element is appended to it in
		// table order.
		Element elem = super.getConfiguration(doc);

		for (Enumeration enumeration = table.keys(); enumeration.hasMoreElements();) {
			XpoScheduledOperation schop = (XpoScheduledOperation) table.get(enumeration.nextElement());
			Element e = schop.getConfiguration(doc);
			// With isUserSystem only ids in userSystemJobIds are written; otherwise every
			// operation in the table is written.
			if (isUserSystem) {
				String jobId = schop.getDetails().getId();
				if (userSystemJobIds.contains(jobId)) {
					elem.appendChild(e);
				}
			} else {
				elem.appendChild(e);
			}
		}

		return elem;
	}

	/* (non-Javadoc)
	 * @see zalmerio.eye.scheduler.SchedulingMgr#getXpoOpslByFilter(zalmerio.eye.scheduler.JobFilter, zalmerio.eye.site.UserContext)
	 */
	@Override
	public List getXpoOpslByFilter(JobFilter filter, UserContext userContext) {
		// Checks for a changed file before reading, so the listing reflects the latest loaded
		// configuration.
		checkForFileChanged(true);
		
		Enumeration enumeration = opHash.keys();
		XpoScheduledOperation schop = null;
		ArrayList list = new ArrayList();

		while (enumeration.hasMoreElements()) {
			schop = (XpoScheduledOperation) opHash.get(enumeration.nextElement());
			// An operation is dropped if a user context is given and cannot see its id, or if a
			// filter is given and rejects it; with neither, every user operation is listed.
			if (((userContext != null) && (schop != null) && !userContext.isJobVisible(schop.getDetails().getId())) || ((filter != null) && !filter.accept(schop)))
				continue;
			list.add(schop);
		}

		Collections.sort(list, schedOpComp);
		return list;
	}

	/**
	 * Returns the latest next fire time among the cron triggers, so triggers due at 10:00 and
	 * 12:00 give 12:00; other trigger types are ignored, and the result is null when none has a
	 * next fire time.
	 */
	public Date getSchedOpNextOperationTime(String id) {
		XpoScheduledOperation op = getScheduedOp(id);
		if (op == null) {return null;}
		
		List triggers = op.getTriggers();
		Date result = null;
		Object obj = null;
		Date d = null;
		for (int i = 0; i < triggers.size(); i++) {
			obj = triggers.get(i);
			if (obj instanceof XpoCronTrigger) {
				XpoCronTrigger cronTrigger = (XpoCronTrigger)obj;
				d = cronTrigger.getNextFireTime();
				if (d == null) {continue;}
				if ((result == null) || (result.getTime() < d.getTime())) {
					result = d;
				}
			}
		}
		
		return result;
	}
	
	public void printCurrentlyExecutingJobs() {
		// Builds one log message and returns at once when info logging is off.
		if (!log.isInfoEnabled()){return;}
		
		List list = null;
		XpoTaskManager mgr = XpoTaskManager.getInstance();
		try {
			list = schdeuler.getCurrentlyExecutingJobs();
		} catch (SchedulerException e) {
			log.error("Failed to get executing jobs information", e);
		}
		JobExecutionContext jobExecContext = null; 
		XpoTask task = null;
		String taskName = null;
		StringBuffer sb = new StringBuffer();
		String jobId = null;
		Job job = null;
		ActionJob actJob;
		// If the executing-jobs query fails, the list stays null and the message reports zero
		// jobs.
		int listSize = ((list == null) ? 0 : list.size());

		sb.append("Total number of executing jobs at " + (new Date()) + ": " + listSize);
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				jobExecContext = (JobExecutionContext)list.get(i);
				job = jobExecContext.getJobInstance();
				// taskName keeps its value between entries, so an entry that is not an action job
				// with an id shows the previous entry's name, or null for the first.
				if (job != null && job instanceof ActionJob) {
					actJob = (ActionJob)job;
					jobId = actJob.getActionId();
					if (jobId != null) {
						task = mgr.getXpoTaskById(jobId);
						if (task != null) {taskName = task.getName();} else {taskName = "NA";}
					}
				}
				sb.append("\n" + taskName + ": " + list.get(i));
			}
		}
		
		log.info(sb.toString());
	}
	
	/**
	 * Replaces the whole list of external operations registered under id: the old ones are
	 * removed, then the new ones are stored and scheduled.
	 */
	@Override
	public void setScheduledOps(String id, List<XpoScheduledOperation> scheduledOpsList) {
		if (!Configuration.canRunScheduledTasks()) {
			return;
		}
		XpoScheduledOperation scheduledOp = null;	
		List<XpoScheduledOperation> orgScheduledOpsList = opExternalListById.get(id);		
		if (orgScheduledOpsList != null) {
			for (int i = 0; i < orgScheduledOpsList.size(); i++) {
				scheduledOp = orgScheduledOpsList.get(i);
				// removeScheduleOp suspends the operation, so its previous state is restored on
				// the caller's object after removal.
				int state = scheduledOp.getState();
				removeScheduleOp(scheduledOp.getDetails().getId());			
				if (state != scheduledOp.getState()) {
					scheduledOp.setState(state);
				}
			}
		}
		
		if (scheduledOpsList != null && scheduledOpsList.size() > 0) {
			for (int i = 0; i < scheduledOpsList.size(); i++) {
				scheduledOp = scheduledOpsList.get(i);
				// Each operation goes to the external or user table according to its own flag.
				putXpoScheduledOp(scheduledOp);
			}
			opExternalListById.put(id, scheduledOpsList);
		} else {
			// A null or empty list only removes the previous registration.
			opExternalListById.remove(id);
		}
	}

	/**
	 * Takes effect on the next setConfiguration call, which reads the flag once before looping
	 * over the elements.
	 */
	public void setCheckComponentValid(boolean checkComponentValid) {
		this.checkComponentValid = checkComponentValid;
	}

	/**
	 * When true, schedule elements are filtered by their component list during setConfiguration.
	 */
	protected boolean checkComponentValid = true;
	/**
	 * True only while setConfiguration or setSystemConfiguration is loading, and read by
	 * putXpoScheduledOp to skip saving.
	 */
	private boolean initializing = false;	
}
