/*
 * Handles a request message that adds or edits a log. After a permission check, it builds or
 * reuses a LogBrowsingManager from one of several sources: a named template, template XML, an
 * existing log, a remote proxy account, a Windows event source or a plain file path. It then
 * applies the request's name, host, source type and collection policy, and passes the result
 * through a builder that registers it under a parent folder. messageArrived drives updateLBM,
 * which calls populateParentModule, the create* helpers and createLog; createLog in turn relies on
 * createBuilder and saveMetaData. The outcome goes into the shared responseMessage, either as an
 * error text or as a "new" flag with the resulting log id as data.
 */
package zalmerio.eye.messaging.consumers.data.log;

import com.zalmerio.logcollection.scheduler.LogCollectionPolicyJob;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.simple.JSONObject;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageSession;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.builders.ExternalMediaLogBuilder;
import zalmerio.eye.admin.builders.FTPSimpleBuilder;
import zalmerio.eye.admin.builders.RemoteLogBuilder;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.builders.SshSimpleBuilder;
import zalmerio.eye.admin.builders.WinEventLogBuilder;
import zalmerio.eye.admin.patternWizard.PatternWizardManager;
import zalmerio.eye.admin.patternWizard.PatternWizardScriptWrapper;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.media.ext.ExternalAccount;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.JobBuilder;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.run.LogActionsConfiguration;
import zalmerio.eye.site.startup.LogsDataGeneratorQuery;
import zalmerio.eye.template.Template;
import zalmerio.eye.template.TemplateManager;
import zalmerio.eye.template.log.LogTemplate;
import zalmerio.eye.util.LbmUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.script.ZalmerioScriptEngine;

/**
 * Declares no fields of its own; each method reports problems by writing to responseMessage, so
 * the last error set before a return is what the caller sees.
 */
public class AddLogMessageConsumeHandler extends LogMessageConsumerHandler {

    /**
     * Entry point for one message: checks it, does the add or edit, then logs the request details
     * if an error was left behind.
     */
    @Override
    public void messageArrived(ZalmeRioMessage message) {
        // Processing stops here when verify returns false for the "editLog" check.
        if (!verify(message, "editLog")) {
            return;
        }
        
        // updateLBM catches every Exception itself, so control reaches the error reporting below
        // even when creation fails.
        updateLBM(message);

        
        // A non-empty error text counts as failure, whether it was set by a validation step or by
        // the catch in updateLBM.
        if (responseMessage.getError() != null && responseMessage.getError().length() > 0) {
            log.error ("SDK Error: " + responseMessage.getError());
            try {
                // The properties are copied into a fresh Properties object, so removing "password"
                // keeps it out of the log line without altering the message's own properties.
                Properties prop = new Properties();
                prop.putAll(message.getProperties());
                prop.remove("password");
                log.error ("SDK Error info: " + prop);
            }
            catch (Exception e) {
                log.error ("Failed to get sdk error information", e);
            }
        }
        
        
    }
    
