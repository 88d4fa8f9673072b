/*
 * Walks a directory tree to find log files and turns each kind of log found into a wizard log node
 * under a tree of directory module nodes. The tree can be on local disk, behind a Windows
 * authentication account, or reached through an SSH, HDFS or external-media account. doNext picks
 * the access mode from the account, builds the file filter, connects and recurses through the
 * tree. Each file goes through processLogAdminTemplates, which tries existing scanner logs by
 * path, then name templates, then detection from the file's first lines. After each directory's
 * children are done, validateResults moves pending entries from namePatternResultMap and
 * dataPatternResultMap into resultsMap, and uniteResults merges names that differ only by numbers
 * into one wildcard pattern. Afterwards sortResults and buildWizardsNodes build the tree; all of
 * this shares the instance maps, which clear() resets at the start of each run.
 */
package zalmerio.eye.admin.wizards.common.scanner;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.LogBrowserBuilderFactory;
import zalmerio.eye.admin.builders.ExternalMediaLogBuilder;
import zalmerio.eye.admin.builders.HdfsSimpleBuilder;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.builders.SshSimpleBuilder;
import zalmerio.eye.admin.builders.WinEventLogBuilder;
import zalmerio.eye.admin.builders.ZalmerioBuilderException;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.admin.parsers.ZalmerioParserException;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.controlers.WizardApplicationViewControl;
import zalmerio.eye.admin.wizards.common.nodes.WizardModuleNode;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.data.util.AbstractKnowledgeHdfsFileFilter;
import zalmerio.eye.data.util.DirPaternFilter;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.data.util.ZalmeRioFileWrapper;
import zalmerio.eye.data.util.ZalmerioMessageFormat;
import zalmerio.eye.knowledge.KnowledgeAdapterResponse;
import zalmerio.eye.knowledge.KnowledgeResponse;
import zalmerio.eye.knowledge.common.KnowledgeResponseData;
import zalmerio.eye.knowledge.log.KnowledgeLogAdminProcessing;
import zalmerio.eye.knowledge.log.LogAdminRequest;
import zalmerio.eye.knowledge.log.LogAdminResult;
import zalmerio.eye.knowledge.util.KnowledgeFileFilter;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.media.auth.AuthenticationMedia;
import zalmerio.eye.media.dfs.hdfs.AbstractHDFSMedia;
import zalmerio.eye.media.dfs.hdfs.HDFSAccount;
import zalmerio.eye.media.ext.AbstractExternalMedia;
import zalmerio.eye.media.ext.ExternalAccount;
import zalmerio.eye.media.telsh.SSHFilePermissionsRequest;
import zalmerio.eye.media.telsh.SSHFilePermissionsResult;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.performance.PerformanceValidationManager;
import zalmerio.eye.performance.PerformanceValidationRequest;
import zalmerio.eye.performance.PerformanceValidationUnit;
import zalmerio.eye.security.ResourcesSecurityManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.io.ZalmeRioFileSystemFactory;

public class WizardScannerViewControl extends WizardApplicationViewControl {
	
	SimpleDateFormat format = new SimpleDateFormat("hh:mm:ss");
	/**
	 * Scan methods: ALL turns on automatic detection in data requests, ONLY_TEMPLATES sends data
	 * requests with automatic detection off, and ONLY_FILE_NAME skips data detection altogether
	 * and keeps name results without their file.
	 */
	public static final int SCAN_METHOD_ALL = 0;
	public static final int SCAN_METHOD_ONLY_TEMPLATES = 1;
	public static final int SCAN_METHOD_ONLY_FILE_NAME = 2;

	/**
	 * Name pattern logic: NONE turns off duplicate merging and uniting; AUTO replaces every digit
	 * run with {number}; SUFFIX replaces digits only in the part from the last dot on.
	 */
	public static final int NAME_PATTERN_LOGIC_NONE = 0;
	public static final int NAME_PATTERN_LOGIC_AUTO = 1;
	public static final int NAME_PATTERN_LOGIC_SUFFIX = 2;
	/**
	 * Finds the first digit run in the last-dot part under SUFFIX logic, for example "3" in ".3".
	 */
	public static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+");

	/**
	 * Mapped in updateFilters to the filter's min-time type 0, 1 or 2 in the same order.
	 */
	public static final int FILE_MODIFICATION_FILTER_ALL = 0;
	public static final int FILE_MODIFICATION_FILTER_FILES_AFTER_FRAME = 1;
	public static final int FILE_MODIFICATION_FILTER_FOLDERS_AND_FILES_AFTER_FRAME = 2;

	/**
	 * Accuracy threshold on a 0..1 scale; template results must score above 0.25 to be kept,
	 * otherwise their file goes to data detection.
	 */
	public static final double ERROR_LIMIT_PERCENT = 0.25;

	/**
	 * Local binary check reads at most 500 bytes and calls a file binary once more than 10 of them
	 * have a value below 9.
	 */
	public static final int MAX_READ_SIZE = 500;
	public static final int MAX_BINARY_CHARS = 10;
	/**
	 * Number of lines sampled from a file and passed to data detection.
	 */
	public static final int MAX_READ_LINE = 50;

	public static final String NAME_ATT = "name";
	public static final String ID_ATT = "id";

	/**
	 * Prepended to status messages while showScanConMsg is true; the trailing <br> puts the scan
	 * path on its own line.
	 */
	public static final String SCAN_CONS_MSG = "Scanning directory. This process can take several minutes.<br>";

	public static final int OFF_LINE_STATUS = 4;

	/**
	 * A filter entry starting with this prefix is used as a raw regular expression once the prefix
	 * is stripped; other entries are escaped and their stars become .*.
	 */
	public static final String REGEXP_PREFIX = "regexp:";

	/**
	 * CPU limits are read from configuration once, when the class loads; a value of 0 or less, the
	 * default for the remote modes, means doNext creates no CPULimitation.
	 */
	public static final double CPU_LOCAL_LIMIT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble(
			"zalmerio.eye.admin.wizards.common.scanner.cpuLocalLimit", 70d);
	public static final double CPU_SSH_LIMIT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble(
			"zalmerio.eye.admin.wizards.common.scanner.cpuSshLimit", -1);
	public static final double CPU_HDFS_LIMIT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble(
			"zalmerio.eye.admin.wizards.common.scanner.cpuHdfsLimit", -1);
	public static final double CPU_EXTERNAL_MEDIA_LIMIT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble(
			"zalmerio.eye.admin.wizards.common.scanner.cpuExternalMediaLimit", -1);
	/**
	 * Minimum call count and minimum time handed to every CPULimitation that doNext creates.
	 */
	public static final long CPU_LIMIT_MIN_CALLS = Configuration.getInstance().getPropertiesManager().getPropertyAsLong(
			"zalmerio.eye.admin.wizards.common.scanner.cpuLimitMinCalls", 1L);
	public static final long CPU_LIMIT_MIN_TIME = Configuration.getInstance().getPropertiesManager().getPropertyAsLong(
			"zalmerio.eye.admin.wizards.common.scanner.cpuLimitMinTime", 10L);

	/**
	 * Created in doNext for the chosen mode, called before every file in processLogAdminTemplates,
	 * and disposed in disposeProcess.
	 */
	protected CPULimitation cpuLimitation = null;

	/**
	 * Per-instance copies of the class-level limits, so a subclass or caller can change them
	 * before doNext.
	 */
	protected double cpuLocalLimit = CPU_LOCAL_LIMIT;
	protected double cpuSshLimit = CPU_SSH_LIMIT;
	protected double cpuHdfsLimit = CPU_HDFS_LIMIT;
	protected double cpuExternalMediaLimit = CPU_EXTERNAL_MEDIA_LIMIT;

	protected long cpuLimitMinCalls = CPU_LIMIT_MIN_CALLS;
	protected long cpuLimitMinTime = CPU_LIMIT_MIN_TIME;

	protected FilenameFilter fileNameFilter = null;
	/**
	 * Built by updateFilters on every doNext; it is either a KnowledgeFileFilter or the security
	 * filter used when no include or exclude rule is set.
	 */
	protected FileFilter fileFilter = null;

	/**
	 * Comma-separated lists; file entries are lowercased, directory entries keep their case, and
	 * each entry may carry the regexp: prefix.
	 */
	protected String filesToInclude = "";
	protected String filesToExclude = "";
	protected String directoriesToInclude = "";
	protected String directoriesToExclude = "";

	/**
	 * Depth cap counted from 0 at the root: a directory is listed only while its level is below
	 * this value, so with 1 the root's files are read but its subdirectories are not listed.
	 */
	protected int subdirsScanLevel = 1000;

	protected int timeInterval = -1;
	protected String timeIntervalUnit = null;
	/**
	 * Default makes the time rule apply to files only, not to the folders that hold them.
	 */
	protected int fileModificationFilterType = FILE_MODIFICATION_FILTER_FILES_AFTER_FRAME;
	protected FilterCollection timeRule;

	protected int maxNumberOfFiles = -1;

	/**
	 * Collects failure text during a scan; doNext resets it and buildWizardsNodes overwrites it
	 * when nothing was found.
	 */
	private String errorMsg = "";

	/**
	 * Media handles for the four connected modes; each is set by its connect method and closed in
	 * disposeProcess for the matching account type.
	 */
	protected AuthenticationMedia authMedia = null;
	protected TelShManager sshMedia = null;
	protected AbstractHDFSMedia hdfsMedia = null;
	protected AbstractExternalMedia externalMedia = null;
	
	/**
	 * True when any include or exclude list or a time rule is set; the remote listings pass the
	 * filter to the media only when this is true.
	 */
	private boolean useFilter = false;
	/**
	 * When true, the matching entries are used exactly as typed, with no prefix handling and no
	 * escaping.
	 */
	private boolean useRegexForInclude = false;
	private boolean useRegexForExclude = false;

	protected String appName = "";

