/*
 * Turns syslog rules into collection units in two ways. The account path reads the account's
 * syslog configuration and builds units for selected rule indexes. It matches the parent's
 * existing children by external key, reusing matches and deleting unselected ones. The request
 * path parses rules sent by a form and creates a log browser for each. It then finds or creates a
 * module folder, attaches packet writers, and saves the unit with an audit record. createLbm and
 * createModule serve only the request path.
 */
package zalmerio.eye.logcollection.admin.helpers;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.CollectionUnitsManager;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.admin.builders.CollectionAdapterBuilderWrapper;
import com.zalmerio.logcollection.admin.builders.CollectionUnitBuilder;
import com.zalmerio.logcollection.collection.adapters.services.ServiceConfiguration;
import com.zalmerio.logcollection.collection.adapters.services.syslog.Syslog;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfData;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfEntry;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogsManager;
import com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi.KiwiConfigurationManager;
import com.zalmerio.logcollection.collection.adapters.services.syslog.syslogd.SyslogdHelper;
import com.zalmerio.logcollection.data.writers.DbPacketWriter;
import com.zalmerio.logcollection.data.writers.FilePacketWriter;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.Module;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.logcollection.ZalmerioCollectionUnitAdminRequest;
import zalmerio.eye.logcollection.admin.builders.DefaultDSCollectionAdapterBuilder;
import zalmerio.eye.logcollection.admin.builders.LogCollectionAdapterBuilder;
import zalmerio.eye.logcollection.admin.builders.SshDSCollectionAdapterBuilder;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.SchedulerHelper;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.tools.ZalmerioSystemInfo;

public class SyslogCollectionHelper {

	protected static final Logger log = Logger.getLogger(SyslogCollectionHelper.class);

	@SuppressWarnings("unchecked")
	public static CollectionUnit[] createCollectionUnits(Account acc, String idsList, String parentId, String parentName) {
		// An empty id list or a missing account yields null instead of an empty array.
		if (idsList == null || idsList.length() == 0 || acc == null) {
			return null;
		}
		CollectionUnit parent = LogCollectionManager.getInstance().getCollectionUnitsManager().getCollectionUnit(parentId);
		HashMap children = getChildren(parentId);
		// Ids are comma separated and parsed with Integer.parseInt, which does not trim. For
		// example, "0,x, 2" gives [0,-1,-1]. Entries that fail to parse stay -1 and are dropped by
		// the range check below.
		String[] strIds = idsList.split(",");
		int[] ids = new int[strIds.length];
		Arrays.fill(ids, -1);
		for (int i = 0; i < strIds.length; i++) {
			try {
				ids[i] = Integer.parseInt(strIds[i]);
			} catch (Exception e) {
				log.error("Failed to parse int " + strIds[i], e);
			}
		}
		List cuList = new LinkedList();
		ServiceConfiguration conf = SyslogdHelper.getConf(acc);
		String accId = acc.getId();
		if (conf != null) {
			SyslogConfData confData = (SyslogConfData) conf.getConfData();
			if (confData != null) {
				// Units are built with the account looked up again by id in the address book, not
				// with the object passed in.
				Account account = AddressBook.getInstance().getAccountById(accId);
				SyslogConfEntry[] entries = confData.getEntries(SyslogConfEntry.RULE);
				for (int i = 0; i < ids.length; i++) {
					// Each id indexes the RULE entries of the configuration, so an index past the
					// end is ignored.
					if (ids[i] >= 0 && ids[i] < entries.length) {
						SyslogConfEntry entry = entries[ids[i]];
						// Removing the match from the map does two things. An already existing
						// child for this rule key is kept and not returned, and after the loop the
						// map holds only the children that no selected rule claimed.
						CollectionUnit cu = (CollectionUnit) children.remove(entry.getKey());
						if (cu == null) {
							cu = createCollectionUnit(account, entry, parentName);
							if (cu != null) {
								cuList.add(cu);
							}
						}
					}
				}
				// This runs only when the configuration data was read; otherwise the existing
				// children of the parent are kept.
				removeUnusedChildren(children, parent);
			}
		}
		// Only newly created units are returned, and reused children are left out. Units built
		// here are not saved by this method.
		return (CollectionUnit[]) cuList.toArray(new CollectionUnit[cuList.size()]);
	}