    /**
     * Reads every request field up front, then resolves the user, user context, existing log
     * member and collection policy id. It then either reports the existing log unchanged or builds
     * an lbm and hands it to createLog. Success sets "new" and the log id as data; any exception
     * becomes an error unless a more specific one was already set.
     */
    public void updateLBM (ZalmeRioMessage message) {
        Properties properties = message.getProperties();
        String logId = properties.getProperty("logId");
        String logName = properties.getProperty("logName");
        String logPath = properties.getProperty("logPath");
        String logType = properties.getProperty("logType");
        String logTypeIds = properties.getProperty("logTypeIds");
        String logTypeGroup = properties.getProperty("logTypeGroup");
        String collectionPolicy = properties.getProperty("collectionPolicy");
        String assignedNode = properties.getProperty("assignedNode");
        String collectionInterval = properties.getProperty("collectionInterval");
        String filesPath = properties.getProperty("filesPath");
        String sourceHost = properties.getProperty("sourceHost");
        String newLbmId = null;
        String overrideAppTagsStr = properties.getProperty("overrideAppTags");
        // Only the exact lowercase text "true" turns overriding on; "TRUE", "yes" or a missing
        // value leave it false.
        boolean overrideAppTags = overrideAppTagsStr != null && overrideAppTagsStr.equals("true");
        String newLogName = properties.getProperty("newLogName");
        String newLogPath = properties.getProperty("newLogPath");
        
        SiteManagment mgmt = SiteManagment.getInstance();
        LogBrowsingManager lbm = null;
        ZalmeRioMessageSession ses = null;
        try {
            
            // Same password-stripping copy as in messageArrived, done before any work so the
            // request is recorded even if it fails later.
            if (log.isInfoEnabled()) {
                Properties prop = new Properties();
                prop.putAll(properties);
                prop.remove("password");
                log.info ("run add log sdk with the following parameters: " + prop);
            }
            
            zalmerio.eye.Module parent = null;
            
            UserSecurity user = getUser (message);
            UserContext userContext = getUserContext(user);
            ModuleMember member = getLogMember(message);
            LogCollectionSystemManager LogCollectionSysMgr = LogCollectionSystemManager.getInstance();
            String logCollectionPolicyId = LogCollectionSysMgr.getLogCollectionPolicyId(userContext, collectionPolicy);
            
            
            // The permission check runs only when both a member and a user exist; an unknown log
            // or a missing user skips it.
            if (member != null && user != null && !user.isModuleMemberEditable(member.getId())) {
                responseMessage.setError("No pemission for user " + user.getUser().getName() + " to edit log " + member.getName() + "(" + member.getId() + ")");
            }
            
            else {
               
               boolean overwriteLog = message.getProperty("override", false);
               if (member == null || overwriteLog) {
               
		               if (member != null) {
		                   logId = member.getId();
                           
		               }
                   
		               if (parent == null) {
		                   // On failure populateParentModule returns null and leaves an error text
		                   // in responseMessage.
		                   parent = populateParentModule(parent, logName, logPath, userContext, mgmt);
		               }
		               
		               
		               String template = properties.getProperty("template");
		               String templateXML = properties.getProperty("templateXML");
		               String templateLogId = properties.getProperty("templateLogId");
		               String templateLogName = properties.getProperty("templateLogName");
		               
		               // Templates are always applied to a new log, but to an existing member only
		               // when forceUseTemplate is "true". Three sources are tried in order: named
		               // template, template XML, template log. Each later step checks lbm == null,
		               // so the first one that yields an lbm wins.
		               boolean forceUseTemplate = (member == null || properties.getProperty("forceUseTemplate", "false").equals("true"));
		               
		               String templateName = null;
		               
		               if (template != null && template.length() > 0 && forceUseTemplate) {
		                   TemplateManager tmg = SiteManagment.getInstance().getTemplateManager();
		                   Template[] templates = tmg.getAllTemplates(userContext);
		                   Template requestTemplate = null;
		                   for (int i = 0; i < templates.length; i++) {
		                       // Matches id or name case-insensitively and stops at the first hit,
		                       // e.g. a request value "apache" matches a template named "Apache".
		                       if (templates[i].getId().equalsIgnoreCase(template) || templates[i].getName().equalsIgnoreCase(template)) {
		                           requestTemplate = templates[i];
		                           break;
		                       }
		                   }
		                   
		                   if (requestTemplate != null) {
		                       templateName = requestTemplate.getName();
		                       // A matching template that is not a LogTemplate leaves lbm null,
		                       // which leads to the error just below.
		                       if (requestTemplate instanceof LogTemplate) {
		                           lbm =   ((LogTemplate) requestTemplate).createLogFromTemplate();
		                       }
		                       if (lbm == null) {
		                           responseMessage.setError("Unable to create log from template " + template);
		                           return ;
		                       }
		                       else {
		                           lbm.setHost(null);
		                       }
		                   }
		                   
		               }
		               
		               if (lbm == null &&  templateXML != null && templateXML.length() > 0 && forceUseTemplate) {
		                   LogTemplate requestTemplate = new LogTemplate();
		                   // The XML text is parsed and loaded into a throwaway LogTemplate that
		                   // exists only to create the lbm.
		                   requestTemplate.setXmlData(XMLUtil.parseString(templateXML));
		                   lbm =   requestTemplate.createLogFromTemplate();
		                   if (lbm == null) {
		                       responseMessage.setError("Unable to create log from template xml " + templateXML);
		                       return ;
		                   }
		                   else {
		                       lbm.setHost(null);
		                   }
		               }
		               
		               if (lbm == null && forceUseTemplate) {
		                   // templateLogId is preferred; templateLogName is looked up only when no
		                   // id was given.
		                   String memId = (templateLogId != null && templateLogId.length() > 0 ? templateLogId : null); 
		                   if (memId == null && templateLogName != null && templateLogName.length() > 0) {
		                       ModuleMember mem = mgmt.getModuleMemberByName(templateLogName);
		                       if (mem != null) {
		                           memId = mem.getId();
		                       }
		                       else if (lbm == null) {
		                           // A templateLogName that matches no module member stops the
		                           // request with an error.
		                           responseMessage.setError("Unable to get folder  " + templateLogName);
		                           return ;
		                       }
		                       
		                   }
		                   
		                   if (memId != null && memId.length() > 0) {
		                       lbm   = mgmt.getLogBrowserManager(memId);
		                       if (lbm == null) {
		                           responseMessage.setError("Unable to create log from logId " + memId);
		                           return ;
		                       }
		                       else {
		                           lbm.setID("");
		                       }
		                   }
		               }
		               
		               
		               //Resolve the account, which tells whether the log is remote
		               
		               String accountId = properties.getProperty("accountId");
		               String accountName = properties.getProperty("accountName");
		               Account acc = null;
		               // Account lookup tries the id first, then the name. If either was supplied
		               // and nothing was found, the error names the id when given, otherwise the
		               // name, and nothing is created.
		               if (accountId != null && accountId.length() > 0) {
		                   acc  = AddressBook.getInstance().getAccountById(accountId);
		               }
		               
		               if (acc == null && accountName != null && accountName.length() > 0) {
		                   acc  = AddressBook.getInstance().getAccountByName(accountName);
		               }
		               
		               if (acc == null && ((accountId != null && accountId.length() > 0) || (accountName != null && accountName.length() > 0))) {
		                   if (accountId != null && accountId.length() > 0) {
		                       responseMessage.setError("Unable to find account with id: " + accountId);
		                   }
		                   else if (accountName != null && accountName.length() > 0) {
		                       responseMessage.setError("Unable to find account with name: " + accountName);
		                   }
		                   return ;
		               }
		               
		               // A Proxy remote account always takes precedence: even an lbm already built
		               // from a template is replaced by the proxy log.
		               if ((acc instanceof RemoteXplgAccount) && (((RemoteXplgAccount) acc).getRemoteType().equals("Proxy"))) {
		                   lbm = CreateRemoteProxyLog((RemoteXplgAccount) acc, logName, filesPath, parent, logCollectionPolicyId);
		               }
		               else if (lbm == null && member != null) {
		                   // An existing member with no template source is loaded as it stands, so
		                   // the edits below apply to its current settings.
		                   lbm = mgmt.getLogBrowserManager(member.getId());
		               }
		               else if (lbm == null) {
		               	String winEventType = properties.getProperty("winEventFileType");
		               	// Only a non-empty winEventFileType selects the Windows event path;
		               	// everything else becomes a simple file-based log.
		               	if (StringUtil.isNotEmpty(winEventType)) {
		                   lbm = createWinEventLog(message, logCollectionPolicyId);
		               	}
		               	else {
		               	lbm = createSimpleLog(message, logCollectionPolicyId);
		               }
		               }
		               
		               //Update lbm
		               if (lbm != null) {
		                  
		                   
		                   // Request fields override whatever the template or existing log held.
		                   // Empty strings count as absent, so they never clear a value.
		                   if (StringUtil.isNotEmpty(logId)) {
		                       lbm.setID(logId);
		                   }
		                   
		                   if (StringUtil.isNotEmpty(logName)) {
		                       lbm.setName(logName);
		                   }
		                   
		                   if (StringUtil.isNotEmpty(sourceHost)) {
		                       
		                       // The custom-host flag is set together with the host, so the
		                       // supplied host is marked as chosen rather than derived.
		                       lbm.setCustomHost(true);
		                       lbm.setHost(sourceHost);
		                   }
		                   
		                   if (StringUtil.isNotEmpty(logType)) {
		                       lbm.setSourceTypes(logType);
		                       
		                       //Set Source ids
		                       if (logTypeIds != null && logTypeIds.length() > 0) {
		                           lbm.setSourceTypesIds(logTypeIds);
		                       }
		                       else {
		                           lbm.setSourceTypesIds(logType);
		                       }
		                   }
		                   
		                   if (logTypeGroup != null && logTypeGroup.length() > 0) {
		                       lbm.setSourceTypesGroup(logTypeGroup);
		                   }
		                   
		                   
		                   //Add template to lbm
		                   String lbmName = lbm.getName();
		                   // The template's name is used only as a fallback when neither the
		                   // request nor the source lbm supplied a name.
		                   if ((lbmName == null || lbmName.length() == 0) && (templateName != null && templateName.length() > 0)) {
		                       lbm.setName(templateName);
		                   }
		                   if (template != null && template.length() > 0) {
		                       // The raw request value is stored here, whether the caller sent a
		                       // template id or a template name.
		                       lbm.setTemplate(template);
		                   }
		                   
		                   if (logCollectionPolicyId != null) {
		                       lbm.setLogCollectionPolicyId(logCollectionPolicyId);
		                   }
		                   
		                   
		                   if (overrideAppTags) {
		                       // With overrideAppTags, the log's old tags are removed here, before
		                       // createLog attaches the tags named in the request.
		                       clearAppTagsForLog(lbm.getId());
		                   }
		                   
		                   
		                   
		                   //Check for rename or move
		                   if (newLogPath != null && !newLogPath.isEmpty()) {
		                       ModuleMember logModule = null;
		                       java.util.List children = parent.getModuleMembers();
		                       if (children != null) {
		                           boolean cont = true;
		                           // The loop stops at the first exact, case-sensitive name match.
		                           for (int i = 0; cont && i < children.size(); i++) {
		                               ModuleMember child = (ModuleMember) children.get(i);
		                               if (child.getName().equals(lbm.getName())) {
		                                   logModule = child;
		                                   cont = false;
		                               }
		                           }
		                       }
		                       
		                       if (logModule != null) {
		                           
		                           parent.removeMember(logModule);
		                           // Because a non-empty log name is passed, newLogPath is taken
		                           // whole as the folder path rather than split on its last "->".
		                           parent = populateParentModule(parent, lbm.getName(), newLogPath, userContext, mgmt);
		                       }
		                       else {
		                           responseMessage.setError("Unable to move log " + lbm.getName() + " (" + lbm.getId() + ")");
		                           return ;
		                       }
		                   }
		                   
		                   if (newLogName != null && !newLogName.isEmpty()) {
		                       lbm.setName(newLogName);
		                   }
		                   
		                   //Create the log by the lbm
		                   SimpleLogBrowserBuilder builder = createLog(lbm, parent, message, userContext,  logCollectionPolicyId, 
		                           overrideAppTags);
		                   
		                   if (builder == null) {
		                       responseMessage.setError("Unable to create log builder for log " + lbm.getName() + " (" + lbm.getId() + ")");
		                       return ;
		                   }
		                   else {
		                       LogBrowsingManager newLbm = builder.getLogBrowserManager();
		                       if (newLbm == null) {
		                           responseMessage.setError("Unable to create log from builder for log " + lbm.getName() + " (" + lbm.getId() + ")");
		                           return ;
		                       }
		                       else {
		                           newLbmId = newLbm.getId();
		                       }
		                   }
		               }
               }
               else {
                   // An existing log with no override is left unchanged; the response marks it as
                   // not new and returns its id.
                   responseMessage.setProperty("new", String.valueOf(false));
                   responseMessage.setData(member.getId());
                   return ;
               }
               
               // A request with newLogPath is reported as new=true even when newLbmId is null, in
               // which case the data is null.
               if (newLbmId == null && newLogPath == null) {
                   responseMessage.setError("Unable to create log from builder for log " + lbm.getName() + " (" + lbm.getId() + ")");
               }
               else {
                   responseMessage.setProperty("new", String.valueOf(true));
                   responseMessage.setData(newLbmId);
               }
           }
       
        }
        catch (Exception e) {
            // A specific error set earlier is kept; the generic text is used only when none was
            // set, and the error is logged either way.
            if (responseMessage.getError() == null || responseMessage.getError().length() == 0) {
                responseMessage.setError("Failed to get log browsing manager " + logId, e);
            }
            log.error(responseMessage.getError(), e);
        }
    }


