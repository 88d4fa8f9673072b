/*
 * Computes health results for one module or log member, either on the calling thread or by fanning
 * work out across hosts. run builds a ComputationQuery from the report settings and asks
 * createThreadsUtilization for a parallel plan over the selected logs and host measurements. When
 * that returns null, only this member is computed, and its result is added to the sub-report
 * runtime. For logs, updateHealthExecutions first splits stale stored results around the query
 * range, so the missing-runtime lookup reports that range for recomputation.
 */
package zalmerio.eye.reports.health.admin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.MultiJobStatus;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.ComputationUnit;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.impl.HostComputationUnit;
import zalmerio.eye.computation.impl.LogComputationUnit;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.reports.ExecutionResult;
import zalmerio.eye.reports.health.result.HealthSubReportRuntime;
import zalmerio.eye.reports.health.result.HealthUnitResult;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.measurements.HostMeasurementConfiguration;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementComputationLogic;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementComputationQuery;
import zalmerio.eye.util.resource.MultiResourceConsumer;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ThreadsUtilization;

public class ModuleMemberUnitTask extends HealthUnitTask {

	@Override
	public void run(JobStatus jobStatus) {
		HealthUnitDefinition def=getUnitDefinition();
		// A missing definition, an empty member id or a member that fails to load ends the run
		// with no unit result recorded.
		if(def==null) return;
		
		ComputationConfiguration compConf=ComputationConfiguration.getInstance();
		
		SiteManagment mgm=SiteManagment.getInstance();
		String memId=def.getUnitId();
		if(memId==null || memId.length()==0) return;
		
		ModuleMember mem=null;
		try{
			mem=mgm.getModuleMember(memId);
		}catch(IOException e){
			log.error("Failed to get module member from "+memId,e);
		}
		
		if(mem==null) return;
		
		HealthReport report=getHealthReport();
		HealthUnitResult result=this.createUnitResult();
		ComputationResults compResults=null;
		
		ComputationQuery query=new ComputationQuery();
		
		long 		steps=getQuerySteps(report);
		query.setSteps(steps);
		Date[] 		dates=this.getReportRuntimeDates();
		Set 		membersOnly=getReportMembersOnly();
		Set 		hostsOnly=getReportHostsOnly();
		boolean 	runFromTask=this.isRunFromTask(); 
		double 		cpuLimit=this.getCpuLimit();
		
		if(dates[0]!=null) query.setStartTime(dates[0].getTime());
		if(dates[1]!=null) query.setEndTime(dates[1].getTime());
		
		query.setMembersOnly(membersOnly);
		query.setHostsOnly(hostsOnly);
		query.setRunFromTask(runFromTask);
		query.setCpuLimit(cpuLimit);
		
		// The count starts from the member filter size. With no member and no host filter, it
		// covers the whole site: the children of both root modules plus every host. The host
		// filter size is then added. Example: three members and two hosts give 5.
		int membersCount=membersOnly!=null?membersOnly.size():0;
		
		if(membersOnly==null && hostsOnly==null){
			try{
				membersCount=zalmerio.eye.Module.getChildrenCount("rootModule",true); 
				membersCount+=zalmerio.eye.Module.getChildrenCount("rootModule_STORAGE",true);
			}catch(Exception e){
				log.error("Failed to get members count",e);	
			}        
			membersCount+=HostsManager.getInstance().getAllHostInfos(true).length;
		}
		membersCount+=(hostsOnly!=null?hostsOnly.size():0);
		
		query.setNumMembers(membersCount);
		
		query.setBaseFile(subReportRuntime.getBaseFile());
		
		query.setRunComputation(report.isRunComputation());
		query.setRunStatistics(report.isRunStatistics());
		query.setRunKnowledge(report.isRunKnowledge());
		query.setRunAnalytics(report.isRunAnalytics());
		
		query.setMergeHourResults(compConf.isMergeHourResults());
		query.setMergeDayResults(compConf.isMergeDayResults());
		
		String computationExecutionId=report.getComputationExecutionId();
		query.setComputationExecutionId(computationExecutionId);
		if(computationExecutionId!=null){
			query.setRunFromMonitor(true);
			//set monitor execution
		}
		
		// Cancellation is checked once, after the query is built and before any computation
		// starts.
		if(isCanceled) return;
		
		ExecutionInfo info=getHealthSubReportRuntime()!=null?getHealthSubReportRuntime().getExecutionInfo():null;
		// A non-null ThreadsUtilization runs the queued units itself, and this method records no
		// unit result. Null falls through to computing just this member.
		ThreadsUtilization threadsUtilization=createThreadsUtilization(query,jobStatus,info);
		if(threadsUtilization!=null){
			threadsUtilization.run(); //will run in parallel
			threadsUtilization=null;
		}else{
			try{
				// Members typed Module resolve to a Module object, by id if needed; every other
				// type takes the log path.
				if(mem.getType().equals("Module")){
					if(mem instanceof zalmerio.eye.Module){
						compResults=calculateModuleMember((zalmerio.eye.Module)mem, result, query, jobStatus,info);
					}else{
						zalmerio.eye.Module mod=SiteManagment.getInstance().getModuleFromId(mem.getId());
						if(mod!=null){
							compResults=calculateModuleMember(mod, result, query, jobStatus,info);
						}
					}
				}else {
					compResults=calculateLogMember(mem,result, query, jobStatus,info);
				}
				
				// Any exception in either path is logged without its stack trace, and the result
				// is then not added.
				result.setCompResults(compResults);
				
				HealthSubReportRuntime subReportuntime = getHealthSubReportRuntime();
				subReportuntime.addUnitResult(result);
				if(jobStatus!=null){
					jobStatus.setCurrentPercent(jobStatus.getMaxPercent());
				}

			}catch(Exception e){
				log.error("Failed to run computation for "+mem.getType()+" "+mem.getName());
			}
		}
	}
	
	
	/**
	 * Keeps the created unit in compUnit and returns null when the module yields no unit.
	 */
	protected ComputationResults calculateModuleMember(zalmerio.eye.Module module, HealthUnitResult result, ComputationQuery query, JobStatus jobStatus, ExecutionInfo info) throws Exception{
		ComputationUnit unit=module.createComputationUnit();
		compUnit=unit;
		
		if(unit!=null){
			return unit.compute(query, jobStatus, info);
		}
		return null;
	}
	
