/*
 * Checks that scheduled operations exist and, on request, are active, and that the two scheduler
 * configuration files exist. Required and optional jobs are each named by name or by id, taken
 * from the query or, for a default query, from the sets filled by setConfiguration. Each lookup in
 * the SchedulingMgr adds one SchedulerInfo to the required or optional list of the result data.
 * Problems with required jobs or the files make the state critical, while problems with optional
 * jobs only give a warning. createQueryData echoes the parameters back, and updateSupportData
 * publishes the configured values.
 */
package zalmerio.eye.support.handlers;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.util.XMLUtil;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.automation.SchedulerInfo;
import zalmerio.support.automation.SchedulersInfoResultData;

public class SchedulersInfoHandler extends SupportQueryHandler {
	public final static String JOB_DETAIL_NAMES_ATT = "jobDetailNames";
	public final static String JOB_DETAIL_IDS_ATT = "jobDetailIds";
	public final static String OPT_JOB_DETAIL_NAMES_ATT = "optJobDetailNames";
	public final static String OPT_JOB_DETAIL_IDS_ATT = "optJobDetailIds";
	public final static String JOB_DETAILS_SEP = ","; 
	public final static String STATE_ATT = "state";
	
	
	/**
	 * Configured by setConfiguration and used in place of the query's values for a default query.
	 * state is compared with "Active" to decide whether inactive jobs count as problems.
	 */
	protected HashSet jobDetailsNames = new HashSet();
	protected HashSet jobDetailsIds = new HashSet();
	protected HashSet optJobDetailsNames = new HashSet();
	protected HashSet optJobDetailsIds = new HashSet();
	protected String state;
	
	
	
