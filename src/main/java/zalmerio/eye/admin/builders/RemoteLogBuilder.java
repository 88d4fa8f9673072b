/*
 * Builds local log entries that mirror logs held on a remote server: either one remote log
 * (remoteLogId) or a batch picked by remote module ids and remote log ids. Connection details come
 * from a remote account in the address book, else from a registered cloud node id, else from
 * explicit protocol, host, port and context, in that order. For a single log, updateBuilder builds
 * either a REMOTE_LOG_TYPE log through the parent builder or a ProxyLogBrowser, depending on the
 * account's collect-logs flag. For a batch, updateRemoteModules fetches the remote folder tree,
 * buildLogsPaths records each selected item's folder path, and save creates matching local folders
 * and logs, mapping old ids to new ones in newLogIds. The same builder is reused for every log in
 * a batch, so per-log state (ID, name, patterns, source types, app tag names) is reset before each
 * one.
 */
package zalmerio.eye.admin.builders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.helpers.RemoteAdminHelper;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.remote.RemoteXplgAccount;
import zalmerio.eye.messaging.producers.data.GetModulesMembersProducerHandler;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.remote.ProxyDataBuilder;
import zalmerio.eye.remote.ProxyLogBrowser;
import zalmerio.eye.remote.RemoteLogDataSource;
import zalmerio.eye.template.Template;
import zalmerio.eye.template.TemplateManager;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.HostsManager;

/**
 * The remote account decides the kind of log built: accounts that collect logs give
 * REMOTE_LOG_TYPE, all others PROXY_LOG_TYPE.
 */
public class RemoteLogBuilder extends SimpleLogBrowserBuilder {
	protected String description;
	protected String hostAddr;
	protected String port;
	protected String protocol = "http";
	protected String remoteLogId;
	protected String remoteModuleId;
	protected String remoteZalmeRioId = "";
	protected String remoteContext = "logeye";
	protected String userName;
	protected String password;
	protected JobStatus status;
	protected String moduleId;
	/**
	 * Only the keys are read; each key is the id of a remote module selected for import.
	 */
	protected HashMap remoteModulesIds;
	/**
	 * Only the keys are read; each key is the id of a remote log selected for import on its own.
	 */
	protected HashMap remoteLogsIds;
	/**
	 * Remote module id to Module, filled by updateRemoteModules; the entry under the key
	 * "rootModule" is the top of the tree that buildLogsPaths walks.
	 */
	protected HashMap remoteModules;
	/**
	 * Total shown in progress messages: directly selected logs plus every member below the
	 * selected modules.
	 */
	protected int numberOfRemoteLogs = 0;
	protected int numberOfSavedLogs = 0;
	/**
	 * Incremented for each generated proxy-log ID and each folder created.
	 */
	protected int counter = 0;
	/**
	 * When empty, connections use remoteZalmeRioId and then the explicit address fields instead.
	 */
	protected String remoteAccountId = "";
	protected HashSet applicationsIds = new HashSet();
	protected boolean enabled = true;
	protected boolean compressTraffic = true;
	/**
	 * When true, saveModule reuses a folder of the same name under the parent instead of creating
	 * a second one.
	 */
	protected boolean searchForExistingModules = false;
	/**
	 * Remote log id to the id returned when the local copy was added; created on first use, so it
	 * stays null if nothing was saved.
	 */
	protected HashMap<String, String> newLogIds = null;
	/**
	 * Remote item id to the folder names from the remote root down to that item, excluding the
	 * item itself.
	 */
	private HashMap<String, List<String>> paths;
	/**
	 * Comma-separated app tag names waiting for updateApptags, which consumes and clears them.
	 */
	private String appTagsNames;
	/**
	 * Names of the tags that the last updateApptags call had to create.
	 */
	public HashSet<String> newAppTagsNames;
	
	public static final String PROXY_LOG_TYPE = "PROXY_LOG_TYPE";
	public static final String REMOTE_LOG_TYPE = "REMOTE_LOG_TYPE";

	/**
	 * Custom query added to the request for the remote module tree; copied from the account.
	 */
	private String query;
	
	/**
	 * Creates builder of ProxyLogBrowser
	 */
	public RemoteLogBuilder() {
	}

	/**
	 * With a single remote log, the module tree and log count are refreshed only for new logs,
	 * then that log is rebuilt; without one, only the tree and count are refreshed and the saving
	 * is left to save.
	 */
	public void updateBuilder() throws ZalmerioBuilderException {
		if (remoteLogId != null) {
			if (!isEditMode) {
				updateModulesAndLogs();
			}
			updateBuildersLog(); //update remote log
		} else {
			updateModulesAndLogs(); //update remoteModules and remoteLogsIds
		}
	}

	/**
	 * App tags are linked to getID(), so they are applied once saving has finished.
	 */
	protected void postSaveActions() {
		updateApptags();
	}
	
	/**
	 * Paths are rebuilt first so paths.get(remoteLogId) matches the current remote tree; the log
	 * is then added in the deepest folder of that path under the chosen folder.
	 */
	protected void setParentModule(String parentFolderId) throws Exception {
		buildLogsPaths();
		Module parentModule = SiteManagment.getInstance().getModuleFromId(
				parentFolderId);
		
		// paths is null when no remote tree was fetched; an id missing from paths gives null, and
		// buildLogHierarchy then returns the parent folder unchanged.
		if(paths != null && paths.size()>0) {
			parentModule = buildLogHierarchy(paths.get(remoteLogId), parentModule, true);
		}
		
		// An edited log keeps its host; a new log with no host, or any batch, takes the host
		// derived from the remote log.
		if (!isEditMode && (StringUtil.isEmpty(getHost()) || isMultiLogs())) {
			updateHostFromRemoteAccount();
			if(StringUtil.isNotEmpty(getHost())) {
				logBrowser.setHost(getHost());
				logBrowser.setCustomHost(true);
			}
		}
		SiteAdministrator admin = SiteManagment.getAdminInstance();
		admin.addLogBrowser(logBrowser, parentModule, this.userContext);
	}

	protected void updateBuildersLog() throws ZalmerioBuilderException {
		updateBuildersLog(this.getRemoteLogId(), this.getName(),this.getDescription());
	}

