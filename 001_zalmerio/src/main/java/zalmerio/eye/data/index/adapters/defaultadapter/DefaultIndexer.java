package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogDocMergePolicy;
import org.apache.lucene.index.LogMergePolicy;
import org.apache.lucene.index.MergeScheduler;
import org.apache.lucene.index.SegmentInfoPerCommit;
import org.apache.lucene.index.SerialMergeScheduler;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Version;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.index.IndexingRequest;
import zalmerio.eye.data.index.ZalmerioReader;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.KeepLastNCommitsDeletionPolicy;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.FileDataSourceMetaData;
import zalmerio.eye.data.log.files.MultiFilesDataReference;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.info.LogIndexingInfo;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceWrapper;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.source.meta.MetaDataWrapper;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.util.ZalmerioUtil;

public class DefaultIndexer extends IndexAdapter {

	public static final String ANALYZER_ELE = "Analyzer";
	public static final String SUPPORTED_TYPES_ATT = "supportedTypes";

	/**
	 * The two sizes are 100,000 and 1,000,000. The WIN variants below are 100 and 500.
	 */
	protected final static long MIN_DELTA_TO_INDEX = 100 * 1000l;

	protected final static long MAX_DELTA_TO_AUTO_INDEX = 1000 * 1000l;

	/**
	 * A value of -1 is the default for the interval settings when the property is absent.
	 */
	protected final static long COMMIT_SIZE_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("index.adapters.defaultadapter.commitSizeInterval", -1l);

	protected final static long COMMIT_TIME_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("index.adapters.defaultadapter.commitTimeInterval", -1l);

	protected final static long GC_SIZE_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("index.adapters.defaultadapter.gcSizeInterval", -1l);

	protected final static double STALE_DOCS_RATIO_FOR_OPTIMIZING = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsDouble("index.adapters.defaultadapter.staleDocsRationForOptimizing", 20d);

	protected final static long MIN_WIN_DELTA_TO_INDEX = 100;

	protected final static long MAX_WIN_DELTA_TO_AUTO_INDEX = 500;

	public double RAM_BUFFER_SIZE_MB = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("index.adapters.defaultadapter.ramBufferSizeMB", 16);

	public int MERGE_FACTOR = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.mergeFactor", -1);

	public boolean OPTIMIZE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.optimize", true);

	public boolean RUN_FROM_LAST_INDEXED_DATA_SROUCE_ONLY = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.runFromLastIndexedDataSourceOnly", false);

	public boolean INDEX_EMPTY_LOGS = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.indexEmptyLogs", true);

	public int DATA_SROUCE_MAPPING_FIRST_SLEEP_INTERVAL = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsInt("index.adapters.defaultadapter.dataSoureMapping.firstSleepInterval", 2000);

	public int DATA_SROUCE_MAPPING_SECOND_SLEEP_INTERVAL = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsInt("index.adapters.defaultadapter.dataSoureMapping.secondSleepInterval", 10000);

	public int DATA_SROUCE_MAPPING_THIRD_SLEEP_INTERVAL = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsInt("index.adapters.defaultadapter.dataSoureMapping.thirdSleepInterval", 2000);

	public boolean MARK_INDEX_FOR_MAINTENANCE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.markForMaintenance", true);

	public boolean STOP_ON_CHARSTREAM_FAILURE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.stopOnStreamError", false);

	public static final String DATE_TERMS_RESOLUTION_STR = Configuration.getInstance().getPropertiesManager().getProperty("index.adapters.defaultadapter.dateFieldsResolution", "minute");

	public static final long IN_PROCESS_FILE_CHECK_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("index.adapters.defaultadapter.inProcessFileCheckInterval",
			1000);

	public static final long REMOVE_INDEX_FILE_CHECK_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("index.adapters.defaultadapter.removeIndexFileCheckInterval",
			1000);

	public static final long UPDATE_SLOT_INDEX_SIZE_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("index.adapters.defaultadapter.updateSlotIndexSizeInterval",
			10000);

	public static final String MAX_REF_FILE_PROP = "maxRefFile";

	public static final String MAX_REF_KEY_PROP = "maxRefKey";

	public static final String MAX_REF_LENGTH_PROP = "maxRefLength";

	public static final String INDEXING_VERSION_PROP = "indexingVersion";

	public static final String DATE_SEARCH_SUPPORT_PROP = "dateSearchSupport";

