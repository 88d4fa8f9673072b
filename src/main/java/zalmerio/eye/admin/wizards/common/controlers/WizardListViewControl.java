/*
 * The final wizard step, which saves the module tree built by earlier steps and then applies
 * follow-up actions. doNext saves the tree through the site administrator, passing itself as the
 * ModuleStorer. It then links created logs and modules to the online applications, deploys the app
 * or audits the missing permission, optionally re-saves created logs, and disposes the wizard's
 * logs. storeModuleTree creates the wizard's metadata, prepares and updates the root node, reports
 * created logs, and, when removeEmptyNodes is set, removes non-created logs and empty modules
 * recursively. Errors in doNext are caught, logged and copied into the error model so the step
 * reports failure instead of throwing.
 */
package zalmerio.eye.admin.wizards.common.controlers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.WizardViewControl;
import zalmerio.eye.admin.wizards.common.app.WizardAppBuilder;
import zalmerio.eye.admin.wizards.common.nodes.WizardModuleNode;
import zalmerio.eye.admin.wizards.common.scanner.WizardNodesSorter;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.media.auth.win.WinAuthenticationAccount;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;
import zalmerio.eye.util.ModuleStorer;
import zalmerio.eye.util.ZalmerioUtil;

public class WizardListViewControl extends WizardViewControl implements ModuleStorer {

	protected String[] applicationsIds = null;
	protected String logCollectionPolicyId = null ;
	
	protected WizardModuleNode rootScanModuleNode = null;
	/**
	 * Read once per instance from the properties manager, defaulting to false; it can be
	 * overridden later through setRemoveEmptyNodes.
	 */
	protected boolean removeEmptyNodes = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.admin.wizards.scanner.removeEmptyNodes", false) ;
	protected String sequenceId;
	protected WizardNodesSorter sorter; 
	/**
	 * When true, doNext re-saves every log recorded as created by the wizard.
	 */
	protected boolean updateCreatedLogs = false ;
	
	public WizardNode getRootNode() {
		return getData();
	}

	public boolean doNext() {
		return doNext(true) ;
	}
	
	public boolean doNext(boolean createLogsData) {
		
		clearErrorModel() ;
		try {
			
			// Saving runs first; the application, deploy and update steps that follow read the
			// logs and modules recorded in wizardInfo.
			SiteManagment.getAdminInstance().saveModuleTree(userContext, this);
		
			if (wizardInfo.getOnlineLogsApplication() != null && wizardInfo.getOnlineLogsApplication().length() > 0){
				addOnlineApplication();
			}
			
			boolean canCreateApp = true ;
			
			// Without a user context there is no permission check and the app is deployed.
			if (userContext != null){
			    canCreateApp = userContext.isHavePermission("editDashboard");
			}
			if (canCreateApp){
				WizardAppBuilder wizardAppBuilder = new WizardAppBuilder(); 
				wizardAppBuilder.deployApp(wizardInfo,getData());
			}else{
				// These build a "user@host" suffix for the audit text; for other account types
				// both stay empty and the text ends in " on ".
				String host = "" ;
				String username = "" ;
				if (wizardInfo != null && wizardInfo.getAccount() != null){
					if (wizardInfo.getAccount() instanceof TelnetAccount){
						host = ((TelnetAccount)wizardInfo.getAccount()).getHost();
						username = ((TelnetAccount)wizardInfo.getAccount()).getUserName()+"@" ;
					}else if (wizardInfo.getAccount() instanceof WinAuthenticationAccount){
						host = ((WinAuthenticationAccount)wizardInfo.getAccount()).getHost();
						username = ((WinAuthenticationAccount)wizardInfo.getAccount()).getUser() +"@" ;
					}
				}
			
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, this.userContext, "CHANGE", "app", "WIZARDS", "No permissions to deploy app from market place of application "+wizardInfo.getName()+" on "+username+host) ;
			}
			if (isUpdateCreatedLogs()){
				HashMap createdLogs = wizardInfo.getCreatedLogs() ;
				// Each created log id is looked up again, and ids with no current LogInfo are
				// skipped.
				if (createdLogs != null){
					String[] lbmIds = (String[])createdLogs.keySet().toArray(new String[createdLogs.size()]) ;
					SiteAdministrator admin = SiteManagment.getAdminInstance();
					for (String logId: lbmIds){
						LogInfo logInfo = LogsManager.getInstance().getLogInfo(logId);
						if (logInfo != null){
							admin.updateLogInfo(logInfo, true);
						}
					}
				}
			}		
			// Reached only when every earlier step succeeds; after an exception the logs are not
			// disposed.
			wizardInfo.disposeLogs();
			
			return true;
		}catch (Throwable e){
			String error = "Wizard encountered building logs problems:" ;
			log.error("Wizard encountered building logs problems", e) ;
			errorModel.addError(error);
			errorModel.addError(e.getMessage());
			e.printStackTrace();
		}
		
