/*
 * Represents one log candidate found by a wizard scan: a root directory, a file-name pattern and a
 * record pattern, held together with a serialized log configuration in lbmElem. The element-based
 * constructors run updateResultInfo. It loads a trial log browsing manager from the element,
 * rebuilds it for the account's media type, writes it back to lbmElem, and scores accuracy from
 * the first 20 records. The pattern-based constructors build lbmElem through buildLbmFromBuilder
 * instead. sortResultByErrPercent ranks candidates by that score. Later, updateCurrentData reloads
 * a manager through getCurrentData and saves it into the selected parent module, recording the
 * outcome in wizardInfo.
 */
package zalmerio.eye.admin.wizards.common.scanner;

import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.builders.ExternalMediaLogBuilder;
import zalmerio.eye.admin.builders.HdfsSimpleBuilder;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.builders.SshSimpleBuilder;
import zalmerio.eye.admin.builders.WinEventLogBuilder;
import zalmerio.eye.admin.builders.ZalmerioBuilderException;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardLogNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardModuleNode;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.log.files.ExternalMediaMultiFilesDataSource;
import zalmerio.eye.data.log.files.HdfsMediaMultiFilesDataSource;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.files.SshMediaMultiFilesDataSource;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.NamePatternReplacementRequest;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * A wizard tree node for one scanned log. Every trial manager it builds is disposed before the
 * method returns, except one handed to a caller or kept through keepLbm.
 */
public class WizardScannerResult extends WizardLogNode {

	/**
	 * Both the number of entries read for validation and the fixed divisor of the error fraction,
	 * so accuracy is always measured against 20 records.
	 */
	public final static int FIRST_ENTERIES_MUM = 20;
	/**
	 * Attribute of a Pattern element from which getLogNamePatternAtt reads the file-name pattern.
	 */
	public static final String ZALMERIO_PATTERN_ATT = "ZalmerioPattern";
	public final static String WIZARD_SCANNER_LOG_NODE_TYPE = "wizardScannerLogeNode"; 

	/**
	 * Created only when cpuLimit is positive; while it is null, getCurrentData and
	 * updateCurrentData skip throttling.
	 */
	protected CPULimitation cpuLimitation = null;
	protected double cpuLimit = WizardScannerViewControl.CPU_LOCAL_LIMIT;
	protected long cpuLimitMinCalls = WizardScannerViewControl.CPU_LIMIT_MIN_CALLS;
	protected long cpuLimitMinTime = WizardScannerViewControl.CPU_LIMIT_MIN_TIME;
	/**
	 * Defaults to true. When set, getCurrentData marks a LogMultiFileDataSource element with
	 * doUpdateOnInit false before loading it, then flags the loaded MultiFilesDataSource with
	 * setDoUpdateOnInit(true).
	 */
	protected boolean ignoreLocalUpdateOnSave = Configuration.getInstance().getPropertiesManager().
		getPropertyAsBoolean("zalmerio.eye.admin.wizards.scanner.ignoreLocalUpdateOnSave", true);
	
	/**
	 * Characters stripped from the end of derived log names by updateLogNameSuffix. A null or
	 * empty value turns stripping off.
	 */
	protected String logNameSuffixCharsToRemove = Configuration.getInstance().getPropertiesManager().
		getProperty("zalmerio.eye.admin.wizards.common.scanner.logNameSuffixCharsToRemove", null);
	
	protected String namePattern;
	protected String pattern;
	/**
	 * Serialized configuration of the candidate log; the constructors, updateResultInfo,
	 * updateLbmElem and getCurrentData rewrite it.
	 */
	protected Element lbmElem;
	/**
	 * Fraction of good records in the range 0 to 1; it stays 1.0 when validation is off or when no
	 * lbm element drives the build.
	 */
	protected double accuracyLevel;
	protected String templateName = "";
	protected String templateId = "";
	protected String txtDescription = "";
	protected boolean useValidation = true;
	protected String sourceType = "";
	protected String logEntryPoint = "LAST";
	/**
	 * When non-empty, updateCurrentData treats the log as already existing and reuses this id
	 * instead of creating a new log.
	 */
	protected String lbmId = null;
	protected String lbmType = null;
	protected boolean unitable = true;
	protected boolean hasSourcePattern = false;
	protected boolean keepLbm = false;
	/**
	 * Set only by setLbm or by updateCurrentData when keepLbm is true; the local manager variables
	 * in the other methods shadow it.
	 */
	protected LogBrowsingManager lbm = null;
	
	/**
	 * Convenience form that always lets the data source update on init.
	 */
	public WizardScannerResult(Element _lbm, String id, WizardInfo info, boolean useValidation){
		this(_lbm, id, info, useValidation, true);
	}

	/**
	 * doUpdateOnInit false makes updateResultInfo call updateElement first, so the loaded
	 * multi-file source is told not to update on init.
	 */
	public WizardScannerResult(Element _lbm, String id, WizardInfo info, boolean useValidation, boolean doUpdateOnInit){
		// Copies settings from info only into an inherited wizardInfo that is already non-null.
		if (wizardInfo != null) {
			wizardInfo.updateFromWizardInfo(info);
		}
		namePattern = getLogNamePatternAtt(_lbm);
		// The log path uses the name pattern with its comma-separated properties removed, while id
		// and node name keep the full pattern.
		String namePattern0 = removePropertiesFromNamePattern(namePattern);
		String fullPath0 = id + "/" + namePattern0;
		pattern = getLogPatternAtt(_lbm);
		rootDirString = id;
		String fullPath = id + "/" + namePattern;
		// Backslashes become forward slashes in id; for example, root C:\logs with pattern app.log
		// gives C:/logs/app.log. The log path set below keeps the separators it was given.
		fullPath = fullPath.replaceAll("\\\\", "/");
		this.id = fullPath;
		super.setLogPath(fullPath0);
		super.setName(namePattern);
		lbmElem = _lbm;
		// Reset here because the template constructor overwrites these fields only after this
		// constructor returns.
		accuracyLevel = 1.0;
		templateId = "";
		templateName = "";
		this.useValidation = useValidation;
		if (cpuLimit > 0) {
			cpuLimitation = new CPULimitation(cpuLimit, cpuLimitMinCalls,
					cpuLimitMinTime);
		}
		// Builds, validates and disposes a trial manager, leaving lbmElem and accuracyLevel set.
		init(doUpdateOnInit);
	}

	
	/**
	 * Template fields are set after delegation, which has already cleared them. The description
	 * becomes templateName, a dash and the name pattern.
	 */
	public WizardScannerResult(Element _lbm, String id, WizardInfo info, String templateName, String templateId, boolean useValidation){
		this(_lbm, id, info, useValidation);
		this.templateId = templateId;
		this.templateName = templateName;
		setTxtDescription(templateName, namePattern);
	}