	/**
	 * Provides the parent module from the log path, creating the path if it doesn't exist.
	 */
	private zalmerio.eye.Module populateParentModule(zalmerio.eye.Module parent, String logName, String logPath, UserContext userContext,
			SiteManagment mgmt) throws Exception {
		// When no log name is given, the segment after the last "->" is split off as the name,
		// e.g. "Apps->Web->access" gives path "Apps->Web". index > 0 ignores a separator at
		// position 0. The local logName is not returned; only the trimmed folder path is used
		// afterwards.
		if (logPath != null && logPath.length() > 0 && (logName == null || logName.length() == 0)) {
			int index = logPath.lastIndexOf("->");
			if (index > 0) {
				logName = logPath.substring(index + 2).trim();
				logPath = logPath.substring(0, index).trim();
			}
		}
		// createPath returns the id of the final folder in the path; a null id is reported as an
		// error.
		String memId = SiteManagment.getAdminInstance().createPath(userContext, logPath);
		if (memId == null) {
			responseMessage.setError("Unable to get parent folder " + logPath);
			return null;
		}
		
	                // The folder id is turned into a Module, replacing whatever parent value the
	                // caller passed in.
	                parent = mgmt.getModuleFromId(memId);
	                
		if (parent == null) {
			responseMessage.setError("Unable to get parent folder for folder " + memId);
			return null;
		}
		
		if (log.isDebugEnabled()) {
			log.debug ("add log from sdk to parent " + parent);
		}
		return parent;
	}