	public static final String MAX_DATE_PROP = "maxDate";

	public static final String NUM_DOCS_PROP = "numDocs";

	public static final String NUM_DELETED_DOCS_PROP = "numDeletedDocs";

	public static final String INDEX_DATA_SIZE_PROP = "indexDataSize";

	public static final String DATA_SOURCE_SIZE_PROP = "dsSize";

	public static final String INDEX_SIZE_PROP = "indexSize";

	public static final String AVERAGE_DAILY_INDEX_DATA_SIZE_PROP = "averageDailyIndexDataSize";

	public static final String MAX_DAILY_INDEX_DATA_SIZE_PROP = "maxDailyIndexDataSize";

	public static final String INITIAL_INDEX_TO_DATA_SIZE_RATIO_PROP = "initialIndexToDataSizeRatio";

	public static final String TOTAL_INDEXED_FILES = "totalIndexedFiles";

	public static final String LAST_INDEXED_FILE = "lastIndexedFile";

	public static final String INDEX_MAX_REF_FILE_NAME = "indexMaxRef";

	public static final String INDEX_STATIC_FILE_NAME = "indexStatic";

	public static final String FIRST_DATE_SUPPORTED_DOCUMENT = "firstDateSupportedDocument";

	public static final String INDEX_MAX_REF_INFO_FILE_NAME = "indexMaxRefInfo.ser";
	
	public static final String LOG_INFO_FILE_NAME = "logInfo";
	
	protected static int UPDATE_INDEX_RESULT_OK = 0;

	protected static int UPDATE_INDEX_RESULT_INDEX_READER_ERROR = 1;

	protected static int UPDATE_INDEX_RESULT_DATA_SOURCE_MAPPING_ERROR = 2;

	protected static boolean REMOVE_INDEX_IF_NO_FILES = true;

	public static int NUMBER_RECORDS_TO_SEARCH_FOR_DATE = 100;

	protected static final Logger log = Logger.getLogger(DefaultIndexer.class);

	protected static Logger debugLog = Logger.getLogger(Configuration.getInstance().getPropertiesManager().getProperty("index.adapters.defaultadapter.debugLog", "scanner"));

	static {
		String disableLocks = Configuration.getInstance().getPropertiesManager().getProperty("disableLuceneLocks", "true");
		System.setProperty("disableLuceneLocks", disableLocks);
	}

	/**
	 * A single static scheduler shared by all instances of this class.
	 */
	protected static MergeScheduler globalMergeScheduler = new SerialMergeScheduler();

	protected LinearBrowsingManager lbm;

	protected String lbmId;

	protected int version;

	protected IndexWriter indexWriter;

	protected KeepLastNCommitsDeletionPolicy commitsDeletionPolicy;

	protected ZalmerioAnalyzer analyzer = new ZalmerioAnalyzer();

	protected HashSet supportedTypesSet = new HashSet();

	protected Calendar cal = null;

	protected DataSourceInfo dataSourceInfos[];

	protected HashMap metaDataToDataSource = new HashMap();

	protected HashMap dataSourceToMetaData = new HashMap();

	protected HashMap dataSourceKeysToMetaData = new HashMap();

	protected HashMap dataSourcesToRemove = new HashMap();

	protected MetaDataWrapper lastFileDataSourceMetaWrapper;
	protected HashSet mappedDataSourcesWrappers = new HashSet();

	protected HashMap fileNameToRefMap = new HashMap();

	protected VersionFileNamesMapper fileNamesMapper;

	protected int numDocs = 0;

	protected int numDeletedDocs = 0;

	protected long newlyIndexedDataSize = 0;

	protected long sizeOfDeletedData = 0;

	protected boolean create = false;

	protected FileDataSource currentFileDs = null;

	protected FileDataSourceMetaData currentFileDsMeta;

	protected MultiFilesDataSource mfds = null;

	protected LinearMultiDataSourceManager lmdsm;

	protected LinearDataSource generalDS;

	protected ZalmerioReader reader = null;

	protected ZalmerioCharStream charStream = null;

	protected int currentFileDSpos;

	protected int fileDsCount;

	protected long dataSourceTotalSize;

	protected long metaDataTotalSize = 0l;

	protected Document doc = null;

	protected MultiFilesDataReference maxRef;

	protected DataReference maxGeneralRef;

	protected DataSourceMetaData maxRefDsMeta;