	/**
	 * Recomputes only the gaps in the log's stored results inside the query range. Exceptions are
	 * printed and swallowed, and the manager is disposed in every case.
	 */
	protected ComputationResults calculateLogMember(ModuleMember logMem, HealthUnitResult result, ComputationQuery query, JobStatus jobStatus, ExecutionInfo info) throws Exception{
		LogBrowsingManager 	lbm=null;
		ComputationResults 	compResults=null;
		
		try{
			lbm=SiteManagment.getInstance().getLogBrowserManager(logMem.getId());
			if(lbm!=null){
				LinearDataSource lds=lbm.getDefaultLinearDataBuilder().getLinearDataSource();
				if(lds!=null && lds instanceof MultiFilesDataSource){
					((MultiFilesDataSource)lds).setDynamicFile(false);
				}
				
				ComputationUnit unit=lbm.createComputationUnit(null);
				// This must run before getMissingRuntimes: removing stale overlapping results is
				// what makes the lookup report those spans as missing.
				updateHealthExecutions(query.getStartTime(), query.getEndTime(), lbm);
				
				List list=ComputationExecutionManager.getMissingRuntimes(query.getStartTime(), query.getEndTime(), lbm);
				
				if(list!=null && list.size()>0){
					for(int i=0;i<list.size();i++){
						long[] interval=(long[])list.get(i);
						// Each gap gets its own clone of the query bounded to that interval.
						// compResults is overwritten on each pass, so only the last gap's results
						// are returned.
						ComputationQuery q=(ComputationQuery)query.clone();
						q.setStartTime(interval[0]);
						q.setEndTime(interval[1]);
						compResults=unit.compute(q, jobStatus,info);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(lbm!=null){
				lbm.dispose();										
			}
		}
		
		return compResults;
	}
	
	/**
	 * Splits stored results that overlap the range and predate the log's latest risk or statistics
	 * update. The parts outside the range are kept as new entries with fresh ids and the original
	 * execution time, and the original entry is removed. Example: a stale 100..500 queried with
	 * 200..300 becomes 100..199 and 301..500.
	 */
	public static void updateHealthExecutions(long startTime, long endTime, LogBrowsingManager lbm) {
		if(lbm==null) return;
		
		long lastRiskUpdate=lbm.getLastRiskUpdate();
		long lastStatisticsColumnUpdate=lbm.getLastStatisticsColumnUpdate();
		
		ComputationExecutionManager compExecMgr=ComputationExecutionManager.getInstance();
		ExecutionInfo execInfo=compExecMgr.getExecutionInfo(1,lbm.getId());
		if(execInfo==null) return;
		
		ExecutionResult[] results=execInfo.getExecutionResultsByTime(startTime,endTime);
		if(results==null || results.length==0) return;
		
		File logComputationBaseDir=compExecMgr.getBaseDir(1, lbm.getId());
		
		for(int i=0;i<results.length;i++){
			// skip results that only touch the query range at its boundaries
			if(results[i].getStartTime()==endTime || results[i].getEndTime()==startTime) continue; 
			
			// A result executed at or after both updates is still current and stays as it is.
			if(results[i].getExecutionTime()>=lastRiskUpdate && results[i].getExecutionTime()>=lastStatisticsColumnUpdate) continue;
			
			File logBaseFile=new File(logComputationBaseDir,results[i].getExecutionId());
			ComputationResults compResults=ComputationResults.load(logBaseFile,null);
			
			ComputationResults tmp=null;
			long executionId=-1;  
			ExecutionResult execResult=null;
			// The before-part, from the result start to startTime-1, is kept only when the result
			// starts strictly before startTime-1.
			if(results[i].getStartTime()<startTime-1){
				//save the part of the existing results before the query start
				executionId=nextExecutionId();
				tmp=compResults.getResultsByTime(results[i].getStartTime(),startTime-1);
				tmp.save(logComputationBaseDir,String.valueOf(executionId));
				
				execResult=createExecutionResult(String.valueOf(executionId), results[i].getStartTime(), startTime-1, tmp);
				execResult.setExecutionTime(results[i].getExecutionTime());
				compExecMgr.addExecutionResult(1,compResults.getId(),execResult);
			}
			// The after-part, from endTime+1 to the result end, is kept only when the result ends
			// strictly after endTime+1.
			if(results[i].getEndTime()>endTime+1){
				// Every saved part takes a fresh id that is greater than any id handed out before,
				// so ids never collide within one split or across splits.
				executionId=nextExecutionId();
				tmp=compResults.getResultsByTime(endTime+1,results[i].getEndTime());
				tmp.save(logComputationBaseDir,String.valueOf(executionId));
				
				execResult=createExecutionResult(String.valueOf(executionId), endTime+1, results[i].getEndTime(), tmp);
				execResult.setExecutionTime(results[i].getExecutionTime());
				compExecMgr.addExecutionResult(1,compResults.getId(),execResult);
			}
			
			/*now remove the existing executionResult*/
			compExecMgr.removeExecutionResult(1,compResults.getId(),results[i].getExecutionId());
		}
	}
	
	private static long lastExecutionId=0;
	
	/**
	 * Returns the current millisecond time, raised to one past the previous id when the clock has
	 * not passed it. Example: two calls within millisecond 1000 return 1000, then 1001.
	 */
	public static synchronized long nextExecutionId(){
		long id=System.currentTimeMillis();
		if(id<=lastExecutionId) id=lastExecutionId+1;
		lastExecutionId=id;
		return id;
	}
	
	private static ExecutionResult createExecutionResult(String executionId, long startTime, long endTime, ComputationResults compResults){
		
		ExecutionResult execResult=ExecutionResult.generateFromComputationResults(compResults);
		execResult.setStartTime(startTime);
		execResult.setEndTime(endTime);
		execResult.setExecutionId(String.valueOf(executionId));
		return execResult;
	}
	
	/**
	 * With a member filter, only the hosts of its Log members are returned; without one, every
	 * host is returned.
	 */
	protected HashMap getHosts(Set members,boolean includeEmty){
		if(members!=null){
			return HostsManager.getInstance().getHosts(getLogsFromMembers(members),includeEmty);
		}
		return HostsManager.getInstance().getHosts(includeEmty);
	}
	
	/**
	 * Entries have the form type-id and are split at the first dash; only type Log is looked up.
	 * Example: "Log-42" looks up 42, while "Log-" and entries with no dash are skipped.
	 */
	protected ModuleMember[] getLogsFromMembers(Set members){
		if(members==null) return null;
		
		SiteManagment mgmt=SiteManagment.getInstance();
		
		HashSet set=new HashSet();
		Iterator it=members.iterator();
		ModuleMember m=null;
		while(it.hasNext()){
			String s=(String)it.next();
			int ind=s.indexOf("-");
			if(ind==-1 || ind >= s.length()-1) continue;
			String type=s.substring(0,ind);
			String id=s.substring(ind+1);
			if(type!=null && type.equals("Log")){
				try{
					m=mgmt.getModuleMember(id);
				}catch(IOException e){
					log.error("Failed to get log "+id,e);
				}
				if(m!=null){
					set.add(m);
				}
			}
		}
		return (ModuleMember[])(set.toArray(new ModuleMember[set.size()]));
	}
	
	/**
	 * Queues one LogComputationUnit per log of each selected host, plus host-measurement groups,
	 * and wraps them in a ThreadsUtilization that is also stored in the field. A configured
	 * cpuLimit or linearRecords.cpuLimit property returns null, which sends run down the
	 * single-member path.
	 */
	protected ThreadsUtilization createThreadsUtilization(ComputationQuery query, JobStatus jobStatus, ExecutionInfo info){
		query=(ComputationQuery)query.clone(); 
		boolean monitorExecution=query.isRunFromMonitor();
		String resourceConsumer=monitorExecution?"dashboard":"dashboardManualExecution";
		
		HostsManager 	hostsMgr=HostsManager.getInstance();
		boolean isAll=query.getMembersOnly()==null && query.getHostsOnly()==null; //dashboard entire site
		
		// An empty member filter yields no hosts, so nothing is queued from the host map.
		HashMap hosts=query.getMembersOnly()!=null && query.getMembersOnly().size()==0?null:getHosts(query.getMembersOnly(),isAll);
		/*
		 * note: do not calculate hosts measurement if membersOnly was set to no members. 
		 * */
		HashMap map=new HashMap();
		if(hosts!=null){
			map.putAll(hosts);
		}
		// localhost only affects thread sizing, since measurement groups are queued under it; the
		// loop below iterates hosts, not map.
		if(!map.containsKey("localhost")){
			HostInfo host=hostsMgr.getHostInfo("localhost");
			map.put("localhost",host);
		}
		
		int numThreads=isUseResourceManager()?ThreadsUtilization.getMaxNumberOfThreads(map,resourceConsumer,true):1;
		
		double cpuLimit=Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("cpuLimit",-1);
		if(cpuLimit==-1){
			cpuLimit=Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("linearRecords.cpuLimit",-1);
		}
		if(cpuLimit!=-1){
			return null;  // single thread
		}
		
		OptimizedResourceConsumersQueue q=new OptimizedResourceConsumersQueue();
		
		SiteManagment mgmt=SiteManagment.getInstance();
		Iterator it=hosts!=null?hosts.entrySet().iterator():null;
		int numberOfLogs=0;
		int n,i;
		while(it!=null && it.hasNext()){
			Map.Entry entry=(Map.Entry)it.next();
			String hostId=(String)entry.getKey();
			HostInfo host=(HostInfo)entry.getValue();
			
			// Measurements are queued here only for a whole-site run. With a host filter, the
			// hostsOnly loop queues them instead, so no host gets them twice.
			if(isAll && hostsMgr.isUseInDashboard(host)){
				n=pushHostComputationUnit(query, jobStatus, q, host, numThreads);
				numberOfLogs+=n; 
			}
			
			ArrayList logsList=host.getLogIds();
			if(logsList==null) continue;
			
			String lbmId;
			ModuleMember mm;
			for(i=0;i<logsList.size();i++){
				lbmId=(String)logsList.get(i);
				try{
					mm=mgmt.getModuleMember(lbmId);
					if(mm!=null){
						numberOfLogs++;
						
						JobStatus jobStat=new JobStatus();
						// A MultiJobStatus parent tracks each unit's own status. Otherwise, a
						// single thread shares the parent status, and with more threads the unit's
						// status stays detached.
						if(jobStatus instanceof MultiJobStatus){
							((MultiJobStatus)jobStatus).addJobStat(jobStat);
						}else{
							if(numThreads==1){
								jobStat=jobStatus; //make the job status available even for single thread
							}
						}
						LogComputationUnit logCompUnit=(LogComputationUnit)mm.createComputationUnit(null);
						logCompUnit.setQuery(query);
						logCompUnit.setJobStatus(jobStat);
						
						q.push(logCompUnit,hostId);
					}
				}catch(IOException e){
					log.error("Failed to get log module member for "+lbmId,e);
				}
			}//endfor(i=0;i<logsList.size();i++)
		}//endwhile(it!=null && it.hasNext())
		
		// Filtered hosts are taken from the host map or looked up by id; unknown hosts and hosts
		// not used in the dashboard are skipped.
		it=query.getHostsOnly()!=null?query.getHostsOnly().iterator():null;
		while(it!=null && it.hasNext()){
			String hostId=(String)it.next();
			HostInfo host=hosts!=null?(HostInfo)hosts.get(hostId):null;
			if(host==null){
				host=hostsMgr.getHostInfo(hostId);
			}
			if(host!=null && hostsMgr.isUseInDashboard(host)){
				n=pushHostComputationUnit(query, jobStatus, q, host, numThreads);
				numberOfLogs+=n;
			}
		}
		
		// Example: 4 allowed threads with 2 queued consumers give 2; with nothing queued, the
		// count becomes 0.
		numThreads=Math.min(numThreads, numberOfLogs); //should not be more than the number of consumers
		
		threadsUtilization=new ThreadsUtilization(resourceConsumer,numThreads,q);
		threadsUtilization.setJobStatus(jobStatus);
		return threadsUtilization;
	}

	/**
	 * Groups one HostComputationUnit per enabled configuration that has logic, using a cloned
	 * logic and a query copied from the shared one. Returns 1 whenever the host has a
	 * configuration map, even if the group ends up empty, and 0 otherwise.
	 */
	protected int pushHostComputationUnit(ComputationQuery query, JobStatus jobStatus, OptimizedResourceConsumersQueue q, HostInfo hostInfo, int numThreads){
		int count=0;
		
		HostsManager 	hostsMgr=HostsManager.getInstance();
		HashMap 		hostMeasurementConfigurations=hostsMgr.getHostMeasurementConfigurations(hostInfo.getHost());
		
		if(hostMeasurementConfigurations!=null){
			MultiResourceConsumer multi=new MultiResourceConsumer();
									
			Iterator			it=hostMeasurementConfigurations.values().iterator();
			HostMeasurementConfiguration measurementConfiguration=null;
			
			HostMeasurementComputationLogic measurementComputationLogic=null;
			while(it.hasNext()){
				measurementConfiguration=(HostMeasurementConfiguration)it.next();
				if(measurementConfiguration == null ) continue;
				if(!measurementConfiguration.isEnabled()) continue;
				
				measurementComputationLogic=measurementConfiguration.getMeasurementComputationLogic(); 
				if(measurementComputationLogic==null) continue;
				
				measurementComputationLogic=(HostMeasurementComputationLogic)measurementComputationLogic.clone();
				
				JobStatus jobStat=new JobStatus();
				if(jobStatus instanceof MultiJobStatus){
					((MultiJobStatus)jobStatus).addJobStat(jobStat);
				}else{
					if(numThreads==1){
						jobStat=jobStatus; //make the job status available even for single thread
					}
				}
				
				HostComputationUnit hostCompUnit=new HostComputationUnit();
				HostMeasurementComputationQuery hostMeasurementCompQuery=new HostMeasurementComputationQuery();
				hostMeasurementCompQuery.updateFromComputationQuery(query);
				hostMeasurementCompQuery.setHostMeasurementComputationLogic(measurementComputationLogic);
				
				hostCompUnit.setQuery(hostMeasurementCompQuery);
				hostCompUnit.setJobStatus(jobStat);
				
				hostCompUnit.setHost(hostInfo.getHost());
				hostCompUnit.setMeasurementType(measurementComputationLogic.getMeasurementType());
				multi.addResourceConsumer(hostCompUnit);
			}
			q.push(multi,"localhost");
			count++;
		}	
		return count;
	}
}