    /**
     * Fetches every metadata entry linked to the "Log" object with this id and unlinks each one. A
     * null id, or no entries found, does nothing.
     */
    private void clearAppTagsForLog(String logId) {
        //Need to clear all the old app tags for this log
        MetaDataManager metaMgr = SiteManagment.getInstance().getMetaDataMgr();
        HashSet oldSet = (logId != null ? metaMgr.getMetaDatasByXplgObject("Log", logId, true) : null);
        if (oldSet != null) {
            
                   
            Iterator iter = oldSet.iterator();
            while (iter.hasNext()) {
                MetaData meta = (MetaData) iter.next();
                String oldId = meta.getId();
                metaMgr.removeXplgObjectMetaData("Log", logId, oldId, true);
            }
            
        }
        
    }
    
    private String getAppTagsFromMeta() {
        
        return null;
    }


	
	
    /**
     * Gets a RemoteLogBuilder from the factory, lets UpdateRemoteBuilder configure it from the
     * account and the "->" path, and returns the lbm that builder produces.
     */
    protected LogBrowsingManager CreateRemoteProxyLog(RemoteXplgAccount account, String logName, String filesPath, 
                                                      zalmerio.eye.Module parentmod, String collectionPolicyId) throws Exception {
        
        RemoteLogBuilder remoteBuilder = (RemoteLogBuilder) LogBrowserBuilderFactory.getLogBroserBuilderByType("RemoteLogBuilder");
        UpdateRemoteBuilder(remoteBuilder, account, logName, filesPath, collectionPolicyId);
        return remoteBuilder.getLogBrowserManager();
        
        
        
    }

    /**
     * Copies connection settings from the account, asks the builder to load the remote folder
     * tree, then walks filesPath through that tree to find the remote log and its folder before
     * finalizing the builder.
     */
    protected void UpdateRemoteBuilder(RemoteLogBuilder remoteBuilder, RemoteXplgAccount account, String logName, String filesPath,
                                    String collectionPolicyId) throws Exception {
        
        remoteBuilder.setName(logName);
        remoteBuilder.setHostAddr(account.getHostName());
        remoteBuilder.setPort(account.getHttpPort());
        remoteBuilder.setProtocol(account.getConType());
        remoteBuilder.setDescription(account.getDescription());
        remoteBuilder.setRemoteContext(account.getContext());
        remoteBuilder.setUserName(account.getUserName());
        remoteBuilder.setPassword(account.getPwd());
        remoteBuilder.setQuery(account.getQuery());
        // A request policy id wins over the account's own; a missing account time zone becomes the
        // text "default".
        remoteBuilder.setLogCollectionPolicyId(collectionPolicyId == null ? account.getLogCollectionPolicyId() : collectionPolicyId);
        remoteBuilder.setTimeZoneId(account.getTimeZoneId() == null ? "default" : account.getTimeZoneId());
        remoteBuilder.updateRemoteModules();
        HashMap modules = remoteBuilder.getRemoteModules();
        zalmerio.eye.Module parentModule = (zalmerio.eye.Module) modules.get("rootModule");
        // path[0] is skipped and the walk starts in rootModule. For "Root->Logs->app.log", "Logs"
        // is found in rootModule; because it is a Module, the next search happens inside it and
        // finds "app.log". A non-Module segment keeps the search in the same folder.
        String[] path = filesPath.split("->");
        
        ModuleMember mem = null;
        for (int i = 1; i < path.length; i++) {
            if (mem != null && mem.getType().equals("Module")) {
                parentModule = (zalmerio.eye.Module)modules.get(mem.getId());
            }
            mem = parentModule.getMemberByName(path[i]);
        }
        
        // A path with a single segment never enters the loop, so mem stays null and this error is
        // set.
        if (mem == null) {
            responseMessage.setError("Unable to find log: " + filesPath);
        }
        
        
        remoteBuilder.setRemoteLogId(mem.getId());
        remoteBuilder.setRemoteModuleId(parentModule.getId());
        // The remote account id is stored only when the account has a non-empty id.
        if (account.getId().length() > 0) {
            remoteBuilder.setRemoteAccountId(account.getId());
        }
        remoteBuilder.updateBuilder();
    }


    /**
     * Builds a scheduled operation from the cron text. The first trigger and the job details are
     * named after the policy id, the job holds a LogCollectionPolicyJob for that id, and the
     * operation is marked external before being attached to the policy. A null cron text or a null
     * operation leaves the policy untouched.
     */
    protected void updateCollectionSchedOp(LogCollectionPolicy logCollectionPolicy, String cronExpression) {
            if (cronExpression != null) {
                XpoScheduledOperation schedOp = JobBuilder.createXpoScheduledOperation(cronExpression);
                if (schedOp != null) {
                    String id = logCollectionPolicy.getId();
                    java.util.List triggers = schedOp.getTriggers();
                    if (triggers != null && triggers.size() > 0) {
                        // Only the first trigger is renamed; any further triggers keep their
                        // names.
                        XpoCronTrigger trigger = (XpoCronTrigger) triggers.get(0);
                        trigger.setJobName(id);
                        trigger.setName(id);
                    }
        
                    XpoJobDetails details = new XpoJobDetails();
                    details.setId(id);
                    details.setName(id);
                    details.setPresName(id);
                    details.setJobClass(LogCollectionPolicyJob.class);
                    details.setType("collection");
        
                    LogCollectionPolicyJob job = new LogCollectionPolicyJob();
                    job.setLogCollectionPolicyId(id);
                    details.setXpoJob(job);
                    schedOp.setDetails(details);
                    schedOp.setExternal(true);
        
                    logCollectionPolicy.setSchedOp(schedOp);
                }
            }
        }