	/**
	 * Builds nothing when no account is found for remoteAccountId. The enabled and compress flags
	 * are copied from the account in both branches because createDataBuilder and
	 * createRemoteLogDataSource read them; only collecting accounts apply app tags at once.
	 */
	protected void updateBuildersLog(String remoteLogId, String logName, String logDesc) throws ZalmerioBuilderException {
		RemoteXplgAccount acc = (RemoteXplgAccount)AddressBook.getInstance().getAccountById(this.remoteAccountId);
		if(acc==null) {
			return;
		}
		if (acc.isCollectLogs()) {
			this.enabled = acc.isEnabled();
			this.compressTraffic = acc.isCompressTraffic();
			updateRemoteLog(remoteLogId);
			updateApptags();
		} else {
			this.enabled = acc.isEnabled();
			this.compressTraffic = acc.isCompressTraffic();
			updateProxyLog(remoteLogId, logName,logDesc);
		}
	}
	
	/**
	 * Copies every connection setting from the account. A host already set is kept, while
	 * hostAddr, the address used to connect, is always replaced. The type follows the account's
	 * collect-logs flag, and nothing changes if the account is not found.
	 */
	protected void updateInformationFromAccount() {
		RemoteXplgAccount acc = (RemoteXplgAccount)AddressBook.getInstance().getAccountById(this.remoteAccountId);
		if(acc==null) {
			return;
		}
		this.enabled = acc.isEnabled();
		this.compressTraffic = acc.isCompressTraffic();
		this.setPort(acc.getHttpPort());
		if(this.host == null || this.host.length() == 0) { // keep the log's own host if one is already set
			this.setHost(acc.getHostName());
		}
		this.setHostAddr(acc.getHostName());
		this.protocol = acc.getConType();
		this.setRemoteContext(acc.getContext());
		this.enabled = acc.isEnabled();
		this.compressTraffic = acc.isCompressTraffic();
		this.setUserName(acc.getUserName());
		this.setPassword(acc.getPwd());
		this.query = acc.getQuery();
		if (acc.isCollectLogs()) {
			this.setType(RemoteLogBuilder.REMOTE_LOG_TYPE);
		} else {
			this.setType(RemoteLogBuilder.PROXY_LOG_TYPE);
		}
	}
	
	/**
	 * Builds a proxy log for logId. The account id is preferred, then the remote node id, and
	 * finally the explicit protocol, host, port and context. A builder failure is rethrown as
	 * ZalmerioBuilderException.
	 */
	protected void updateProxyLog(String logId, String logName, String logDesc) throws ZalmerioBuilderException {
		this.setType(RemoteLogBuilder.PROXY_LOG_TYPE);
		ProxyLogBrowser logBrowser = new ProxyLogBrowser();
		// Batch saves reset the ID to null before each log, so every log gets its own generated ID
		// here.
		if (getLogBrowserID() == null) {
			setID(RemoteAdminHelper.generateID(logName, counter++)); // if log name is empty, generates
		}
		logBrowser.setID(getLogBrowserID());
		logBrowser.setName(logName);
		logBrowser.setDescription(logDesc);
		logBrowser.setType(RemoteLogBuilder.PROXY_LOG_TYPE);

		// The data builder gets the same connection settings plus the remote log id; the account
		// id is added only when one is set.
		ProxyDataBuilder pds = createDataBuilder(logId);
		if (this.remoteAccountId != null && this.remoteAccountId.length() > 0) {
			pds.setRemoteAccountId(this.remoteAccountId);
		}
		pds.initProxyBuilder();

		try {
			LogBrowsingManager lb = null;
			if (this.remoteAccountId != null && this.remoteAccountId.length() > 0) {
				lb = logBrowser.getLbmFromRemote(this.remoteAccountId, logId,
						false);
			} else {
				if (this.remoteZalmeRioId != null && this.remoteZalmeRioId.length() != 0) { 
					lb = logBrowser.getLbmFromRemote(this.remoteZalmeRioId, logId);
				} else {
					lb = logBrowser.getLbmFromRemote(this.getProtocol(), this.getHostAddr(), this
							.getPort(), this.getRemoteContext(), logId, null, false, this.compressTraffic);
				}
			}

			logBrowser.setLogBrowsingManager(lb);
			logBrowser.setLinearDataBuilder(pds);
			logBrowser.setUsingProxy(false);
			// if the log name is empty, we change the name of the ID to the
			// name of the log instead of the generated run Id
			if (logName == null || logName.length() == 0) {
				logBrowser.setName(lb.getName());
				this.setID(RemoteAdminHelper.generateID(lb.getName()));
				logBrowser.setID(this.getLogBrowserID());
			}
			logBrowser.setHost(this.getHost());
			logBrowser.setCustomHost(this.isCustomHost());

			// This browser becomes the builder's result, which saveLogs and saveModule read back
			// through getLogBrowserManager.
			setLogBrowserManager(logBrowser);
		} catch (Exception e) {
			// Any failure aborts the build before the new browser is installed, so the previous
			// result stays in place.
			e.printStackTrace();
			throw new ZalmerioBuilderException(e.getMessage(), e);
		}
	}

	protected void updateRemoteLog(String remoteLogId) throws  ZalmerioBuilderException {
		// Batch saves call clearPatterns before each log, so every log in a batch takes its remote
		// default pattern here.
		this.setType(RemoteLogBuilder.REMOTE_LOG_TYPE);

		// no pattern set yet: take the default pattern of the remote log
		if(getPatternCount() == 0) {
			updateDefaultPattern(remoteLogId);
		}
		
		super.updateBuilder();
	}

	/**
	 * Each comma-separated name is resolved to existing metadata by name, or a new item is saved;
	 * every id is linked to this log and the set replaces applicationsIds. Example: "web,db" with
	 * only "web" known creates "db", puts "db" in newAppTagsNames and links both ids.
	 */
	protected void updateApptags() {
		if (appTagsNames != null && appTagsNames.length() > 0) {
			HashSet<String> apptagsIds = new HashSet<String>();
			String appTagId = null;
			// update appTags
			MetaDataManager metaMgr = SiteManagment.getInstance()
					.getMetaDataMgr();
			newAppTagsNames = new HashSet<String>();
			// Names are used exactly as split, so "web, db" yields a tag named " db".
			String[] tagsArr = appTagsNames.split(",");
			for (int i = 0; i < tagsArr.length; i++) {
				MetaData appTag = metaMgr.getMetaDataByName(tagsArr[i]);
				if (appTag == null) {
					appTagId = ZalmerioUtil.generateID(tagsArr[i]);
					appTag = new MetaData();
					appTag.setName(tagsArr[i]);
					appTag.setId(appTagId);
					metaMgr.saveMetaData(appTag);
					newAppTagsNames.add(tagsArr[i]);
				} else {
					appTagId = appTag.getId();
				}
				metaMgr.addXplgObjMetaData("Log", this.getID(), appTagId, true);
				apptagsIds.add(appTagId);
			}
			setApplicationsIds(apptagsIds);
		}
		// Clearing makes the names one-shot: a later call does nothing until updateDefaultPattern
		// or setApptagNamesFromRemote sets them again, and with no names applicationsIds is left
		// unchanged.
		appTagsNames = null;
	}