	/**
	 * The form sends rules in the "syslogRules" parameter and the target syslog in "syslogId". Any
	 * missing prerequisite returns null, and every failure except an unknown syslog also records a
	 * message in errmodel.
	 */
	public static CollectionUnit[] createCollectionUnits(HttpServletRequest request, String suffix, ErrorModel errmodel) {
		String syslogRulesList = request.getParameter("syslogRules");
		if (syslogRulesList == null || syslogRulesList.length() == 0) {
			errmodel.addError("No Syslog rule was selected");
			return null;
		}
		String syslogId = request.getParameter("syslogId");
		Syslog syslog = SyslogsManager.getInstance().getSyslog(syslogId);
		// The id "defaultSyslogDaemon" creates the default syslog when none is registered under
		// that id yet.
		if (syslog == null && syslogId != null && syslogId.equals("defaultSyslogDaemon")) {
			syslog = SyslogsManager.getInstance().createDefaultSyslog();
		}
		if (syslog == null) {
			return null;
		}

		XpoScheduledOperation opSched = null;
		try {
			opSched = SchedulerHelper.getCollectionScheduledOperation(request, "LogCollectionSched", errmodel);
		} catch (Exception e) {
			errmodel.addError("Invalid scheduler rule. Please make sure the scheduler rule is valid and try again");
			return null;
		}
		String[] syslogRules = syslogRulesList.split("#");
		List cuList = new LinkedList();
		String key = null;
		String selector = null;
		String action = null;
		CollectionUnit cu = null;
		LogCollectionPolicy defaultPolicy = LogCollectionSystemManager.getInstance().getDefaultLogCollectionPolicy();
		if (defaultPolicy == null) {
			errmodel.addError("No default collection policy was found");
			return null;
		}
		for (int i = 0; i < syslogRules.length; i++) {
			String rule = syslogRules[i];
			String[] ruleInfo = ZalmerioUtil.split(rule, "*;*");
			if (ruleInfo != null && ruleInfo.length == 3) {
				key = ruleInfo[0];
				selector = ruleInfo[1];
				action = ruleInfo[2];
			}
			// The selector becomes the unit name and the action becomes the file path. Every unit
			// shares one schedule and the default policy id.
			cu = createCollectionUnit(request, key, selector, action, syslogId, syslog.getName(), opSched, suffix, errmodel, defaultPolicy.getId());
			if (cu != null) {
				cuList.add(cu);
			}
		}
		return (CollectionUnit[]) cuList.toArray(new CollectionUnit[cuList.size()]);
	}

	@SuppressWarnings("unchecked")
	protected static HashMap getChildren(String parentId) {
		HashMap children = new HashMap();
		if (parentId == null || parentId.length() <= 0) {
			return children;
		}
		CollectionUnitsManager cuMgr = LogCollectionManager.getInstance().getCollectionUnitsManager();
		CollectionUnit cu = cuMgr.getCollectionUnit(parentId);
		if (cu == null) {
			return children;
		}
		List ids = cu.getChildrenIds();
		for (int i = 0; i < ids.size(); i++) {
			String id = (String) ids.get(i);
			CollectionUnit child = cuMgr.getCollectionUnit(id);
			if (child != null) {
				String extKey = child.getExtKey();
				if (extKey != null) {
					children.put(extKey, child);
				}
			}
		}
		return children;
	}

