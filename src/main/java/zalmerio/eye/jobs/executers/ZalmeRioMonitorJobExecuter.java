/*
 * Runs a single monitor (a verifier) as a queue job. init() looks up the verifier by the id in the
 * job's details data, checks that the job's host can be reached, applies any prepared execution
 * data, runs the pre-execute hook and may set up an external runner. execute() calls init() when
 * the executer is not yet initialized, then runs the verifier with this executer's status, calls
 * the post-execute hook and disposes everything in a finally block. Subclasses extend the run
 * through createExecuterProcess, preExecuteActions, postExecuteActions and prepareExternalRunner.
 */
package zalmerio.eye.jobs.executers;

import java.io.Serializable;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.jobs.executers.externals.ZalmeRioQueueJobExecuterExternalMonitorsRunner;
import zalmerio.eye.jobs.executers.externals.ZalmeRioQueueJobExecuterExternalRunner;
import zalmerio.eye.shredder.ShredderManager;
import zalmerio.eye.shredder.conf.ShredderConfigurationManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.verifiers.SearchVerifier;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;

public class ZalmeRioMonitorJobExecuter extends ZalmeRioQueueJobExecuter{
	
	
	/**
	 * Details-data key holding the id of the monitor to run.
	 */
	public static final String MONITOR_ID_ATT = "monitorId";
	/**
	 * Details-data key for prepared execution data that is applied to the verifier before it runs.
	 */
	public static final String MONITOR_PREPARED_DATA_ATT = "monitorPreparedData";
	/**
	 * Details-data key for a Boolean; a missing value counts as allowed.
	 */
	public static final String ALLOW_RUN_EXTERNAL_ATT = "allowRunExternal";
	/**
	 * Verifier being run; set by init and nulled by dispose, so a second execute without a new
	 * init finds no monitor.
	 */
	protected Verifier ver = null;
	
	protected String monitorId;
	
	public ZalmeRioMonitorJobExecuter(){
		
	}