	public WizardScannerResult(String id, String _namePattern, String _dataPattern, WizardInfo info) {
		this(id, _namePattern, _dataPattern, null, info);
	}

	/**
	 * Used when no configuration element exists: lbmElem comes from the builders in updateLbmElem,
	 * init is not called, and accuracyLevel stays 1.0.
	 */
	public WizardScannerResult(String id, String _namePattern, String _dataPattern, String lbmType, WizardInfo info) {
		if (wizardInfo != null) {
			wizardInfo.updateFromWizardInfo(info);
		}
		namePattern = _namePattern;
		pattern = _dataPattern;
		rootDirString = id;
		String fullPath = id + "/" + namePattern;
		fullPath = fullPath.replaceAll("\\\\", "/");
		this.id = fullPath;
		// Unlike the element constructor, the log path here is the normalized full path including
		// any properties.
		super.setLogPath(fullPath);
		super.setName(namePattern);
		this.lbmType = lbmType;
		accuracyLevel = 1.0;
		templateId = "";
		templateName = "";
		if (cpuLimit > 0) {
			cpuLimitation = new CPULimitation(cpuLimit, cpuLimitMinCalls,
					cpuLimitMinTime);
		}
		updateLbmElem();
	}

	/**
	 * Cuts from the first comma up to, but not including, the next closing brace, and only when an
	 * opening brace precedes that comma. For example, app{date,fmt}.log becomes app{date}.log. Any
	 * occurrence of sourcePattern in the input sets hasSourcePattern to true; this method never
	 * sets it back to false.
	 */
	protected String removePropertiesFromNamePattern(String namePattern) {
		int index = namePattern.indexOf(",");
		if (index != -1) {
			int indexOb = namePattern.lastIndexOf("{", index);
			int indexCb = namePattern.indexOf("}", index);
			if (indexOb != -1 && indexCb != -1) {
				if (namePattern.indexOf("sourcePattern") != -1) {
					setHasSourcePattern(true);
				}
				namePattern = namePattern.substring(0, index) + namePattern.substring(indexCb);
			}
		}
		return namePattern;
	}

	/**
	 * Counterpart of removePropertiesFromNamePattern that returns only the removed part. For
	 * app{date,fmt}.log it returns ,fmt; it returns null when there is no comma or no enclosing
	 * braces.
	 */
	protected String getPropertiesFromNamePattern(String namePattern) {
		int index = namePattern.indexOf(",");
		if (index != -1) {
			int indexOb = namePattern.lastIndexOf("{", index);
			int indexCb = namePattern.indexOf("}", index);
			if (indexOb != -1 && indexCb != -1) {
				return namePattern.substring(index, indexCb);
			}
		}
		return null;
	}

	protected void init(boolean doUpdateOnInit) {
		updateResultInfo(doUpdateOnInit);
	}
	