	@SuppressWarnings("unchecked")
	protected static void removeUnusedChildren(HashMap children, CollectionUnit parent) {
		Iterator it = children.values().iterator();
		CollectionUnitsManager cuMgr = LogCollectionManager.getInstance().getCollectionUnitsManager();
		while (it.hasNext()) {
			CollectionUnit cu = (CollectionUnit) it.next();
			cuMgr.removeCollectionUnitFromParent(cu, parent);
			cuMgr.removeCollectionUnit(cu.getId());
		}
	}

	@SuppressWarnings("unchecked")
	protected static CollectionUnit createCollectionUnit(Account acc, SyslogConfEntry entry, String parentName) {
		boolean isSsh = acc != null && acc.getType().equals("ssh");
		CollectionUnitBuilder cuBuilder = new CollectionUnitBuilder();
		DefaultDSCollectionAdapterBuilder caBuilder = isSsh ? new SshDSCollectionAdapterBuilder() : new DefaultDSCollectionAdapterBuilder();
		cuBuilder.addCaBuilder(caBuilder);
		String dsType = isSsh ? "ssh" : "file";
		caBuilder.setDsType(dsType);
		String name = entry.getSelector();
		if (name == null) {
			return null;
		}
		name = ZalmerioUtil.replaceAll(name, ".*", "");
		name = ZalmerioUtil.replaceAll(name, "*", "all");
		if (parentName != null) {
			name = parentName + " - " + name;
		}
		// A null, empty or "*" action has no file to read, so no unit is built.
		String path = entry.getAction();
		if (path == null || path.length() == 0 || path.equals("*")) {
			return null;
		}
		// A leading "-" is stripped before the path is split. For example, "-/var/log/mail.log"
		// gives dir "/var/log/" and pattern "mail.log{string}". With no "/" or "\\" the index is
		// -1, so dir is "" and the whole path becomes the pattern.
		if (path.startsWith("-")) {
			path = path.substring(1);
		}
		path = path.trim();
		int indx = path.lastIndexOf("/");
		if (indx < 0) {
			indx = path.lastIndexOf("\\");
		}
		String dir = path.substring(0, indx + 1);
		String pattern = path.substring(indx + 1) + "{string}";

		ArrayList nameExprList = new ArrayList();
		NameExpression nameExpr = new NameExpression();
		nameExpr.setDirectory(dir);
		nameExpr.setZalmerioNamePatternsStr(pattern);
		nameExprList.add(nameExpr);
		cuBuilder.setCuName(name);
		cuBuilder.setCuDescription("");
		caBuilder.setNameExprList(nameExprList);
		caBuilder.setDynamicFiles(true);
		caBuilder.setSortByLastUpdate(true);

		// authAccId is never assigned, so non-SSH units always get a null authentication account.
		String authAccId = null;
		if (!isSsh) {
			if (authAccId != null) {
				AuthenticationAccount authAcc = (AuthenticationAccount) AddressBook.getInstance().getAccountById(authAccId);
				caBuilder.setAuthenticationAccount(authAcc);
			} else {
				caBuilder.setAuthenticationAccount(null);
			}
		} else {
			// The cast is valid because isSsh chose SshDSCollectionAdapterBuilder above. SSH units
			// use the account's media, do not download files, do not auto-update and use refresh
			// interval -1.
			SshDSCollectionAdapterBuilder sshBuilder = (SshDSCollectionAdapterBuilder) caBuilder;
			Media med = MediaManager.newInstace().getMediaByAccount(acc);
			sshBuilder.setMedia(med);
			sshBuilder.setAccount(acc);
			sshBuilder.setDownloadFiles(false);
			sshBuilder.setRefreshInterval(-1L);
			sshBuilder.setAutoUpdate(false);
			sshBuilder.setSourceLocationList(null);
		}
		CollectionUnit cu = null;
		// The external key is the raw configuration key, which is what getChildren matches on
		// later. A build failure is logged and returns null.
		try {
			cuBuilder.updateBuilder();
			cu = cuBuilder.getCu();
			cu.setExtKey(entry.getKey());
		} catch (Exception e) {
			log.error("Failed to update collection unit builder", e);
		}
		return cu;
	}

