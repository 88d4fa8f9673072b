/*
 * Holds the parameters of one computation run, namely the time window, steps, an optional limit,
 * member and host filters, and flags choosing which phases run, and answers whether a given member
 * or module takes part. Instances are copied either with clone, a shallow field copy, or with
 * updateFromComputationQuery, which copies a chosen subset of fields onto an existing query.
 * isModuleUseInDashboard walks a module tree through SiteManagment, recursing into child modules
 * and opening a LogBrowsingManager for each log member, which it disposes again before moving on.
 */
package zalmerio.eye.computation;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;

public class ComputationQuery implements Serializable , Cloneable {

	static final long serialVersionUID = 3719867052183000820L;
	
	/**
	 * Milliseconds in one minute.
	 */
	public static final long MINUTE_UNIT = 60000;
	/**
	 * Allowed values for limitType; NO_LIMIT_TYPE is the default, paired with computeLimit -1.
	 */
	public static final int NO_LIMIT_TYPE = 0;
	public static final int MORE_THAN_TYPE = 1;
	public static final int LESS_THAN_TYPE = 2;
	public static final int EQUALS_TYPE = 3;
	public static final int NOT_EQUALS_TYPE = 4;
	
	protected long startTime;
	protected long endTime;
	protected long steps;
	protected double computeLimit = -1;
	protected int limitType = NO_LIMIT_TYPE;
	protected String[] healthTypes;
	/**
	 * Keys of the form type_id, as built by isMemberCanBeUsed; null means no member filter.
	 */
	protected Set membersOnly;
	protected Set hostsOnly;
	protected boolean runComputation;
	protected boolean runStatistics;
	protected boolean runKnowledge;
	protected boolean runAnalytics;
	protected String[]statisticsColumns;
	/**
	 * Transient, so a serialized and restored query comes back with baseFile null.
	 */
	protected transient File baseFile;
	protected int numMembers = 0;
	protected boolean createReportRuntime = false;
	protected boolean runFromTask = false;
	protected boolean mergeHourResults = false;
	protected boolean mergeDayResults = false;
	protected boolean runFromMonitor = false;
	protected boolean runDataOnly = false;
	protected String computationExecutionId;
	protected double cpuLimit = -1;
	protected long storeDataLastId = -1;
	
	 protected static final Logger log = Logger.getLogger(ComputationQuery.class);
	 
	 public ComputationQuery(){}
	 
	 public ComputationQuery(long startTime,long endTime){
		this.startTime = startTime;
		this.endTime = endTime;
	 }
	 
	 public ComputationQuery(long startTime,long endTime,double computeLimit,int limitType,String[]healthTypes){
		this.startTime = startTime;
		this.endTime = endTime;
		this.computeLimit = computeLimit;
		this.limitType = limitType;
		this.healthTypes = healthTypes;
	 }
	 
	 /**
	  * Shallow copy through Object.clone: arrays and sets such as healthTypes and membersOnly are
	  * shared with the original, so changing their contents affects both. Returns null, after
	  * logging, if cloning fails.
	  */
	 public Object clone(){
		 ComputationQuery query = null;
		 try{
			 query = (ComputationQuery)super.clone();
		 }
		 catch(Exception e){
			 log.error("Failed to clone",e);
		 }
		 return query;
	 }
	 
	 /**
	  * Copies field by field through the setters, so arrays, sets and baseFile are shared by
	  * reference; hostsOnly, runDataOnly and storeDataLastId are not among the copied fields and
	  * keep their current values.
	  */
	 public void updateFromComputationQuery(ComputationQuery query){
		 setStartTime(query.getStartTime());
		 setEndTime(query.getEndTime());
		 setSteps(query.getSteps());
		 setComputeLimit(query.getComputeLimit());
		 setLimitType(query.getLimitType());
		 setHealthTypes(query.getHealthTypes());
		 setMembersOnly(query.getMembersOnly());
		 setRunComputation(query.isRunComputation());
		 setRunStatistics(query.isRunStatistics());
		 setRunKnowledge(query.isRunKnowledge());
		 setRunAnalytics(query.isRunAnalytics());
		 setStatisticsColumns(query.getStatisticsColumns());
		 setBaseFile(query.getBaseFile());
		 setNumMembers(query.getNumMembers());
		 setCreateReportRuntime(query.isCreateReportRuntime());
		 setRunFromTask(query.isRunFromTask());
		 setMergeHourResults(query.isMergeHourResults());
		 setMergeDayResults(query.isMergeDayResults());
		 setRunFromMonitor(query.isRunFromMonitor());
		 setComputationExecutionId(query.getComputationExecutionId());
		 setCpuLimit(query.getCpuLimit());
	 }