	/**
	 * Loads a manager from lbmElem and rewrites it: it gets a timestamped id and a dynamic name
	 * expression, is rebuilt as a simple log when needed, and is saved back into lbmElem. With
	 * useValidation it also reads sample records to set accuracyLevel. Errors are logged rather
	 * than thrown, and the manager is always disposed.
	 */
	public void updateResultInfo(boolean doUpdateOnInit){
		String dir = "";
		
		// Property text and any query part starting with a question mark are removed, so that File
		// can resolve a directory. A mark at position 0 is not cut.
		String path = removePropertiesFromNamePattern(id);
		int index = path.indexOf("?");
		if(index > 0){
			path = path.substring(0, index);
		}
		File f = new File(path);
		if(f!= null){
			// A path that is a directory is used as is; otherwise its parent directory is used.
			dir = f.isDirectory() ? f.getPath() : f.getParent();
		}
		LogBrowsingManager lbm = null;
		try{
			if (!doUpdateOnInit) {
				updateElement();
			}	
			LbmRequest lbmRequest = LogsManager.getInstance().getLoadOnlineLbmRequest();
			lbm = (LogBrowsingManager) SiteManagment.getInstance().getDataBrowserFromElement(lbmElem, lbmRequest);
			// Returning here still runs the finally block, which has nothing to dispose.
			if (lbm == null) return;
			boolean dynamicFiles = true;
			int fileBehavior = 0;
			Element dsElem = LogAdminHelper.getDataSourceElement(lbmElem);
			if(dsElem != null) {
				String dsClass = XMLUtil.getAttribute(dsElem, "classKey", null);
				// Only multi-file and SSH multi-file sources carry these attributes; other sources
				// keep the defaults of dynamic files and behavior 0.
				if(dsClass != null && (dsClass.equals("LogMultiFileDataSource") || dsClass.equals(SshMediaMultiFilesDataSource.class.getName()))) {
					dynamicFiles = XMLUtil.getAttribute(dsElem, "dynamicFiles", true);
					fileBehavior = XMLUtil.getAttribute(dsElem, "fileBehaviorStatus", 0);
				}
			}
			String logName = updateLogName(lbm.getName());
			lbm.setName(logName);
			// The id is the log name, an underscore and the current milliseconds, so two calls in
			// the same millisecond give the same id.
			setID(createLbmId(logName));
			NameExpression nexpr = new NameExpression();
			nexpr.setDirectory(dir);
			nexpr.setZalmerioNamePatternsStr(namePattern);
			List namePatternList = new LinkedList();
			namePatternList.add(namePattern);
			nexpr.setZalmerioPatternList(namePatternList);
			List patternList = new LinkedList();
			// The list holds the pattern as it was before the next lines overwrite the field with
			// the manager's own record pattern.
			patternList.add(pattern);
			nexpr.setPatternList(patternList);
			nexpr.setLogDynamicType(4);
			pattern = LogAdminHelper.getZalmerioPattern(lbm);
			LogAdminHelper.addNewLogNexpr(lbm, nexpr);
			
			Account acc = (wizardInfo != null) ? wizardInfo.getAccount(): null;
			
			// An account of type ssh, hdfs or external delegates to the matching media update.
			// Without such an account, a manager whose source is still SSH, HDFS or external media
			// is rebuilt as a plain simple log.
			if (acc != null && acc.getType().equals("ssh")) {
				lbm = updateSshLog(lbm);
			} else if (acc != null && acc.getType().equals("hdfs")) {
				lbm = updateHdfsLog(lbm);
			} else if (acc != null && acc.getType().equals("external")) {
				lbm = updateExternalMediaLog(lbm);
			} else if (lbm.getDefaultLinearDataBuilder().getLinearDataSource() instanceof SshMediaMultiFilesDataSource
					|| lbm.getDefaultLinearDataBuilder().getLinearDataSource() instanceof HdfsMediaMultiFilesDataSource
					|| lbm.getDefaultLinearDataBuilder().getLinearDataSource() instanceof ExternalMediaMultiFilesDataSource) {
				SimpleLogBrowserBuilder builder = (SimpleLogBrowserBuilder) LogBrowserBuilderFactory.
								getLogBroserBuilderByType("simple");
				// Uses the node's inherited name, not the manager's name.
				builder.setName(name);
				builder.setNameExprList(LogAdminHelper.getLogNerxprList(lbm));
				builder.setRecordPattern(LogAdminHelper.getZalmerioPattern(lbm));
				builder.setLogDescription(lbm.getDescription());
				builder.setTimeZoneId("default");
				builder.setCharset(lbm.getCharset());
				builder.setLineReaderConfig(LogAdminHelper.getLineReaderConfig(lbm));
				// These settings are taken before the rebuild and copied onto the new manager,
				// because the builder creates a fresh one.
				MergeIndexing indexing = LogAdminHelper.getMergeIndexing(lbm);
				RecordMask recordMask = lbm.getRecordMask();
				CustomizationManager cust = lbm.getCustomizationManager();
				FilterManager filterMgr = lbm.getFilterManager();
				if (wizardInfo.getAccount() != null && wizardInfo.getAccount().getType().equals("winAuthentication"))
					builder.setAuthenticationAccount((AuthenticationAccount) wizardInfo.getAccount());
				else
					builder.setAuthenticationAccount(null);
				try {
					builder.setDynamicFiles(dynamicFiles);
					builder.setFileBehavior(fileBehavior);
					builder.setIgnoreDSUpdate(true);
					builder.updateBuilder();
					lbm = builder.getLogBrowserManager();
					LogAdminHelper.setMergeIndexing(lbm, indexing);
					lbm.setRecordMask(recordMask);
					lbm.setCustomizationManager(cust);
					lbm.setFilterManager(filterMgr);
					lbm.setType("SIMPLE_LOG_TYPE");
				} catch (Exception e) {
					log.error("Can't update simple log browser builder for " + name, e);
				}
			}
			if (wizardInfo.getAccount() != null && wizardInfo.getAccount().getType().equals("winAuthentication"))
				LogAdminHelper.setAuthenticationAccount(lbm, 
						(AuthenticationAccount) wizardInfo.getAccount());
			List nexp = LogAdminHelper.getLogNerxprList(lbm);
			NameExpression tmp  = null;
			// Name expressions were added with dynamic type 4 while building; all are stored with
			// type 0.
			if (nexp != null && nexp.size() > 0) {
				for (int i = 0; i < nexp.size(); i++) {
					tmp = (NameExpression) nexp.get(i);
					tmp.setLogDynamicType(0);
				}
			}
			Document doc = XMLUtil.buildXml();
			// The configuration is captured before the finally block disposes the manager, so
			// lbmElem remains usable.
			lbmElem = lbm.getConfiguration(doc);
			lbm.setOnline(false);
			if(useValidation){
				lbm.getDefaultLinearDataBuilder().getLinearDataSource().update();
				
				RecordsMaskTableModel recordsTbl = lbm.getFirstEntries(FIRST_ENTERIES_MUM);
				// For example, 3 flagged records among the samples give 0.15 and an accuracy of
				// 0.85.
				double resultErrPercent = getVerifyLbmRecordsByPercent(recordsTbl);
				setAccuracyLevel(1 - resultErrPercent);
			}else{
				setAccuracyLevel(1.0);
			}	
			
		}catch(Exception e){
			log.error("Failed to update result info", e);
		} finally {
			if (lbm != null) lbm.dispose();
		}
	}

	/**
	 * Marks only LogMultiFileDataSource elements; SSH multi-file sources and other sources are
	 * left unchanged.
	 */
	protected void updateElement() {
		if (lbmElem != null) {
			Element dsElement = LogAdminHelper.getDataSourceElement(lbmElem);
			if (dsElement != null) {
				String classKey = XMLUtil.getAttribute(dsElement, "classKey", null);
				if (classKey != null && classKey.equals("LogMultiFileDataSource")) {
					dsElement.setAttribute("doUpdateOnInit", "false");
				}
			}
		}
	}
	
	
	