    /**
     * Builds a builder for the lbm, updates it, merges the result with the original lbm, and
     * registers it under parent. It then attaches app metadata and optionally generates data.
     * Exceptions are logged, not thrown, and the builder is returned anyway; a null lbm returns
     * null.
     */
    public SimpleLogBrowserBuilder createLog(LogBrowsingManager lbm, zalmerio.eye.Module parent, ZalmeRioMessage message, UserContext userContext,  String logCollectionPolicyId,
            boolean overrideAppTags) {
        SimpleLogBrowserBuilder builder = null;
        if (lbm != null) {
            LogBrowsingManager localLbm = null;
            try {
            builder = createBuilder(lbm, message, logCollectionPolicyId);
            
            if (builder != null) {
                
                try {
                    // The same two data-source flags are set before updateBuilder in
                    // createSimpleLog.
                    builder.setUpdateDataSource(false);
                    builder.setIgnoreDSUpdate(true);
                    builder.updateBuilder();
                    localLbm = builder.getLogBrowserManager();
                }
                catch (Exception e) {
                    // If updateBuilder fails, localLbm stays null and is passed that way to
                    // updateWithOrigLbm.
                    log.error ("Cannot update simple log browser builder for " + lbm.getName(), e);
                }
               
                // The merged result is what gets registered, so values from the original lbm are
                // combined with the builder's output.
                localLbm = LbmUtil.updateWithOrigLbm(localLbm, lbm);
                
                if (log.isDebugEnabled()) {
                    log.debug("sdk add log for " + localLbm + " , " + parent);
                }
                
                if (localLbm != null && parent != null) {
                    SiteAdministrator admin = SiteManagment.getAdminInstance();
                    // Registration happens only when both the merged lbm and parent exist; the
                    // metadata and data generation below depend on it.
                    admin.addLogBrowser(localLbm, parent);
                    localLbm.dispose();
                    
                    //Add the meta data for the log browser
                    String appId = message.getPropertyStr("appId", null);
                    String appName = message.getPropertyStr("appName", null);
                    String appTag = message.getPropertyStr("appTags", null);
                    // A non-empty appTags replaces appName and may hold several comma-separated
                    // names, e.g. "web,db" leads to two saveMetaData calls with "web" and "db".
                    if (appTag != null && appTag.length() > 0) {
                        appName = appTag;
                    }
                    
                    if ((appId != null && appId.length() > 0 || appName !=  null && appName.length() > 0) &&
                            isHavePermission(userContext == null ? null : userContext.getUser(), "metadata")) {
                        MetaDataManager metaMgr = SiteManagment.getInstance().getMetaDataMgr();
                        // When appId is given, the same looked-up meta, which may be null, is
                        // passed for every name.
                        MetaData meta = appId != null && appId.length() > 0 ? metaMgr.getMetaData(appId) :  null;
                        
                        // With only appId given, this is a one-element array holding null, so
                        // saveMetaData still runs once.
                        String[] appNames = (appName != null && appName.length() > 0 ? appName.split(",") : new String[1]);
                        for (int i = 0; i < appNames.length; i++) {
                            saveMetaData(metaMgr, meta, userContext, localLbm.getId(), appNames[i], appId);
                        }
                        
                    }
                    
                    boolean genData = message.getProperty("generateData", false);
                    if (genData) {
                        // Reports and dashboard generation are turned off; indexing follows the
                        // global setting, and only this log's id is processed.
                        boolean runReports = false;
                        boolean runDashboard = false;
                        boolean runIndexing = LogActionsConfiguration.getInstance().isRunIndexing();
                        LogsDataGeneratorQuery query = new LogsDataGeneratorQuery(runReports, runDashboard, runIndexing);
                        admin.generateLogData (new String[] {localLbm.getId()}, query, null);
                    }
                }
                
            }
            }
            catch (Exception e) {
                log.error("Failed to create storage log browsing manager", e);
            }
            
        }
        
        return builder;
            
    }
    
    /**
     * Resolves a metadata entry and links it to the log. A missing meta is looked up by name, and
     * a match replaces appId. If still missing, a new entry is saved, using appId or a fresh
     * numeric id.
     */
    protected void saveMetaData(MetaDataManager metaMgr, MetaData meta, UserContext userContext, String logId, String appName,String appId) throws Exception {
        
        if (meta == null && appName !=null && appName.length() > 0) {
            meta = metaMgr.getMetaDataByName(appName);
            if (meta != null) {
                appId = meta.getId();
            }
        }
        
        if (meta == null) {
            meta = new MetaData();
            if (appId == null || appId.length() == 0) {
                long time = System.currentTimeMillis();
                // Starts at the current millisecond and steps up until the id is free, e.g. if
                // "1000" exists, "1001" is tried next.
                while (metaMgr.getMetaData(String.valueOf(time)) != null) {
                    time++;
                }
                appId = String.valueOf(time);
            }
            meta.setId(appId);
            if (appName != null && appName.length() > 0) {
                meta.setName(appName);
            }
            else {
                // Without a name, the entry is named after its id.
                meta.setName(appId);
            }
            metaMgr.saveMetaData(meta, userContext);
        }
        
        // A null user context links without any check; otherwise linking needs edit rights on that
        // metadata id.
        if (userContext == null || userContext.isMetaDataEditable(appId)) {
            metaMgr.addXplgObjMetaData("Log", logId, appId, true, true);
        }
        
    }