	/**
	 * Replaces the parent's data source with one pointed at the remote log.
	 */
	protected LogDataSource createLogDataSource() throws Exception {
		return createRemoteLogDataSource();
	}
	
	/**
	 * The remote log id comes from the field, not an argument, so setRemoteLogId must be called
	 * first; user name and password are set only when not null.
	 */
	protected RemoteLogDataSource createRemoteLogDataSource() {
		RemoteLogDataSource remoteLogDataSource = new RemoteLogDataSource();
		remoteLogDataSource.setHost(this.getHostAddr());
		remoteLogDataSource.setPort(this.getPort());
		remoteLogDataSource.setRemoteLogId(this.getRemoteLogId());
		remoteLogDataSource.setUseRemoteLogOnlineDs(true);
		remoteLogDataSource.setRemoteAccountId(this.getRemoteAccountId());
		remoteLogDataSource.setRemoteZalmeRioId(this.getRemoteZalmeRioId());
		remoteLogDataSource.setContext(this.getRemoteContext());
		remoteLogDataSource.setProtocol(this.getProtocol());
		if (this.getUserName() != null) {
			remoteLogDataSource.setUserName(this.getUserName());
		}
		if (this.getPassword() != null) {
			remoteLogDataSource.setPassword(this.getPassword());
		}
		remoteLogDataSource.setEnabled(this.enabled);
		remoteLogDataSource.setCompressTraffic(this.compressTraffic);
		return remoteLogDataSource;
	}
	
	/**
	 * Opens the remote log with the usual source order and asks HostsManager for a host based on
	 * that log and the account. The custom-host flag is set only for a non-empty result, and
	 * failures are only logged, leaving the host as it was.
	 */
	public void updateHostFromRemoteAccount() {
		LogBrowsingManager lb = null;
		ProxyLogBrowser logBrowser = new ProxyLogBrowser();
		logBrowser.setID(getLogBrowserID());
		logBrowser.setType(RemoteLogBuilder.PROXY_LOG_TYPE);
		try {
			if (this.remoteAccountId != null && this.remoteAccountId.length() > 0) {
				lb = logBrowser.getLbmFromRemote(this.remoteAccountId, getRemoteLogId(), false);
			} else {
				if (this.remoteZalmeRioId != null && this.remoteZalmeRioId.length() != 0) { 
					lb = logBrowser.getLbmFromRemote(this.remoteZalmeRioId, getRemoteLogId());
				} else {
					lb = logBrowser.getLbmFromRemote(this.getProtocol(), this.getHostAddr(), this
						.getPort(), this.getRemoteContext(), getRemoteLogId(), null, false, compressTraffic);
				}
			}
			if (lb != null) {
				RemoteXplgAccount remoteAccount = (RemoteXplgAccount)AddressBook.getInstance().getAccountById(this.remoteAccountId);
				String host = HostsManager.getInstance().getHostFromRemoteAccount(lb, remoteAccount);
				setHost(host);
				if(StringUtil.isNotEmpty(getHost())) {
					setCustomHost(true);
				}
			}
		}catch (Exception e) {
			log.error("Error in updating host of remote log", e);		}
	}

	/**
	 * Stores the names for the next updateApptags call; a failed lookup stores null, which turns
	 * that call into a no-op.
	 */
	public void setApptagNamesFromRemote() {
		String tagsNames = getApptagNamesFromRemote();
		appTagsNames = tagsNames;
	}
	
	/**
	 * Returns null when the remote log has no tags or cannot be reached.
	 */
	public String  getApptagNamesFromRemote() {
		String appTags = null;
		LogBrowsingManager lb = null;
		ProxyLogBrowser logBrowser = new ProxyLogBrowser();
		logBrowser.setID(getLogBrowserID());
		logBrowser.setType(RemoteLogBuilder.PROXY_LOG_TYPE);
		try {
			if (this.remoteAccountId != null && this.remoteAccountId.length() > 0) {
				lb = logBrowser.getLbmFromRemote(this.remoteAccountId, getRemoteLogId(), false);
			} else {
				if (this.remoteZalmeRioId != null && this.remoteZalmeRioId.length() != 0) { 
					lb = logBrowser.getLbmFromRemote(this.remoteZalmeRioId, getRemoteLogId());
				} else {
					lb = logBrowser.getLbmFromRemote(this.getProtocol(), this.getHostAddr(), this
						.getPort(), this.getRemoteContext(), getRemoteLogId(), null, false, compressTraffic);
				}
			}
			if (lb != null && lb.getAppTags() != null && lb.getAppTags().length() > 0) {
				appTags = lb.getAppTags();
			}
		}catch (Exception e) {
			log.error("Error on set app tag names from remote log", e);
		}
		return appTags;
	}
	
