/*
 * Formats byte counts and volume figures for display, and reads scheduling and mail fields from an
 * HTTP request. convertSize picks a unit by comparing the value against successive powers of 1024.
 * updateSchedFromRequest builds a scheduled operation and a mail task from request parameters, and
 * reports any exception through the supplied error model.
 */
package zalmerio.eye.support;

import jakarta.servlet.http.HttpServletRequest;

import java.text.DecimalFormat;

import org.apache.log4j.Logger;

import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.SchedulerHelper;

public class SupportHelper
{
	public static final DecimalFormat decFormat = new DecimalFormat("##.##");

	public static final long BYTES = 1024;
	public static final long	KB = BYTES * BYTES;
	public static final long	MB = KB * BYTES;
	public static final long	GB = MB * BYTES;

	protected static final Logger log = Logger.getLogger(SupportHelper.class);
	
	/**
	 * Divides by the unit below the first threshold the value falls under; for example 1536 is
	 * under KB (1048576), so it prints 1536/1024 as "1.5 KB", while 500 prints as "500 B".
	 */
	public static String convertSize(long sizeToCovert)
	{
		double d = sizeToCovert;

		if (d == 0)
			return "0";
		else if (d < BYTES)
			return decFormat.format(d) + " B";
		else if (d < KB)
			return decFormat.format(d / BYTES) + " KB";
		else if (d < MB)
			return decFormat.format(d / KB) + " MB";
		else
			return decFormat.format(d / MB) + " GB";
	}
	
	public static String convertSupportVolume(long sizeToCovert)
	{
		double d = sizeToCovert;
		if (d == 0)
			return "0";
		else
			return String.valueOf(sizeToCovert);
	}

	public static void updateSchedFromRequest(HttpServletRequest request, ErrorModel errmodel)
	{
		try
		{
			// The suffix picks which set of trigger fields to read; an absent suffix reads the
			// plain parameter names.
			String suffix = request.getParameter("suffix");
			if (suffix == null)
				suffix = "";
			String trigType = request.getParameter("trigType" + suffix);
			XpoScheduledOperation opSched = (trigType == null || trigType.length() == 0) ? null : SchedulerHelper.createScheduledOperation(request, suffix, errmodel,true);
			
			String mailFrom = request.getParameter("mailFrom");
			String mailTo = request.getParameter("mailTo");
			String mailSubject = request.getParameter("mailSubject");
			
			if (mailTo != null && mailTo.length() > 0)
			{
				MailTask task = new MailTask();
				if (mailFrom != null && mailFrom.equals("CUSTOM"))
					mailFrom = request.getParameter("fromCustom");
				
				// A sender that is still empty, including an empty custom one, falls back to the
				// fixed id "systemAddress".
				if (mailFrom == null || mailFrom.length()==0)
					mailFrom = "systemAddress";
				
				task.setFromId(mailFrom);
				task.setToId(mailTo);
				
				
				mailSubject = request.getParameter("subject");				
				task.setSubject(mailSubject);
				
			}
		}
		catch (Exception e)
		{
			log.error("Invalid scheduler rule",e);
			errmodel.addError("Invalid scheduler rule. Please make sure the scheduler rule is valid and try again");
		}
	}
}