	@SuppressWarnings("unchecked")
	protected static CollectionUnit createCollectionUnit(HttpServletRequest request, String key, String name, String path, String syslogId, String syslogName,
			XpoScheduledOperation opSched, String suffix, ErrorModel errmodel, String logCollectionPolicyId) {
		CollectionUnitBuilder cuBuilder = new CollectionUnitBuilder();
		// The adapter builder already present in the unit builder is reused. A new log adapter
		// builder is added only when there is none.
		CollectionAdapterBuilderWrapper caBuilderWrapper = cuBuilder.getCurrentCollectionAdapterBuilderWrapper();
		LogCollectionAdapterBuilder caBuilder;
		if (caBuilderWrapper != null) {
			caBuilder = (LogCollectionAdapterBuilder) caBuilderWrapper.getBuilder();
		} else {
			caBuilder = new LogCollectionAdapterBuilder();
			cuBuilder.addCaBuilder(caBuilder);
		}
		// The name is cleaned before use: special characters become spaces, the result is trimmed
		// and one leading dot is dropped. It is then cut to its first 25 characters.
		if (name != null) {
			name = ZalmerioUtil.removeSpecialCharecters(name, WebUtil.CHARECTERS_PATTERN, " ");
			name = name.trim();
			if (name.startsWith(".")) {
				name = name.substring(1);
			}
			if (name.length() > 25) {
				name = name.substring(0, 25);
			}
		}
		// The log browser reads the rule's path and has no authentication account. A failed build
		// gives null and no unit.
		LogBrowsingManager lbm = createLbm(syslogName, name, path, null);
		if (lbm == null) {
			return null;
		}
		String filterId = null;
		// A temporary log browser in the session lends its filter manager. The selected "filters"
		// values are joined with commas, skipping empty ones, so ["a","","b"] becomes "a,b". With
		// no temporary browser, filterId stays null.
		LogBrowsingManager tempLbm = (LogBrowsingManager) request.getSession().getAttribute("TEMP_LBM");
		if (tempLbm != null) {
			FilterManager filterMgr = tempLbm.getFilterManager();
			if (filterMgr != null) {
				lbm.setFilterManager(filterMgr);
			}
			String[] filtersArr = request.getParameterValues("filters");
			if (filtersArr != null) {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < filtersArr.length; i++) {
					filterId = filtersArr[i];
					if (filterId.length() == 0) {
						continue;
					}
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append(filterId);
				}
				filterId = sb.toString();
			}
		}
		SiteManagment mgmt = SiteManagment.getInstance();
		SiteAdministrator admin = SiteManagment.getAdminInstance();
		Module mod = null;
		// A lookup IOException is ignored, and the module is then created under the syslog folder
		// instead.
		try {
			mod = mgmt.getModuleFromId(syslogId);
		} catch (IOException e) {
		}
		if (mod == null) {
			mod = createModule(syslogId, syslogName);
		}
		if (mod == null) {
			errmodel.addError("Error occurred while creating parent syslog folder");
			return null;
		}
		// The log browser must be saved before the writers are made, because the writers are keyed
		// by its id.
		try {
			admin.addLogBrowser(lbm, mod);
		} catch (Exception e1) {
			log.error("Failed to save log browsing manager " + lbm.getName());
			errmodel.addError("Error occurred while saving log browsing manager");
			return null;
		}
		String lbmId = lbm.getId();
		FilePacketWriter fileWriter = ZalmerioCollectionAdminHelper.createFilePacketWriter(request, lbmId, suffix, errmodel);
		DbPacketWriter dbWriter = ZalmerioCollectionAdminHelper.createDbPacketWriter(request, lbmId, suffix, errmodel);
		FilePacketWriter sshWriter = ZalmerioCollectionAdminHelper.createFilePacketWriter(request, lbmId, suffix, errmodel, "SshPacketWriter");
		// Every writer that was created is attached, even an inactive one. At least one must be
		// active, or no unit is built.
		LinkedList writers = new LinkedList();
		boolean writerAdded = false;
		if (fileWriter != null) {
			writers.add(fileWriter);
			if (fileWriter.isActive()) {
				writerAdded = true;
			}
		}
		if (dbWriter != null) {
			writers.add(dbWriter);
			if (dbWriter.isActive()) {
				writerAdded = true;
			}
		}
		if (sshWriter != null) {
			writers.add(sshWriter);
			if (sshWriter.isActive()) {
				writerAdded = true;
			}
		}
		if (!writerAdded) {
			errmodel.addError("Please select a collection target");
			return null;
		}
		caBuilder.setWriters(writers);
		caBuilder.setLbmId(lbmId);
		caBuilder.setLbmFilterId(filterId);
		cuBuilder.setCuName(name);
		cuBuilder.setCuDescription(syslogName + " - " + name + " log collector");
		cuBuilder.setSchedOp(opSched);
		cuBuilder.setLogCollectionPolicyId(logCollectionPolicyId);
		// A build failure is recorded and no unit is saved.
		try {
			cuBuilder.updateBuilder();
		} catch (Exception e) {
			errmodel.addError("Building log collectoin problem, please check your settings again.");
			errmodel.addError(e.getMessage());
			return null;
		}
		// A non-null key is combined with the syslog id by createRuleKey before being stored as
		// the external key. A null key stays null.
		CollectionUnit cu = cuBuilder.getCu();
		if (key != null) {
			key = SyslogsManager.createRuleKey(syslogId, key);
		}
		cu.setExtKey(key);
		CollectionUnitsManager cuMgr = LogCollectionManager.getInstance().getCollectionUnitsManager();
		// The built unit is saved here, and the change is then written to the audit log under the
		// request's user context.
		ZalmerioCollectionUnitAdminRequest saveRequest = new ZalmerioCollectionUnitAdminRequest(1);
		cuMgr.saveCollectionUnit(cu, saveRequest);
		UserContext userContext = UserEnvironment.getUserContext(request);
		AuditManager auditMgr = AuditManager.getInstance();
		auditMgr.write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "save/edit log collector ", "LOG_COLLECTION", "change the log collection " + cu.getName());
		return cu;
	}

	@SuppressWarnings("unchecked")
	protected static LogBrowsingManager createLbm(String syslogName, String logName, String path, String authAccId) {
		NameExpression nameExpr = null;
		ArrayList nameExprList = new ArrayList();
		String pattern = null;
		if (path != null && path.length() > 0) {
			int indx = path.lastIndexOf("/");
			if (indx < 0) {
				indx = path.lastIndexOf("\\");
			}
			String dir = path.substring(0, indx + 1);
			pattern = path.substring(indx + 1, path.length());
			// On Windows the default Kiwi file-name suffix in the pattern is replaced by
			// "{string}". Elsewhere "{string}" is appended, so rotated files such as "mail.log.1"
			// still match.
			if (ZalmerioSystemInfo.isWindows()) {
				pattern = ZalmerioUtil.replaceAll(pattern, KiwiConfigurationManager.getInstance().DEFAULT_FILE_NAME_SUFFIX, "{string}");
			} else {
				pattern = pattern + "{string}";
			}
			int dynmicState = 0;
			nameExpr = new NameExpression();
			nameExpr.setDirectory(dir);
			nameExpr.setZalmerioNamePatternsStr(pattern);
			nameExpr.setLogDynamicType(dynmicState);
			nameExprList.add(nameExpr);
		}
		// Validation messages are collected in a local model that the caller never sees. The
		// method reports failure only by returning null when the build throws.
		ErrorModel errmodel = new ErrorModel();
		// With no name given, the name is derived from the file pattern.
		if ((logName == null || logName.trim().equals("")) && pattern != null) {
			logName = ZalmerioUtil.removeSpecialCharsFromLogName(pattern);
		}
		if (logName == null || logName.trim().equals("")) {
			errmodel.addError("No name was supplied.");
		}
		if (WebUtil.isContainSpecialCharecter(logName)) {
			errmodel.addError("The following characters are prohibited in the name field: " + WebUtil.getSpecialCharectersList());
		}
		if (nameExprList == null || nameExprList.size() == 0) {
			errmodel.addError("please check log's path and pattern.");
		}
		TimeZone defaultZone = TimeZone.getDefault();
		String timeZoneId = defaultZone.getID();
		// The record pattern defaults to one free-text field, or to a tab-separated date,
		// priority, host and message layout on Windows. The pattern of the "systemSyslog" log
		// replaces either default when that log loads.
		String logdatapat = "{string}";
		if (ZalmerioSystemInfo.isWindows()) {
			logdatapat = "{date:Date,yyyy-MM-dd HH:mm:ss}{tab}{string:Priority}{tab}{text:Hostname}{tab}{string:Message}";
		}
		try {
			LbmRequest lbmRequest = LogsManager.getInstance().getLoadOnlineLbmRequest();
			lbmRequest.setLbmId("systemSyslog");
			LogBrowsingManager systemSyslogLbm = SiteManagment.getInstance().getLogBrowserManager("systemSyslog", lbmRequest);
			// Prefer the record pattern of the system syslog log when it exists
			logdatapat = systemSyslogLbm != null ? LogAdminHelper.getZalmerioPattern(systemSyslogLbm) : logdatapat;
		} catch (Exception e) {
			log.error("Failed to load system syslog lbm", e);
		}
		LogBrowsingManager lbm = null;
		SimpleLogBrowserBuilder builder = (SimpleLogBrowserBuilder) LogBrowserBuilderFactory.getLogBroserBuilderByType("simple");
		builder.setName(logName);
		builder.setNameExprList(nameExprList);
		builder.setRecordPattern(logdatapat);
		builder.setLogDescription("");
		builder.setTimeZoneId(timeZoneId);
		String charset = null;
		builder.setCharset(charset);
		// Files are treated as dynamic and are not sorted by last update.
		builder.setDynamicFiles(true);
		builder.setSortByLastUpdate(false);
		if (authAccId != null) {
			AuthenticationAccount authAcc = (AuthenticationAccount) AddressBook.getInstance().getAccountById(authAccId);
			builder.setAuthenticationAccount(authAcc);
		} else {
			builder.setAuthenticationAccount(null);
		}
		try {
			builder.updateBuilder();
			lbm = builder.getLogBrowserManager();
		} catch (Exception e) {
			errmodel.addError("Building log problem,please check patterns and path again.");
			errmodel.addError(e.getMessage());
		}
		return lbm;
	}

	@SuppressWarnings("unchecked")
	protected static Module createModule(String modId, String modName) {
		SiteManagment mgmt = SiteManagment.getInstance();
		SiteAdministrator admin = SiteManagment.getAdminInstance();
		Module mod = null;
		try {
			mod = mgmt.getModuleFromId(modId);
			if (mod == null) {
				Module syslogModule = mgmt.getModuleFromId("syslogsModule");
				if (syslogModule == null) {
					syslogModule = new Module();
					syslogModule.setId("syslogsModule");
					syslogModule.setName("Syslog Logs");
					Module rootModule = mgmt.getModuleFromId("rootModule");
					admin.addModule(syslogModule, rootModule);
				}
				// The folder is read again after a possible add, so the new module is attached to
				// the stored instance.
				syslogModule = mgmt.getModuleFromId("syslogsModule");
				mod = new Module();
				mod.setId(modId);
				mod.setName(modName);
				admin.addModule(mod, syslogModule);
			}
		} catch (Exception e) {
			log.error("Failed to add module " + modName, e);
		}
		return mod;
	}

}