	public double getComputeLimit() {
		return computeLimit;
	}

	public void setComputeLimit(double computeLimit) {
		this.computeLimit = computeLimit;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public int getLimitType() {
		return limitType;
	}

	public void setLimitType(int limitType) {
		this.limitType = limitType;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public String[] getHealthTypes() {
		return healthTypes;
	}

	public void setHealthTypes(String[] healthTypes) {
		this.healthTypes = healthTypes;
	}

	public long getSteps() {
		return steps;
	}

	public void setSteps(long steps) {
		this.steps = steps;
	}

	public Set getMembersOnly() {
		return membersOnly;
	}

	public void setMembersOnly(Set membersOnly) {
		this.membersOnly = membersOnly;
	}
	
	/**
	 * Builds the filter key from type and id, e.g. type "Log" and id "42" give "Log_42", while a
	 * null or empty type leaves just "42". With no filter every member passes. A module that is
	 * not itself listed still passes when at least one id returned by its getAllChildren call is
	 * in membersOnly; any exception during that lookup leaves the answer false.
	 */
	public boolean isMemberCanBeUsed(String type,String id){
		String key = id;
		Module mod = null;

		if(type != null && type.length() > 0){
			key = type + "_" + key;
		}
		boolean canBeUsed = membersOnly == null || membersOnly.contains(key);
		if(!canBeUsed){
			if(type != null && type.equals("Module")){
				try{
					mod = SiteManagment.getInstance().getModuleFromId(id);
					Set childrenIds = mod.getAllChildren(null,false,true);
					// After retainAll only ids also present in the filter remain, so a non-empty
					// set means the module contributes at least one listed id.
					childrenIds.retainAll(membersOnly);
					canBeUsed = !childrenIds.isEmpty();
				}
				catch(Exception e){ /*do nothing*/}
			}
		}
		return canBeUsed;
	}
	
	/**
	 * Returns true when the module's own flag is set, reading isUseInDashboardTask when
	 * runningFromTask is true and isUseInDashboard otherwise; if not, it searches the members
	 * depth-first and stops at the first child module or log that qualifies. Members whose type is
	 * neither Module nor Log are skipped, and lookup failures are ignored so they count as not
	 * qualifying.
	 */
	public boolean isModuleUseInDashboard(Module mod,boolean runningFromTask){
		if(mod == null){
			return false;
		}
		
		boolean result = runningFromTask ? mod.isUseInDashboardTask() : mod.isUseInDashboard();
		if(!result){
			List members = mod.getModuleMembers();
			ModuleMember mm = null;
			Module m = null;
			for(int i = 0;members!=null && i < members.size();++i){
				mm = (ModuleMember)members.get(i);
				if(mm != null){
					if(mm.getType().equals("Module")){
						try{
							m = SiteManagment.getInstance().getModuleFromId(mm.getId());
							// The recursion applies the same task-or-dashboard flag choice at
							// every level of nesting.
							if(isModuleUseInDashboard(m,runningFromTask)){
								result = true;
								break;
							}
						}
						catch(Exception e){ /*do nothing*/}
					}
					else if(mm.getType().equals("Log")){
						LogBrowsingManager lbm = null;
						try{
							// The manager is opened only to read its flag; the finally block
							// disposes it whenever one was obtained, including after a break or a
							// thrown exception.
							lbm = SiteManagment.getInstance().getLogBrowserManager(mm.getId(),false,false,true);
							if(lbm == null){
								continue;
							}
							if(isLogUseInDashboard(lbm,runningFromTask)){
								result = true;
								break;
							}
						}
						catch(Exception e){ /*do nothing*/}
						finally{
							if(lbm != null){
								lbm.dispose();
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	@Override
	public String toString(){
		// Both ends are formatted in the JVM default time zone with millisecond precision; no
		// other field appears in the text.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");
		Date start = new Date(startTime);
		Date end = new Date(endTime);
		return "Compute from " + sdf.format(start) + " - " + sdf.format(end);
	}
	
	/**
	 * Null-safe check for a single log, using the same task-or-dashboard flag choice as the module
	 * check.
	 */
	public boolean isLogUseInDashboard(LogBrowsingManager lbm,boolean runningFromTask){
		if(lbm == null){
			return false;
		}
		return runningFromTask ? lbm.isUseInDashboardTask() : lbm.isUseInDashboard();
	}

	public boolean isRunComputation() {
		return runComputation;
	}

	public void setRunComputation(boolean runComputation) {
		this.runComputation = runComputation;
	}

	public boolean isRunStatistics() {
		return runStatistics;
	}

	public void setRunStatistics(boolean runStatistics) {
		this.runStatistics = runStatistics;
	}

	public String[] getStatisticsColumns() {
		return statisticsColumns;
	}

	public void setStatisticsColumns(String[] statisticsColumns) {
		this.statisticsColumns = statisticsColumns;
	}

	public File getBaseFile() {
		return baseFile;
	}

	public void setBaseFile(File baseFile) {
		this.baseFile = baseFile;
	}

	public int getNumMembers() {
		return numMembers;
	}

	public void setNumMembers(int numMembers) {
		this.numMembers = numMembers;
	}

	public boolean isCreateReportRuntime() {
		return createReportRuntime;
	}

	public void setCreateReportRuntime(boolean createReportRuntime) {
		this.createReportRuntime = createReportRuntime;
	}

	public boolean isRunFromTask() {
		return runFromTask;
	}

	public void setRunFromTask(boolean runFromTask) {
		this.runFromTask = runFromTask;
	}

	public boolean isRunKnowledge() {
		return runKnowledge;
	}

	public void setRunKnowledge(boolean runKnowledge) {
		this.runKnowledge = runKnowledge;
	}

	public boolean isRunAnalytics() {
		return runAnalytics;
	}

	public void setRunAnalytics(boolean runAnalytics) {
		this.runAnalytics = runAnalytics;
	}

	public boolean isMergeDayResults() {
		return mergeDayResults;
	}

	public void setMergeDayResults(boolean mergeDayResults) {
		this.mergeDayResults = mergeDayResults;
	}

	public boolean isMergeHourResults() {
		return mergeHourResults;
	}

	public void setMergeHourResults(boolean mergeHourResults) {
		this.mergeHourResults = mergeHourResults;
	}

	public boolean isRunFromMonitor() {
		return runFromMonitor;
	}

	public void setRunFromMonitor(boolean runFromMonitor) {
		this.runFromMonitor = runFromMonitor;
	}

	public String getComputationExecutionId() {
		return computationExecutionId;
	}

	public void setComputationExecutionId(String computationExecutionId) {
		this.computationExecutionId = computationExecutionId;
	}

	public double getCpuLimit() {
		return cpuLimit;
	}

	public void setCpuLimit(double cpuLimit) {
		this.cpuLimit = cpuLimit;
	}

	public Set getHostsOnly() {
		return hostsOnly;
	}

	public void setHostsOnly(Set hostsOnly) {
		this.hostsOnly = hostsOnly;
	}

	public long getStoreDataLastId() {
		return storeDataLastId;
	}

	public void setStoreDataLastId(long storeDataLastId) {
		this.storeDataLastId = storeDataLastId;
	}

	public boolean isRunDataOnly() {
		return runDataOnly;
	}

	public void setRunDataOnly(boolean runDataOnly) {
		this.runDataOnly = runDataOnly;
	}
}
