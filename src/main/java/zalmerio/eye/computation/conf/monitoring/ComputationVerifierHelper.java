/*
 * Builds or updates a ComputationVerifier from HTTP request parameters, and resolves display names
 * for a verifier's source. The mail path builds a MailTask from the request and returns null if
 * that step reported errors. It then reuses an internal verifier by id from a builder, or creates
 * and registers a new one. Next it copies the mail settings, replaces the listeners with one
 * on-fail listener, adds a default threshold rule and sets which kinds of problem the verifier
 * covers. getSourceLongName builds on getSourceName by adding a label for the source type.
 */
package zalmerio.eye.computation.conf.monitoring;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskHelper;
import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.computation.conf.monitoring.rules.DefaultThresholdRule;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.verifiers.VerifierTasksListener;

public class ComputationVerifierHelper {
	public static ComputationVerifier createMailComputationVerifierTask(HttpServletRequest request, ErrorModel errModel, boolean generateVerifierId){
		return createMailComputationVerifierTask(request, errModel, generateVerifierId, null);
	}
	public static ComputationVerifier createMailComputationVerifierTask(HttpServletRequest request, ErrorModel errModel, boolean generateVerifierId, MultiComputationVerifierBuilder builder){
		// The suffix is appended to every parameter name, so one request can carry several
		// verifier forms; with suffix "2" the code reads "verifierId2", and a missing suffix means
		// the plain names.
		String suffix = request.getParameter("suffix");
		if(suffix == null)
			suffix="";
		MailTask newTask = XpoTaskHelper.createMailTask(request, errModel, true);
		// createMailTask reports problems into errModel, and any error count above zero stops the
		// method before any verifier is touched.
		if(errModel.getErrorCount() > 0)
			return null;
		
		String verifierId = request.getParameter("verifierId"+suffix);
		String enabledStr = request.getParameter("enabled"+suffix);
		String logsProblemsStr = request.getParameter("logsProblems"+suffix);
		// A missing or empty value becomes "0", which further down turns on both logs and hosts
		// problems.
		if((logsProblemsStr == null) || (logsProblemsStr.length() == 0))
			logsProblemsStr = "0";
		

		// Only the exact string "true" enables the verifier; null, "on" or "TRUE" leave it
		// disabled.
		boolean enabled = ((enabledStr != null)&&(enabledStr.equals("true")));

		// If no builder is passed in, the one stored in the session is used.
		if(builder == null)
			builder = (MultiComputationVerifierBuilder)request.getSession().getAttribute("DASHBOARD_GLOBAL_VERIFIER_BUILDER");
		
		ComputationVerifier internalVerifier = null;
		// When an id is given but there is no builder or no matching verifier, internalVerifier
		// stays null and the method returns null.
		if((verifierId != null) && (verifierId.length() > 0)){
			if(builder != null){
				internalVerifier = builder.getInternalVerifier(verifierId);
			}	
		}else{
			internalVerifier = new ComputationVerifier();
			// The new id is taken from the current time in milliseconds.
			internalVerifier.setId("computationVerifier_"+System.currentTimeMillis());
			internalVerifier.setName("Computation Verifier");
			
			if(builder != null){
				internalVerifier.setXplgObjectType(builder.getMultiComputationVerifier().getXplgObjectType());
				internalVerifier.setXplgObjectId(builder.getMultiComputationVerifier().getXplgObjectId());
				builder.addInternalVerifier(internalVerifier);
			}
		}
	
		if(internalVerifier != null){
			// The first task is reused if it is a MailTask, so it keeps its id; any other kind of
			// task is replaced by a new mail task with an id based on the time.
			XpoTask tmp = internalVerifier.getFirstTask();
			MailTask task = null;
			if(tmp instanceof MailTask)
				task = (MailTask)tmp;
			if(task == null){
				task = new MailTask();
				task.setId(String.valueOf(System.currentTimeMillis()));
			}
			task.setName(newTask.getName());
			task.setDescription(newTask.getDescription());
			task.setSubject(newTask.getSubject());
			task.setBody(newTask.getBody());
			task.setFromId(newTask.getFromId());
			task.setToId(newTask.getToId());
			task.setSendEventSummary(newTask.isSendEventSummary());
			
			internalVerifier.addTask(task);
			
			internalVerifier.setEnabled(enabled);
			
			VerifierTasksListener listener = new VerifierTasksListener();
			listener.setVerifier(internalVerifier);
			listener.addTaskOnFail(task.getId());
			
			// The listeners are cleared before the new one is added, so only this listener
			// remains; when the check fails, it runs the mail task by its id.
			internalVerifier.clearAllListeners();
			internalVerifier.addListener(listener);
			
			String defaultThresholdStr = request.getParameter("DefaultThreshold_threshold"+suffix);
			// A missing or empty value gives -1, "25" gives 25, and text that is not a number
			// throws NumberFormatException.
			int defaultThreshold = ((defaultThresholdStr != null) && (defaultThresholdStr.length() >0)?Integer.parseInt(defaultThresholdStr):-1);
			DefaultThresholdRule rule = new DefaultThresholdRule(defaultThreshold);
			internalVerifier.addRule(rule);
			// "0" covers both kinds, "1" only logs and "2" only hosts; any other value leaves both
			// flags unchanged.
			if(logsProblemsStr.equals("0")){
				internalVerifier.setLogsProblems(true);
				internalVerifier.setHostsProblems(true);
			}else if (logsProblemsStr.equals("1")){
				internalVerifier.setLogsProblems(true);
				internalVerifier.setHostsProblems(false);
			}else if (logsProblemsStr.equals("2")){
				internalVerifier.setHostsProblems(true);
				internalVerifier.setLogsProblems(false);
			}
		}
		
		return internalVerifier;
	}