	protected String maxRefFile;

	protected String maxRefKey;

	protected String maxRefLength;

	protected int currentFileNamesMappingVersion = 0;
	protected boolean needToUpdateMetaData = false;

	protected Properties maxRefProperties = null;
	protected String previousMaxRefFile;
	protected String previousMaxRefLength;
	protected String previousMaxRefKey;
	protected long previousMaxRefLen = -1;

	protected long previousIndexedDataSize = 0;

	protected boolean isIndexWriter = true;

	protected boolean writeMetaData = true;

	protected boolean isMainIndexer = true;

	protected boolean updateDataSource = true;

	protected boolean disposeLbm = true;

	protected boolean docCreated = false;

	protected boolean updateIndex = true;

	protected boolean checkAgainstIndexMaxRefInfo = false;

	protected boolean updateSlotIndexSize = true;

	protected boolean indexMaxRefInfoForceSave = false;

	protected boolean isMultiThreadedIndexing = false;

	protected DataReference minCsDataRef = null;

	protected DataReference maxCsDataRef = null;

	protected Thread taskThread;

	protected Object taskLock = new Object();

	protected boolean cancel = false;

	protected boolean doClear = false;

	protected double cpuLimit = -1;

	protected long minCalls = 1;

	protected long minTime = 1;

	protected boolean dsChanged = false;

	protected boolean findLastIndexDataSource = true;

	protected String actionByCorruptedIndex = Configuration.getInstance().getPropertiesManager().getProperty("index.adapters.defaultadapter.actionByCorruptedIndex",
			"fix");

	protected int maxNumberOfIndexingAttempts = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.maxNumberOfIndexingAttempts", 10);

	/**
	 * The property is read as an int, so values above the int range cannot be given here. The
	 * default of 3,600,000 ms is one hour.
	 */
	protected long maxTimeForIndexingAttempts = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.maxTimeForIndexingAttempts", 60 * 60 * 1000);

	protected IndexingInfo indexingInfo = null;

	protected boolean indexFixRan = false;

	protected boolean updateDataLimitationIndexSize = false;

	protected boolean writeDebug = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.debug", false);

	protected ZalmeRioSystemProcessInfo processInfo = null;

	protected Future<?> processingFileUpdateFuture = null;

	protected ProcessingFileUpdateRunnable processingFileUpdateRunnable = null;

	protected boolean doPrintStoreLogs = false;

	protected final static HashMap locksLogs = new HashMap();

	private static final AtomicInteger MESSAGE_ID = new AtomicInteger();

	public DefaultIndexer() {
		super();
	}