	/**
	 * Builds a new manager for one directory, name pattern and record pattern, choosing the
	 * builder in this order: SSH account, HDFS account, event-viewer lbm type, external account,
	 * then a simple local log. Settings from an existing lbmElem are carried onto the result. A
	 * failing builder leaves the result null.
	 */
	protected LogBrowsingManager buildLbmFromBuilder(String _dir, String _namePattern, String _dataPattern) {
		LogBrowsingManager lbm = null;
		ArrayList nameExprList = new ArrayList();
		NameExpression nameExpr = new NameExpression();
		nameExpr.setDirectory(_dir);
		nameExpr.setZalmerioNamePatternsStr(_namePattern);
		// Type 4 is used during the build; before returning, the expressions are reset to 0.
		nameExpr.setLogDynamicType(4);
		nameExprList.add(nameExpr);
		LogBrowsingManager orgLbm = null;
		MergeIndexing indexing = null;
		RecordMask recordMask = null;
		CustomizationManager cust = null;
		FilterManager filterMgr = null;
		String searchAndFilter = "";
		boolean dynamicFiles = true;
		int fileBehavior = 0;
		// Search and filter definition, merge indexing, record mask, customization, filters and
		// file behavior are read from the previous configuration so that rebuilding keeps them.
		if (lbmElem != null) {
			try {
				orgLbm = (LogBrowsingManager) SiteManagment.getInstance().getDataBrowserFromElement(lbmElem, false, true);
				if (orgLbm != null) {
					searchAndFilter = orgLbm.getSearchAndFilterDef();
					Element indexingElem = XMLUtil.getFirstElementByTagName(lbmElem, "MergeIndexing");
					if (indexingElem != null) {
						indexing = new MergeIndexing();
						indexing.setConfiguration(indexingElem);
					}
					recordMask = orgLbm.getRecordMask();
					cust = orgLbm.getCustomizationManager();
					filterMgr = orgLbm.getFilterManager();
					Element dsElem = LogAdminHelper.getDataSourceElement(lbmElem);
					if(dsElem != null) {
						String dsClass = XMLUtil.getAttribute(dsElem, "classKey", null);
						if(dsClass != null && (dsClass.equals("LogMultiFileDataSource") || dsClass.equals(SshMediaMultiFilesDataSource.class.getName()))) {
							dynamicFiles = XMLUtil.getAttribute(dsElem, "dynamicFiles", true);
							fileBehavior = XMLUtil.getAttribute(dsElem, "fileBehaviorStatus", 0);
						}
					}
				}
			} catch (Exception e) {
				log.error("Failed to create org lbm from lbmElem " + lbmElem, e);
			} finally {
				// The temporary manager is disposed here, but the objects read from it are still
				// applied to the new manager at the end.
				if (orgLbm != null) orgLbm.dispose();	
			}
		}
		
		Account acc = (wizardInfo != null) ? wizardInfo.getAccount(): null;
		if (acc != null && acc.getType().equals("ssh")) {
			SshSimpleBuilder builder = (SshSimpleBuilder) LogBrowserBuilderFactory.
						getLogBroserBuilderByType("SshLog");
			// The first element of the array is the log name; a second element, when present, is
			// the suffix. A null or empty result falls back to the raw pattern.
			String [] logNameAndSuffix = updateLogNamePattern(_namePattern);
			String logName = (logNameAndSuffix != null && logNameAndSuffix.length > 0 
					) ? logNameAndSuffix[0]: _namePattern; 
			if (logName != null && logName.length() > 0) {
				// Trailing characters are stripped only when a configuration element already
				// exists.
				if (lbmElem != null && logNameSuffixCharsToRemove != null && logNameSuffixCharsToRemove.length() > 0) {
					logName = updateLogNameSuffix(logName);
				}
				setName(logName);
			}
			String suffix = (logNameAndSuffix != null && logNameAndSuffix.length == 2
					) ? logNameAndSuffix[1]: null;
			if(suffix != null && suffix.length() > 0) {
				setSuffix(suffix);
			}
			builder.setName(logName);
			builder.setNameExprList(nameExprList);
			builder.setRecordPattern(_dataPattern);
			Media med = MediaManager.newInstace().getMediaByType("SshMedia");
			builder.setMedia(med);
			builder.setIgnoreDSUpdate(true);
			builder.setDynamicFiles(dynamicFiles);
			builder.setFileBehavior(fileBehavior);
			builder.setAccount(wizardInfo.getAccount());
			try {
				builder.updateBuilder();
				lbm = builder.getLogBrowserManager();
			} catch (ZalmerioBuilderException e){
				log.error("Failed to create lbm for file " + _dir + _namePattern);
			}
		} else if (acc != null && acc.getType().equals("hdfs")) {
			HdfsSimpleBuilder builder = (HdfsSimpleBuilder) LogBrowserBuilderFactory.
						getLogBroserBuilderByType("HdfsLog");
			String [] logNameAndSuffix = updateLogNamePattern(_namePattern);
			String logName = (logNameAndSuffix != null && logNameAndSuffix.length > 0 
					) ? logNameAndSuffix[0]: _namePattern; 
			if (logName != null && logName.length() > 0) {
				if (lbmElem != null && logNameSuffixCharsToRemove != null && logNameSuffixCharsToRemove.length() > 0) {
					logName = updateLogNameSuffix(logName);
				}
				setName(logName);
			}
			String suffix = (logNameAndSuffix != null && logNameAndSuffix.length == 2
					) ? logNameAndSuffix[1]: null;
			if(suffix != null && suffix.length() > 0) {
				setSuffix(suffix);
			}
			builder.setName(logName);
			builder.setNameExprList(nameExprList);
			builder.setRecordPattern(_dataPattern);
			Media med = MediaManager.newInstace().getMediaByType("HdfsMedia");
			builder.setMedia(med);
			builder.setIgnoreDSUpdate(true);
			builder.setDynamicFiles(dynamicFiles);
			builder.setFileBehavior(fileBehavior);
			builder.setAccount(wizardInfo.getAccount());
			try {
				builder.updateBuilder();
				lbm = builder.getLogBrowserManager();
			} catch (ZalmerioBuilderException e){
				log.error("Failed to create lbm for file " + _dir + _namePattern);
			}
	   } else if (lbmType != null && lbmType.equals("EVENT_VIEWER_TYPE")) {
			WinEventLogBuilder builder = (WinEventLogBuilder) LogBrowserBuilderFactory.
							getLogBroserBuilderByType("eventViewerLog");
			String logType = (wizardInfo != null) ? wizardInfo.getWinEventTypeByFileName(_namePattern): "Application";
			// Application is used when wizardInfo is missing or has no type for this file name.
			if (logType == null) logType = "Application";
			builder.setLogType(logType);
			String evtFileName = _dir;
			// Adds a slash only when the directory lacks a trailing separator; for example, C:/evt
			// and System.evtx give C:/evt/System.evtx.
			if (!_dir.endsWith("/") && !_dir.endsWith("\\"))
				evtFileName += "/" + _namePattern;
			else
				evtFileName += _namePattern;
			builder.setLogName(evtFileName);
			String [] logNameAndSuffix = updateLogNamePattern(_namePattern);
			String logName = (logNameAndSuffix != null && logNameAndSuffix.length > 0 
					) ? logNameAndSuffix[0]: _namePattern; 
			if (logName != null && logName.length() > 0) {
				if (lbmElem != null && logNameSuffixCharsToRemove != null && logNameSuffixCharsToRemove.length() > 0) {
					logName = updateLogNameSuffix(logName);
				}
				setName(logName);
			}
			String suffix = (logNameAndSuffix != null && logNameAndSuffix.length == 2
					) ? logNameAndSuffix[1]: null;
			if(suffix != null && suffix.length() > 0) {
				setSuffix(suffix);
			}
			builder.setName(logName);
			builder.setNameExprList(nameExprList);
			builder.setRecordPattern(_dataPattern);
			builder.setIgnoreDSUpdate(true);
			if(wizardInfo.getAccount() != null && wizardInfo.getAccount().getType().equals("winAuthentication"))
				builder.setAuthenticationAccount((AuthenticationAccount) wizardInfo.getAccount());
			try {
				builder.setUpdateDataSource(false);
				builder.updateBuilder();
				lbm = builder.getLogBrowserManager();
			} catch (ZalmerioBuilderException e){
				log.error("Failed to create lbm for file " + _dir + _namePattern);
			}
	   } else if (acc != null && acc.getType().equals("external")) {
			ExternalMediaLogBuilder builder = (ExternalMediaLogBuilder) LogBrowserBuilderFactory.
						getLogBroserBuilderByType("externalLog");
			String [] logNameAndSuffix = updateLogNamePattern(_namePattern);
			String logName = (logNameAndSuffix != null && logNameAndSuffix.length > 0 
					) ? logNameAndSuffix[0]: _namePattern; 
			if (logName != null && logName.length() > 0) {
				if (lbmElem != null && logNameSuffixCharsToRemove != null && logNameSuffixCharsToRemove.length() > 0) {
					logName = updateLogNameSuffix(logName);
				}
				setName(logName);
			}
			String suffix = (logNameAndSuffix != null && logNameAndSuffix.length == 2
					) ? logNameAndSuffix[1]: null;
			if(suffix != null && suffix.length() > 0) {
				setSuffix(suffix);
			}
			builder.setName(logName);
			builder.setNameExprList(nameExprList);
			builder.setRecordPattern(_dataPattern);
			// External media is looked up from the account itself rather than by a fixed media
			// type name.
			Media med = MediaManager.newInstace().getMediaByAccount(acc);
			builder.setMedia(med);
			builder.setIgnoreDSUpdate(true);
			builder.setDynamicFiles(dynamicFiles);
			builder.setFileBehavior(fileBehavior);
			builder.setAccount(wizardInfo.getAccount());
			try {
				builder.updateBuilder();
				lbm = builder.getLogBrowserManager();
			} catch (ZalmerioBuilderException e){
				log.error("Failed to create lbm for file " + _dir + _namePattern);
			}
		} else {
			SimpleLogBrowserBuilder builder = (SimpleLogBrowserBuilder) LogBrowserBuilderFactory.
							getLogBroserBuilderByType("simple");
			String [] logNameAndSuffix = updateLogNamePattern(_namePattern);
			String logName = (logNameAndSuffix != null && logNameAndSuffix.length > 0 
					) ? logNameAndSuffix[0]: _namePattern; 
			if (logName != null && logName.length() > 0) {
				if (lbmElem != null && logNameSuffixCharsToRemove != null && logNameSuffixCharsToRemove.length() > 0) {
					logName = updateLogNameSuffix(logName);
				}
				setName(logName);
			}
			String suffix = (logNameAndSuffix != null && logNameAndSuffix.length == 2
					) ? logNameAndSuffix[1]: null;
			if(suffix != null && suffix.length() > 0) {
				setSuffix(suffix);
			}
			builder.setName(logName);
			builder.setNameExprList(nameExprList);
			builder.setRecordPattern(_dataPattern);
			builder.setIgnoreDSUpdate(true);
			builder.setDynamicFiles(dynamicFiles);
			builder.setFileBehavior(fileBehavior);
			if(wizardInfo.getAccount() != null && wizardInfo.getAccount().getType().equals("winAuthentication"))
				builder.setAuthenticationAccount((AuthenticationAccount) wizardInfo.getAccount());
			try {
				builder.setUpdateDataSource(false);
				builder.updateBuilder();
				lbm = builder.getLogBrowserManager();
			} catch (ZalmerioBuilderException e){
				log.error("Failed to create lbm for file " + _dir + _namePattern);
			}
	   }
		// Carried settings are applied only when they were found, so a fresh build keeps the
		// builder's defaults.
		if (lbm != null) {
			if (indexing != null) {
				LogAdminHelper.setMergeIndexing(lbm, indexing);
			}
			if (recordMask != null) {
				lbm.setRecordMask(recordMask);
			}	
			if (cust != null) {
				lbm.setCustomizationManager(cust);
			}
			if (filterMgr != null) {
				lbm.setFilterManager(filterMgr);
			}
			if (searchAndFilter != null && searchAndFilter.length() > 0) {
				lbm.setSearchAndFilterDef(searchAndFilter);
			}
			List nexp = LogAdminHelper.getLogNerxprList(lbm);
			NameExpression tmp  = null;
			if (nexp != null && nexp.size() > 0) {
				for (int i = 0; i < nexp.size(); i++) {
					tmp = (NameExpression) nexp.get(i);
					tmp.setLogDynamicType(0);
				}
			}
		}
		return lbm;
	}