	/**
	 * Returns "" for a null verifier, a null source id or type, or a lookup that finds nothing; a
	 * "Global" type returns "Global" whatever the id is.
	 */
	public static String getSourceName(ComputationVerifier verifier){
		if(verifier == null)
			return "";
		if((verifier.getSourceId()== null)  || (verifier.getSourceType() == null))
			return "";
		String type=verifier.getSourceType();
		String id = verifier.getSourceId();
		if(type.equals("Global"))
			return "Global";
		
		if(type.equals("Module")){
			// Any exception from the module lookup is caught and the method returns "".
			try{
				ModuleMember member = SiteManagment.getInstance().getModuleMember(id);
				if(member == null)
					return "";
				// The module with id "rootModule" is shown as "Folders and Logs".
				if(member.getId().equals("rootModule"))
					return "Folders and Logs";
				return member.getName();
			}catch(Exception e){
				return  "";
			}
		}else if(type.equals("MetaData")){
			MetaDataManager metaMgr = SiteManagment.getInstance().getMetaDataMgr();
			MetaData metaData = metaMgr.getMetaData(id);
			if(metaData != null)
				return metaData.getName();
		}else if(type.equals("Host")){
			HostsManager hostsMgr = HostsManager.getInstance();
			HostInfo hostInfo = hostsMgr.getHostInfo(id);
			if(hostInfo != null)
				return hostInfo.getName();
		}
		return "";
	}
	
	public static String getSourceLongName(ComputationVerifier verifier){
		String sourceName = getSourceName(verifier);
		// When the name is empty the method returns before it reads the type, so a null verifier
		// never reaches getSourceType.
		if((sourceName == null) || (sourceName.length() == 0))
			return "";
		String type = verifier.getSourceType();
		// For example, a host named "web1" gives "Server web1", the root module gives "Folder
		// Folders and Logs" and "Global" has no prefix.
		if(type.equals("Module")){
			sourceName = "Folder "+sourceName;
		}
		else if(type.equals("MetaData")){
			sourceName = "AppTag "+sourceName;
		}
		else if(type.equals("Host")){
			sourceName = "Server "+sourceName;
		}
		
		return sourceName;
	}
}
