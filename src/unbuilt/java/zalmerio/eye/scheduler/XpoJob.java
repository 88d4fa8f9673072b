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

/**
 * Base class for scheduled jobs. The job configuration is read from the job data map
 * under {@link #JOB_TAG} before {@link #execute()} is called.
 */
public abstract class XpoJob implements Job, XmlCofingFile, Cloneable {

  Logger log = Logger.getLogger(XpoJob.class);

  protected boolean ignoreMasterOnly = false;
  protected JobStatus status = new JobStatus();
  
  /** This tag should be used in job data map to specify job tag */
  public static final String JOB_TAG = "JobTag";

  /**
   * Quartz entry point. Wraps <code>jcontext</code> and delegates to
   * {@link #execute(XpoJobExecutionContext)}.
   * @param jcontext
   */

  public void execute(JobExecutionContext jcontext) {
    execute(new XpoJobExecutionContext(jcontext));
  }

  /** Hook for subclasses to read additional data from the job details. */
  protected void updateJobWithDetails(XpoJobDetails details)
  {

  }

  /**
   * Runs the job in a fixed order: configuration from the job tag, then subclass details, then
   * execute(). Any exception is logged and swallowed, so Quartz never sees a failure.
   */
  public void execute(XpoJobExecutionContext xcontext) {

    XpoJobDetails details = null;
    try {

      details = xcontext.getXpoJobDetails();
      // With no details there is no configuration to read, so the job is skipped rather than run
      // unconfigured.
      if (details == null) {
        log.error("Details are null: " + getClass());
        return;
      }

      XpoJobDataMap map = details.getXpoJobDataMap();

      // The cast fails if the map holds a non-Element under JOB_TAG; a missing entry passes null
      // to setConfiguration.
      Element jobTag = (Element) map.get(JOB_TAG);

      setConfiguration(jobTag);

      // Runs after setConfiguration so subclass details can override or extend what the tag set.
      updateJobWithDetails(details);

      execute();

    }
    catch (Exception e) {
      // Details stay null if getXpoJobDetails throws, hence the "N/A" fallback.
      log.error("Failed to execute job " + (details == null ? "N/A" : details.getName()), e);
    }

  }

  public abstract void execute();

  @Override
  public abstract void setConfiguration(Element config);

  @Override
  public Element getConfiguration(Document doc) {
    // Only the class name is written; subclasses add their own settings.
    Element elem = doc.createElement(JOB_TAG);
    elem.setAttribute("classKey", this.getClass().getName());
    return elem;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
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

  public boolean shouldBeExecutedByLicense(){
	  return SiteManagment.isLicenseValid();
  }
  
  public boolean isAllowToExecuteAssignedJob(){
	  return Configuration.getInstance().isAllowAssignedJob();
  }
}