	/**
	 * Copies the remote log's settings into this builder: pattern, template settings, name and
	 * description when empty, host, source types and app tag names. Errors are only logged, so
	 * after a failure the builder keeps whatever it held before.
	 */
	protected void updateDefaultPattern(String remoteLogId) {
		ProxyLogBrowser logBrowser = new ProxyLogBrowser();
		logBrowser.setID(getLogBrowserID());
		logBrowser.setType(RemoteLogBuilder.PROXY_LOG_TYPE);

		ProxyDataBuilder pds = createDataBuilder(remoteLogId);
		pds.setUseRemoteLogOnlineDs(true);
		if (this.remoteAccountId != null && this.remoteAccountId.length() > 0) {
			pds.setRemoteAccountId(this.remoteAccountId);
		}
		pds.initProxyBuilder();
		try {
			LogBrowsingManager lb = null;
			if (this.remoteAccountId != null && this.remoteAccountId.length() > 0) {
				lb = logBrowser.getLbmFromRemote(this.remoteAccountId, remoteLogId, false);
			} else {
				if (this.remoteZalmeRioId != null && this.remoteZalmeRioId.length() != 0) { 
					lb = logBrowser.getLbmFromRemote(this.remoteZalmeRioId, remoteLogId);
				} else {
					lb = logBrowser.getLbmFromRemote(this.getProtocol(), this.getHostAddr(), this
						.getPort(), this.getRemoteContext(), remoteLogId, null, false, compressTraffic);
				}
			}
			if (lb != null) {
				String zalmerioPattern = null;
				zalmerioPattern = LogAdminHelper.getZalmerioPattern(lb);
				if (zalmerioPattern != null && zalmerioPattern.length() != 0) {
					// For online DB logs a trailing delimiter token is dropped, the rest become
					// "*;*" and the result is wrapped in @XPLG@ markers. Example:
					// "a(-DELIM-)b(-DELIM-)" becomes "a(-DELIM-)b", then "a*;*b", then
					// "@XPLG@a*;*b@XPLG@".
					if (lb.getType().equals("ONLINE_DB_LOG_TYPE")) {
						if (zalmerioPattern.endsWith("(-DELIM-)")) {
							zalmerioPattern = zalmerioPattern.substring(0,zalmerioPattern.length() - "(-DELIM-)".length());
						}
						zalmerioPattern = ZalmerioUtil.replaceAll(zalmerioPattern,
								"(-DELIM-)", "*;*");
						zalmerioPattern = "@XPLG@" + zalmerioPattern + "@XPLG@";
					}
				} else if (lb.getType().equals("EVENT_VIEWER_TYPE")) {
					zalmerioPattern = WinEventLogBuilder.createDefaultPattern();
				}
				setRecordPattern(zalmerioPattern);

				Template requestTemplate = null;
				// The remote log's template name is matched case-insensitively against all
				// templates, and the first match wins.
				if (lb.getTemplate() != null) {
					TemplateManager tmg = SiteManagment.getInstance()
							.getTemplateManager();
					Template[] templates = tmg.getAllTemplates(null);
					for (int i = 0; i < templates.length; i++) {
						if (templates[i].getName().equalsIgnoreCase(
								lb.getTemplate())) {
							requestTemplate = templates[i];
							break;
						}
					}
				}

				// The template's DataBrowsingManager element and its BrowsingInfo child supply the
				// settings below.
				if (requestTemplate != null) {
					this.templateMode = true;
					Element templateElem = requestTemplate.getXmlData();
					Element templateDataBrowsing = XMLUtil.getElementByTagName(
							templateElem, "DataBrowsingManager");
					Element templateBrowsingInfoElem = XMLUtil.getElementByTagName(
							templateDataBrowsing, "BrowsingInfo");
					
					String srcLogTypes = XMLUtil.getAttribute(templateDataBrowsing,
							"sourceTypes", null);
					// Remote source types are added to the template's unless already contained in
					// its string. Example: template "apache" and remote "apache,iis" give
					// "apache,iis".
					if (srcLogTypes != null) {
						if(lb.getSourceTypes() != null) {
							String[] lbSourceTypes = lb.getSourceTypes().split(",");
							for(String type : lbSourceTypes) {
								if(!srcLogTypes.contains(type)) {
									srcLogTypes = srcLogTypes + "," + type;
								}
							}
						}
						super.setSourceTypes(srcLogTypes);
					}
					String srcGrpLogType = XMLUtil.getAttribute(templateDataBrowsing,
							"sourceTypesGroup", null);
					if (srcGrpLogType != null) {
						super.setSourceTypesGroup(srcGrpLogType);
					}
					
					String templateCharset = XMLUtil.getAttribute(
							templateDataBrowsing, "charset", null);
					if (templateCharset != null && templateCharset.length() > 0) {
						setCharset(templateCharset); //set template charset
					}
					String templateTimeZone = XMLUtil.getAttribute(
							templateBrowsingInfoElem, "time_zone", null);
					if (templateTimeZone != null && templateTimeZone.length() > 0) {
						setTimeZoneId(templateTimeZone); //set template Timezone
					}

					// set recordPattern
					Element templaterecordBuilderElem = XMLUtil
							.getElementByTagName(templateDataBrowsing,
									"RecordBuilder");
					// A multi-pattern parser in the template replaces the pattern set from the
					// remote log above.
					if (templaterecordBuilderElem != null) {
						Element multiParserBuilderElem = XMLUtil
								.getFirstElementByTagName(
										templaterecordBuilderElem,
										"MultiPatternsParser");
						if (multiParserBuilderElem != null) {
							setRecordPattern(LogAdminHelper
									.getLogPatternFromParser(templaterecordBuilderElem));
						}
					}
					RecordMask masker = null;
					// set mask if exist
					Element recordMaskBuilderElem = XMLUtil
							.getFirstElementByTagName(templateDataBrowsing,
									"RecordMask");
					if (recordMaskBuilderElem != null) {
						masker = new RecordMask();
						masker.setConfiguration(recordMaskBuilderElem);
						masker.setLogBrowserID(this.logBrowserID);
					}

					CustomizationManager cusmang = null;
					// set customize if exist
					Element customizeBuilderElem = XMLUtil
							.getFirstElementByTagName(templateDataBrowsing,
									"CustomizationManager");
					if (customizeBuilderElem != null) {
						cusmang = new CustomizationManager();
						cusmang.setConfiguration(customizeBuilderElem);
						if (masker != null) {
							cusmang.setMask(masker);
						}
					}
					// Both are assigned even when the template lacks them, so such a template
					// clears any earlier mask or customization.
					this.masker = masker;
					this.customizationManager = cusmang;

				}if(getName() == null || getName().length() == 0){
					setName(lb.getName());
				}
				if(getDescription() == null || getDescription().length() == 0){
					setDescription(lb.getDescription());
				}
				// The host is always replaced here, and the custom-host flag is set even when the
				// result is empty.
				RemoteXplgAccount remoteAccount = (RemoteXplgAccount)AddressBook.getInstance().getAccountById(this.remoteAccountId);
				String host = HostsManager.getInstance().getHostFromRemoteAccount(lb, remoteAccount);
				setHost(host);
				setCustomHost(true);
				// Remote source types apply only when none came from the template; saveModule
				// nulls them before each log so every log starts fresh.
				if(getSourceTypes() == null && lb.getSourceTypes() != null && lb.getSourceTypes().length() > 0){ 
					if(lb.getSourceTypesIds() != null && lb.getSourceTypesIds().length() > 0) {
						setSourceTypesIds(lb.getSourceTypesIds());
					}
					setSourceTypes(lb.getSourceTypes());
				}
				if(lb.getAppTags() != null && lb.getAppTags().length() > 0) {
					// Kept for updateApptags, which runs once the log has its ID.
					appTagsNames = lb.getAppTags();
				}
			}
		} catch (Exception e) {
			log.error("Failed to get zalmerio pattern from remote log " + remoteLogId,e);
		}
	}