	/**
	 * Regenerates lbmElem from rootDirString, namePattern and pattern. If no manager is built, the
	 * dereference throws, the catch logs it, and lbmElem keeps its previous value.
	 */
	public void updateLbmElem() {
		LogBrowsingManager lbm = null;
		try {
			lbm = buildLbmFromBuilder(rootDirString, namePattern, pattern);
			Document doc = XMLUtil.buildXml();
			lbmElem = lbm.getConfiguration(doc);
		} catch (Exception e) {
			log.error("Failed to update lbm element. rooDirString = " + rootDirString + ", namePattern = " 
					+ namePattern + ", pattern = " + pattern, e);
		} finally {
			if (lbm != null) lbm.dispose();
		}
	}
	
	@Override
	public String getType(){
		return "WizardLog";
	}
	/**
	 * Sorts in place by ascending accuracy, which is descending error fraction; the same list
	 * object is returned.
	 */
	public static List sortResultByErrPercent(List resultsList){
		return sortResultByErrPercent(resultsList, false);
	}
	
	/**
	 * Passing reverse true puts the most accurate candidates first; a null list is returned
	 * unchanged.
	 */
	public static List sortResultByErrPercent(List resultsList, boolean reverse){
		if(resultsList != null){
			Collections.sort(resultsList, comp);
			if (reverse)
				Collections.reverse(resultsList);
		}
		return resultsList;
	}
	
