/*
 * Reads the log files matched by one or more name expressions as one ordered stream, file after
 * file. setConfiguration builds one location per NameExpression plus filter, factory, encoding,
 * header and account settings; update() then connects each root directory, directly or through an
 * authentication media, and populates the file list. getFileList0 scans, wraps, deduplicates,
 * sorts and trims the files, and MultiFilesPopulateFileList turns them into DataSourceWrapper
 * entries in a LinearMultiDataSourceManager, reusing readers for files already known. Reading
 * walks the manager's current FileDataSource, stepping to the neighbouring file at either end.
 * Slow scans move repopulation to a background thread whose manager is swapped in later.
 */
package zalmerio.eye.data.log.files;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogsManager;
import zalmerio.eye.common.DataStatus;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.FileDateComparator;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FileSourceFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.inputs.io.LinearFileReader;
import zalmerio.eye.data.inputs.io.line.LinearLineReaderConfig;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogDataSourceHeader;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceFactory;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.DataSourceWrapper;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.data.source.SimpleDataSourceFactory;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.util.DirPaternFilter;
import zalmerio.eye.data.util.FileExtend;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.LogFileFilter;
import zalmerio.eye.data.util.MultiPatternsParser;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.data.util.ZalmeRioFileWrapper;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.media.auth.AuthenticationMedia;
import zalmerio.eye.media.auth.win.WinAuthenticationMedia;
import zalmerio.eye.security.ResourcesSecurityManager;
import zalmerio.eye.system.health.SystemHealthHelper;
import zalmerio.eye.system.health.repository.SystemHealthRepositoryHostInfo;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.io.ZalmeRioFileSystemFactory;
import zalmerio.eye.util.logcache.LogDataSourceInfoCache;
import zalmerio.eye.util.logcache.LogFilesSourceInfoCache;
import zalmerio.eye.util.logcache.LogManagerInfoCache;
import zalmerio.tools.ZalmerioSystemInfo;

public class MultiFilesDataSource extends LogDataSource implements Comparator, Cloneable {
 	
	private static final long serialVersionUID = -3951380212766796784L;
	public static final String ENCODE_ATT = "encode";
	public static final String UPDATE_LINES_ATT = "updateLines";
	public static final String UPDATE_ON_INIT_ATT = "doUpdateOnInit";
	public static final String DYNAMIC_FILES_ATT = "dynamicFiles";
	public static final String FILE_TYPE_ATT = "fileType";
	public static final String SORT_BY_LAST_UPDATE_ATT = "sortByLastUpdate";
	public static final String FILE_BEHAVIOR_ATT = "fileBehaviorStatus";
	public static final String USE_NATIVE_FILE_SYSTEM_ATT = "useNativeFileSystem";
	/**
	 * Read once when the class loads and shared by all instances; connect() tries an
	 * authentication media at most this many times per location, sleeping 10 ms after each failed
	 * try, so the default of 10 waits about 100 ms before giving up.
	 */
	public static final int MAX_CONNECTION_TRIES =  Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dataSource.inputs.io.MultiFilesDataSource.maxConnectionTries",10);
	/**
	 * Zero off Windows. When positive, getFileList0 keeps zero-length files during the scan,
	 * refreshes the attributes of this many files at the end of the sorted list, and then drops
	 * files whose length is still 0; when zero, empty files are skipped as soon as they are seen.
	 */
	public final int FORCE_LAST_FILE_UPDATE = ZalmerioSystemInfo.isWindows() ? Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dataSource.inputs.io.MultiFilesDataSource.forceLastFileUpdate",1) : 0;
	/**
	 * Comma-separated log types, or "*" for all, whose online requests set fullResetFiles; it is
	 * not final because setConfiguration trims it in place. Null off Windows, which leaves the
	 * check out.
	 */
	public String FORCE_FULL_RESET_BY_TYPES = ZalmerioSystemInfo.isWindows() ? Configuration.getInstance().getPropertiesManager().getProperty("dataSource.inputs.io.MultiFilesDataSource.forceWindowsTryUpdateByLogTypes",null) : null;
	/**
	 * Together with useNativeFileSystem, makes the refresh of the last files call
	 * tryToUpdateAttributes instead of resetAttributes on Windows; false elsewhere.
	 */
	public final boolean FORCE_FULL_RESET_ON_NATIVE = ZalmerioSystemInfo.isWindows() ? Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dataSource.inputs.io.MultiFilesDataSource.forceWindowsTryUpdateOnNative",true) : false;
	/**
	 * Milliseconds. The first file-list scan is timed, and when it takes longer than this the
	 * later repopulations run on a background thread; a negative value keeps them in the
	 * foreground.
	 */
	public final int GET_FILE_LIST_INTERVAL_THRESHOLD =  Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dataSource.inputs.io.MultiFilesDataSource.getFileListIntervalThreshold",500);
	/**
	 * Upper bound in milliseconds since the last finished scan; beyond it populateFileList starts
	 * a background scan and waits for it instead of serving older results.
	 */
	public final int FORCE_UPDATE_INTERVAL =  Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dataSource.inputs.io.MultiFilesDataSource.forceUpdateInterval",60*1000);
	/**
	 * Lower bound in milliseconds since the last finished scan; below it populateFileList only
	 * applies results already gathered and starts no new scan.
	 */
	public final int UPDATE_INTERVAL =  Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dataSource.inputs.io.MultiFilesDataSource.updateInterval",5*1000);
	public final boolean USE_INNER_ACCOUNT = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dataSource.inputs.io.MultiFilesDataSource.useInnerAccount",true);
	public final boolean USE_FILE_FILTER_CONFIGURATION_FLAG = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dataSource.inputs.io.MultiFilesDataSource.useFileFilterConfigurationFlag",false);
	/**
	 * Maximum file age fed into a DateFilter for requests that are not internal; -1 turns this
	 * default filter off.
	 */
	public final long FILE_FILTER_CONFIGURATION_DEFAULT_MAX_FILE_AGE = 
		Configuration.getInstance().getPropertiesManager().getPropertyAsLong("dataSource.inputs.io.MultiFilesDataSource.fileFilterConfigurationDefaultMaxFileAge",-1);
	/**
	 * Used by createDataSource whenever no DataSourceFactory was configured.
	 */
	protected static DataSourceFactory defaultDataSourceFactory = new SimpleDataSourceFactory("LogFileDataSource");
	/**
	 * Orders the scanned files in getFileList0; the first name expression is set as primary and
	 * every expression is also added, so files from any location can be compared.
	 */
	protected FileDateComparator dateCompare = new FileDateComparator();
	/**
	 * Holds one wrapper per listed file, keyed by file name, with the current position marking the
	 * file being read; updateManager replaces the whole object after each population.
	 */
	protected LinearMultiDataSourceManager manager;
	/**
	 * One MultiFileLocationInfo per name expression, each holding the expression, its root
	 * directory and its LogFileFilter.
	 */
	protected ArrayList locationsInfoList = new ArrayList();
	protected boolean isAllLocationsOffline = false;
	private boolean skipUpdate = false;
	/**
	 * Files of dynamic type 4, filled only by a listing made while the list is empty and then
	 * served again in place of rescanning such locations.
	 */
	protected ArrayList offlineFilesList = new ArrayList();
	protected String encoding;
	protected LinearLineReaderConfig lineReaderConfig = null;
	protected DataSourceFactory dataSourceFactory;
	protected boolean updateLines = true;
	/**
	 * Sum of the sizes of all listed files; -1 until the first population sets it through
	 * updateLength.
	 */
	protected long length = -1;
	protected FileDSHeaderBuilder headerBuilder;
	protected boolean dynamicFile = true;
	protected String fileType = null;
	protected boolean sortByLastUpdate = true;
	protected AuthenticationAccount authAcc = null;
	/**
	 * Static and shared by every instance, keyed by absolute directory path, so a media connected
	 * by one data source is reused by another that points at the same path while it stays
	 * connected.
	 */
	protected static Map<String, AuthenticationMedia> pathToAuthMedias = new ConcurrentHashMap<String, AuthenticationMedia>();
	protected boolean connected = false;
	/**
	 * Counter of the current connect attempt, reset for each media before its retry loop.
	 */
	protected int connectionTries = 0;
	/**
	 * False when the Account element had no id; getConfiguration then strips the id and
	 * getLogInfoCache reports the source as unsupported.
	 */
	protected boolean useAccountId = true;
	protected MultiFilesPopulateFileList multiFilesPopulateFileList;
	/**
	 * Set by each finished run of MultiFilesPopulateFileList; populateFileList measures the time
	 * since it against UPDATE_INTERVAL and FORCE_UPDATE_INTERVAL.
	 */
	protected long lastPopulateFileListTimestamp = System.currentTimeMillis();
	/**
	 * Becomes true after the first timed scan decides doPopulateFileListInBackground; until then
	 * every population runs in the foreground.
	 */
	protected boolean verifiedAllowPopulateFileListInBackground = false;
	protected boolean doPopulateFileListInBackground = false;
	protected boolean allowPopulateFileListInBackground = true;
	protected Thread populateFileListThread;
	/**
	 * Guards creation, start and interruption of populateFileListThread.
	 */
	protected Object populateFileListLock = new Object();
	protected FileFilterConfiguration fileFilterConfiguration = null;
	protected boolean useFileFilterConfiguration = true;
	protected boolean wasDisposed = false;
	protected int fileBehavior = 0;
	protected boolean forceMetaDataCheck = false;
	/**
	 * Set only through their setters; populateFileList resets both to -1 because they describe the
	 * previous file list.
	 */
	protected int lastPosOfSumLength = -1;
	protected long sumLengthAtPosition = -1;
	protected Comparator dataRefComparator = null;
	protected boolean ignoreConnectionStatus = false;
	/**
	 * Set by getFileList0 when a scan returns no files and no verified directory was missing;
	 * dsEmpty reports it.
	 */
	protected boolean allLocationsEmpty = false;
	/**
	 * Enables the host check that connect makes on Windows before it touches a location.
	 */
	public boolean hostVerification = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("systemHealth.hostVerification", false);  
	protected boolean isInternal = false;
	protected boolean useNativeFileSystem = false;
	protected boolean fullResetFiles = false;
	protected boolean isMediaSuppliedFiles;
	protected NameExpression suppliedNameExp;
	/**
	 * Passed as is to every FileDataSource created; null leaves the choice to the reader.
	 */
	protected Boolean forceLineChars = null;
	protected AuthenticationMedia authMedia = null;
	public static final String NO_COMMON_DIR = "noCommonDir";
	/**
	 * Path shared by the root directories of all locations, built by updateCommonDir, or
	 * NO_COMMON_DIR once two roots have no prefix relation; used as the prefix directory of
	 * wrapped files.
	 */
	protected String commonDirPreffix = null;
	
	/**
	 * Starts with an empty manager and populator so that reading and disposal work before the
	 * first update.
	 */
	public MultiFilesDataSource() {
		super();
		locationsInfoList = new ArrayList();
		manager = new LinearMultiDataSourceManager();
		multiFilesPopulateFileList = new MultiFilesPopulateFileList();
		commonDirPreffix = null;
	}
   public String getID() {
        return "MultiFileDataSource";
    }
	public String getName() {
		return "Multi File Data Source";
	}
   