	@Override
	public ZalmeRioJobTaskResponse init() throws Exception {

		super.init();
		monitorId = (String)getDetailsData(MONITOR_ID_ATT);
		
		// A null or empty id skips all setup and returns the failure response at the end.
		if (monitorId != null && monitorId.length() != 0){

			try {
				VerifierManager vmgr = SiteManagment.getInstance().getVerifierManager();
				
				ver = vmgr.getVerfierFromId(monitorId);
				
				if (ver == null){
					log.error("Can not run job since verifier was deleted - "+monitorId);
					return new ZalmeRioJobTaskResponse(2, "No monitor found "+monitorId);
				}
				
				// A host that fails validation is audited and answered with the host-failure
				// response, skipping prepared data, hooks and the external runner.
				if (!checkForHostValidation()){
					AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "IGNORE JOB", "Monitor", "MONITORS", "Monitor "+ver.getName() + " was skipped - because host "+this.getHost()+" is disable or not able to be connect"));
					return createHostFailureResponse();
				}
				
				Serializable preparedData = (Serializable)getDetailsData(MONITOR_PREPARED_DATA_ATT);
				
				if (preparedData != null){
					ver.updateFromPreparedExecutionData(preparedData);
				}
				
				// Called after prepared data is applied, so subclass hooks see the verifier in its
				// prepared state.
				preExecuteActions();
				
				Boolean allowRunExternal = (Boolean)getDetailsData(ALLOW_RUN_EXTERNAL_ATT);
				if (allowRunExternal == null || allowRunExternal.booleanValue()){
					// Comes after ver is set, which prepareExternalRunner relies on to attach the
					// search verifier.
					getOrCreateExternalRunner();
				}
				
				return new ZalmeRioJobTaskResponse(1);
				
			}catch(Throwable e){
				log.error("Failed to init monitor job "+(ver == null?"":ver.getName())+"("+monitorId+")", e);
				return new ZalmeRioJobTaskResponse(2, "Failed to init monitor job "+(ver == null?"":ver.getName())+"("+monitorId+")");
			}
			
		}
		
		return new ZalmeRioJobTaskResponse(2, "No monitor id was supplied");
	}
	
	@Override
	public ZalmeRioJobTaskResponse execute() throws Exception {
		
		if (!initiliazed){

			ZalmeRioJobTaskResponse response = init();
			
			// An init failure aborts the run; any other init response lets execution continue.
			if (response != null && response.getResultType() == 2){
				return response;
			}
		}
		
		if (ver != null){
			
			// Created before the try so the finally block can remove the process info it adds.
			JobExecuterProcess executerProcess = createExecuterProcess();
			
			
			try {
				
				if (externalRunner != null){
					runExternalInformation();
				}
				
				if (executerProcess != null){
					executerProcess.addProcessInfo();
				}
				
				status.addStatus("Executing monitor "+ver.getName());
				ver.setStatus(this.getStatus());
				ver.setWaitForFinishExecting(false);
				
				// Only search verifiers run under their own user context; any other verifier gets
				// a null context.
				UserContext executeUserContext = null;
				if (ver instanceof SearchVerifier){
					executeUserContext = ((SearchVerifier)ver).getUserContext();
				}
				
				ver.execute(executeUserContext, true, true);
				
				// Runs only when the verifier's execute returned normally; a throwable skips it
				// and becomes a failure response.
				postExecuteActions();
				
				return new ZalmeRioJobTaskResponse(1);
			}catch(Throwable e){
				log.error("Failed to execute monitor job "+(ver == null?"":ver.getName())+"("+monitorId+")", e);
				return new ZalmeRioJobTaskResponse(2, "Failed to execute monitor job "+(ver == null?"":ver.getName())+"("+monitorId+")");
			}finally{
				if (executerProcess != null){
					executerProcess.removeProcessInfo();
				}
				// Always disposes, so after execute the verifier and the external runner are
				// released and ver is null.
				dispose();
			}
		
		}
		
		return new ZalmeRioJobTaskResponse(2, "No monitor was found for monitor "+monitorId);
	}
	
	/**
	 * Returns null here, so no process info is recorded; subclasses override it.
	 */
	protected JobExecuterProcess createExecuterProcess(){
		return null;
	}
	
	protected String getProcessDescription(){
		if (ver != null){
			return "Execute monitor job with name "+ver.getName()+"("+ver.getId()+")";
		}
		
		return null;
	}
	
	/**
	 * method that to do some actions after job was executed
	 * @throws Exception
	 */
	protected void postExecuteActions() throws Exception{
		
	}
	
	/**
	 * method that to do some actions before job was executed
	 */
	protected void preExecuteActions(){
		
	}


	
	/**
	 * True only when the monitor.job.workWithShredder property (default true) is set and the
	 * shredder configuration is enabled.
	 */
	public static boolean allowMonitorsToRunExternalInformation(){
		if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.job.workWithShredder", true)){
			ShredderConfigurationManager shredderConfigurationManager = ShredderManager.getInstance().getConfigurationManager();
			
			if (shredderConfigurationManager.isEnabled()){
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public ZalmeRioQueueJobExecuterExternalRunner createExternalRunner() {
		
		if (allowMonitorsToRunExternalInformation()){

			ZalmeRioQueueJobExecuterExternalMonitorsRunner externalRunner =  new ZalmeRioQueueJobExecuterExternalMonitorsRunner();
			prepareExternalRunner(externalRunner);
			return externalRunner;
		}
		
		return null;
	}
	
	/**
	 * method that allow to prepare the external runner
	 * @param runner
	 */
	protected void prepareExternalRunner(ZalmeRioQueueJobExecuterExternalMonitorsRunner runner){
		// Only search verifiers are handed to the runner; other verifiers leave it empty.
		if (ver instanceof SearchVerifier){
			SearchVerifier searchMonitor = (SearchVerifier)ver;
			runner.addSearchVerifier(searchMonitor);
		}
	}
	
	
	@Override
	public void stop() throws Exception {

		if (ver != null){
			ver.stop();
		}
	}
	
	@Override
	public void dispose() throws Exception {
		// Disposes the verifier before dropping it, then releases the external runner, so both are
		// gone after each run.
		if (ver != null){
			ver.dispose();
			ver = null;
		}
		
		ver = null;
		
		if (externalRunner != null){
			externalRunner.dispose();
			externalRunner = null;
		}
	}

}