	public DefaultIndexer(String path, Analyzer a, boolean create) throws Exception {
		this();
		Directory directory = DefaultIndexingHelper.open(new File(path), DefaultIndexingHelper.getLockFactory());
		commitsDeletionPolicy = new KeepLastNCommitsDeletionPolicy();
		// This config is built on iwc but never passed to an IndexWriter; only indexWriterConfig
		// below reaches the writer, so settings added here have no effect on it.
		IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_40, analyzer);
		iwc.setIndexDeletionPolicy(commitsDeletionPolicy);
		iwc.setRAMBufferSizeMB(RAM_BUFFER_SIZE_MB);
		iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
		@SuppressWarnings("deprecation")
		LogMergePolicy logMergePolicy = new LogMergePolicy() {

			@Override
			protected long size(SegmentInfoPerCommit info) throws IOException {
				return MERGE_FACTOR;
			}

		};
		logMergePolicy.setUseCompoundFile(true);
		// A no-CFS ratio of 1.0 together with compound files turned on keeps merged segments in
		// compound format at any size.
		logMergePolicy.setNoCFSRatio(1.0d);
		LogDocMergePolicy logDocMergePolicy = new LogDocMergePolicy();
		logDocMergePolicy.setUseCompoundFile(true);
		logDocMergePolicy.setNoCFSRatio(1.0d);
		iwc.setMergePolicy(logDocMergePolicy);
		// This is the config the writer is opened with. It uses the caller's analyzer a, not the
		// analyzer field that iwc uses.
		IndexWriterConfig indexWriterConfig = new IndexWriterConfig(Version.LUCENE_40, a);
		// With create true, any existing index at path is replaced. Otherwise an existing index is
		// appended to, or a new one is made when none exists.
		if (create) {
			indexWriterConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
		} else {
			indexWriterConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
		}
		// The deletion policy, merge policy and RAM buffer must be set before the IndexWriter is
		// built, because the writer reads them when it is constructed.
		indexWriterConfig.setIndexDeletionPolicy(commitsDeletionPolicy);
		indexWriterConfig.setMergePolicy(logMergePolicy);
		indexWriterConfig.setRAMBufferSizeMB(RAM_BUFFER_SIZE_MB);
		indexWriter = new IndexWriter(directory, indexWriterConfig);
	}

	@Override
	public boolean setIndexingRequest(IndexingRequest request) {
		return setIndexingRequest(request, true);
	}

	public boolean setIndexingRequest(IndexingRequest request, boolean doInit) {
		return setIndexingRequest(request, doInit, true);
	}

	/**
	 * Entry point for a new request. doInit runs the full clear and init, and resetCounters zeroes
	 * numDocs and numDeletedDocs. Returns false when the request is not a LogIndexingRequest or
	 * its indexed object is neither a LinearBrowsingManager nor a String.
	 */
	public boolean setIndexingRequest(IndexingRequest request, boolean doInit, boolean resetCounters) {
		if (doInit) {
			// Passing false runs the real clear now; clear(true) would only set doClear.
			clear(false);
		}
		if (resetCounters) {
			resetCounters();
		}
		cal = Calendar.getInstance();
		this.request = request;
		if (request instanceof LogIndexingRequest) {
			LogIndexingRequest r = (LogIndexingRequest) request;
			create = r.isCreate();
			cpuLimit = r.getCpuLimit();
			Object o = r.getIndexedObject();
			if (o instanceof LinearBrowsingManager) {
				lbm = (LinearBrowsingManager) r.getIndexedObject();
				// When no index exists yet, create is forced to true whatever the request asked,
				// so the directory is opened for a new index.
				if (!isIndexed(createIndexedObject(lbm))) {
					create = true;
				}
				// This must run after create is settled, because getIndexDirectory passes create
				// along.
				directory = getIndexDirectory();
				lbmId = lbm.getId();
				if (doInit) {
					return init();
				}
				return true;
			} else if (o instanceof String) {
				lbmId = (String) r.getIndexedObject();
				if (!isIndexed(createIndexedObject(lbmId))) {
					create = true;
				}
				// getIndexDirectory reads lbm.getId(). On this branch lbm is not set, so if clear
				// just ran, lbm is null when this call is made.
				directory = getIndexDirectory();
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	protected void resetCounters() {
		numDocs = 0;
		numDeletedDocs = 0;
	}

	protected LogIndexingInfo getLogIndexingInfo(String lbmId) {
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		if (logInfo != null) {
			return logInfo.getLogIndexingInfo();
		}
		return null;
	}

	protected String getIndexDirectory() {
		return DefaultIndexingHelper.getObjectIndexDirectory(create, lbm.getId());
	}

	protected Properties getIndexProperties() {
		return DefaultIndexingHelper.getIndexProperties(lbm.getId());
	}

	protected File getIndexDeletionFile() {
		File removeIndexFile = new File(DefaultIndexingHelper.getIndexDirectory(lbm.getId()) + ".del");
		return removeIndexFile;
	}

	protected File getIndexMaintenanceFile() {
		File maintainIndexFile = new File(DefaultIndexingHelper.getIndexDirectory(lbm.getId()) + ".mnt");
		return maintainIndexFile;
	}

	@Override
	public void clear() {
		clear(true);
	}

	/**
	 * prepareOnly only sets doClear and returns. Otherwise state is reset, but only when lbm is
	 * non-null; with no lbm the call does nothing.
	 */
	public void clear(boolean prepareOnly) {
		if (prepareOnly) {
			doClear = true;
			return;
		}
		if (lbm != null) {
			Object o = (request != null ? request.getIndexedObject() : null);
			// The lbm is disposed only when this indexer may dispose it and it was not supplied by
			// the request. An lbm passed in through the request stays open for its caller.
			if (isDisposeLbm() && (!lbm.isDisposed()) && (!(o instanceof LinearBrowsingManager))) {
				lbm.dispose();
			}
			lbm = null;
			mfds = null;
			generalDS = null;
			create = false;
			cpuLimit = -1;
			metaDataToDataSource.clear();
			dataSourceToMetaData.clear();
			dataSourceKeysToMetaData.clear();
			dataSourcesToRemove.clear();
			mappedDataSourcesWrappers.clear();
			fileNameToRefMap.clear();
			fileNamesMapper = null;
			charStream = null;
			reader = null;
			currentFileDs = null;
			currentFileDsMeta = null;
			dataSourceTotalSize = 0l;
			maxRefDsMeta = null;
			maxRef = null;
			maxRefFile = null;
			maxRefKey = null;
			maxRefLength = null;
			needToUpdateMetaData = false;
			metaDataTotalSize = 0l;
			previousMaxRefFile = null;
			previousMaxRefLength = null;
			previousMaxRefKey = null;
			previousMaxRefLen = -1;
			// The background thread that touches the in-process file is stopped here, so it does
			// not keep updating that file after the state it belongs to has been cleared.
			if ((processingFileUpdateFuture != null) || (processingFileUpdateRunnable != null)) {
				try {
					stopProcessingFileUpdateThread();
				} catch (Exception e) {
					log.error("Failed to interrupt processing file update thread for log " + getIndexNameAndId(), e);
				}
			}
			cal = null;
			updateIndex = true;
			super.clear();
		}
	}
	
	/**
	 * The lbm is rebuilt through SiteManagment with an offline-load request, then create and the
	 * directory are worked out again, as in setIndexingRequest. Returns false when the lbm cannot
	 * be made.
	 */
	protected boolean reinit(LogIndexingRequest request) {
		this.request = request;
		LogIndexingRequest r = (LogIndexingRequest) request;
		// This assignment is replaced just below. Its only use is to supply the id for the lookup.
		lbm = (LinearBrowsingManager) r.getIndexedObject();
		try {
			LbmRequest lbmRequest = LogsManager.getInstance().getLoadOfflineLbmRequest();
			lbmRequest.setLbmId(lbmId);
			lbm = SiteManagment.getInstance().getLogBrowserManager(lbm.getId(), lbmRequest);
		} catch (Exception e) {
			log.error("Failed to create new lbm in reinit of log " + getIndexNameAndId(), e);
			setIndexingInfoError("Failed to create new lbm in reinit");
			return false;
		}
		create = r.isCreate();
		if (!isIndexed(createIndexedObject(lbm))) {
			create = true;
		}
		directory = getIndexDirectory();
		cpuLimit = r.getCpuLimit();
		return init();
	}
	
	private void verifyDataLastModified() {
		IndexingRequest request = this.request;
		// The check runs only when a request with a positive last block id and a known lbmId are
		// present.
		if (request != null && request.getDataLastBlockId() > 0 && lbmId != null) {
			ZalmerioUtil.verifyDataLastModified(lbmId, request.getDataLastBlockId());
		}
	}

	/**
	 * A data source wrapper with a mapped flag. Setting a new data source always resets mapped to
	 * false.
	 */
	static class DataSourceInfo extends DataSourceWrapper {

		private static final long serialVersionUID = -2119170066338209083L;

		boolean mapped;

		void setDataSourceInfo(DataSource ds, String key) {
			super.setDataSource(ds, key);
			this.mapped = false;
		}

		boolean isMapped() {
			return mapped;
		}

		void setMapped(boolean mapped) {
			this.mapped = mapped;
		}

	}

	/**
	 * Every 10 seconds it sets the in-process file's last-modified time to now, for as long as the
	 * file exists. A failed touch is logged and shown in the status, and the loop keeps going.
	 */
	class ProcessingFileUpdateRunnable implements Runnable {

		ProcessingFileUpdateRunnable(File inProcessFile) {
			this.inProcessFile = inProcessFile;
		}
		/**
		 * update is a plain field written by stop() from another thread, so the loop may not see
		 * the change until the current sleep ends.
		 */
		boolean update = true;
		File inProcessFile = null;
		public void run() {
			while (update) {
				try {
					Thread.sleep(10000);
				} catch (Exception e) {
					return;
				}
				if (inProcessFile.exists()) {
					if (!inProcessFile.setLastModified(System.currentTimeMillis())) {
						log.error("Failed to update process file for log " + DefaultIndexer.this.getIndexNameAndId());
						DefaultIndexer.this.status.setCurrentStatus("Failed to update process file for log " + DefaultIndexer.this.getIndexName());
					}
				}
			}			
		}
		public void stop() {
			update = false;			
		}
	}

}
