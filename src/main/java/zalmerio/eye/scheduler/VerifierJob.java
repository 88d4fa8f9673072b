/*
 * Quartz job that queues a monitor job for one verifier, either at once or after the verifier's
 * time delay. XpoJob.execute(XpoJobExecutionContext) restores the verifier id and the two task
 * flags from the job's XML element through setConfiguration, then calls execute(), which checks
 * the license, looks the verifier up by id and hands a ZalmeRioMonitorJobBuilder result to
 * ZalmeRioJobsManager. getConfiguration writes the same three attributes back, so the XML survives
 * a round trip.
 */
package zalmerio.eye.scheduler;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.ZalmeRioMonitorJobBuilder;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;

public class VerifierJob extends XpoJob {

	
	public static final String VERIFIER_ID_ATT = "verifierId";
	
	public static final String TYPE_VERIFY =  "verifier";
	
	
	public static final String GEN_TASK_ATT =  "genTasks";
	
	
	public static final String GEN_CHILD_TASK_ATT =  "genChildTasks";
	
	protected String verifierId;
	
	/**
	 * Both flags default to true, but setConfiguration overwrites them: a missing attribute reads
	 * as "", and Boolean.valueOf("") is false.
	 */
	protected boolean generateTasks = true;
	
	protected boolean generateChildTasks = true;
	
	public VerifierJob() {
		super();
		verifierId = "";
		
	}

	@Override
	public void execute(XpoJobExecutionContext context) {
		super.execute(  context);
	}

	@Override
	public void execute() {
	  
  if ( ! shouldBeExecutedByLicense()) {return;}	
    
	Verifier ver = null;
	try {
		
		VerifierManager vmgr = SiteManagment.getInstance().getVerifierManager();
	  // Lookup uses the id restored by setConfiguration; a null result ends the run without
	  // queuing anything.
	  ver = vmgr.getVerfierFromId(getVerifierId());
	  if (ver == null) {
	    //Verifier was deleted ...
	    log.error("Can not run job since verifier was deleted - " + getVerifierId());
	    return;
	  }
		  
		  
	  final ZalmeRioMonitorJobBuilder jobBuilder = new ZalmeRioMonitorJobBuilder();
	  jobBuilder.setMonitorId(this.getVerifierId());
	  jobBuilder.setVerifier(ver);
	  // The delay is in milliseconds, and the job is built inside the scheduled task when it
	  // fires, not now.
	  if (ver.hasTimeDelay()) {
	    long timeDelay = ver.getTimeDelay();
	    
	    final Verifier finalVer = ver;
	    // Prepared data is fetched now and attached only when non-null; only the delayed path
	    // attaches it.
	    Serializable preparedExecutionData = ver.getPreparedExecutionData();
  	  if (preparedExecutionData != null) {
  	    jobBuilder.setPreparedExecutionData(preparedExecutionData);
  	  }
	    ZalmeRioJobsManager.getInstance().getScheduler().schedule(new Runnable() {
        @Override
        public void run() {
          // The task logs its own failures, because by the time it runs the outer catch has
          // already returned.
          try {
            ZalmeRioJobsManager.getInstance().addJob(jobBuilder.createZalmeRioQueueJob());  
          } catch (Exception e) {
            log.error("Failed to execute verifier job " + (finalVer == null ? "N/A" : finalVer.getId()), e);
          }
        }
      }, timeDelay,
      TimeUnit.MILLISECONDS);
	  } else {
      ZalmeRioJobsManager.getInstance().addJob(jobBuilder.createZalmeRioQueueJob());
	  }
	} catch (Exception e) {
		log.error("Failed to execute verifier job " + (ver == null ? "N/A" : ver.getId()), e);
	}
	
	}

	@Override
	public void setConfiguration(Element elem) {
		
		this.setVerifierId(elem.getAttribute(VERIFIER_ID_ATT));
		
		this.setGenerateTasks(Boolean.valueOf(elem.getAttribute(GEN_TASK_ATT)));
		this.setGenerateChildTasks(Boolean.valueOf(elem.getAttribute(GEN_CHILD_TASK_ATT)));
		
	}

	@Override
	public Element getConfiguration (Document doc) {
		
		// Starts from XpoJob's JobTag element carrying classKey, then adds this job's attributes.
		Element elem = super.getConfiguration(doc);
	  elem.setAttribute(VERIFIER_ID_ATT, this.getVerifierId());

	  elem.setAttribute(GEN_TASK_ATT,       String.valueOf(this.isGenerateTasks()));
	  elem.setAttribute(GEN_CHILD_TASK_ATT, String.valueOf(this.isGenerateChildTasks()));
	  
	  return elem;
	}
	
	/**
	 * Getters & Setters
	 */
	public String getVerifierId() {
		return verifierId;
	}

	public void setVerifierId(String vid) {
		this.verifierId = vid;
	}

	public boolean isGenerateChildTasks() {
		return generateChildTasks;
	}

	public void setGenerateChildTasks(boolean generateChildTasks) {
		this.generateChildTasks = generateChildTasks;
	}

	public boolean isGenerateTasks() {
		return generateTasks;
	}

	public void setGenerateTasks(boolean generateTasks) {
		this.generateTasks = generateTasks;
	}
	
	
}