    /**
     * Picks a builder type from the lbm and the request's account, swaps in specialised builders,
     * and loads the lbm's settings. It then overrides them with request fields: file path,
     * pattern, filter, time zone, charset and source type. Returns null when the lbm has no type
     * or no pattern wizard matches.
     */
    public SimpleLogBrowserBuilder createBuilder(LogBrowsingManager lbm, ZalmeRioMessage message, String logCollectionPolicyId) throws Exception {
        String type = lbm.getType();
        if (type != null) {
            
            String host = message.getProperties().getProperty("host");
        
            String accountId = message.getProperties().getProperty("accountId");
            String accountName = message.getProperties().getProperty("accountName");
            Account acc = null;
            
            if (accountId != null && accountId.length() > 0) {
                acc  = AddressBook.getInstance().getAccountById(accountId);
            }
            
            if (acc == null && accountName != null && accountName.length() > 0) {
                acc  = AddressBook.getInstance().getAccountByName(accountName);
            }

            // Agent remote accounts force the remote builder type, and Telnet accounts force the
            // SSH type, whatever type the lbm had.
            if (acc instanceof RemoteXplgAccount && ((RemoteXplgAccount)acc).getRemoteType().equals("Agent")) {
                type = "RemoteLogBuilder";
            }

            if (acc instanceof TelnetAccount) {
                type = "SSH_LOG_TYPE";
            }

            SimpleLogBrowserBuilder builder = (SimpleLogBrowserBuilder) LogBrowserBuilderFactory.getLogBroserBuilderByType(type);

            // A Telnet account ends up with an SSH builder, either through the type set above or
            // through this replacement of a simple builder.
            if (builder.getType().equals("SIMPLE_LOG_TYPE")) {
                if (acc instanceof TelnetAccount) {
                    builder = new SshSimpleBuilder();
                }
            }

            // Because && binds tighter than ||, this means: any external-media builder, or a
            // simple builder with an ExternalAccount, is replaced by a fresh
            // ExternalMediaLogBuilder.
            if (builder.getType().equals("EXTERNAL_MEDIA_LOG_TYPE") ||
                builder.getType().equals("SIMPLE_LOG_TYPE") && acc instanceof ExternalAccount) {
                builder = new ExternalMediaLogBuilder();
            }

            
            
            // The remote builder is configured from the account and the "->" path before the lbm
            // is attached.
            if (builder instanceof RemoteLogBuilder) {
                String filesPath = message.getProperties().getProperty("filesPath");
                String logName = message.getProperties().getProperty("logName");
                LogCollectionSystemManager logCollectionSysMgr = LogCollectionSystemManager.getInstance();
                
                UpdateRemoteBuilder((RemoteLogBuilder)builder, (RemoteXplgAccount) acc, logName, filesPath, logCollectionPolicyId);
            }
            
            
            //A proxy builder is returned as is
            if (acc instanceof RemoteXplgAccount && ((RemoteXplgAccount)acc).getRemoteType().equals("Proxy")) {
                // A proxy builder is returned before setLogBrowserManager, so neither the lbm's
                // settings nor the request fields below are applied to it.
                return builder;
            }
            
            
            // The builder first takes the lbm's settings, so every request field set afterwards
            // overrides them.
            builder.setLogBrowserManager(lbm);
            builder.updateFromLogBrowserManager();
            
            if (host != null && host.length()> 0 && builder instanceof WinEventLogBuilder) {
                ((WinEventLogBuilder)builder).setMachineName(host);
            }

            // The order of checks matters. An FTP builder gets the account whatever its type.
            // Otherwise any AuthenticationAccount goes through setAuthenticationAccount, even on
            // an SSH or external builder. Only after that is the builder type checked.
            if (acc != null) {
                if (builder instanceof FTPSimpleBuilder) {
                    ((FTPSimpleBuilder) builder).setAccount(acc);
                }
                else if (acc instanceof AuthenticationAccount) {
                    builder.setAuthenticationAccount((AuthenticationAccount) acc);
                }else if (builder instanceof SshSimpleBuilder) {
                    ((SshSimpleBuilder) builder).setAccount(acc);
                }else if (builder instanceof ExternalMediaLogBuilder) {
                    ((ExternalMediaLogBuilder) builder).setAccount(acc);
                }
                else if (builder instanceof RemoteLogBuilder) {
                    RemoteLogBuilder remoteBuilder = (RemoteLogBuilder) builder;
                    String filesPath = message.getProperties().getProperty("filesPath");
                    String logName = message.getProperties().getProperty("logName");
                    remoteBuilder.setRemoteAccountId(acc.getId());
                }
            }
            
            
            
            
            String filesPath = message.getProperties().getProperty("filesPath");
            // Remote accounts use filesPath as a "->" path, so the directory split below is
            // skipped for them.
            if (acc instanceof RemoteXplgAccount) {
                
            }
            else if (filesPath != null && filesPath.length() > 0) {
                // Splits the path into directory and file-name pattern. The last "/" is used,
                // unless a "\\" comes later and "/" is not the final character. Text after a "?"
                // is ignored when looking for the separator but stays in the pattern:
                // "/logs/a.log?x" gives directory "/logs/" and pattern "a.log?x".
                int questionMarkIndex = filesPath.lastIndexOf("?");
                String tmpPath = filesPath;
                if (questionMarkIndex > 0) {
                    tmpPath = filesPath.substring(0, questionMarkIndex);
                }
                int index = tmpPath.lastIndexOf("/");
                
                if (index < tmpPath.length() - 1 && index < tmpPath.lastIndexOf("\\")) {
                    index = tmpPath.lastIndexOf("\\");
                }
                
                // A path ending in a separator, e.g. "C:\logs\", is taken whole as the directory.
                // "/var/log/app*.log" splits into "/var/log/" and "app*.log", and a path with no
                // separator gives an empty directory.
                if (index == filesPath.length() - 1) {
                    builder.setLogsDirectory(filesPath);
                }
                else {
                    String directory = filesPath.substring(0, index + 1);
                    String filesNamePattern = filesPath.substring(index + 1);
                    ArrayList nameExprList = new ArrayList(); 
                    NameExpression nameExpr = new NameExpression();
                    nameExpr.setDirectory(directory);
                    nameExpr.setZalmerioNamePatternsStr(filesNamePattern);
                    nameExprList.add(nameExpr);
                    builder.setNameExprList(nameExprList);
                    
                }
            }
            
            //Update pattern
            String logType = message.getProperties().getProperty("logType");
            if (logType == null) {
                // sourceType is read as a fallback key when logType is absent.
                logType = message.getProperties().getProperty("sourceType");
            }
           
            String logTypeGroup = message.getProperties().getProperty("logTypeGroup");
            String systemId = message.getProperties().getProperty("systemId");
            String systemLogId = message.getProperties().getProperty("systemLogId");
            
            String pattern = message.getProperties().getProperty("patterns");
            // The pattern wizard is used only when both systemId and systemLogId are non-empty. A
            // forceUpdate of "true", in any case, reloads scripts and wizards first.
            if (systemId != null && systemId.length() > 0 && systemLogId != null && systemLogId.length() > 0) {
                String forceUpdateStr = message.getProperties().getProperty("forceUpdate");
                boolean forceUpdate = forceUpdateStr != null && forceUpdateStr.equalsIgnoreCase("true");
                PatternWizardManager mgr = PatternWizardManager.getInstance();
                if (forceUpdate) {
                    ZalmerioScriptEngine.getInstance().checkForChanged();
                    mgr.forceUpdate();
                }
                // Wizards are looked up by the lowercased systemId.
                PatternWizardScriptWrapper wrapper = mgr.getPatternWizardWrapper(systemId.toLowerCase());
                if (wrapper == null) {
                    log.error("No wizard was found for " + systemId);
                    responseMessage.setError("No wizard was found for " + systemId);
                    // With no wizard, null is returned, and createLog passes that null back as its
                    // own result.
                    return null;
                }
                
                String currPattern = pattern;
                if (currPattern == null) {
                    currPattern = "";
                }
                // The separator token is turned into newlines before the wizard sees the pattern.
                // The wizard's result replaces the request pattern only when it is non-empty.
                currPattern = currPattern.replaceAll("XPLG_SDK_SEP", "\n");
                String zalmerioPattern = wrapper.buildPattern(systemLogId, currPattern);
                if (zalmerioPattern != null && zalmerioPattern.length() > 0) {
                    pattern = zalmerioPattern;
                }
                // Without a request type, the type comes from the wizard's "typetag". The group is
                // set to "system#" plus the system name only when a type was found, e.g. name
                // "nginx" gives "system#nginx".
                if (logType== null || logType.length() == 0) {
                    JSONObject logInfoObj = wrapper.getLogInfo(systemLogId);
                    if (logInfoObj !=  null) {
                        logType = (String) logInfoObj.get("typetag");
                        if (logType != null && logType.length() > 0) {
                        	JSONObject systemDefObj = wrapper.getSystemDef();
                        	if (systemDefObj != null && systemDefObj.containsKey("name")) {
                        		logTypeGroup = "system#" + systemDefObj.get("name");
                        	}
                        }
                    }
                }
            }
            
            if (pattern != null && pattern.length() > 0) {
                // The replacement runs again because a request pattern that skipped the wizard
                // still holds separator tokens.
                builder.setRecordPattern(pattern.replaceAll("XPLG_SDK_SEP", "\n"));
            }
            
            String dataFilterQuery = message.getPropertyStr("dataFilterQuery", null);
            // An absent dataFilterQuery leaves the builder's filter as loaded from the lbm; an
            // empty string clears it; any other text replaces it.
            if (dataFilterQuery != null) {
                if (dataFilterQuery.length() == 0) {
                    builder.setDataFilterQuery(null);
                }
                else {
                builder.setDataFilterQuery(dataFilterQuery);
                }
            }
            
            String timezone = message.getPropertyStr("timezone", null);
            if (timezone != null && timezone.length() > 0) {
                builder.setTimeZoneId(timezone);
            }
            
            String charset = message.getPropertyStr("charset", null);
            if (charset != null && charset.length() > 0) {
                builder.setCharset(charset);
            }
            
            
            
            
            //Update the source type
            if (logType != null && logType.length() > 0) {
                // Source type and group are set last, so request or wizard values override what
                // updateFromLogBrowserManager loaded.
                builder.setSourceTypes(logType);
            }
            
            if (logTypeGroup != null && logTypeGroup.length() > 0) {
                builder.setSourceTypesGroup(logTypeGroup);
            }
            
            return builder;
        }
        return null;
    }

