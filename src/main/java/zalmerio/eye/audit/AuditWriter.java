/*
 * Turns audit values into single-line text records and logs them at INFO through two log4j loggers
 * named "audit" and "systemaudit", one for each kind of record. A null text field is printed as
 * "-", so every record keeps the same bracketed fields in the same order.
 */
package zalmerio.eye.audit;

import org.apache.log4j.Logger;

public class AuditWriter
{

	static Logger log = Logger.getLogger(AuditWriter.class);
	/**
	 * These are named loggers, so where user and system records end up is set by the log4j
	 * configuration, not here.
	 */
	static Logger auditlog = Logger.getLogger("audit");
	static Logger systemAuditlog = Logger.getLogger("systemaudit");
	public AuditWriter()
	{
		super();
	}

	public void write(String ip, String user,
			String type, 
			String action, 
			String context,
			String message,
			String threadName)
	{
		// The shorter form passes null for session id, groups, client address and host, and the
		// longer form prints each of them as "-".
		write(ip, user, type, action, context, message, threadName,null,null,null,null);
	}
	
	public void write(String ip, String user,
			String type, 
			String action, 
			String context,
			String message,
			String threadName,
			String sessionId,
			String userGroups,
			String clientIp,
			String hostName)
	{
		// Null substitution covers every text field except threadName; string concatenation prints
		// a null thread name as [null].
		if (ip==null)
		{
			ip="-";
		}
		
		if (user == null)
		{
			user = "-";
		}
		if (type==null)
		{
			type="-";
		}
		if (action == null)
		{
			action = "-";
		}
		
		if (context == null)
		{
			context = "-";
		}
		
		if (message == null)
		{
			message = "-";
		}
		
		
		if (sessionId == null)
		{
			sessionId = "-";
		}
		
		if (userGroups == null)
		{
			userGroups = "-";
		}
		
		if (clientIp == null)
		{
			clientIp = "-";
		}
		
		if (hostName == null)
		{
			hostName = "-";
		}
		
		//[IP] [USER] [CONFIGURATION] [SET] [SECURITY] [THREAD NAME] [SESSION ID] [USER GROUPS] [CLIENT IP] [HOST NAME] Details
		String logRecord = "[" + ip + "]"       +  
						   " [" + user + "]"    +  
						   " [" + type + "]"    + 
						   " [" + action + "]"  + 
						   " [" + context + "]" +
						   " [" + threadName + "]" +
						   " [" + sessionId + "]" +
						   " [" + userGroups + "]" +
						   " [" + clientIp + "]" +
						   " [" + hostName + "]" +
						   " " + message;
		
		// For example, null ip, user "admin", type "CONFIGURATION", action "SET" and all four
		// optional fields null give a line starting "[-] [admin] [CONFIGURATION] [SET]" and ending
		// "[-] [-] [-] [-]" followed by the message.
		auditlog.info(logRecord);
		
	}
	
	
	public void writeSystem(String ip,
		     String user,
			String type, 
			String action, 
			String context,
			String objectType,
			String objectId,
			String objectName,
			String host,
			long processTime,
			String message,
			String threadName,
			String extraData)
	{
		// The same substitution as in write applies here, again leaving threadName unchanged;
		// processTime is a primitive and is printed as its decimal value.
		if (ip==null)
		{
			ip="-";
		}
		
		if (user == null)
		{
			user = "-";
		}
		if (type==null)
		{
			type="-";
		}
		if (action == null)
		{
			action = "-";
		}
		
		if (context == null)
		{
			context = "-";
		}
		
		if (objectType == null)
		{
			objectType = "-";
		}
		
		if (objectId == null)
		{
			objectId = "-";
		}
		
		if (objectName == null)
		{
			objectName = "-";
		}
		
		if (host == null)
		{
			host = "-";
		}
		
		
		
		if (message == null)
		{
			message = "-";
		}
		if (extraData == null)
		{
			extraData = "-";
		}
		//[IP] [USER] [TYPE] [ACTION] [CONTEXT] [THREAD NAME] [OBJECT TYPE] [OBJECT ID] [OBJECT NAME] [HOST] [PROCESS TIME] [EXTRA DATA] Details
		String logRecord = "[" + ip + "]" +
		                   " [" + user + "]" +
		                   " [" + type + "]" +
		                   " [" + action + "]" +
		                   " [" + context + "]" +
		                   " [" + threadName + "]" +
		                   " [" + objectType + "]" +
		                   " [" + objectId + "]" +
		                   " [" + objectName + "]" +
		                   " [" + host + "]" +
		                   " [" + processTime + "]" +
		                   " [" + extraData + "]" +  
		                   " " + message;
		// System records go to the systemaudit logger rather than the audit one.
		systemAuditlog.info(logRecord);
	}

}