   /**
    * Key used in the log-cache key built by updateLogDataSourceInfoKey.
    */
   protected String getInstanceKey() {
   	return "LogMultiFileDataSource";
   }
   protected String getInstanceName() {
   	return getInstanceKey();
   }
   
   
	/**
	 * Reads the XML settings in a fixed order: filter configuration and default age, locations,
	 * factory, encoding, line reader, header builder, flags, an optional first update, and finally
	 * the account and the full-reset decision. Failures in the line reader, header builder or file
	 * behavior are logged or defaulted rather than thrown.
	 */
	public void setConfiguration(Element elem, LbmRequest lbmRequest) {
		super.setConfiguration(elem, lbmRequest);
		Element fileFilterConfigurationElem = XMLUtil.getFirstElementByTagName(elem, "FileFilterConfiguration");
		
		// For a reuse request the filter configuration is swapped for a cached instance and the
		// locations get no filter of their own.
		boolean reuse = (lbmRequest != null ? lbmRequest.isReuse() : false);
		boolean updateMaxFileAge = false;
		if(fileFilterConfigurationElem != null)
		{
			fileFilterConfiguration = new FileFilterConfiguration();
			fileFilterConfiguration.setConfiguration(fileFilterConfigurationElem);
			if(reuse)
			{
				// Looks the configuration up by its cache string in LogsManager and uses whatever
				// object comes back in place of the one just parsed.
				fileFilterConfiguration = (FileFilterConfiguration) LogsManager.getInstance().getLogCacheObject(fileFilterConfiguration.toCacheString(), fileFilterConfiguration);
			}
			
			if((lbmRequest == null || !lbmRequest.isInternal()) && FILE_FILTER_CONFIGURATION_DEFAULT_MAX_FILE_AGE!=-1)
			{
				updateMaxFileAge = true;
			}
			// The locations parsed below do not exist yet, so this call only reaches locations
			// added earlier; the loop below gives the new ones the filter through updateLofFilter.
			setFileFilterConfiguration(fileFilterConfiguration);
		}
		else if((lbmRequest == null || !lbmRequest.isInternal()) && FILE_FILTER_CONFIGURATION_DEFAULT_MAX_FILE_AGE!=-1)
		{
			updateMaxFileAge = true;
		}
		// With a default age configured, a DateFilter whose time gap is
		// FILE_FILTER_CONFIGURATION_DEFAULT_MAX_FILE_AGE is set on the filter configuration,
		// creating an empty configuration when the element had none.
		if(updateMaxFileAge)
		{
			boolean setFileFilterConfiguration = false;
			if(fileFilterConfiguration == null)
			{
				fileFilterConfiguration = new FileFilterConfiguration();
				setFileFilterConfiguration = true;
			}
			DateFilter df = new DateFilter();
			df.setTimeOpType(1);
			df.setTimeType(2);
			df.setTimeGap(FILE_FILTER_CONFIGURATION_DEFAULT_MAX_FILE_AGE);
			df.updateMinTime();
			fileFilterConfiguration.setDateFilter(df);
			// A configuration that already existed was handed to setFileFilterConfiguration above,
			// so only a freshly created one is passed on here.
			if(setFileFilterConfiguration)
			{
				setFileFilterConfiguration(fileFilterConfiguration);
			}
		}
		List nodeList = XMLUtil.getChildsElementsByTagName(elem, "NameExpression");
		if(nodeList==null)
			return;
		Element nexpElem = null;
		NameExpression nexpr = null;
		MultiFileLocationInfo locationInfo = null;
		// Each NameExpression element becomes a location in document order; the first also becomes
		// the primary expression of the date comparator.
		for(int i=0; i < nodeList.size(); i++)
		{
			nexpElem = (Element)(nodeList.get(i));
			nexpr = new NameExpression();
			nexpr.setConfiguration(nexpElem,lbmRequest);
			locationInfo = new MultiFileLocationInfo(nexpr);
			if(!reuse)
			{
				if(fileFilterConfiguration!=null)
				{
					locationInfo.updateLofFilter(fileFilterConfiguration);
				}
			}
			else
			{
				locationInfo.setLogfilt(null);
			
			}
			locationsInfoList.add(locationInfo);
			if(i == 0)
			{
				dateCompare.setNexp(nexpr);
			}
			dateCompare.addNexp(nexpr);
		}
		if(reuse)
			locationsInfoList.trimToSize();
		
		Element factoryElem = XMLUtil.getFirstElementByTagName(elem, "DataSourceFactory");
		if(factoryElem!=null)
		{
			// The factory is created by its classKey from the DATA_FACTORY group; when none is
			// found the error is logged and createDataSource keeps using the default factory.
			DataSourceFactory factory = (DataSourceFactory)Configuration.getInstance().getClassResourceManager().createObjectByKey("DATA_FACTORY",factoryElem.getAttribute("classKey"));
			if(factory!=null)
			{
				factory.setConfiguration(factoryElem);
				setDataSourceFactory(factory);
			}else
			{
				log.error("Can't find data factory for element "+factoryElem.toString());
			}
		}
		String str = elem.getAttribute(ENCODE_ATT);
		if(str!=null && str.trim().length() >0 )
		{
			setEncoding(str);
		}
		Element lineReaderElem = XMLUtil.getFirstElementByTagName(elem, "LineReader");
		if(lineReaderElem!=null)
		{
			try {
				lineReaderConfig = new LinearLineReaderConfig();
				lineReaderConfig.setConfiguration(lineReaderElem);
			} catch (Exception e) {
				log.error("Failed to init line linear configuration");
			}
		}
		Element headerBuilderElem = XMLUtil.getFirstElementByTagName(elem, "HeaderBuilder");
		if(headerBuilderElem!=null)
		{
			try {
				headerBuilder = (FileDSHeaderBuilder)Configurator.createInstance(headerBuilderElem);
				headerBuilder.setConfiguration(headerBuilderElem);
			} catch (Exception e) {
				log.error("Failed to init header builder");
			}
		}
		
		
		str = elem.getAttribute(UPDATE_LINES_ATT);
		if(str!=null && str.trim().length()>0)
		{
			// Only an attribute that is present and non-blank changes the flag: exactly "true"
			// turns it on, any other text turns it off.
			updateLines = str.equals("true");
		}
		setDoUpdateOnInit(XMLUtil.getAttribute(elem, UPDATE_ON_INIT_ATT, true));
		setDynamicFile(XMLUtil.getAttribute(elem, DYNAMIC_FILES_ATT, true));
		String _fileBehavior = XMLUtil.getAttribute(elem, FILE_BEHAVIOR_ATT, "0");
		// A non-numeric value falls back to 0; setFileBehavior also maps 1 to 0.
		try {
			setFileBehavior(Integer.parseInt(_fileBehavior));
		} catch(Exception e) {
			fileBehavior = 0;
		}
		setSortByLastUpdate(XMLUtil.getAttribute(elem, SORT_BY_LAST_UPDATE_ATT, true));
		// The attribute defaults to true when read, but an absent attribute then forces false, so
		// sorting by last update happens only when the document asks for it; otherwise the
		// comparator sorts by file-name attributes.
		if(!elem.hasAttribute(SORT_BY_LAST_UPDATE_ATT)) {
			setSortByLastUpdate(false);
		}
		setUseNativeFileSystem(XMLUtil.getAttribute(elem, USE_NATIVE_FILE_SYSTEM_ATT, false));
		dateCompare.setSortByFileNamesAttributes(!sortByLastUpdate );
		setFileType(XMLUtil.getAttribute(elem, FILE_TYPE_ATT, null));
		Element accountElem = XMLUtil.getFirstElementByTagName(elem, "Account");
		// Internal mode is taken from the request only when no Account element is given; internal
		// sources list directories without the ResourcesSecurityManager filter in getFilesList.
		if(accountElem  == null && lbmRequest!=null && lbmRequest.isInternal()) {
			setInternal(lbmRequest.isInternal());
		}
		try
		{
			// The first update runs before the Account element below is read, so this connection
			// uses the account the instance held before this call.
			if(isDoUpdateOnInit() && !isOverrideDoUpdateOnInit())
			{
				update();
			}
		}catch(Exception e)
		{
			log.error("Failed to update Data Source",e);
		}
		// The account is resolved first by id in the AddressBook; a missing id marks the account
		// as inline, and when no account was found and USE_INNER_ACCOUNT is on, the element itself
		// is instantiated and configured as the account.
		authAcc = null;
		Account acc = null;
		if(accountElem != null)
		{
			if(accountElem.hasAttribute("id"))
			{
				acc = AddressBook.getInstance().getAccountById(accountElem.getAttribute("id"));
				if(acc instanceof AuthenticationAccount)
				{
					authAcc = (AuthenticationAccount) acc;
				}
			}
			else{
				useAccountId = false;
			}
			if(authAcc==null && USE_INNER_ACCOUNT)
			{
				acc = (Account) Configurator.createInstance(accountElem);
				if(acc instanceof AuthenticationAccount)
				{
					authAcc = (AuthenticationAccount) acc;
				}
				if(authAcc != null)
				{
					authAcc.setConfiguration(accountElem);
				}
			}
		}
		// fullResetFiles is true on native file systems when FORCE_FULL_RESET_ON_NATIVE is set, or
		// for online requests whose log types appear in FORCE_FULL_RESET_BY_TYPES. Each type is
		// matched with a trailing comma: property "a,b" and request types "C,B" become "c,b,",
		// which contains "b,", so the flag is set.
		fullResetFiles = FORCE_FULL_RESET_ON_NATIVE && isUseNativeFileSystem();  
		if(!fullResetFiles && FORCE_FULL_RESET_BY_TYPES != null && FORCE_FULL_RESET_BY_TYPES.length() > 0 && lbmRequest.isUseOnlineDataSource())
		{
			FORCE_FULL_RESET_BY_TYPES = FORCE_FULL_RESET_BY_TYPES.trim();
			if(FORCE_FULL_RESET_BY_TYPES.equals("*")) {
				fullResetFiles = true;
			}  else {
				String logTypes = lbmRequest.getLogTypes();
				if(logTypes != null && logTypes.length() > 0) {
					if(!logTypes.endsWith(",")) {
						logTypes+=",";
					}
					logTypes = logTypes.toLowerCase();
					String[] types = FORCE_FULL_RESET_BY_TYPES.toLowerCase().split(",");
					if(types != null) {
						for(String type : types) {
							if(logTypes.indexOf(type+",") >= 0) {
								fullResetFiles = true;
								break;
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Writes each location's expression and, inside the same loop, the shared attributes and the
	 * factory, line reader, header, account and filter elements; these appear only when at least
	 * one location has an expression, and the child elements are appended once per such location.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		
		MultiFileLocationInfo locationInfo = null;
		NameExpression nexpr = null;
		for(int i=0; i < locationsInfoList.size(); i++)
		{
			locationInfo = (MultiFileLocationInfo)locationsInfoList.get(i);
			nexpr = locationInfo.getNexpr();
			if(nexpr!=null){
				elem.appendChild(nexpr.getConfiguration(doc));
				elem.setAttribute(UPDATE_ON_INIT_ATT,String.valueOf(isDoUpdateOnInit()));
				elem.setAttribute(DYNAMIC_FILES_ATT,String.valueOf(isDynamicFile()));
				elem.setAttribute(FILE_BEHAVIOR_ATT,String.valueOf(getFileBehavior()));
				elem.setAttribute(SORT_BY_LAST_UPDATE_ATT,String.valueOf(isSortByLastUpdate()));
				elem.setAttribute(USE_NATIVE_FILE_SYSTEM_ATT,String.valueOf(isUseNativeFileSystem()));
				
				
				if(dataSourceFactory!=null)
				{
					elem.appendChild(dataSourceFactory.getConfiguration(doc));
				}
				if(encoding != null)
					elem.setAttribute(ENCODE_ATT,encoding);
				// Only false is written, since reading the configuration back leaves the flag true
				// when the attribute is absent.
				if(!updateLines)
					elem.setAttribute(UPDATE_LINES_ATT,String.valueOf(updateLines));
				if(lineReaderConfig!=null){
        			Element lineReaderElem = lineReaderConfig.getConfiguration(doc);
        			if(lineReaderElem!=null)
        				elem.appendChild(lineReaderElem);
        		}
				if(headerBuilder!=null && headerBuilder.getBuilder()!=null)
				{
				  elem.appendChild(headerBuilder.getConfiguration(doc));
				}
				if(getFileType() != null)
				{
					elem.setAttribute(FILE_TYPE_ATT,getFileType());
				}
				if(authAcc!=null){
					Element authAccElem = authAcc.getConfiguration(doc);
					if(authAccElem!=null)
					{
						// An account defined inline loses its id, so reading the configuration
						// again builds the inline account instead of looking one up.
						if(!useAccountId)
							authAccElem.removeAttribute("id");
						elem.appendChild(authAccElem);
					}
				}	
				if(fileFilterConfiguration != null)
				{
					elem.appendChild(fileFilterConfiguration.getConfiguration(doc));
				}
			}
		}
		return elem;
	}
	
	/**
	 * Marks the instance disposed first so a connect loop in progress stops trying, then disposes
	 * every file reader, closes the media this instance connected and interrupts any background
	 * scan.
	 */
	public void dispose() {
		wasDisposed = true;
		if(manager!=null){
			for(int i=0; i < manager.getDataSourceCount();i++) {
				manager.getDataSourceWrapperAt(i).dispose();
			}
			manager.clear();
		}
		if(authMedia != null){
			try {
				authMedia.close();
			} catch (Exception e) {
				log.error("Failed to close authentication media",e);
			}
		}
		authMedia = null;
		try { 
			if(populateFileListThread != null){
				populateFileListThread.interrupt();
			}
		} catch(Exception e) {
		}
		populateFileListThread = null;
		multiFilesPopulateFileList = null;
	}
	/**
	 * Pushes the view mode to every existing reader; mode 7 also turns background population off,
	 * and in that mode the populator does not reuse readers before the current position.
	 */
	public void setDataViewMode(int dataViewMode)
	{
		super.setDataViewMode(dataViewMode);
		DataSourceWrapper wrapper = null;
		for(int i=0; i < manager.getDataSourceCount(); i++) { 
			wrapper = manager.getDataSourceWrapperAt(i);
			if(wrapper!=null)
			{
				wrapper.setDataViewMode(dataViewMode);
			}
		}
		if(dataViewMode == 7) {
			setAllowPopulateFileListInBackground(false);
		}
	}
	public void setTotalDataSource(int totalDataSource) {
		super.setTotalDataSource(totalDataSource);
		DataSourceWrapper wrapper = null;
		for(int i=0; i < manager.getDataSourceCount(); i++)
		{ 
			wrapper = manager.getDataSourceWrapperAt(i);
			wrapper.setTotalDataSource(totalDataSource);
		}
	}
	public LinearMultiDataSourceManager getDataSourceManager()
	{
		return manager;
	}
	public void setDataSourceFactory(DataSourceFactory factory)
	{
		this.dataSourceFactory = factory;
	}
	public DataSourceFactory getDataSourceFactory()
	{
		return dataSourceFactory;
	}
	
	/**
	 * Re-roots every location under f: root path "app/logs" under f "/data" becomes
	 * "/data/app/logs". A null f leaves the locations unchanged.
	 */
	public void setRootDirectory(File f)
	{
		if(f == null)
			return;	
		MultiFileLocationInfo locationInfo = null;
		for (int i = 0; i < locationsInfoList.size(); i++)
		{
			locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);
			NameExpression nexpr = locationInfo.getNexpr();
			File dir = new File(f, nexpr.getRootPath());
			nexpr.setDirectory(dir.getPath());
			locationInfo.setDir(dir);
			locationInfo.setNexpr(nexpr);
			locationsInfoList.set(i, locationInfo);
		}
	}
	/**
	 * Points every location's expression at the absolute form of dirPath and then takes the
	 * location directory from the expression's resulting root path.
	 */
	public void setDirectory(String dirPath){
			MultiFileLocationInfo locationInfo = null;
		for (int i = 0; i < locationsInfoList.size(); i++)
		{
			locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);
	 		File dir = new File(dirPath);
			locationInfo.getNexpr().setDirectory(dir.getAbsolutePath());
			locationInfo.setDir(new File(locationInfo.getNexpr().getRootPath()));
	 		locationsInfoList.set(i, locationInfo);
		}	
	}
	
	
	public void setFileFilter(LogFileFilter filter) {
		for (int i = 0; (locationsInfoList != null) && i < locationsInfoList.size(); i++) {
				MultiFileLocationInfo locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);
				locationInfo.setLogfilt(filter); 
				locationsInfoList.set(i, locationInfo);
		}
	}

	/**
	 * Every location gets the same expression, after which init rebuilds directories, filters and
	 * the comparator from it.
	 */
	public void setNameExpression(NameExpression nexp)	{
		for (int i = 0; (locationsInfoList != null) && i < locationsInfoList.size(); i++) {
			MultiFileLocationInfo locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);
			locationInfo.setNexpr(nexp);
			locationsInfoList.set(i, locationInfo);
		}
		init();
	}
	/**
	 * Returns the first location's expression, or a new empty one when there are no locations.
	 */
	public NameExpression getNameExpression(){
		if((locationsInfoList!=null) && (locationsInfoList.size()>0)){
			MultiFileLocationInfo locationInfo = (MultiFileLocationInfo) locationsInfoList.get(0);
			return locationInfo.getNexpr();
		}
		return new NameExpression();
	}
	
	public ArrayList getNameExpressionList(){
		ArrayList namesExprs=new ArrayList();
		if (locationsInfoList==null){
			return new ArrayList();
		}
		for (int i = 0; i < locationsInfoList.size(); i++) {
			MultiFileLocationInfo locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);
			namesExprs.add(locationInfo.getNexpr());
		}
		return namesExprs; 
	}
	
	/**
	 * Replaces the locations, the manager and the populator, so previously listed files and
	 * readers are dropped; a null list changes nothing. Each added expression also interrupts any
	 * running background scan and switches background population off.
	 */
	public void setNameExpressionList(ArrayList nexpList) {
		if(nexpList != null) {
			locationsInfoList= new  ArrayList();
			manager = new LinearMultiDataSourceManager();
			multiFilesPopulateFileList = new MultiFilesPopulateFileList();
			NameExpression nexpr = null;
			MultiFileLocationInfo locationInfo = null;
			LogFileFilter logFilter = null;
			for(int i=0;i<nexpList.size();i++) {
				nexpr=(NameExpression)nexpList.get(i);
				if(useFileFilterConfiguration)
				{
					logFilter = new LogFileFilter(nexpr,fileFilterConfiguration);
				}
				else
				{
					logFilter = new LogFileFilter(nexpr);
				}
				if(i==0) {
					dateCompare.setNexp(nexpr);
					dateCompare.setSortByFileNamesAttributes(!sortByLastUpdate);
				}
				dateCompare.addNexp(nexpr);
				locationInfo = new MultiFileLocationInfo(new File(nexpr.getRootPath()), nexpr,logFilter);
				locationsInfoList.add(locationInfo);
				synchronized (populateFileListLock) {
					if((populateFileListThread != null) && populateFileListThread.isAlive()){
						populateFileListThread.interrupt();
					}
					doPopulateFileListInBackground = false;
				}
			}
		} 
	}
	
	   
		public FileFilterConfiguration getFileFilterConfiguration() {
			return fileFilterConfiguration;
		}
		/**
		 * Rebuilds the LogFileFilter of every location present now; locations added later need the
		 * configuration separately. useFileFilterConfiguration decides whether the configuration
		 * goes into the filter.
		 */
		public void setFileFilterConfiguration(
				FileFilterConfiguration fileFilterConfiguration) {
			this.fileFilterConfiguration = fileFilterConfiguration;
			MultiFileLocationInfo locationInfo = null;
			for (int i = 0; i < locationsInfoList.size(); i++)
			{
				locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);
				if(useFileFilterConfiguration)
				{
					locationInfo.setLogfilt(new LogFileFilter(locationInfo.getNexpr(),fileFilterConfiguration));
				}
				else
				{
					locationInfo.setLogfilt(new LogFileFilter(locationInfo.getNexpr()));
				}
				locationsInfoList.set(i, locationInfo);
			}
		}
		
		
		public boolean useFileFilterConfiguration() {
			return useFileFilterConfiguration;
		}
		public void setUseFileFilterConfiguration(boolean useFileFilterConfiguration) {
			this.useFileFilterConfiguration = useFileFilterConfiguration;
		}
		
	
	/**
	 * Only the first FileSourceFilter in the collection is applied; it is set on every location's
	 * expression.
	 */
	public void filterDataSource(FilterCollection col)
	{
		if(col == null)
			return;
		List list = col.getByName("FileSourceFilter");
		if(list!=null && list.size() > 0)
		{
			setFileSourceFilter((FileSourceFilter)list.get(0));
		}
	}
	public void setFileSourceFilter(FileSourceFilter filter)
	{
		MultiFileLocationInfo locationInfo = null;
		for (int i = 0; i < locationsInfoList.size(); i++)
		{
			locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);
			NameExpression nexpr = locationInfo.getNexpr();
			nexpr.setFileFilter(filter);
			locationInfo.setNexpr(nexpr);
			locationsInfoList.set(i, locationInfo);
		}
	}
	public String getEncoding() {
		return encoding;
	}
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	
	public boolean isUpdateLines(){
		return updateLines;
	}
	/**
	 * Also pushes the flag to every reader already created; new readers take it in
	 * createDataSource.
	 */
	public void setUpdateLines(boolean updateLines)
	{	
		this.updateLines = updateLines;
		for(int i=0; i < manager.getDataSourceCount(); i++)
		{
			FileDataSource fds = (FileDataSource) manager.getDataSourceAt(i);
			if(fds!=null)
			{
				fds.setUpdateLines(updateLines);
			}
		}
	}
		
	/**
	 * Rebuilds each location's directory and filter from its expression and re-registers the
	 * expressions with the date comparator; does nothing with no locations.
	 */
	protected void init(){
		if((locationsInfoList==null)||(locationsInfoList.size()<=0))
			return;
		NameExpression nexpr = null;
		MultiFileLocationInfo locationInfo = null;
		for (int i = 0; i < locationsInfoList.size(); i++)
		{
			locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);
			nexpr = locationInfo.getNexpr();
			locationInfo.setDir(new File(nexpr.getRootPath()));
			if(useFileFilterConfiguration)
			{
				locationInfo.setLogfilt(new LogFileFilter(nexpr,fileFilterConfiguration));
			}
			else
			{
				locationInfo.setLogfilt(new LogFileFilter(nexpr));
			}
			if(i == 0)
			{
				dateCompare.setNexp(nexpr);
				dateCompare.setSortByFileNamesAttributes(!sortByLastUpdate);
			}
			dateCompare.addNexp(nexpr);
			locationsInfoList.set(i, locationInfo);
		
		}	
	}
	/**
	 * connect must come first, because getFileList0 returns nothing while connected is false
	 * unless ignoreConnectionStatus is set.
	 */
	public void update() throws Exception {
		connect();
		if(needToPopulateFileList())
			populateFileList();
	}
	
	/**
	 * Hook for subclasses; here every update repopulates.
	 */
	protected boolean needToPopulateFileList() {
		return true;
	}
	
	/**
	 * Resets the status and connection flag, then visits each location until disposed. connected
	 * becomes true once any location succeeds and no later failure clears it, and a missing
	 * directory is reported only while no earlier location has connected: with root A present and
	 * root B missing, the result is connected with no error status. No locations at all counts as
	 * connected.
	 */
	protected void connect() {
		clearStatus();
		connected = false;
		if(locationsInfoList == null || locationsInfoList.size() == 0)
		{
			connected = true;
			return;
		}
		MultiFileLocationInfo locationInfo = null;
		NameExpression expr = null;
		for (int i = 0; (i < locationsInfoList.size()) && !wasDisposed; i++) {
			locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);
			expr = locationInfo.getNexpr();
			// Environment variables in the root path are expanded; an empty result skips the
			// location.
			String path = ZalmerioUtil.replaceWithEnvVariables(expr.getRootPath());
			if((path == null) || (path.length() == 0)){
				continue;
			}
			File f = new File(path);
			// On Windows with host verification, a host the health repository marks as not
			// runnable stops the whole connect with status 2 and the host's error message.
			if(isHostVerification() && ZalmerioSystemInfo.isWindows()) {
				String host = ZalmerioUtil.getHostFromPath(f.getAbsolutePath(),false);
				if(host != null && host.length() > 0) {
					SystemHealthRepositoryHostInfo hostInfo = SystemHealthHelper.getHostInfo(host);
					if(hostInfo != null && !hostInfo.canBeRun()) {
						connected = false;
						setStatus(new DataStatus(2, hostInfo.getErrorMessage()));
						return;
					}
				}
			}
			boolean forceNetUse = false;
			if(authAcc != null){
				forceNetUse =  WinAuthenticationMedia.isForceNetUse(path); 
			}
					
			// The direct route applies only without an account and with an existing directory; any
			// account sends the location through an authentication media.
			if(!forceNetUse && ((authAcc == null && (f != null) && f.getAbsoluteFile().exists()))){
				connected = true;
			}else if(authAcc != null){

				boolean currentConnected = false; 
				AuthenticationMedia authMedia = null;
				if(authAcc != null){
					MediaManager mgr = MediaManager.newInstace();
					// A media cached for this path is reused when it is still connected and the
					// directory is visible; otherwise it is closed and a new media is requested
					// for the account.
					authMedia  = pathToAuthMedias.get(f.getAbsolutePath()) ;
					if((authMedia != null) && authMedia.isConnected()  && (f != null) && f.getAbsoluteFile().exists()){
						connected = true;
					}
					if(!connected)
					{
						if(authMedia != null){
							authMedia.close();
						}
						authMedia = (AuthenticationMedia)mgr.getMediaByAccount(authAcc);

						if(authMedia != null){
							authMedia.setPath(f.getAbsolutePath());
							connectionTries = 0;
							// A successful media is cached by path for other instances and kept in
							// the authMedia field so dispose can close it.
							while(!currentConnected && (connectionTries < MAX_CONNECTION_TRIES) ){
								connectionTries ++;
								if(!wasDisposed)
								{
									currentConnected = authMedia.connect(authAcc);
									if(currentConnected){
										pathToAuthMedias.put(f.getAbsolutePath(), authMedia); 
										this.authMedia = authMedia;
										connected = true;
									}
								}
								if(!currentConnected) {
									try{ 
										Thread.sleep(10);
									}catch(Exception e){}
								}
							} 
						}
					}
				}
			}else if(!connected){
				// Reached only without an account, for a directory that does not exist.
				setStatus(new DataStatus(2, "Directory " + f.getPath() + " does not exist"));
			}
		 
		}
	}
	/**
	 * Interrupts a live scan thread and prepares, without starting, a new thread on the current
	 * populator; callers start it.
	 */
	protected void initMultiFileListThread() {
		synchronized (populateFileListLock) {
			if((populateFileListThread != null) && populateFileListThread.isAlive()){
				populateFileListThread.interrupt();
			}
			populateFileListThread = null;
			if(multiFilesPopulateFileList != null) {
				populateFileListThread = new Thread(multiFilesPopulateFileList);
			}
		}
	}
	protected void clearPositionLength()
	{
		this.setLastPosOfSumLength(-1);
		this.setSumLengthAtPosition(-1);
	}
	/**
	 * The first call always runs in the foreground because the background decision is made during
	 * that scan. In background mode with no live thread, the age of the last finished scan picks
	 * the action: with the defaults of 5 s and 60 s, a scan 2 s old only applies finished results,
	 * one 20 s old applies them and starts a new thread without waiting, and one 90 s old starts a
	 * thread and joins it before applying. While a thread is alive nothing new starts.
	 */
	public void populateFileList() throws Exception {
		if(log.isDebugEnabled()) {
			log.debug("start populateFileList"); 
		}
		clearPositionLength();
		// Foreground path: a fresh populator runs on this thread and its manager is swapped in at
		// once.
		if(!verifiedAllowPopulateFileListInBackground || !doPopulateFileListInBackground ||!allowPopulateFileListInBackground) {
			initMultiFilePopulateFileList();
			multiFilesPopulateFileList.run();
			updateManager();
		}else { 
			if((populateFileListThread != null) && populateFileListThread.isAlive()){
				if(multiFilesPopulateFileList == null){
					initMultiFilePopulateFileList();
					multiFilesPopulateFileList.run();
					updateManager();
				}
			}else{
				long timeSinceLastPopulateFilesList = System.currentTimeMillis()-lastPopulateFileListTimestamp;
 				if(timeSinceLastPopulateFilesList<UPDATE_INTERVAL) {
					updateFromBackground();
	    		}else if(timeSinceLastPopulateFilesList>FORCE_UPDATE_INTERVAL) {// the manager was not updated for longer than the force interval,
    				// so wait for the populating thread to finish
	    			synchronized (populateFileListLock) {
		    			initMultiFilePopulateFileList();
						initMultiFileListThread();
						populateFileListThread.start(); 
						// join blocks this caller until the scan finishes, so the results applied
						// next are fresh.
						populateFileListThread.join();
		    			populateFileListThread = null;					
					}
		    		updateFromBackground();							
	    		} else {
	    			updateFromBackground();
		    		// The finished results are applied first, and only then is the populator
		    		// replaced by the one the new thread will fill, so those results are not lost.
		    		initMultiFilePopulateFileList();
	    			synchronized (populateFileListLock) { 
	    				initMultiFilePopulateFileList();
						initMultiFileListThread();
						populateFileListThread.start();
					}
	    		}
			}
		}
		if(log.isDebugEnabled()) {
			log.debug("finish populateFileList"); 
		}
	}
	/**
	 * Each population starts from a fresh populator that inherits the current background decision;
	 * results held by the old one and not yet applied are discarded.
	 */
	protected void initMultiFilePopulateFileList() {
		multiFilesPopulateFileList = new MultiFilesPopulateFileList();
		multiFilesPopulateFileList.setWorkInBackground(doPopulateFileListInBackground);
	}
	/**
	 * Applies a background result only once the scan has finished; prepareManager performs the
	 * deferred reader updates and moves on the calling thread, once per result.
	 */
	protected void updateFromBackground() throws Exception
	{
		if(multiFilesPopulateFileList.isUpdated()) {
			if(!multiFilesPopulateFileList.isPrepared()) {
				multiFilesPopulateFileList.prepareManager();
			}
			updateManager();
		}	
	}
	
	/**
	 * The cached data-reference comparator captured the old manager's index map, so it is dropped
	 * to be rebuilt on demand.
	 */
	protected void updateManager() {
		manager = multiFilesPopulateFileList.getManager();
		updateLength();
		dataRefComparator = null;
	}
	
	protected void updateLength() {
		length = multiFilesPopulateFileList.getLength();
	} 


	/**
	 * On success the new file is read from its start, and the file two steps back is disposed
	 * while the one just left stays open: moving from position 3 to 4 disposes wrapper 2 and keeps
	 * 3.
	 */
	protected boolean goNext() throws Exception
	{
		int position = manager.getCurrentPosition();		
		boolean suc = manager.goNext();
		if(suc)
		{
			FileDataSource fds = (FileDataSource)manager.getCurrentDataSource();
			if(fds!=null)
				fds.goStart();
			if(position > 0) {
				manager.getDataSourceWrapperAt(position-1).dispose(); 
			}
		}
		return suc;
	}
	/**
	 * Mirror of goNext: the new file is read from its end, and moving from position 3 to 2
	 * disposes wrapper 4; nothing is disposed when the old position was the last one.
	 */
	protected boolean goPrev() throws Exception
	{
		int position = manager.getCurrentPosition();
		boolean suc = manager.goPrev();
		if(suc)
		{
			FileDataSource fds = (FileDataSource)manager.getCurrentDataSource();
			if(fds!=null)
				fds.goEnd();
			if(position > 0 && position < manager.getDataSourceCount() - 1) {
				manager.getDataSourceWrapperAt(position + 1).dispose(); 
			}
		}
		return suc;
	}
	/**
	 * Total offset across files: the sizes of all files before the current one plus the position
	 * inside it, capped at the current file's size. With sizes 100 and 200 before a current file
	 * of 300 and a result at 50, the total is 350; a result at 500 counts as 300, giving 600. A
	 * null result yields 0.
	 */
	protected long calculateTotalPosition(LogDataSourceResult _result){
		if(_result == null)
		{
			return 0;
		}
		int pos = manager.getCurrentPosition();
		long sumLength = 0;
		DataSourceWrapper dsw = null;
		for(int i=0;i<pos;i++) {
			dsw = manager.getDataSourceWrapperAt(i);
			if(dsw != null) {
				sumLength += dsw.getSize();
			}
		}
		dsw = manager.getDataSourceWrapperAt(pos);
		long currentSourcePos = _result.getPosition();
		long len = 0;
		if(pos >= 0 && (dsw != null) && (currentSourcePos) > (len = dsw.getSize())){
			currentSourcePos = len;
		}
		sumLength +=currentSourcePos;
		return sumLength;
	}
	
	/**
	 * The header is built once per reader, the first time it is read; the reader's reference is
	 * taken before building and restored after, so reading resumes at the same place.
	 */
	public void updateHeader(FileDataSource fds) throws Exception {
		if(fds!=null && headerBuilder != null && fds.getHeader()==null){
			DataReference ref = fds.getRef();
			fds.setHeader(headerBuilder.createHeader(fds));
			fds.goToByRef(ref);
		}
	}
	/**
	 * Reads from the current file and, when it is exhausted, moves to the next file and retries,
	 * recursing once per file stepped over. A failing file is also skipped by moving on; the
	 * exception is rethrown only when there is no next file. Each result carries the total size
	 * and the offset from calculateTotalPosition.
	 */
	public LogDataSourceResult nextLogResult() throws Exception {
		FileDataSource ds = (FileDataSource)manager.getCurrentDataSource();
		LogDataSourceResult result = null;
		// An interrupted CPU throttle is ignored and reading continues.
		if(cpuLimit != null) {
			try {
				cpuLimit.processCPU();
			} catch (InterruptedException e) {
			}
		}
		if(ds!=null){
			try {
				updateHeader(ds);
				result = ds.nextLogResult();
				if(result!=null){
					result.setTotalLength(getSize());
					result.setTotalPosition(calculateTotalPosition(result));
					return createDataSourceResult(result,ds);
				}
				else {
					boolean go = goNext();
					if(go){
						return nextLogResult();
					}
					return null;
				}
			} catch (Exception ie) {
				if(goNext()){
					return nextLogResult();
				}
				throw ie;
			}
		}else{
			return null;
		}
	
	}
	
	/**
	 * Backward counterpart of nextLogResult; results here carry no total length or total position.
	 */
	public LogDataSourceResult prevLogResult()  throws Exception {
		FileDataSource ds = (FileDataSource)manager.getCurrentDataSource();
		LogDataSourceResult result = null;
		if(cpuLimit != null) {
			try {
				cpuLimit.processCPU();
			} catch (InterruptedException e) {
			}
		}
		if(ds!=null){
			try {
				updateHeader(ds);
				result = ds.prevLogResult();
				if(result!=null)
					return createDataSourceResult(result,ds);
				else {
					boolean go = goPrev();
					if(go){
						return prevLogResult();
					}
					return null;
				}
			} catch (Exception ie) {
				if(goPrev()){
					return prevLogResult();
				}
				throw ie;
			}
		}else{
			return null;
		}
		
	}
	
	/**
	 * Disposes readers around the current position before a jump so only the target's
	 * neighbourhood stays open; -1 disposes the current file and both neighbours. Jumping forward
	 * from 5 to 9 disposes 5, 6 and 4; from 5 to 6 only 4. Jumping back from 5 to 1 disposes 5, 4
	 * and 6; from 5 to 4 only 6. Nothing happens when the target equals the current position or
	 * nothing is current.
	 */
	protected void clearDataSource(int newPosition) {
		int position = manager.getCurrentPosition();
		if((position != newPosition) && (position >=0)){
			if(newPosition == -1)
			{
				manager.getDataSourceWrapperAt(manager.getCurrentPosition()).dispose();
				if(!manager.isFirst()){
					manager.getDataSourceWrapperAt(manager.getCurrentPosition() - 1).dispose();
				}
				if(!manager.isLast()){
					manager.getDataSourceWrapperAt(manager.getCurrentPosition() + 1).dispose();
				}	
			}
			else
			{
				int diff = newPosition -  position;
				if(diff > 0)
				{
					if(diff > 1)
						manager.getDataSourceWrapperAt(manager.getCurrentPosition()).dispose();
					if(diff > 2)
						manager.getDataSourceWrapperAt(manager.getCurrentPosition() + 1).dispose();
					if(!manager.isFirst()){
						manager.getDataSourceWrapperAt(manager.getCurrentPosition() - 1).dispose();
					}
				}else
				{
					if(diff < -1){
						manager.getDataSourceWrapperAt(manager.getCurrentPosition()).dispose();
					}
					if(diff < -2){
						manager.getDataSourceWrapperAt(manager.getCurrentPosition() - 1).dispose();
					}
					if(!manager.isLast()){
						manager.getDataSourceWrapperAt(manager.getCurrentPosition() + 1).dispose();
					}
				}
			}
		}
	}
	
	/**
	 * Finds the file by the reference's file name, positions that file's reader at the first
	 * nested reference, disposes readers around the old position and makes the file current. An
	 * unknown file name only logs a warning, and a missing reader returns without moving.
	 */
	public void goToByRef(DataReference ref) throws Exception
	{
		if(ref == null)
			return;
		
		MultiFilesDataReference multiRef = (MultiFilesDataReference)ref;
		String fileName = multiRef.getFileName();
		int index = manager.getDataSourceIndexByKey(fileName);
		if(index >=0)	
		{
			DataReference[] dataRefs = multiRef.getDataReferences();
			if(dataRefs.length>0){
				LinearDataSource dataSource = (LinearDataSource)(manager.getDataSourceAt(index)); 
				if(dataSource==null){
					return;
				}
				dataSource.goToByRef(dataRefs[0]);
			} else {
				log.error("Missing data reference for data source with file name "+fileName);
			}
			clearDataSource(index);
			manager.setPosition(index);
		} else {
			log.warn("No data source exists for file name "+fileName+" , "+ref);
		}
	}
	public void goEnd() throws Exception
	{
		// Readers near the current position are disposed before jumping, as in goToByRef.
		clearDataSource(manager.getDataSourceCount()-1);
		manager.goLast();
		FileDataSource dataSource = (FileDataSource)manager.getCurrentDataSource();
		if(dataSource!=null)
			dataSource.goEnd();
	}
	public void goStart() throws Exception
	{
		clearDataSource(0);
		manager.goFirst();
		FileDataSource dataSource = (FileDataSource)manager.getCurrentDataSource();
		if(dataSource!=null)
			dataSource.goStart();
	}
	
	protected LogDataSourceResult createDataSourceResult(LogDataSourceResult result)
	{
		return createDataSourceResult(result,null);
	}

	/**
	 * The nested reference is wrapped in a MultiFilesDataReference named after the manager's
	 * current file, and the reader's header, if any, is attached.
	 */
	protected LogDataSourceResult createDataSourceResult(LogDataSourceResult result,FileDataSource dataSource)
	{
		result.setDataReference(createDataReference(result.getDataReference()));
		if(dataSource!=null){
			LogDataSourceHeader header = dataSource.getHeader();
			if(header!=null){
				result.setHeader(header);
			}
		}
		return result;
		
	}
	
	protected DataReference createDataReference(DataReference sourceRef)
	{
		return createDataReference(sourceRef,getFDSName());
	}
	/**
	 * A null source reference yields a reference that holds only the file name.
	 */
	protected DataReference createDataReference(DataReference sourceRef,String name) {
		MultiFilesDataReference ref = new MultiFilesDataReference(name);
		if(sourceRef!=null) {
			ref.addDataReference(sourceRef);
		}

		return ref; 
	}
	/**
	 * Null when no file is current.
	 */
	public DataReference getRef()  throws Exception {
		FileDataSource dataSource = (FileDataSource)manager.getCurrentDataSource();
		if(dataSource!=null)
			return createDataReference(dataSource.getRef());
		return null;
	}
	
	
	/**
	 * Finds a reference roughly halfway between two references across files. A null from means
	 * index 0 and a null to means one past the last file; unknown names fall back to the first and
	 * last file. With from in file 2 and to in file 7 the result is the start of file 4. When the
	 * middle is the from file itself, as for files 2 and 3, the median inside file 2 after from is
	 * used, or, if that gives back from itself, the median inside file 3 before to.
	 */
	public DataReference getMedianRef(DataReference from, DataReference to) throws Exception {
		MultiFilesDataReference refFrom = (MultiFilesDataReference)from;
		MultiFilesDataReference refTo = (MultiFilesDataReference)to;
		
		int count = manager.getDataSourceCount();
		if(count==0) {
			return null;
		}
		int indexFrom = (refFrom==null?0:manager.getDataSourceIndexByKey(refFrom.getFileName()));
		int indexTo = (refTo==null?count:manager.getDataSourceIndexByKey(refTo.getFileName()));
		if(indexFrom == -1) {
			indexFrom = 0;
		}
		if(indexTo == -1) {
			indexTo = count-1;
		}
		DataReference fileFromRef = refFrom!=null && refFrom.getDataReferenceCount() > 0 ? refFrom.getDataReferenceAt(0) : null;
		DataReference fileToRef = refTo!=null && refTo.getDataReferenceCount() > 0 ? refTo.getDataReferenceAt(0) : null;
		
		if(indexFrom == indexTo) { // we are in the same file
			FileDataSource fds = (FileDataSource)manager.getDataSourceAt(indexFrom); 
			return createDataReference(fds.getMedianRef(fileFromRef, fileToRef),fds.getName());
		}
		if(indexTo > indexFrom) {
			int indexMiddle = indexFrom + (indexTo-indexFrom) /2;
			
			if(indexMiddle == indexFrom) { // only the from file is in the middle
				FileDataSource fds = (FileDataSource)manager.getDataSourceAt(indexMiddle); 
				DataReference newFrom = fds.getMedianRef(fileFromRef, null);
				// Identity comparison: getMedianRef returning the very object it got as lower
				// bound counts as no progress in that file; indexTo below count keeps a null to
				// from indexing past the end.
				if(newFrom != null && fileFromRef != null && newFrom == fileFromRef && indexTo < count) {
					fds = (FileDataSource)manager.getDataSourceAt(indexTo); 
					newFrom = fds.getMedianRef(null, fileToRef);
				}
				return createDataReference(newFrom,fds.getName());
			}
			FileDataSource fds = (FileDataSource)manager.getDataSourceAt(indexMiddle); 
			return createDataReference(fds.createDataReference(0, 0),fds.getName());
		}
		// reversed logic
		int indexMiddle = indexTo + (indexFrom-indexTo) /2;
		// When to lies before from, the same steps run mirrored with the two ends swapped.
		if(indexMiddle == indexTo) {
			FileDataSource fds = (FileDataSource)manager.getDataSourceAt(indexMiddle); 
			DataReference newTo = fds.getMedianRef(fileToRef,null);
			if(newTo != null  && fileToRef != null && newTo == fileToRef && indexFrom < count) {
				fds = (FileDataSource)manager.getDataSourceAt(indexFrom); 
				newTo =  fds.getMedianRef(null, fileFromRef);
			}
			return createDataReference(newTo,fds.getName());
		}
		FileDataSource fds = (FileDataSource)manager.getDataSourceAt(indexMiddle); 
		return createDataReference(fds.createDataReference(0, 0),fds.getName());
	}
	/**
	 * -1 when no file is current.
	 */
	public int getLineNumber() {
		FileDataSource dataSource = (FileDataSource)manager.getCurrentDataSource();
		if(dataSource!=null)
		{
			return dataSource.getLineNumber();
		}
		return -1;
	}
	private File getCurrentFile()
	{
		FileDataSource dataSource = (FileDataSource)manager.getCurrentDataSource();
		if(dataSource!=null)
		{
			return dataSource.getFile();
		}
		return null;
	}
	
	private String getFDSName()
	{
		FileDataSource dataSource = (FileDataSource)manager.getCurrentDataSource();
		if(dataSource!=null)
		{
			return dataSource.getName();
		}
		return "";
	
	}
	
	/**
	 * Hook called by the populator with each new file list before matching; empty here.
	 */
	public void updateDataSourceFileRef(File[] files) {
		//nothing todo
	}
	/**
	 * With -1 the position becomes the last file that has content: sizes 10, 20, 0 give position
	 * 1, and 10, 0, 0 give 0. With a single file the position is 0, and an explicit position is
	 * used as given.
	 */
	protected void setManagerData(DataSourceWrapper[] dsw,int newPosition) {
		manager.setDataSource(dsw);
		if(newPosition == -1 && dsw.length > 0)
		{
			newPosition = manager.getDataSourceCount() - 1;
			if(dsw.length>1)
			{
				DataSourceWrapper wrapper = manager.getDataSourceWrapperAt(newPosition);
				while(wrapper.getSize() == 0 && (newPosition >= 0))
				{
					wrapper = manager.getDataSourceWrapperAt(--newPosition);
				}
				if(newPosition == 0 && wrapper.getSize() == 0){
					newPosition = manager.getDataSourceCount() - 1;
				}
				wrapper = null;
			}
		}
		manager.setPosition(newPosition);
	}
	
	/**
	 * The wrapper is keyed by the file's name, the key getDataSourceIndexByKey uses to find the
	 * file again.
	 */
	protected DataSourceWrapper createDataSourceWrapper(File f) throws Exception{
		FileDataSource fds = createDataSource(f);	
		DataSourceWrapper wrapper = new DataSourceWrapper();
		wrapper.setDataSource(fds,f.getName());
		return wrapper;
	}
	
	/**
	 * Settings are pushed into the reader before setFile so the file is opened with them. A
	 * FileExtend narrows the dynamic flag: it stays on only for dynamic types 0 and 2, and a
	 * source configured as not dynamic stays off whatever the type.
	 */
	protected FileDataSource createDataSource(File f) throws Exception {
		FileDataSource fds  = dataSourceFactory==null?(FileDataSource)defaultDataSourceFactory.createDataSource():(FileDataSource)dataSourceFactory.createDataSource();
				
			fds.setUpdateLines(updateLines); 
			fds.setTotalDataSource(totalDataSource);
			fds.setDataViewMode(getDataViewMode()); 
			fds.setForceLineChars(getForceLineChars());
			boolean isDynamic = isDynamicFile();
			if(isDynamic && (f instanceof FileExtend)) {
				FileExtend fExtend = (FileExtend)f;
				int type = fExtend.getLogDynamicType();
				isDynamic = (type == 0 || type == 2);
			}
			fds.setDynamicFile(isDynamic);
			fds.setFile(f,getEncoding(),getFileType(),getLineReaderConfig());
		return fds;
	}

	public File[] getFileList(){
		return getFileList0();
	}
	
	/**
	 * Returns an error line for a root directory that is missing or unreadable, retrying with
	 * environment variables expanded; returns an empty string when verification is off or the
	 * directory passes.
	 */
	protected String verifiyLocationDir(NameExpression nexpr) {
		if(nexpr==null || !nexpr.isDoVerify()) {
			return "";
		}
		File dir = new File(nexpr.getRootPath());
		if (dir == null) {
			return "";
		}
		if (!dir.exists()) {
			String fullPath = ZalmerioUtil.replaceWithEnvVariables(dir.toString());
			dir = new File(fullPath);
			if (!dir.exists()) {
				return dir.getAbsolutePath() + " does not exist. \n";
			}
		} else if (!dir.canRead()) {
			String fullPath = ZalmerioUtil.replaceWithEnvVariables(dir.toString());
			dir = new File(fullPath);
			if (!dir.canRead()) {
				return "Can't read from " + dir.getAbsolutePath() + ",please check dir premissions . \n";
			}
		}
		return "";
	}
	
	/**
	 * Builds the list of locations to scan, each a clone so the configured locations stay
	 * untouched. For a directory pattern it walks breadth-first from the root, appending every
	 * directory the pattern filter lets through and scanning it in turn, and a second pass keeps
	 * the entries the filter accepts as the location's directory list. All verification messages
	 * are joined and set as one status 2.
	 */
	protected ArrayList getDirList0() {
		ArrayList acceptDir = null;
		ArrayList dirsToScan = null;
		ArrayList fullDirsList = new ArrayList();
		MultiFileLocationInfo locationInfo = null;
		NameExpression expr = null;
		String errorMsg = "";
		for (int j = 0; j < locationsInfoList.size(); j++){
			locationInfo = (MultiFileLocationInfo) locationsInfoList.get(j);
			expr = locationInfo.getNexpr();
			errorMsg += verifiyLocationDir(expr); 
			DirPaternFilter dfl = getDirPaternFilter(expr);
			if (expr.isDirPatten()) {
				dirsToScan = new ArrayList();
				int lastIndex = 0, last = 0;
				dirsToScan.add(createZalmerioFileWrapper(expr.getRootPath()));
				File tempDir = null;
				File[] tlist = null;
				// dirsToScan grows while the loop runs, so the loop ends only after every accepted
				// subdirectory at every depth has been listed.
				for (int t = last; t < dirsToScan.size(); t++) {
					last = lastIndex;
					lastIndex = dirsToScan.size();
					tempDir = (File) dirsToScan.get(t);
					tlist = getFilesList(tempDir, dfl);
					if (tlist != null && tlist.length > 0) {
						dirsToScan.addAll(Arrays.asList(tlist));
					}
				}
			
				if(dirsToScan!=null && dirsToScan.size() > 0){ 
					acceptDir = new ArrayList();
					File f = null;
					dfl = getDirPaternFilter(expr);
					for (int i = 0; i < dirsToScan.size(); i++)	{
						f = (File) dirsToScan.get(i);
						if (dfl.accept(f)) {
							acceptDir.add(f);
						}
					}
					MultiFileLocationInfo _locationInfo = (MultiFileLocationInfo) locationInfo.clone();
					_locationInfo.setMultiDirsList(acceptDir);
					_locationInfo.setDir(createZalmerioFileWrapper(locationInfo.getNexpr().getRootPath()));
					fullDirsList.add(_locationInfo);
				} 
			}else{
				MultiFileLocationInfo _locationInfo = (MultiFileLocationInfo) locationInfo.clone();
				_locationInfo.setDir(createZalmerioFileWrapper(locationInfo.getNexpr().getRootPath()));
				fullDirsList.add(_locationInfo);
			}	
		}
		if(errorMsg != null && errorMsg.length() > 0)
		{
			setStatus(new DataStatus(2,errorMsg));
		}
		return fullDirsList;
	}
	
	
	protected DirPaternFilter getDirPatternFilter(NameExpression expr) {
		return new DirPaternFilter(expr);
	}
	/**
	 * Non-internal sources wrap the filter with one from ResourcesSecurityManager. File.listFiles
	 * returns null when the directory cannot be listed, so callers check for null.
	 */
	protected File[] getFilesList(File directory, FileFilter fileFilter) {
		FileFilter systemFileFilter = isInternal()  ? fileFilter :  ResourcesSecurityManager.getInstance().createFilefilter(fileFilter,null);
		return directory.listFiles(systemFileFilter);
	}

	/**
	 * Scans every location and returns its files as wrappers, deduplicated by absolute path,
	 * sorted by dateCompare, trimmed by the files limit and marked online or offline. An
	 * unconnected source returns an empty array unless connection status is ignored.
	 */
	protected File[] getFileList0() {
		if(!isIgnoreConnectionStatus() && !connected){
			return new File[]{};
		}
		ArrayList locationsList = getDirList0();
		File tDir = null;  
		File[] list = null;
		HashMap filesMap = new HashMap();
		HashMap locationIndxMap = new HashMap();
		int locationIndx = 0;
		boolean missingDirectoryFound = false;
		// With media-supplied files, the entries from getDirList0 are taken as the files
		// themselves under the supplied name expression.
		if(!isMediaSuppliedFiles) 
		{
			for(int i=0; (locationsList!=null) && i < locationsList.size(); i++)
			{
				MultiFileLocationInfo locationInfo = (MultiFileLocationInfo) locationsList.get(i); // each iteration represents a name expression that may cover several dirs 
				tDir = getLocationInfoDirectory(locationInfo);
				// The common prefix is tracked only when there is more than one location.
				if(locationsList.size() > 1)
				{
					updateCommonDir(tDir.getAbsolutePath());
				}
				// A verified directory still missing after expanding environment variables is
				// remembered, so an empty result is not reported as all locations empty.
				if(locationInfo.getNexpr().isDoVerify() && !tDir.exists()) {
					String fullPath = ZalmerioUtil.replaceWithEnvVariables(tDir.toString());
					tDir = createZalmerioFileWrapper(fullPath);
					if(!tDir.exists())
					{
						missingDirectoryFound = true;
					}
				} 
				// Locations of dynamic type 4 reuse the files collected into offlineFilesList on
				// an earlier scan, once that list is filled.
				if((locationInfo.getNexpr().getLogDynamicType() == 4) && (offlineFilesList.size() != 0))
				{
					filesMap.put(locationInfo.getNexpr(),
							offlineFilesList.toArray(new File[offlineFilesList.size()]));
					locationIndxMap.put(locationInfo.getNexpr(), new Integer(locationIndx));
					locationIndx++;
				}
				else
				{

					String[] names = null;
					// Without include name patterns, each pattern entry is a literal file name
					// checked with exists and the filter, so the directory is not listed.
					if(!locationInfo.getNexpr().isIncludeNamePattern())
					{
						List l = locationInfo.getNexpr().getPatternList();
						if(l != null)
						{
							names = new String[l.size()];
							for (int j = 0; j < l.size(); j++) {
								String str = (String)l.get(j);
								names[j] = str;
							}
						}
					}
					LogFileFilter logFileFilter = getLogFileFilter(locationInfo);
					if(locationInfo.getMultiDirsList().size()>0) // collect the files of all dirs matched by the dir pattern
					{ 
						ArrayList filesList = new ArrayList();
						List l = locationInfo.getMultiDirsList();
						for (int j = 0; j < l.size(); j++) {
							File f = (File)l.get(j);
							if(names != null)
							{
								for(int k=0;k<names.length;k++) 
								{
									File file = createZalmerioFileWrapper(f,names[k]);
									if(file.exists() && (logFileFilter == null || logFileFilter.accept(file)))
									{ 
										filesList.add(file);
									}
								}
							}else
							{ 
								list = getFilesList(f,logFileFilter);
							}	
							if(list != null) { 
								for(int k=0;k<list.length;k++)  { 
									filesList.add(list[k]);
								}
							}
						}
						list = (File[]) filesList.toArray(new File[filesList.size()]); 
					}
					else if(names != null)
					{
						ArrayList filesList = new ArrayList();
						for(int k=0;k<names.length;k++) 
						{
							File file = createZalmerioFileWrapper(tDir,names[k]);
							if(file.exists() && (logFileFilter == null || logFileFilter.accept(file)))
							{
								filesList.add(file);
							}
						}
						list = (File[]) filesList.toArray(new File[filesList.size()]);
					}else	{
						list = getFilesList(tDir,logFileFilter);
						
					}
					// filesMap is a HashMap, so the loop below visits locations in no set order;
					// sorting with dateCompare fixes the order afterwards.
					filesMap.put(locationInfo.getNexpr(), list);
					locationIndxMap.put(locationInfo.getNexpr(), new Integer(locationIndx));
					locationIndx++;
				}
			}
		}else{
			filesMap.put(suppliedNameExp,(File[])locationsList.toArray(new File[locationsList.size()]));
		} 
		ArrayList result = new ArrayList();
		
		Set entries = filesMap.entrySet();
		Iterator it = entries.iterator();
		Map.Entry entry;
		int indx = 0;
		HashSet filesExists = new HashSet(); 
		boolean foundZeroSizeFile = false;
		while(it.hasNext()) {
			entry = (Map.Entry) it.next();
			NameExpression nexpr = (NameExpression) entry.getKey();
			String sourcePattern = (nexpr!=null?nexpr.getSourcePattern():null);
			// Index of the file's location, recorded on each wrapper; -1 for media-supplied files.
			int filesIndx = locationIndxMap.containsKey(nexpr)? ((Integer)locationIndxMap.get(nexpr)).intValue():-1;
			File[] filesArr = (File[]) entry.getValue();
			// A prefix directory is set on the wrapper when the expression uses a directory
			// pattern, there are several locations, or the files are media supplied:
			// commonDirPreffix when it is set, otherwise the expression's root path.
			boolean isUseRootPath = (nexpr != null && (nexpr.isDirPatten() || (locationsList != null && locationsList.size() > 1) || isMediaSuppliedFiles));
			String preffixDir = isUseRootPath && commonDirPreffix!=null ? commonDirPreffix:"";
			if(isUseRootPath && (preffixDir == null || preffixDir.length() == 0))
			{
				preffixDir = nexpr.getRootPath(); 
			}
			for (int i=0; (filesArr!=null) && i<filesArr.length;i++){
				// A path already taken from an earlier location is skipped, so each file appears
				// once.
				if(!filesExists.contains(filesArr[i].getAbsolutePath()))
				{ 
					ZalmeRioFileWrapper wrapper = null; 
					if(filesArr[i] instanceof ZalmeRioFileWrapper)
					{
						wrapper = (ZalmeRioFileWrapper)filesArr[i];
						// An empty file is dropped at once when FORCE_LAST_FILE_UPDATE is 0;
						// otherwise it is kept and flagged so the pass after sorting can remove it
						// if its length is still 0.
						if(wrapper.length() == 0) {
							if(FORCE_LAST_FILE_UPDATE <= 0)
								continue;
							else
								foundZeroSizeFile = true;
						}
						if(isUseRootPath) {
							wrapper.setPreffixDir(preffixDir);
							wrapper.updateName();
							result.add(wrapper);
						}
						else
						{
							result.add(filesArr[i]);
						}
						
						if(nexpr != null && sourcePattern != null && sourcePattern.length() > 0 )
						{
							String sourceType = nexpr.getFileSourceType(wrapper);
							if(sourceType == null)
							{
								continue;
							}
							wrapper.setSourceType(sourceType);
						}
					}else if(isUseRootPath)	{
						wrapper = createZalmerioFileWrapperWithPrefixDir(filesArr[i], preffixDir);
						if(wrapper.length() == 0) {
							if(FORCE_LAST_FILE_UPDATE <= 0)
								continue;
							else
								foundZeroSizeFile = true;
						}
						// Here and in the branch below, when the expression has a source pattern,
						// a file whose source type cannot be derived is skipped before it is
						// added.
						if(nexpr != null && sourcePattern != null && sourcePattern.length() > 0 )
						{
							String sourceType = nexpr.getFileSourceType(filesArr[i]);
							if(sourceType == null)
							{
								continue;
							} 
							wrapper.setSourceType(sourceType);
						}
						wrapper.setPreffixDir(preffixDir);
						wrapper.updateName();
						result.add(wrapper);
						
					}else	{
						wrapper = createZalmerioFileWrapper(filesArr[i]);
						if(wrapper.length() == 0) {
							if(FORCE_LAST_FILE_UPDATE <= 0)
								continue;
							else
								foundZeroSizeFile = true;
						}
						if(nexpr != null && sourcePattern != null && sourcePattern.length() > 0 )
						{
							String sourceType = nexpr.getFileSourceType(filesArr[i]);
							if(sourceType == null)
							{
								continue;
							}
							wrapper.setSourceType(sourceType);
						}
						result.add(wrapper);
					}
					// Every file starts offline here; the pass further down sets the final state
					// from its dynamic type and the view mode.
					wrapper.setOffline(true,false);
					wrapper.setLogDynamicType(nexpr.getLogDynamicType());
					filesExists.add(filesArr[i].getAbsolutePath());
					wrapper.setLocationClsIndx(filesIndx);
					indx++;
				}
			}
		} 
		filesExists = null;
		if(result.size() > 1)
		{
			Collections.sort(result, dateCompare);
		}
		// The last FORCE_LAST_FILE_UPDATE files of the sorted list get their attributes refreshed;
		// with 1 only the last file. On Windows a native file system with
		// FORCE_FULL_RESET_ON_NATIVE, or fullResetFiles, makes this a tryToUpdateAttributes call;
		// every other case resets the attributes. Files whose length is still 0 afterwards are
		// then removed.
		if(FORCE_LAST_FILE_UPDATE > 0 && result.size() > 0) {
			boolean isWindows = ZalmerioSystemInfo.isWindows();
			for(int i=0;i<FORCE_LAST_FILE_UPDATE && i < result.size();i++) {
				int index = result.size()-1-i;
				File f = (File)result.get(index);
				if(f instanceof ZalmeRioFileWrapper) { 
					if(isWindows) {
						boolean fullUpdate = (FORCE_FULL_RESET_ON_NATIVE && isUseNativeFileSystem()); 
						if(!fullUpdate && fullResetFiles) {
							fullUpdate = true;
						}
						if(fullUpdate) {
							((ZalmeRioFileWrapper)f).tryToUpdateAttributes();
						} else {
							((ZalmeRioFileWrapper)f).resetAttributes();
						}
					} else {
						((ZalmeRioFileWrapper)f).resetAttributes();
					}
				}
			
			}
			if(foundZeroSizeFile) {
				ArrayList tmp = new ArrayList(); 
				for(int i=0;i<result.size();i++) {
					File f = (File)result.get(i);
					if(f.length() > 0) {
						tmp.add(f);
					}
				}
				result = tmp;
			}
		}

		// offlineFilesList is filled only while it is empty, so the first scan that meets type 4
		// files fixes its content. Type 3 files, and every file in view mode 1, are marked offline
		// too; all others online.
		boolean updateOffline = offlineFilesList.size() == 0;
		for(int i=0;i<result.size();i++) { 
			ZalmeRioFileWrapper wrapper = (ZalmeRioFileWrapper)result.get(i);
			if(wrapper.getLogDynamicType()  == 4)
			{
				if(updateOffline)
				{
					offlineFilesList.add(wrapper);
				}
				wrapper.setOffline(true,false);
			}
			else if((wrapper.getLogDynamicType() == 3) || (getDataViewMode() == 1))
			{
				wrapper.setOffline(true,false);
			}
			else
			{
				wrapper.setOffline(false,false);
			}
		}
		// Trimming runs only when the list exceeds the files limit or the exclude-last count.
		if(fileFilterConfiguration!=null && ((fileFilterConfiguration.getFilesLimit() > 0 && result.size() > fileFilterConfiguration.getFilesLimit())
				||(fileFilterConfiguration.getExcludeLast() > 0 && result.size() > fileFilterConfiguration.getExcludeLast())))
		{
			result = filterFilesByFilesLimit(result);	
		}
		if((result.size() == 0) && !missingDirectoryFound)
		{
			setAllLocationsEmpty(true);
		}
		return (File[])(result.toArray(new File[result.size()]));
	}

	
	/**
	 * Hook letting subclasses choose the directory scanned for a location.
	 */
	protected File getLocationInfoDirectory(MultiFileLocationInfo locationInfo) {
		return locationInfo.getDir();
	}
	
	protected DirPaternFilter getDirPaternFilter(NameExpression expr) {
		return new DirPaternFilter(expr);
	}
	
	/**
	 * Each wrapper factory picks the native file system when useNativeFileSystem is set and the
	 * default one otherwise.
	 */
	protected ZalmeRioFileWrapper createZalmerioFileWrapper(String path) {
		if(isUseNativeFileSystem()) {
    		return ZalmeRioFileSystemFactory.getNativeZalmeRioFileSystem().createZalmeRioFile(new File(path));
    	} else {
    		return ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(new File(path));
    	}
	}
	protected ZalmeRioFileWrapper createZalmerioFileWrapper(File file) {
		if(isUseNativeFileSystem()) {
    		return ZalmeRioFileSystemFactory.getNativeZalmeRioFileSystem().createZalmeRioFile(file);
    	} else {
    		return ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(file);
    	}
	}
	protected ZalmeRioFileWrapper createZalmerioFileWrapper(File parent, String name) {
		if(isUseNativeFileSystem()) {
    		return ZalmeRioFileSystemFactory.getNativeZalmeRioFileSystem().createZalmeRioFile(new File(parent,name));
    	} else {
    		return ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(new File(parent,name));
    	}
	}
	protected ZalmeRioFileWrapper createZalmerioFileWrapperWithPrefixDir(File file,String prefixDir) {
		if(isUseNativeFileSystem()) {
    		return ZalmeRioFileSystemFactory.getNativeZalmeRioFileSystem().createZalmeRioFile(file,prefixDir);
    	} else {
    		return ZalmeRioFileSystemFactory.getZalmeRioFileSystem().createZalmeRioFile(file,prefixDir);
    	}
	}
	protected LogFileFilter getLogFileFilter(MultiFileLocationInfo locationInfo) {
		return locationInfo.getLogfilt();
	}
	/**
	 * Keeps the last filesLimit files and then drops excludeLast files from the end, both counted
	 * on the full list. With 10 files, limit 4 and exclude 1, files 6 to 8 remain; an exclude
	 * count of 5 reaches past the limit's start and leaves an empty list.
	 */
	protected ArrayList filterFilesByFilesLimit(ArrayList list)
	{
		ArrayList result = new ArrayList();
		int filesLimit = fileFilterConfiguration.getFilesLimit();
		int excludeLast = fileFilterConfiguration.getExcludeLast();
		int listStart = (filesLimit > 0 && filesLimit < list.size() ? list.size() - filesLimit : 0);
		int listEnd = (excludeLast > 0 ? list.size() - excludeLast : list.size());
		if(listEnd > listStart)
		{
			result.addAll(list.subList(listStart, listEnd));
		}
		return result;
	}

	public boolean isEmpty() {
		return ((manager==null) || (manager.getDataSourceCount() == 0));
	}

	/**
	 * One file per manager entry, in manager order.
	 */
	public File[] getDataAsFiles() {
		File[] files = new File[manager.getDataSourceCount()];
		for (int i = 0; i < files.length; i++) {
			files[i] = ((FileDataSource) manager.getDataSourceAt(i)).getFile();
		}
		return files;
	}

	/**
	 * Collects a builder per file keyed by wrapper id and sets the current file's id as the value;
	 * returns null when no file is current.
	 */
	public DataReferenceBuilder getDataReferenceBuilder() {
		MultiFileDataReferenceBuilder builder = new MultiFileDataReferenceBuilder();
		int count = manager.getDataSourceCount();
		String[] keys = new String[count];
		DataReferenceBuilder[] builders = new DataReferenceBuilder[count];

		for (int i = 0; i < count; i++)
		{
			DataSourceWrapper dsw = manager.getDataSourceWrapperAt(i);
			keys[i] = dsw.getID();
			builders[i] = dsw.getDataReferenceBuilder();
		}

		builder.setDataReferences(keys, builders);
		DataSource ds = manager.getCurrentDataSource();
		if (ds != null)
		{
			String value = ds.getID();
			if (value != null)
				builder.setValue(value);
		}
		else
		{
			builder = null;
		}
		return builder;
	}

	public static void main(String[] args) throws Exception {
		String dir = "C:/workspace/zalmerio/log";
		List patternList = new ArrayList();
		patternList.add("xpologlog.log{0}");
		List zalmerioList = new ArrayList();
		zalmerioList.add("xpologlog.log{string}");
		new NameExpression(dir, patternList, zalmerioList);
		LogDataSource ds = new MultiFilesDataSource();
		ds.update();

		DataSourceResult result = ds.next();
		ds.goEnd();
		result = ds.prev();
	}

	/**
	 * Built lazily from the manager's index map and cached until updateManager clears it.
	 */
	public Comparator getDataRefComparator() {
		Comparator comp = dataRefComparator; 
		if(comp == null) {
			comp = new MultiFileDataSourceComparator(manager==null? new HashMap() : manager.getIndexesMap());
			dataRefComparator = comp;
		}
		return comp;
	}

	
	/**
	 * Orders MultiFilesDataReference objects by file index in the manager, and within one file by
	 * FileDataSourceComparator on the first nested reference. Nulls sort after any reference. A
	 * file name the manager does not know gets index -1 and so sorts before every known file; two
	 * unknown names compare equal.
	 */
	public int compare(Object o1, Object o2) 
	{
		if(o1 == o2)
			return 0;
		if(o2 == null)
			return -1;
		if(o1 == null)
			return 1;
		
		MultiFilesDataReference ref1 = (MultiFilesDataReference)o1;
		MultiFilesDataReference ref2 = (MultiFilesDataReference)o2;


		int index1 = manager.getDataSourceIndexByKey(ref1.fileName);
		int index2 = manager.getDataSourceIndexByKey(ref2.fileName);
		if(index1 == index2 && (index1 >= 0)) {
			return FileDataSource.FileDataSourceComparator.compare(ref1.getDataReferences()[0], ref2.getDataReferences()[0]);
		}
		int diff = index1 - index2;
		return diff > 0 ? 1: (diff < 0 ? -1:0);
	}
	
	public JobStatus getJobStatus() {
		return null;
	}
	
			// builds the new file list into a separate manager when working in background
	class MultiFilesPopulateFileList implements Runnable
	{
		/**
		 * Chosen at creation from doPopulateFileListInBackground; when true, results go to a
		 * copied manager and wait for prepareManager.
		 */
		protected boolean workInBackground = false;
		/**
		 * Manager being filled: the live manager in the foreground, a copy in the background.
		 */
		protected LinearMultiDataSourceManager innerManager;
		/**
		 * New wrappers indexed by position in the latest file list; kept across runs and read to
		 * decide whether offlineFilesList can stand in for a rescan.
		 */
		protected DataSourceWrapper[] dsw;
		protected long innerLength;
		/**
		 * Set once a background scan has finished; updateFromBackground applies results only after
		 * that.
		 */
		protected boolean updated = false;
		protected boolean prepared = false;
		protected HashMap positionsMapping;//changed files keyed by their old position
		protected HashSet unchangesFileDataSources;//unchanged data sources to update when preparing the manager
		
		/**
		 * Clears updated before scanning and records the finish time that populateFileList
		 * compares with its intervals; an exception is logged and leaves updated false, so nothing
		 * is applied.
		 */
		public void run()
		{
			try
			{
				setUpdated(false);
				long start = System.currentTimeMillis();
				if(needToPopulateFileList())
					populateFileList();
				lastPopulateFileListTimestamp = System.currentTimeMillis();
				long l = (lastPopulateFileListTimestamp-start);
			}catch(Exception e) {
				log.error("Failed to populate file list",e);
			}
		}
		/**
		 * Matches the new file list against the readers already open in three passes: by file
		 * name, then by checkEquals for readers left over, and finally a new reader for each slot
		 * still empty. The current file's new index is tracked so reading continues in the same
		 * file.
		 */
		public void populateFileList() throws Exception {
			long start = System.currentTimeMillis();
			// Afterwards isAllLocationsOffline is true when some location has a dynamic type other
			// than 4; a rescan happens when no wrappers are held yet or while that flag is false,
			// and otherwise offlineFilesList is served.
			setAlllocationsStatus();
			File[] list = null;
			if((dsw==null) ||(dsw.length == 0) || !isAllLocationsOffline)
			{
				list = getFileList0();
			}else{
				list = (File[])(offlineFilesList.toArray(new File[offlineFilesList.size()]));
			}
			long end = System.currentTimeMillis();
			long getFileListInterval = (end -start);
			// Only the first scan is timed for the background decision: with the default threshold
			// of 500 ms, a scan taking 800 ms turns background population on for later calls.
			synchronized (this) {
				if(!verifiedAllowPopulateFileListInBackground) {
					if((GET_FILE_LIST_INTERVAL_THRESHOLD >= 0) && getFileListInterval > GET_FILE_LIST_INTERVAL_THRESHOLD){
						doPopulateFileListInBackground = true;
					}else{ 
						doPopulateFileListInBackground = false;
					} 
					verifiedAllowPopulateFileListInBackground = true;
				}
			}
			// init selects innerManager, whose keys and position the matching below reads.
			init(workInBackground);
			dsw =  new DataSourceWrapper[list.length];
			// Keys are removed below as files are reused by name; the readers left over are tried
			// again in the second pass.
			Set oldFilesWrapperKeys = innerManager.getWrappersKeys();//Wrappers keys in the old manager
			int position = innerManager.getCurrentPosition();
			int newPos = -1;
			updateDataSourceFileRef(list);		
			innerLength = 0;
			for(int i = 0; i < list.length; i++)
			{
				int index = this.innerManager.getDataSourceIndexByKey(list[i].getName());
				if(index >= 0)
				{
					FileExtend _f=null;
					if(list[i] instanceof FileExtend)
					{
						_f=(FileExtend)list[i];
					}
					int fileDynamicType = -1;
					fileDynamicType = (_f!=null? _f.getLogDynamicType():-1);
					DataSourceWrapper wrapper = innerManager.getDataSourceWrapperAt(index);
					if(wrapper != null)
					{
						FileDataSource fds = (FileDataSource)wrapper.getDataSource();
						
						// Readers of dynamic type 4 are reused as they are, without a change
						// check.
						if(fileDynamicType == 4){
							String fileName = list[i].getName(); 
							dsw[i] = wrapper;
							oldFilesWrapperKeys.remove(fileName);
							if(position == index)
							{
								newPos = i;
							}	 
						}else if((MultiFilesDataSource.this.dataViewMode == 7) && (index < position)) {
							String fileName = list[i].getName();
							dsw[i]=null;
							oldFilesWrapperKeys.remove(fileName);
						}else if(!fds.isChanged()) {
							String fileName = list[i].getName();
							dsw[i] = wrapper;
							oldFilesWrapperKeys.remove(fileName);
							if(position == index) {
								newPos = i;
							} 
							if((fileDynamicType == 3) || (fileDynamicType == 2))
							{
								skipUpdate = true;
							}
							if(workInBackground) {
								unchangesFileDataSources.add(fds); 
							}else{
								if(!skipUpdate)
								{
									fds.update();
								}
							} 
							if(log.isDebugEnabled())
							{
								log.debug("("+i+" ) Old reader didn't changed = "+fileName);
							}
						}
					}
				}
			}
			
			// Readers not reused by name are tried against each still-empty slot with checkEquals,
			// the first match winning. In the foreground the reader is rebound to the new file at
			// once; in the background the move is recorded by old index and applied in
			// prepareManager.
			ArrayList array = new ArrayList(oldFilesWrapperKeys);
			for(int i=0;i<array.size();i++)
			{
				String name = (String)array.get(i);
				int index = innerManager.getDataSourceIndexByKey(name);
				DataSourceWrapper wrapper = innerManager.getDataSourceWrapperAt(index);
				if(wrapper != null) 
				{
					FileDataSource fds = (FileDataSource)wrapper.getDataSource();
					for(int j=0; j < dsw.length; j++) 
					{
						if(dsw[j] == null && fds.checkEquals(list[j]))
						{
							String fileName = fds.getFile().getName();
							// In the background the slot stays empty here, so the final loop
							// creates a reader for it that prepareManager later replaces with the
							// recorded one.
							if(workInBackground) {
								FileWrapper fileWrapper = new FileWrapper(j,list[j]);
								positionsMapping.put(new Integer(index),fileWrapper);
							}else{
								fds.setFile(list[j]); 
								wrapper.setDataSource(fds,fds.getName());
								dsw[j] = wrapper;
							}
							if(position == index) 
							{
								newPos = j;
							} 
							if(log.isDebugEnabled())
								{
									log.debug(" ("+j+" ) Old reader " + fileName +" changed with "+fds.getFile().getName());
								}
							break;
						}
					}
				}
			}
			// Every slot left empty gets a new reader built through createDataSourceWrapper.
			for(int j=0; j < dsw.length; j++)
			{
				if(dsw[j] == null)
				{
					dsw[j] = createDataSourceWrapper(list[j]);
					if(log.isDebugEnabled())
					{
						log.debug("create new reader ("+j+" ) = "+list[j].getName());
					}
				}
			} 
			innerLength = getLengthFromWrappers(dsw);
			if(!workInBackground)
			{
				setManagerData(newPos);//filling manager by files. 
			}else
			{
				setUpdated(true); 
			}
		}
		
		
		/**
		 * In the background, a new manager gets fresh wrappers around the same data sources, a
		 * copy of the wrappers map and the current position, so matching does not alter the
		 * manager being read. In the foreground the live manager is used directly.
		 */
		protected void init(boolean doInBackground)
		{
			if(doInBackground)
			{
				innerManager = new LinearMultiDataSourceManager();
				DataSourceWrapper[] dataSources = new DataSourceWrapper[manager.getDataSourceCount()];
				DataSourceWrapper oldWrapper = null;
				DataSourceWrapper newWrapper = null;
				for(int i=0; i < manager.getDataSourceCount(); i++)
				{
					oldWrapper = manager.getDataSourceWrapperAt(i);
					newWrapper = new DataSourceWrapper();
					newWrapper.setDataSource(oldWrapper.getDataSource(),oldWrapper.getKey());
					dataSources[i] = newWrapper;
				}
				innerManager.setDataSource(dataSources);
				HashMap wrappersMap = new HashMap();
				HashMap oldWrappersMap = manager.getWrappersMap();
				
				Set keys = oldWrappersMap.keySet();
				Iterator keysIterator = keys.iterator();
				Object currentKey = null;
				while(keysIterator.hasNext())
				{  
					currentKey = keysIterator.next();
					wrappersMap.put(currentKey,oldWrappersMap.get(currentKey));
				}
				innerManager.setWrappersMap(wrappersMap);
				innerManager.setPosition(manager.getCurrentPosition());
				innerLength = MultiFilesDataSource.this.length;
				positionsMapping = new HashMap();
				unchangesFileDataSources = new HashSet();
			}else
			{
				innerManager = manager;
				innerLength = MultiFilesDataSource.this.length;
			}
		}
		
		/**
		 * Runs on the caller of updateFromBackground: updates the unchanged readers unless
		 * skipUpdate is set, rebinds each moved reader, taken from the live manager at its old
		 * index, to its new file and slot, and then installs the list. The current position
		 * follows a moved current file to its new index; otherwise the old index is kept.
		 */
		protected void prepareManager() throws Exception
		{
			Iterator iterator = unchangesFileDataSources.iterator();
			FileDataSource currentFds = null; 
			while(iterator.hasNext())
			{	
				currentFds = (FileDataSource)iterator.next();
				if(!skipUpdate)
				{
					currentFds.update();
				}
			}
			Set keys = positionsMapping.keySet();
			iterator = keys.iterator();
			FileWrapper currentFileWrapper = null;
			DataSourceWrapper currentDataSourceWrapper = null;
			
			while(iterator.hasNext())
			{
				Object currentKey =  iterator.next();
				currentFileWrapper = (FileWrapper)positionsMapping.get(currentKey);
				if(currentFileWrapper!=null)
				{
					int currentIndex = currentFileWrapper.index;
					File currentFile = currentFileWrapper.file;
					int oldIndex = ((Integer)currentKey).intValue();
					currentDataSourceWrapper = manager.getDataSourceWrapperAt(oldIndex);
					if(currentDataSourceWrapper!=null)
					{
						currentFds = (FileDataSource)currentDataSourceWrapper.getDataSource();
						currentFds.setFile(currentFile);
						currentDataSourceWrapper.setDataSource(currentFds,currentFds.getName());
						dsw[currentIndex] = currentDataSourceWrapper;
					}
				}
			}
			
			int newPosition = manager.getCurrentPosition();
			currentFileWrapper = (FileWrapper)positionsMapping.get(new Integer(newPosition));
			if(currentFileWrapper!=null)
			{
				newPosition = currentFileWrapper.index;
			}
			setManagerData(newPosition);
			setPrepared(true);
			
		}
		
		/**
		 * Same choice as the outer setManagerData, on innerManager: with -1 the position is the
		 * last file with content, walking back no further than index 0, and if even that file is
		 * empty the last file is used. Sizes 0, 0, 0 give position 2.
		 */
		protected void  setManagerData(int newPosition){
			this.innerManager.setDataSource(dsw);
			if((newPosition == -1) && (dsw.length>0))
			{
				newPosition = innerManager.getDataSourceCount() - 1;
				if(dsw.length>1)
				{
					DataSourceWrapper dsw = innerManager.getDataSourceWrapperAt(newPosition);
					if(dsw!=null)
					{
						while(dsw.getSize() == 0 && (newPosition > 0))
						{
							dsw = innerManager.getDataSourceWrapperAt(--newPosition);
						}
					}
					if(dsw!=null && newPosition == 0 && dsw.getSize() == 0){
						newPosition = innerManager.getDataSourceCount() - 1;
					}
					dsw = null;
				}
			}
			this.innerManager.setPosition(newPosition);
		}
		public long getLength() {
			return innerLength;
		}
		public LinearMultiDataSourceManager getManager() {
			return innerManager;
		}
		public boolean isUpdated() {
			return updated;
		}
		public void setUpdated(boolean updated) {
			this.updated = updated; 
		}
		public boolean isPrepared() {
			return prepared;
		}
	
		public void setPrepared(boolean prepared) {
			this.prepared = prepared;
		}
		/**
		 * Pairs a reader's new slot with the file it moves to, for prepareManager.
		 */
		class FileWrapper
		{
			int index;
			File file;
			FileWrapper(int index,File file){
				this.index = index;
				this.file = file;
			} 
		}
		public void setWorkInBackground(boolean workInBackground) {
			this.workInBackground = workInBackground;
		}
		
	}
	
	
	public ArrayList getLocationsInfoList() { 
		return locationsInfoList; 
	} 
	
	public void setLocationsInfoList(ArrayList locationsInfoList)
	{
		this.locationsInfoList = locationsInfoList;
	}
	
	/**
	 * Appends a location per expression without clearing existing ones; the comparator gains the
	 * expressions but keeps its primary expression.
	 */
	public void updateLocationsInfoList(ArrayList nameExprList)
	{
		if(nameExprList == null)
			return;
		MultiFileLocationInfo locationInfo = null;
		LogFileFilter logFilter = null;
		for (int i = 0; i < nameExprList.size(); i++)
		{
			NameExpression expr = (NameExpression)nameExprList.get(i);
			File dir = new File(expr.getRootPath());
			if(useFileFilterConfiguration)
			{
				logFilter = new LogFileFilter(expr,fileFilterConfiguration);
			}
			else
			{
				logFilter = new LogFileFilter(expr);
			}
			locationInfo = new MultiFileLocationInfo(dir, expr,logFilter);
			dateCompare.addNexp(expr);
			locationsInfoList.add(locationInfo);
		
		}
	}
	/**
	 * The final value is whether any location has a dynamic type other than 4: types 4 and 4 give
	 * false, 4 and 1 give true, and an empty list gives false.
	 */
	public void setAlllocationsStatus(){
		boolean foundOnlineLocation = false;
		if((locationsInfoList == null)||locationsInfoList.size() == 0)
		{
			setAllLocationsOffline(false);
		}
		NameExpression nexpr = null;
		for(int i=0;i<locationsInfoList.size();i++) {
			MultiFileLocationInfo locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);
			nexpr = locationInfo.getNexpr(); 
			if(nexpr!=null && nexpr.getLogDynamicType() != 4) {
				foundOnlineLocation  = true;
				setAllLocationsOffline(true);
				break;
			}
		}
		
		setAllLocationsOffline(foundOnlineLocation);
	}
	/**
	 * Keeps a directory prefix only where one path is a string prefix of the other: "/logs/a/b"
	 * then "/logs/a" gives "/logs/a", a following "/logs/a/c" keeps it, and "/var" turns it into
	 * NO_COMMON_DIR for good. The test is on raw strings, so "/logs/ab" counts as under "/logs/a".
	 */
	protected void updateCommonDir(String path) {
		if(this.commonDirPreffix != null && this.commonDirPreffix.equals(NO_COMMON_DIR))
			return;
		if(this.commonDirPreffix != null && this.commonDirPreffix.length() != 0){
			if(this.commonDirPreffix.length() > path.length()) {
				if(this.commonDirPreffix.startsWith(path))
				{
					this.commonDirPreffix = path;
				}else{
					this.commonDirPreffix = NO_COMMON_DIR;
				}
			}else if(!path.startsWith(this.commonDirPreffix)) {
				this.commonDirPreffix = NO_COMMON_DIR;
			}
		}else this.commonDirPreffix = path;
	}
	
	public boolean isAllLocationsOffline() {
		return isAllLocationsOffline;
	}
	public void setAllLocationsOffline(boolean isAllLocationsOffline) {
		this.isAllLocationsOffline = isAllLocationsOffline;
	}
	
	/**
	 * Joins one directory-and-pattern string per location, without separators, turning brace
	 * placeholders into "*". The brace pattern is greedy, so "app{x}-{y}.log" under "/logs"
	 * becomes "/logs/app*.log". Null when there is no location list.
	 */
	public String getInfo()
	{
		if(locationsInfoList != null)
		{
			StringBuffer sb = new StringBuffer();
			MultiFileLocationInfo locationInfo = null;
			NameExpression nexpr = null;
			for (int i = 0; i < locationsInfoList.size(); i++)
			{
				locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);
				nexpr = locationInfo.getNexpr();
				if(nexpr!=null){
					String namePattern = nexpr.getZalmerioNamePatternsStr();
					String dir = nexpr.getDirectory();
					if(dir!=null && dir.length() > 0 && !dir.endsWith("/"))
					{
						dir+="/";
					}
					if(namePattern!=null)
					{
						namePattern = namePattern.replaceAll("\\{.*\\}", "*");
						namePattern = namePattern.replaceAll("(\\*)+", "*");
					}
					sb.append(dir+namePattern);
				}
			}
			return sb.toString();
		}
		return null;
	}
    public long getSize() 
    {
        return length;
    }
    /**
     * Sums every wrapper's size; a null array gives 0.
     */
    protected long getLengthFromWrappers(DataSourceWrapper[] dsw)
    {
    	long l = 0;
		if(dsw != null)	{
			for(int i=0; i < dsw.length; i++)
				l+=dsw[i].getSize();	
		}
		return l;
    }


    public FileDSHeaderBuilder getHeaderBuilder() {
		return headerBuilder;
	}
	public void setHeaderBuilder(FileDSHeaderBuilder headerBuilder) {
		this.headerBuilder = headerBuilder;
	}
	public boolean isDynamicFile() {
		return dynamicFile;
	}
	/**
	 * Also pushes the flag to every reader already created; new readers take it, narrowed by file
	 * type, in createDataSource.
	 */
	public void setDynamicFile(boolean dynamicFile) {
		this.dynamicFile = dynamicFile;
		for(int i = 0; i < manager.getDataSourceCount(); i++) {
			((FileDataSource) manager.getDataSourceAt(i)).setDynamicFile(dynamicFile);
		}
	}
	
	public String getFileType() {
		return fileType;
	}
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	
	public boolean isSortByLastUpdate() {
		return sortByLastUpdate;
	}
	/**
	 * The comparator sorts by file-name attributes whenever last-update sorting is off.
	 */
	public void setSortByLastUpdate(boolean sortByLastUpdate) {
		this.sortByLastUpdate = sortByLastUpdate;
		dateCompare.setSortByFileNamesAttributes(!sortByLastUpdate);
	}
	
	public AuthenticationAccount getAuthAcc() {
		return authAcc;
	}
	public void setAuthAcc(AuthenticationAccount authAcc) {
		this.authAcc = authAcc;
	}
	/**
	 * Tries the reader whose name matches the meta data first, then every other reader from the
	 * last to the first, returning the first whose meta data matches.
	 */
	public DataSource getDataSource(DataSourceMetaData meta) {
		int fileDsCount = manager.getDataSourceCount();
		int index = manager.getDataSourceIndexByKey(meta.getDsName());
		if(index >= 0) { 
			DataSource ds = manager.getDataSourceAt(index);
			if((ds instanceof FileDataSource) && ((FileDataSource)ds).metaDataMatches(meta)) {
				return ds;
			}
		}
		for(int i = fileDsCount - 1; i >= 0; i--) {
			if((index >= 0) && (i == index)) {
				continue;
			}
			DataSource ds = manager.getDataSourceAt(i);
			if((ds instanceof FileDataSource) && ((FileDataSource)ds).metaDataMatches(meta)) {
				return ds;
			}
		}
		return null;
	} 
	
	/**
	 * Finds the reader for a meta data entry; readers already in mappedDataSources are skipped and
	 * each match is added to it. The name match is taken when its file is not older than the
	 * meta's last-modified time and its meta data matches. Otherwise, with a timestamp, readers
	 * are searched forward from the earliest usable one not older than it; without one, from last
	 * to first. getDataSourceByMetaDataLastModified is the fallback, and updateManager moves the
	 * current position to the match.
	 */
	public DataSourceWrapper getDataSourceByMetaData(DataSourceMetaData meta,HashSet mappedDataSources,boolean updateManager) {
		long metaLastModified = -1; 
		if(meta instanceof FileDataSourceMetaData) {
			metaLastModified = ((FileDataSourceMetaData)meta).getLastModified();
		}
		int fileDsCount = manager.getDataSourceCount();
		if(writeToDebugLog) {
			writeDebugLog("Looking for data source matching meta data where data source count is "+manager.getDataSourceCount());
		}
		int index = manager.getDataSourceIndexByKey(meta.getDsName());
		if(writeToDebugLog) {
			writeDebugLog("Index for data source "+meta.getDsName()+" by name is "+index);
		}
		if(index >= 0) {
			DataSourceWrapper dsw = manager.getDataSourceWrapperAt(index);
			DataSource ds = (dsw!=null?dsw.getDataSource():null);
			if((mappedDataSources != null) && mappedDataSources.contains(ds)) {
				if(writeToDebugLog) {
					writeDebugLog("2. Data source by name fails to match meta data");
				}
			} else
			if((ds instanceof FileDataSource)) {
				FileDataSource fds = (FileDataSource)ds;
				if (((metaLastModified == -1) || (fds.getLastModified() >= metaLastModified)) && fds.metaDataMatches(meta)) {
					if(mappedDataSources != null) { 
						mappedDataSources.add(ds);
					}
					if(updateManager) {
						manager.setPosition(index);
					} 
					if(writeToDebugLog) {
						writeDebugLog("Index of matched data source by name is "+index);
					}

					return dsw;
				} else
				{
					if(writeToDebugLog) {
						writeDebugLog("1. Data source by name fails to match meta data");
					}
				}
			} else
			{
				if(writeToDebugLog) {
					writeDebugLog("2. Data source by name fails to match meta data");
				}
			}
		} else
		{
			if(writeToDebugLog) {
				writeDebugLog("3. Data source by name fails to match meta data");
			}
		}
		// Walks back from the last reader while usable readers are not older than the meta, so
		// startIndex ends at the earliest of that trailing run. With modification times 10, 20, 30
		// and 40 and a meta time of 25, the walk stops at 20 and matching starts at index 2.
		if(metaLastModified != -1) {
			int startIndex = 0;
			for(int i = fileDsCount - 1; i >= 0; i--) {
				DataSource ds = manager.getDataSourceAt(i);
				if((mappedDataSources != null) && mappedDataSources.contains(ds)) {
					continue;
				}
				if((ds instanceof FileDataSource)) {
					if(i == index) {
						continue;
					}
					FileDataSource fds = (FileDataSource)ds;
					if(isDataSourceOk( fds)) {
						if(fds.getLastModified() < metaLastModified) {
							break;
						}
						startIndex = i;
					}
				}
			}
			if(writeToDebugLog) {
				writeDebugLog("Start index to begin matching of data sources is "+startIndex);
			}
			for(int i = startIndex; i < fileDsCount; i++) {
				DataSourceWrapper dsw = manager.getDataSourceWrapperAt(i);
				DataSource ds = (dsw!=null?dsw.getDataSource():null);
				if((mappedDataSources != null) && mappedDataSources.contains(ds)) {
					continue;
				}
				if((ds instanceof FileDataSource)) {
					if(i == index) {
						continue;
					}
					FileDataSource fds = (FileDataSource)ds;
					if(isDataSourceOk( fds) && fds.metaDataMatches(meta)) {
						if(mappedDataSources != null) { 
							mappedDataSources.add(ds);
						}
						if(writeToDebugLog) {
							writeDebugLog("Index of matched data source is "+i);
						}
						if(updateManager) {
							manager.setPosition(i);
						}
						return dsw;
					}
				}
			}
		} else {
			for(int i = fileDsCount - 1; i >= 0; i--) {
				DataSourceWrapper dsw = manager.getDataSourceWrapperAt(i);
				DataSource ds = (dsw!=null?dsw.getDataSource():null);
				if((mappedDataSources != null) && mappedDataSources.contains(ds)) {
					continue;
				}
				if((ds instanceof FileDataSource)) {
					if(i == index) {
						continue;
					}
					FileDataSource fds = (FileDataSource)ds;
					if(isDataSourceOk( fds) && fds.metaDataMatches(meta)) {
						if(mappedDataSources != null) { 
							mappedDataSources.add(ds);
						}
						if(writeToDebugLog) {
							writeDebugLog("Index of matched data source (meta has no last modified) is "+i);
						}
						if(updateManager) {
							manager.setPosition(i);
						}
						return dsw;
					}
				}
			}
		}
		return getDataSourceByMetaDataLastModified(meta, mappedDataSources,updateManager);
	}
	/**
	 * Picks by time alone: walking back from the last reader, each usable reader not older than
	 * the meta time becomes the result until an older one stops the walk. Times 10, 20, 30 and 40
	 * with a meta time of 25 give index 2, and with updateManager the position ends there. A meta
	 * without a positive time gives null.
	 */
	protected DataSourceWrapper getDataSourceByMetaDataLastModified(DataSourceMetaData meta,HashSet mappedDataSources,boolean updateManager) {
		int fileDsCount = manager.getDataSourceCount();
		long mdLastModified = -1;
		if(meta instanceof FileDataSourceMetaData) {
			mdLastModified = ((FileDataSourceMetaData)meta).getLastModified(); 
		}
		if(mdLastModified <= 0) {
			return null; // there is no meaning of get by data source by last modified when MD has no last modified
		}
		DataSourceWrapper result = null;
		for(int i = fileDsCount - 1; i >= 0; i--) {
			DataSourceWrapper dsw = manager.getDataSourceWrapperAt(i);
			if((mappedDataSources == null) || !mappedDataSources.contains(dsw)) {
				DataSource ds = (dsw!=null?dsw.getDataSource():null);
				if((ds instanceof FileDataSource)) {
					FileDataSource fds = (FileDataSource)ds;
					if(isDataSourceOk( fds)) {
						long dsLastModified = fds.getLastModified(); 
						if(dsLastModified < mdLastModified) {
							break;
						}
						if(updateManager) {
							manager.setPosition(i);
						}
						result = dsw;
					}
				}
			}
		}
		if(result != null && mappedDataSources != null) {
			mappedDataSources.add(result);
		}
		return result;
	}
	/**
	 * A reader counts only when it has a LinearFileReader reporting a positive length; a failure
	 * reading the length is logged and counts as unusable.
	 */
	protected boolean isDataSourceOk(FileDataSource ds) {
		LinearFileReader reader = ds.getLinearFileReader();
		if(reader!=null) {
			try {
				long length = reader.length();
				if(length <= 0) {
					return false;
				}
				return true;
			} catch (Exception e) {
				log.error("Failed to length of " + ds, e);			
				return false;
			}
		}
		return false;
	}
	/**
	 * Messages go out at error level, gated only by writeToDebugLog.
	 */
	Logger debugLog = Logger.getLogger(MultiFilesDataSource.class);
	boolean writeToDebugLog = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dataSource.inputs.io.MultiFilesDataSource.writeToDebugLog", false);
	protected void writeDebugLog(String message,Throwable e) {
		debugLog.error(message, e);
	}
	protected void writeDebugLog(String message) {
		debugLog.error(message);
	}
	public boolean dsEmpty() {
		return isAllLocationsEmpty();
	}
	public int getFileBehavior() {
		return fileBehavior;
	}
	/**
	 * Value 1 is stored as 0; any other value is kept.
	 */
	public void setFileBehavior(int fileBehavior) {
		if(fileBehavior == 1)
		{
			fileBehavior = 0;
		}
		this.fileBehavior = fileBehavior;
	}
	
	public boolean isAllowPopulateFileListInBackground() {
		return allowPopulateFileListInBackground;
	}
	public void setAllowPopulateFileListInBackground(boolean allowPopulateFileListInBackground) {
		this.allowPopulateFileListInBackground = allowPopulateFileListInBackground;
	}
	public boolean isForceMetaDataCheck() {
		return forceMetaDataCheck;
	}
	public void setForceMetaDataCheck(boolean forceMetaDataCheck) {
		this.forceMetaDataCheck = forceMetaDataCheck;
	}
	public int getLastPosOfSumLength() {
		return lastPosOfSumLength;
	}
	public void setLastPosOfSumLength(int lastPosOfSumLength) {
		this.lastPosOfSumLength = lastPosOfSumLength;
	}
	public long getSumLengthAtPosition() {
		return sumLengthAtPosition;
	}
	public void setSumLengthAtPosition(long sumLengthAtPosition) {
		this.sumLengthAtPosition = sumLengthAtPosition;
	}
	public boolean isIgnoreConnectionStatus() {
		return ignoreConnectionStatus;
	}
	public void setIgnoreConnectionStatus(boolean ignoreConnectionStatus) {
		this.ignoreConnectionStatus = ignoreConnectionStatus;
	}
	public boolean isAllLocationsEmpty() {
		return allLocationsEmpty;
	}
	public void setAllLocationsEmpty(boolean allLocationsEmpty) {
		this.allLocationsEmpty = allLocationsEmpty;
	}
	public boolean isHostVerification() {
		return hostVerification;
	}
	public void setHostVerification(boolean hostVerification) {
		this.hostVerification = hostVerification;
	}
	/**
	 * Marks the source as not cacheable when it has a header builder or an inline account, since
	 * the cache keeps only an account id for lookup; otherwise it adds this source's key part, a
	 * filled LogFilesSourceInfoCache and the factory's part.
	 */
	@Override
	public void getLogInfoCache(LogManagerInfoCache logInfo,StringBuffer buffer) {
		if((headerBuilder != null) || ((authAcc != null) && !useAccountId)) 
		{
			logInfo.setSupported(false);
			return ;
		}
		 
		updateLogDataSourceInfoKey(buffer);
		LogDataSourceInfoCache dsInfo = createLogDataSourceInfoCache();
		if(dsInfo != null) {
			updateLogDataSourceInfoCache(logInfo, (LogFilesSourceInfoCache)dsInfo);
			logInfo.setDataSourceInfo(dsInfo);
		}
		if(getDataSourceFactory() != null) 
		{
			getDataSourceFactory().getLogInfoCache(logInfo,buffer);
		}
	}
	
	/**
	 * Clones through the parent, then copies the cached settings and, when the factory can clone
	 * itself from the cache, uses that factory.
	 */
	@Override
	public LinearDataSource cloneFromInfoCache(LogManagerInfoCache infoCache) {
		MultiFilesDataSource result =  (MultiFilesDataSource)super.cloneFromInfoCache(infoCache);
		if(infoCache!=null && infoCache.getDataSourceInfo() != null) {
			cloneFromDSInfoCache(result,infoCache,(LogFilesSourceInfoCache)infoCache.getDataSourceInfo());
		}
		if(getDataSourceFactory()!= null)
		{
			DataSourceFactory resultFactory = getDataSourceFactory().cloneFromInfoCache(infoCache);
			if(resultFactory!=null) {
				result.dataSourceFactory = resultFactory; 
			}
		}
		return result;
	}
	
	/**
	 * Copies the cached settings straight into the fields, using a setter only for file behavior;
	 * the locations list is replaced only when the cache has one.
	 */
	public void  cloneFromDSInfoCache(MultiFilesDataSource result,LogManagerInfoCache infoCache,LogFilesSourceInfoCache dsInfo) {
		result.doUpdateOnInit = dsInfo.isDoUpdateOnInit();
		result.dynamicFile = dsInfo.isDynamicFile();
		result.setFileBehavior(dsInfo.getFileBehavior());
		result.fileFilterConfiguration = dsInfo.getFilterConfig();
		if(dsInfo.getLocationsInfoList() != null) {
			result.locationsInfoList = dsInfo.getLocationsInfoList();
		}
		result.sortByLastUpdate = dsInfo.isSortByLastUpdate();
		result.updateLines = dsInfo.isUpdateLines();
		result.dataFilterQuery = dsInfo.getDataFilterQuery();
		result.encoding = dsInfo.getEncoding();
		result.lineReaderConfig = dsInfo.getLineReaderConfig();
		cloneFromDSAccountInfoCache(result,infoCache,dsInfo);
	}
	
	/**
	 * The account is restored only by id, and only when the AddressBook returns an authentication
	 * account.
	 */
	public void  cloneFromDSAccountInfoCache(MultiFilesDataSource result,LogManagerInfoCache infoCache,LogFilesSourceInfoCache dsInfo) {
		String accId = dsInfo.getAccountId();
		if(accId != null && accId.length() > 0) {
			Account acc = AddressBook.getInstance().getAccountById(accId);
			if(acc instanceof AuthenticationAccount) {
				result.authAcc = (AuthenticationAccount) acc;
			}
		}
	}
	
	protected LogFilesSourceInfoCache createLogDataSourceInfoCache() {
		return new LogFilesSourceInfoCache();
	}
	
	protected void updateLogDataSourceInfoCache(LogManagerInfoCache logInfo,LogFilesSourceInfoCache dsInfo) 
	{
		AuthenticationAccount acc = getAuthAcc();
		if(acc != null) { 
			dsInfo.setAccountId(acc.getId());
		}
		dsInfo.setDoUpdateOnInit(isDoUpdateOnInit());
		dsInfo.setDynamicFile(isDynamicFile());
		dsInfo.setFileBehavior(getFileBehavior());
		dsInfo.setFilterConfig(getFileFilterConfiguration()); 
		dsInfo.setLocationsInfoList(getLocationsInfoList());
		dsInfo.setSortByLastUpdate(isSortByLastUpdate());
		dsInfo.setUpdateLines(isUpdateLines());
		dsInfo.setDataFilterQuery(getDataFilterQuery());
		dsInfo.setDataDateFilter(getDataDateFilter());
		dsInfo.setEncoding(getEncoding());
		dsInfo.setLineReaderConfig(getLineReaderConfig());
	}
	/**
	 * The key part is "ds:" followed by the instance key and a semicolon, here
	 * "ds:LogMultiFileDataSource;".
	 */
	protected void updateLogDataSourceInfoKey(StringBuffer buffer) {
		buffer.append("ds:").append(getInstanceKey()).append(";");
	}
	/**
	 * First non-empty source pattern in location order, or null.
	 */
	public String getSourcePattern() {
		if(locationsInfoList != null)
		{ 
			MultiFileLocationInfo locationInfo = null;
			NameExpression nexpr = null;
			for (int i = 0; i < locationsInfoList.size(); i++)
			{
				locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);
				nexpr = locationInfo.getNexpr();
				if(nexpr!=null){
					String sourcePattern = nexpr.getSourcePattern();
					if(sourcePattern != null && sourcePattern.length() > 0) 
					{
						return sourcePattern;
					}
				}
			}
			return null;	
		}else {
			return null;
		}
	}
	public boolean isUsingSourcePattern() {
		if(locationsInfoList != null)
		{
			MultiFileLocationInfo locationInfo = null;
			NameExpression nexpr = null;
			for (int i = 0; i < locationsInfoList.size(); i++)
			{
				locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);
				nexpr = locationInfo.getNexpr();
				if(nexpr!=null) {
					String sourcePattern = nexpr.getSourcePattern();
					if(sourcePattern != null && sourcePattern.length() > 0 ) 
					{
						return true;
					}
				}
			}
			return false;	
		}else
		{
			return false;
		}
	}
	/**
	 * Creates a header builder from the parser only when none exists, and keeps it only if it
	 * yields a date pattern, a non-negative group number and a date format.
	 */
	public void updateHeaderBuilder(MultiPatternsParser multiPatternsParser) {
		if(this.headerBuilder == null) {
			FileDSHeaderBuilder hb = new FileDSHeaderBuilder();
			hb.updateDateFormat(multiPatternsParser);
			if(hb.getDatePattern()!=null && hb.getGroupNumber()>=0 && hb.getDateFormat()!=null)
			{
				this.headerBuilder = hb;
			}
		}
	}
	/**
	 * Groups the readers by source key, dropping those without one, and returns one clone per key
	 * whose manager holds only that key's readers and whose locations include only that key's
	 * files.
	 */
	public HashMap<String,MultiFilesDataSource> splitBySourceKeys() {
		HashMap<String,MultiFilesDataSource> result = new HashMap<String,MultiFilesDataSource>();
		int dsCount = manager.getDataSourceCount();
		HashMap<String,List<DataSourceWrapper>> dsWrappers=  new HashMap<String,List<DataSourceWrapper>>();
		for(int i=0;i<dsCount;i++) {
			DataSourceWrapper wrapper = manager.getDataSourceWrapperAt(i);
			DataSource dataSource =  wrapper.getDataSource();
			if(dataSource instanceof LinearDataSource) {
				LinearDataSource lds = (LinearDataSource)dataSource;
				String sourceKey = lds.getSourceKey();
				if(sourceKey != null) {
					List<DataSourceWrapper> sourceWrappers = dsWrappers.get(sourceKey);
					if(sourceWrappers == null) {
						sourceWrappers = new ArrayList<DataSourceWrapper>();
						dsWrappers.put(sourceKey,sourceWrappers);
					}
					sourceWrappers.add(wrapper);
				}
			}
		}
		if(dsWrappers.size() > 0)
		{
			Iterator<Map.Entry<String,List<DataSourceWrapper>>> it = dsWrappers.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String,List<DataSourceWrapper>> entry = it.next();
				String sourceKey = entry.getKey();
				List<DataSourceWrapper> sourceWrappers = entry.getValue();
				MultiFilesDataSource mdfs = (MultiFilesDataSource)this.clone();
				if(mdfs!=null) {
					// Each split source gets its own manager and location list here, built from
					// its group and key.
					mdfs.manager = createManager(sourceWrappers);
					mdfs.locationsInfoList = createlocationsInfoList(sourceKey);
					result.put(sourceKey,mdfs);
				}
			}
		} 
		return result;
	}
	

	protected LinearMultiDataSourceManager createManager(List<DataSourceWrapper> wrappers)
	{
		LinearMultiDataSourceManager manager = new LinearMultiDataSourceManager();
		manager.setDataSource(wrappers.toArray(new DataSourceWrapper[wrappers.size()]));
		return manager;
	}

	/**
	 * Each location is cloned with a new filter configuration that holds only the files-to-include
	 * key; other filter settings of the original are not carried over.
	 */
	protected ArrayList createlocationsInfoList(String sourceKey) {
		if(locationsInfoList!=null){
			ArrayList sourceLocationsInfoList = new ArrayList();
			for(int i=0;i<locationsInfoList.size();i++) {
				MultiFileLocationInfo locationInfo = (MultiFileLocationInfo) locationsInfoList.get(i);
				locationInfo = (MultiFileLocationInfo)locationInfo.clone();
				FileFilterConfiguration fileFilterConfiguration = new FileFilterConfiguration();
				fileFilterConfiguration.setFilesToInclude(sourceKey);
				LogFileFilter logFileFilter = new LogFileFilter(locationInfo.getNexpr(),fileFilterConfiguration);
				locationInfo.setLogfilt(logFileFilter);
				sourceLocationsInfoList.add(locationInfo);
			}
			return sourceLocationsInfoList; 
		}
		return null;
	}
	/**
	 * Returns null, after logging, when cloning is refused; splitBySourceKeys checks for it.
	 */
	public Object clone() {
		MultiFilesDataSource mdfs = null;
		try {
			mdfs = (MultiFilesDataSource)super.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone MultiFilesDataSource",e);
		}
		return mdfs;
	}

	public LinearLineReaderConfig getLineReaderConfig() {
		return lineReaderConfig;
	}

	public void setLineReaderConfig(LinearLineReaderConfig lineReaderConfig) {
		this.lineReaderConfig = lineReaderConfig;
	}

	public boolean isInternal() {
		return isInternal;
	}

	public void setInternal(boolean isInternal) {
		this.isInternal = isInternal;
	}

	public boolean isUseNativeFileSystem() {
		return useNativeFileSystem;
	}

	public void setUseNativeFileSystem(boolean useNativeFileSystem) {
		this.useNativeFileSystem = useNativeFileSystem;
	}

	public Boolean getForceLineChars() {
		return forceLineChars;
	}

	public void setForceLineChars(Boolean forceLineChars) {
		this.forceLineChars = forceLineChars;
	} 
}
