/*
 * Copies a tree of data-store logs into new local logs placed under a chosen target folder, with
 * the work coordinated through one shared instance. createCreateLocalXpoLogsRequest first turns
 * request parameters into a request object: it resolves the source and target folders, narrows the
 * candidate log ids by a search query and by the source folder's contents, and reads an optional
 * date range, a name pattern and a collection policy. It collects error messages, or a preview
 * message, and keeps the request as the current one. run then walks the source folder recursively
 * through createLocalXpoLogs, building one new log per selected member with createLocalZalmeRio
 * and mirroring subfolders only when they end up holding logs. New ids are recorded in a status
 * object that callers can poll. Both request and status are plain fields on the shared instance,
 * so a request must be set before run is called.
 */
package zalmerio.eye.admin.util;

import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.builders.DataStoreLogBuilder;
import zalmerio.eye.admin.builders.WinEventLogBuilder;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class CreateLocalXpoLogsRunner implements Runnable {

	private static Logger log = Logger.getLogger(CreateLocalXpoLogsRunner.class);

	/**
	 * Lazily created shared instance, returned by getInstance; all callers share its request and
	 * status.
	 */
	private static CreateLocalXpoLogsRunner current = null;

	/**
	 * Request that run acts on; set by createCreateLocalXpoLogsRequest or setCurrentRequest and
	 * read during the whole recursive copy.
	 */
	private CreateLocalXpoLogsRequest currentRequest = null;
	/**
	 * Null until the first run, which replaces it with a fresh object each time, so ids from a
	 * previous run are dropped.
	 */
	private CreateLocalXpoLogsStatus currentStatus = null;
	
	private CreateLocalXpoLogsRunner() {

	}

	/**
	 * The method itself is synchronized, so the inner check runs under the class lock and only the
	 * first call constructs the instance.
	 */
	public static synchronized CreateLocalXpoLogsRunner getInstance() {
		if (current == null) {
			synchronized (CreateLocalXpoLogsRunner.class) {
				if (current == null) {
					current = new CreateLocalXpoLogsRunner();
				}
			}
		}
		return current;
	}

	public CreateLocalXpoLogsStatus getCurrentStatus() {
		return currentStatus;
	}

	public void setCurrentRequest(CreateLocalXpoLogsRequest currentRequest) {
		this.currentRequest = currentRequest;
	}
	
	public CreateLocalXpoLogsRequest getCurrentRequest() {
		return currentRequest;
	}

	/**
	 * False before any run has started, because the status is still null then.
	 */
	public boolean isRunning() {
		return (currentStatus != null && currentStatus.isRunning());
	}
	
	/**
	 * Never throws for bad input: each problem is added as an error message and parsing carries
	 * on, so one call can report several problems at once. actionType must be non-null, and only
	 * "preview" produces a summary message.
	 */
	public CreateLocalXpoLogsRequest createCreateLocalXpoLogsRequest(UserContext userContext, HttpServletRequest request, String actionType) {
		CreateLocalXpoLogsRequest createLocalXpoLogsRequest = new CreateLocalXpoLogsRequest();
		
		SiteManagment mgmt = SiteManagment.getInstance();
		Module sourceModule = null;
		String sourceModuleId = request.getParameter("sourceModuleId");
		if (sourceModuleId != null) {
			sourceModuleId = sourceModuleId.trim();
			createLocalXpoLogsRequest.setSourceModuleId(sourceModuleId);
			try {
				sourceModule = mgmt.getModuleFromId(sourceModuleId);
				createLocalXpoLogsRequest.setSourceModule(sourceModule);
			} catch (IOException ioe) {
				log.error("Failed to fetch source module " + sourceModuleId, ioe);
			}
		}
		// Covers both a missing parameter and a failed lookup; for a missing parameter the message
		// ends in "null".
		if (sourceModule == null) {
			createLocalXpoLogsRequest.addErrorMessage("Failed to fetch source folder " + sourceModuleId);
		}
		
		int numberOfLogsToCreate = 0;

		// An empty query means every log, written as "log.*", but the stored query stays null so
		// the request records that the user gave none.
		boolean hasSourceQuery = true;
		String sourceQuery = request.getParameter("sourceQuery");
		if (sourceQuery == null || sourceQuery.trim().length() == 0) {
			sourceQuery = "log.*";
			hasSourceQuery = false;
		}
		// After the default above, this condition holds for every input.
		if (sourceQuery != null && sourceQuery.trim().length() > 0) {
			sourceQuery = sourceQuery.trim();
			if (hasSourceQuery) {
				createLocalXpoLogsRequest.setSourceQuery(sourceQuery);
			} else {
				createLocalXpoLogsRequest.setSourceQuery(null);
			}
			String modifiedSourceQuery = sourceQuery;
			String sourceQueryFolders = "";
			// For any folder other than the root, the query is scoped by the folder's path. If
			// getPathToRoot returned "a in folder.b", the text parsed below would be "* in
			// folder.a in folder.b in log.*".
			if (sourceModule != null && !sourceModuleId.equals("rootModule")) {
				sourceQueryFolders = ModuleMembersUtil.getPathToRoot(sourceModuleId, " in folder.");
				if (sourceQueryFolders != null && sourceQueryFolders.length() > 0) {
					sourceQueryFolders = "folder." + sourceQueryFolders;
				}
				modifiedSourceQuery = sourceQueryFolders + " in " + modifiedSourceQuery;
			}
			SearchQueryParseResponse parseResponse = SearchUtil.getSearchQueryParseResponse(userContext, "* in " + modifiedSourceQuery);
			if (parseResponse == null) {
				createLocalXpoLogsRequest.addErrorMessage("Failed to create Source Logs list");
			} else if (parseResponse.getErrorMessage() != null && parseResponse.getErrorMessage().length() > 0) {
				createLocalXpoLogsRequest.addErrorMessage("Failed to create Source Logs list");
			} else {
				// The keys of the parsed sources-to-queries map are taken as the candidate log
				// ids.
				HashMap<String, String> sourcesToQueries = parseResponse.getSourcesToQueries();
				if (sourcesToQueries == null || sourcesToQueries.size() == 0) {
					createLocalXpoLogsRequest.addErrorMessage("Failed to create Source Logs list");
				} else {
					HashSet<String> logsIds = new HashSet<>();
					logsIds.addAll(sourcesToQueries.keySet());
					// The candidate ids are intersected with every log below the source folder.
					// For example, a query matching {L1,L2,L3} and a folder holding {L2,L3,L4}
					// leave {L2,L3}, and the count is 2.
					HashSet sourceModuleLogs = (sourceModule == null ? null : sourceModule.getAllChildren(userContext, true));
					if (sourceModuleLogs != null) {
						logsIds.retainAll(sourceModuleLogs);
					}
					createLocalXpoLogsRequest.setLogsIds(logsIds);
					numberOfLogsToCreate = logsIds.size();
				}
			}
		}

		DateFilter dateFilter = null;
		try {
			// A date range is optional. A parse failure becomes an error message, but
			// addErrorMessage drops it when the exception message is null or blank.
			dateFilter = DateUtil.createDateRangeDateFilter(request, "createLocalXpoLogs");
			if (dateFilter != null) {
				createLocalXpoLogsRequest.setDateFilter(dateFilter);
			}
		} catch (Exception dateFilterException) {
			createLocalXpoLogsRequest.addErrorMessage(dateFilterException.getMessage());
		}
		
		Module targetModule = null;
		String targetModuleId = request.getParameter("targetModuleId");
		if (targetModuleId != null) {
			targetModuleId = targetModuleId.trim();
			createLocalXpoLogsRequest.setTargetModuleId(targetModuleId);
			try {
				targetModule = mgmt.getModuleFromId(targetModuleId);
				createLocalXpoLogsRequest.setTargetModule(targetModule);
				Module targetModuleParent = null;
				// Failing to find the parent is only logged and adds no error, so the request can
				// still be valid without a parent folder.
				try {
					targetModuleParent = mgmt.getParentModule(targetModuleId);
					if (targetModuleParent != null) {
						createLocalXpoLogsRequest.setTargetModuleParent(targetModuleParent);
					}
				} catch (IOException ioe) {
					log.error("Failed to fetch parent folder of folder " + targetModuleId, ioe);
				}
			} catch (IOException ioe) {
				log.error("Failed to fetch target module " + targetModuleId, ioe);
			}
		}
		if (targetModule == null) {
			createLocalXpoLogsRequest.addErrorMessage("Failed to fetch target folder " + targetModuleId);
		}

		String targetNamePattern = request.getParameter("targetNamePattern");
		if (targetNamePattern != null && targetNamePattern.trim().length() > 0) {
			// Lowercasing also makes a placeholder typed as "[Name]" or "[NAME]" match the
			// "[name]" token replaced later. Note that the surrounding literal text is lowercased
			// as well: "Copy [Name]" applied to folder "Web" yields "copy Web".
			targetNamePattern = targetNamePattern.trim().toLowerCase();
			createLocalXpoLogsRequest.setTargetNamePattern(targetNamePattern);
		}
		
		String logCollectionPolicyId = request.getParameter("logCollectionPolicyId");
		LogCollectionPolicy collectionPolicy = null;
		// The value "none" counts as no policy selected, the same as a blank value.
		if (logCollectionPolicyId == null || logCollectionPolicyId.trim().length() == 0 || logCollectionPolicyId.equals("none")) {
			createLocalXpoLogsRequest.addErrorMessage("Failed to find collection policy " + logCollectionPolicyId);
		} else {
			collectionPolicy = LogCollectionSystemManager.getInstance().getLogCollectionPolicy(logCollectionPolicyId);
			if (collectionPolicy == null) {
				createLocalXpoLogsRequest.addErrorMessage("Failed to find collection policy " + logCollectionPolicyId);
			} else {
				createLocalXpoLogsRequest.setLogCollectionPolicyId(logCollectionPolicyId);
				createLocalXpoLogsRequest.setCollectionPolicy(collectionPolicy);
			}
		}

		// Reaching this point without errors guarantees that targetModule and collectionPolicy are
		// non-null, since a null value for either would have added an error above.
		if (!createLocalXpoLogsRequest.hasErrorMessages()) {
			if (actionType.equals("preview")) {
				String message = "Please review the following before continuing:<br>";
				message += "<ul>";
				// Singular and plural follow the count: 1 gives "1 Local ZalmeRio log", while 3
				// gives "3 Local ZalmeRio logs".
				message += "<li>" + numberOfLogsToCreate + " Local ZalmeRio " + (numberOfLogsToCreate == 1 ? "log" : "logs") + " will be created under the " + targetModule.getName() + " folder</li>";
				message += "<li>The logs will be attached to the " + collectionPolicy.getName() + " collection policy</li>";
				if (dateFilter != null) {
					message += "<li>The selected time range is " + DateUtil.getDateRangeDateFilterDescription(dateFilter) + "</li>";
				}
				message += "</ul>";
				createLocalXpoLogsRequest.setMessage(message);
			}
		}

		// The request is stored even when it holds errors, so callers must check hasErrorMessages
		// before starting run.
		currentRequest = createLocalXpoLogsRequest;
		return createLocalXpoLogsRequest;
	}
	
	@Override
	public void run() {
		// Returns at once when no request is set or the previous run still reports running.
		if (currentRequest == null || (currentStatus != null && currentStatus.isRunning())) {
			return;
		}

		currentStatus = new CreateLocalXpoLogsStatus();
		currentStatus.setRunning(true);
		try {
			// The top-level call passes true as the lock flag; nested calls for subfolders pass
			// false.
			createLocalXpoLogs(currentRequest.getSourceModule(), currentRequest.getTargetModule(), currentRequest.getTargetModuleParent(), currentRequest.getLogsIds(), SiteManagment.getInstance(), true);
			// Each new log's manager is reset only after the whole tree has been saved.
			List<String> logsIds = currentStatus.getNewLogsIds();
			if (logsIds != null && logsIds.size() > 0) {
				LogsManager logsManager = LogsManager.getInstance();
				for (int i = 0; i < logsIds.size(); i++) {
					String newLogId = logsIds.get(i);
					LogManager newLogManager = logsManager.getLogManager(newLogId);
					if (newLogManager != null) {
						newLogManager.reset();
					}
				}
			}
		} finally {
			currentStatus.setFinished(true);
			currentStatus.setRunning(false);
		}
	}

	/**
	 * Returns true when at least one log was created anywhere below the source folder. A target
	 * subfolder is attached to its parent only in that case, so branches with no selected logs
	 * leave no empty folders. A null logsIds selects every log member. Errors for a single log are
	 * logged and that log is skipped.
	 */
	protected boolean createLocalXpoLogs(Module sourceModule, Module targetModule, Module targetModuleParent, HashSet<String> logsIds, SiteManagment mgmt, boolean lock) {
		if (sourceModule == null || targetModule == null) {
			return false;
		}
		boolean hasLogs = false;
		SiteAdministrator admin = SiteManagment.getAdminInstance();
		String targetModuleId = targetModule.getId();
		// A folder built below with new Module() may have no id yet, so one is assigned before its
		// children are saved into it.
		if (targetModuleId == null || targetModuleId.length() == 0) {
			targetModuleId = admin.updateModuleId(targetModule);
		}
		List<ModuleMember> children = sourceModule.getModuleMembers();
		if (children != null) {
			ModuleMember mm = null;
			for (int i = 0; i < children.size(); i++) {
				mm = children.get(i);
				if (mm.getType().equals("Module")) {
					Module sourceChildModule = null;
					// On a failed lookup the child stays null, and the recursive call below
					// returns false at once, so that branch is skipped.
					try {
						sourceChildModule = mgmt.getModuleFromId(mm.getId());
					} catch (IOException ioe) {
						log.error("Failed to get module from id " + mm.getId(), ioe);
					}
					Module targetChildModule = new Module();
					String targetChildModuleName = mm.getName();
					String targetNamePattern = currentRequest.getTargetNamePattern();
					if (targetNamePattern != null && targetNamePattern.length() > 0) {
						targetChildModuleName = ZalmerioUtil.replaceAll(targetNamePattern, "[name]", targetChildModuleName);
					}
					targetChildModule.setName(targetChildModuleName);
					// The current target folder is passed as the parent, so the child folder is
					// saved with updateModule under it before being attached here.
					boolean targetHasLogs = createLocalXpoLogs(sourceChildModule, targetChildModule, targetModule, logsIds, mgmt, false);
					if (targetHasLogs) {
						targetModule.addMember(targetChildModule);
						hasLogs = true;
					}
				} else if (mm.getType().equals("Log")) {
					if (logsIds == null || logsIds.contains(mm.getId())) {
						LogBrowsingManager localLog = null;
						try {
							localLog = createLocalZalmeRio(mm, mgmt);
							if (localLog != null) {
								ModuleMember localLogMember = null;
								try {
									// Order matters here: the member supplies the storage id used
									// to save the log, and the log is attached and its id recorded
									// only after the save succeeds. A throw skips all three of
									// those steps.
									localLogMember = admin.createModuleMember(localLog);
									String storageId = (localLogMember != null ? localLogMember.getStorageId() : null);
									admin.saveLogBrowsingManager(localLog, storageId);
									targetModule.addMember(localLogMember);
									hasLogs = true;
									currentStatus.addNewLogsId(localLog.getId());
								} catch (Exception localLogMemberException) {
									log.error("Failed to create module member from log " + localLog.getId());
								}
							}
						} catch (Exception cle) {
							log.error("Failed to create local zalmerio log from " + mm.getName() + " (" + mm.getId() + ")", cle);

						}
					}
				}
			}
		}
		// The folder is saved only when something was created in it; the lock flag is passed twice
		// to updateModule.
		if (hasLogs) {
			try {
				admin.updateModule(targetModule, targetModuleParent, currentRequest.getUserContext(), lock, lock, false);
			} catch (Exception ue) {
				log.error("Failed to update module " + targetModule.getName() + " (" + targetModule.getId() + ")", ue);
			}
		}
		return hasLogs;
	}	

	/**
	 * Loads the source log offline, then copies its record pattern, name, description, time zone,
	 * charset, line reader config and linked application metadata into a data-store builder.
	 * Returns null when the source cannot be loaded. A builder error is thrown to the caller,
	 * which logs it and skips that log.
	 */
	protected LogBrowsingManager createLocalZalmeRio(ModuleMember mm, SiteManagment mgmt) throws Exception {
		LogBrowsingManager localLbm = null;
		String dataStoreLogId = mm.getId();
		DataStoreLogBuilder builder = (DataStoreLogBuilder) LogBrowserBuilderFactory.getLogBroserBuilderByType("DataStoreLog");
		LogBrowsingManager dataStoreLbm = null;
		String logdatapat = null;
		if (dataStoreLogId != null && dataStoreLogId.length() > 0) {
			LbmRequest lbmRequest = LogsManager.getInstance().getLoadOfflineLbmRequest();
			lbmRequest.setLbmId(dataStoreLogId);
			dataStoreLbm = mgmt.getLogBrowserManager(dataStoreLogId, lbmRequest);
			if (dataStoreLbm == null) {
				return null;
			}
			logdatapat = LogAdminHelper.getZalmerioPattern(dataStoreLbm);
			LogInfo logInfo = LogsManager.getInstance().getLogInfo(dataStoreLogId);
			String dataStoreLogType = (logInfo != null ? logInfo.getLbmType() : null);
			// Event-viewer sources use the builder's default event pattern in place of the one
			// read from the source.
			if (dataStoreLogType != null && dataStoreLogType.equals("EVENT_VIEWER_TYPE")) {
				logdatapat = WinEventLogBuilder.createDefaultPattern();
			}
			HashSet applicationsIds = mgmt.getMetaDataMgr().getMetaDatasByXplgObject("Log", dataStoreLogId);
			String logName = dataStoreLbm.getName();
			String logDesc = dataStoreLbm.getDescription();
			// Falls back to "defaultLogCollectionPolicy" when there is no request or the request
			// has no policy id.
			String logCollectionPolicyId = (currentRequest != null ? currentRequest.getLogCollectionPolicyId() : "defaultLogCollectionPolicy");
			if (logCollectionPolicyId == null) {
				logCollectionPolicyId = "defaultLogCollectionPolicy";
			}
			DateFilter dateFilter = (currentRequest != null ? currentRequest.getDateFilter() : null);
			TimeZone timeZone = dataStoreLbm.getTimeZone();
			// A source without a time zone gets the JVM default zone id.
			String timeZoneId = (timeZone != null ? timeZone.getID() : TimeZone.getDefault().getID());
			String charSet = dataStoreLbm.getCharset();
				
			builder.setDataStoreLogId(dataStoreLogId);
			builder.setApplicationsIds(applicationsIds);
			// The same "[name]" substitution used for folders is applied here to the log name.
			String targetNamePattern = currentRequest.getTargetNamePattern();
			if (targetNamePattern != null && targetNamePattern.length() > 0) {
				logName = ZalmerioUtil.replaceAll(targetNamePattern, "[name]", logName);
			}
			builder.setName(logName);
			builder.setRecordPattern(logdatapat);
			builder.setLogDescription(logDesc);
			builder.setLogCollectionPolicyId(logCollectionPolicyId);
			builder.setDataDateFilter(dateFilter);
			builder.setLineReaderConfig(LogAdminHelper.getLineReaderConfig(dataStoreLbm));
			builder.setTimeZoneId(timeZoneId);
			builder.setCharset(charSet);
			try {
				builder.updateBuilder();
			} catch (Exception e) {
				throw e;
			}
		}
		localLbm = builder.getLogBrowserManager();
		return localLbm;
	}
	
	/**
	 * Clears the flags and the message but keeps the new ids and the current request; afterwards
	 * isRunning returns false.
	 */
	public void dispose() {
		if (currentStatus != null) {
			currentStatus.setRunning(false);
			currentStatus.setFinished(false);
			currentStatus.setMessage(null);
		}
	}
		
	/**
	 * Holds the raw parameters, the objects resolved from them and any error or preview messages
	 * for one copy operation; errorMessages is created on the first added error.
	 */
	public static class CreateLocalXpoLogsRequest {
		protected String sourceModuleId;
		protected String sourceQuery;
		protected String targetModuleId;
		protected String targetNamePattern;
		protected String logCollectionPolicyId;
		protected boolean createEmptyFolders = false;
		
		protected UserContext userContext;
		
		protected Module sourceModule = null;
		protected HashSet<String> logsIds = null;
		protected DateFilter dateFilter = null;
		protected String dateFilterErrorMessage;
		protected Module targetModule = null;
		protected Module targetModuleParent = null;
		protected LogCollectionPolicy collectionPolicy = null;

		protected List<String> errorMessages = null;
		protected String message = null;		

		public String getSourceModuleId() {
			return sourceModuleId;
		}

		public void setSourceModuleId(String sourceModuleId) {
			this.sourceModuleId = sourceModuleId;
		}

		public String getSourceQuery() {
			return sourceQuery;
		}

		public void setSourceQuery(String sourceQuery) {
			this.sourceQuery = sourceQuery;
		}

		public String getTargetModuleId() {
			return targetModuleId;
		}

		public void setTargetModuleId(String targetModuleId) {
			this.targetModuleId = targetModuleId;
		}

		public String getTargetNamePattern() {
			return targetNamePattern;
		}

		public void setTargetNamePattern(String targetNamePattern) {
			this.targetNamePattern = targetNamePattern;
		}

		public String getLogCollectionPolicyId() {
			return logCollectionPolicyId;
		}

		public void setLogCollectionPolicyId(String logCollectionPolicyId) {
			this.logCollectionPolicyId = logCollectionPolicyId;
		}

		public boolean isCreateEmptyFolders() {
			return createEmptyFolders;
		}

		public void setCreateEmptyFolders(boolean createEmptyFolders) {
			this.createEmptyFolders = createEmptyFolders;
		}

		public UserContext getUserContext() {
			return userContext;
		}

		public void setUserContext(UserContext userContext) {
			this.userContext = userContext;
		}

		public Module getSourceModule() {
			return sourceModule;
		}

		public void setSourceModule(Module sourceModule) {
			this.sourceModule = sourceModule;
		}

		public HashSet<String> getLogsIds() {
			return logsIds;
		}

		/**
		 * The count comes from the selected ids, so it is 0 until setLogsIds is called.
		 */
		public int getNumberOfLogsToCreate() {
			return (logsIds == null ? 0 : logsIds.size());
		}
		
		public void setLogsIds(HashSet<String> logsIds) {
			this.logsIds = logsIds;
		}

		public DateFilter getDateFilter() {
			return dateFilter;
		}

		public void setDateFilter(DateFilter dateFilter) {
			this.dateFilter = dateFilter;
		}

		public String getDateFilterErrorMessage() {
			return dateFilterErrorMessage;
		}

		public void setDateFilterErrorMessage(String dateFilterErrorMessage) {
			this.dateFilterErrorMessage = dateFilterErrorMessage;
		}

		public Module getTargetModule() {
			return targetModule;
		}

		public void setTargetModule(Module targetModule) {
			this.targetModule = targetModule;
		}

		public Module getTargetModuleParent() {
			return targetModuleParent;
		}

		public void setTargetModuleParent(Module targetModuleParent) {
			this.targetModuleParent = targetModuleParent;
		}

		public LogCollectionPolicy getCollectionPolicy() {
			return collectionPolicy;
		}

		public void setCollectionPolicy(LogCollectionPolicy collectionPolicy) {
			this.collectionPolicy = collectionPolicy;
		}

		public boolean hasErrorMessages() {
			return (errorMessages != null && errorMessages.size() > 0);
		}
		
		public List<String> getErrorMessages() {
			return errorMessages;
		}

		public void setErrorMessages(List<String> errorMessages) {
			this.errorMessages = errorMessages;
		}
		
		/**
		 * Blank or null messages are ignored, so they never make hasErrorMessages return true.
		 */
		public void addErrorMessage(String errorMessage) {
			if (errorMessage == null || errorMessage.trim().length() == 0) {
				return ;
			}
			if (errorMessages == null) {
				errorMessages = new ArrayList<String>();
			}
			errorMessages.add(errorMessage);
		}
		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}
	}

	/**
	 * Progress of one run: flags for running and finished, plus the ids of logs created so far.
	 */
	public static class CreateLocalXpoLogsStatus {
		boolean running = false;
		boolean finished = false;
		String message = null;
		List<String> newLogsIds = null;

		/**
		 * Unlike dispose, this also clears the list of created ids.
		 */
		public void init() {
			running = false;
			finished = false;
			message = null;
			newLogsIds = null;
		}

		public boolean isRunning() {
			return running;
		}

		public void setRunning(boolean running) {
			this.running = running;
		}

		public boolean isFinished() {
			return finished;
		}

		public void setFinished(boolean finished) {
			this.finished = finished;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public int getNumberOfLogsCreated() {
			return (newLogsIds == null ? 0 : newLogsIds.size());
		}
		
		public List<String> getNewLogsIds() {
			return newLogsIds;
		}

		public void setNewLogsIds(List<String> newLogsIds) {
			this.newLogsIds = newLogsIds;
		}

		/**
		 * The list is created on the first add, so getNewLogsIds returns null until a log has been
		 * created.
		 */
		public void addNewLogsId(String newLogId) {
			if (newLogsIds == null) {
				newLogsIds = new ArrayList<String>();
			}
			newLogsIds.add(newLogId);
		}
	}
}
