/*
 * Runs a widget's action. Each call to executeAction reads action.xml from the widget directory,
 * builds the action class it names, and hands that action the request. Before running, the
 * executer writes an audit record, resets its JobStatus, and lends that status to the request when
 * the request has none. The running action is kept in a field guarded by the instance lock, so
 * stop() from another thread can reach it, and a finally block clears the field once the action
 * returns. getExecuteId and getStartTime stay unset until init() is called.
 */
package zalmerio.eye.site.widgets.actions;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.site.widgets.ZalmeRioWidget;
import zalmerio.eye.util.XMLUtil;

public class WidgetActionExecuter{
	protected Logger log = Logger.getLogger(getClass());
	
	/**
	 * Shared by every instance and changed only inside the synchronized getNextId.
	 */
	protected static long counter = 1;
	
	protected String executeId = null;
	protected ZalmeRioWidget widget = null;
	protected long startTime = -1;
	protected JobStatus status = new JobStatus();
	/**
	 * Non-null only while executeAction runs; stop() reads it under the same lock.
	 */
	ZalmeRioWidgetAction action = null;
	/**
	 * Joins the clock and the counter so two ids taken in the same millisecond still differ; for
	 * example, a clock of 500 and a counter of 7 give "500_7" and leave the counter at 8.
	 */
	static protected synchronized String getNextId()
	{
		return System.currentTimeMillis()+ "_" + (counter++);
	}
	
	public WidgetActionExecuter()
	{
	}
	
	public WidgetActionExecuter(ZalmeRioWidget widget)
	{
		this();
		setWidget(widget);
	}
	
	public void init()
	{
		executeId = getNextId();
		startTime = System.currentTimeMillis();
	}

	/**
	 * Returns null when action.xml is absent, has no root element, or has an empty or missing
	 * classKey attribute. Any exception from parsing or creating the object is logged and also
	 * yields null. The whole root element is passed to setConfiguration.
	 */
	protected ZalmeRioWidgetAction loadAction()
	{
		File f = new File(widget.getWidgetDirectory(), "action.xml").getAbsoluteFile();
		
		ZalmeRioWidgetAction result = null;
		try
		{
		
			if (f.exists()) {
				Document doc = XMLUtil.parseXML(f.getAbsolutePath());
				if (doc != null)
				{
					Element elem = doc.getDocumentElement();
					if (elem != null)
					{
						String classKey = XMLUtil.getAttribute(elem, "classKey",(String) null);
						if (classKey != null && classKey.length() > 0)
						{
							result  = (ZalmeRioWidgetAction)ClassResourceManager.createObject(classKey);
							result.setWidget(widget);
							result.setConfiguration(elem);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			log.error("Failed to load widget action " + f, e); 
			result = null;
		}
		return result;
	}
	public WidgetActionResponse executeAction(WidgetActionRequest request, long timeout)
	{
		
		// The audit line is written first, so the attempt is recorded even when no action is
		// found.
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, request.getContext(), "WIDGETS", "widget action executer", "WIDGETS", "execute widget action, widgetId=" + widget.getId() + ", params=" + (request.getParams() == null ? "N/A" : request.getParams().toString()));
		// The same status object serves every call, so it is reset before each run; it goes to the
		// request only when the caller supplied none.
		status.reset();
		if (request.getStatus() == null)
		{
			request.setStatus(status);
		}
		
		ZalmeRioWidgetAction action = loadAction();
		// Published under the lock so a concurrent stop() sees either this action or null.
		synchronized(this)
		{
			this.action = action;
		}
		// A missing or unloadable action comes back as a FAIL_STATUS response with a message, not
		// as an exception.
		if (action == null)
		{
			WidgetActionResponse res = new WidgetActionResponse();
			res.setError("No Action was found");
			return res;
		}
		WidgetActionResponse res = null;
		try
		{
		 res =  action.executeAction(request, timeout);
		}
		finally
		{
			// Cleared even when the action throws, so a later stop() never reaches a finished
			// action.
			synchronized(this)
			{
				this.action = null;
			}
		}
		return res;
		
	}

	/**
	 * The -1 timeout is handed to the action unchanged.
	 */
	public WidgetActionResponse executeAction(WidgetActionRequest request)
	{
		return executeAction(request, -1);
	}
	
	
	public String getExecuteId() {
		return executeId;
	}

	public void setExecuteId(String executeId) {
		this.executeId = executeId;
	}

	public ZalmeRioWidget getWidget() {
		return widget;
	}

	public void setWidget(ZalmeRioWidget widget) {
		this.widget = widget;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public JobStatus getStatus() {
		return status;
	}

	public void setStatus(JobStatus status) {
		this.status = status;
	}
	/**
	 * Synchronized with the publish and clear steps in executeAction; it does nothing when no
	 * action is running.
	 */
	public synchronized void stop()
	{
		if (action != null)
		{
			action.stop();
		}
	}

}
