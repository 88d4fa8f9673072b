/*
 * Base for the application's Quartz jobs. Quartz calls execute(JobExecutionContext), which wraps
 * the context; execute(XpoJobExecutionContext) then takes the job's XML element from the job data
 * map under JOB_TAG, hands it to setConfiguration, lets updateJobWithDetails read more details,
 * and only then calls the abstract execute(). Any exception along this path is logged with the job
 * name and not rethrown.
 */
package zalmerio.eye.scheduler;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;

public  abstract class XpoJob implements Job , XmlCofingFile,Cloneable{

	/**
	 * Package-private, so subclasses in this package such as RestartZalmeRioJob and VerifierJob
	 * log through it.
	 */
	Logger log = Logger.getLogger(XpoJob.class);
	
	protected boolean ignoreMasterOnly = false;
	
	protected JobStatus status =new JobStatus();
	
	/**
	 * Used both as the XML element name and as the data map key holding that element.
	 */
	public static final String JOB_TAG      = "JobTag";

	public XpoJob() {
		super();
	}

	public void execute(JobExecutionContext context ) {
		execute(new XpoJobExecutionContext(context));
	}

	/** Hook for subclasses to read additional data from the job details. */
	protected void updateJobWithDetails(XpoJobDetails details) {

	}

	public void execute(XpoJobExecutionContext context ) {
		XpoJobDetails details =   null;
		try {
			
			XpoJobExecutionContext xpocontext = context;
			details = xpocontext.getXpoJobDetails();
			
			// Without details no configuration can be loaded, so execute() is not called.
			if(details == null){
			  log.error("Details are null: " + this.getClass());
				return;
			}
			
			//set data form job details
			XpoJobDataMap map = details.getXpoJobDataMap();
			// A missing key yields null here; a setConfiguration that reads attributes then
			// throws, and the catch below logs it.
			Element e = (Element) map.get(XpoJob.JOB_TAG);
			setConfiguration(e);
			
			updateJobWithDetails(details);
			
			//execute job
			execute();
			
			
		} catch (Exception e) {
			log.error("Failed to execute job " + (details == null ? "N/A" : details.getName()), e);
		}
	}

	
	public abstract void execute  ();


	@Override
	public abstract void setConfiguration(Element elem);

	@Override
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(JOB_TAG);
		elem.setAttribute("classKey", this.getClass().getName());
		return elem;
	}
	

    @Override
    public Object clone() throws CloneNotSupportedException {
    	// Object.clone is shallow, so a clone shares the status object with the original.
    	return super.clone();
    }
    
	public boolean isIgnoreMasterOnly() {
		return ignoreMasterOnly;
	}

	public void setIgnoreMasterOnly(boolean ignoreMasterOnly) {
		this.ignoreMasterOnly = ignoreMasterOnly;
	}

	public JobStatus getStatus() {
		return status;
	}

  public boolean shouldBeExecutedByLicense() {
    return SiteManagment.isLicenseValid();
  }

  public boolean isAllowToExecuteAssignedJob() {
    return Configuration.getInstance().isAllowAssignedJob();
  }
	
	
}
