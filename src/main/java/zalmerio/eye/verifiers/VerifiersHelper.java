/*
 * Turns servlet request parameters into monitor (verifier) definitions, checks them into an
 * ErrorModel and saves them through the VerifierManager. It also stores search-monitor result
 * models on disk, reads them back, and deletes aged monitor files. In the save path, saveVerifier
 * calls updateBuilder, which reads the shared fields, builds a task listener through
 * createTasksListenerForVerifier and updateListener, and then hands off to the type-specific
 * update method. The builder then produces the verifier, which is added and compared with its temp
 * configuration. addVerifiers instead creates one LogVerifier per log that has filters, plus a
 * MultiVerifier when more than one is saved. Stored results are keyed by a yyyy-MM folder from
 * getDateForRepository; runMonitorMaintenance and removeOldStoredModels purge them by age.
 */
package zalmerio.eye.verifiers;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.exe.ExeTask;
import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.automation.tasks.system.ZalmerioMaintenanceRequest;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.meta.MetaDataHelper;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.SchedulerHelper;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRepositoryRequest;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.security.ZalmerioSecurityHelper;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.ui.templates.UITemplatesManager;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.verifiers.admin.LogBasedVerifierBuilder;
import zalmerio.eye.verifiers.admin.LogVerifierBuilder;
import zalmerio.eye.verifiers.admin.MultiVerifierBuilder;
import zalmerio.eye.verifiers.admin.SearchVerifierBuilder;
import zalmerio.eye.verifiers.admin.VerifierBuilder;

/**
 * Every member is static; the methods share no state apart from the logger and the singletons they
 * fetch, such as SiteManagment, VerifierManager and the security managers.
 */
public class VerifiersHelper {
	protected static Logger log = Logger.getLogger(VerifiersHelper.class);
	/**
	 * Convenience overload with no parameter-name remapping and a fresh ErrorModel.
	 */
	public static ErrorModel saveVerifier(HttpServletRequest request, VerifierBuilder builder){
		return saveVerifier(request, builder, null, null);
	}
	
	
	/**
	 * Returns the ErrorModel it was given, or a new one; an empty model means the verifier was
	 * saved. parameterNamesMapping lets callers read the name and search query from differently
	 * named request parameters.
	 */
	public static ErrorModel saveVerifier(HttpServletRequest request, VerifierBuilder builder, Properties parameterNamesMapping, ErrorModel errmodel){
		UserContext userContext = UserEnvironment.getUserContext(request);

		if(errmodel == null)
			errmodel = new ErrorModel();
		// A system-wide configuration problem adds its error to errmodel and stops the save before
		// anything is read from the request.
		if(ZalmeRioSystemHealth.getInstance().getSystemHealthStatus().checkConfigurationProblemError(errmodel))
			return errmodel;
		
		// Validation and copying of request values into the builder must finish before the builder
		// is asked to build, because the errors it records decide whether to go on.
		updateBuilder(request, builder, errmodel, parameterNamesMapping);
		
		//any validation errors we need to retun in errmodel
		if(errmodel.getErrorCount() > 0 )
			return errmodel;


		//update temp builder of builder
		builder.updateBuilder();

		//BUILD VERIFIER
		Verifier verifier = builder.getVerifier();
		
		//save verifier
		VerifierManager verMgr = SiteManagment.getInstance().getVerifierManager();
		
		try{
			if(ZalmerioSecurityManager.getInstance().isEnabled()){
				// Permission problems are collected in a throwaway ErrorModel, so they never reach
				// the model returned to the caller.
				ModuleMemberPermissions permissions = ZalmerioSecurityHelper.getPermissionsFromRequest(request, verifier,new ErrorModel());
				verifier.setPermissions(permissions);
			}
			
			if(errmodel.getErrorCount() >0)
				return errmodel;
			//this part is here because of cases we need to remove records from the disk
			//but it should be used only in cases we wnat to reset all the trasnfered data of this verifier
			if(verifier instanceof LogVerifier){
				if(  verifier.getId()!=null  && verifier.getId().length() > 0  ){
					// Looks up the stored copy before addVerifier replaces it; once the verifier
					// is added, the earlier log id could no longer be compared.
					LogVerifier prevLogVerifier= (LogVerifier)verMgr.getVerfierFromId(verifier.getId());
					if(prevLogVerifier!=null && ((LogVerifier)verifier).getLogId() !=null) {
						// Only a changed, non-null log id clears the temp directory and empties
						// both data references, so the monitor starts reading the new log from
						// scratch instead of resuming from positions in the old one.
						if (prevLogVerifier.getLogId()!=null && ((LogVerifier)verifier).getLogId().equals(prevLogVerifier.getLogId())==false) {
							verMgr.removeVerifierTempDir(prevLogVerifier.getId());
							((LogVerifier)verifier).setDataRef("");
							((LogVerifier)verifier).setPrevDataRef("");
						}
					}
				}				
			}
			
			// Saves or replaces the verifier under its id; a failure here jumps to the catch, so
			// metadata links and the audit record are skipped.
			verMgr.addVerifier(verifier, null, userContext);
			// check if verifier should re-organize the data and backup.
			boolean verifierChanged = isVerifierChanged(verifier);
			if (verifierChanged) {
				SiteManagment.getInstance().getVerifierManager().removeVerifierTempDir(verifier.getId());
			}else{
				updateVerifierTempConfiguration(verifier, userContext);
			}
			//link verifier with selected applications
			updateVerifierApplications(builder, userContext);
			//save audit
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,
					userContext,
					"CHANGE",
					"add/edit log monitor",
					"MONITORS",
	        		"add/edit log monitor " + verifier.getName());	
			
		}catch(Exception e){			
			// The exception is logged with its stack trace, while the user only sees the short
			// message added to errmodel.
			log.error("Failed to add monitor " + verifier.getName(), e);
			// handle error
			errmodel.addError("Failed to add monitor " + verifier.getName());
		}
		