	@Override
	protected void processSupportQuery(SupportQuery query) {
		// Separate counters for required and optional jobs decide between critical (10) and
		// warning (5).
		double missingSchedulers = 0;
		double missingOptSchedulers = 0;
		double nonActiveSchedulers = 0;
		double nonActiveOptSchedulers = 0;
		
		HashSet jobNames = (HashSet)query.getQueryObject(JOB_DETAIL_NAMES_ATT);
		HashSet jobIds = (HashSet)query.getQueryObject(JOB_DETAIL_IDS_ATT);
		HashSet optJobNames = (HashSet)query.getQueryObject(OPT_JOB_DETAIL_NAMES_ATT);
		// optional jobs that are also listed as required are dropped from the optional set
		if(optJobNames != null && jobNames != null) {
			HashSet tmp = (HashSet)optJobNames.clone();
			tmp.retainAll(jobNames);
			optJobNames.removeAll(tmp);
		}
		HashSet optJobIds = (HashSet)query.getQueryObject(OPT_JOB_DETAIL_IDS_ATT); 
		if(optJobIds != null && jobIds != null) {
			HashSet tmp = (HashSet)optJobIds.clone();
			tmp.retainAll(jobIds);
			optJobIds.removeAll(tmp);
		}		
		String stateName = (String)query.getQueryObject(STATE_ATT);
		// The match is exact and case-sensitive; any other value or a missing value disables the
		// activity check.
		boolean active = stateName != null && stateName.equals("Active");
		if(query.isDefault()) {
			jobNames = jobDetailsNames;
			jobIds = jobDetailsIds;
			optJobNames = optJobDetailsNames;
			optJobIds = optJobDetailsIds;
			active = this.state != null && this.state.equals("Active");
		}
		SchedulingMgr schmgr = ZalmeRioScheduleFactory.getSchdulingManager();
		// Both paths are checked again on every query, so a file removed at runtime shows up on
		// the next call.
		String schedulerFile = Configuration.ZALMERIO_ROOT_PATH + "./conf/automation/scheduler.xml";
		String systemSchedulerFile = Configuration.ZALMERIO_ROOT_PATH + "./conf/automation/systemScheduler.xml";
		boolean schedulerFileExists = new File(schedulerFile).exists();
		boolean systemSchedulerFileExists = new File(systemSchedulerFile).exists();
		Iterator it = null;
		XpoScheduledOperation op = null;
		XpoJobDetails details= null;
		String state = null;
		SchedulersInfoResultData schedulersData = new SchedulersInfoResultData();
		if(jobNames != null) {
			it = jobNames.iterator();
		
			while(it.hasNext()) {
				String name = (String)it.next();
				op = schmgr.getScheduedOpByName(name);
				SchedulerInfo schedulerInfo = null;
				if(op == null) {
					schedulerInfo = new SchedulerInfo("NA",name,"NA","NA",false,"NA",false);
					missingSchedulers ++;
				}
				else{
					details= op.getDetails();
					// State code 1 maps to "Active", 2 to "Suspended" and any other code to
					// "Unknown". Only code 1 passes the activity check.
					state = op.getState() == 1?"Active":op.getState()==2?"Suspended":"Unknown"; 
					if(active && op.getState() != 1) {
						nonActiveSchedulers ++;
					}
					schedulerInfo = new SchedulerInfo(details.getId(),details.getPresName(),details.getDescription(),state,op.isMasterOnly(),details.getType(),true);
					
				}
				schedulersData.addSchedulerInfo(schedulerInfo);
			}
		}
		if(jobIds!= null) {
			it = jobIds.iterator();
		
			while(it.hasNext()) {
				String id = (String)it.next();
				op = schmgr.getScheduedOp(id);
				SchedulerInfo schedulerInfo = null;
				if(op == null) {
					// The placeholder for a missing id carries this handler's name in the name
					// slot.
					schedulerInfo = new SchedulerInfo("NA",this.name,"NA","NA",false,"NA",false);
					missingSchedulers ++;
				}
				else{
					details= op.getDetails();
					state = op.getState() == 1?"Active":op.getState()==2?"Suspended":"Unknown";
					if(active && op.getState() != 1) {
						nonActiveSchedulers ++;
					}
	 				schedulerInfo = new SchedulerInfo(details.getId(),details.getPresName(),details.getDescription(),state,op.isMasterOnly(),details.getType(),true);
				}
				schedulersData.addSchedulerInfo(schedulerInfo);
			}
		}
		// Optional jobs go through the same lookup but feed the optional counters and
		// addOptSchedulerInfo.
		if(optJobNames != null) {
			it = optJobNames.iterator();
			while(it.hasNext()) {
				String name = (String)it.next();
				op = schmgr.getScheduedOpByName(name);
				SchedulerInfo schedulerInfo = null;
				if(op == null) {
					schedulerInfo = new SchedulerInfo("NA",name,"NA","NA",false,"NA",false);
					missingOptSchedulers++;
				}
				else{
					details= op.getDetails();
					state = op.getState() == 1?"Active":op.getState()==2?"Suspended":"Unknown";
					if(active && op.getState() != 1) {
						nonActiveOptSchedulers ++;
					}
					 schedulerInfo = new SchedulerInfo(details.getId(),details.getPresName(),details.getDescription(),state,op.isMasterOnly(),details.getType(),true);
				}
				schedulersData.addOptSchedulerInfo(schedulerInfo);
			}
		}
		if(optJobIds != null) {
			it = optJobIds.iterator();
		
			while(it.hasNext()) {
				String id = (String)it.next();
				op = schmgr.getScheduedOp(id);
				SchedulerInfo schedulerInfo = null;
				if(op == null) {
					schedulerInfo = new SchedulerInfo("NA",this.name,"NA","NA",false,"NA",false);
					missingOptSchedulers ++;
				}
				else{
					details= op.getDetails();
					state = op.getState() == 1?"Active":op.getState()==2?"Suspended":"Unknown";
					if(active && op.getState() != 1) {
						nonActiveOptSchedulers ++;
					}
					schedulerInfo = new SchedulerInfo(details.getId(),details.getPresName(),details.getDescription(),state,op.isMasterOnly(),details.getType(),true);
				}
				schedulersData.addOptSchedulerInfo(schedulerInfo);
			}
		}
		schedulersData.setSchedulerFileExists(schedulerFileExists);
		schedulersData.setSystemSchedulerFileExists(systemSchedulerFileExists);
		queryResult.setData(schedulersData);
		// 0 = healthy, 5 = warning, 10 = critical
		double healthState = missingSchedulers>0||nonActiveSchedulers>0?
				10:0;
		if(healthState == 0) {
				healthState = missingOptSchedulers>0||nonActiveOptSchedulers>0?5:0;
		}
		// A missing scheduler file overrides everything above, even a warning, and forces the
		// state to critical.
		if( !schedulerFileExists || !systemSchedulerFileExists) {
			healthState = 10;
		}
		queryResult.setHealthState((int)healthState);	
		// Passes stateName as read from the query, so a default query echoes the query's state,
		// not the configured one, while the job sets echoed are the configured ones.
		createQueryData(jobNames, jobIds, optJobNames, optJobIds,stateName);
	}

