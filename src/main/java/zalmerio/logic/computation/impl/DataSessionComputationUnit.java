/*
 * Computes a data session's results by running a separate computation for each transaction
 * paradigm linked to the session and collecting those results as members of one
 * MultiComputationResults. The one- and two-argument compute calls pass null for the missing job
 * status and execution info. project must be set before computing, and dsr is handed to
 * project.createComputationUnit for each paradigm. The overall span runs from the earliest
 * positive member start to the latest positive member end.
 */
package zalmerio.logic.computation.impl;

import java.util.Properties;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.ComputationUnit;
import zalmerio.eye.computation.LogicDefData;
import zalmerio.eye.computation.MultiComputationResults;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public class DataSessionComputationUnit extends ComputationUnit {

	protected DataSessionRuntime dsr =null;
	protected DataSession project = null;
	

	@Override
	public ComputationResults compute(ComputationQuery query) throws Exception {
		return this.compute(query, null);
	}


	public ComputationResults compute(ComputationQuery query,JobStatus jobStatus) throws Exception {
		return this.compute(query, jobStatus,null);
	}
	
	public ComputationResults compute(ComputationQuery query,JobStatus jobStatus,ExecutionInfo info) throws Exception {
		MultiComputationResults result= new MultiComputationResults();
		// Without a project there is nothing to look up, so an empty result with no id or name is
		// returned.
		if(project ==null){
			return result;
		}
		
		System.out.println("compute project "+project.getName());
		if(jobStatus!=null)
			jobStatus.addStatus("compute project "+project.getName());
		
		result.setId(project.getId());
		result.setName(project.getName());	
		
		
		result.setSteps(query.getSteps());
		result.setType("DataSession");
		result.setSavedData(false);
		ComputationResults r;
		long startTime = query.getStartTime() ;
		long endTime = query.getStartTime() ;
		
		// Any exception while looking up or computing paradigms ends the loop and is only printed;
		// members added before it stay, and the result is still finished and returned below.
		try{
			//handle transaction
			String[] tranIds = ConfigMgr.getInstance().getCtrlMgr().getTransactionParadigmForSessionPradigm(project.getId());
			for(int i=0;i<tranIds.length;i++){
				TransactionParadigm paradigm = BrainConfigurationRepository.getRepository().getTransactionParadigmById(tranIds[i]);
				if(paradigm!=null){
					r = calculateTransaction(paradigm, query);
					// A member without an all-result is dropped and leaves the time span
					// untouched.
					if(r!=null && r.getAllResult()!=null){
						result.addMemeberResult(r);	
						// Zero means unset: with a start of 0, members starting at 100 then 50
						// give 50, and a member whose start is 0 is ignored.
						if(startTime==0 || (r.getStartTime()>0&&r.getStartTime()<startTime))	
							startTime = r.getStartTime();
						
						if(endTime==0 || (r.getEndTime()>0&&r.getEndTime()>endTime))
							endTime = r.getEndTime();
						
					}
				}
				
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
//maxWeight
		LogicDefData logicDef = new LogicDefData("global", "maxWeight");
		result.setLogicDef("global", logicDef);
		
		result.updateData();
		
		result.setStartTime(startTime);
		result.setEndTime(endTime);
		
		return result;
	}

	/**
	 * Returns null when the query excludes this paradigm id, and the caller skips that like a
	 * missing result.
	 */
	protected ComputationResults calculateTransaction(TransactionParadigm paradigm,ComputationQuery query) throws Exception {
		if(paradigm==null)
			return null;
		if(!query.isMemberCanBeUsed("TransactionParadigm", paradigm.getId()))
			return null;
		
		ComputationUnit r = project.createComputationUnit(dsr, paradigm);
		return r.compute(query);
	}
	
	public DataSessionRuntime getDsr() {
		return dsr;
	}

	public void setDsr(DataSessionRuntime dsr) {
		this.dsr = dsr;
	}

	public DataSession getProject() {
		return project;
	}

	public void setProject(DataSession project) {
		this.project = project;
	}


	public ComputationResults createErrorResults(ComputationQuery query,JobStatus jobStatus,String msg,Properties props)throws Exception {
		return null;
	}
	
	public void computeStatistics(ComputationQuery query,JobStatus jobStatus,ExecutionInfo info)throws Exception {
		
	}

	
}