	/**
	 * Counts directly selected logs plus, for each selected module found in the fetched tree,
	 * every member below it, folders included. Example: a module holding 2 logs and a subfolder of
	 * 3 logs counts 3 + 3 = 6. If fetching fails, counting uses whatever tree was held before.
	 */
	protected void updateModulesAndLogs() {
		this.numberOfRemoteLogs = (remoteLogsIds != null) ? remoteLogsIds.size() : 0;
		if (this.remoteModulesIds != null) {
				try {
					updateRemoteModules();
				} catch (Exception e) {
					log.error("Failed to update remote modules", e);
				}
				if (this.remoteModules != null) {
					Iterator it = this.remoteModulesIds.keySet().iterator();
					Module mod = null;
					while (it.hasNext()) {
						String modId = (String) it.next();
						mod = (Module) this.remoteModules.get(modId);
						if (mod != null) {
							this.numberOfRemoteLogs += getChildrenCount(mod, true);
						}
					}
				}
		}
	}
	
	/**
	 * Counts direct members, then with recurse adds the count under each member typed "Module"; a
	 * member missing from remoteModules adds 0.
	 */
	protected int getChildrenCount(zalmerio.eye.Module module, boolean recurse) {
		int result = 0;
		if (module == null) return result;
		result = module.getModuleMembers().size();
		if (!recurse) {
			return result;
		}
		for(int i=0; i < module.getModuleMembers().size(); i++) {
			ModuleMember mm = (ModuleMember)module.getModuleMembers().get(i);
			String memberId = mm.getId();
			if (mm.getType().equals("Module")) {
				zalmerio.eye.Module mod = this.getModule(memberId);
				result += getChildrenCount(mod,recurse);
			}
		}
		return result;
	}

	/**
	 * Looks only in the fetched remote tree, never in local folders.
	 */
	protected zalmerio.eye.Module getModule(String id) {
		if (id == null || this.remoteModules == null) {
			return null;
		}
		return (zalmerio.eye.Module)this.remoteModules.get(id);
	}
	
	/**
	 * Does nothing when the node is disabled, leaving remoteModules as it was. Credentials are
	 * sent only for a non-empty user name; the tree from the reply replaces remoteModules.
	 */
	public void updateRemoteModules() throws Exception {
		XplgNode xplgNode = getXplgNode();
		if(xplgNode != null && xplgNode.isEnabled()) {
			GetModulesMembersProducerHandler handler = new GetModulesMembersProducerHandler();
			handler.addCustomQuery(query);
			ZalmeRioClientCommunication comm = xplgNode.createZalmeRioClientCommunication();
			if(userName != null && userName.length() > 0) {
				comm.setUser(userName);
				comm.setPassword(password);
			}
			comm.connect();
			ZalmeRioMessageExecuter executer = comm.createZalmeRioMessageExecuter();
			executer.sendMessage(handler);
			comm.close();
			this.setRemoteModules(handler.getModules());
		}
	}
	
	/**
	 * The entry matching remoteModuleId takes this builder's name and description; the entry's id
	 * is then cleared in the given map.
	 */
	protected void updateModule(HashMap modules, String modId, Module parentModule) {
		Module mod = (Module)modules.get(modId);
		if(mod == null) {
			return;
		}
		if(mod.getId() != null && mod.getId().equals(this.remoteModuleId)) {
			mod.setName(getName());
			mod.setDescription(getDescription());
		}
		mod.setId(null);
	}
	
	public void save(Module parentModule) {
		save(parentModule, null);
	}
	
	/**
	 * Resets the saved count, rebuilds paths, then saves selected modules before selected logs; a
	 * null includeIds means everything is included.
	 */
	public void save(Module parentModule, HashSet<String> includeIds) {	
		this.numberOfSavedLogs = 0;
		buildLogsPaths();
		saveModules(parentModule, includeIds, true);
		saveLogs(parentModule, includeIds);
	}
	
	/**
	 * Same as save above, but the caller chooses whether selected modules are placed along their
	 * remote folder path.
	 */
	public void save(Module parentModule, HashSet<String> includeIds, boolean buildLogsHierarchy) {	
		this.numberOfSavedLogs = 0;
		buildLogsPaths();
		saveModules(parentModule, includeIds, buildLogsHierarchy);
		saveLogs(parentModule, includeIds);
	}

	
	/**
	 * Prefers the registered cloud node with remoteZalmeRioId; otherwise builds a node from this
	 * builder's fields, with hostAddr as its id, name and host.
	 */
	protected XplgNode getXplgNode() {
		XplgNode xplgNode = null;
		if(this.getRemoteZalmeRioId() != null) {
			xplgNode = SiteManagment.getInstance().getCloudMgr().getNodeById(this.getRemoteZalmeRioId());
		}
		if(xplgNode == null) {
			xplgNode = new XplgNode();
			xplgNode.setId(hostAddr);
			xplgNode.setName(hostAddr);
			xplgNode.setHost(hostAddr);
			xplgNode.setPort(port);
			xplgNode.setUserName(userName);
			xplgNode.setPassword(password);
			xplgNode.setContext(this.remoteContext);
			xplgNode.setContype(this.protocol);
			xplgNode.setEnabled(this.enabled);
			xplgNode.setCompressTraffic(this.compressTraffic);
			xplgNode.setAutoLogin(true);
		}
		return xplgNode;
	}
	
	public void saveModules(Module parentModule) {
		saveModules(parentModule, null, true);
	}

	/**
	 * Each selected module is saved under the same parent folder.
	 */
	public void saveModules(Module parentModule, HashSet<String> includeIds, boolean buildLogsHierarchy) {
		if (this.remoteModulesIds != null) {
			Iterator it = this.remoteModulesIds.keySet().iterator();
			String modId = null;
			while (it.hasNext()) {
				modId = (String) it.next();

				saveModule(modId, parentModule, includeIds, buildLogsHierarchy);
			}
		}
	}

	public void saveLogs(Module parentModule) {
		saveLogs(parentModule, null);
	}
	
	/**
	 * With no fetched tree, returns early and leaves paths as it was; with no "rootModule" entry,
	 * paths ends up empty.
	 */
	public void buildLogsPaths() {
		if (this.remoteModules == null || this.remoteModules.size() <= 0) {
			return;
		}
		paths = new HashMap<String, List<String>>();
		zalmerio.eye.Module mod = (Module) this.remoteModules.get("rootModule");
		
		if (mod == null) {
			return;
		}
		
		for (Object mem : mod.getModuleMembers()) {
			// If the root itself is the selected module or one of the selected modules, no paths
			// are recorded.
			if ((this.remoteModuleId != null && this.remoteModuleId.equals(mod.getId()))
					|| (this.remoteModulesIds != null && remoteModulesIds
							.containsKey(mod.getId()))) {
				continue;
			}
			recursiveBuildPaths((ModuleMember)mem, new ArrayList<String>());
		}
	
	}