	/**
	 * Joins each set with JOB_DETAILS_SEP in the set's iteration order; empty sets and a null
	 * state add no property.
	 */
	protected  void createQueryData(HashSet jobNames, HashSet jobIds,
			HashSet optJobNames, HashSet optJobIds, String state) {
		 String s = "";
		 if(jobNames != null) {
			Iterator it = jobNames.iterator();
			while(it.hasNext()) {
				String name = (String)it.next(); 
				 if(s.length() >0) {
					 s+=JOB_DETAILS_SEP;
				 }
				 s+=name;
			}
			
		 }
		 if(s.length() > 0) {
			 queryResult.addQueryProperty(JOB_DETAIL_NAMES_ATT, s);
		 }
		 s = "";
		 if(jobIds != null) {
			Iterator it = jobIds.iterator();
		
			while(it.hasNext()) {
				String id = (String)it.next(); 
				 if(s.length() >0) {
					 s+=JOB_DETAILS_SEP;
				 }
				 s+=id;
			}
		}
		if(s.length() > 0) {
			queryResult.addQueryProperty(JOB_DETAIL_IDS_ATT, s);
		}
		s = "";
		if(optJobNames != null) {
			Iterator it = optJobNames.iterator();
			while(it.hasNext()) {
				String name = (String)it.next(); 
				 if(s.length() >0) {
					 s+=JOB_DETAILS_SEP;
				 }
				 s+=name;
			}
			
		 }
		 if(s.length() > 0) {
			 queryResult.addQueryProperty(OPT_JOB_DETAIL_NAMES_ATT, s);
		 }
		 s = "";
		 if(optJobIds != null) {
			Iterator it = optJobIds.iterator();
		
			while(it.hasNext()) {
				String id = (String)it.next(); 
				 if(s.length() >0) {
					 s+=JOB_DETAILS_SEP;
				 }
				 s+=id;
			}
			
		 }
		if(s.length() > 0) {
			queryResult.addQueryProperty(OPT_JOB_DETAIL_IDS_ATT, s);
		}
		if(state != null) {
			queryResult.addQueryProperty(STATE_ATT, state);
		}
	}

	/**
	 * Items from each comma-separated attribute are added untrimmed to the existing sets. state
	 * stays null when the attribute is absent.
	 */
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		String attValue = XMLUtil.getAttribute(elem,JOB_DETAIL_NAMES_ATT,null);
		if(attValue != null) {
			String[] items = attValue.split(JOB_DETAILS_SEP);
			for(int i = 0; i < items.length; i ++) {
				jobDetailsNames.add(items[i]);
			}
		}
		attValue = XMLUtil.getAttribute(elem,JOB_DETAIL_IDS_ATT,null);
		if(attValue != null) {
			String[] items = attValue.split(JOB_DETAILS_SEP);
			for(int i = 0; i < items.length; i ++) {
				jobDetailsIds.add(items[i]);
			}
		}
		attValue = XMLUtil.getAttribute(elem,OPT_JOB_DETAIL_NAMES_ATT,null);
		if(attValue != null) {
			String[] items = attValue.split(JOB_DETAILS_SEP);
			for(int i = 0; i < items.length; i ++) {
				optJobDetailsNames.add(items[i]);
			}
		}
		attValue = XMLUtil.getAttribute(elem,OPT_JOB_DETAIL_IDS_ATT,null);
		if(attValue != null) {
			String[] items = attValue.split(JOB_DETAILS_SEP);
			for(int i = 0; i < items.length; i ++) {
				optJobDetailsIds.add(items[i]);
			}
		}
		this.state = XMLUtil.getAttribute(elem,STATE_ATT,null);
	}
	@Override
	protected void updateSupportData() {
		HashMap<String,Object> queryData = new HashMap<String,Object>();
		queryData.put(JOB_DETAIL_NAMES_ATT,jobDetailsNames);
		queryData.put(JOB_DETAIL_IDS_ATT,jobDetailsIds);
		queryData.put(OPT_JOB_DETAIL_NAMES_ATT,optJobDetailsNames);
		queryData.put(OPT_JOB_DETAIL_IDS_ATT,optJobDetailsIds);
		// An empty or null state is left out, so processSupportQuery reads null and the activity
		// check stays off.
		if(state != null && state.length() > 0) {
			queryData.put(STATE_ATT,state);
		}
		supportQuery.setQueryData(queryData);
	}

}