	public static ResultsComparator comp = new ResultsComparator();
	/**
	 * Orders by accuracyLevel with nulls first. For example, 0.9 against 0.7 returns 1, so 0.7
	 * sorts earlier. Non-result elements fail the cast.
	 */
	private static class ResultsComparator implements Comparator{
	    @Override
	    public int compare(Object o1, Object o2) {
	    	if (o1 == o2) return 0;
	    	if (o1 == null) return -1;
	    	if (o2 == null) return 1;
	    	WizardScannerResult h1 = (WizardScannerResult)o1;
	    	WizardScannerResult h2 = (WizardScannerResult)o2;
	    	if(h1.getaccuracyLevel() == h2.getaccuracyLevel()) return 0;
	        return h1.getaccuracyLevel() > h2.getaccuracyLevel() ? 1 : -1;
	    }
	}
	
	/**
	 * Loads a live manager from lbmElem for saving; on success the caller owns it and must dispose
	 * it. When the node has children, the element of the child whose ID equals templateId replaces
	 * lbmElem first. Any failure is logged, the manager is disposed, and the method returns null.
	 */
	public LogBrowsingManager getCurrentData(){
		LogBrowsingManager lbm = null;
		try{
			if (childs != null && childs.size() > 0) {
				lbmElem = getLbmElemByTemplateId(templateId);
			}
			if (cpuLimitation != null) {
				try {
					cpuLimitation.processCPU();
				} catch (InterruptedException e) {
					log.error("Failed to limit cpu scanner update node process.",
							e);
				}
			}
			if (ignoreLocalUpdateOnSave) {
				updateElement();
			}
			LbmRequest lbmRequest = LogsManager.getInstance().getLoadOnlineLbmRequest();
			lbm = (LogBrowsingManager) SiteManagment.getInstance().getDataBrowserFromElement(lbmElem, lbmRequest);
			if (lbm == null) return null;
			
			DataSource lds = lbm.getDefaultLinearDataBuilder().getDataSource();
			// The element was marked not to update on init so loading stays cheap; the live source
			// is flagged to update on init again for when the saved log is used.
			if (ignoreLocalUpdateOnSave && (lds instanceof MultiFilesDataSource)) {
         ((MultiFilesDataSource)lds).setDoUpdateOnInit(true);
			}
			String name = lbm.getName();
			if (name != null && name.trim().length() > 0) {
				// A blank name is kept as the id without generating one.
				name = LogAdminHelper.generateLogId(name);
			}
			lbm.setID(name);
			if(lbm.getDescription() == null){
				lbm.setDescription("");
			}			
			return lbm;			
		} catch (Exception e){
			log.error("Failed to get current data ", e);
			if (lbm != null) lbm.dispose();
		}
		return null;
	}
	