	/**
	 * A selected item stores a copy of the current path and is not descended into; an unselected
	 * folder pushes its name, walks its members and pops it again; unselected logs are ignored.
	 * Example: root, folder "A", folder "B", selected log L gives paths[L] = ["A", "B"].
	 */
	private void recursiveBuildPaths(ModuleMember mod, List<String> path) {
		
		if (mod == null) {
			return;
		}
		
		if ((this.remoteLogId != null && this.remoteLogId.equals(mod.getId()))
				|| (this.remoteLogsIds != null && this.remoteLogsIds
						.containsKey(mod.getId()))
				|| (this.remoteModuleId != null && this.remoteModuleId
						.equals(mod.getId()))
				|| (this.remoteModulesIds != null && this.remoteModulesIds
						.containsKey(mod.getId()))) {
			// A copy is stored because the same list keeps changing as the walk goes on.
			paths.put(mod.getId(), new ArrayList<String>(path));
		} else if (mod.getType().equals("Module")) {
			mod = (Module) remoteModules.get(mod.getId());
			if(mod == null) {
				return;
			}
			
			path.add(((Module)mod).getName());
			for (Object mem : ((Module) mod).getModuleMembers()) {
				if (((ModuleMember)mem).getType().equals("Module")) {
					recursiveBuildPaths((ModuleMember) remoteModules
							.get(((ModuleMember)mem).getId()), path);
				} else {
					recursiveBuildPaths((ModuleMember)mem, path);
				}
			}
			path.remove(((Module)mod).getName());
		}
	}

	/**
	 * For each selected log in includeIds, resets the builder, rebuilds it, places it under the
	 * parent folder plus its remote path and records the new id. The parent argument is replaced
	 * each time by the folder for getParentFolderId. A failing log is logged and the loop goes on.
	 */
	public void saveLogs(Module parentModule, HashSet<String> includeIds) {
		if (remoteLogsIds != null) {
			SiteAdministrator admin = SiteManagment.getAdminInstance();
			Iterator it = remoteLogsIds.keySet().iterator();
			String logId = null;
			String newLogId = null;
			while (it.hasNext()) {
				try {
					logId = (String) it.next();
					if (includeIds == null || includeIds.contains(logId)) {
						clearPatterns();
						this.setID(null);
						setName(null);
						setDescription(null);
						this.setRemoteLogId(logId);
						// An empty name makes a proxy log take the remote log's own name.
						updateBuildersLog(logId, "", "");
						++this.numberOfSavedLogs;
						if (this.status != null) {
							this.status.setCurrentStatus("adding log "
									+ this.getLogBrowserManager().getName()
									+ " (" + this.numberOfSavedLogs + "/"
									+ this.numberOfRemoteLogs + ")");
						}
						parentModule = SiteManagment.getInstance().getModuleFromId(
								getParentFolderId());
						parentModule = buildLogHierarchy(paths.get(remoteLogId), parentModule, true);
						newLogId = admin.addLogBrowser(this.getLogBrowserManager(), parentModule);
						addNewLogId(logId, newLogId);
					}
				} catch (Exception e) {
					log.error("Failed to save remote log browsing manager for log " + logId, e);
				}
			}
		}
	}


  /**
   * Walks the path names; at each level, with searchExisting, a child folder of the same name is
   * reused, otherwise one is created, and the deepest folder is returned. Example: path ["A", "B"]
   * under P with only A present reuses A, creates B inside it and returns B. A null path returns
   * the parent; on failure the folder reached so far is returned.
   */
  protected zalmerio.eye.Module buildLogHierarchy(List<String> path, zalmerio.eye.Module parentModule, boolean searchExisting) {
    SiteManagment mgmt = SiteManagment.getInstance();
    SiteAdministrator admin = SiteManagment.getAdminInstance();
    
    zalmerio.eye.Module mod = parentModule;
    if (path == null) {
    	return parentModule;
    }
    try {
	    for(String currModName : path) {
	    	boolean foundExistingModule = false;
	    	if (searchExisting) {
	    		ModuleMember existingMM = parentModule.getMemberByNameAndType(currModName, "Module");
	    		if (existingMM != null) {
    				mod = mgmt.getModuleFromId(existingMM.getId());
    				if (mod != null) {
    					foundExistingModule = true;
    				}
	    		}
	    	}
	    	if (!foundExistingModule) {
			    mod = new Module();
			    mod.setName(currModName);
			    ++counter;
			    if (this.status != null) {
			    	this.status.setCurrentStatus("adding folder " + mod.getName()
							+ " (" + this.numberOfSavedLogs + "/"
							+ this.numberOfRemoteLogs + ")");
			    }
			    Thread.sleep(1);
			    admin.addModule(mod, parentModule);
	    	}
		    parentModule = mod;
	    }
	  } catch (Exception e) {
			log.error("Failed to build module path " + path.toString(), e);
	  }
    
    return mod;
  }
  
	public void saveModule(String modId, Module parentModule, HashSet<String> includeIds) {
		this.saveModule(modId, parentModule, includeIds, false);
	}
	