		return errmodel;
	}
	
	/**
	 * Always passes an array to the metadata helper: an empty one when the builder has no
	 * application ids, never null.
	 */
	public static void updateVerifierApplications(VerifierBuilder builder, UserContext userContext){
		String[] appsIds = new String[0];
		if(builder.getApplicationsIds() != null)
			appsIds = builder.getApplicationsIds();
		MetaDataHelper.addMetaData(appsIds, "Verifier", builder.getVerifier().getId(), userContext);
	}
	
	/**
	 * Reads the verifier stored in VERIFIERS_TEMP_DIR/<id>/conf/<id>.xml and compares the field
	 * that drives its data. Returns false when there is no stored file or the type has no check
	 * here. For example, a LogVerifier stored with log "A" and now set to log "B" returns true.
	 */
	public static boolean isVerifierChanged(Verifier verifier){
		if(verifier == null){
			return false;
		}
		String file = VerifierManager.VERIFIERS_TEMP_DIR + verifier.getId()+"/conf/"+verifier.getId()+".xml";
		Verifier verifierConf = VerifierManager.getInstance().getVerifierFromFile(new File(file));
		if(verifierConf == null){
			return false;
		}
		if(verifierConf instanceof LogVerifier){
			LogVerifier verifierConfLog = (LogVerifier)verifierConf;
			LogVerifier verifierLog = (LogVerifier)verifier;
			return !verifierConfLog.getLogId().equals(verifierLog.getLogId());
		} 
		if(verifierConf instanceof SearchVerifier){
			SearchVerifier verifierConfLog = (SearchVerifier)verifierConf;
			SearchVerifier verifierLog = (SearchVerifier)verifier;
			// Search queries are compared ignoring case, so changing only the letter case of a
			// query does not count as a change.
			return !verifierConfLog.getSearchQuery().equalsIgnoreCase(verifierLog.getSearchQuery());
		}
		if(verifierConf instanceof MultiVerifier){
			MultiVerifier verifierConfMulti = (MultiVerifier)verifierConf;
			MultiVerifier verifierMulti = (MultiVerifier)verifier;
			String [] sourceMultiVerifierIds = verifierConfMulti.getVerifiersIds();
			String [] verifierMultiVerifierIds = verifierMulti.getVerifiersIds();
			// Arrays.equals is order-sensitive: the same child ids in a different order count as
			// changed.
			return !Arrays.equals(sourceMultiVerifierIds, verifierMultiVerifierIds);
		}
		return false;
	}
	
	/**
	 * Only log and multi verifiers have a temp configuration to save here; any other type is
	 * ignored. Failures are logged without the exception and are not rethrown.
	 */
	public static void updateVerifierTempConfiguration(Verifier verifier, UserContext userContext){
		if (verifier == null) return;
		try{
			if(verifier instanceof LogVerifier){
				((LogVerifier) verifier).saveVerifierTempConfiguration(userContext);			
			}else if(verifier instanceof MultiVerifier){
				((MultiVerifier) verifier).saveVerifierTempConfiguration(userContext);				
			}
		}catch(Exception e){
			log.error("Failed to update temp configuration of verifier "+verifier.getId());
		}
	}
	
	/**
	 * Overload with no builder and no schedule; the task listener is then built only from request
	 * parameters.
	 */
	public static ErrorModel addVerifiers(HttpServletRequest request, HashMap logsFilters){
		return addVerifiers(request, logsFilters, null, null);
	}
	
	/**
	 * logsFilters maps each log id to a LinkedList of filter ids. The method creates one
	 * LogVerifier per log with a non-empty list, and a MultiVerifier over them when more than one
	 * is saved. It returns an ErrorModel only on validation failure and null otherwise, even if
	 * some saves failed and were only logged.
	 */
	public static ErrorModel addVerifiers(HttpServletRequest request, HashMap logsFilters, VerifierBuilder builder, XpoScheduledOperation schedOp){
		
		UserContext userContext = UserEnvironment.getUserContext(request);
		VerifierManager verManager = SiteManagment.getInstance().getVerifierManager();
		
		//get request paramaters
		ErrorModel errmodel = new ErrorModel();
		
		// This id is replaced by a generated one for every verifier created below, so a submitted
		// id never becomes a verifier id.
		String id =  request.getParameter("id");
		String name = request.getParameter("name");
		// Name errors are returned before any monitor is created, as is a null logsFilters.
		if(name == null || name.trim().equals(""))
			errmodel.addError("No Name was supplied.");
		if(WebUtil.isContainSpecialCharecter(name))
			errmodel.addError("The following charecters are prohibited in the name filed: "+WebUtil.getSpecialCharectersList());
		if(errmodel.getErrorCount() > 0)
			return errmodel;
			
		if(logsFilters==null){
			errmodel.addError("No logs and filters were selected");
			return errmodel;
		}
		
		// Not wrapped in a try, so a missing or non-numeric rulesType throws NumberFormatException
		// out of this method.
		int ruleType = Integer.parseInt(request.getParameter("rulesType"));

		int recordsAmount = -1;
		try{
			// Zero is accepted; only negative values and non-numbers stop the request.
			recordsAmount = Integer.parseInt(request.getParameter("recordsAmount"));
			if(recordsAmount<0){
				errmodel.addError("Records amount must be positive");
				return errmodel;
			}				
		}catch(Exception e){
			errmodel.addError("Records amount must be a number");
			return errmodel;
			
		}
		
		String runFromLastLocationStr = request.getParameter("runFromLastLocation");
		// Only the exact string "true" turns this on, unlike updateLogBasedVerifierBuilder, which
		// accepts any value that is present.
		boolean runFromLastLocation = runFromLastLocationStr!=null && runFromLastLocationStr.equals("true");
		String failTaskExecutionPolicyStr = request.getParameter("eventExecution");
		// An absent parameter keeps -1; a present but unparseable one ends the request with an
		// error.
		int failTaskExecutionPolicy = -1;
		if(failTaskExecutionPolicyStr !=null){
			try{
				failTaskExecutionPolicy = Integer.parseInt(failTaskExecutionPolicyStr);
			}catch(Exception e){
				errmodel.addError("Wrong fail task execution policy");
				return errmodel;
			}			
		}
		
		String posAlertPolicyStr = request.getParameter("posAlertPolicy");
		int posAlertPolicy = -1;
		if(posAlertPolicyStr !=null){
			try{
				posAlertPolicy = Integer.parseInt(posAlertPolicyStr);
			}catch(Exception e){
				errmodel.addError("Wrong positive alert execution policy");
				return errmodel;
			}
		}
		
		// Unlike the two policies above, a bad maxFailAlerts value is silently treated as -1
		// rather than reported.
		String maxFailAlertsStr = request.getParameter("maxFailAlerts");
		int maxFailAlerts = -1;
		if(maxFailAlertsStr!=null){
			try{
				maxFailAlerts = Integer.parseInt(maxFailAlertsStr);
			}catch(Exception e){
				maxFailAlerts = -1;
			}
		}
		
		VerifierTasksListener listener = null;
		try{
			if(builder==null)
				listener = createTasksListenerForVerifier(request);
			else
				listener = createTasksListenerForVerifier(request, builder);
			// A null listener means updateListener found a positive-alert interval without a time
			// unit, or the reverse.
			if(listener == null){
				errmodel.addError("Positive alert time setting is not complete");
				errmodel.addError("Please check your entries again");
				return errmodel;
			}
		}catch(Exception e){
			log.error("Failed to crate monitor task listener", e);
			errmodel.addError("Failed to create monitor task listener");
			return errmodel;
		}
		
		Iterator it = logsFilters.keySet().iterator();
		String filterId = null;
		LinkedList filtersList = null;
		LogBrowsingManager lbm = null;
		SiteManagment mgmt = SiteManagment.getInstance();
		
		//create verifiers out of all pairs of log/filters
		
		HashMap addedVerifiers = new HashMap();
		LogVerifier verifier = null;
		Verifier builderVerifier = builder != null ? builder.getVerifier() : null;
		// The task map of the builder's verifier, if any, is handed to every log verifier created
		// below.
		Map<String,XpoTask> verifierTasks = builderVerifier != null ? builderVerifier.getTasks() : null;
		// count is the number of logs with a non-empty filter list, the ones the loop below uses.
		// It decides both the name suffix and whether a single verifier gets the schedule and
		// permissions.
		int count = 0;
		for(Object logFilters : logsFilters.values()){
			if(logFilters != null && ((LinkedList)logFilters).size() > 0)
				count++;
		}
		while(it.hasNext()) {
			String lbmId = (String) it.next();
			filtersList = (LinkedList) logsFilters.get(lbmId);
			// Logs with no selected filters are skipped, which is why count only counts non-empty
			// lists.
			if (filtersList == null || filtersList.size() == 0) {
				continue;
			}
			String lbmName = null;
	 		try{
		    	// The second argument is passed as true; if lookup fails, lbm keeps the value from
		    	// the previous loop turn or stays null, and the name falls back as below.
		    	lbm = mgmt.getLogBrowserManager(lbmId, true);
		    }catch(Exception e){
		    	log.error("Failed to get log browsing manager for " + lbmId, e);
		    }
		    if(lbm!=null)
		    	lbmName = lbm.getName();
		         
			// Several filters are joined into one comma-separated id string, for example
			// ["f1","f2"] gives "f1,f2"; a single filter id is used as is, and only in that case
			// is the log browsing manager disposed.
			if(filtersList.size()>1){
				filterId = VerifiersHelper.createFiltersString(filtersList);

			}else{
				filterId = (String)filtersList.get(0);
				if(lbm != null)
					lbm.dispose();
			}
			
		    // Names get a log suffix only when several logs are involved: name "Errors" with log
		    // "App" and count 2 gives "Errors_App", while with count 1 it stays "Errors".
		    lbmName = (lbmName!=null && count > 1)?name+"_"+lbmName:name;
		    verifier = new LogVerifier();
		    // Ids come from the monitor name plus the log id, so each log yields its own id under
		    // the same monitor name.
		    id = ZalmerioUtil.generateID(name+"_"+lbmId);
			
			//create the verifier object
			if(verifier==null || id==null || lbmName==null || lbmId==null || filterId==null)
				continue;
			
			VerifiersHelper.updateVerifier(verifier,
										   id,
										   lbmName,
										   lbmId,
										   filterId,
										   ruleType,
										   recordsAmount,
										   runFromLastLocation,
										   failTaskExecutionPolicy,
										   posAlertPolicy,
										   maxFailAlerts);
	
			//add event listener
			verifier.clearAllListeners();
			if(listener != null){
				verifier.addListener(listener);
			}
			verifier.setTasks(verifierTasks);
			
			// With a single log there is no multi verifier, so this log verifier takes the
			// schedule and permissions itself; with several logs the multi verifier gets them
			// instead.
			if(count==1){
				verifier.setSchedOp(schedOp);
				
				if(ZalmerioSecurityManager.getInstance().isEnabled()){
					ModuleMemberPermissions permissions = ZalmerioSecurityHelper.getPermissionsFromRequest(request, verifier,new ErrorModel());
					if(permissions != null){
						verifier.setPermissions(permissions);
					}
				}
			}
			
			//save verifier
			try{
				// A failed save is logged and the verifier is left out of addedVerifiers, so it
				// neither counts toward nor joins the multi verifier.
				verManager.addVerifier(verifier, null, userContext);
				//update applications
				if(builder != null && builder.getApplicationsIds() != null)
					MetaDataHelper.addMetaData(builder.getApplicationsIds(), "Verifier", verifier.getId(), userContext);
				addedVerifiers.put(id, verifier);
			}catch(Exception e){			
				log.error("Failed to add monitor " + verifier.getName(), e);
				// handle error
			}
		}
		//build multi
		
		if(addedVerifiers.size()>1){
			
			// HashMap key order is not defined, so the order of child ids in the multi verifier
			// may differ from the order of the logs.
			String[] verifiersIds = (String[]) addedVerifiers.keySet().toArray(new String[addedVerifiers.size()]);
			// The multi verifier's id comes from the bare name, while the children's ids use name
			// plus log id.
			id = ZalmerioUtil.generateID(name);
			MultiVerifier multiVerifier = new MultiVerifier();
			multiVerifier.setId(id);
			multiVerifier.setName(name);
			multiVerifier.setRuleType(ruleType);
			multiVerifier.setVerifiersIds(verifiersIds);		
			if(listener != null){
				multiVerifier.addListener(listener);
			}
			multiVerifier.setSchedOp(schedOp);
			if(ZalmerioSecurityManager.getInstance().isEnabled()){
				ModuleMemberPermissions permissions = ZalmerioSecurityHelper.getPermissionsFromRequest(request, multiVerifier,new ErrorModel());
				if(permissions != null){
					multiVerifier.setPermissions(permissions);
				}
			}
			
			try{
				verManager.addVerifier(multiVerifier, null, userContext);
				//update applications
				if(builder != null && builder.getApplicationsIds() != null)
					MetaDataHelper.addMetaData(builder.getApplicationsIds(), "Verifier", multiVerifier.getId(), userContext);
			}catch(Exception e){		
				log.error("Failed to add multi monitor " + verifier.getName(), e);
			}
			// The session then holds the verifier that stands for the whole request, the multi one
			// or the single log one, and any earlier result is cleared.
			request.getSession().removeAttribute("CURRENT_VERIFIER_RESULT");
			request.getSession().setAttribute("CURRENT_VERIFIER", multiVerifier);
		}else if( addedVerifiers.size()==1 ){
			request.getSession().removeAttribute("CURRENT_VERIFIER_RESULT");
			request.getSession().setAttribute("CURRENT_VERIFIER", verifier);
		}
		
		// Reaching here means validation passed; per-verifier save errors were only logged.
		return null;
	}
	
	/**
	 * Overload that reads every field from its default request parameter name.
	 */
	public static void updateBuilder(HttpServletRequest request, VerifierBuilder builder, ErrorModel errmodel){
		updateBuilder(request, builder, errmodel, null);
	}
	
	/**
	 * Records every problem in errmodel instead of stopping at the first one, and still writes all
	 * values into the builder, so the builder always holds what was submitted. Only the name and
	 * the search query can be remapped through parameterNamesMapping.
	 */
	public static void updateBuilder(HttpServletRequest request, VerifierBuilder builder, ErrorModel errmodel, Properties parameterNamesMapping){
		String nameParameterName = "name";
		if(parameterNamesMapping != null && parameterNamesMapping.containsKey("name")){
			nameParameterName = parameterNamesMapping.getProperty("name");
		}
		//validate and load fields
		String name = request.getParameter(nameParameterName);
		if(name == null || name.length() == 0){
			errmodel.addError("No Name was supplied");
			errmodel.addErrorParam("name");
		}else if(WebUtil.isContainSpecialCharecter(name)){
			errmodel.addError("The following charecters are prohibited in the name field: "+WebUtil.doHTMLEncoding(WebUtil.getSpecialCharectersList()));
			errmodel.addErrorParam("name");
		}
			
		
		//reading other values which we need to validate before the moment we create the object
		String desc = request.getParameter("desc");
		// rulesType and the two time-unit parameters below are parsed outside any try, so bad
		// values throw NumberFormatException instead of becoming form errors.
		int ruleType = Integer.parseInt(request.getParameter("rulesType"));
		String failCountForAggTasksStr = request.getParameter("failCountForAggTasks");
		String failTimeUnitStr = request.getParameter("failTimeUnit");
		String posAlertIntervalStr = request.getParameter("posAlertInterval");
		String timeUnitStr = request.getParameter("timeUnit");
		
		int failCountForAggTasks = -1;
		try{
			failCountForAggTasks = (failCountForAggTasksStr!=null 
											&& failCountForAggTasksStr.length()>0)?Integer.parseInt(failCountForAggTasksStr):-1;
		}catch(Exception e){
			errmodel.addError("Failed to parse number of failures");
			errmodel.addErrorParam("failCountForAggTasks");
		}	
		// An empty value or "0" both mean "no unit" and become -1.
		int failTimeUnit = (failTimeUnitStr!=null && 
										  failTimeUnitStr.length()>0 &&
										  !failTimeUnitStr.equals("0"))?Integer.parseInt(failTimeUnitStr):-1;
		int posAlertInterval = -1; 
		try{	
			posAlertInterval = 	(posAlertIntervalStr!=null && 
									  posAlertIntervalStr.length()>0)?Integer.parseInt(posAlertIntervalStr):-1;
		}catch(Exception e){
			errmodel.addError("Failed to parse number of executions for positive alert");
			errmodel.addErrorParam("posAlertInterval");
		}
		int timeUnit = (timeUnitStr!=null && 
							  timeUnitStr.length()>0 &&
							  !timeUnitStr.equals("0"))?Integer.parseInt(timeUnitStr):-1;
		
		//validate positive alert settings
		if((posAlertInterval!=-1 && timeUnit==-1) || (posAlertInterval==-1 && timeUnit!=-1)){
			errmodel.addError("Wrong positive alerts settings");
			errmodel.addErrorParam("posAlertInterval");
		}
		
		
		//read max fail alerts number
		String maxFailAlertsStr = request.getParameter("maxFailAlerts");
		int maxFailAlerts = -1;
		// An empty maxFailAlerts keeps -1 with no error; only a non-numeric value is reported.
		if(maxFailAlertsStr!=null){
			if(maxFailAlertsStr.length() == 0){
				maxFailAlerts = -1;
			}else{
				try{
					maxFailAlerts = Integer.parseInt(maxFailAlertsStr);
				}catch(Exception e){
					errmodel.addError("Wrong maximum fail alerts number");
					errmodel.addErrorParam("maxFailAlerts");
				}
			}
		}
		
		//create task listener
		VerifierTasksListener listener = null;
		try{
			if(builder==null)
				listener = createTasksListenerForVerifier(request);
			else
				listener = createTasksListenerForVerifier(request, builder);
			// Builds the listener only to check the alert settings; the listener itself is not
			// stored on the builder here.
			if( listener==null ){
				errmodel.addError("Failed to create monitor alerts");
			}
 		}catch(Exception e){
 			errmodel.addError("Failed to create monitor task listener");
 			log.error("Failed to create monitor task listener", e);
 		}
		

					
		//update all fields in builder
		builder.setName(name);
		builder.setDescription(desc);
		builder.setRuleType(ruleType);
		builder.setFailCountForAggregationTasks(failCountForAggTasks);
		builder.setFailIntervalTimeUnit(failTimeUnit);
		builder.setPositiveAlertInterval(posAlertInterval);
		builder.setIntervalTimeUnit(timeUnit);
		builder.setMaxFailTasksExecutions(maxFailAlerts);
		//update all editor fields
		if(builder instanceof MultiVerifierBuilder){
			updateMultiVerifierBuilder(request, (MultiVerifierBuilder)builder, errmodel);
		}else if(builder instanceof LogVerifierBuilder){
			updateLogVerifierBuilder(request, (LogVerifierBuilder)builder, errmodel);
		}else if(builder instanceof SearchVerifierBuilder){
			updateSearchVerifierBuilder(request, (SearchVerifierBuilder)builder, errmodel, parameterNamesMapping);
		}
		XpoScheduledOperation opSched = null;
		try{
			// The schedule is read from parameters with the "MonitorSched" prefix; an exception
			// here becomes a user error instead of stopping the save.
			opSched = SchedulerHelper.getVerifierScheduledOperation(request, "MonitorSched", errmodel,parameterNamesMapping);
			builder.setSchedOp(opSched);
		}catch(Exception e1){
			log.error("Invalid scheduler rule", e1);
			errmodel.addError("Invalid scheduler rule. Please make sure the scheduler rule is valid and try again");
		}
	}
	
	public static void updateLogVerifierBuilder(HttpServletRequest request, LogVerifierBuilder builder, ErrorModel errmodel){
		// Reads the record and policy fields shared with search monitors before the log-specific
		// ones.
		updateLogBasedVerifierBuilder(request, builder, errmodel);
		//read values from request parameters
	    String logId = request.getParameter("logs");
		if(logId == null || logId.trim().equals("")){
			errmodel.addError("No logs were supplied. If no logs are available please check your permissions");
			errmodel.addErrorParam("logName");
		}
		String filterId = null;
		// Multi-valued parameter; empty entries are dropped, and the rest are joined with commas,
		// so ["a","","b"] gives "a,b".
		String[] filtersArr = request.getParameterValues("filters");
		if(filtersArr!=null){
			StringBuffer sb = new StringBuffer();
			for(int i=0;i<filtersArr.length;i++){
				filterId = filtersArr[i];
				if(filterId.length()!=0){
					if(sb.length()>0)
						sb.append(",");
					sb.append(filterId);
				}
			}
			filterId = sb.toString();
		}
		// Covers both a missing parameter (null) and a list whose entries were all empty (empty
		// string).
		if(filterId == null || filterId.trim().equals("")){
			errmodel.addError("No Filters were supplied");	  
		}
		//update builder fields
		builder.setLogId(logId);
		builder.setLogFilterId(filterId);
		//update meta data
		String[] appIds = SiteManagment.getInstance().getMetaDataMgr().getMetaDataIdsByXplgObjectAndType("Log", logId);
		if(appIds != null && appIds.length > 0){
			builder.setApplicationsIds(appIds);
		}
	}
	
	/**
	 * Resolves the search query, possibly through a saved search, parses it to find validation
	 * errors, and links the builder to the applications of every log the query reads.
	 */
	public static void updateSearchVerifierBuilder(HttpServletRequest request, SearchVerifierBuilder builder, ErrorModel errmodel, Properties parameterNamesMapping){
		updateLogBasedVerifierBuilder(request, builder, errmodel);
		//read values from request parameters
		UserContext userContext = null;
		boolean isNew = (builder.getId()==null || builder.getId().length() == 0);
		// in case we create new verifier
		// we will user current user user context
		// otherwise we will save original user context
		if(isNew){
			userContext = UserEnvironment.getUserContext(request);
			builder.setUserContext(userContext);
		}else{
			userContext = builder.getUserContext();
		}
		String searchQueryParameterName = "searchQuery";
		if(parameterNamesMapping != null && parameterNamesMapping.containsKey("searchQuery")){
			searchQueryParameterName = parameterNamesMapping.getProperty("searchQuery");
		}
	    String searchQuery = request.getParameter(searchQueryParameterName);
		if(searchQuery != null && !searchQuery.trim().equals("")){
			String searchQueryTmp = searchQuery;
			// If the text matches a saved search, the saved search's term is parsed instead, while
			// the builder keeps the text as typed.
			SavedSearch savedSearch = SearchViewHelper.getSavedSearchBySearchTerm(searchQuery, userContext);
			if (savedSearch != null){
				searchQueryTmp = savedSearch.getSearchTerm();
			}
			SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(userContext, searchQueryTmp, "^;^");
			if(response != null){
				builder.setSearchQueryParseResponse(response);
				// check if we have validation errors
				String errorTitle = response.getErrorTitle();
				String errorMessage = response.getErrorMessage();
				String errorQuery = response.getErrorQuery();
				// Message format is "title message" plus ": query" when a failing query fragment
				// is given, for example "Syntax error unexpected token: foo".
				if(errorTitle != null && errorTitle.length() > 0 ){
					StringBuffer validationMessage = new StringBuffer();
					validationMessage.append(errorTitle);
					validationMessage.append(" ");
					validationMessage.append(errorMessage);
					if(errorQuery != null && errorQuery.length() > 0){
						validationMessage.append(": ");
						validationMessage.append(errorQuery);
					}
					errmodel.addError(validationMessage.toString());
				}
			}
			
		}else{
			errmodel.addError("No search query was supplied");
			errmodel.addErrorParam("searchQuery");
		}
		//update builder fields
		builder.setSearchQuery(searchQuery);
		//update meta data
		String[] appIds = getSearchVerifierApplicationIds(userContext, searchQuery);
		if(appIds != null && appIds.length > 0){
			builder.setApplicationsIds(appIds);
		}
	}
	
	/**
	 * Returns a de-duplicated union of the application ids linked to each log the parsed query
	 * reads, in first-seen order, or null when there are none.
	 */
	protected static String[] getSearchVerifierApplicationIds(UserContext userContext, String searchQuery){
		
		if (searchQuery == null || searchQuery.length() == 0)
			return null;
		
		List appIds = new ArrayList();	
		String[] tmp = null;
		SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(userContext, searchQuery);
		if(response != null){
			// The keys of this map are used as log ids for the metadata lookup.
			HashMap sourcesToQueries = response.getSourcesToQueries();
			if(sourcesToQueries != null && sourcesToQueries.size() > 0){
				Iterator it = sourcesToQueries.keySet().iterator();
				String logId = null;
				while(it.hasNext()){
					logId = (String)it.next();
					tmp = SiteManagment.getInstance().getMetaDataMgr().getMetaDataIdsByXplgObjectAndType("Log", logId);
					if(tmp!=null && tmp.length > 0){
						for(int j=0;j<tmp.length;j++){
							if(!appIds.contains(tmp[j]))
								appIds.add(tmp[j]);
						}
					}
				}
			}
		}
		if(appIds.size() > 0){
			return (String[])appIds.toArray(new String[appIds.size()]);
		}
		return null;
	}
	
	/**
	 * Each bad value adds an error tied to its parameter name and leaves the default -1 in the
	 * builder.
	 */
	public static void updateLogBasedVerifierBuilder(HttpServletRequest request, LogBasedVerifierBuilder builder, ErrorModel errmodel){
		//read values from request parameters
	    int recordsAmount = -1;
		try{
			recordsAmount = Integer.parseInt(request.getParameter("recordsAmount"));
			if(recordsAmount<0){
				errmodel.addError("Records amount must be positive");
				errmodel.addErrorParam("recordsAmount");
			}				
		}catch(Exception e){
			errmodel.addError("Records amount must be a number");
			errmodel.addErrorParam("recordsAmount");
		}
		String failTaskExecutionPolicyStr = request.getParameter("eventExecution");
		int failTaskExecutionPolicy = -1;
		if(failTaskExecutionPolicyStr !=null){
			try{
				failTaskExecutionPolicy = Integer.parseInt(failTaskExecutionPolicyStr);
			}catch(Exception e){
				errmodel.addError("Wrong fail task execution policy");
				errmodel.addErrorParam("eventExecution");
			}
		}
		String posAlertPolicyStr = request.getParameter("posAlertPolicy");
		int posAlertPolicy = -1;
		if(posAlertPolicyStr !=null){
			try{
				posAlertPolicy = Integer.parseInt(posAlertPolicyStr);
			}catch(Exception e){
				errmodel.addError("Wrong positive alert execution policy");
				errmodel.addErrorParam("posAlertPolicy");
			}
		}
		String fromLast =  request.getParameter("runFromLastLocation");
		
		//update builder fields
		
		builder.setRecordsAmount(recordsAmount);
		// The mere presence of runFromLastLocation turns it on, whatever its value.
		builder.setRunFromLastLocation(fromLast != null);
		builder.setFailTaskExecPolicy(failTaskExecutionPolicy);
		builder.setPositiveAlertPolicy(posAlertPolicy);
		
	}
	
	public static void updateMultiVerifierBuilder(HttpServletRequest request, MultiVerifierBuilder builder, ErrorModel errmodel){
		//read values from request parameters
	    String[] verifiersIds = request.getParameterValues("SelectedVerifiersList");
	    // An empty selection is reported, but the builder still gets the null or empty array.
	    if(verifiersIds == null || verifiersIds.length == 0){
	    	errmodel.addError("At least one monitor must be selected");	    
	    }
		//update builder fields
	    builder.setVerifiersIds(verifiersIds);
	    //update meta data
	    String[] appIds = getVerifiersApplicationIds(null, verifiersIds);
	    if(appIds != null && appIds.length > 0){
	    	builder.setApplicationsIds(appIds);
		}
	}

	/**
	 * Walks the child monitors and gathers their application ids without duplicates: log monitors
	 * by their log, search monitors by their query, and multi monitors recursively through their
	 * own children. Ids that do not resolve to a verifier are skipped.
	 */
	protected static String[] getVerifiersApplicationIds(UserContext userContext, String[] verifiersIds){
		if(verifiersIds == null)
			return null;
		List appIds = new ArrayList();	
		String[] tmp = null;
		Verifier verifier = null;
		for(int i=0;i<verifiersIds.length;i++){
			verifier = VerifierManager.getInstance().getVerfierFromId(verifiersIds[i]);
			if(verifier != null ){
				tmp = null;
				if(verifier instanceof LogVerifier){
					tmp = SiteManagment.getInstance().getMetaDataMgr().getMetaDataIdsByXplgObjectAndType("Log", ((LogVerifier)verifier).getLogId());
				}else if(verifier instanceof SearchVerifier){
					UserContext ownerUserContext = ((SearchVerifier)verifier).getUserContext();
					if(ownerUserContext == null){
						ownerUserContext = userContext;
					}
					tmp = getSearchVerifierApplicationIds(ownerUserContext, ((SearchVerifier)verifier).getSearchQuery());
				}else if(verifier instanceof MultiVerifier){
					tmp = getVerifiersApplicationIds(userContext, ((MultiVerifier)verifier).getVerifiersIds());
				}
				if(tmp!=null && tmp.length > 0){
					for(int j=0;j<tmp.length;j++){
						if(!appIds.contains(tmp[j]))
							appIds.add(tmp[j]);
					}
				}
			}	
		}
		if(appIds.size() > 0){
			return (String[])appIds.toArray(new String[appIds.size()]);
		}
		return null;
	}
	
	/**
	 * Fills a freshly created LogVerifier; both data references are cleared, so it starts with no
	 * stored read position.
	 */
	protected static void updateVerifier(LogVerifier verifier, 
										 String id,
           								 String name, 
           								 String logId,
           								 String filterId,
           								 int ruleType,
           								 int recordsAmount, 
           								 boolean runFromLastLocation,
           								 int failTaskExecutionPolicy, 
           								 int posAlertPolicy,
           								 int maxFailAlerts){
			verifier.setId(id);
			verifier.setName(name);
			verifier.setLogId(logId);
			verifier.setLogFilterId(filterId);
			verifier.setRuleType(ruleType);
			verifier.setRecordsAmount(recordsAmount);
			verifier.setRunFromLastLocation(runFromLastLocation);
			verifier.setDataRef("");
			verifier.setPrevDataRef("");
			verifier.setFailTaskExecPolicy(failTaskExecutionPolicy);
			verifier.setPositiveAlertPolicy(posAlertPolicy);		
	}
	
	/**
	 * Builds a filter collection named "<name> monitor filter" holding one MultiFilter that ORs
	 * all given filter collections, registers it with the log's filter manager and returns its id.
	 * Returns null when the log manager or list is missing.
	 */
	public static String createMultiFilter(HttpServletRequest request, String name, LogBrowsingManager lbm, LinkedList filtersList){
		if(lbm==null || filtersList==null)
			return null;
		
		FilterManager filterMgr= lbm.getFilterManager();
		FilterCollection fc = new FilterCollection();
		fc.setName(name+" monitor filter");
		
		MultiFilter multiFilter = new MultiFilter(filterMgr);
		for(int i=0;i<filtersList.size();i++){
			multiFilter.addFilteCollection((String)filtersList.get(i));
		}
			multiFilter.setBooleanOpAsOR();
			multiFilter.setNegateFilter(false);
		fc.addFilter(multiFilter);
		filterMgr.addFilterCollection(fc);
			
		UserSecurity security = WebSecurityManager.getInstance().getUserSecurity(request);
		// The log browser is re-registered with its parent module only when there is no user
		// security or the user may edit that log; either way the new collection id is returned.
		if (security == null || security.isModuleMemberEditable(lbm.getId())) {
			try {
				zalmerio.eye.Module parent = SiteManagment.getInstance().getParentModule(lbm.getId());
				SiteManagment.getAdminInstance().addLogBrowser(lbm, parent);
			}catch(Exception e){
				log.error("Failed to add lob browsing manager " +lbm.getName(), e);
			}
			
		}
			
		return fc.getId();
	}
	
	/**
	 * Joins filter ids with commas: null gives null, an empty list gives "", and ["x"] gives "x".
	 */
	protected static String createFiltersString(LinkedList filtersList){
		if(filtersList==null)
			return null;
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<filtersList.size();i++){
			if(sb.length()>0)
				sb.append(",");
			sb.append((String)filtersList.get(i));
		}
		return sb.toString();
	}
	
	/**
	 * Starts from the listener the builder creates and applies the request's alert settings;
	 * returns null when those settings are inconsistent.
	 */
	public static VerifierTasksListener createTasksListenerForVerifier(HttpServletRequest request, VerifierBuilder builder) throws Exception{
		VerifierTasksListener listener = builder.createTasksListener();
		boolean updateOk = updateListener(request, listener);
		if(updateOk){
			return listener;
		}else{
			return null;
		}
	}
	
	
	/**
	 * Builds a listener only from request parameters: success, failure and clearing task ids come
	 * from three multi-valued selection lists.
	 */
	public static VerifierTasksListener createTasksListenerForVerifier(HttpServletRequest request) throws Exception{
		final String SUCESS_TASKS = "To_Select_Suc";
		final String FAIL_TASKS = "To_Select_Fail";
		final String CLEARING_TASKS = "To_Select_Clear";

		VerifierTasksListener listener = new VerifierTasksListener();		
		String[] sucTaskIds = request.getParameterValues(SUCESS_TASKS);
		if(sucTaskIds!=null)
			for(int i=0;i<sucTaskIds.length;i++)
				listener.addTaskOnSuccess(sucTaskIds[i]);
		String[] failTaskIds = request.getParameterValues(FAIL_TASKS);
		if(failTaskIds!=null)
			for(int i=0;i<failTaskIds.length;i++)
				listener.addTaskOnFail(failTaskIds[i]);	

		String[] clearingTaskIds = request.getParameterValues(CLEARING_TASKS);
		if(clearingTaskIds!=null)
			for(int i=0;i<clearingTaskIds.length;i++)
				listener.addTaskOnClearing(clearingTaskIds[i]);	
		
		boolean updateOk = updateListener(request, listener);
		if(updateOk){
			return listener;
		}else{
			return null;
		}
	}
	
	/**
	 * Copies the aggregation and positive-alert settings from the request to the listener and
	 * resets both failed-execution flags. Throws when a count cannot be parsed. Returns false when
	 * exactly one of interval and time unit is set, for example interval "10" with time unit "" or
	 * "0".
	 */
	public static boolean updateListener(HttpServletRequest request, VerifierTasksListener listener) throws Exception{
		//read values from request
		String failCountForAggTasksStr = request.getParameter("failCountForAggTasks");
		String posAlertIntervalStr = request.getParameter("posAlertInterval");
		String timeUnitStr = request.getParameter("timeUnit");
		
		//parse values from request
		int failCountForAggTasks = -1;
		int posAlertInterval;
		try{
			failCountForAggTasks = (failCountForAggTasksStr!=null 
				&& failCountForAggTasksStr.length()>0)?Integer.parseInt(failCountForAggTasksStr):-1;
			posAlertInterval = -1;
		}catch(Exception e){
			throw new Exception("Failed to parse number of failures");
		}
		try{	
			posAlertInterval = 	(posAlertIntervalStr!=null && 
				posAlertIntervalStr.length()>0)?Integer.parseInt(posAlertIntervalStr):-1;
		}catch(Exception e){
			throw new Exception("Failed to parse number of executions for positive alert");
		}
		// Outside the try blocks, so a non-numeric time unit escapes as NumberFormatException
		// rather than the messages above.
		int timeUnit = (timeUnitStr!=null && 
			timeUnitStr.length()>0 &&
			!timeUnitStr.equals("0"))?Integer.parseInt(timeUnitStr):-1;
		
		// set the values to listener
		listener.setFailCountForAggregationTasks(failCountForAggTasks);
		listener.setPositiveAlertInterval(posAlertInterval);
		listener.setIntervalTimeUnit(timeUnit);
		listener.setFailedToExeFailureTasks(false);
		listener.setFailedToExeSuccessTasks(false);
		
		//validate positive alert settings
		if((listener.getPositiveAlertInterval()!=-1 && listener.getIntervalTimeUnit() == -1) || 
			(listener.getPositiveAlertInterval()==-1 && listener.getIntervalTimeUnit() != -1)){
			return false;
		}
		return true;
	}
	
	/**
	 * Returns null when no trigger type was submitted; parse errors go to a local ErrorModel that
	 * is discarded.
	 */
	public static XpoScheduledOperation getScheduler(HttpServletRequest request){
				
		//read values from request parameters
		ErrorModel errmodel = new ErrorModel();
		   
		  XpoScheduledOperation opSched = null;
			String trigType = request.getParameter("trigTypeMonitorSched");
			opSched =(trigType==null || trigType.length()==0)?
								null:SchedulerHelper.getReportScheduledOperation(request, "MonitorSched", errmodel);
		  return opSched;
	}
	
	public static int getMaxFailTaskExecutions(Verifier verifier){
		// 100 is the default; it is replaced only when the verifier has exactly one listener and
		// that listener is a VerifierTasksListener.
		int result = 100;
		if(verifier!=null){
			List listeners = verifier.getListeners();
			if(listeners!=null && listeners.size() == 1){
				VerifierListener verListener = (VerifierListener)listeners.get(0);
				if(verListener instanceof VerifierTasksListener){
					VerifierTasksListener listener = (VerifierTasksListener)verListener;
					result = listener.getMaxFailTasksExecutions();
				}
			}
		}
		return result;
	}
	
	/**
	 * Suspends active child schedules when activate is false and resumes suspended ones when it is
	 * true. Each child with a schedule is saved again. Children that are missing or fail are
	 * logged and skipped, so one bad id does not stop the rest.
	 */
	public static void setChildVerifersSchedulers(MultiVerifier multi, boolean activate){
		if(multi == null)
			return;
		
		String[] verifierIds = multi.getVerifiersIds();
		if (verifierIds == null )
			return;
		VerifierManager verMgr = SiteManagment.getInstance().getVerifierManager();
		for(int i=0;i<verifierIds.length;i++){
			try{
				Verifier ver = verMgr.getVerfierFromId(verifierIds[i]);
				if(ver == null){
					log.error("Failed to set verifier scheduler for empty monitor with id "+verifierIds[i]);
					continue;
				}
				XpoScheduledOperation schedOp = ver.getSchedOp();
				if(schedOp != null){
					if(activate == false && schedOp.isActive()){
						schedOp.setSuspend();
					}else if(activate == true && schedOp.isSuspended()){
						schedOp.setActive();
					}
					try{
						// Saves the child even when its state did not change, as long as it has a
						// schedule.
						verMgr.addVerifier(ver);
					}catch(Exception e){
						log.error("Failed to update verifier "+ver.getName()+" scheduler");
					}
				}
			}catch(Exception e1){
				log.error("Failed to set verifier scheduler for monitor id "+verifierIds[i]);
			}
		}
	}

	public static String getSearchVerifierUiTemplate(String templateId){
		return UITemplatesManager.getInstance().getUITemplate(templateId);
	}
	
	/**
	 * When monitor tasks run synchronously (the property's default is true) nothing needs storing.
	 * Otherwise the result model is needed when any failure task exports data: a mail task with a
	 * data format other than "NONE", or an exe task with a non-empty export type.
	 */
	public static boolean needToStoreModel(Verifier verifier) {
		if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.tasks.executeSynchronically", true)){
			return false;
		}
		boolean result = false;
		Vector  listeners = verifier.getListeners();
		if(listeners!=null && listeners.size()>0){
			VerifierListener listener = null;
			for(int i=0;i<listeners.size();i++){
				listener = (VerifierListener)listeners.get(i);
				if(listener instanceof VerifierTasksListener){
					List failTaskIds = ((VerifierTasksListener)listener).getFailTasksId();
					if(failTaskIds!=null && failTaskIds.size()>0){
						String failTaskId = null;
						XpoTask failTask = null;
						for(int j=0;j<failTaskIds.size();j++){
							failTaskId = (String)failTaskIds.get(j);
							failTask = verifier.getTask(failTaskId);
							if(failTask!=null){
								if(failTask instanceof MailTask){
									MailTask failMailTask = (MailTask)failTask;
									String dataFormat = failMailTask.getDataFormat();
									if(dataFormat!=null && !dataFormat.equals("NONE")) {
										result = true;
										break;										
									}
								}else if(failTask instanceof ExeTask){
									ExeTask exeTask = (ExeTask)failTask;
									String exportFormat = exeTask.getExportType();
									if(exportFormat!=null && exportFormat.length()>0){
										result = true;
										break;										
									}
								}
							}
						}
						// Stops at the first listener that needs the model; later listeners are
						// not examined.
						if(result == true){
							return result;
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns null when no repository path was recorded or the directory is gone. The stored
	 * result id, when present, picks which entry to load; postSerialize is applied to the wrapper
	 * that is loaded.
	 */
	public static SearchVerifierResultModelWrapper loadModel(SearchVerifierResult verifierResult) {
		SearchVerifierResultModelWrapper wrapper = null;
		String path = verifierResult.getResultModelRepositoryPath();
		if(path != null && path.length() > 0){
			File repositoryDir = new File(path);
			if(repositoryDir.exists()){
				SearchDataRepositoryRequest request = new SearchDataRepositoryRequest("monitor", "obj");
				if(StringUtils.isNotEmpty(verifierResult.getResultId())){
					request.setKey(verifierResult.getResultId());
				}
				SearchDataRepository repository = new SearchDataRepository(repositoryDir);
				wrapper = (SearchVerifierResultModelWrapper)repository.loadData(request);
				if(wrapper != null){
					wrapper.postSerialize();
				}
			}
		}
		return wrapper;
	}
	
	/**
	 * Each call writes to a new directory named by the current millisecond under
	 * results/repository, so earlier snapshots stay until removeOldStoredModels deletes them.
	 */
	public static void storeModel(SearchVerifier verifier, SearchVerifierResult verifierResult) {
		SearchResultDataModel resultModel = verifier.resultModel;
		if(resultModel != null){
			String path = VerifierManager.VERIFIERS_TEMP_DIR + verifier.getId() + "/results/repository/" + System.currentTimeMillis();
			File repositoryDir = new File(path);
			// A mkdirs failure is only logged; the store is still attempted and fails inside the
			// try if the directory is missing.
			if(!repositoryDir.mkdirs()){
				log.error("Failed to create search monitor result repository dir "+repositoryDir.getAbsolutePath());
			}
			try {
				// getMetaData is called on the live model before it is cloned.
				resultModel.getMetaData();
				SearchDataRepository repository = new SearchDataRepository(repositoryDir);
				SearchVerifierResultModelWrapper wrapper = new SearchVerifierResultModelWrapper();
				// A clone is stored, so the live result model is not changed by preSerialize or
				// dispose.
				wrapper.setResultModel((SearchResultDataModel)resultModel.clone());
				wrapper.preSerialize();
				SearchDataRepositoryRequest request = new SearchDataRepositoryRequest("monitor", "obj");
				request.setData(wrapper);
				// The path is recorded on the result only when the store succeeds, so loadModel
				// never points at a failed write.
				if(repository.storeData(request)){
					verifierResult.setResultModelRepositoryPath(path);
				}
				wrapper.dispose();
			}catch (Exception e) {
				log.error("Failed to clone result model of search monitor "+verifier.getName(), e);
			}
		}
	}

	/**
	 * When the configured results root lies outside the temp verifiers dir, the path is
	 * <root><monitorId>/results/<dateFolder>/repository/ with a trailing slash. Otherwise it is
	 * built under the temp dir with no trailing slash. For example, monitor "m1" and folder "D"
	 * end in m1/results/D/repository.
	 */
	public static String getAlertRepositoryDataPath(String monitorId, String dateFolder) {
		String path = VerifierManager.getInstance().getMonitorsResultsRootPath();
		if(path != null && !path.startsWith(VerifierManager.VERIFIERS_TEMP_DIR)){
			path += monitorId + "/results/" + dateFolder + "/repository/";
		}else{
			path = VerifierManager.VERIFIERS_TEMP_DIR + monitorId + "/results/" + dateFolder + "/repository";
		}
		return path;
	}
	
	/**
	 * Keys have the form "<dateFolder>;<prefix>" as built by storeAlertsModel; only the part
	 * before the first ";" is used, and keys with fewer than two parts give null.
	 */
	public static String getAlertRepositoryDataPathByKey(String monitorId, String key) {
		if(key == null || key.length() == 0){
			return null;
		}
		String[] keys = key.split(";");
		if(keys == null || keys.length < 2){
			return null;
		}
		return getAlertRepositoryDataPath(monitorId, keys[0]);
	}
	
	/**
	 * Here the whole key is used as the date folder, unlike getAlertRepositoryDataPathByKey;
	 * getResultModelWrapperForResultId passes a bare yyyy-MM string.
	 */
	public static SearchDataRepository getAlertRepositoryDataByKey(String monitorId, String key) {
		if(StringUtil.isEmpty(key)){
			return null;
		}
		String path = getAlertRepositoryDataPath(monitorId, key);
		if(path != null && path.length() > 0){
			return new SearchDataRepository(new File(path));
		}
		return null;
	}
	
	
	/**
	 * Copies the monitor's working repository files into a month folder for the result's end time,
	 * with a per-call timestamp prefix. It then stores a serialized clone of the result model
	 * under the result's id string, and records the key, path and id on the result.
	 */
	public static void storeAlertsModel(SearchVerifier verifier, SearchVerifierResult verifierResult) {
		SearchResultDataModel resultModel = verifier.resultModel;
		if (resultModel != null) {
			String monitorRepositoryPath = VerifierManager.VERIFIERS_TEMP_DIR +
					verifier.getId() + "/repository";
			File monitorRespitoryPath = new File(monitorRepositoryPath);
			if (!monitorRespitoryPath.exists()) {
				if (!monitorRespitoryPath.mkdirs()) {
					// Without the monitor's working repository there is nothing to copy, so
					// nothing is stored and the result gets no key.
					return;
				}
			}
			String date = getDateForRepository(new Date(verifierResult.getEndTime()));

			String path = getAlertRepositoryDataPath(verifier.getId(), date);
			// The millisecond prefix keeps file copies from different results in the same month
			// folder apart, and it forms the second part of the stored key.
			String prefix = String.valueOf(System.currentTimeMillis()) + "_";

			File repositoryDir = new File(path);
			if (!repositoryDir.exists()) {
				boolean mkdirSucceeded = repositoryDir.mkdirs();
				// A failed mkdirs is only logged; the copies below then fail and are caught by the
				// general handler.
				if(!mkdirSucceeded){

					log.error("Failed to create search monitor result repository dir "+repositoryDir.getAbsolutePath());

				}
			}
			try {
				// we will copy all the data structure from the result
				File [] dirs = monitorRespitoryPath.listFiles();
				if(dirs != null){
					// Only files one level down are copied: each subdirectory of the monitor
					// repository becomes a same-named subdirectory here, and each file inside it
					// is copied with the prefix added to its name.
					for (File dir:dirs) {
						File d = new File(repositoryDir, dir.getName());
						if (!d.exists()) {
							d.mkdir();
						}

						File [] files = dir.listFiles();
						if(files != null){
							for (File file: files) {
								FileUtil.copy(file, new File(d, prefix+file.getName()), true);
							}
						}
					}
					
					// For example, date folder "D" and prefix "P_" give key "D;P_", which
					// getAlertRepositoryDataPathByKey splits back into the folder.
					String key = date + ";" + prefix;
					verifierResult.setResultModelDataRepositoryKey(key);

					/* save the serialized model */
					SearchVerifierResultModelWrapper wrapper = new SearchVerifierResultModelWrapper();
					wrapper.setResultModel((SearchResultDataModel)resultModel.clone());
					wrapper.preSerialize();
					ResultIdWrapper resultIdWrapper=new ResultIdWrapper(verifierResult);
					wrapper.setResultIdWrapper(resultIdWrapper);
					SearchDataRepositoryRequest request = new SearchDataRepositoryRequest("monitor", "obj");
					request.setData(wrapper);
					String resultWrapperId = resultIdWrapper.toString();
					request.setKey(resultWrapperId);
					SearchDataRepository repository = new SearchDataRepository(repositoryDir);
					// The result gets its path and id only when the store succeeds, so
					// getResultModelWrapperForResultId can later locate it from the id alone.
					if(repository.storeData(request)){
						verifierResult.setResultModelRepositoryPath(path);
						verifierResult.setResultId(resultWrapperId);
						if(log.isDebugEnabled()) {
							log.debug("VerierHelper: the result id  = "+resultWrapperId +"  ,was persisted successfully to the path "+ path);
						}
					}
					wrapper.dispose();
					}
				} catch (Exception e) {
					log.error("Failed to clone result model of search monitor "+verifier.getName(), e);
				}
			}
	}
	
	//we need to remove the monitor results of non existing monitors
	//we want to take all the latest file modified in the verifiers folder. and we want to compare the latest modified date with the 
	//time back with relevant days we want. 
	//if the latest modified date is smaller than the time that we wnat to compare we need to delete the folder.
	public static void runMonitorMaintenance(ZalmerioMaintenanceRequest zalmerioMaintenanceRequest) {
		// Each retention setting is optional: -1 skips that kind of cleanup. Result files live
		// under <monitor>/results/<month>/repository/monitor and their emptied month folders are
		// removed; log files sit directly in each folder under <monitor>/log.
		if (zalmerioMaintenanceRequest.getKeepMonitorResultsInDays() != -1) {
			runMonitorMaintenance(zalmerioMaintenanceRequest.getKeepMonitorResultsInDays(),"results","repository/monitor",true);
		}
		if (zalmerioMaintenanceRequest.getKeepMonitorLogsInDays() != -1) {
			runMonitorMaintenance(zalmerioMaintenanceRequest.getKeepMonitorLogsInDays(),"log",null,false);
		}
		
		if(zalmerioMaintenanceRequest.getClearMonitorFileInDays() != -1) {
			runNonExistingMonitorMaintenance(zalmerioMaintenanceRequest.getClearMonitorFileInDays(), VerifierManager.getInstance().getMonitorsResultsRootPath());
		}
	}
	
	/**
	 * Deletes top-level folders under the given root whose names match no known verifier id and
	 * whose newest file, searched recursively, is older than the cutoff. For example, with 30
	 * days, a folder last touched 31 days ago is removed.
	 */
	public static void runNonExistingMonitorMaintenance(long timeToKeepDataInDays, String platformMonitors) {
		File platformMonitorsFile = new File(platformMonitors);
		if (platformMonitorsFile.exists()) {
			try {
				Verifier[] verifiers = VerifierManager.getInstance().getAllVerifiers();
				Set<String> verifierIds = new HashSet<>();
				for (Verifier verifier:verifiers) {
					verifierIds.add(verifier.getId());
				}

				File[] dirs = platformMonitorsFile.listFiles();
				if (dirs != null && dirs.length > 0) {
					Instant oldestDateToSave = Instant.now().minus(timeToKeepDataInDays, ChronoUnit.DAYS);
					long timeInTimeStamp = oldestDateToSave.toEpochMilli(); 

					for (File dir:dirs) {
						deleteNonExistingMonitorFolders(dir, timeInTimeStamp, verifierIds);
					}
				}
			}catch(IOException e){
				log.error("failed to run exist monitor ", e);
			}
		}
	}

	/**
	 * Folders named after an existing verifier are never deleted here, however old they are.
	 */
	public static void deleteNonExistingMonitorFolders(File baseDir, long timeInTimeStamp,  Set<String> verifierIds) {
		try {
			String nameOfFolder = baseDir.getName();
			if (!verifierIds.contains(nameOfFolder)) {
				long recentDate = getLatestFileTimeStamp(baseDir, baseDir.lastModified());
				if (recentDate < timeInTimeStamp) {
					FileUtil.deleteFile(baseDir);
				}
			}
		} catch (IOException e) {
			log.error("failed to remove the old verifier " + baseDir.getName(), e);
		}
	}

	/**
	 * Depth-first maximum of lastModified over the whole tree, starting from the given value; for
	 * a plain file listFiles returns null, so the recursion stops there.
	 */
	public static long getLatestFileTimeStamp(File file, long recentDate){
		File[] list = file.listFiles();

		if(list != null) {
			for (File f : list) 
			{
				//if the current file's last modified time is more recent update the result
				recentDate = Math.max(f.lastModified(), recentDate);
				recentDate = getLatestFileTimeStamp(f, recentDate);

				//if the current file is a folder,get the most recent modification of those contained inside
			}
		}
		return recentDate;
	}

	/**
	 * Applies runSingleRepositoryMaintenance to every entry directly under the monitors results
	 * root.
	 */
	public static void runMonitorMaintenance(long timeToKeepDataInDays, String path, String subDirectory, Boolean deleteParentFolder) {
		String platformMonitors = VerifierManager.getInstance().getMonitorsResultsRootPath();
		File platformMonitorsFile = new File(platformMonitors); 
		if (platformMonitorsFile.exists()) {
			File[] dirs = platformMonitorsFile.listFiles();
			if (dirs != null && dirs.length > 0) {
				for (File dir:dirs) {
					runSingleRepositoryMaintenance(dir, timeToKeepDataInDays,path,subDirectory,deleteParentFolder);
				}
			}
		}
	}

	/**
	 * Under <baseDir>/<path>, each dated subfolder (or its subDirectory when one is given) loses
	 * its plain files older than the cutoff; subdirectories are left in place.
	 */
	private static void runSingleRepositoryMaintenance(File baseDir, long timeToKeepDataInDays,String path, String subDirectory, Boolean deleteParentFolder) {
		File monitorRepositoryPath = new File(baseDir,path);
		if (monitorRepositoryPath.exists()) {

			Instant oldestDateToSave = Instant.now().minus(timeToKeepDataInDays, ChronoUnit.DAYS);
			File []monthsFolders = monitorRepositoryPath.listFiles();
			if (monthsFolders == null || monthsFolders.length == 0) {
				return;
			}

			File resultsOfSingleMonth = null;
			for (int i = 0; i < monthsFolders.length; i++) {
				try {
					if (!monthsFolders[i].isDirectory()) {
						continue;
					}
					if(subDirectory!=null) {
						resultsOfSingleMonth = new File(monthsFolders[i],subDirectory);
					}else {
						resultsOfSingleMonth = monthsFolders[i];
					}
					if (!resultsOfSingleMonth.exists()) {
						continue;
					}
					// A file counts as old only when the cutoff instant is after its modification
					// time, so a file modified exactly at the cutoff is kept.
					File []filesToDelete = resultsOfSingleMonth.listFiles(
							file -> file.isFile() && 
							file.lastModified() != -1 && 
							oldestDateToSave.isAfter(Instant.ofEpochMilli(file.lastModified())));


					if (filesToDelete != null) {
						for (int j = 0; j < filesToDelete.length; j++) {
							if (!filesToDelete[j].delete()) {
								log.error("failed to remove verifier specific file " + filesToDelete[j].getName());
							}
						}
						if(deleteParentFolder) {
							//delete the folder of the month if it is empty
							//made for the results of the monitors. 
							File []files = resultsOfSingleMonth.listFiles();
							String currentMonthFolderName = getDateForRepository(new Date());
							// The whole month folder is deleted recursively, including anything
							// outside subDirectory, once its scanned folder is empty, unless it is
							// the current month's folder, which may still receive new results.
							if (files!=null && files.length == 0 &&   !monthsFolders[i].getName().equals(currentMonthFolderName)) {
								try {
									FileUtils.deleteDirectory(monthsFolders[i]);
								}catch (IOException io){
									log.error("failed to remove folder of a month " + monthsFolders[i].getName(), io);
								}
							}
						}
					}
				} catch (Exception e) {
					// A failure in one month folder is logged and the loop moves on to the next.
					log.error("failed to remove verifier old results  " + monthsFolders[i].getName(), e);
				}
			}
		}
	}


	/**
	 * Formats a date as its yyyy-MM month in the default time zone; this string names the month
	 * folders used by storing, loading and maintenance.
	 */
	public static String getDateForRepository(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		return sdf.format(date);
	}
	/**
	 * The result id holds the monitor id and end time, so the month folder and repository can be
	 * found from the id alone. The full id is then the load key, and only a
	 * SearchVerifierResultModelWrapper is returned; anything else gives null.
	 */
	public static SearchVerifierResultModelWrapper getResultModelWrapperForResultId(String resultId) {
		if(log.isDebugEnabled()) {
			log.debug("VerierHelper: the result id  = "+resultId +" was requested to load ");
		}
		
		if(StringUtil.isNotEmpty(resultId)) {
			ResultIdWrapper parsedResultIdWrapper = new ResultIdWrapper(resultId);
			long endTimeFromResultId = parsedResultIdWrapper.getEndTime();
			// An id with no usable end time but a monitor id cannot give a month folder, so it is
			// treated as not found.
			if(endTimeFromResultId <= 0 && parsedResultIdWrapper.getMonitorId()!=null) return null;
			String dateAsStr = getDateForRepository(new Date(endTimeFromResultId));
		
			// both the date and the id are actually the folder in the repository file.
			SearchDataRepository rep = getAlertRepositoryDataByKey(parsedResultIdWrapper.getMonitorId(), dateAsStr);
			if (rep != null) {
				SearchDataRepositoryRequest searchDataRepositoryRequest = new SearchDataRepositoryRequest("monitor","obj");
				searchDataRepositoryRequest.setKey(resultId);
				Serializable ser = rep.loadData(searchDataRepositoryRequest);
				if (ser instanceof SearchVerifierResultModelWrapper) {
					if(log.isDebugEnabled()) {
						log.debug("VerierHelper: the result id  = "+resultId +" was found ");
					}
					SearchVerifierResultModelWrapper searchVerifierResultModelWrapper = (SearchVerifierResultModelWrapper) ser;
					searchVerifierResultModelWrapper.postSerialize();
					return searchVerifierResultModelWrapper;
				}
			}
		}
		if(log.isDebugEnabled()) {
			log.debug("VerierHelper: the result id  = "+resultId +" was not found failed to load , or was of the wrong type");
		}
		
		return null;
	}

	/**
	 * Order matters: environment variables are replaced first, then a saved-search name is swapped
	 * for its term, and data sources are added last, so each step sees the previous step's output.
	 */
	public static String getFullQueryForMonitor(SearchVerifier ver) {
		SearchVerifier searchVerifier = ver;
		String searchQuery = searchVerifier.getSearchQuery();
		searchQuery = ZalmerioUtil.replaceWithEnvVariables(searchQuery, true);
		searchQuery = SearchViewHelper.getSavedSearchSearchTerm(searchQuery,searchVerifier.getUserContext());
		searchQuery = searchVerifier.updateSearchQueryWithDataSources(searchQuery);
		return searchQuery;
	}

	/**
	 * Removes stored model snapshots written by storeModel once their directory is older than
	 * monitor.search.repository.timeToKeep. The default is 10*60*1000 = 600000 ms, which is ten
	 * minutes; a negative value disables the cleanup.
	 */
	public static void removeOldStoredModels(SearchVerifier verifier) {
		String path = VerifierManager.VERIFIERS_TEMP_DIR + verifier.getId() + "/results/repository";
		File repositoryDir = new File(path);
		if(!repositoryDir.exists()){
			return;
		}
		long TIME_TO_KEEP = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("monitor.search.repository.timeToKeep", 10*60*1000);
		if(TIME_TO_KEEP > -1){
			// Only directories are considered, which matches the one directory per store that
			// storeModel creates.
			File[] dirs = repositoryDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File arg0) {
					return arg0.isDirectory();
				}
			});
			if(dirs != null){
				for(int i=0;i<dirs.length;i++){
					long lastModified = dirs[i].lastModified();
					// The age is measured from the directory's own modification time, not from the
					// files inside it.
					if(System.currentTimeMillis()-lastModified > TIME_TO_KEEP){
						try {
							FileUtil.deleteFile(dirs[i], true, null, true);
						}catch(Exception e){
							log.error("Failed to delete old result model repository of search monitor "+verifier.getName()+" from "+dirs[i].getAbsolutePath(), e);
						}
					}
				}
			}
		}
	}
}