	@Override
	protected void updateCurrentData() throws Exception{
		SiteAdministrator admin = SiteManagment.getAdminInstance();
		LogBrowsingManager lbm = null;
		boolean isNew = true;
		try {
			MetaData metaData = wizardInfo.getMetaData();
			if (metaData != null) {
				// Links the wizard's metadata to the account only when the account has a non-empty
				// id.
				if (wizardInfo.getAccount() != null && wizardInfo.getAccount().getId() != null && wizardInfo.getAccount().getId().length() > 0) {
					MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
					mdMgr.addXplgObjMetaData("Account", wizardInfo.getAccount().getId(), metaData.getId(), true);
				}
			}
			
			if (cpuLimitation != null) {
				try {
					cpuLimitation.processCPU();
				} catch (InterruptedException e) {
					log.error("Failed to limit cpu scanner update node process.",
							e);
				}
			}
			lbm = getCurrentData();
			if (lbm == null) return;
			// The node name overrides the name from the configuration; a name pattern may replace
			// it again below.
			lbm.setName(getName());
			MultiFilesDataSource mfds = null;
			FileFilterConfiguration fileFilterConfiguration = wizardInfo.getFileFilterConfiguration();
			if (fileFilterConfiguration != null ) {
				LinearDataSource lds = lbm.getDefaultLinearDataBuilder().getLinearDataSource();
				if (lds instanceof MultiFilesDataSource) {
					mfds = (MultiFilesDataSource) lds;
					mfds.setFileFilterConfiguration(fileFilterConfiguration);
				}
			}
			lbm.setScannerName(wizardInfo.getRootName());
			lbm.setScannerRoot(wizardInfo.getParentDirString());
			String logCollectionPolicyId = LogCollectionSystemManager.getInstance()
								.getLogCollectionPolicyId(wizardInfo.getUserContext(), 
											wizardInfo.getCollectionPolicy());
			if (logCollectionPolicyId != null) {
				lbm.setLogCollectionPolicyId(logCollectionPolicyId);
			}
			if (wizardInfo.getTimeZone() != null) {
				lbm.setTimeZone(wizardInfo.getTimeZone());
				lbm.setUsingDefaultTimeZone(false);
			}
			WizardNode parentNode = getFirstSelectedParent();			
			// Only a module parent can hold the log; otherwise the method returns and the finally
			// block disposes the manager.
			if (parentNode == null || !(parentNode instanceof WizardModuleNode)) return;
			zalmerio.eye.Module modParent = (zalmerio.eye.Module)parentNode.getValue();
			// In save-by-update mode the module is fetched again by id so that the current
			// instance is changed.
			if(modParent != null && isSaveByUpdate()){
				modParent = SiteManagment.getInstance().getModuleFromId(modParent.getId());
			}
			if(modParent == null) return;
			if (status != null) {
				status.setCurrentStatus("Update data for " + lbm.getName() + " log.");
			}
			if(lbmId != null && lbmId.length() > 0){
				lbm.setID(lbmId);
				isNew = false;
				setValue(lbm);
			}else{
				// Name-pattern renaming applies only to new logs. The replacement actions are
				// looked up once and cached in wizardInfo for later candidates.
				String namePatternToApply = wizardInfo.getNamePatternToApply();
				if(namePatternToApply != null && namePatternToApply.length() > 0){
					ArrayList<String[]> actions = wizardInfo.getActionsForNamePatternAppliance();
					if(actions == null){
						actions = SiteManagment.getAdminInstance().getActionsForNamePatternReplacement(namePatternToApply);
						wizardInfo.setActionsForNamePatternAppliance(actions);
					}	
					NamePatternReplacementRequest request = new NamePatternReplacementRequest(namePatternToApply, actions);
					// The root path is built and split with the same separator; for example,
					// a->b->c gives three segments.
					String pathToRoot = getPathToRoot(wizardInfo.getRootName(), "->");
					if(pathToRoot != null){
						request.setPathToRoot(pathToRoot.split("->"));
					}	
					String appName = metaData != null ? metaData.getName() : null;
					if(appName != null){
						request.setApp(appName);
					}	
					request.setLogName(getName());
					String newName = SiteManagment.getAdminInstance().getLogNameByNamePattern(request);
					if(newName != null){
						lbm.setName(newName);
					}
				}
			}	
			// The log limit is checked only for new logs; updates to existing ids proceed even
			// when it is reached.
			if(isNew && !admin.isMoreLogsAllowed()){
				if(log.isDebugEnabled()){
					log.debug("Cannot add log " + lbm.getName() + " - maximum number of logs has been reached");
				}
				return;
			}	
			Logger extLog = getExtLog();
			CustomizationManager cust = lbm.getCustomizationManager();
			// Defaults to LAST when no entry point is set.
			cust.setStartOperation(logEntryPoint != null ? logEntryPoint : "LAST");
			if (isSaveByUpdate()) {				
				// An existing log is written only when updating existing logs is enabled;
				// otherwise it is left as stored but still reported below.
				if (isNew || isUpdateExistingLog()) {
					admin.addLogBrowser(lbm, modParent, wizardInfo.getUserContext());
					if(extLog != null && extLog.isInfoEnabled()){
						extLog.info("Adding/Updating log " + lbm.getName() + " ("+ lbm.getId() + ") to folder " + modParent.getName());
					}else if(isDoAudit()){
						AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), 
								"CHANGE", "Scanner task", "WIZARDS", "Adding/Updating log " + lbm.getName() + " ("+ lbm.getId() + ") to folder " + modParent.getName());
					}	
				}
			} else {
				if (isNew || isUpdateExistingLog()) {
					// The module member is created first so that its storage id can be used when
					// saving; a null member gives a null storage id.
					ModuleMember mm = admin.createModuleMember(lbm);
					String storageId = mm != null ? mm.getStorageId() : null;
					admin.saveLogBrowsingManager(lbm, storageId);
					if((extLog == null || !extLog.isInfoEnabled()) && isDoAudit()){
						AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), 
								"CHANGE", "Scanner task", "WIZARDS", "Saving log " + lbm.getName() + " ("+ lbm.getId() + ") and adding to folder " + modParent.getName() + " (" + modParent.getId() + ")");
					}	
					modParent.addMember(mm);
				}
			}
			// Reached for new, updated and reused logs alike; the message below tells these three
			// cases apart.
			wizardInfo.addCreatedLog(lbm);
			if(isNew){
				wizardInfo.addMessage("Saving new log " + lbm.getName() + " ("+ lbm.getId() + ") and adding to folder " + modParent.getName() + " (" + modParent.getId() + ")" );
			}else if(isUpdateExistingLog()){
				wizardInfo.addMessage("Updating log " + lbm.getName() + " ("+ lbm.getId() + ") and adding to folder " + modParent.getName() + " (" + modParent.getId() + ")" );
			}else{
				wizardInfo.addMessage("Use existing log " + lbm.getName() + " ("+ lbm.getId() + ") and adding to folder " + modParent.getName() + " (" + modParent.getId() + ")" );
			}	
		} catch (Exception e) {
			log.error("Failed to update data ", e);
		} finally {
			if (isKeepLbm()) {
				this.lbm = lbm;
			} else if (lbm != null) {
				lbm.dispose();
			}
		}	
	}
	
	public double getaccuracyLevel() {
		return accuracyLevel;
	}

	public String getNamePattern() {
		return namePattern;
	}

	public void setNamePattern(String namePattern) {
		this.namePattern = namePattern;
	}

	public void setAccuracyLevel(double accuracyLevel) {
		this.accuracyLevel = accuracyLevel;
	}
	
	/**
	 * Returns the text of the last Pattern element under the first NameExpression, or an empty
	 * string when there is none.
	 */
	private String getLogPatternAtt(Element elem) {
		String pattern = "";
		if (elem != null) {
			Element nxprElem = XMLUtil.getElementByTagName(elem, "NameExpression");
			if (nxprElem != null) {
				NodeList list = nxprElem.getElementsByTagName("Pattern");
				for (int i = 0; list != null && i < list.getLength(); i++) {
					pattern = XMLUtil.getElementData((Element)list.item(i));
				}
			}
		}
		return pattern;
	}

	/**
	 * Uses the ZalmerioPattern attribute of the last Pattern element. With no NameExpression, a
	 * WinEventDataSource element supplies its logName cut after the last slash or backslash; for
	 * example, C:\evt\System.evtx gives System.evtx. The result is null when that attribute is
	 * absent.
	 */
	private String getLogNamePatternAtt(Element elem) {
		String namePattern = "";
		if (elem != null) {
			Element nxprElem = XMLUtil.getElementByTagName(elem, "NameExpression");
			if (nxprElem != null) {
				NodeList list = nxprElem.getElementsByTagName("Pattern");
				for (int i = 0; list != null && i < list.getLength(); i++) {
					namePattern = ((Element)list.item(i)).getAttribute(ZALMERIO_PATTERN_ATT);
				}
			} else {
				Element dsElem = XMLUtil.getElementByTagName(elem, "DataSource");
				if (dsElem != null) {
					String classKey = XMLUtil.getAttribute(dsElem, "classKey", null);
					if (classKey != null && classKey.equals("WinEventDataSource")) {
						namePattern = XMLUtil.getAttribute(dsElem, "logName", null);
						if (namePattern != null) {
							int index1 = namePattern.lastIndexOf("\\");
							int index2 = namePattern.lastIndexOf("/");
							if (index1 != -1 || index2 != -1) {
								int index = (index1 > index2) ? index1: index2;
								namePattern = namePattern.substring(index + 1);
							}
						}
					}
				}
			}	
		}
		return namePattern;
	}
	
	/**
	 * Counts records of special type 2 or of message special type and divides by the fixed 20, not
	 * by the number of records returned. For example, 1 flagged record out of 5 returned gives
	 * 0.05. A null or empty table gives 0, which means full accuracy.
	 */
	protected double getVerifyLbmRecordsByPercent(RecordsMaskTableModel recordsTbl){
		if(recordsTbl == null) return 0;
		List recResults = recordsTbl.getRecords();
		
		if(recResults == null || recResults.isEmpty()) return 0;
		
		int errorCntr = 0;
		zalmerio.eye.data.Record record = null;
		for(int i = 0; i < recResults.size(); i++){
			record = (zalmerio.eye.data.Record) recResults.get(i);
			if(record.isSpecialType(2) ||
			   record.isSpecialType(zalmerio.eye.data.Record.MESSAGE_SPECIAL_TYPE)){
				errorCntr++;
			}
		}
		return ((double) errorCntr/FIRST_ENTERIES_MUM);
	}

	public String getTemplateId() {
		return templateId;
	}
	
	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public Element getLbmElem() {
		return lbmElem;
	}

	/**
	 * A non-empty given name is kept and set on the node. Otherwise the name is derived from
	 * namePattern. If both are empty, the input is returned unchanged, and an exception gives an
	 * empty string.
	 */
	protected String updateLogName(String logName) {
		try {
			if (logName != null && logName.length() > 0) {
				setName(logName);
			} 
			else if (namePattern != null && namePattern.length() > 0) {				
				String [] logNameAndSuffix = updateLogNamePattern(namePattern);
				logName = (logNameAndSuffix != null && logNameAndSuffix.length > 0 
						) ? logNameAndSuffix[0]: logName; 
				setName(logName);
			}
		} catch(Exception e){
			log.error("Faild to update lbm name for " + logName, e);
			logName = "";
		}
		return logName;
	}

	protected String[] updateLogNamePattern(String logName) {
		return ZalmerioUtil.getLogNameAndSuffixFromPattern(logName);
	}
	
	/**
	 * Scans backwards while each character is in the removal set. For example, with the set _-.
	 * the name app_log-. becomes app_log. A name made only of such characters becomes empty.
	 */
	protected String updateLogNameSuffix(String logName) {
		if (logNameSuffixCharsToRemove != null
				&& logNameSuffixCharsToRemove.length() > 0) {
			int nameLength = -1;
			for (nameLength = logName.length() - 1; nameLength >= 0
					&& logNameSuffixCharsToRemove.contains(String
							.valueOf(logName.charAt(nameLength))); nameLength--)
				;
			if (nameLength < logName.length() - 1) {
				logName = logName.substring(0, nameLength + 1);
			}
		}
		return logName;
	}

	protected String createLbmId(String logName) {
		String result = String.valueOf(System.currentTimeMillis());
		return logName + "_" + result;
	}
	
	/**
	 * Returns the element of the first child whose ID equals the given id, or null when none
	 * matches or there are no children.
	 */
	protected Element getLbmElemByTemplateId(String id) {
		for (int i = 0; childs != null && i < childs.size(); i++) {
			InfoNode child = (InfoNode) childs.get(i);
			if (child.getID().equals(id)) {
				return child.getLbmElem();
			}
		}
		return null;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public String getTxtDescription() {
		return txtDescription;
	}

	/**
	 * Builds the description from type, a dash and nameExpr; for example, Web and access*.log give
	 * Web - access*.log, and an empty nameExpr gives only Web. It also stores type as the source
	 * type.
	 */
	public void setTxtDescription(String type, String nameExpr) {
		String txt = type;
		if (nameExpr != null && nameExpr.length() > 0) {
			txt += " - " + nameExpr;
		}
		txtDescription = txt;
		setSourceType(type);
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getLogEntryPoint() {
		return logEntryPoint;
	}

	public void setLogEntryPoint(String logEntryPoint) {
		this.logEntryPoint = logEntryPoint;
	}

	public String getLbmId() {
		return lbmId;
	}

	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}

	public String getLbmType() {
		return lbmType;
	}

	public void setLbmType(String lbmType) {
		this.lbmType = lbmType;
	}

	public boolean isUnitable() {
		return unitable;
	}

	public void setUnitable(boolean unitable) {
		this.unitable = unitable;
	}

	public boolean isHasSourcePattern() {
		return hasSourcePattern;
	}

	public void setHasSourcePattern(boolean hasSourcePattern) {
		this.hasSourcePattern = hasSourcePattern;
	}

	public boolean isKeepLbm() {
		return keepLbm;
	}

	/**
	 * Tells updateCurrentData to keep its manager in the lbm field instead of disposing it; the
	 * code that later uses that field must dispose it.
	 */
	public void setKeepLbm(boolean keepLbm) {
		this.keepLbm = keepLbm;
	}

	public LogBrowsingManager getLbm() {
		return lbm;
	}

	public void setLbm(LogBrowsingManager lbm) {
		this.lbm = lbm;
	}
}
