/*
 * Base class for a request-driven task that reports progress through a JobStatus, keeps an
 * execution status and message, and holds the URL to redirect to when it finishes. Subclasses
 * implement run(request). stop() only records status 2, so a run implementation has to poll
 * getExecutionStatus to notice it. On failure, createErrorRedirect points the redirect at the
 * common error page, adds the user's CSRF token, and stores the error model in the user
 * environment as a temporary attribute.
 */
package zalmerio.eye.site;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.error.ErrorModel;

public abstract class ProgressRunner
{
	public static final String PROGRESS_RUNNER = "ProgressRunner";
    protected ErrorModel errmodel = new ErrorModel();
	protected String redirectUrl = null;
	protected JobStatus status = null;
	protected int executionStatus = 0; //actual execution status (2 = interrupted)
    protected String executionMessage = null; //actual execution message
	
	public ProgressRunner()
	{
	}
	
	public ProgressRunner( String redirectUrl)
	{
		this.redirectUrl = redirectUrl;
	}

	public abstract void run(HttpServletRequest request);

    public void stop()
    {
        // Nothing is interrupted here: the task keeps running until its own code reads status 2
        // and returns.
        setExecutionStatus(2);
    }
    
	public String getRedirectUrl() 
	{
		return redirectUrl;
	}

	public void setRedirectUrl( String redirectUrl ) 
	{
		this.redirectUrl = redirectUrl;
	}
	
	protected void createErrorRedirect(HttpServletRequest request)
	{
	    createErrorRedirect(request, "");
	}
	
	protected void createErrorRedirect(HttpServletRequest request, String baseDir)
	{
		createErrorRedirect(request, baseDir, null);
	}
	
	protected void createErrorRedirect(HttpServletRequest request, String baseDir, String actionsURL)
	{
		// With baseDir "" and actionsURL "a=b" this gives
		// "common/errorpage.jsp?caller=ProgressRunner&a=b", and an empty actionsURL adds nothing.
		String redirectUrl = baseDir +"common/errorpage.jsp?caller="+PROGRESS_RUNNER;
		if(actionsURL != null && actionsURL.length()>0)
		    redirectUrl = redirectUrl + "&"+actionsURL;
		
		UserEnvironment env = UserEnvironment.getUserEnvironment(request);
		// Without a user environment for the request, the URL carries no CSRF token and the error
		// model is not stored anywhere.
		if(env != null)
		    redirectUrl = env.addUrlCsrfToken(redirectUrl);
		this.setRedirectUrl(redirectUrl);
        if(env != null) 
        {
        	env.setTempAttribute("ERROR_OBJ", errmodel);
        }
	}

    public int getExecutionStatus()
    {
        return executionStatus;
    }

    public void setExecutionStatus(int executionStatus)
    {
        this.executionStatus = executionStatus;
    }

    public String getExecutionMessage()
    {
        return executionMessage;
    }

    public void setExecutionMessage(String executionMessage)
    {
        this.executionMessage = executionMessage;
    }

    public JobStatus getStatus()
	{
		return status;
	}

	public void setStatus(JobStatus status)
	{
		this.status = status;
	}
	
}
