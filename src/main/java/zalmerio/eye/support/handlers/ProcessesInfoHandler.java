/*
 * Takes the current system process snapshots, converts each into a ProcessInfo and sets the list
 * as the query result data.
 */
package zalmerio.eye.support.handlers;

import org.apache.log4j.Logger;

import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.support.SupportQuery;
import zalmerio.support.SupportQueryHandler;
import zalmerio.support.processes.ProcessInfo;
import zalmerio.support.processes.ProcessInfoResultData;

public class ProcessesInfoHandler extends SupportQueryHandler{
	
	
	protected static Logger log = Logger.getLogger(ProcessesInfoHandler.class);
	
	
	
	
	
	public ProcessesInfoHandler() {
		
	}
	
	
	protected void processSupportQuery(SupportQuery query) {
		
		ZalmeRioSystemMnager processMgr  = ZalmeRioSystemMnager.getInstance();
		ZalmeRioSystemProcessInfo[] processes = processMgr.getProcesses();
		
		ProcessInfoResultData processesData = new ProcessInfoResultData();		
		// One timestamp is shared by every process, so all time-based values in the result are
		// measured from the same instant.
		long now = System.currentTimeMillis();
		
		for(int i = 0; i < processes.length; i++){
			ProcessInfo processInfo = new ProcessInfo();
			processInfo.init(processes[i],now);			
			processesData.addProcessInfo(processInfo);
		}
		
		queryResult.setData(processesData);
		
	}


	@Override
	protected void updateSupportData() {
		
	}

	

	
	

}