    /**
     * Builds a Windows event log from the request. The account is resolved with the same
     * id-then-name rule and the same error texts. Host, file type, optional file path and UNC flag
     * are set, then the default pattern is applied before updateBuilder produces the lbm.
     */
    public LogBrowsingManager createWinEventLog(ZalmeRioMessage message, String logCollectionPolicyId) throws Exception {
        String type = "SIMPLE_LOG_TYPE";

        String host = message.getProperties().getProperty("host");
        
        String accountId = message.getProperties().getProperty("accountId");
        String accountName = message.getProperties().getProperty("accountName");
        String fileType = message.getProperties().getProperty("winEventFileType");
        
        String filesPath = message.getProperties().getProperty("filesPath");
        boolean hasFilePath = StringUtil.isNotEmpty(filesPath);
        
        String isUnc = message.getProperties().getProperty("unc");
        
        Account acc = null;
        if (StringUtil.isNotEmpty(accountId)) {
            acc  = AddressBook.getInstance().getAccountById(accountId);
        }
        
        if (acc == null && StringUtil.isNotEmpty(accountName)) {
            acc  = AddressBook.getInstance().getAccountByName(accountName);
        }
        
        // A supplied but unknown account stops creation; the error names the id when one was
        // given.
        if (acc == null && (StringUtil.isNotEmpty(accountId) || StringUtil.isNotEmpty(accountName))) {
            if (StringUtil.isNotEmpty(accountId)) {
                responseMessage.setError("Unable to find account with id: " + accountId);
            }
            else {
                responseMessage.setError("Unable to find account with name: " + accountName);
            }
            return null;
        }

        WinEventLogBuilder builder = (WinEventLogBuilder) LogBrowserBuilderFactory.getLogBroserBuilderByType("eventViewerLog");
        if (acc != null) {
            builder.setBuilderAccount(acc);
        }
        
        // Without filesPath, the file type doubles as the log name, e.g. winEventFileType
        // "Security" gives log name "Security". With a path, the path becomes both the log name
        // and the file path.
        if (!hasFilePath) {
            filesPath = fileType;
        }
        
        String[] names = new String [] {fileType};
        builder.setLogsNames(names);
        builder.setLogName(filesPath);
        builder.setConnectionType(WinEventLogBuilder.WinConnectionType.SIMPLE);
        builder.setMachineName(host);
        builder.setFileType(fileType);
        if (hasFilePath) {
            builder.setFilePath(filesPath);
        }
        builder.setLogType(fileType);
        
        // Only the exact text "true" sets UNC mode.
        if (isUnc != null && isUnc.equals("true")) {
            builder.setUNC();
        }
        
        
        // The default pattern is applied before updateBuilder so that the built lbm carries it.
        builder.updateWithDefaultPattern();
        builder.updateBuilder();
        return builder.getLogBrowserManager();
    }
    
    
    /**
     * Builds a file-based log chosen by account type: Telnet gives SSH, ExternalAccount gives
     * external media, an Agent remote account gives RemoteLogBuilder, a Proxy gives "Proxy", and
     * anything else stays simple. Remote accounts skip the default record pattern, and the remote
     * builder is configured through UpdateRemoteBuilder.
     */
    public LogBrowsingManager createSimpleLog(ZalmeRioMessage message, String logCollectionPolicyId) throws Exception {
        String type = "SIMPLE_LOG_TYPE";

        String host = message.getProperties().getProperty("host");
        String accountId = message.getProperties().getProperty("accountId");
        String accountName = message.getProperties().getProperty("accountName");

        Account acc = null;
        if (accountId != null && accountId.length() > 0) {
            acc  = AddressBook.getInstance().getAccountById(accountId);
        }
        
        if (acc == null && accountName != null && accountName.length() > 0) {
            acc  = AddressBook.getInstance().getAccountByName(accountName);
        }
        
        // Same account rule as in updateLBM: a supplied but unknown id or name returns null with
        // an error.
        if (acc == null && ((accountId != null && accountId.length() > 0) || (accountName != null && accountName.length() > 0))) {
            if (accountId != null && accountId.length() > 0) {
                responseMessage.setError("Unable to find account with id: " + accountId);
            }
            else if (accountName != null && accountName.length() > 0) {
                responseMessage.setError("Unable to find account with name: " + accountName);
            }
            return null;
        }

        // A remote account whose type is neither Agent nor Proxy keeps the simple type but still
        // skips the default pattern.
        boolean isAddDefaultPattern = true;
        if (acc instanceof TelnetAccount) {
            type = "SSH_LOG_TYPE";
        }
        else if (acc instanceof ExternalAccount) {
            type = "EXTERNAL_MEDIA_LOG_TYPE";
        }
        else if (acc instanceof RemoteXplgAccount) {
            isAddDefaultPattern = false;
            if (((RemoteXplgAccount)acc).getRemoteType().equals("Agent")) {
                type = "RemoteLogBuilder";
            }
            else if (((RemoteXplgAccount)acc).getRemoteType().equals("Proxy")) {
                type = "Proxy";
            }
            
        }
        
        if (type != null) {
            SimpleLogBrowserBuilder builder = (SimpleLogBrowserBuilder) LogBrowserBuilderFactory.getLogBroserBuilderByType(type);
            // the log's id is made from its name: "name_time"
            builder.setName(message.getProperties().getProperty("logName"));
            if (isAddDefaultPattern) {
                builder.setRecordPattern("{string}");
            }
            
            // The account is assigned in this order: FTP builder first, then any
            // AuthenticationAccount, then external media, then remote. Unlike createBuilder, there
            // is no SSH branch.
            if (acc != null) {
                if (builder instanceof FTPSimpleBuilder) {
                    ((FTPSimpleBuilder) builder).setAccount(acc);
                }
                else if (acc instanceof AuthenticationAccount) {
                    builder.setAuthenticationAccount((AuthenticationAccount) acc);
                }
                else if (builder instanceof ExternalMediaLogBuilder) {
                    ((ExternalMediaLogBuilder) builder).setAccount(acc);
                }
                else if (builder instanceof RemoteLogBuilder) {
                    String logName = message.getProperties().getProperty("logName");
                    String filesPath = message.getProperties().getProperty("filesPath");
                    
                    // The remote builder takes its log name and "->" path from the request and may
                    // use the request's policy id.
                    UpdateRemoteBuilder((RemoteLogBuilder)builder, (RemoteXplgAccount) acc, logName, filesPath, logCollectionPolicyId);
                }
            }
            
            // Data-source updating is turned off before updateBuilder, the same pair of flags
            // createLog sets.
            builder.setUpdateDataSource(false);
            builder.setIgnoreDSUpdate(true);
            builder.updateBuilder();
            return builder.getLogBrowserManager();
            
        }
        return null;
    }
    
}
