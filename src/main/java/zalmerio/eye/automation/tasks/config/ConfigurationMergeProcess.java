/*
 * Runs a configuration merge on the shared cache thread pool: execute submits this object, and run
 * builds an output sub-process and an input sub-process from whichever parts of the info are
 * present. The output (backup) step runs before the input step. A Throwable from either step is
 * logged and not rethrown.
 */
package zalmerio.eye.automation.tasks.config;

import java.util.concurrent.Future;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

public class ConfigurationMergeProcess implements Runnable{
	protected Logger log = Logger.getLogger(this.getClass());
	
	protected ConfigurationMergeInfo info = null;
	protected Future<?> future = null;
	protected ConfigurationMergeOutputProcess outputProcess = null;
	protected ConfigurationMergeInputProcess inputProcess = null;
	/**
	 * Set for the length of run; a run that starts while it is true returns at once.
	 */
	protected boolean inProcess = false;
	
	public ConfigurationMergeProcess(){
		
	}
	
	public ConfigurationMergeProcess(ConfigurationMergeInfo info){
		this.info = info;
	}
	
	public void execute(){
		future = Configuration.generalCacheThreadPool.submit(this);
	}

	public void run() {
		if(inProcess){
			return;
		}
		try{
			inProcess = true;
			if(this.info != null){
				
				if(info.getOutputInfo() != null){
					outputProcess = new ConfigurationMergeOutputProcess(info.getOutputInfo());
				}
				if(info.getInputInfo() != null){
					inputProcess = new ConfigurationMergeInputProcess(info.getInputInfo());
				}
			
				// If the output step throws, the input step is skipped, because both steps share
				// this try block.
				try{
					if(outputProcess != null){
						outputProcess.execute();
					}
					if(inputProcess != null){
						inputProcess.execute();
					}
				}catch(Throwable e){
					log.error("Failed to execute configuration merge process", e);
				}
				
			}
		}finally{
			// Reset in finally, so a failed run does not block later runs.
			inProcess = false;
		}
	}

	public ConfigurationMergeInfo getInfo() {
		return info;
	}

	public void setInfo(ConfigurationMergeInfo info) {
		this.info = info;
	}

	
}