	/**
	 * Default from configuration; the constructor copies it into the data request once, but
	 * processLogAdminTemplatesByData copies it again for each file, so a later setScanMethod still
	 * takes effect.
	 */
	protected int scanMethod = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
			"zalmerio.eye.admin.wizards.common.scanner.scanMethodDefault", SCAN_METHOD_ALL);

	/**
	 * Default from configuration, AUTO unless overridden.
	 */
	protected int namePatternLogic = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
			"zalmerio.eye.admin.wizards.common.scanner.namePatternLogicDefault", NAME_PATTERN_LOGIC_AUTO);

	/**
	 * Regular expressions matched against file names: cropFileNameSuffix deletes their matches,
	 * while the pattern builders replace them with {string}.
	 */
	protected String[] fileSuffixesToIgnore = null;
	/**
	 * Used only when useFilePatternsToKeep is set; group 1 of a matching pattern marks a name
	 * prefix that number replacement leaves as it is.
	 */
	protected Pattern[] filePatternsToKeep = null;

	/**
	 * Configuration switch that makes getReplacedNumberValue consult filePatternsToKeep.
	 */
	protected boolean useFilePatternsToKeep = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("zalmerio.eye.admin.wizards.common.scanner.useFilePatternsToKeep", false);

	/**
	 * Wider root for the module tree; buildWizardsNodes roots the tree here only when the scanned
	 * root path starts with topRootDirString.
	 */
	protected File topRootDir;
	protected String topRootDirString;

	/**
	 * Copied into every WizardScannerResult this class creates.
	 */
	protected String logEntryPoint = "LAST";

	protected boolean updateExistingLogs = false;

	/**
	 * Directories modified at or before this time may skip their own files when the stored folder
	 * timestamp shows no change; -1 means no directory qualifies unless its time is also negative.
	 */
	protected long minDirectoriesLastModified = -1;

	/**
	 * Passed unchanged to each name-template request so that only these templates are tried.
	 */
	protected HashSet<String> templatesToUse = null;

	/**
	 * Parent directory path to a list of LogAdminResultWrapper from name templates; filled per
	 * file and drained by validateNamePatternResults.
	 */
	protected HashMap namePatternResultMap = new HashMap();
	/**
	 * Parent directory path to wrappers from data detection; drained by validateDataPatternResult.
	 */
	protected HashMap dataPatternResultMap = new HashMap();
	/**
	 * Log path to a list of WizardScannerResult; keys are rewritten to wildcard paths by
	 * uniteResults and read by buildWizardsNodes.
	 */
	protected HashMap resultsMap = new HashMap();

	/**
	 * Directory id to a list of name patterns that buildNoneTempalteNodes turns into simple logs.
	 */
	private HashMap noneTemplatesLogs = new HashMap();

	/**
	 * Directory id to the set of names whose results get a Custom description with a trailing
	 * {string}.
	 */
	private HashMap noneTemplatesLogsWithNameExp = new HashMap();

	/**
	 * Module path to its WizardModuleNode; lets the tree builders find or create each parent only
	 * once.
	 */
	protected HashMap modulesNodeMap = new HashMap();

	/**
	 * Directory key to the name expressions that data detection already produced there, so
	 * isFileAlreadyProcessed can skip sibling files they match.
	 */
	private HashMap includedNameExprSetsMap = new HashMap();

	/**
	 * Log paths that came from templates; uniteResults leaves these alone when their names contain
	 * no numbers.
	 */
	private HashSet resultFromTemplates = new HashSet();

	/**
	 * Parent path plus normalized file name for each file that data detection accepted, for
	 * example "dir/app{string}.log".
	 */
	protected HashSet similarLogsNamesSet = new HashSet();

	/**
	 * Directory File to a list of NamePatternWrapper built from existing logs; looked up by each
	 * file's parent directory in processLogAdminTemplatesByPath.
	 */
	protected HashMap availableScannerLogs = new HashMap();

	protected HashSet directories = null;

	protected boolean showScanConMsg = true;

	/**
	 * Shared processor for name-template requests; data requests get a new processor per file
	 * instead.
	 */
	protected KnowledgeLogAdminProcessing process = null;
	protected LogAdminRequest namePattAdminReq = null;
	protected LogAdminRequest dataPattAdminReq = null;

	protected boolean isFinished = false;
	protected boolean isFailed = false;

	/**
	 * Set by doNext from the account type; the tree builders use them to turn backslashes into
	 * forward slashes in paths.
	 */
	protected boolean isSshMode = false;
	protected boolean isHdfsMode = false;
	protected boolean isExternalMediaMode = false;

	/**
	 * Count of log entries added by buildWizardsNodes during the last build.
	 */
	protected int totalItems = 0;

	/**
	 * Only the local walk updates these: one per listed directory and one per file handed to
	 * scanFile.
	 */
	protected int scannedFolders = 0;
	protected int scannedFiles = 0;

	/**
	 * Orders SSH listings so the walk visits entries in a fixed order.
	 */
	protected XFileInfoComparator xfileInfoComp = new XFileInfoComparator();

	/**
	 * Builds the shared processor and two reusable requests limited to the logAdmin knowledge
	 * type; template detection stays off in data requests because templates are tried by name
	 * first.
	 */
	public WizardScannerViewControl() {
		process = new KnowledgeLogAdminProcessing();
		process.checkForChanged(new String[] { "logAdmin" });
		namePattAdminReq = new LogAdminRequest();
		namePattAdminReq.setKnowledgeTypes(new String[] { "logAdmin" });
		dataPattAdminReq = new LogAdminRequest();
		dataPattAdminReq.setKnowledgeTypes(new String[] { "logAdmin" });
		// Reflects the scan method at construction only; processLogAdminTemplatesByData sets it
		// again before each request.
		dataPattAdminReq.setDoAutomaticDetection(scanMethod == SCAN_METHOD_ALL);
		dataPattAdminReq.setDoTemplatesDetection(false);

		namePatternResultMap = new HashMap();
		dataPatternResultMap = new HashMap();
		resultsMap = new HashMap();
		modulesNodeMap = new HashMap();
	}

	@Override
	protected void setConfiguration(Element elem) {
		super.setConfiguration(elem);
	}

	@Override
	public Element getConfiguration(Document doc) {
		return super.getConfiguration(doc);
	}

	/**
	 * Expands environment variables in the path, then stores it; for SSH, HDFS and external
	 * accounts it wraps the path in a MediaFile marked as a directory, since it cannot be checked
	 * on local disk.
	 */
	public void setTopRootDirectory(File file) {
		if (file != null) {
			file = new File(ZalmerioUtil.replaceWithEnvVariables(file.getPath()));
		}

		if (!usingSshAccount() && !usingHdfsAccount() && !usingExternalAccount()) {
			this.topRootDir = file;
		} else {
			if (file != null) {
				this.topRootDir = new MediaFile(file.getPath());
				((MediaFile) this.topRootDir).setIsDirectory(true);
			} else {
				this.topRootDir = file;
			}
		}
	}

	/**
	 * A brace in the path marks a multi-directory pattern: the full string is kept in
	 * multiDirOrigRootDirString and the path is cut before the first brace, so
	 * "/logs/{string}/app" becomes "/logs/".
	 */
	public void setTopRootDirectory(String file) {
		if (file != null) {
			file = ZalmerioUtil.replaceWithEnvVariables(file);
		}

		int index = file.indexOf("{");
		if (index != -1) {
			isMultiDir = true;
			multiDirOrigRootDirString = file;
			file = file.substring(0, index);
		} else {
			isMultiDir = false;
			multiDirOrigRootDirString = null;
		}

		File topRootDirStringFile = null;
		File topRootDirectoryFile = null;

		// topRootDirString keeps the path as given, while the File form is resolved against the
		// wizard's parent directory when one is set.
		if (!usingSshAccount() && !usingHdfsAccount() && !usingExternalAccount()) {
			topRootDirStringFile = new File(file);
			if (wizardInfo.getParentDirectory() == null) {
				topRootDirectoryFile = new File(file);
			} else {
				topRootDirectoryFile = new File(wizardInfo.getParentDirectory(), file);
			}
		} else {

			topRootDirStringFile = new MediaFile(file);

			if (wizardInfo.getParentDirectory() == null) {
				topRootDirectoryFile = new MediaFile(topRootDirStringFile.getPath());
			} else {
				topRootDirectoryFile = new MediaFile(wizardInfo.getParentDirectory().getPath(), topRootDirStringFile.getPath());
			}
		}

		// The string form is taken from the unresolved file, so it can differ from the File form
		// when a parent directory applies.
		this.topRootDirString = topRootDirStringFile.getPath();

		

		// The File overload runs environment expansion again and wraps the path in a MediaFile for
		// remote accounts.
		setTopRootDirectory(topRootDirectoryFile);

	}

	/**
	 * Runs one complete scan: the parent step must succeed, then the state is cleared, filters are
	 * built, the account decides the access mode, and on success the results are trimmed and
	 * turned into wizard nodes; returns false on failure and reports why through errorModel.
	 */
	@Override
	public boolean doNext() {
		errorMsg = "";
		// only create the application on the host when the wizard has application metadata
		if (helper != null) {
			helper.setCreateApplicationOnHost(wizardInfo.getMetaData() != null);
		}

		// Stops here, before any state is cleared, when the parent step fails.
		boolean suc = super.doNext();
		if (!suc) {
			return false;
		}

		Logger extLog = getExtLog();

		// Empties the maps from a previous run so its results are not merged into this one.
		clear();

		try {
			// The audit entry is written only when the external log is missing or below info
			// level.
			if (extLog == null || !extLog.isInfoEnabled()) {
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),
						"WIZARDS", "Wizard Scanner Runner", "WIZARDS",
						"Start wizard scan for dir " + rootDirString);
			}

			// Must run before any listing so fileFilter and useFilter match the current include,
			// exclude and time settings.
			updateFilters();

			status.setCurrentStatus("Start scanning " + rootDir);

			boolean connected = false;
			// Checked in this order: SSH, HDFS, external media, and otherwise the local disk,
			// which first connects an AuthenticationAccount if one is set; each branch connects,
			// creates the CPU limiter if its limit is above 0, resolves a multi-directory root and
			// starts the walk.
			Account acc = account;
			if (acc != null && acc instanceof TelnetAccount) {
				isSshMode = true;
				isHdfsMode = false;
				isExternalMediaMode = false;
				connected = connectToSshAccount();
				if (!connected) {
					return false;
				}
				if (cpuSshLimit > 0d) {
					cpuLimitation = new CPULimitation(cpuSshLimit, cpuLimitMinCalls, cpuLimitMinTime);
				}
				// Resolved after connecting, because it lists directories through the same media.
				updateMultiDirFullPath();
				suc = scanSshDir();
			} else if (acc instanceof HDFSAccount) {
				isSshMode = false;
				isHdfsMode = true;
				isExternalMediaMode = false;
				connected = connectToHdfsAccount();
				if (!connected) {
					return false;
				}
				if (cpuHdfsLimit > 0d) {
					cpuLimitation = new CPULimitation(cpuHdfsLimit, cpuLimitMinCalls, cpuLimitMinTime);
				}
				updateMultiDirFullPath();
				suc = scanHdfsDir();
			} else if (acc instanceof ExternalAccount) {
				isSshMode = false;
				isHdfsMode = false;
				isExternalMediaMode = true;
				connected = connectToExternalMediaAccount();
				if (!connected) {
					return false;
				}
				if (cpuExternalMediaLimit > 0d) {
					cpuLimitation = new CPULimitation(cpuExternalMediaLimit, cpuLimitMinCalls, cpuLimitMinTime);
				}
				updateMultiDirFullPath();
				suc = scanExternalMediaDir();
			} else {
				isSshMode = false;
				isHdfsMode = false;
				isExternalMediaMode = false;
				if (acc != null && acc instanceof AuthenticationAccount) {
					connected = connectToAuthAccount();
					if (!connected) {
						return false;
					}
				}
				if (cpuLocalLimit > 0d) {
					cpuLimitation = new CPULimitation(cpuLocalLimit, cpuLimitMinCalls, cpuLimitMinTime);
				}
				updateMultiDirFullPath();
				suc = scanLocalDir();
			}

			// On success, sortResults runs before buildWizardsNodes so each log path is left with
			// a single result.
			if (suc) {
				sortResults();
				buildWizardsNodes();
				status.setCurrentStatus("Finished scanning " + rootDir);
				sortData(getData());
			}

			if (extLog == null || !extLog.isInfoEnabled()) {
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),
						"WIZARDS", "Wizard Scanner Runner", "WIZARDS",
						"Finished scan for dir " + rootDirString);
			}

		} finally {
			// Runs on every exit from the try block, including the early returns after a failed
			// connect, so the limiter and the media are always released.
			disposeProcess();
		}

		return suc;
	}

	/**
	 * Resolves a multi-directory root pattern into one real directory: it expands matching
	 * directories breadth first from the pattern's fixed root, then points rootDir at the last
	 * accepted entry.
	 */
	private void updateMultiDirFullPath() {
		// for a multi-directory root - find the last existing directory that matches the pattern
		NameExpression ne = new NameExpression();
		// A null or brace-free original root string yields no directory pattern, and the method
		// does nothing.
		ne.setDirectory(multiDirOrigRootDirString);
		if (ne.isDirPatten()) {
			DirPaternFilter dfl = new DirPaternFilter(ne);
			// The fixed root is added without filtering; the second pass checks it against the
			// pattern.
			ArrayList dirsToScan = new ArrayList();
			int last = 0;
			int lastIndex = 0;
			if (getAccount() != null && getAccount() instanceof TelnetAccount) {
				dirsToScan.add(new MediaFile(ne.getRootPath()));
			} else {
				dirsToScan.add(ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(new File(ne.getRootPath())));
			}

			File tempDir = null;
			File[] tlist = null;

			// dirsToScan grows while the loop runs, and the size is re-read on each pass, so
			// directories added by a listing are themselves listed later, level by level.
			for (int i = last; i < dirsToScan.size(); i++) {
				last = lastIndex;
				lastIndex = dirsToScan.size();

				tempDir = (File) dirsToScan.get(i);
				Account acc = getAccount();
				if (acc instanceof TelnetAccount) {
					// Remote listings are turned into MediaFile objects with directory flag, size
					// and modification time so DirPaternFilter can judge them like local files.
					XFileInfo[] info = sshMedia.getDirList(getUnixStylePath(tempDir));
					if (info != null && info.length > 0) {
						List list = new ArrayList();
						MediaFile f = null;
						for (int j = 0; j < info.length; j++) {
							f = new MediaFile(info[j].getDirectory(), info[j].getName());
							f.setIsDirectory(info[j].isDirectory());
							f.setLength(info[j].getSize());
							f.setLastModified(info[j].getLastupdate());

							if (dfl.accept(f)) { // filter out invalid files
													// and dirs.
								list.add(f);
							}
						}

						// collect result
						dirsToScan.addAll(list);
					}
				} else if (acc instanceof HDFSAccount) {
					XFileInfo[] info = hdfsMedia.getDirList(getUnixStylePath(tempDir));
					if (info != null && info.length > 0) {
						List list = new ArrayList();
						MediaFile f = null;
						for (int j = 0; j < info.length; j++) {
							f = new MediaFile(info[j].getDirectory(), info[j].getName());
							f.setIsDirectory(info[j].isDirectory());
							f.setLength(info[j].getSize());
							f.setLastModified(info[j].getLastupdate());

							if (dfl.accept(f)) { // filter out invalid files
													// and dirs.
								list.add(f);
							}
						}

						// collect result
						dirsToScan.addAll(list);
					}
				} else if (acc instanceof ExternalAccount) {
					XFileInfo[] info = externalMedia.getDirList(getUnixStylePath(tempDir));
					if (info != null && info.length > 0) {
						List list = new ArrayList();
						MediaFile f = null;
						for (int j = 0; j < info.length; j++) {
							f = new MediaFile(info[j].getDirectory(), info[j].getName());
							f.setIsDirectory(info[j].isDirectory());
							f.setLength(info[j].getSize());
							f.setLastModified(info[j].getLastupdate());

							if (dfl.accept(f)) { // filter out invalid files
													// and dirs.
								list.add(f);
							}
						}

						// collect result
						dirsToScan.addAll(list);
					}
				} else {
					// Local directories that no longer exist are skipped rather than causing an
					// error.
					if (tempDir.exists()) {
						tlist = tempDir.listFiles(dfl);
						if (tlist != null && tlist.length > 0) {
							dirsToScan.addAll(Arrays.asList(tlist));
						}
					}
				}
			}

			// filter out invalid files and dirs using all dirPatterns
			if (dirsToScan != null && dirsToScan.size() > 0) {
				// Second pass: only entries the pattern filter accepts are kept, which removes the
				// unfiltered root when it does not match.
				ArrayList acceptDir = new ArrayList();
				File f = null;
				dfl = new DirPaternFilter(ne);
				for (int i = 0; i < dirsToScan.size(); i++) {
					f = (File) dirsToScan.get(i);
					if (dfl.accept(f)) {
						acceptDir.add(f);
					}
				}

				// update rootDir to the last valid ones
				if (acceptDir.size() > 0) {
					// The multi-directory fields are saved before setRootDirectory and restored
					// after it, so the root change cannot lose them.
					boolean isMultiDir = isMultiDir();
					String multiDirOrigRootDirString = getMultiDirOrigRootDirString();
					setRootDirectory(((File) acceptDir.get(acceptDir.size() - 1)).getPath());
					this.isMultiDir = isMultiDir;
					this.multiDirOrigRootDirString = multiDirOrigRootDirString;
				}
			}

		}
	}

	/**
	 * Walks the local root through the file-system factory wrapper; fails only when the root is
	 * missing, and returns true even if nothing was found.
	 */
	private boolean scanLocalDir() {
		if (rootDir != null && rootDir.exists()) {
			int scanLevel = 0;
			scanDir(ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(rootDir), scanLevel, new WizardScannerExecutionInfo(
					rootDir));
		} else {
			// Sets up the "No logs" path: the error goes to errorModel, and doNext then skips
			// result building.
			errorModel.addError("Can't scan root dir - " + rootDirString);
			return false;
		}

		return true;

	}

	/**
	 * Checks existence and read permission of the SSH root before walking; the scan stops only
	 * when a problem is reported together with a message.
	 */
	private boolean scanSshDir() {
		File f = new File(rootDirString);
		// The path is converted to forward slashes with a leading slash, as the remote shell
		// expects.
		SSHFilePermissionsRequest request = new SSHFilePermissionsRequest(getUnixStylePath(f), true, true, false);

		SSHFilePermissionsResult result = sshMedia.checkDirectoryPermissions(request);

		if (result != null && (!result.exists() || !result.canRead())) {
			errorMsg = result.getMessage();
			if (errorMsg != null) {
				errorModel.addError(errorMsg);
				return false;
			}
		}

		int subDirLevel = 0;
		// A file type of -1 makes the first call ask the media whether the root is a directory.
		scanSshDir(rootDirString, subDirLevel, -1, fileFilter);

		return true;
	}

	/**
	 * HDFS roots get no permission check; the walk itself logs a missing root.
	 */
	private boolean scanHdfsDir() {

		int subDirLevel = 0;

		scanHdfsDir(rootDirString, subDirLevel, -1);

		return true;
	}

	/**
	 * External-media roots are walked the same way as HDFS roots, with no permission check first.
	 */
	private boolean scanExternalMediaDir() {

		int subDirLevel = 0;

		scanExternalMediaDir(rootDirString, subDirLevel, -1);

		return true;
	}

	/**
	 * Recursive SSH walk: fileType 0 is a directory, 1 is a file, and -1 asks the media; children
	 * pass the type from the listing, which saves one remote call per entry.
	 */
	private void scanSshDir(String dir, int subDirLevel, int fileType, FileFilter fileFilter) {

		// Each level works on its own copy of a KnowledgeFileFilter, so the flag changes and reset
		// below do not leak into the parent's filter.
		FileFilter currFilter = fileFilter;

		if (currFilter != null && currFilter instanceof KnowledgeFileFilter) {
			try {
				// While a directory is being accepted, any directory along the include patterns
				// passes, so the walk can go down toward a matching folder.
				currFilter = (FileFilter) ((KnowledgeFileFilter) currFilter).clone();
				((KnowledgeFileFilter) currFilter).setAcceptAllByIncludeDirPatterns(true);
			} catch (Exception e) {
				log.error("Failed to clone KnowledgeFileFilter", e);
			}
		}

		// check if dir (0) or file (1)
		MediaFile file = new MediaFile(dir);
		// Any value other than 0 or 1 falls through to the "Can't find" log at the end.
		fileType = fileType >= 0 ? fileType : sshMedia.getFileType(getUnixStylePath(file));

		if (fileType == 0) {
			file.setIsDirectory(true);
			// The top root is never rejected, even when the filter would refuse it.
			if (!file.equals(topRootDir) && currFilter != null && !currFilter.accept(file)) {
				return;
			}
			if (currFilter instanceof KnowledgeFileFilter) {
				((KnowledgeFileFilter) currFilter).reset();
			}
			if (!stop) {
				// The level is raised before the children are visited, so the root's children are
				// level 1; files are read at any level, since only directory listing is capped.
				if (subDirLevel < subdirsScanLevel) {
					subDirLevel++;

					// performance check start
					PerformanceValidationManager performanceValidationManager = PerformanceValidationManager.getInstance();
					PerformanceValidationUnit performanceValidationUnit = null;

					// The allowed listing time comes from configuration and defaults to 60000 ms;
					// -1 turns the check off. All three remote walks read the same SSH property
					// key.
					long maxAllowedTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong(
							"performance.validation.scan.sshListFilesMaxAllowedTime", 60000);
					if (maxAllowedTime > -1) {
						PerformanceValidationRequest performanceValidationRequest = performanceValidationManager
								.createPerformanceValidationRequest("scan", "listFiles", "SSH_dir", dir, "",
										"performance.validation.scan.sshListFilesMaxAllowedTime", maxAllowedTime);
						performanceValidationUnit = performanceValidationManager
								.createPerformanceValidationUnit(performanceValidationRequest);
						performanceValidationUnit.start();
					}

					XFileInfo[] filesList = getSshFilesList(dir, currFilter);
					if (filesList != null) {
						Arrays.sort(filesList, xfileInfoComp);
					}

					// performance check end
					if (performanceValidationUnit != null) {
						// A listing that took too long is reported, and this directory is dropped
						// without visiting children or validating.
						performanceValidationUnit.stop();
						if (!performanceValidationUnit.isValidated()) {
							performanceValidationManager.handleValidationFailure(performanceValidationUnit);
							return;
						}
					}

					// If the directory itself matches an include-directory pattern, the patterns
					// are cleared so that everything below passes; otherwise its files are skipped
					// but its subdirectories are still walked.
					boolean scanFiles = true;
					if (currFilter instanceof KnowledgeFileFilter) {
						KnowledgeFileFilter knowledgeFileFilter = (KnowledgeFileFilter) currFilter;
						knowledgeFileFilter.setAcceptAllByIncludeDirPatterns(false);
						if (knowledgeFileFilter.accept(file)) {
							knowledgeFileFilter.setIncludeDirPatterns(new Pattern[0]);
						} else {
							scanFiles = false;
						}
					}

					// The stop flag is checked before each child, so a stop request takes effect
					// between entries.
					for (int i = 0; !stop && filesList != null && i < filesList.length; i++) {
						String path = filesList[i].getDirectory();
						path = path.endsWith("/") ? path : path + "/";
						if (filesList[i].isDirectory() || (scanFiles == true)) {
							scanSshDir(path + filesList[i].getName(), subDirLevel, filesList[i].isDirectory() ? 0
									: 1, currFilter);
						}
					}

					// Children finish first, so pending results are validated and united from the
					// deepest directory upward.
					validateResults();

					if (namePatternLogic != NAME_PATTERN_LOGIC_NONE) {
						uniteResults(dir);
					}
				}
			}
		} else if (fileType == 1) {
			// A failing file is logged and added to errorMsg, and the walk goes on with the next
			// entry.
			try {
				processLogAdminTemplates(file);
			} catch (Exception e) {
				status.setCurrentStatus("Failed to process file " + dir);
				errorMsg += "Failed to process file " + dir;
				log.error("Failed to process file " + dir + ".", e);
			}
		} else {
			log.error("Can't find " + dir + ".");
		}
	}

	/**
	 * Recursive HDFS walk with the same type codes and depth rule as the SSH walk, but without a
	 * per-level filter copy; filtering happens in getHdfsFilesList.
	 */
	private void scanHdfsDir(String dir, int subDirLevel, int fileType) {

		// The path is given forward slashes and a leading slash before the type is asked.
		fileType = fileType >= 0 ? fileType : hdfsMedia.getFileType(getUnixStylePath(new File(dir)));

		if (fileType == 0) {

			if (!stop) {
				if (subDirLevel < subdirsScanLevel) {
					subDirLevel++;

					// performance check start
					PerformanceValidationManager performanceValidationManager = PerformanceValidationManager.getInstance();
					PerformanceValidationUnit performanceValidationUnit = null;

					long maxAllowedTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong(
							"performance.validation.scan.sshListFilesMaxAllowedTime", 60000);
					if (maxAllowedTime > -1) {
						PerformanceValidationRequest performanceValidationRequest = performanceValidationManager
								.createPerformanceValidationRequest("scan", "listFiles", "HDFS_dir", dir, "",
										"performance.validation.scan.sshListFilesMaxAllowedTime", maxAllowedTime);
						performanceValidationUnit = performanceValidationManager
								.createPerformanceValidationUnit(performanceValidationRequest);
						performanceValidationUnit.start();
					}

					XFileInfo[] filesList = getHdfsFilesList(dir);

					// performance check end
					if (performanceValidationUnit != null) {
						performanceValidationUnit.stop();
						if (!performanceValidationUnit.isValidated()) {
							performanceValidationManager.handleValidationFailure(performanceValidationUnit);
							return;
						}
					}

					// Listing entries carry their own directory, which gets a trailing slash
					// before the name is appended.
					for (int i = 0; !stop && filesList != null && i < filesList.length; i++) {
						String path = filesList[i].getDirectory();
						path = path.endsWith("/") ? path : path + "/";
						scanHdfsDir(path + filesList[i].getName(), subDirLevel, filesList[i].isDirectory() ? 0
								: 1);
					}

					// Validation and uniting run once per directory, after all its children.
					validateResults();

					if (namePatternLogic != NAME_PATTERN_LOGIC_NONE) {
						uniteResults(dir);
					}
				}
			}
		} else if (fileType == 1) {
			try {
				processLogAdminTemplates(new File(dir));
			} catch (Exception e) {
				status.setCurrentStatus("Failed to process file " + dir);
				errorMsg += "Failed to process file " + dir;
				log.error("Failed to process file " + dir + ".", e);
			}
		} else {
			log.error("Can't find " + dir + ".");
		}

	}

	/**
	 * Recursive walk over external media; it mirrors the HDFS walk, with filtering done in
	 * getExternalMediaFilesList.
	 */
	private void scanExternalMediaDir(String dir, int subDirLevel, int fileType) {

		fileType = fileType >= 0 ? fileType : externalMedia.getFileType(getUnixStylePath(new File(dir)));

		if (fileType == 0) {

			if (!stop) {
				if (subDirLevel < subdirsScanLevel) {
					subDirLevel++;

					// performance check start
					PerformanceValidationManager performanceValidationManager = PerformanceValidationManager.getInstance();
					PerformanceValidationUnit performanceValidationUnit = null;

					long maxAllowedTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong(
							"performance.validation.scan.sshListFilesMaxAllowedTime", 60000);
					if (maxAllowedTime > -1) {
						PerformanceValidationRequest performanceValidationRequest = performanceValidationManager
								.createPerformanceValidationRequest("scan", "listFiles", "EXTERNAL_MEDIA_dir", dir, "",
										"performance.validation.scan.sshListFilesMaxAllowedTime", maxAllowedTime);
						performanceValidationUnit = performanceValidationManager
								.createPerformanceValidationUnit(performanceValidationRequest);
						performanceValidationUnit.start();
					}

					XFileInfo[] filesList = getExternalMediaFilesList(dir);

					// performance check end
					if (performanceValidationUnit != null) {
						performanceValidationUnit.stop();
						if (!performanceValidationUnit.isValidated()) {
							performanceValidationManager.handleValidationFailure(performanceValidationUnit);
							return;
						}
					}

					for (int i = 0; !stop && filesList != null && i < filesList.length; i++) {
						String path = filesList[i].getDirectory();
						path = path.endsWith("/") ? path : path + "/";
						scanExternalMediaDir(path + filesList[i].getName(), subDirLevel, filesList[i].isDirectory() ? 0
								: 1);
					}

					validateResults();

					if (namePatternLogic != NAME_PATTERN_LOGIC_NONE) {
						uniteResults(dir);
					}
				}
			}
		} else if (fileType == 1) {
			try {
				processLogAdminTemplates(new File(dir));
			} catch (Exception e) {
				status.setCurrentStatus("Failed to process file " + dir);
				errorMsg += "Failed to process file " + dir;
				log.error("Failed to process file " + dir + ".", e);
			}
		} else {
			log.error("Can't find " + dir + ".");
		}

	}

	/**
	 * Starts the local walk with the instance filter.
	 */
	private boolean scanDir(File dir, int subDirLevel, WizardScannerExecutionInfo parentExecInfo) {
		return scanDir(dir, subDirLevel, parentExecInfo, fileFilter);
	}

	/**
	 * Local recursive walk; it returns true only when this call handed a file to scanFile, so the
	 * parent can tell file children from directory children. Directories always return false.
	 */
	private boolean scanDir(File dir, int subDirLevel, WizardScannerExecutionInfo parentExecInfo, FileFilter fileFilter) {

		// hasDirs starts true so that, without a KnowledgeFileFilter, every child goes through
		// this method again.
		boolean hasFiles = false;
		boolean hasDirs = true;

		// Files are counted in the parent's info; each directory gets its own info below.
		WizardScannerExecutionInfo execInfo = parentExecInfo;

		FileFilter currFilter = fileFilter;

		// Works on a per-level copy of a KnowledgeFileFilter, as in the SSH walk.
		if (currFilter != null && currFilter instanceof KnowledgeFileFilter) {
			try {
				currFilter = (FileFilter) ((KnowledgeFileFilter) currFilter).clone();
				((KnowledgeFileFilter) currFilter).setAcceptAllByIncludeDirPatterns(true);
			} catch (Exception e) {
				log.error("Failed to clone KnowledgeFileFilter", e);
			}
		}

		// Existence is checked only for the root; deeper entries come from listings.
		if (dir != null && (subDirLevel > 0 || dir.exists()) && !stop) {
			// Non-directories skip to the file handling at the end of this method.
			if (dir.isDirectory()) {
				// wizardScannerExecInfo for current dir
				execInfo = new WizardScannerExecutionInfo(dir);

				long totalStart = System.currentTimeMillis();

				// Snapshot of the results before this directory, used when no child is visited.
				HashMap resultsMapOrg = resultsMap != null ? new HashMap(resultsMap) : null;

				// The top root is exempt from the filter.
				if (!dir.equals(topRootDir) && currFilter != null && !currFilter.accept(dir)) {
					return false;
				}
				if (currFilter instanceof KnowledgeFileFilter) {
					((KnowledgeFileFilter) currFilter).reset();
				}

				// Directories at or below the depth cap are neither listed nor counted.
				if (subDirLevel < subdirsScanLevel) {
					HashMap<String, Long> foldersTimestamps = wizardInfo.getFoldersTimestamps();

					// get directory last modified.
					long dirLastModified = dir.lastModified();

					File tmpDir = dir;

					// Counts every directory that gets past the depth check.
					scannedFolders++;

					// A path with no trailing separator is re-created with "/" appended; an
					// offline directory keeps its original wrapper, as the existing comment notes.
					if (!(tmpDir.getPath().endsWith("\\") || tmpDir.getPath().endsWith("/"))) {
						boolean isOffline = false;
						if (tmpDir instanceof ZalmeRioFileWrapper) {
							isOffline = ((ZalmeRioFileWrapper) tmpDir).isOffline();
						}
						// create the tmpDir unless it is an offline
						// directory
						if (!isOffline || !tmpDir.isDirectory()) {
							tmpDir = ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(new File(tmpDir.getPath() + "/"));
						}
					}

					// With a KnowledgeFileFilter, the filter's own counters are copied into
					// execInfo instead.
					if (currFilter == null || !(currFilter instanceof KnowledgeFileFilter)) {
						parentExecInfo.addCheckedDirectory();
					}

					// scanPerformance check start
					PerformanceValidationManager performanceValidationManager = PerformanceValidationManager.getInstance();
					PerformanceValidationUnit performanceValidationUnit = null;

					// Listing time limit from configuration, 60000 ms by default; -1 disables the
					// check.
					long maxAllowedTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong(
							"performance.validation.scan.listFilesMaxAllowedTime", 60000);
					if (maxAllowedTime > -1) {
						PerformanceValidationRequest performanceValidationRequest = performanceValidationManager
								.createPerformanceValidationRequest("scan", "listFiles", "dir", "", tmpDir.getAbsolutePath(),
										"performance.validation.scan.listFilesMaxAllowedTime", maxAllowedTime);
						performanceValidationUnit = performanceValidationManager
								.createPerformanceValidationUnit(performanceValidationRequest);
						performanceValidationUnit.start();
					}

					long s = System.currentTimeMillis();

					// Without a filter, every entry is listed.
					File[] files = currFilter == null ? tmpDir.listFiles() : tmpDir.listFiles(currFilter);

					long e = System.currentTimeMillis();

					// Listing time is recorded whether or not the performance check passes.
					execInfo.setTimeToFetchFiles((e - s));

					// performance check end
					if (performanceValidationUnit != null) {
						performanceValidationUnit.stop();
						if (!performanceValidationUnit.isValidated()) {
							performanceValidationManager.handleValidationFailure(performanceValidationUnit);
							execInfo.setPerformanceValidated(false);
							return false;
						}
						execInfo.setPerformanceValidated(true);
					}

					if (files != null) {

						// The knowledge filter reports whether the listing held files and how many
						// directories it accepted; hasDirs becomes false when none were accepted.
						if (currFilter != null && currFilter instanceof KnowledgeFileFilter) {
							KnowledgeFileFilter knowledgeFilter = (KnowledgeFileFilter) currFilter;
							hasFiles = knowledgeFilter.isHasFiles();

							execInfo.setTotalNumberOfFilesChecked(knowledgeFilter.getTotalNumberOfFilesChecked());
							execInfo.setTotalNumberOfDirectoriesChecked(knowledgeFilter.getTotalNumberOfDirectoriesChecked());
							hasDirs = knowledgeFilter.getNumOfAcceptedDirectories() > 0;
						}

						else {
							// Without a knowledge filter, only an empty listing sets hasDirs
							// false.
							if (files.length == 0) {
								hasDirs = false;
							}
						}

						/*
						 * If the tmpDir contains only files and is not on an
						 * includeDirPatterns folder then ignore the files in
						 * the tmpDir if does not match the includeDirPatterns
						 */
						boolean scanFiles = true;
						// Same include-directory rule as the SSH walk: a matching directory clears
						// the patterns so its contents pass, and otherwise its files are skipped.
						if (currFilter instanceof KnowledgeFileFilter) {
							KnowledgeFileFilter knowledgeFileFilter = (KnowledgeFileFilter) currFilter;
							knowledgeFileFilter.setAcceptAllByIncludeDirPatterns(false);
							if (knowledgeFileFilter.accept(tmpDir)) {
								knowledgeFileFilter.setIncludeDirPatterns(new Pattern[0]);
							} else {
								scanFiles = false;
							}
						}

						// Children are one level deeper than this directory.
						subDirLevel++;

						s = System.currentTimeMillis();

						// Results added by subdirectory children are collected here so they are
						// not counted for this directory.
						HashMap subDirResults = null;
						HashMap resultsMapBeforeDirScan = resultsMapOrg;
						HashMap resultsMapAfterDirScan = resultsMapOrg;

						// A folder timestamp is used only when the directory is no newer than the
						// configured minimum.
						long minLastModified = getMinDirectoriesLastModified();
						boolean firstTime = true;

						// check if the dir has changes
						boolean scanDirFiles = true;
						String dirPath = dir.getAbsolutePath();
						Long lastDirLastModified = null;

						// Example: minimum 1000, directory time 900 and stored 950 give 900 <=
						// 950, so files are skipped and the entry removed; with stored 800 the
						// files are scanned and 900 is stored.
						if (dirLastModified <= minLastModified) {
							lastDirLastModified = foldersTimestamps != null ? foldersTimestamps.get(dirPath) : null;

							// check if the log timestamp is older
							if (lastDirLastModified != null && dirLastModified <= lastDirLastModified) {

								// we have the last updated timestamp and the
								// directory was not changed.
								// Remove old timestamp and scan
								// only child directories.
								foldersTimestamps.remove(dirPath);
								scanDirFiles = false;
							}
						}

						// if folder timestamp check need to be updated
						if (foldersTimestamps != null && scanDirFiles) {
							// Stores the current time so the next run can skip this directory if
							// it has not changed.
							foldersTimestamps.put(dirPath, dirLastModified);
						}

						// The snapshot is refreshed before every child, so each child's new
						// results can be isolated.
						for (int i = 0; !stop && i < files.length; i++) {

							// log current state before scanning files
							resultsMapBeforeDirScan = new HashMap(resultsMapAfterDirScan);

							// unchanged directory - skip its files and remove
							// the logs directory on the first file
							if (!scanDirFiles && !files[i].isDirectory()) {
								// In an unchanged directory the first skipped file triggers one
								// removeLogsDirectory call; the other files are just skipped.
								if (firstTime) {
									wizardInfo.removeLogsDirectory(tmpDir);
								}
								firstTime = false; // only for removing the time
													// stamp
							} else {
								// When the listing holds accepted directories, every child comes
								// back through this method, which sends files to scanFile itself;
								// otherwise files go straight to scanFile, or are skipped when
								// scanFiles is false.
								boolean isFile = hasDirs ? scanDir(files[i], subDirLevel, execInfo, currFilter) : (scanFiles ? scanFile(
										files[i], execInfo) : false);

								// check which results were added from the
								// recursive call
								resultsMapAfterDirScan = resultsMap;
								// A false return marks a directory child, so the results it added
								// are gathered as subdirectory results.
								if (!isFile) {
									HashMap newDirResults = getNewResults(resultsMapAfterDirScan, resultsMapBeforeDirScan);
									if (newDirResults != null) {
										if (subDirResults == null) {
											subDirResults = newDirResults;
										} else {
											subDirResults.putAll(newDirResults);
										}
									}
								}

								// One processed file is enough to mark the directory as holding
								// files.
								if (isFile) {
									if (hasFiles == false) {
										hasFiles = true;
									}
								}
							}
						}
						e = System.currentTimeMillis();
						execInfo.setTimeToScanChildren((e - s));

						s = System.currentTimeMillis();
						// Pending results from this directory and its children are validated
						// before uniting, since uniteResults works only on resultsMap.
						validateResults();
						e = System.currentTimeMillis();

						execInfo.setTimeToValidateResults((e - s));

						// The time for uniting is stored with the same setter as validation and
						// replaces the validation time.
						if (namePatternLogic != NAME_PATTERN_LOGIC_NONE) {
							s = System.currentTimeMillis();
							uniteResults(tmpDir.getPath());
							e = System.currentTimeMillis();
							execInfo.setTimeToValidateResults((e - s));
						}

						// Compares against the last snapshot taken in the loop, or resultsMapOrg
						// when the loop did not run.
						HashMap resultsDiff = getNewResults(resultsMap, resultsMapBeforeDirScan);
						// Results are credited to this directory only when it holds files, and
						// subdirectory results are taken out.
						HashMap newResults = hasFiles ? (subDirResults != null ? getNewResults(resultsDiff, subDirResults)
								: resultsDiff) : null;

						// The number of patterns credited to this directory is recorded next to
						// the results themselves.
						if (newResults != null) {
							int createdPatterns = newResults.size();
							execInfo.setNumberOfPatterns(createdPatterns);
							execInfo.setResultsMap(newResults);
						}

					} else if (fileFilter != null && fileFilter instanceof KnowledgeFileFilter) {
						// A null listing still records the filter's file count and file flag.
						execInfo.setTotalNumberOfFilesChecked(((KnowledgeFileFilter) fileFilter).getTotalNumberOfFilesChecked());
						hasFiles = ((KnowledgeFileFilter) fileFilter).isHasFiles();
					}
				}
				long totalEnd = System.currentTimeMillis();
				execInfo.setTotalExecutionTime((totalEnd - totalStart));

				// wizardScannerExecInfo for current dir - before returning
				// result
				if (extLog != null) {
					// Information is written only for directories with files, or with no accepted
					// subdirectories.
					if (hasFiles || !hasDirs) {
						execInfo.writeInfoToLog(extLog);
					}
				}

				// Directories always return false, which tells the parent this child was not a
				// file.
				return false;
			} else {
				// With a knowledge filter, a lone file is read only when no include-directory
				// patterns remain, meaning the parent matched and cleared them.
				if ((currFilter instanceof KnowledgeFileFilter)) {
					KnowledgeFileFilter knowledgeFilter = (KnowledgeFileFilter) currFilter;
					if (knowledgeFilter.getIncludeDirPatterns() == null || knowledgeFilter.getIncludeDirPatterns().length <= 0) {
						return scanFile(dir, execInfo);
					}
				} else {
					// Without a knowledge filter, the file is counted in the parent's info and
					// read.
					parentExecInfo.addCheckedFile();
					return scanFile(dir, execInfo);
				}

			}
		}

		// Reached for a null entry, a missing root, a stop request, or a file that the include
		// patterns still hold back.
		return false;

	}

	/**
	 * Always returns true, even when processing throws, because the return value means "this entry
	 * was a file", not "this file was recognised".
	 */
	private boolean scanFile(File file, WizardScannerExecutionInfo execInfo) {
		scannedFiles++;

		try {
			execInfo.addAcceptedFile();
			processLogAdminTemplates(file);
		} catch (Exception e) {
			status.setCurrentStatus("Failed to process file " + file.getPath());
			errorMsg += "Failed to process file " + file.getPath();
			log.error("Failed to process file " + file.getPath() + ".", e);
			if (extLog != null) {
				extLog.error("Failed to process file " + file.getPath() + ".", e);
			}
		}
		// The failure has already gone to the status, errorMsg and both logs.
		return true;
	}

	/**
	 * Returns the entries whose keys are missing from orgResultsMap, or all of them when
	 * orgResultsMap is null, or null when resultsMap is null. Only keys are compared, so a result
	 * appended to an existing key's list does not count as new.
	 */
	protected HashMap getNewResults(HashMap resultsMap, HashMap orgResultsMap) {
		if (resultsMap != null) {
			HashMap newResultsMap = new HashMap();

			if (orgResultsMap == null) {
				// no org results map - all results are new - add them all
				newResultsMap.putAll(resultsMap);
			} else {

				Iterator it = resultsMap.entrySet().iterator();

				Map.Entry entry = null;

				while (it.hasNext()) {
					entry = (Map.Entry) it.next();

					// Example: keys {a, b} against org {a} give {b}.
					if (!orgResultsMap.containsKey(entry.getKey())) {
						// this is a new result
						newResultsMap.put(entry.getKey(), entry.getValue());
					}
				}
			}

			return newResultsMap;
		}

		return null;

	}

	/**
	 * Builds a timing line for one listing, with the file count and, for a knowledge filter, how
	 * many files it checked; nothing is written unless the external log is at info level.
	 */
	protected void writeFilesInfoToLog(File dir, FileFilter fileFilter, int numOfFilesRetrieved, long time) {
		Logger log = getExtLog();
		if (log != null && log.isInfoEnabled()) {
			String info = null;
			if (numOfFilesRetrieved > 0) {
				info = "Time to fetch list of files in directory " + dir + ": " + time + " ms" + "\nFile list size: "
						+ numOfFilesRetrieved;
			} else {
				info = "Time to fetch empty list of files in directory " + dir + ": " + time + " ms";
			}

			if (fileFilter != null && fileFilter instanceof KnowledgeFileFilter) {
				KnowledgeFileFilter kff = (KnowledgeFileFilter) fileFilter;
				info += "\nTotal number of files checked: " + kff.getTotalNumberOfFilesChecked();
			}

			log.info(info);
		}
	}

	/**
	 * Reconnects if the session has dropped and returns null when that fails, which the walk
	 * treats as an empty directory.
	 */
	protected XFileInfo[] getSshFilesList(String path, FileFilter fileFilter) {
		boolean isConnected = sshMedia.isConnected();
		if (!isConnected) {
			isConnected = sshMedia.connect();
			if (!isConnected) {
				return null;
			}
		}

		// Remote paths use forward slashes only.
		path = path.replaceAll("\\\\", "/");

		// The filter is handed to the media only when include, exclude or time rules exist.
		return useFilter ? sshMedia.getList(path, 0, fileFilter) : sshMedia.getList(path, 0);
	}

	/**
	 * Filters with the instance filter, not a parameter, and only when it is the HDFS filter type;
	 * the media is given the filter's current state before listing.
	 */
	protected XFileInfo[] getHdfsFilesList(String path) {
		boolean isConnected = hdfsMedia.isConnected();
		if (!isConnected) {
			isConnected = hdfsMedia.connect();
			if (!isConnected) {
				return null;
			}
		}

		path = path.replaceAll("\\\\", "/");
		
		AbstractKnowledgeHdfsFileFilter kf = null;
		
		// When useFilter is set but the filter is of another type, kf stays null and is passed as
		// null.
		if (useFilter && fileFilter instanceof AbstractKnowledgeHdfsFileFilter) {
			kf = (AbstractKnowledgeHdfsFileFilter)fileFilter;			
			hdfsMedia.updateKnowledgeHdfsFileFilter(kf);
		}

		return useFilter ? hdfsMedia.getList(path, 0, kf) : hdfsMedia.getList(path, 0);
	}

	/**
	 * Reconnects if needed, converts the path to forward slashes and passes the instance filter
	 * only when useFilter is set.
	 */
	protected XFileInfo[] getExternalMediaFilesList(String path) {
		boolean isConnected = externalMedia.isConnected();
		if (!isConnected) {
			isConnected = externalMedia.connect();
			if (!isConnected) {
				return null;
			}
		}

		path = path.replaceAll("\\\\", "/");

		return useFilter ? externalMedia.getList(path, 0, fileFilter, null) : externalMedia.getList(path, 0);
	}

	/**
	 * Gets the SSH media for the account and connects it; a failed connect is reported to the
	 * status and to errorModel.
	 */
	protected boolean connectToSshAccount() {
		if (getAccount() == null) {
			return false;
		}
		status.setCurrentStatus("Connecting to account " + getAccount().getAccountName());

		// The media comes from the manager for this account and is cast to TelShManager.
		sshMedia = (TelShManager) MediaManager.newInstace().getMediaByAccount(getAccount());
		if (sshMedia != null) {
			sshMedia.setAccount((TelnetAccount) getAccount());

			boolean isConnected = sshMedia.isConnected();
			if (!isConnected) {
				isConnected = sshMedia.connect();
				if (!isConnected) {
					status.setCurrentStatus("Cannot connect to account " + sshMedia.getAccount().getAccountName());
					errorModel.addError("Cannot connect to account " + sshMedia.getAccount().getAccountName());
					return false;
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * HDFS version of the SSH connect, with the same reporting.
	 */
	protected boolean connectToHdfsAccount() {
		if (getAccount() == null) {
			return false;
		}
		status.setCurrentStatus("Connecting to account " + getAccount().getAccountName());

		hdfsMedia = (AbstractHDFSMedia) MediaManager.newInstace().getMediaByAccount(getAccount());
		if (hdfsMedia != null) {
			hdfsMedia.setAccount((HDFSAccount) getAccount());

			boolean isConnected = hdfsMedia.isConnected();
			if (!isConnected) {
				isConnected = hdfsMedia.connect();
				if (!isConnected) {
					status.setCurrentStatus("Cannot connect to account " + hdfsMedia.getAccount().getAccountName());
					errorModel.addError("Cannot connect to account " + hdfsMedia.getAccount().getAccountName());
					return false;
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * External-media version of the SSH connect, with the same reporting.
	 */
	protected boolean connectToExternalMediaAccount() {
		if (getAccount() == null) {
			return false;
		}
		status.setCurrentStatus("Connecting to account " + getAccount().getAccountName());

		externalMedia = (AbstractExternalMedia) MediaManager.newInstace().getMediaByAccount(getAccount());
		if (externalMedia != null) {
			externalMedia.setAccount((ExternalAccount) getAccount());

			boolean isConnected = externalMedia.isConnected();
			if (!isConnected) {
				isConnected = externalMedia.connect();
				if (!isConnected) {
					status.setCurrentStatus("Cannot connect to account " + externalMedia.getAccount().getAccountName());
					errorModel.addError("Cannot connect to account " + externalMedia.getAccount().getAccountName());
					return false;
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * Connects an authentication account for a local scan; returns the connect result, and false
	 * when no media matches.
	 */
	protected boolean connectToAuthAccount() {
		if (getAccount() == null) {
			return false;
		}
		status.setCurrentStatus("Connecting to account " + getAccount().getAccountName());

		MediaManager mgr = MediaManager.newInstace();

		authMedia = (AuthenticationMedia) mgr.getMediaByAccount(getAccount());

		if (authMedia != null) {
			// The media is told the scan root before connecting.
			authMedia.setPath(rootDirString);
			boolean isConnected = authMedia.connect(getAccount());
			if (!isConnected) {
				status.setCurrentStatus("Cannot connect to account " + getAccount().getAccountName());
				errorModel.addError("Cannot connect to account " + getAccount().getAccountName());
			}

			return isConnected;
		}
		return false;
	}

	/**
	 * Turns backslashes into slashes and adds a leading slash unless the path starts with "/", "~"
	 * or "."; for example "C:\logs" becomes "/C:/logs". A null file gives null.
	 */
	public static String getUnixStylePath(File dir) {
		String path = null;
		if (dir != null) {
			path = dir.getPath().replaceAll("\\\\", "/");
			if (!(path.startsWith("/") || path.startsWith("~") || path.startsWith("."))) {
				path = "/" + path;
			}
		}
		return path;
	}

	/**
	 * Rebuilds fileFilter from the include, exclude and time settings; with none set, it installs
	 * the security filter for the user instead.
	 */
	protected void updateFilters() {
		// Any non-empty list or any time rule turns filtering on.
		useFilter = (filesToInclude != null && filesToInclude.length() > 0) || (filesToExclude != null && filesToExclude.length() > 0)
				|| (directoriesToInclude != null && directoriesToInclude.length() > 0)
				|| (directoriesToExclude != null && directoriesToExclude.length() > 0) || timeRule != null;
		// Without rules, local listings still pass through this security filter, while remote
		// listings go unfiltered because useFilter is false.
		if (!useFilter) {
			fileFilter = ResourcesSecurityManager.getInstance().createFilefilter(null,getUserContext());
			return;
		}

		// File entries are trimmed and lowercased, so matching is case-insensitive only if the
		// filter also lowercases names.
		String[] filesToIncludeArr = (filesToInclude == null || filesToInclude.length() == 0) ? null : filesToInclude.split(",");
		for (int i = 0; filesToIncludeArr != null && i < filesToIncludeArr.length; i++) {
			filesToIncludeArr[i] = filesToIncludeArr[i].trim().toLowerCase();
			if (!useRegexForInclude) {
				String includeFilter = filesToIncludeArr[i];
				// With the prefix, the rest of the entry is used as a regular expression.
				if (includeFilter != null && includeFilter.startsWith(REGEXP_PREFIX)) {
					includeFilter = includeFilter.substring(REGEXP_PREFIX.length());
				} else {
					// Other entries are escaped, and each escaped star then becomes .*, so "*.log"
					// matches any name ending in ".log".
					includeFilter = ZalmerioUtil.updateRegExpSpecialChars(includeFilter);
					// Update star mark
					includeFilter = includeFilter.replaceAll("\\\\\\*", ".*");
				}
				filesToIncludeArr[i] = includeFilter;
			}
			
		}

		// Exclude entries go through the same conversion as include entries.
		String[] filesToExcludeArr = (filesToExclude == null || filesToExclude.length() == 0) ? null : filesToExclude.split(",");
		for (int i = 0; filesToExcludeArr != null && i < filesToExcludeArr.length; i++) {
			filesToExcludeArr[i] = filesToExcludeArr[i].trim().toLowerCase();
			if (!useRegexForExclude) {
				String excludeFilter = filesToExcludeArr[i];
				if (excludeFilter != null && excludeFilter.startsWith(REGEXP_PREFIX)) {
					excludeFilter = excludeFilter.substring(REGEXP_PREFIX.length());
				} else {
					excludeFilter = ZalmerioUtil.updateRegExpSpecialChars(excludeFilter);
					// Update star mark
					excludeFilter = excludeFilter.replaceAll("\\\\\\*", ".*");
				}
				filesToExcludeArr[i] = excludeFilter;
			}
			
		}

		// Directory entries are trimmed but keep their case.
		String[] directoriesToIncludeArr = (directoriesToInclude == null || directoriesToInclude.length() == 0) ? null : directoriesToInclude
				.split(",");
		for (int i = 0; directoriesToIncludeArr != null && i < directoriesToIncludeArr.length; i++) {
			directoriesToIncludeArr[i] = directoriesToIncludeArr[i].trim();
			if (!useRegexForInclude) {
				String includeFilter = directoriesToIncludeArr[i];
				if (includeFilter != null && includeFilter.startsWith(REGEXP_PREFIX)) {
					includeFilter = includeFilter.substring(REGEXP_PREFIX.length());
				} else {
					includeFilter = ZalmerioUtil.updateRegExpSpecialChars(includeFilter);
					// Update star mark
					includeFilter = includeFilter.replaceAll("\\\\\\*", ".*");
				}
				directoriesToIncludeArr[i] = includeFilter;
			}
			
		}

		String[] directoriesToExcludeArr = (directoriesToExclude == null || directoriesToExclude.length() == 0) ? null : directoriesToExclude
				.split(",");
		for (int i = 0; directoriesToExcludeArr != null && i < directoriesToExcludeArr.length; i++) {
			directoriesToExcludeArr[i] = directoriesToExcludeArr[i].trim();
			if (!useRegexForExclude) {
				String excludeFilter = directoriesToExcludeArr[i];
				if (excludeFilter != null && excludeFilter.startsWith(REGEXP_PREFIX)) {
					excludeFilter = excludeFilter.substring(REGEXP_PREFIX.length());
				} else {
					excludeFilter = ZalmerioUtil.updateRegExpSpecialChars(excludeFilter);
					// Update star mark
					excludeFilter = excludeFilter.replaceAll("\\\\\\*", ".*");
				}
				directoriesToExcludeArr[i] = excludeFilter;
			}
			
		}

		// -1 means no minimum time; otherwise the minimum date of the first DateFilter in the
		// rule, after refreshing it.
		long minTime = -1;

		if (timeRule != null) {
			List list = timeRule.getByName("DateFilter");
			if (list != null && list.size() > 0) {
				DateFilter filter = (DateFilter) list.get(0);
				filter.updateMinTime();
				Date date = filter.getMinDate();
				if (date != null) {

					minTime = date.getTime();
				}
			}
		}

		// 0 applies no time rule to folders or files, 1 applies it to files, and 2 to folders and
		// files.
		int minTimeFilterType = 0;

		if (fileModificationFilterType == FILE_MODIFICATION_FILTER_FILES_AFTER_FRAME) {
			minTimeFilterType = 1;
		} else if (fileModificationFilterType == FILE_MODIFICATION_FILTER_FOLDERS_AND_FILES_AFTER_FRAME) {
			minTimeFilterType = 2;
		}

		KnowledgeFileFilter knowledgeFileFilter = null;

		// HDFS uses a filter obtained from a static getter and fills it through add calls; other
		// modes get a new filter built from the arrays.
		if (usingHdfsAccount()) {
			knowledgeFileFilter = AbstractKnowledgeHdfsFileFilter.getKnowledgeHdfsFileFilter();
			if (knowledgeFileFilter != null) {
				knowledgeFileFilter.addIncludePatterns(filesToIncludeArr);
				knowledgeFileFilter.addIgnorePatterns(filesToExcludeArr);
				knowledgeFileFilter.setIncludDirFlag(false);
				knowledgeFileFilter.addIncludeDirPatterns(directoriesToIncludeArr);
				knowledgeFileFilter.addIgnoreDirPatterns(directoriesToExcludeArr);
				knowledgeFileFilter.setMinTime(minTime);
				knowledgeFileFilter.setMinTimeFilterType(minTimeFilterType);
			}
		} else {
			knowledgeFileFilter = new KnowledgeFileFilter(filesToIncludeArr, filesToExcludeArr, false, minTime, minTimeFilterType,
					directoriesToIncludeArr, directoriesToExcludeArr);
		}

		if (knowledgeFileFilter != null) {
			// The original parent root is lowercased, given forward slashes and a trailing slash,
			// so "C:\Logs" becomes "c:/logs/".
			String rootDirectory = wizardInfo.getOriginalParentRootDirString();
			if ((rootDirectory != null) && (rootDirectory.length() > 0)) {
				rootDirectory = ZalmerioUtil.replaceAll(rootDirectory.toLowerCase(), "\\", "/");
				if (!rootDirectory.endsWith("/")) {
					rootDirectory += "/";
				}
			}
			knowledgeFileFilter.setRootDirectory(rootDirectory);
			knowledgeFileFilter.setUserContext(getUserContext());
			knowledgeFileFilter.initFilesWhiltelistFilter();
		}

		// May be null when no HDFS filter is available.
		fileFilter = knowledgeFileFilter;
	}

	/**
	 * Falls back to the wizard's user context when the parent has none.
	 */
	@Override
	public UserContext getUserContext () {
		UserContext userContext = super.getUserContext();
		
		if (userContext == null) {
			userContext = wizardInfo.getUserContext();
		}
		
		return userContext;
	}
	
	/**
	 * Collects existing logs created from the same scanner root and indexes their name patterns by
	 * directory, so processLogAdminTemplatesByPath can reuse them; failures are logged and leave
	 * the map partly filled.
	 */
	protected void updateAvailableScannerLogs() {
		try {
			String scannerRoot = wizardInfo.getParentDirString();

			// Without a parent directory string there is nothing to match against.
			if (scannerRoot == null || scannerRoot.length() == 0) {
				return;
			}

			HashSet availableScannerLogsSet = new HashSet();

			SiteManagment mgmt = SiteManagment.getInstance();

			ModuleMember[] logs = mgmt.getAllLogBrowsersIds();

			String lbmId = null;
			Element elem = null;
			String lbmScannerRoot = null;

			// Each log's configuration element is read; a log qualifies when its scannerRoot
			// attribute equals the wizard's parent directory string.
			for (int i = 0; i < logs.length; i++) {
				lbmId = logs[i].getId();
				elem = LogAdminHelper.getBrowserElem(lbmId);

				if (elem != null) {
					lbmScannerRoot = elem.getAttribute("scannerRoot");

					if (lbmScannerRoot != null && lbmScannerRoot.equals(scannerRoot)) {
						// collect associate dir and name pattern
						Element dsElem = XMLUtil.getElementByTagName(elem, "DataSource");

						if (dsElem != null) {
							Element neElem = XMLUtil.getElementByTagName(dsElem, "NameExpression");

							if (neElem != null) {
								// Logs need both a non-empty dir attribute and pattern text to be
								// registered.
								String directoryPath = XMLUtil.getAttribute(neElem, "dir", null);
								if (directoryPath != null && directoryPath.length() > 0) {
									File directory = new File(directoryPath);
									Element patternElem = XMLUtil.getElementByTagName(neElem, "Pattern");

									if (patternElem != null) {
										String namePattern = XMLUtil.getElementData(patternElem);
										if (namePattern != null && namePattern.length() > 0) {
											// Keys are File objects, so a file is matched by a
											// parent directory with the same path form.
											List namePatternsList = (List) availableScannerLogs.get(directory);

											if (namePatternsList == null) {
												namePatternsList = new LinkedList();
												availableScannerLogs.put(directory, namePatternsList);
											}

											// A directory may hold several wrappers, and they are
											// tried in the order they were added.
											namePatternsList.add(new NamePatternWrapper(directory, neElem, elem, lbmId));

											availableScannerLogsSet.add(logs[i].getId());
										}
									}

								}
							}
						}

					}
				}
			}

			// Passes the ids of the matching logs to the wizard.
			wizardInfo.setCurrentWizardLogs(availableScannerLogsSet);

		} catch (Exception e) {
			log.error("Failed to update available scanner logs", e);
		}
	}

	/**
	 * Checks one file in three stages, each tried only when the one before fails: existing logs by
	 * path, name templates, then detection from the file's content unless the scan uses file names
	 * only.
	 */
	public void processLogAdminTemplates(File f) throws Exception {

		// Throttles before each file; an interrupted wait is logged and the file is processed
		// anyway.
		if (cpuLimitation != null) {
			try {
				cpuLimitation.processCPU();
			} catch (InterruptedException e) {
				log.error("Failed to limit cpu scanner process.", e);
			}
		}

		// Matching an existing log first keeps already configured logs from being detected again
		// as new ones.
		boolean processSucceeded = processLogAdminTemplatesByPath(f);
		if (!processSucceeded) {
			processSucceeded = processLogAdminTemplatesByName(f);
		}
		// Content detection is skipped in ONLY_FILE_NAME mode.
		if (!processSucceeded && scanMethod != SCAN_METHOD_ONLY_FILE_NAME) {
			processLogAdminTemplatesByData(f);
		}
	}

	/**
	 * Sends the file to name-template matching and stores any template results by parent
	 * directory; returns true when at least one response held results.
	 */
	public boolean processLogAdminTemplatesByName(File f) throws Exception {
		boolean processSucceeded = false;
		if (namePattAdminReq != null && process != null) {
			String dirName = f.getParent();
			dirName = updateStatusMsgStr(dirName);
			status.setCurrentStatus((showScanConMsg ? SCAN_CONS_MSG : "") + "Scanning: " + dirName);

			// The request object is reused, so every field that depends on the file is set again
			// here.
			namePattAdminReq.setFile(f);

			// pass the templates that should be used for this request
			namePattAdminReq.setTemplatesToUse(getTemplatesToUse());

			String filePath = f.getPath();
			String filePathLowerCase = filePath.toLowerCase();
			boolean isEvt = filePathLowerCase.endsWith(".evt") || filePathLowerCase.endsWith(".evtx");

			// Windows event files get their log type from the wizard by file name, "Application"
			// by default, and skip name-format checks.
			if (isEvt) {
				String fileName = f.getName();
				String winEventType = wizardInfo != null ? wizardInfo.getWinEventTypeByFileName(fileName) : "Application";
				if (winEventType == null) {
					winEventType = "Application";
				}
				namePattAdminReq.setLogType(winEventType);
				namePattAdminReq.setIgnoreNameFormat(true);
				namePattAdminReq.setFileNameToSet(filePath);
			} else {
				// These are cleared so settings from an earlier event file do not carry over to
				// this one.
				namePattAdminReq.setLogType(null);
				namePattAdminReq.setIgnoreNameFormat(false);
				namePattAdminReq.setFileNameToSet(null);
			}

			KnowledgeResponse res = process.processRequest(namePattAdminReq, new JobStatus());
			/* Find all results with name expressions */

			KnowledgeResponseData[] data = res.getAllResultsData();
			// A null entry ends the method with false, even if earlier entries succeeded.
			for (int i = 0; i < data.length; i++) {
				if (data[i] == null) {
					errorMsg += "File " + f + ": No response for data " + i;
					return false;
				}
				// Every non-empty response adds results; one success is enough to return true.
				boolean suc = processKnowledgeResponseDataByName(data[i], f);
				if (suc) {
					processSucceeded = true;
				}
			}

			return processSucceeded;
		}

		return processSucceeded;
	}

	/**
	 * Adds every result in the response; returns false only for null or empty data.
	 */
	protected boolean processKnowledgeResponseDataByName(KnowledgeResponseData data, File f) {
		if (data == null) {
			return false;
		}

		List list = data.getAllResponseResults();
		if (list == null || list.size() == 0) {
			return false;
		}

		// All results are added, not only the best one.
		for (int i = 0; i < list.size(); i++) {
			LogAdminResult res = (LogAdminResult) list.get(i);

			addKnowledgeNameResult(res, f);

		}

		return true;
	}

	/**
	 * Stores a template result under the file's parent directory; results without template XML are
	 * dropped.
	 */
	protected void addKnowledgeNameResult(LogAdminResult result, File f) {
		if (result == null || result.getXmlLogTemplate() == null || result.getXmlLogTemplate().length() == 0) {
			return;
		}

		if (namePatternResultMap == null) {
			namePatternResultMap = new HashMap();
		}

		List resultsList = null;

		// isTemplateInList may merge the result into an existing entry, in which case nothing is
		// added.
		if (namePatternResultMap.containsKey(f.getParent())) {
			resultsList = (List) namePatternResultMap.get(f.getParent());

			// With NONE logic, every template result is stored without a duplicate check.
			if ((namePatternLogic == NAME_PATTERN_LOGIC_NONE) || (!isTemplateInList(resultsList, result, false))) {
				// In file-name-only mode the wrapper keeps no file, so a weak result cannot be
				// sent back to content detection.
				if (scanMethod == SCAN_METHOD_ONLY_FILE_NAME) {
					resultsList.add(new LogAdminResultWrapper(result));
				} else {
					resultsList.add(new LogAdminResultWrapper(result, f));
				}

				namePatternResultMap.put(f.getParent(), resultsList);

			}

		} else {
			// First result for this directory.
			resultsList = new ArrayList();
			if (scanMethod == SCAN_METHOD_ONLY_FILE_NAME) {
				resultsList.add(new LogAdminResultWrapper(result));
			} else {
				resultsList.add(new LogAdminResultWrapper(result, f));
			}

			namePatternResultMap.put(f.getParent(), resultsList);
		}
	}

	/**
	 * Detects a log format from the file's first lines and stores the best result by parent
	 * directory; returns true without work when an earlier result already covers the file.
	 */
	public boolean processLogAdminTemplatesByData(File f) throws Exception {

		// Skips files already matched by a detected name expression or by a similar file name in
		// the same directory.
		if (isFileAlreadyProcessed(f)) {
			return true;
		}

		boolean processSucceeded = false;

		if (dataPattAdminReq != null && process != null) {
			String filePath = f.getPath();

			// Remote paths are converted to forward slashes before the binary check.
			Account acc = wizardInfo != null ? wizardInfo.getAccount() : null;
			if (acc != null && (acc.getType().equals("ssh") || acc.getType().equals("hdfs") || acc.getType().equals("external"))) {
				filePath = getUnixStylePath(f);
			}

			// .gz files and Windows event files pass even when they look binary; any other binary
			// file is dropped. The .gz check is case-sensitive.
			boolean isBinaryFile = isBinaryFile(filePath);
			boolean isGzip = filePath.endsWith(".gz");

			// binary logs are ignored
			
			String filePathLowerCase = filePath.toLowerCase();
			boolean isEvt = filePathLowerCase.endsWith(".evt") || filePathLowerCase.endsWith(".evtx");
			if (isBinaryFile && !isGzip && !isEvt) {
				return false;
			}

			String dirName = f.getParent();
			dirName = updateStatusMsgStr(dirName);
			status.setCurrentStatus((showScanConMsg ? SCAN_CONS_MSG : "") + "Scanning: " + dirName);

			KnowledgeResponseData[] data = null;

			// Event files are not read; they get a fixed event-log result instead.
			if (!isEvt) {
				String[] events = readLinesFromFile(f);
				dataPattAdminReq.setEvents(events);
				dataPattAdminReq.setFile(f);
				dataPattAdminReq.setDoAutomaticDetection(scanMethod == SCAN_METHOD_ALL);
				// A fresh processor is used for each file rather than the shared one.
				KnowledgeLogAdminProcessing process = new KnowledgeLogAdminProcessing();
				KnowledgeResponse res = process.processRequest(dataPattAdminReq, new JobStatus());

				data = res.getAllResultsData();
			} else {
				// creating a result of win event 
				data = createWinEventResponseData(f);
			}

			/* Find all results with name expressions */
			
			if (data != null) {
				for (int i = 0; i < data.length; i++) {
					// A null entry ends the method with false, as in the name stage.
					if (data[i] == null) {
						errorMsg += "File " + f + ": No response for data " + i;
						return false;
					}
					boolean suc = processKnowledgeResponseDataByPattern(data[i], f);
					if (suc) {
						processSucceeded = true;
					}
				}
			}

			// Stores the normalized name so siblings that differ only by numbers, like app.1.log
			// and app.2.log, are skipped later.
			if ((processSucceeded == true) && ((namePatternLogic == NAME_PATTERN_LOGIC_AUTO) || (namePatternLogic == NAME_PATTERN_LOGIC_SUFFIX))) {
				similarLogsNamesSet.add(getFileUniquePattern(f));
			}

			return processSucceeded;
		}

		return processSucceeded;
	}
	
	/**
	 * Builds a single result with 100 percent accuracy, the event-viewer log type, template source
	 * and the builder's default pattern, so event files need no content detection.
	 */
	protected KnowledgeResponseData[] createWinEventResponseData(File f) {
		// create knowledge adapter result with the data that is required by connectors
		KnowledgeResponseData knowledgeResponseData = new KnowledgeResponseData();
		KnowledgeAdapterResponse knowledgeAdapterResponse = new KnowledgeAdapterResponse("logAdmin");
		LogAdminResult logAdminResult = new LogAdminResult();
		logAdminResult.setAccuracyLevel(100.0);
		logAdminResult.setAccuracyLinesLevel(100.0);
		// The source name is the extension: "Security.evtx" gives "evtx". A name with no dot, a
		// leading dot or a trailing dot keeps the default "evtx".
		String sourceName = "evtx";
		if (f != null) {
			String name = f.getName();
			if (name != null) {
				int index = name.toLowerCase().lastIndexOf(".");
				if (index >= 1 && index < name.length() -1) {
					sourceName = name.substring(index + 1);
				} 
			}
		}
		logAdminResult.setSourceName(sourceName);
		logAdminResult.setLbmType("EVENT_VIEWER_TYPE");
		logAdminResult.setSourceType(LogAdminResult.TEMPLATE_SOURCE_TYPE);
		logAdminResult.setZalmerioPattern(WinEventLogBuilder.createDefaultPattern());
		knowledgeAdapterResponse.addResult(logAdminResult);
		knowledgeResponseData.addAdapterResponse(knowledgeAdapterResponse);
				
		KnowledgeResponseData[] data = {knowledgeResponseData};
		
		return data;
	}

	/**
	 * Filters by date fields, then adds only the first remaining result; returns false when there
	 * are none.
	 */
	protected boolean processKnowledgeResponseDataByPattern(KnowledgeResponseData data, File f) {
		if (data == null) {
			return false;
		}

		List results = data.getAllResponseResults();
		if (results == null || results.size() == 0) {
			return false;
		}
		// Must run before the pick so a result with a date field comes first when one exists.
		filterResultsByDate(results);
		// Only index 0 is used.
		for (int i = 0; i < 1 && i < results.size(); i++) {
			LogAdminResult result = (LogAdminResult) results.get(i);

			addKnowledgeDataResult(result, f);
		}

		return true;
	}

	/**
	 * Matches the file against existing logs registered for its directory. The first wrapper whose
	 * name expression accepts the file and whose scanner root and name match the wizard decides
	 * the outcome.
	 */
	public boolean processLogAdminTemplatesByPath(File f) throws Exception {
		boolean processSucceeded = false;

		String dirName = f.getParent();
		dirName = updateStatusMsgStr(dirName);
		status.setCurrentStatus((showScanConMsg ? SCAN_CONS_MSG : "") + "Scanning: " + dirName);

		File directory = f.getParentFile();

		// The lookup relies on File equality between the parent and the keys set by
		// updateAvailableScannerLogs.
		List namePatternWrappersList = (List) availableScannerLogs.get(directory);

		if (namePatternWrappersList != null && namePatternWrappersList.size() > 0) {
			for (int i = 0; i < namePatternWrappersList.size(); i++) {
				NamePatternWrapper wrapper = (NamePatternWrapper) namePatternWrappersList.get(i);

				NameExpression ne = wrapper.nameExpression;
				if (ne != null) {
					// Wrappers whose expression rejects the file are skipped.
					if (ne.accept(f)) {

						Element lbmElem = wrapper.lbmElem;

						String rootName = wizardInfo.getRootName();
						String parentDir = wizardInfo.getOriginalParentRootDirString();

						String lbmScannerRoot = XMLUtil.getAttribute(lbmElem, "scannerRoot", null);
						String lbmScannerName = XMLUtil.getAttribute(lbmElem, "scannerName", null);

						// Null-safe equality: two nulls match, and a single null does not.
						boolean scannerRootsOk = (parentDir == lbmScannerRoot) || (parentDir != null && lbmScannerRoot != null && parentDir.equals(lbmScannerRoot));

						if (scannerRootsOk) {
							boolean scannerNamesOk = (rootName == lbmScannerName) || (rootName != null && lbmScannerName != null && rootName.equals(lbmScannerName));

							if (scannerNamesOk) {
								LogAdminResult result = wrapper.result;

								// Only the first file matched by a wrapper creates results; later
								// matching files return true at once, so the log is not added
								// twice.
								if (result == null) {
									result = new LogAdminResult();
									result.setXmlLogTemplate(XMLUtil.getXml(wrapper.lbmElem, true));
									wrapper.result = result;

									// this template can also be used for other
									// logs
									addKnowledgeNameResult(result, f);

									// The parent directory path is the id of the scanner result.
									String idKey = f.getParent();
									WizardScannerResult scannerResult = new WizardScannerResult(lbmElem, idKey, wizardInfo, false, false);

									scannerResult.setExtLog(getExtLog());
									scannerResult.setLogEntryPoint(getLogEntryPoint());
									scannerResult.setUpdateExistingLog(isUpdateExistingLogs());
									scannerResult.setLbmId(XMLUtil.getAttribute(lbmElem, ID_ATT, null));

									String name = scannerResult.getLogPath();
									name = updateStatusMsgStr(name);

									status.setCurrentStatus((showScanConMsg ? SCAN_CONS_MSG : "") + "Validating : " + name);

									// The result is kept only above the 0.25 accuracy limit, but
									// the file counts as handled either way.
									if (scannerResult != null
											&& scannerResult.getaccuracyLevel() > WizardScannerViewControl.ERROR_LIMIT_PERCENT) {
										addToResultMap(scannerResult);
										resultFromTemplates.add(scannerResult.getLogPath());
									}
									processSucceeded = true;
									return processSucceeded;
								} else {
									// This wrapper already produced a result, so the file is
									// covered.
									return true;
								}

							}
						}
					}
				}
			}

		}

		return processSucceeded;
	}

	/**
	 * If any plain result, one without a name expression or template, has a {date or {timestamp
	 * field, every result whose pattern has neither is removed. Example: [A "{date} {string}", B
	 * "{string}"] leaves [A]. Order is kept.
	 */
	protected void filterResultsByDate(List results) {
		if (results == null || results.size() == 0) {
			return;
		}

		LogAdminResult result = null;
		String zalmerioPattern = null;

		boolean foundDateField = false;
		// Only plain results decide whether the date rule applies.
		for (int i = 0; i < results.size(); i++) {
			result = (LogAdminResult) results.get(i);

			if ((result.getNameExpression() != null) || (result.getXmlLogTemplate() != null)) {
				continue; // found result with name expression or with template
			}

			zalmerioPattern = result.getZalmerioPattern();

			if (zalmerioPattern == null) {
				continue;
			}

			// One plain result with a date field is enough.
			if ((zalmerioPattern.indexOf("{date") != -1) || (zalmerioPattern.indexOf("{timestamp") != -1)) {
				foundDateField = true;
				break;
			}
		}

		List resultsToRemove = new ArrayList();

		// The removal pass covers every result, including those with a name expression or
		// template, but skips results with no pattern.
		if (foundDateField) {
			for (int i = 0; i < results.size(); i++) {
				result = (LogAdminResult) results.get(i);

				zalmerioPattern = result.getZalmerioPattern();

				if (zalmerioPattern == null) {
					continue;
				}

				// A pattern with neither date field is marked for removal.
				if (zalmerioPattern.indexOf("{date") == -1 && zalmerioPattern.indexOf("{timestamp") == -1) {
					resultsToRemove.add(result);
				}
			}

		}

		if (resultsToRemove.size() > 0) {
			results.removeAll(resultsToRemove);
		}
	}

	/**
	 * Stores a content result under the file's parent directory, after fixing its name expression
	 * and recording it so sibling files it matches are skipped.
	 */
	protected void addKnowledgeDataResult(LogAdminResult result, File f) {
		String id = f.getPath();

		if (dataPatternResultMap == null) {
			dataPatternResultMap = new HashMap();
		}

		// A missing name expression defaults to the file name; either way, suffixes to ignore are
		// removed, so "app.log.gz" can become "app.log".
		if (result.getNameExpression() == null || result.getNameExpression().length() == 0) {
			result.setNameExpression(cropFileNameSuffix(f.getName()));
		} else {
			result.setNameExpression(cropFileNameSuffix(result.getNameExpression()));
		}

		// The key is the directory part of the path, the same key isFileAlreadyProcessed computes.
		if (result.getNameExpression() != null && result.getNameExpression().length() > 0) {
			String key = getKeyFromId(id);
			HashSet includedNameExprSet = (HashSet) includedNameExprSetsMap.get(key);

			if (includedNameExprSet == null) {
				includedNameExprSet = new HashSet();
				includedNameExprSetsMap.put(key, includedNameExprSet);
			}

			includedNameExprSet.add(result.getNameExpression());
		}

		List resultsList = null;

		// Results in the same directory may merge through isTemplateInList.
		if (dataPatternResultMap.containsKey(f.getParent())) {
			resultsList = (List) dataPatternResultMap.get(f.getParent());

			// Event files are never merged; each keeps its own result.
			if (namePatternLogic == NAME_PATTERN_LOGIC_NONE || f.getName().toLowerCase().endsWith("evt")
					|| f.getName().toLowerCase().endsWith("evtx") || !isTemplateInList(resultsList, result, false)) {
				if (scanMethod == SCAN_METHOD_ONLY_FILE_NAME) {
					resultsList.add(new LogAdminResultWrapper(result));
				} else {
					resultsList.add(new LogAdminResultWrapper(result, f));
				}

				dataPatternResultMap.put(f.getParent(), resultsList);
			}

		} else {
			resultsList = new ArrayList();
			if (scanMethod == SCAN_METHOD_ONLY_FILE_NAME) {
				resultsList.add(new LogAdminResultWrapper(result));
			} else {
				resultsList.add(new LogAdminResultWrapper(result, f));
			}

			dataPatternResultMap.put(f.getParent(), resultsList);
		}
	}

	/**
	 * Deletes every match of each ignored-suffix regex; with "\.gz$", "app.log.gz" becomes
	 * "app.log". No list means the name is unchanged.
	 */
	protected String cropFileNameSuffix(String fileName) {
		if (fileSuffixesToIgnore != null && fileSuffixesToIgnore.length > 0) {
			for (int i = 0; i < fileSuffixesToIgnore.length; i++) {
				fileName = fileName.replaceAll(fileSuffixesToIgnore[i], "");
			}
		}

		return fileName;
	}

	/**
	 * Cuts the id at its last slash or backslash, whichever comes later: "a/b\c.log" gives "a/b".
	 * An id with no separator is returned whole.
	 */
	private String getKeyFromId(String id) {
		if (id == null) {
			return null;
		}
		String key = id;
		int index = -1;
		int index1 = key.lastIndexOf("/");
		int index2 = key.lastIndexOf("\\");

		// The later separator wins when both kinds appear.
		if (index1 != -1 && index2 != -1) {
			index = Math.max(index1, index2);
		} else if (index1 != -1) {
			index = index1;
		} else {
			index = index2;
		}

		if (index != -1) {
			key = key.substring(0, index);
		}

		return key;
	}

	/**
	 * Returns true when an equal entry already exists in resultsList. A found entry is changed in
	 * place: its ZalmerioPattern gains this result's pattern as a new line, and its name expression
	 * may be swapped for the one from result. Callers rely on this merge, so a true return means
	 * result was folded in and must not be added again.
	 */
	private boolean isTemplateInList(List resultsList, LogAdminResult result, boolean compareNamePatterns) {
		boolean exist = false;
		if (resultsList == null || resultsList.size() == 0 || result == null) {
			return exist;
		}

		String template = result.getXmlLogTemplate();
		String resultNexp = result.getNameExpression();

		String pattern = result.getZalmerioPattern();

		LogAdminResultWrapper wrapper = null;
		LogAdminResult r = null;

		for (int i = 0; i < resultsList.size(); i++) {
			// Template results are compared by template XML; plain results are compared by name
			// expression.
			if (template != null) {
				wrapper = (LogAdminResultWrapper) resultsList.get(i);
				r = wrapper != null ? wrapper.result : null;

				if (r == null || r.getXmlLogTemplate() == null) {
					continue;
				}

				// An entry without template XML is skipped.
				exist = r.getXmlLogTemplate().equals(template);

				// changing name expressions - in case one is completely
				// included in the
				// other we should use the shorter one

				if (compareNamePatterns && !exist) {
					// Compares the file patterns stored in the two templates, using r's own name
					// expression when it has one.
					String nexp1 = getNameExpressionFromLogAdminResult(result);
					String nexp2 = r.getNameExpression();
					nexp2 = nexp2 != null ? nexp2 : getNameExpressionFromLogAdminResult(r);

					if (nexp1 != null && nexp2 != null) {
						exist = nexp1.equals(nexp2);
						if (!exist) {
							boolean resultNexpShorter = true;
							// The shorter expression is tried first as the general one; the flag
							// records whose expression was shorter.
							if (nexp2.length() < nexp1.length()) {
								String tmp = nexp1;
								nexp1 = nexp2;
								nexp2 = tmp;
								resultNexpShorter = false;
							}

							// When one expression covers the other, the entries are the same log
							// and r takes the result's name expression.
							if (namePatternsAccepts(nexp1, nexp2)) {
								if (resultNexpShorter) {
									r.setNameExpression(resultNexp);
								}
								exist = true;
							} else if (namePatternsAccepts(nexp2, nexp1)) {
								if (!resultNexpShorter)
								{
									r.setNameExpression(resultNexp);
								}
								exist = true;
							}
						}
					}
				}
			} else {
				// For plain results, entries without a pattern are skipped.
				wrapper = (LogAdminResultWrapper) resultsList.get(i);
				r = wrapper != null ? wrapper.result : null;

				if (r == null || r.getZalmerioPattern() == null) {
					continue;
				}

				// Equal expressions match at once; otherwise the same covering test decides, and r
				// may take the result's expression.
				if (resultNexp != null) {
					exist = r.getNameExpression() != null && resultNexp.equals(r.getNameExpression());

					if (!exist) {
						String nexp1 = resultNexp;
						String nexp2 = r.getNameExpression();

						boolean resultNexpShorter = true;
						if (nexp2.length() < nexp1.length()) {
							nexp1 = r.getNameExpression();
							nexp2 = resultNexp;

							resultNexpShorter = false;
						}

						if (namePatternsAccepts(nexp1, nexp2)) {
							if (resultNexpShorter) {
								r.setNameExpression(resultNexp);
							}
							exist = true;
						} else if (namePatternsAccepts(nexp2, nexp1)) {
							if (!resultNexpShorter)
							{
								r.setNameExpression(resultNexp);
							}
							exist = true;
						}
					}

				} else {
					// A result without a name expression matches only an entry that also has none.
					exist = r.getNameExpression() == null;
				}
			}

			// Merging appends the result's pattern to r's as a new line unless that line is
			// already there: "A" plus "B" gives "A\nB", and "A" plus "A" stays "A".
			if (exist) {
				String rPattern = r != null ? r.getZalmerioPattern() : null;

				boolean patternExists = false;

				// Each line of r's pattern is compared in full.
				if (rPattern != null) {
					String[] rPatternArr = rPattern.split("\\n");
					for (int j = 0; j < rPatternArr.length; j++) {
						if (rPatternArr[j].equals(pattern)) {
							patternExists = true;
							break;
						}
					}
				}

				// An empty pattern is replaced outright rather than getting a leading newline.
				if (!patternExists && r != null) {
					if (rPattern != null && rPattern.length() > 0) {
						rPattern += "\n" + pattern;
					} else {
						rPattern = pattern;
					}

					r.setZalmerioPattern(rPattern);
				}

				return true;
			}
		}

		return exist;
	}

	/**
	 * Replaces numbers in a name with {number}; under the keep rule, a name matching a keep
	 * pattern keeps its group-1 prefix and the character after it as they are.
	 */
	protected String getReplacedNumberValue(String name) {
		String result = name;
		Matcher matcher = null;
		// Without keep patterns, the whole name is normalized.
		if (useFilePatternsToKeep && (filePatternsToKeep != null) && (filePatternsToKeep.length > 0)) {
			Pattern pattern = null;
			boolean matched = false;
			for (int i = 0; i < filePatternsToKeep.length; i++) {
				pattern = filePatternsToKeep[i];
				matcher = pattern.matcher(result);
				// Patterns must match the whole name, and each one works on the output of the
				// previous one.
				if (matcher.matches()) {
					matched = true;
					int groupCount = matcher.groupCount();
					// Example under AUTO with "(app\d+)_.*" on "app12_34.log": the group "app12"
					// plus "_" is kept and the rest becomes "{number}.log", giving
					// "app12_{number}.log".
					if (groupCount != 0) {
						String match = matcher.group(1);
						int index0 = result.indexOf(match);
						if (index0 > -1) {
							// With no text after the prefix and its next character, nothing is
							// replaced.
							int substringIndex = index0 + match.length() + 1;
							if (substringIndex < result.length()) {
								String tmp = result.substring(substringIndex);
								tmp = getReplacedNumberValue0(tmp);
								result = result.substring(0, substringIndex);
								result += tmp;
							}
						}
					}
				}
			}
			// A name that matches no keep pattern is normalized in full; a match whose pattern has
			// no group leaves the name as it is.
			if (!matched) {
				result = getReplacedNumberValue0(result);
			}
		} else {
			result = getReplacedNumberValue0(result);
		}
		return result;
	}

	/**
	 * AUTO: "app12.log.3" becomes "app{number}.log.{number}". SUFFIX: only the part from the last
	 * dot changes, giving "app12.log.{number}". NONE returns the text unchanged.
	 */
	protected String getReplacedNumberValue0(String str) {
		String result = str;
		// Every digit run is replaced.
		if (namePatternLogic == NAME_PATTERN_LOGIC_AUTO) {
			result = result.replaceAll("\\d+", "{number}");
		} else if (namePatternLogic == NAME_PATTERN_LOGIC_SUFFIX) {
			int index = result.lastIndexOf(".");
			if (index > -1) {
				String part1 = result.substring(0, index);
				String part2 = result.substring(index);
				Matcher matcher = NUMBER_PATTERN.matcher(part2);
				if (matcher.find()) {
					String match = matcher.group();
					part2 = part2.replaceAll(match, "{number}");
				}
				result = part1 + part2;
			}
		}
		return result;
	}

	/**
	 * Turns both names into wildcard patterns and tests whether the pattern built from np1 accepts
	 * np2; a parse failure counts as no match.
	 */
	protected boolean namePatternsAccepts(String np1, String np2) {
		// Ignored suffixes become {string} in np1.
		if (fileSuffixesToIgnore != null && fileSuffixesToIgnore.length > 0) {
			for (int i = 0; i < fileSuffixesToIgnore.length; i++) {
				np1 = np1.replaceAll(fileSuffixesToIgnore[i], "{string}");
			}
		}

		// The first replacement turns two or more {number} tokens joined by - / : . or _ into one
		// {string}, so "app-{number}-{number}.log" gives "app{string}.log"; the second turns any
		// remaining dotted {number} run into {string}.
		np1 = getReplacedNumberValue(np1);
		//check and replace group of number separated by - : or .
		np1 = np1.replaceAll("(([\\-/:\\._])*\\{number\\}){2,}+", "{string}"); 
		// The trailing {string} lets np1 accept longer names: "app.log" becomes "app.log{string}",
		// which accepts "app.log.1" once that has been turned into "app.log{string}".
		np1 = np1.replaceAll("(([\\.])*\\{number\\})+", "{string}"); 
		// making sure that result end with wild card
		if (!np1.endsWith("{string}")) {
			np1 += "{string}";
		}

		// np2 gets the same replacements but no trailing wildcard, since it is the name being
		// tested.
		if (fileSuffixesToIgnore != null && fileSuffixesToIgnore.length > 0) {
			for (int i = 0; i < fileSuffixesToIgnore.length; i++) {
				np2 = np2.replaceAll(fileSuffixesToIgnore[i], "{string}");
			}
		}

		np2 = getReplacedNumberValue(np2);
		//check and replace group of number separated by - : or .
		np2 = np2.replaceAll("(([\\-/:\\._])*\\{number\\}){2,}+", "{string}"); 
		np2 = np2.replaceAll("(([\\.])*\\{number\\})+", "{string}"); 

		// The expression holds the placeholder form for display and, after parsing, the converted
		// pattern used for matching.
		NameExpression nexpr = new NameExpression();
		nexpr.setZalmerioNamePatternsStr(np1);
		List list = new LinkedList();
		list.add(np1);
		nexpr.setZalmerioPatternList(list);

		// Converts the placeholder pattern into the form the expression matches with.
		DefaultZalmerioParser parser = new DefaultZalmerioParser(np1);
		try {
			parser.parse();
		} catch (ZalmerioParserException e) {
			return false;
		}

		ArrayList l = new ArrayList();
		l.add(parser.getHead().getPatternToEnd());
		nexpr.setPatternList(l);

		// Tests np2 as a name string, not as a file.
		return nexpr.accept(np2);
	}

	/**
	 * Name results go first because weak ones send files back to content detection, and that fills
	 * dataPatternResultMap before it is validated here.
	 */
	protected void validateResults() {
		validateNamePatternResults();
		// In file-name-only mode no content results exist.
		if (scanMethod != SCAN_METHOD_ONLY_FILE_NAME) {
			validateDataPatternResult();
		}
	}

	/**
	 * Turns pending template results into scanner results; weak ones send their files to content
	 * detection unless a kept result's name expression already covers them. The pending map is
	 * empty afterwards.
	 */
	protected void validateNamePatternResults() {
		// A stop leaves pending results in place and only updates the status.
		if (stop) {
			status.setCurrentStatus("Process was stopped. create logs already been scanned.");
			return;
		}

		if (namePatternResultMap == null || namePatternResultMap.isEmpty()) {
			return;
		}

		LogAdminResultWrapper resultWrapper = null;

		Iterator it = namePatternResultMap.keySet().iterator();
		String idKey = null;

		HashMap<String, List<File>> fileCandidatesForFurtherScanning = new HashMap();

		HashMap validNamePatternResults = new HashMap();
		List validatedResults = new ArrayList();

		// Keys are parent directory paths.
		while (it.hasNext()) {
			idKey = (String) it.next();
			List resultsList = (List) namePatternResultMap.get(idKey);
			if (resultsList != null) {
				for (int i = 0; i < resultsList.size(); i++) {
					resultWrapper = (LogAdminResultWrapper) resultsList.get(i);
					validatedResults = (List) validNamePatternResults.get(idKey);
					// Results equal to, or covered by, one already kept in the same directory are
					// merged into it and not validated again.
					if (!isTemplateInList(validatedResults, resultWrapper.result, true)) {

						// A non-null return is a file whose result scored too low.
						File f = validateNamePatternResult(idKey, resultWrapper);
						if (f != null) {
							List list = fileCandidatesForFurtherScanning.get(idKey);
							if (list == null) {
								list = new ArrayList();
								fileCandidatesForFurtherScanning.put(idKey, list);
							}
							list.add(f);
						} else {
							// Results without a returned file are kept for the duplicate check,
							// including those that failed validation without a file.
							List list = (List) validNamePatternResults.get(idKey);
							if (list == null) {
								list = new ArrayList();
								validNamePatternResults.put(idKey, list);
							}

							list.add(resultWrapper);
						}

					}
				}
			}
		}

		/*
		 * Process by data pattern only the files that are not accepted by the
		 * name expressions of the validated results
		 */

		if (fileCandidatesForFurtherScanning.size() > 0) {
			// Second pass, after every directory's results are known.
			Iterator<Map.Entry<String, List<File>>> fileIt = fileCandidatesForFurtherScanning.entrySet().iterator();

			while (fileIt.hasNext()) {
				Map.Entry<String, List<File>> entry = fileIt.next();

				String idKey1 = entry.getKey();

				List<File> filesList = entry.getValue();

				for (int i = 0; i < filesList.size(); i++) {
					File f = filesList.get(i);
					boolean fileAccepted = false;

					// A file that a kept result's name expression accepts needs no content
					// detection.
					List resultsList = (List) validNamePatternResults.get(idKey1);

					if (resultsList != null) {
						for (int j = 0; j < resultsList.size(); j++) {
							resultWrapper = (LogAdminResultWrapper) resultsList.get(j);
							LogAdminResult logAdminResult = resultWrapper.result;
							if (isFileAcceptedByNameExpression(f, logAdminResult)) {
								fileAccepted = true;
								break;
							}
						}
					}

					// Errors are logged per file so the other files are still processed.
					if (!fileAccepted) {
						try {
							processLogAdminTemplatesByData(f);
						} catch (Exception e) {
							log.error("Failed to re-process file " + f, e);
						}
					}
				}
			}

		}
		// Cleared even after retries, because the retries store into dataPatternResultMap.
		namePatternResultMap.clear();
	}

	/*
	 * Return a file to data pattern re-process in case accuracy level is not
	 * high enough
	 */
	protected File validateNamePatternResult(String idKey, LogAdminResultWrapper resultWrapper) {

		// Builds a scanner result from the template XML. It returns null when the result is kept
		// or cannot be built, and returns the wrapper's file when accuracy is too low and a file
		// exists.
		if (resultWrapper != null) {
			LogAdminResult result = resultWrapper.result;
			if (result != null) {
				Element xmlElem = null;
				try {
					String templateId = "";
					String templateName = "";

					// Accuracy below 1 asks the scanner result to validate itself against the
					// files.
					boolean useValidation = result.getAccuracyLevel() < 1;

					xmlElem = XMLUtil.parseString(result.getXmlLogTemplate());

					String tagName = xmlElem.getTagName();

					// Template roots give their id and name attributes, and an Account password is
					// blanked in this parsed copy before it reaches the result.
					if (tagName.equals("Template")) {
						templateId = XMLUtil.getAttribute(xmlElem, ID_ATT, "");
						templateName = XMLUtil.getAttribute(xmlElem, NAME_ATT, "");

						Element accountElem = XMLUtil.getElementByTagName(xmlElem, "Account");
						if (accountElem != null) {
							String pwd = accountElem.getAttribute("Password");
							if (pwd != null && pwd.length() > 0) {
								accountElem.setAttribute("Password", "");
							}
						}
					}

					// Without a DataBrowsingManager element, no log can be built.
					Element lbmElem = XMLUtil.getElementByTagName(xmlElem, "DataBrowsingManager");

					if (lbmElem == null) {
						return null;
					}

					WizardScannerResult scannerResult = new WizardScannerResult(lbmElem, idKey, wizardInfo, templateName, templateId,
							useValidation);

					scannerResult.setExtLog(getExtLog());
					scannerResult.setLogEntryPoint(getLogEntryPoint());
					scannerResult.setUpdateExistingLog(isUpdateExistingLogs());
					// Only results allowed to change their name expression, and without a source
					// pattern, may be united into wildcard names later.
					scannerResult.setUnitable(result.isAllowNameExpressionUpdate() && !(scannerResult.isHasSourcePattern()));
					scannerResult.setAccuracyLevel(result.getAccuracyLevel());

					String name = scannerResult.getLogPath();
					name = updateStatusMsgStr(name);

					status.setCurrentStatus((showScanConMsg ? SCAN_CONS_MSG : "") + "Validating : " + name);

					// -1 accuracy is kept as well; any other value must exceed 0.25.
					if (scannerResult != null && ((scannerResult.getaccuracyLevel() == -1) || (scannerResult.getaccuracyLevel() > WizardScannerViewControl.ERROR_LIMIT_PERCENT))) {
						addToResultMap(scannerResult);
						resultFromTemplates.add(scannerResult.getLogPath());
						return null;
					} else if (resultWrapper.f != null) {
						// Sent back to content detection.
						return resultWrapper.f;
					}

				} catch (Exception e) {
					log.error("Failed to validate for " + idKey + ".", e);
					return null;
				}
			}
		}

		return null;
	}

	/**
	 * Turns pending content results into scanner results and clears the map; a stop leaves them
	 * pending.
	 */
	protected void validateDataPatternResult() {
		if (stop) {
			status.setCurrentStatus("Process was stopped. create logs already been scanned.");
			return;
		}

		if (dataPatternResultMap == null || dataPatternResultMap.isEmpty()) {
			return;
		}

		LogAdminResultWrapper wrapper = null;
		LogAdminResult result = null;

		Iterator it = dataPatternResultMap.keySet().iterator();
		String idKey = null;

		while (it.hasNext()) {
			idKey = (String) it.next();
			List resultsList = (List) dataPatternResultMap.get(idKey);
			if (resultsList != null) {
				for (int i = 0; i < resultsList.size(); i++) {
					wrapper = (LogAdminResultWrapper) resultsList.get(i);

					validateDataPatternResult(idKey, wrapper);

				}
			}
		}

		// Cleared so the next directory only validates its own results.
		dataPatternResultMap.clear();
	}

	/**
	 * Builds one scanner result from a content result, from its template XML when present and
	 * otherwise from directory, name expression, detected pattern and log type; it is added
	 * whatever its accuracy. Exceptions are ignored and nothing is added.
	 */
	protected void validateDataPatternResult(String idKey, LogAdminResultWrapper wrapper) {
		if (wrapper != null) {
			LogAdminResult result = wrapper.result;
			if (result != null) {
				try {
					WizardScannerResult scannerResult = null;
					File dirFile = new File(idKey);
					String dir = dirFile.getPath();
					String namePattern = result.getNameExpression();
					String lbmType = result.getLbmType();
					// Template results keep their own log definition, with an Account password
					// blanked in the parsed copy.
					if (result.getXmlLogTemplate() != null) {
						Element xmlElem = XMLUtil.parseString(result.getXmlLogTemplate());

						Element accountElem = XMLUtil.getElementByTagName(xmlElem, "Account");
						if (accountElem != null) {
							String pwd = accountElem.getAttribute("Password");
							if (pwd != null && pwd.length() > 0) {
								accountElem.setAttribute("Password", "");
							}
						}

						Element lbmElem = XMLUtil.getElementByTagName(xmlElem, "DataBrowsingManager");

						scannerResult = new WizardScannerResult(lbmElem, dir, wizardInfo, true);
						scannerResult.setExtLog(getExtLog());
					} else {
						// Plain results become a new log built from the detected pattern.
						String dataPattern = result.getZalmerioPattern();
						scannerResult = new WizardScannerResult(dir, namePattern, dataPattern, lbmType, wizardInfo);
						scannerResult.setExtLog(getExtLog());
					}

					scannerResult.setLogEntryPoint(getLogEntryPoint());
					scannerResult.setUpdateExistingLog(isUpdateExistingLogs());
					// Source name, or "Automatic Suggestion" when there is none, is the
					// description and the fallback template name.
					String type = result.getSourceName() == null || result.getSourceName().length() == 0 ? "Automatic Suggestion" : result
							.getSourceName();
					scannerResult.setTxtDescription(type, namePattern);
					// Content accuracy arrives as a percentage and is scaled to 0..1, so 87
					// becomes 0.87.
					scannerResult.setAccuracyLevel(result.getAccuracyLevel() / 100.0);

					if (scannerResult.getTemplateName() == null || scannerResult.getTemplateName().length() == 0) {
						scannerResult.setTemplateName(type);
					}
					scannerResult.setExtLog(getExtLog());
					String name = scannerResult.getLogPath();
					name = updateStatusMsgStr(name);

					status.setCurrentStatus((showScanConMsg ? SCAN_CONS_MSG : "") + "Validating: " + name);
					// Progress is shown before the result is stored.
					addToResultMap(scannerResult);

				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Appends a result to the list of a log path that matches once placeholders are removed, so
	 * "/l/app{string}.log" and "/l/app.log" share one list; otherwise it opens a list under the
	 * result's own path.
	 */
	protected void addToResultMap(WizardScannerResult result) {
		if (resultsMap == null) {
			resultsMap = new HashMap();
		}

		String logPath = result.getLogPath();

		// Every existing key is cleaned and compared, so the cost grows with the number of logs.
		String cleanLogPath = getCleanLogPath(logPath);

		List resultsList = null;
		Iterator it = resultsMap.keySet().iterator();
		String key = null;
		String cleanKey = null;

		while (it.hasNext()) {
			key = (String) it.next();

			cleanKey = getCleanLogPath(key);

			if (cleanLogPath.equals(cleanKey)) {
				break;
			}
			key = null;
			cleanKey = null;
		}

		// With no match, the plain path is used, which creates a new list below.
		if (key == null) {
			resultsList = (List) resultsMap.get(logPath);
		} else {
			resultsList = (List) resultsMap.get(key);
		}

		if (resultsList == null) {
			resultsList = new ArrayList();
			resultsMap.put(logPath, resultsList);
		}

		// Multi-directory scans put the original brace placeholders back into the result's
		// directory.
		if (isMultiDir()) {
			updateMultiDirScannerResult(result);
		}

		resultsList.add(result);
	}

	/**
	 * Removes every {...} group, for example "/l/app{number}.log" becomes "/l/app.log".
	 */
	protected String getCleanLogPath(String logPath) {
		String cleanLogPath = logPath;

		cleanLogPath = cleanLogPath.replaceAll("\\{[^}]+\\}", "");

		return cleanLogPath;
	}

	/**
	 * Rewrites the dir attribute of the result's NameExpression by copying each brace placeholder
	 * from the original root string over the matching segment of the real directory.
	 */
	protected void updateMultiDirScannerResult(WizardScannerResult result) {
		Element lbmElem = result.getLbmElem();
		Element neElem = XMLUtil.getElementByTagName(lbmElem, "NameExpression");
		if (neElem != null) {
			String dir = neElem.getAttribute("dir");

			if (dir != null) {
				String multiDirOrigRootDirStringTmp = multiDirOrigRootDirString;
				String dirTmp = dir;
				String dirResult = "";
				int index0 = -1;
				int index1 = -1;
				// Each pass takes the text of dir before the next brace position, appends the
				// placeholder, then moves both strings past that segment.
				while ((index0 = multiDirOrigRootDirStringTmp.indexOf("{")) != -1 && index0 < dirTmp.length()) {
					index1 = multiDirOrigRootDirStringTmp.indexOf("}", index0);
					String tmp0 = dirTmp.substring(0, index0);
					String tmp1 = multiDirOrigRootDirStringTmp.substring(index0, index1 + 1);
					dirResult += tmp0 + tmp1;
					// The segment in dir ends at the next backslash, or else at the next slash.
					int index2 = dirTmp.indexOf("\\", index0);
					if (index2 == -1) {
						index2 = dirTmp.indexOf("/", index0);
					}
					if (index2 != -1) {
						dirTmp = dirTmp.substring(index2);
					}
					multiDirOrigRootDirStringTmp = multiDirOrigRootDirStringTmp.substring(index1 + 1);
				}
				dir = dirResult;
				neElem.setAttribute("dir", dir);
			}
		}
	}

	/**
	 * Merges logs directly under path whose names differ only by numbers into one wildcard log.
	 * Example under AUTO: "/var/log/app-1.log" becomes "/var/log/app-{string}.log{string}", and
	 * "/var/log/app-2.log" gives the same pattern and is dropped. Names without numbers are
	 * removed when a built pattern covers them, and the rest get a trailing {string}.
	 */
	protected void uniteResults(String path) {
		// Nothing to do for an empty map or path.
		if (resultsMap == null || resultsMap.isEmpty() || path == null || path.length() == 0) {
			return;
		}
		// Path separators are made forward slashes so logs read with either kind match.
		path = path.replaceAll("\\\\", "/");

		// Iterates a copy because entries are removed and re-keyed in the live map during the
		// loop.
		Iterator it = ((HashMap) resultsMap.clone()).entrySet().iterator();
		Map.Entry entry = null;

		String logPath = null;
		String newLogPth = null;

		List resultsList = null;

		HashMap zalmerioMessageFormats = new HashMap();
		HashMap namePatternsToLogPath = new HashMap();
		HashMap logNamesToSuffixes = new HashMap();

		String namePattern = null;
		String zalmerioNamePattern = null;
		ZalmerioMessageFormat format = null;

		DefaultZalmerioParser parser = null;

		String convertedZalmerioNamePattern = null;

		boolean shouldUnite = false;
		// Only entries holding at least one unitable result take part.
		while (!stop && it.hasNext()) {
			entry = (Map.Entry) it.next();
			logPath = (String) entry.getKey();
			resultsList = (List) entry.getValue();
			boolean hasUnitableResult = false;
			WizardScannerResult result;
			for (int i = 0; !stop && i < resultsList.size(); i++) {
				result = (WizardScannerResult) resultsList.get(i);
				if (result.isUnitable()) {
					hasUnitableResult = true;

					if (!shouldUnite) {
						shouldUnite = true;
					}

					break;
				}
			}

			if (!hasUnitableResult) {
				continue;
			}

			// Only logs under path; the next check keeps those directly in it.
			if (logPath.startsWith(path) || logPath.replaceAll("\\\\", "/").startsWith(path)) {
				// The name starts after path and its separator.
				namePattern = logPath.substring(path.length() + 1);

				String namePatternLowerCase = namePattern.toLowerCase();
				// Event files and deeper logs are skipped.
				if (namePattern.indexOf("/") == -1 && !namePatternLowerCase.endsWith(".evt") && !namePatternLowerCase.endsWith(".evtx")) {
					if (fileSuffixesToIgnore != null && fileSuffixesToIgnore.length > 0) {
						for (int i = 0; i < fileSuffixesToIgnore.length; i++) {
							namePattern = namePattern.replaceAll(fileSuffixesToIgnore[i], "{string}");
						}
					}

					// Same normalization as namePatternsAccepts, except the trailing {string} is
					// added only when the pattern does not already end with a placeholder.
					if (namePatternLogic == NAME_PATTERN_LOGIC_AUTO || namePatternLogic == NAME_PATTERN_LOGIC_SUFFIX) {
						zalmerioNamePattern = getReplacedNumberValue(namePattern);
						//check and replace group of number separated by - : or .
						zalmerioNamePattern = zalmerioNamePattern.replaceAll("(([\\-/:\\._])*\\{number\\}){2,}+", "{string}");
						zalmerioNamePattern = zalmerioNamePattern.replaceAll("(([\\.])*\\{number\\})+", "{string}");
						// making sure that result ends with a wildcard
						if (!zalmerioNamePattern.endsWith("}")) {
							zalmerioNamePattern += "{string}";
						}
					} else {
						zalmerioNamePattern = namePattern;
					}

					// A name without numbers is left unchanged: it is removed if an earlier
					// pattern covers it, or else remembered for the second pass. Template results
					// are excluded from this.
					if (namePattern != null && namePattern.equals(zalmerioNamePattern) && (namePatternLogic == NAME_PATTERN_LOGIC_AUTO || namePatternLogic == NAME_PATTERN_LOGIC_SUFFIX)
							&& !(resultFromTemplates.contains(logPath))) {
						// Only formats built so far are tried here; the second pass tries them
						// all.
						boolean removed = removeResultByNamePattern(zalmerioMessageFormats, namePattern, logPath);

						if (!removed) {
							namePatternsToLogPath.put(namePattern, logPath);
						}

						continue;
					}

					// A second log with the same pattern is dropped, leaving the first as the
					// united log.
					if (zalmerioMessageFormats.containsKey(zalmerioNamePattern)) {
						resultsMap.remove(logPath);
						continue;
					}

					// The parsed pattern is kept as a format so later names can be tested against
					// it.
					parser = new DefaultZalmerioParser(zalmerioNamePattern);
					try {
						parser.parse();
						convertedZalmerioNamePattern = parser.getHead().getPatternToEnd();
						format = new ZalmerioMessageFormat(convertedZalmerioNamePattern);
						format.setThrowExceptions(false);
						zalmerioMessageFormats.put(zalmerioNamePattern, format);
						result = null;
						// Every result in the list gets the wildcard id, name, pattern, path and
						// rebuilt log element.
						for (int i = 0; !stop && i < resultsList.size(); i++) {
							result = (WizardScannerResult) resultsList.get(i);
							newLogPth = path + "/" + zalmerioNamePattern;
							result.setID(newLogPth);
							result.setName(zalmerioNamePattern);
							result.setNamePattern(zalmerioNamePattern);
							result.setLogPath(newLogPth);
							result.updateLbmElem();
							result.setTxtDescription(result.getSourceType(), zalmerioNamePattern);

							// Only the first result's suffix is recorded per log name.
							if (i == 0) {
								String logName = result.getName();
								String logNameSuffix = result.getSuffix();

								HashSet suffixes = (HashSet) logNamesToSuffixes.get(logName);
								if (suffixes == null) {
									suffixes = new HashSet();
									logNamesToSuffixes.put(logName, suffixes);
								}

								suffixes.add(logNameSuffix);
							}

							if (isMultiDir()) {
								updateMultiDirScannerResult(result);
							}
						}

						// Re-keyed under the new wildcard path.
						resultsMap.remove(logPath);

						resultsMap.put(newLogPth, resultsList);
					} catch (Exception e) {
						log.error("Failed to convert the pattern " + zalmerioNamePattern, e);
					}
				}
			}
		}

		// Without unitable results, the map is left as it is.
		if (!shouldUnite) {
			return;
		}

		// Second pass: remembered names without numbers are checked against all built formats.
		Iterator namePatternIt = namePatternsToLogPath.entrySet().iterator();
		Map.Entry namePatternEntry = null;
		while (namePatternIt.hasNext()) {
			namePatternEntry = (Map.Entry) namePatternIt.next();
			namePattern = (String) namePatternEntry.getKey();
			logPath = (String) namePatternEntry.getValue();

			removeResultByNamePattern(zalmerioMessageFormats, namePattern, logPath);
		}

		// Remaining logs directly under path get a trailing wildcard so they also match rotated
		// files.
		it = resultsMap.entrySet().iterator();

		// make the remaining name patterns directly under this path end with a wildcard
		while (it.hasNext()) {
			entry = (Map.Entry) it.next();
			logPath = (String) entry.getKey();
			resultsList = (List) entry.getValue();

			// This check does not convert backslashes, unlike the first pass.
			if (logPath.startsWith(path) && !logPath.endsWith(".evt") && !logPath.endsWith(".evtx")) {
				namePattern = logPath.substring(path.length() + 1);
				if (namePattern.indexOf("/") != -1) {
					continue;
				}

				// A name already ending in a placeholder is not given another one.
				zalmerioNamePattern = namePattern + (namePattern.endsWith("}") ? "" : "{string}");
				WizardScannerResult result = null;
				for (int i = 0; i < resultsList.size(); i++) {
					result = (WizardScannerResult) resultsList.get(i);
					newLogPth = logPath + "{string}";
					result.setID(newLogPth);
					result.setName(zalmerioNamePattern);
					result.setNamePattern(zalmerioNamePattern);
					result.setLogPath(newLogPth);
					result.updateLbmElem();
					result.setTxtDescription(result.getSourceType(), zalmerioNamePattern);

					if (i == 0) {
						String logName = result.getName();
						String logNameSuffix = result.getSuffix();

						HashSet suffixes = (HashSet) logNamesToSuffixes.get(logName);
						if (suffixes == null) {
							suffixes = new HashSet();
							logNamesToSuffixes.put(logName, suffixes);
						}

						suffixes.add(logNameSuffix);
					}

					if (isMultiDir()) {
						updateMultiDirScannerResult(result);
					}
				}
			}
		}
		// When one log name has more than one suffix, the suffix is added to each name to tell the
		// logs apart.
		it = resultsMap.entrySet().iterator();
		while (it.hasNext()) {
			entry = (Map.Entry) it.next();
			logPath = (String) entry.getKey();
			resultsList = (List) entry.getValue();
			WizardScannerResult result = null;
			for (int i = 0; i < resultsList.size(); i++) {
				result = (WizardScannerResult) resultsList.get(i);

				String logName = result.getName();
				String logNameSuffix = result.getSuffix();

				HashSet suffixes = (HashSet) logNamesToSuffixes.get(logName);

				// A single suffix needs no change; the loop stops at the first result of such a
				// list.
				if (suffixes == null || suffixes.size() == 1) {
					break;
				}

				if (logNameSuffix != null && logNameSuffix.length() > 0) {
					result.setName(logName + " " + logNameSuffix);
				}
			}
		}
	}

	/**
	 * Removes logPath when any format parses namePattern into a non-null result; a format that
	 * throws is skipped. Returns whether anything was removed.
	 */
	protected boolean removeResultByNamePattern(HashMap zalmerioMessageFormats, String namePattern, String logPath) {
		boolean removed = false;
		Iterator zalmerioMessageFormatsIt = zalmerioMessageFormats.values().iterator();
		ZalmerioMessageFormat format = null;
		while (zalmerioMessageFormatsIt.hasNext()) {
			format = (ZalmerioMessageFormat) zalmerioMessageFormatsIt.next();

			try {
				// Parsing with a built format checks whether the plain name is covered by a
				// wildcard log.
				if (format.parse(namePattern) != null) {
					resultsMap.remove(logPath);
					removed = true;
				}
			} catch (Exception e) {
				continue;
			}
		}
		return removed;
	}

	/**
	 * Keeps only the first result of each log path, the one added first.
	 */
	protected void sortResults() {
		if (resultsMap == null || resultsMap.isEmpty()) {
			return;
		}

		Iterator it = resultsMap.entrySet().iterator();
		Map.Entry entry = null;
		List resultsList = null;

		while (it.hasNext()) {
			entry = (Map.Entry) it.next();

			resultsList = (List) entry.getValue();

			// The same list object is trimmed in place, so the map needs no update.
			if (resultsList.size() > 1) {
				Object n = resultsList.get(0);
				resultsList.clear();
				resultsList.add(n);

			}
		}
	}

	/**
	 * Builds the wizard tree: a root module, then each log path's first result under the module
	 * for its parent directory. An empty result map is reported as "No logs were found".
	 */
	protected void buildWizardsNodes() {
		String msg = stop ? "Scan has been stopped. Create the logs that were already been scanned: " : "Create log ";
		status.setCurrentStatus(msg);

		if (dataPatternResultMap != null && dataPatternResultMap.size() > 0) {
		}

		// Sets errorMsg and errorModel so the wizard can show why nothing was created.
		if (resultsMap == null || resultsMap.isEmpty()) {
			errorMsg = "No logs were found";
			errorModel.addError(errorMsg);
			return;
		}

		// create module node of the item
		WizardNode rootNode = getData();
		if (rootNode == null) {
			return;
		}

		// A given application name replaces the metadata name.
		if (appName != null && appName.length() > 0) {
			if (wizardInfo.getMetaData() != null) {
				MetaData metaData = wizardInfo.getMetaData();
				metaData.setName(appName);
			}
		}

		// The tree is rooted at the top root only when the scanned root lies under it and a top
		// root File is set.
		boolean topRootOk = (topRootDirString != null && rootDirString.startsWith(topRootDirString) && topRootDir != null);

		WizardModuleNode rootModuleNode = new WizardModuleNode();
		// Remote paths use forward slashes, matching the keys built later.
		if ((isSshMode || isHdfsMode || isExternalMediaMode) && rootDirString != null) {
			rootDirString = rootDirString.replaceAll("\\\\", "/");
			if (topRootOk) {
				topRootDirString = topRootDirString.replaceAll("\\\\", "/");
			}
		}
		String rootString = topRootOk ? topRootDirString : rootDirString;
		rootModuleNode.setID(rootString);

		File root = topRootOk ? topRootDir : rootDir;

		// A local root with no name, like a drive root, is named by its absolute path cut before
		// ":", so "C:\" gives "C".
		String name = root.getName();

		// Remote roots with no name, and "/" anywhere, are named "root".
		if (!(isSshMode || isHdfsMode || isExternalMediaMode)) {
			if (name == null || name.length() == 0) {
				name = root.getAbsolutePath();
				int index = name.indexOf(":");
				if (index > 0) {
					name = name.substring(0, index);
				}
			}
		} else {
			if (name == null || name.equals("")) {
				name = "root";
			}
		}

		if (name != null && name.equals("/")) {
			name = "root";
		}
		rootModuleNode.setName(name);
		rootModuleNode.setWizardInfo(wizardInfo);

		// Add the module to the models tree
		if (!modulesNodeMap.containsKey(rootDirString)) {
			modulesNodeMap.put(rootString, rootModuleNode);
			// When the scanned root is under the top root, modules for the directories in between
			// are created and linked.
			if (topRootDirString != null && rootDirString.startsWith(topRootDirString)) {
				addParentModule(rootDirString);
			}
		}

		// add logs to modules
		WizardScannerResult logNode = null;

		totalItems = 0;

		rootNode.addChild(rootModuleNode);

		// One log node per log path, with the list's first result as the node.
		Iterator it = resultsMap.keySet().iterator();
		String id = null;
		List list = null;
		while (it.hasNext()) {
			id = (String) it.next();
			list = (List) resultsMap.get(id);

			logNode = null;
			// After sortResults each list holds one result.
			logNode = (WizardScannerResult) list.get(0);

			if (logNode != null) {
				status.setCurrentStatus(msg + logNode.getName());
			}
			totalItems++;

			// results with template ids are added as children of the log node

			if (list.size() > 1) {
				for (int i = 0; list != null && i < list.size(); i++) {
					totalItems++;

					WizardScannerResult scannerNode = (WizardScannerResult) list.get(i);
					if (scannerNode != null) {
						int precent = (int) (scannerNode.getaccuracyLevel() * 100);

						InfoNode info = new InfoNode(scannerNode, scannerNode.getTemplateId(), scannerNode.getTemplateName(), precent);

						if (scannerNode.getNamePattern() != null && scannerNode.getNamePattern().length() > 0) {
							info.setTxtDescription(Integer.toString(precent), scannerNode.getNamePattern());
						}
						info.setLbmElem(scannerNode.getLbmElem());
						if (info != null && logNode != null) {
							logNode.addChild(info);
						}
					}
				}
			}

			// The node gets the wizard info and is hung under its directory module.
			if (logNode != null) {
				logNode.setWizardInfo(wizardInfo);
				addLogToNode(logNode);
			}

		}

	}

	/**
	 * Finds or creates the module for the log's parent directory and adds the log to it.
	 */
	protected void addLogToNode(WizardScannerResult logNode) {
		if (logNode == null) {
			return;
		}

		// Remote parents use forward slashes, and external-media parents also get a leading slash,
		// to match the module keys.
		File nodePath = new File(logNode.getLogPath());
		String parentPath = nodePath.getParent();
		if ((isSshMode || isHdfsMode || isExternalMediaMode) && parentPath != null) {
			parentPath = parentPath.replaceAll("\\\\", "/");
			// External-media module keys start with "/".
			if (isExternalMediaMode) {
				if (!parentPath.startsWith("/")) {
					parentPath = "/" + parentPath;
				}
			}
		}

		// Tries the raw parent path, then the forward-slash form, and creates the module chain
		// only when neither exists.
		if (!modulesNodeMap.containsKey(parentPath)) {
			String _parentPath = parentPath != null ? parentPath.replaceAll("\\\\", "/") : "";
			if (!modulesNodeMap.containsKey(_parentPath)) {
				addParentModule(parentPath);
			} else {
				parentPath = _parentPath;
			}
		}

		// Looked up by the final key form.
		WizardModuleNode parentModuleNode = (WizardModuleNode) modulesNodeMap.get(parentPath);

		parentModuleNode.addChild(logNode);
	}

	/**
	 * Creates modules for id and its parents up to the root, then links them upward through
	 * updateModParent.
	 */
	protected void addParentModule(String id) {
		if (id == null) {
			return;
		}

		// create a list of all parents that need to be added as wizards to the
		// tree
		List allParentsList = createParentsList(id);

		if (allParentsList == null || allParentsList.size() == 0) {
			return;
		}

		// Linking stops early in updateModParent at nodes that already have a parent.
		for (int i = 0; i < allParentsList.size(); i++) {

			File path = new File((String) allParentsList.get(i));
			String parentPath = path != null ? path.getParent() : "";
			if ((isSshMode||isHdfsMode || isExternalMediaMode) && parentPath != null) {
				parentPath = parentPath.replaceAll("\\\\", "/");
			}

			if (path == null || !modulesNodeMap.containsKey(id)) {
				continue;
			}

			if (!modulesNodeMap.containsKey(parentPath)) {
				continue;
			}

			WizardModuleNode moduleNode = (WizardModuleNode) modulesNodeMap.get(id);

			// Links the module and, through recursion, its ancestors.
			updateModParent(moduleNode);
		}
	}

	/**
	 * Walks from id up through its parents, creating and registering a module for each until it
	 * reaches the root or an existing module. Example: id "/a/b/c" with root "/a" returns
	 * ["/a/b/c", "/a/b"].
	 */
	protected List createParentsList(String id) {
		// The same root choice as buildWizardsNodes.
		String root = (topRootDirString != null && rootDirString.startsWith(topRootDirString)) ? topRootDirString : rootDirString;

		List list = new ArrayList();
		// An existing module ends the walk, since its own parents were handled when it was
		// created.
		while (id != null && id.length() > 0 && !root.equals(id) && !modulesNodeMap.containsKey(id)) {
			WizardModuleNode moduleNode = new WizardModuleNode();
			moduleNode.setID(id);

			moduleNode.setWizardInfo(wizardInfo);
			File path = new File(id);
			moduleNode.setName(path.getName());
			modulesNodeMap.put(id, moduleNode);

			list.add(id);

			// Remote parent paths use forward slashes to match the keys.
			id = path != null ? path.getParent() : null;
			if ((isSshMode || isHdfsMode || isExternalMediaMode) && id != null) {
				id = id.replaceAll("\\\\", "/");
			}
		}

		return list;

	}

	/**
	 * Attaches a module to its parent module and repeats upward; it stops at a null node, a node
	 * that already has a parent, or the root.
	 */
	protected void updateModParent(WizardModuleNode moduleNode) {
		String root = (topRootDirString != null && rootDirString.startsWith(topRootDirString)) ? topRootDirString : rootDirString;

		// Checking for an existing parent keeps a node from being added twice.
		if ((moduleNode == null) || (moduleNode.getParent() != null) || moduleNode.getID().equals(root)) {
			return;
		}

		File f = new File(moduleNode.getID());

		String path = f.getParent();
		if ((isSshMode || isHdfsMode || isExternalMediaMode) && path != null) {
			path = path.replaceAll("\\\\", "/");
		}

		// A missing parent leaves the node unattached, and the recursion then stops on null.
		WizardModuleNode parentModuleNode = (WizardModuleNode) modulesNodeMap.get(path);

		if (parentModuleNode != null) {
			// update parent for this tree
			parentModuleNode.addChild(moduleNode);
		}

		// The parent is processed next so the whole chain reaches the root.
		updateModParent(parentModuleNode);
	}

	/**
	 * Creates a simple log for each stored pattern of each directory id and adds it to resultsMap.
	 */
	protected void buildNoneTempalteNodes() {
		Iterator it = noneTemplatesLogs.keySet().iterator();

		String id = null;

		while (it.hasNext()) {
			id = (String) it.next();
			List patternList = (List) noneTemplatesLogs.get(id);

			for (int i = 0; patternList != null && i < patternList.size(); i++) {
				status.setCurrentStatus("Create log " + (String) patternList.get(i));
				WizardScannerResult result = createScannerResultById(id, (String) patternList.get(i));

				if (result != null) {
					addToResultMap(result);
				}
			}
		}
	}

	/**
	 * A name listed for the id gets the Custom description with a trailing {string}; any other
	 * name gets an empty Custom description.
	 */
	protected void updateResultTxtAtt(WizardScannerResult result, String id, String name) {
		if (result == null) {
			return;
		}

		boolean found = false;

		// An id with a null set leaves the description unchanged.
		if (noneTemplatesLogsWithNameExp.containsKey(id)) {
			HashSet names = (HashSet) noneTemplatesLogsWithNameExp.get(id);
			if (names == null) {
				return;
			}

			Iterator it = names.iterator();

			while (!found && it.hasNext()) {
				String _name = (String) it.next();
				found = _name.equals(name);
			}

			if (found) {
				result.setTxtDescription("Custom", name + "{string}");
			} else {
				result.setTxtDescription("Custom", "");
			}

		} else {
			result.setTxtDescription("Custom", "");
		}

	}

	/**
	 * Builds a scanner result for a simple log from a directory id and name pattern.
	 */
	protected WizardScannerResult createScannerResultById(String id, String pattern) {
		// need to create a simple lbm element and then to update the
		// scannerResult
		pattern = pattern.replaceAll("(([\\-/:\\.])*\\{number\\}){2,}+", "{string}");
		// Number runs joined by - / : or . collapse first, so "app-{number}-{number}.log" becomes
		// "app{string}.log", and the display name without placeholders is "app.log".
		String name = pattern.replaceAll("\\{number\\}", "").replaceAll("\\{string\\}", "");

		Element lbm = createNonTemplateLbm(id, pattern, name);

		WizardScannerResult result = new WizardScannerResult(lbm, id, wizardInfo, true);

		result.setLogEntryPoint(getLogEntryPoint());
		result.setUpdateExistingLog(isUpdateExistingLogs());

		result.setExtLog(getExtLog());
		updateResultTxtAtt(result, id, pattern);

		return result;
	}

	/**
	 * Builds a single name expression for the directory, with a trailing wildcard, and lets the
	 * account type choose the builder: ssh, hdfs, external, or the simple default.
	 */
	protected Element createNonTemplateLbm(String id, String pattern, String name) {
		ArrayList nameExprList = new ArrayList();
		NameExpression nameExpr = new NameExpression();
		nameExpr.setDirectory(id);
		nameExpr.setZalmerioNamePatternsStr(pattern + "{string}");
		List l = new LinkedList();
		l.add(pattern);
		nameExpr.setZalmerioPatternList(l);
		nameExpr.setLogDynamicType(4);

		nameExprList.add(nameExpr);

		// Account types are compared by their type string.
		Account acc = wizardInfo != null ? wizardInfo.getAccount() : null;
		if (acc != null && acc.getType().equals("ssh")) {
			return createNonTemplateSshLbm(id, pattern, name, nameExprList);
		} else if (acc != null && acc.getType().equals("hdfs")) {
			return createNonTemplateHdfsLbm(id, pattern, name, nameExprList);
		} else if (acc != null && acc.getType().equals("external")) {
			return createNonTemplateExternalMediaLbm(id, pattern, name, nameExprList);
		} else {
			return createNonTemplateDefaultLbm(id, pattern, name, nameExprList);
		}
	}

	/**
	 * The SSH builder uses a "{string}" record pattern and no file download; the element is taken
	 * from the configuration before the finally block disposes the log manager. Failures are
	 * logged and give null.
	 */
	private Element createNonTemplateSshLbm(String id, String pattern, String name, ArrayList nameExprList) {
		SshSimpleBuilder builder = (SshSimpleBuilder) LogBrowserBuilderFactory.getLogBroserBuilderByType("SshLog");
		builder.setName(name);
		builder.setNameExprList(nameExprList);
		builder.setRecordPattern("{string}");

		builder.setLogDescription("");
		builder.setTimeZoneId("default");

		LogBrowsingManager lbm = null;
		try {
			Media med = MediaManager.newInstace().getMediaByType("SshMedia");

			builder.setMedia(med);
			builder.setAccount(wizardInfo.getAccount());
			builder.setDownloadFiles(false);
			builder.updateBuilder();
			lbm = builder.getLogBrowserManager();
			if (lbm == null) {
				return null;
			}

			Document doc = XMLUtil.buildXml();

			return lbm.getConfiguration(doc);
		} catch (Exception e) {
			log.error("Failed to update builder for " + id + "/" + pattern);
			return null;
		} finally {
			if (lbm != null) {
				lbm.dispose();
			}
		}
	}
	
	/**
	 * HDFS version of the SSH builder, with the same record pattern, disposal and null on failure.
	 */
	private Element createNonTemplateHdfsLbm(String id, String pattern, String name, ArrayList nameExprList) {
		HdfsSimpleBuilder builder = (HdfsSimpleBuilder) LogBrowserBuilderFactory.getLogBroserBuilderByType("HdfsLog");
		builder.setName(name);
		builder.setNameExprList(nameExprList);
		builder.setRecordPattern("{string}");

		builder.setLogDescription("");
		builder.setTimeZoneId("default");

		LogBrowsingManager lbm = null;
		try {					
			Media med = MediaManager.newInstace().getMediaByType("HdfsMedia");

			builder.setMedia(med);
			builder.setAccount(wizardInfo.getAccount());
			builder.updateBuilder();
			lbm = builder.getLogBrowserManager();
			if (lbm == null) {
				return null;
			}

			Document doc = XMLUtil.buildXml();

			return lbm.getConfiguration(doc);
		} catch (Exception e) {
			log.error("Failed to update builder for " + id + "/" + pattern);
			return null;
		} finally {
			if (lbm != null) {
				lbm.dispose();
			}
		}
	}
	
	/**
	 * External-media version; unlike SSH and HDFS, its media comes from the account rather than a
	 * fixed type name.
	 */
	private Element createNonTemplateExternalMediaLbm(String id, String pattern, String name, ArrayList nameExprList) {
		ExternalMediaLogBuilder builder = (ExternalMediaLogBuilder) LogBrowserBuilderFactory.getLogBroserBuilderByType("externalLog");
		builder.setName(name);
		builder.setNameExprList(nameExprList);
		builder.setRecordPattern("{string}");

		builder.setLogDescription("");
		builder.setTimeZoneId("default");

		LogBrowsingManager lbm = null;
		try {
			Media med = MediaManager.newInstace().getMediaByAccount(wizardInfo.getAccount());

			builder.setMedia(med);
			builder.setAccount(wizardInfo.getAccount());
			builder.updateBuilder();
			lbm = builder.getLogBrowserManager();
			if (lbm == null) {
				return null;
			}

			Document doc = XMLUtil.buildXml();

			return lbm.getConfiguration(doc);
		} catch (Exception e) {
			log.error("Failed to update builder for " + id + "/" + pattern);
			return null;
		} finally {
			if (lbm != null) {
				lbm.dispose();
			}
		}
	}

	/**
	 * Local builder; a winAuthentication account is passed on, otherwise the authentication
	 * account is cleared.
	 */
	private Element createNonTemplateDefaultLbm(String id, String pattern, String name, ArrayList nameExprList) {
		SimpleLogBrowserBuilder builder = (SimpleLogBrowserBuilder) LogBrowserBuilderFactory.getLogBroserBuilderByType("simple");
		builder.setName(name);
		builder.setNameExprList(nameExprList);
		builder.setRecordPattern("{string}");
		builder.setLogDescription("");
		builder.setTimeZoneId("default");

		LogBrowsingManager lbm = null;
		// Any other account type builds without authentication.
		if ((wizardInfo.getAccount() != null) && (wizardInfo.getAccount().getType().equals("winAuthentication"))) {
			builder.setAuthenticationAccount((AuthenticationAccount) wizardInfo.getAccount());
		} else {
			builder.setAuthenticationAccount(null);
		}

		try {
			builder.updateBuilder();

			lbm = builder.getLogBrowserManager();

			if (lbm == null) {
				return null;
			}

			Document doc = XMLUtil.buildXml();

			return lbm.getConfiguration(doc);
		} catch (Exception e) {
			log.error("Failed to update builder for " + id + "/" + pattern);
			return null;
		} finally {
			if (lbm != null) {
				lbm.dispose();
			}
		}
	}

	/**
	 * Chooses the binary check by account type; other account types, such as winAuthentication,
	 * are treated as text, and no account means a local check.
	 */
	public boolean isBinaryFile(String path) {
		Account acc = wizardInfo != null ? wizardInfo.getAccount() : null;
		if (acc != null) {
			if (acc.getType().equals("ssh")) {
				return isSshFileBinary(path);
			} else if (acc.getType().equals("hdfs")) {
				return isHdfsFileBinary(path);
			} else if (acc.getType().equals("external")) {
				return isExternalMediaFileBinary(path);
			} else {
				// Other account types are never treated as binary here.
				return false;
			}
		} else {
			return isLocalFileBinary(path);
		}
	}

	/**
	 * Reads up to 500 bytes and counts those whose value is below 9; more than 10 make the file
	 * binary, so eleven zero bytes are enough. An empty file counts as text.
	 */
	protected boolean isLocalFileBinary(String path) {
		boolean found = false;
		int binaryCntr = 0;

		RandomAccessFile racf = null;
		try {
			racf = new RandomAccessFile(new File(path), "r");
			if (racf != null) {
				// A buffer of MAX_READ_SIZE bytes; a short file leaves part of it unused.
				byte[] bytes = new byte[MAX_READ_SIZE];
				int readBytes = racf.read(bytes, 0, MAX_READ_SIZE);
				for (int i = 0; !found && (bytes != null) && i < readBytes; i++) {
					// A negative byte cast to char becomes a large value, so bytes above 127 are
					// never counted.
					char c = (char) bytes[i];
					int cValue = ((int) c);
					if (cValue < 9) {
						binaryCntr += 1;
					}

					if (binaryCntr > MAX_BINARY_CHARS) {
						break;
					}
				}

				// The count is compared again because the loop can end without the break.
				found = binaryCntr > MAX_BINARY_CHARS;
			}
		} catch (IOException e) {
			log.error("Cannot check if " + path + " is binary. ", e);
			// An unreadable file is treated as binary and skipped.
			return true;
		} finally {
			if (racf != null) {
				try {
					racf.close();
				} catch (IOException e) {
				}
			}
		}

		return found;
	}

	/**
	 * Asks the remote shell; no media or an I/O error counts as binary.
	 */
	protected boolean isSshFileBinary(String path) {
		if (sshMedia != null) {
			try {
				return !sshMedia.isTextFile(path);
			} catch (IOException e) {
				return true;
			}
		}
		return true;
	}
	
	/**
	 * HDFS media applies the same byte and count limits as the local check.
	 */
	protected boolean isHdfsFileBinary(String path) {
		if (hdfsMedia != null) {
			try {
				return (hdfsMedia.isBinaryFile(path, MAX_READ_SIZE, MAX_BINARY_CHARS));
			} catch (IOException e) {
				return true;
			}
		}
		return true;
	}

	/**
	 * Passes the same limits as literals; no media or an I/O error counts as binary.
	 */
	protected boolean isExternalMediaFileBinary(String path) {
		if (externalMedia != null) {
			try {
				return (externalMedia.isBinaryFile(path, 500, 10));
			} catch (IOException e) {
				return true;
			}
		}
		return true;
	}

	/**
	 * Reads at most MAX_READ_LINE lines as samples for content detection, through a one-file log
	 * definition suited to the account; a null file or a failed read gives an empty array.
	 */
	protected String[] readLinesFromFile(File f) {
		String[] result = null;

		if (f == null) {
			return new String[0];
		}

		LogBrowsingManager lbm = null;

		String name = f.getName();
		String dir = f.getParent();
		List namePatternList = new LinkedList();
		namePatternList.add(name);

		ArrayList nameExprList = new ArrayList();
		// Builds an expression for exactly this file: its directory with forward slashes and its
		// literal name.
		NameExpression nameExpr = new NameExpression();

		dir = dir.replaceAll("\\\\", "/");
		nameExpr.setDirectory(dir);
		nameExpr.setZalmerioNamePatternsStr(name);

		// Each builder gets the record pattern "{string}{eoe}", so each line is one record.
		nameExpr.setLogDynamicType(4);

		nameExprList.add(nameExpr);

		Account acc = wizardInfo != null ? wizardInfo.getAccount() : null;

		if (acc != null && acc.getType().equals("ssh")) {

			// Compressed SSH files are read through a log definition; plain SSH files are read
			// straight from the shell.
			if (name.endsWith(".gz")) {
				SshSimpleBuilder builder = (SshSimpleBuilder) LogBrowserBuilderFactory.getLogBroserBuilderByType("SshLog");
				builder.setName(name);
				builder.setNameExprList(nameExprList);
				builder.setRecordPattern("{string}{eoe}");
				builder.setAccount(wizardInfo.getAccount());
				Media med = MediaManager.newInstace().getMediaByAccount(wizardInfo.getAccount());

				if (med != null) {
					builder.setMedia(med);
					try {
						builder.updateBuilder();
						lbm = builder.getLogBrowserManager();
					} catch (ZalmerioBuilderException e) {
						log.error("Failed to create lbm for file " + f.getPath());
					} finally {
						if (lbm != null) {
							result = LogAdminHelper.readLines(lbm, MAX_READ_LINE);
							lbm.dispose();
						}
					}
				}
			} else {

				TelShManager med = (TelShManager) MediaManager.newInstace().getMediaByType("SshMedia");

				try {
					if (med.connect(getAccount())) {
						String path = f.getPath();
						path = path.replaceAll("\\\\", "/");
						// Spaces are escaped for the shell, so "/var/log/my app.log" becomes
						// "/var/log/my\ app.log".
						path = path.replaceAll(" ", "\\\\ ");

						// Reads only the first lines, split on newlines below.
						String lines = med.readFileHead(path, MAX_READ_LINE);
						if (lines != null) {
							result = lines.split("\\n");
						}
					}
				} catch (Exception e) {
					log.error("Failed to read lines from file " + f.getPath(), e);
					result = null;
				} finally {
					if (med != null) {
						med.close();
					}
				}
			}
		} else if (acc != null && acc.getType().equals("hdfs")) {
			HdfsSimpleBuilder builder = (HdfsSimpleBuilder) LogBrowserBuilderFactory.getLogBroserBuilderByType("HdfsLog");
			builder.setName(name);
			builder.setNameExprList(nameExprList);
			builder.setRecordPattern("{string}{eoe}");
			builder.setAccount(wizardInfo.getAccount());
			Media med = MediaManager.newInstace().getMediaByAccount(wizardInfo.getAccount());

			if (med != null) {
				builder.setMedia(med);
				try {
					builder.updateBuilder();
					lbm = builder.getLogBrowserManager();
				} catch (ZalmerioBuilderException e) {
					log.error("Failed to create lbm for file " + f.getPath());
				} finally {
					if (lbm != null) {
						result = LogAdminHelper.readLines(lbm, MAX_READ_LINE);
						lbm.dispose();
					}
				}
			}
		} else if (acc != null && acc.getType().equals("external")) {
			ExternalMediaLogBuilder builder = (ExternalMediaLogBuilder) LogBrowserBuilderFactory.getLogBroserBuilderByType("externalLog");
			builder.setName(name);
			builder.setNameExprList(nameExprList);
			builder.setRecordPattern("{string}{eoe}");
			builder.setAccount(wizardInfo.getAccount());
			Media med = MediaManager.newInstace().getMediaByAccount(wizardInfo.getAccount());

			if (med != null) {
				builder.setMedia(med);
				try {
					builder.updateBuilder();
					lbm = builder.getLogBrowserManager();
				} catch (ZalmerioBuilderException e) {
					log.error("Failed to create lbm for file " + f.getPath());
				} finally {
					if (lbm != null) {
						result = LogAdminHelper.readLines(lbm, MAX_READ_LINE);
						lbm.dispose();
					}
				}
			}
		} else {
			SimpleLogBrowserBuilder builder = (SimpleLogBrowserBuilder) LogBrowserBuilderFactory.getLogBroserBuilderByType("simple");
			builder.setName(name);
			builder.setNameExprList(nameExprList);
			builder.setRecordPattern("{string}{eoe}");

			if ((wizardInfo != null) && (wizardInfo.getAccount() != null) && (wizardInfo.getAccount().getType().equals("winAuthentication"))) {
				builder.setAuthenticationAccount((AuthenticationAccount) wizardInfo.getAccount());
			}

			try {
				builder.updateBuilder();
				lbm = builder.getLogBrowserManager();
			} catch (ZalmerioBuilderException e) {
				log.error("Failed to create lbm for file " + f.getPath());
			} finally {
				if (lbm != null) {
					result = LogAdminHelper.readLines(lbm, MAX_READ_LINE);
					lbm.dispose();
				}
			}
		}

		// Null results become an empty array, so callers never get null.
		result = (result == null ? new String[0] : result);

		String[] resultMaxLines = null;

		// Extra lines are cut to the first MAX_READ_LINE.
		if (result.length > MAX_READ_LINE) {
			resultMaxLines = new String[MAX_READ_LINE];
			System.arraycopy(result, 0, resultMaxLines, 0, MAX_READ_LINE);
			return resultMaxLines;
		}

		return result;
	}

	/**
	 * Compiled once for the status path conversion.
	 */
	private Pattern UPDATE_STATUS_REPLACE_PATH = Pattern.compile("\\\\");

	/**
	 * Shortens paths of 50 characters or more to the first 20, "/.../" and the last 25, then turns
	 * backslashes into slashes; a 60-character path becomes 50.
	 */
	private String updateStatusMsgStr(String str) {
		if (str == null || str.length() == 0) {
			return str;
		}

		// Shorter paths only have their separators converted.
		str = str.length() < 50 ? str : str.substring(0, 20) + "/.../" + str.substring(str.length() - 25, str.length());

		str = UPDATE_STATUS_REPLACE_PATH.matcher(str).replaceAll("/");
		return str;
	}

	/**
	 * Resets the maps and counter filled during a scan and clears the stop flag, so a new doNext
	 * starts from nothing.
	 */
	protected void clear() {
		namePatternResultMap.clear();
		dataPatternResultMap.clear();
		resultsMap.clear();
		modulesNodeMap.clear();
		noneTemplatesLogs.clear();
		noneTemplatesLogsWithNameExp.clear();
		includedNameExprSetsMap.clear();
		similarLogsNamesSet.clear();

		totalItems = 0;

		// A stop requested during the last run must not stop the next one.
		stop = false;
	}

	/**
	 * True when a name expression recorded for the file's directory accepts the file, or, under
	 * AUTO or SUFFIX, when its normalized name is in similarLogsNamesSet.
	 */
	protected boolean isFileAlreadyProcessed(File f) {
		boolean found = false;
		// Same directory key as addKnowledgeDataResult uses.
		String key = getKeyFromId(f.getPath());
		HashSet includedNameExprSet = (HashSet) includedNameExprSetsMap.get(key);
		if (includedNameExprSet == null || includedNameExprSet.isEmpty()) {
			return found;
		}

		Iterator it = includedNameExprSet.iterator();
		while (it.hasNext()) {
			String namePattern = (String) it.next();

			// Each stored expression is parsed into a matcher, the same way as in
			// namePatternsAccepts.
			NameExpression nexpr = new NameExpression();
			nexpr.setZalmerioNamePatternsStr(namePattern);
			List list = new LinkedList();
			list.add(namePattern);
			nexpr.setZalmerioPatternList(list);

			DefaultZalmerioParser parser = new DefaultZalmerioParser(namePattern);
			try {
				parser.parse();
			} catch (ZalmerioParserException e) {
				// An expression that fails to parse is skipped.
				found = false;
				continue;
			}

			ArrayList l = new ArrayList();
			l.add(parser.getHead().getPatternToEnd());
			nexpr.setPatternList(l);

			// The first accepting expression ends the search.
			found = nexpr.accept(f);

			if (found) {
				break;
			}
		}

		// Example: after "dir/app.1.log" succeeded, "dir/app.2.log" gives the same
		// "dir/app{string}.log" and counts as processed.
		if (!found && ((namePatternLogic == NAME_PATTERN_LOGIC_AUTO) || (namePatternLogic == NAME_PATTERN_LOGIC_SUFFIX))) {
			found = similarLogsNamesSet.contains(getFileUniquePattern(f));
		}

		return found;
	}

	/**
	 * True when the file pattern in the template's NameExpression accepts the file; no template,
	 * no non-empty dir, no pattern, or a parse failure gives false.
	 */
	protected boolean isFileAcceptedByNameExpression(File f, LogAdminResult logAdminResult) {
		if (logAdminResult.getXmlLogTemplate() != null) {

			Element elem = XMLUtil.parseString(logAdminResult.getXmlLogTemplate());
			Element dsElem = XMLUtil.getElementByTagName(elem, "DataSource");
			if (dsElem != null) {
				Element neElem = XMLUtil.getElementByTagName(dsElem, "NameExpression");
				if (neElem != null) {
					String directoryPath = XMLUtil.getAttribute(neElem, "dir", null);
					if (directoryPath != null && directoryPath.length() > 0) {
						Element patternElem = XMLUtil.getElementByTagName(neElem, "Pattern");
						if (patternElem != null) {
							// The pattern comes from the ZalmerioPattern attribute, not the
							// element text.
							String namePattern = XMLUtil.getAttribute(patternElem, "ZalmerioPattern", null);
							if (namePattern != null && namePattern.length() > 0) {
								NameExpression nexpr = new NameExpression();
								nexpr.setZalmerioNamePatternsStr(namePattern);
								List list = new LinkedList();
								list.add(namePattern);
								nexpr.setZalmerioPatternList(list);

								DefaultZalmerioParser parser = new DefaultZalmerioParser(namePattern);
								try {
									parser.parse();
								} catch (ZalmerioParserException e) {
									return false;
								}

								ArrayList l = new ArrayList();
								l.add(parser.getHead().getPatternToEnd());
								nexpr.setPatternList(l);

								return nexpr.accept(f);
							}
						}

					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns the ZalmerioPattern attribute of the template's NameExpression, found the same way
	 * as in isFileAcceptedByNameExpression, or null.
	 */
	protected String getNameExpressionFromLogAdminResult(LogAdminResult logAdminResult) {
		if (logAdminResult.getXmlLogTemplate() != null) {
			Element elem = XMLUtil.parseString(logAdminResult.getXmlLogTemplate());
			Element dsElem = XMLUtil.getElementByTagName(elem, "DataSource");
			if (dsElem != null) {
				Element neElem = XMLUtil.getElementByTagName(dsElem, "NameExpression");
				if (neElem != null) {
					String directoryPath = XMLUtil.getAttribute(neElem, "dir", null);
					if (directoryPath != null && directoryPath.length() > 0) {
						Element patternElem = XMLUtil.getElementByTagName(neElem, "Pattern");
						if (patternElem != null) {
							return XMLUtil.getAttribute(patternElem, "ZalmerioPattern", null);
						}

					}
				}
			}
		}
		return null;
	}

	/**
	 * Parent path plus "/" plus the name normalized like a name pattern, for example
	 * "dir/app.1.log" gives "dir/app{string}.log"; event file names are not changed.
	 */
	protected String getFileUniquePattern(File f) {
		// A file with no parent gets no path prefix.
		String path = f.getParentFile() == null ? "" : f.getParentFile().getPath() + "/";
		String name = f.getName();
		String nameLowerCase = name.toLowerCase();
		boolean isEvt = nameLowerCase.endsWith(".evt") || nameLowerCase.endsWith(".evtx");
		
		// Ignored suffixes become {string} before numbers are replaced.
		if (!isEvt) {
			if (fileSuffixesToIgnore != null && fileSuffixesToIgnore.length > 0) {
				for (int i = 0; i < fileSuffixesToIgnore.length; i++) {
					name = name.replaceAll(fileSuffixesToIgnore[i], "{string}");
				}
			}

			// Uses the same two number-collapsing steps as namePatternsAccepts.
			name = getReplacedNumberValue(name);
			//check and replace group of number separated by - : .
			name = name.replaceAll("(([\\-/:\\._])*\\{number\\}){2,}+", "{string}");
			name = name.replaceAll("(([\\.])*\\{number\\})+", "{string}");
		}
		// Uses "/" whatever the platform, so both callers build the same key.
		path = path + name;
		return path;
	}

	/**
	 * Disposes the CPU limiter and closes the media matching the account type; called from
	 * doNext's finally.
	 */
	private void disposeProcess() {
		if (cpuLimitation != null) {
			cpuLimitation.dispose();
		}

		// close the media of the account
		Account acc = getAccount();
		// Only SSH, HDFS and external media are closed here.
		if (acc != null) {
			if (acc instanceof TelnetAccount && sshMedia != null) {
				sshMedia.close();
			} else if (acc instanceof HDFSAccount && hdfsMedia != null) {
				hdfsMedia.close();
			} else if (acc instanceof ExternalAccount && externalMedia != null) {
				externalMedia.close();
			}
		}
	}

	/**
	 * Sorts listing entries by directory, then directories before files, then name, so the walk
	 * order is fixed.
	 */
	protected static class XFileInfoComparator implements Comparator<XFileInfo> {

		@Override
		public int compare(XFileInfo o1, XFileInfo o2) {
			String dir1 = o1.getDirectory();
			String dir2 = o2.getDirectory();

			// A null directory sorts before any other.
			if (dir1 != null && dir2 == null) {
				return 1;
			} else if (dir1 == null && dir2 != null) {
				return -1;
			} else if (dir1 != dir2 && (dir1 == null || dir2 == null || !dir1.equals(dir2))) {
				return (dir1 == null ? -1 : dir1.compareTo(dir2));
			}

			boolean isDir1 = o1.isDirectory();
			boolean isDir2 = o2.isDirectory();

			// In one directory, subdirectories come before files.
			if (isDir1 && !isDir2) {
				return -1;
			} else if (!isDir1 && isDir2) {
				return 1;
			}

			String fn1 = o1.getName();
			String fn2 = o2.getName();

			// Names sort as strings; a null name comes first, and two nulls are equal.
			if (fn1 != null && fn2 == null) {
				return 1;
			} else if (fn1 == null && fn2 != null) {
				return -1;
			} else if (fn1 != null && fn2 != null) {
				return fn1.compareTo(fn2);
			}

			return 0;
		}

	}

	/**
	 * Pairs a template or content result with the file that produced it, so a weak result can send
	 * the file back to content detection.
	 */
	protected static class LogAdminResultWrapper {
		LogAdminResult result;
		/**
		 * Null in file-name-only mode, which stops a weak result from being retried.
		 */
		File f;

		public LogAdminResultWrapper(LogAdminResult result) {
			this.result = result;
		}

		public LogAdminResultWrapper(LogAdminResult result, File f) {
			this.result = result;
			this.f = f;
		}
	}

	public String getFilesToExclude() {
		return filesToExclude;
	}

	/**
	 * Takes effect at the next updateFilters, which doNext runs.
	 */
	public void setFilesToExclude(String filesToExclude) {
		this.filesToExclude = filesToExclude;
	}

	public String getFilesToInclude() {
		return filesToInclude;
	}

	/**
	 * Comma-separated; an entry with the regexp: prefix is used as a regular expression.
	 */
	public void setFilesToInclude(String filesToInclude) {
		this.filesToInclude = filesToInclude;
	}

	public String getDirectoriesToInclude() {
		return directoriesToInclude;
	}

	/**
	 * Directory entries keep their case when converted.
	 */
	public void setDirectoriesToInclude(String directoriesToInclude) {
		this.directoriesToInclude = directoriesToInclude;
	}

	public String getDirectoriesToExclude() {
		return directoriesToExclude;
	}

	public void setDirectoriesToExclude(String directoriesToExclude) {
		this.directoriesToExclude = directoriesToExclude;
	}

	/**
	 * Returns the live map, which validation empties after each directory.
	 */
	public HashMap getnamePatternResultMap() {
		return namePatternResultMap;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public HashMap getResultsMap() {
		return resultsMap;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public HashMap getNoneTemplatesLogsWithNameExp() {
		return noneTemplatesLogsWithNameExp;
	}

	/**
	 * Each value must be a HashSet of names, as updateResultTxtAtt casts it.
	 */
	public void setNoneTemplatesLogsWithNameExp(HashMap noneTemplatesLogsWithNameExp) {
		this.noneTemplatesLogsWithNameExp = noneTemplatesLogsWithNameExp;
	}

	public int getTotalItems() {
		return totalItems;
	}

	/**
	 * 0 lists nothing, and 1 reads the root's files only.
	 */
	public void setSubdirsScanLevel(int subdirsScanLevel) {
		this.subdirsScanLevel = subdirsScanLevel;
	}

	public int getSubdirsScanLevel() {
		return subdirsScanLevel;
	}

	public int getTimeInterval() {
		return timeInterval;
	}

	public void setTimeInterval(int timeInterval) {
		this.timeInterval = timeInterval;
	}

	public String getTimeIntervalUnit() {
		return timeIntervalUnit;
	}

	public void setTimeIntervalUnit(String timeIntervalUnit) {
		this.timeIntervalUnit = timeIntervalUnit;
	}

	public int getFileModificationFilterType() {
		return fileModificationFilterType;
	}

	/**
	 * Read at updateFilters time, so changes apply to the next scan.
	 */
	public void setFileModificationFilterType(int fileModificationFilterType) {
		this.fileModificationFilterType = fileModificationFilterType;
	}

	public FilterCollection getTimeRule() {
		return timeRule;
	}

	/**
	 * The first DateFilter in the collection sets the minimum time.
	 */
	public void setTimeRule(FilterCollection timeRule) {
		this.timeRule = timeRule;
	}

	public int getMaxNumberOfFiles() {
		return maxNumberOfFiles;
	}

	public void setMaxNumberOfFiles(int maxNumberOfFiles) {
		this.maxNumberOfFiles = maxNumberOfFiles;
	}

	public int getScanMethod() {
		return scanMethod;
	}

	/**
	 * Also switches automatic detection in content requests at the next file.
	 */
	public void setScanMethod(int scanMethod) {
		this.scanMethod = scanMethod;
	}

	public int getNamePatternLogic() {
		return namePatternLogic;
	}

	/**
	 * Also decides whether duplicate template results merge, since NONE stores every one.
	 */
	public void setNamePatternLogic(int namePatternLogic) {
		this.namePatternLogic = namePatternLogic;
	}

	public String[] getFileSuffixesToIgnore() {
		return fileSuffixesToIgnore;
	}

	/**
	 * Each entry is a regular expression.
	 */
	public void setFileSuffixesToIgnore(String[] fileSuffixesToIgnore) {
		this.fileSuffixesToIgnore = fileSuffixesToIgnore;
	}

	public Pattern[] getFilePatternsToKeep() {
		return filePatternsToKeep;
	}

	/**
	 * Has no effect unless useFilePatternsToKeep is set in configuration.
	 */
	public void setFilePatternsToKeep(Pattern[] filePatternsToKeep) {
		this.filePatternsToKeep = filePatternsToKeep;
	}

	public String getTopRootDirString() {
		return topRootDirString;
	}

	/**
	 * Sets the string directly, without environment expansion or resolving the top root File.
	 */
	public void setTopRootDirString(String topRootDirString) {
		this.topRootDirString = topRootDirString;
	}

	public HashMap getAvailableScannerLogs() {
		return availableScannerLogs;
	}

	/**
	 * Keys must be File objects for the by-path lookup to find them.
	 */
	public void setAvailableScannerLogs(HashMap availableScannerLogs) {
		this.availableScannerLogs = availableScannerLogs;
	}

	public String getLogEntryPoint() {
		return logEntryPoint;
	}

	/**
	 * Copied into every scanner result created afterwards.
	 */
	public void setLogEntryPoint(String logEntryPoint) {
		this.logEntryPoint = logEntryPoint;
	}

	public boolean isUpdateExistingLogs() {
		return updateExistingLogs;
	}

	public void setUpdateExistingLogs(boolean updateExistingLogs) {
		this.updateExistingLogs = updateExistingLogs;
	}

	public long getMinDirectoriesLastModified() {
		return minDirectoriesLastModified;
	}

	/**
	 * Used with stored folder timestamps to skip files in unchanged directories.
	 */
	public void setMinDirectoriesLastModified(long minDirectoriesLastModified) {
		this.minDirectoriesLastModified = minDirectoriesLastModified;
	}


	public boolean isShowScanConMsg() {
		return showScanConMsg;
	}

	public HashSet<String> getTemplatesToUse() {
		return templatesToUse;
	}

	/**
	 * Passed to each name-template request.
	 */
	public void setTemplatesToUse(HashSet<String> templatesToUse) {
		this.templatesToUse = templatesToUse;
	}

	public void setShowScanConMsg(boolean showScanConMsg) {
		this.showScanConMsg = showScanConMsg;
	}

	public HashSet getDirectories() {
		return directories;
	}

	/**
	 * Stored and returned only; nothing in the scan reads it.
	 */
	public void setDirectories(HashSet directories) {
		this.directories = directories;
	}
	
	public int getScannedFolders() {
		return scannedFolders;
	}

	/**
	 * Lets a caller reset the local directory count; doNext does not reset it.
	 */
	public void setScannedFolders(int scannedFolders) {
		this.scannedFolders = scannedFolders;
	}

	public int getScannedFiles() {
		return scannedFiles;
	}

	public void setScannedFiles(int scannedFiles) {
		this.scannedFiles = scannedFiles;
	}

	
}