		return false ;
	}

	
	public void storeModuleTree(UserContext userContext) throws Exception {
		ZalmeRioSystemHealth.getInstance().getSystemHealthStatus().checkConfigurationProblemError();
		long start = System.currentTimeMillis() ;
		WizardNode node = getData();
		createMetaData() ;
		if (userContext != null){
			// The wizard works on a clone with an empty include set, and that clone becomes the
			// wizard's user context.
			userContext = (UserContext)userContext.clone() ;
			userContext.setIncludeSet(new HashSet());
			wizardInfo.setUserContext(userContext);
		}
		node.setWizardInfo(wizardInfo);
		node.setStatus(status);
		if (getApplicationsIds() != null && getApplicationsIds().length > 0) {
			node.setApplicationsIds(getApplicationsIds());
		}
		if (getLogCollectionPolicyId() != null){
			wizardInfo.setCollectionPolicy(logCollectionPolicyId);
		}
		
		// A failed node update is only logged, so the message reporting and empty-node cleanup
		// below still run.
		try {
			node.updateNodeData() ;
		} catch (Exception e) {
			log.error("Failed to update node data for "+node.getName(), e) ;
		}
		
		List addedLogs = wizardInfo.getMessages() ;
		long end = System.currentTimeMillis() ;
		Logger extLog = getExtLog() ;
		// Messages are formatted only when there is something to report and info logging is
		// enabled.
		if (addedLogs != null && addedLogs.size() > 0 && extLog != null && extLog.isInfoEnabled()){
			String message = formatWizardInfoMessages("Created / updated following logs", end-start) ;
			if (message != null){
				extLog.info(message) ;
			}
		}
		
		if (removeEmptyNodes){
			start = System.currentTimeMillis() ;
			// Timing is measured around each cleanup step separately so each log line reports its
			// own duration.
			int totalLogsRemoved = wizardInfo.removeNonCreatedLogs() ;
			end = System.currentTimeMillis() ;
		
			if (totalLogsRemoved > 0 && extLog != null && extLog.isInfoEnabled()){
				String message = formatWizardInfoMessages("Removed following logs", end-start) ;
				if (message != null){
					extLog.info(message) ;
				}
			}
			
			start = System.currentTimeMillis() ;
			// Module removal runs after log removal, so modules emptied by removing logs can
			// qualify as empty.
			boolean removedModules = removeEmptyModules() ;
			end = System.currentTimeMillis() ;
			if (removedModules && extLog != null && extLog.isInfoEnabled()){
				String message = formatMessages(getMessages(),wizardInfo.getSourceName(),"Removed following empty modules", end-start)  ;
				if (message != null){
					extLog.info(message) ;
				}
			}
		}
		
	
	}		

	protected String formatWizardInfoMessages(String header, long time){
		return formatMessages(wizardInfo.getMessages(), wizardInfo.getSourceName(), header, time) ;
	}

	/**
	 * Returns null for a null or empty list. For example, header "Removed following logs", source
	 * "web", 12 ms and messages [a, b] give "Removed following logs in folder web in 12
	 * ms:\na\nb".
	 */
	protected String formatMessages(List messages,  String sourceName, String header, long time){
		if (messages != null && messages.size() > 0){
			StringBuffer sb = new StringBuffer() ;
			sb.append(header) ;
			if (sourceName != null){
				sb.append(" in folder "+sourceName+ " in "+time+" ms:") ;
			}else {
				sb.append(" in "+time+" ms:") ;
			}
			for (int i=0; i<messages.size(); i++){
				sb.append("\n"+messages.get(i));
			}
			return sb.toString() ;
		}
		return null ;
	}
	
	/**
	 * The root module is the value of the root scan node; without that node there is nothing to
	 * clean.
	 */
	protected zalmerio.eye.Module getRootModule(){
		WizardModuleNode node = getRootScanModuleNode() ;
		
		if (node != null){
			return (zalmerio.eye.Module)node.getValue() ;
		}
		return null ;
	}
	
	/**
	 * Messages are cleared first so that getMessages() afterwards holds only the removals from
	 * this pass. Modules are refreshed only if at least one was removed.
	 */
	protected boolean removeEmptyModules() {
		clearMessages() ;
		zalmerio.eye.Module rootModule = getRootModule() ;
		if (rootModule != null){
			boolean removed = removeEmptyModules(rootModule,null) ;
			if (removed) {
				SiteManagment.getInstance().refreshModules() ;
				return true ;
			}
		}
		return false ;
	}
		
		
	/**
	 * Post-order: children are processed before the module itself. A module is removed only if it
	 * has no members and either a descendant was removed or it is a current wizard module. For
	 * example, if A holds only B and B is an empty wizard module, B is removed; if that leaves A
	 * with no members, A is removed too because removed is true.
	 */
	protected boolean removeEmptyModules(zalmerio.eye.Module mod, zalmerio.eye.Module parent) {
		boolean removed = false;
		if (mod != null) {
			List members = mod.getModuleMembers();
			if (members != null) {
				// The loop iterates over a copy because removing children can change the module's
				// own member list.
				members = new ArrayList(members);
				for (int i = 0; i < members.size(); i++) {
					ModuleMember mm = (ModuleMember) members.get(i);
					if (mm.getType().equals("Module")) {
						try {
							zalmerio.eye.Module child = SiteManagment.getInstance().getModuleFromId(mm.getId());
							if (child != null) {
								// The recursive call is placed before "|| removed" so
								// short-circuiting never skips a child.
								removed = removeEmptyModules(child, mod) || removed;
							}
						} catch (IOException e) {
							log.error("Failed to get module from id " + mm.getId(), e);
						}
					}
				}
			}
			// Members are read again after the children are processed, so removals made during the
			// loop are taken into account.
			members = mod.getModuleMembers() ;
			
			if ((removed || wizardInfo.isCurrentWizardModule(mod.getId())) && (members == null || members.isEmpty())) {
				try {
					SiteManagment.getAdminInstance().removeModule(mod, parent, userContext, false,false,false);
					addMessage("Removing empty module " + mod.getName() + " (" + mod.getId() + ")"
							+ (parent != null ? " from parent " + parent.getName() + " (" + parent.getId() + ")" : ""));
					removed = true ;
				} catch (Exception e) {
					log.error("Failed to remove module " + mod.getName(), e);
				}
			}
		}
		return removed;
	}

	/**
	 * Saves the wizard's metadata after filling in [VERSION] placeholders, renaming id and name
	 * until the id is unused. For example, id "App" taken gives "App_1", then "App_2".
	 */
	protected void createMetaData() {
		if (wizardInfo != null) {
		MetaData md = wizardInfo.getMetaData();
			if (md != null && md.getName() != null && md.getName().length()> 0) {
				if (getVersion() != null && !getVersion().equals("")){
					//if version is concat on meta id
					
					if ((md.getId().indexOf("[VERSION]")) > -1){
						md.setId(ZalmerioUtil.replaceAll(md.getId(), "[VERSION]", getVersion()));
					}
					//if version is concat on meta name
					if ((md.getName().indexOf("[VERSION]")) > -1){
						md.setName(ZalmerioUtil.replaceAll(md.getName(), "[VERSION]", getVersion()));
					}
					md.setProperty("version", getVersion());
				}
				MetaDataManager mgr = SiteManagment.getInstance().getMetaDataMgr();
				MetaData metaData = mgr.getMetaData(md.getId());
				while (metaData != null) {
					md.setId(createNextId(md.getId()));
					md.setName(createNextId(md.getName()));
					metaData = mgr.getMetaData(md.getId());
				}
				// The internal id is the current time in milliseconds at save time.
				md.setInternalId(String.valueOf(System.currentTimeMillis()));
				mgr.saveMetaData(md, wizardInfo.getUserContext());
			}
		}
	}
	/**
	 * If the string ends in digits, the trailing number is incremented: "App12" gives "App13" and
	 * "App_1" gives "App_2". Otherwise "_1" is appended. Null or empty input is returned
	 * unchanged.
	 */
	private static String createNextId(String id) {
		if (id != null && id.length() != 0) {
			Pattern p = Pattern.compile("\\w+?(\\d+)");
			Matcher m = p.matcher(id);
			if (m.matches()) {
				String group = m.group(1);
				int start = m.start(1);
				int v = Integer.parseInt(group);
				return id.substring(0, start) + (v + 1);
			}
			return id + "_1";
		}
		return id;
	}
	
	
	/* Links the logs and modules created by the wizard to the online logs applications,
	 * creating applications that do not exist yet */
	protected void addOnlineApplication(){
		SiteManagment mgt = SiteManagment.getInstance();
		mgt.refreshModules();
		UserContext security = userContext;
		List<MetaData> metas = new ArrayList<MetaData>();
		MetaData meta  = null ; 
		
		MetaDataManager metaMgr = SiteManagment.getInstance().getMetaDataMgr() ;
		
		
		
		if (wizardInfo.getOnlineLogsApplication() != null && wizardInfo.getOnlineLogsApplication().length() > 0){
			boolean appPermissions = true;
			if (security != null) {
				appPermissions = security.isHavePermission("metadata");
			}
			
			if (appPermissions){
				String appName = wizardInfo.getOnlineLogsApplication() ;
				// Several application names can be given, separated by '#' or ','.
				String[] appNames = ((appName != null && appName.length() > 0) ? appName.split("[#,]") : null) ;
				if (appNames != null){
					for (int i=0; i< appNames.length; i++){
						appName = appNames[i] ;
						// Each entry is first looked up as a metadata id and then as a name.
						meta = metaMgr.getMetaData(appName) ;
						if (meta == null){
							meta = metaMgr.getMetaDataByName(appName);
						}
						String appId = null ;
						if (meta != null){
							appId = meta.getId() ;
						}
						if (meta == null){
							meta = new MetaData();					
							try {
								// The new id comes from the clock, so a 1 ms pause keeps ids
								// created one after another in this loop distinct.
								Thread.sleep(1);
							} catch (java.lang.InterruptedException jie) {
							}
							meta.setId(String.valueOf(System.currentTimeMillis()));
													
							if (appName != null && appName.length() > 0)
								meta.setName(appName);				
							metaMgr.saveMetaData(meta, userContext);
							metas.add(meta) ;
						}else if (userContext != null && !userContext.isMetaDataEditable(appId)){	
							meta = null ;
						}else{
							metas.add(meta) ;
						}
					}
				}
			} 
		}
		
		for (MetaData m :metas){
			meta = m ;
			if (meta != null) {
				
				HashMap map = wizardInfo.getCreatedLogs();
				// Each created log is linked separately; a failed lookup is logged and the loop
				// continues with the next one.
				for (Iterator<String>iterator = map.keySet().iterator(); iterator.hasNext();) {
					String logId = iterator.next();
					try {
						ModuleMember member = mgt.getModuleMember(logId);	
						if (member != null){
							metaMgr.addXplgObjMetaData("Log", member.getId(), meta.getId(), meta.isSystemMetaData(), true);
						}
					}catch (Exception e) {
						log.error("Failed to get log member "+logId+" in order to add application "+meta.getName()) ; 
					}
				}
				
				WizardNode rootNode = getData() ;
				String rootId = null ;
				// The root module id is known only when the root node holds a ModuleMember.
				if (rootNode.getValue() instanceof ModuleMember){
					rootId = ((ModuleMember)rootNode.getValue()).getId() ;
				}
				map = wizardInfo.getCreatedModules();
				for (Iterator<String>iterator = map.keySet().iterator(); iterator.hasNext();) {
					String modId = iterator.next();
					// The root module itself is not linked to the application; only the modules
					// beneath it are.
					if (rootId != null && modId.equals(rootId)){
						continue ;
					}
					try {
						ModuleMember member = mgt.getModuleMember(modId);	
						if (member != null){
							metaMgr.addXplgObjMetaData("Module", member.getId(), meta.getId(), meta.isSystemMetaData(), true);
						}
					}catch (Exception e) {
						log.error("Failed to get module member "+modId+" in order to add application "+meta.getName()) ; 
					}
				}
			}
		}
	}

	public String[] getApplicationsIds() {
		return applicationsIds;
	}
	
	public void setApplicationsIds(String[] applicationsIds) {
		this.applicationsIds = applicationsIds;
	}
	
	
	
	public String getLogCollectionPolicyId() {
		return logCollectionPolicyId;
	}

	public void setLogCollectionPolicyId(String logCollectionPolicyId) {
		this.logCollectionPolicyId = logCollectionPolicyId;
	}

	public WizardModuleNode getRootScanModuleNode() {
		return rootScanModuleNode;
	}

	public void setRootScanModuleNode(WizardModuleNode rootScanModuleNode) {
		this.rootScanModuleNode = rootScanModuleNode;
	}

	public boolean isRemoveEmptyNodes() {
		return removeEmptyNodes;
	}

	public void setRemoveEmptyNodes(boolean removeEmptyNodes) {
		this.removeEmptyNodes = removeEmptyNodes;
	}

	public String getSequenceId() {
		return sequenceId;
	}

	public void setSequenceId(String sequenceId) {
		this.sequenceId = sequenceId;
	}

	public WizardNodesSorter getSorter() {
		return sorter;
	}

	public void setSorter(WizardNodesSorter sorter) {
		this.sorter = sorter;
	}

	public boolean isUpdateCreatedLogs() {
		return updateCreatedLogs;
	}

	public void setUpdateCreatedLogs(boolean updateCreatedLogs) {
		this.updateCreatedLogs = updateCreatedLogs;
	}

}