	public void saveModule(String modId, Module parentModule, HashSet<String> includeIds, boolean createHierarchy) {
		// Paths are rebuilt on every call, recursive ones included.
		buildLogsPaths();
		if (modId == null || this.remoteModules == null) {
			return;
		}
		Module mod = (Module) this.remoteModules.get(modId);
		if(mod == null) {
			return;
		}
		// The user's name and description replace the stored remote module's values, only for the
		// selected top module and only when non-empty.
		if (modId.equals(this.remoteModuleId)) {
			if (getName() != null && getName().length() > 0) {
				mod.setName(getName());
			}
			if (getDescription() != null && getDescription().length() > 0) {
				mod.setDescription(getDescription());
			}
		}
		String modName = mod.getName();
		String modDesc = mod.getDescription();
		try {
			SiteAdministrator admin = SiteManagment.getAdminInstance();
			List list = mod.getModuleMembers();
			SiteManagment mgmt = SiteManagment.getInstance();
			// The parent is reloaded by id so members are added to the stored copy.
			parentModule = mgmt.getModuleFromId(parentModule.getId());
			
			if (createHierarchy) {
		        parentModule = buildLogHierarchy(paths.get(modId), parentModule, true);
			}
			
			// "rootModule" is not recreated; its members go straight into the parent.
			boolean isRootModule = modId.equals("rootModule");
			if(!isRootModule) {
				// An excluded module returns before its members are visited, so its logs are
				// skipped even if listed in includeIds.
				if (includeIds != null && !includeIds.contains(modId)) {
					return;
				}
				
				boolean foundExistingModule = false;
		    	if (searchForExistingModules) {
		    		ModuleMember existingMM = parentModule.getMemberByNameAndType(modName, "Module");
		    		if (existingMM != null) {
	    				mod = mgmt.getModuleFromId(existingMM.getId());
	    				if (mod != null) {
	    					foundExistingModule = true;
	    				}
		    		}
		    	}
				if (!foundExistingModule) {
					mod = new Module();
					mod.setName(modName);
					mod.setDescription(modDesc);
					++counter;
					if (this.status != null) {
						this.status.setCurrentStatus("adding folder " + mod.getName()
								+ " (" + this.numberOfSavedLogs + "/"
								+ this.numberOfRemoteLogs + ")");
					}
					Thread.sleep(1);
					String newModId = admin.addModule(mod, parentModule);
					// moduleId gets the local id of the selected top module, only when a new
					// folder was created for it.
					if (modId.equals(this.remoteModuleId)) {
						this.moduleId = newModId;
					}
				}
			}
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					// The target folder is reloaded before each member, so each child is added to
					// the latest stored copy.
					if (isRootModule) {
						parentModule = SiteManagment.getInstance().getModuleFromId(parentModule.getId());
					} else {
						mod = SiteManagment.getInstance().getModuleFromId(mod.getId());
					}
					ModuleMember mm = (ModuleMember) list.get(i);
					if (mm.getType().equals("Module")) {
						// Subfolders recurse without building a hierarchy: only the top selected
						// module is placed along its remote path.
						saveModule(mm.getId(), isRootModule ? parentModule : mod, includeIds, false);
					} else if (mm.getType().equals("Log")
							&& (includeIds == null || includeIds.contains(mm.getId()))) {
						// Per-log state is reset so nothing carries over from the previous log:
						// patterns (so updateRemoteLog fetches the default), ID (so a new one is
						// made), source types and app tag names.
						clearPatterns();
						this.setID(null);
						// refresh types from mm
						setSourceTypes(null);
						setSourceTypesGroup(null);
						setSourceTypesIds(null);
						appTagsNames = null;
						
						setName(mm.getName());
						setLogDescription(mm.getDescription());
						setRemoteLogId(mm.getId());
						updateBuildersLog(mm.getId(), mm.getName(), mm.getDescription());
						++this.numberOfSavedLogs;
						if (this.status != null) {
							this.status.setCurrentStatus("adding log "
									+ this.getLogBrowserManager().getName()
									+ " (" + this.numberOfSavedLogs + "/"
									+ this.numberOfRemoteLogs + ")");
						}
						String newLogId = admin.addLogBrowser(this.getLogBrowserManager(), isRootModule ? parentModule : mod);
						addNewLogId(mm.getId(), newLogId);
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to save module " + mod.getId(), e);
		}
	}

	/**
	 * Same settings as createRemoteLogDataSource, but the log id comes from the argument and no
	 * account id is set; callers add it.
	 */
	protected ProxyDataBuilder createDataBuilder(String _remoteLogId) {
		ProxyDataBuilder ds = new ProxyDataBuilder();
		ds.setHost(this.getHostAddr());
		ds.setPort(this.getPort());
		ds.setRemoteLogId(_remoteLogId);
		ds.setRemoteZalmeRioId(this.getRemoteZalmeRioId());
		ds.setContext(this.getRemoteContext());
		ds.setProtocol(this.getProtocol());
		if (this.getUserName() != null) {
			ds.setUserName(this.getUserName());
		}
		if (this.getPassword() != null) {
			ds.setPassword(this.getPassword());
		}
		ds.setEnabled(this.enabled);
		ds.setCompressTraffic(this.compressTraffic);
		return ds;
	}

	public boolean isDisplaySuggestions() {
		return false;
	}
	public static void main(String[] args) {
	}
	
	public String getLogBrowserID() {
		return logBrowserID;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getHostAddr() {
		return hostAddr;
	}

	public void setHostAddr(String hostAddr) {
		this.hostAddr = hostAddr;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getRemoteLogId() {
		return remoteLogId;
	}

	public void setRemoteLogId(String remoteLogId) {
		this.remoteLogId = remoteLogId;
	}

	public String getRemoteModuleId() {
		return remoteModuleId;
	}

	public void setRemoteModuleId(String remoteModuleId) {
		this.remoteModuleId = remoteModuleId;
	}

	public String getRemoteContext() {
		return remoteContext;
	}

	public void setRemoteContext(String remoteContext) {
		this.remoteContext = remoteContext;
	}

	public String getRemoteZalmeRioId() {
		return remoteZalmeRioId;
	}

	public void setRemoteZalmeRioId(String remoteZalmeRioId) {
		this.remoteZalmeRioId = remoteZalmeRioId;
	}

	public String getProtocol() {
		return protocol;
	}

	/**
	 * A null or empty protocol falls back to "http".
	 */
	public void setProtocol(String protocol) {
		if (protocol == null || protocol.length() == 0) {
			protocol = "http";
		}
		this.protocol = protocol;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public JobStatus getStatus() {
		return status;
	}

	public void setStatus(JobStatus status) {
		this.status = status;
	}

	public String getModuleId() {
		return moduleId;
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	public HashMap getRemoteLogsIds() {
		return remoteLogsIds;
	}

	public void setRemoteLogsIds(HashMap remoteLogsIds) {
		this.remoteLogsIds = remoteLogsIds;
	}

	public HashMap getRemoteModulesIds() {
		return remoteModulesIds;
	}

	public void setRemoteModulesIds(HashMap remoteModulesIds) {
		this.remoteModulesIds = remoteModulesIds;
	}

	public int getNumberOfRemoteLogs() {
		return numberOfRemoteLogs;
	}

	public void setNumberOfRemoteLogs(int numberOfRemoteLogs) {
		this.numberOfRemoteLogs = numberOfRemoteLogs;
	}

	public HashMap getRemoteModules() {
		return remoteModules;
	}

	public void setRemoteModules(HashMap remoteModules) {
		this.remoteModules = remoteModules;
	}

	public String getRemoteAccountId() {
		return remoteAccountId;
	}

	public void setRemoteAccountId(String remoteAccountId) {
		this.remoteAccountId = remoteAccountId;
	}

	

	public boolean isSearchForExistingModules() {
		return searchForExistingModules;
	}

	public void setSearchForExistingModules(boolean searchForExistingModules) {
		this.searchForExistingModules = searchForExistingModules;
	}

	public HashMap<String, String> getNewLogIds() {
		return newLogIds;
	}
	
	/**
	 * A null or empty new id is not recorded; the map is created on the first id.
	 */
	protected synchronized void addNewLogId(String remoteLogId, String newLogId) {
		if (newLogId != null && newLogId.length() > 0) {
			if (this.newLogIds == null) {
				this.newLogIds = new HashMap<String, String>();
			}
			this.newLogIds.put(remoteLogId, newLogId);
		}
	}

	/**
	 * Adds to includeIds each remote log not yet imported, plus each selected module holding such
	 * a log. Null existing ids or includeIds makes this a no-op.
	 */
	public void updateIncludeIds(Set<String> existingRemoteLogIds,
			HashSet<String> includeIds, HashSet<String> ignoreLogTypes) {
		if (existingRemoteLogIds == null || includeIds == null) {
			return;
		}
		updateIncludeModulesIds(existingRemoteLogIds, includeIds, ignoreLogTypes);
		updateIncludeLogsIds(existingRemoteLogIds, includeIds, ignoreLogTypes);
	} 

	protected void updateIncludeModulesIds(
			Set<String> existingRemoteLogIds, HashSet<String> includeIds, HashSet<String> ignoreLogTypes) {
		if (this.remoteModulesIds != null) {
			Iterator it = this.remoteModulesIds.keySet().iterator();
			String modId = null;
			while (it.hasNext()) {
				modId = (String) it.next();
				updateIncludeModuleIds(existingRemoteLogIds, includeIds, ignoreLogTypes, modId);
			}
		}
	}

	/**
	 * Returns how many new logs lie under the module, recursing into subfolders; a log counts when
	 * it is not in existingRemoteLogIds and its type is not ignored. The module id is added only
	 * when the count is above 0. Example: a folder with one new log and one already imported
	 * returns 1 and is included.
	 */
	protected int updateIncludeModuleIds(
			Set<String> existingRemoteLogIds, HashSet<String> includeIds, HashSet<String> ignoreLogTypes, String modId) {
		if (modId == null || this.remoteModules == null) {
			return 0;
		}
		Module mod = (Module) this.remoteModules.get(modId);
		if(mod == null) {
			return 0;
		}
		int numberOfLogs = 0;
		try {
			List list = mod.getModuleMembers();
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					ModuleMember mm = (ModuleMember) list.get(i);
					if (mm.getType().equals("Module")) {
						numberOfLogs += updateIncludeModuleIds(existingRemoteLogIds,
								includeIds, ignoreLogTypes, mm.getId());
					} else if (mm.getType().equals("Log")
							&& (existingRemoteLogIds == null || !existingRemoteLogIds
									.contains(mm.getId())) 
							&& (mm.getLogType() == null || ignoreLogTypes == null || !ignoreLogTypes.contains(mm.getLogType()))) {
						++numberOfLogs;
						includeIds.add(mm.getId());
					}
				}
				if (numberOfLogs > 0) {
					includeIds.add(modId);
				}
			}
		} catch (Exception e) {
			log.error("Failed to updateIncludeModuleIds " + mod.getId(), e);
		}
		return numberOfLogs;
	}
	
	/**
	 * Directly selected logs are filtered only by existing ids; their log types are not checked
	 * here.
	 */
	protected void updateIncludeLogsIds(
			Set<String> existingRemoteLogIds, HashSet<String> includeIds, HashSet<String> ignoreLogTypes) {
		if (this.remoteLogsIds != null) {
			Iterator it = this.remoteLogsIds.keySet().iterator();
			String logId = null;
			while (it.hasNext()) {
				logId = (String) it.next();
				if (existingRemoteLogIds == null || !existingRemoteLogIds.contains(logId)) {
					includeIds.add(logId);
				}

			}
		}
	}
	
	public String getBuilderAccountId() {
		return this.getRemoteAccountId();
	}

	/**
	 * The account id is set first because updateInformationFromAccount looks it up.
	 */
	public void setBuilderAccount(String accountId) {
		this.setRemoteAccountId(accountId);
		this.updateInformationFromAccount();
	}
	
	public boolean hasDefaultPattern() {
		return true;
	}
	
	/**
	 * With a remote log, the pattern is fetched from it, which also updates name, host and other
	 * settings as updateDefaultPattern does.
	 */
	protected String getDefaultPattern() {
		if(this.remoteLogId != null && this.remoteLogId.length() > 0) {
			this.updateDefaultPattern(this.remoteLogId);
			return this.getRecordPattern();
		} else {
			return super.getDefaultPattern();
		}
	}
	
	/**
	 * A single remote log always means single mode, even when batch ids are also set.
	 */
	public boolean isMultiLogs() {
		if (this.remoteLogId != null) {
			return false;
		}

		if (this.remoteLogsIds != null && !remoteLogsIds.isEmpty()) {
			return true;
		}

		if (this.remoteModulesIds != null && !remoteModulesIds.isEmpty()) {
			return true;
		}

		return false;
	}
	
	/**
	 * The parent is null when no parent folder id is set; the result carries the number of logs
	 * saved.
	 */
	protected SaveBuilderResponse saveLogs() throws Exception {
		SaveBuilderResponse result = new SaveBuilderResponse();

		String origParentFolderId = this.getParentFolderId();
		Module parentModule = origParentFolderId == null ? null
				: SiteManagment.getInstance().getModuleFromId(
						origParentFolderId);
		save(parentModule);
		result.setNumberOfLogs(numberOfSavedLogs);
		return result;
	}
	
	/**
	 * Account settings are reloaded only when the existing log names an account; the remote log id
	 * is read back last.
	 */
	public void updateFromLogBrowserManager() {
		if(this.logBrowser != null) {
			super.updateFromLogBrowserManager();
			this.setRemoteAccountId(RemoteAdminHelper.getRemoteAccountId(this.logBrowser));
			if(this.getRemoteAccountId() != null && this.getRemoteAccountId().length() > 0) {
				updateInformationFromAccount();
			}
			this.setRemoteLogId(RemoteAdminHelper.getRemoteLogId(this.logBrowser));
		}
	}

	public void setQuery(String query) {
		this.query = query;
	}
	
	public String getQuery() {
		return query;
	}

	
}
