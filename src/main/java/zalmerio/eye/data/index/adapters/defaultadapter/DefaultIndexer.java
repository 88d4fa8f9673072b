/*
 * Builds and maintains a Lucene index over the records of one log browsing manager (lbm) and
 * persists how far indexing got. setIndexingRequest binds a request, resolves the index directory
 * and calls init to choose the data source, and index() then runs up to three index0 passes plus
 * optional catch-up passes. Each index0 pass takes an in-JVM lock (locksLogs) and a lock file,
 * opens the IndexWriter, reconciles the existing index with the current data in updateIndex, and
 * lets index1 pull documents from createNextDocument until the source is drained, cancelled or
 * flagged for removal. Progress goes into the indexMaxRef and logInfo property files, and marker
 * files ("indexing", "created", "indexComplete", ".del", ".mnt", ".index.lck") coordinate with
 * other runs and with removeIndex. The current source, char stream, reader, maximum reference and
 * meta-data maps are instance fields, so one instance serves one log at a time and clear(false)
 * resets them between runs.
 */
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
import java.io.Reader;
import java.util.Comparator;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.helpers.DatabaseAdminHelper;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.helpers.WinEventAdminHelper;
import zalmerio.eye.admin.helpers.XMLLogAdminHelper;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.index.adapters.defaultadapter.io.RecordCharStream;
import zalmerio.eye.data.index.adapters.defaultadapter.io.ZalmerioLogRecordCharStream;
import zalmerio.eye.data.index.adapters.defaultadapter.io.ZalmerioOnlineDBCharStream;
import zalmerio.eye.data.index.adapters.defaultadapter.io.ZalmerioSimpleCharStream;
import zalmerio.eye.data.index.adapters.defaultadapter.io.ZalmerioStoreCharStream;
import zalmerio.eye.data.index.adapters.defaultadapter.io.ZalmerioWinEventCharStream;
import zalmerio.eye.data.index.adapters.defaultadapter.io.ZalmerioXMLCharStream;
import zalmerio.eye.data.index.adapters.defaultadapter.io.ZalmerioXMLStoreCharStream;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.log.db.OnlineDBDataReference;
import zalmerio.eye.data.log.db.OnlineDBDataSource;
import zalmerio.eye.data.log.db.OnlineDBRecordBuilder;
import zalmerio.eye.data.log.files.FileDataReference;
import zalmerio.eye.data.log.store.StoreDataSource;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.log.winevent.WinEventDataReference;
import zalmerio.eye.data.log.winevent.WinEventDataSource;
import zalmerio.eye.data.log.winevent.WinEventRecordBuilder;
import zalmerio.eye.data.store.file.ZalmerioFileHandler;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.data.xml.XMLRecordBuilder;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.data.log.files.ZipMultiFilesDataSource;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioFileLock;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import org.apache.log4j.Level;
import org.apache.lucene.index.ConcurrentMergeScheduler;
import org.apache.lucene.util.InfoStream;
import zalmerio.eye.LogManager;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.util.Bits;
import java.io.FilenameFilter;
import org.apache.lucene.index.Term;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.adapters.IndexInformation;
import zalmerio.eye.data.log.files.ZipDataSourceWrapper;
import zalmerio.eye.data.log.winevent.AbstractWinEventDataReference;
import zalmerio.eye.data.source.meta.MetaDataReader;
import java.util.Set;
import zalmerio.eye.data.index.IndexStatus;
import zalmerio.eye.data.index.adapters.defaultadapter.segment.IndexSegmentInfo;
import zalmerio.eye.data.index.adapters.defaultadapter.segment.IndexSegmentsInfo;
import zalmerio.eye.data.log.store.StoreDataReference;
import java.util.StringTokenizer;
import org.apache.lucene.store.Lock;
import org.w3c.dom.Element;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.data.index.SearcherWrapper;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.MultiSegmentIndexSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.SegmentIndexSearcher;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;
import java.io.Serializable;
import java.text.ParseException;
import zalmerio.eye.data.inputs.io.BlockInfo;
import zalmerio.eye.data.store.log.LogDataInfo;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.util.CPULimitation;

public class DefaultIndexer extends IndexAdapter {

	public static final String ANALYZER_ELE = "Analyzer";
	public static final String SUPPORTED_TYPES_ATT = "supportedTypes";

	/**
	 * Lower status threshold used by getIndexStatus for multi-file sources: a remaining delta from
	 * 0 up to 99,999 reports INDEX_OK, and 100,000 or more reports at least AUTO_INDEX.
	 */
	protected final static long MIN_DELTA_TO_INDEX = 100 * 1000l;

	/**
	 * Upper status threshold for multi-file sources: a delta from 100,000 to 1,000,000 inclusive
	 * reports AUTO_INDEX, and anything larger reports NEED_TO_INDEX.
	 */
	protected final static long MAX_DELTA_TO_AUTO_INDEX = 1000 * 1000l;

	/**
	 * Commit after this many units of char stream position advance without a commit; -1 (the
	 * default) turns size-based commits off. index1 checks it only when no maxCsDataRef bound is
	 * set.
	 */
	protected final static long COMMIT_SIZE_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("index.adapters.defaultadapter.commitSizeInterval", -1l);

	/**
	 * Commit once this many milliseconds have passed since the first uncommitted document; -1
	 * turns time-based commits off. The size check wins when both intervals are due at the same
	 * time.
	 */
	protected final static long COMMIT_TIME_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("index.adapters.defaultadapter.commitTimeInterval", -1l);

	/**
	 * After this many units of position advance, index1 asks the JVM to run garbage collection and
	 * restarts the count; -1 turns this off.
	 */
	protected final static long GC_SIZE_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("index.adapters.defaultadapter.gcSizeInterval", -1l);

	protected final static double STALE_DOCS_RATIO_FOR_OPTIMIZING = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsDouble("index.adapters.defaultadapter.staleDocsRationForOptimizing", 20d);

	/**
	 * Status thresholds for general (event, database, store) sources, counted in records rather
	 * than bytes: a delta under 100 reports INDEX_OK, and 100 to 500 inclusive reports AUTO_INDEX.
	 */
	protected final static long MIN_WIN_DELTA_TO_INDEX = 100;

	protected final static long MAX_WIN_DELTA_TO_AUTO_INDEX = 500;

	/**
	 * Size of Lucene's in-memory document buffer, in megabytes, given to every IndexWriterConfig
	 * built here.
	 */
	public double RAM_BUFFER_SIZE_MB = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("index.adapters.defaultadapter.ramBufferSizeMB", 16);

	/**
	 * Value returned as the size of every segment by the anonymous LogMergePolicy subclasses, so
	 * they treat all segments as the same size; the default is -1.
	 */
	public int MERGE_FACTOR = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.mergeFactor", -1);

	public boolean OPTIMIZE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.optimize", true);

	/**
	 * When true, getNextDataSource jumps once per pass straight to the position of the file that
	 * held the last indexed reference, instead of walking every file from the current position.
	 */
	public boolean RUN_FROM_LAST_INDEXED_DATA_SROUCE_ONLY = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.runFromLastIndexedDataSourceOnly", false);

	/**
	 * Lets index0 go on when the data source reports size 0 and says it is empty; when false, a
	 * zero-size source is never indexed.
	 */
	public boolean INDEX_EMPTY_LOGS = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.indexEmptyLogs", true);

	/**
	 * Pause in milliseconds before the second data source mapping attempt (attempt 1); the first
	 * attempt never pauses.
	 */
	public int DATA_SROUCE_MAPPING_FIRST_SLEEP_INTERVAL = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsInt("index.adapters.defaultadapter.dataSoureMapping.firstSleepInterval", 2000);

	/**
	 * Pause before mapping attempt 2.
	 */
	public int DATA_SROUCE_MAPPING_SECOND_SLEEP_INTERVAL = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsInt("index.adapters.defaultadapter.dataSoureMapping.secondSleepInterval", 10000);

	/**
	 * Pause before mapping attempt 3, the last one updateDataSourceMapping makes.
	 */
	public int DATA_SROUCE_MAPPING_THIRD_SLEEP_INTERVAL = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsInt("index.adapters.defaultadapter.dataSoureMapping.thirdSleepInterval", 2000);

	/**
	 * When true, a delete request that finds the log busy leaves a ".mnt" marker, and index1
	 * cancels itself after a commit once that marker exists.
	 */
	public boolean MARK_INDEX_FOR_MAINTENANCE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.markForMaintenance", true);

	/**
	 * When true, a char stream error ends document creation instead of letting the faulty document
	 * be indexed.
	 */
	public boolean STOP_ON_CHARSTREAM_FAILURE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.stopOnStreamError", false);

	/**
	 * Resolution name handed to ZalmerioDateTools by transformToDateString; an unknown name makes
	 * that method return null.
	 */
	public static final String DATE_TERMS_RESOLUTION_STR = Configuration.getInstance().getPropertiesManager().getProperty("index.adapters.defaultadapter.dateFieldsResolution", "minute");

	/**
	 * Milliseconds between index1's checks that the in-process file still exists; 0 or less turns
	 * the check off.
	 */
	public static final long IN_PROCESS_FILE_CHECK_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("index.adapters.defaultadapter.inProcessFileCheckInterval",
			1000);

	/**
	 * Milliseconds between index1's checks for the ".del" removal marker; 0 or less turns the
	 * check off, and index0 also skips its post-index marker check in that case.
	 */
	public static final long REMOVE_INDEX_FILE_CHECK_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("index.adapters.defaultadapter.removeIndexFileCheckInterval",
			1000);

	public static final long UPDATE_SLOT_INDEX_SIZE_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("index.adapters.defaultadapter.updateSlotIndexSizeInterval",
			10000);

	/**
	 * Keys of the indexMaxRef properties file; updateSaveMaxRef writes and updatePreviousMaxRef
	 * reads the same names as string literals.
	 */
	public static final String MAX_REF_FILE_PROP = "maxRefFile";

	public static final String MAX_REF_KEY_PROP = "maxRefKey";

	public static final String MAX_REF_LENGTH_PROP = "maxRefLength";

	public static final String INDEXING_VERSION_PROP = "indexingVersion";

	public static final String DATE_SEARCH_SUPPORT_PROP = "dateSearchSupport";

	public static final String MAX_DATE_PROP = "maxDate";

	public static final String NUM_DOCS_PROP = "numDocs";

	public static final String NUM_DELETED_DOCS_PROP = "numDeletedDocs";

	/**
	 * Key in the logInfo file that holds the total indexed data size of a general source: previous
	 * size minus deleted size plus newly indexed size.
	 */
	public static final String INDEX_DATA_SIZE_PROP = "indexDataSize";

	/**
	 * Key in the logInfo file that holds the total data source size of a multi-file source.
	 */
	public static final String DATA_SOURCE_SIZE_PROP = "dsSize";

	public static final String INDEX_SIZE_PROP = "indexSize";

	public static final String AVERAGE_DAILY_INDEX_DATA_SIZE_PROP = "averageDailyIndexDataSize";

	public static final String MAX_DAILY_INDEX_DATA_SIZE_PROP = "maxDailyIndexDataSize";

	public static final String INITIAL_INDEX_TO_DATA_SIZE_RATIO_PROP = "initialIndexToDataSizeRatio";

	public static final String TOTAL_INDEXED_FILES = "totalIndexedFiles";

	public static final String LAST_INDEXED_FILE = "lastIndexedFile";

	/**
	 * Name of the properties file, inside the index directory, that records the highest indexed
	 * reference.
	 */
	public static final String INDEX_MAX_REF_FILE_NAME = "indexMaxRef";

	/**
	 * Name of the file that records, for a static zip source, how many files were indexed and
	 * which came last.
	 */
	public static final String INDEX_STATIC_FILE_NAME = "indexStatic";

	public static final String FIRST_DATE_SUPPORTED_DOCUMENT = "firstDateSupportedDocument";

	public static final String INDEX_MAX_REF_INFO_FILE_NAME = "indexMaxRefInfo.ser";
	
	/**
	 * Name of the per-index properties file that saveLogInfo merges into and updatePreviousLogInfo
	 * reads.
	 */
	public static final String LOG_INFO_FILE_NAME = "logInfo";
	
	/**
	 * Result codes of updateIndex. index0 treats the reader error code as a damaged index, handled
	 * by actionByCorruptedIndex, and treats the mapping error code as a plain failure of the pass.
	 */
	protected static int UPDATE_INDEX_RESULT_OK = 0;

	protected static int UPDATE_INDEX_RESULT_INDEX_READER_ERROR = 1;

	protected static int UPDATE_INDEX_RESULT_DATA_SOURCE_MAPPING_ERROR = 2;

	protected static boolean REMOVE_INDEX_IF_NO_FILES = true;

	public static int NUMBER_RECORDS_TO_SEARCH_FOR_DATE = 100;

	protected static final Logger log = Logger.getLogger(DefaultIndexer.class);

	/**
	 * Logger whose name comes from configuration; the debug traces in getNextDataSource, index and
	 * updateDataSourceMapping0 go to it at error level, and only when writeDebug is true.
	 */
	protected static Logger debugLog = Logger.getLogger(Configuration.getInstance().getPropertiesManager().getProperty("index.adapters.defaultadapter.debugLog", "scanner"));

	static {
		// Runs once when the class loads and copies the disableLuceneLocks setting, default
		// "true", into a system property, so it is in place before any writer in this class is
		// opened.
		String disableLocks = Configuration.getInstance().getPropertiesManager().getProperty("disableLuceneLocks", "true");
		System.setProperty("disableLuceneLocks", disableLocks);
	}

	/**
	 * One scheduler shared by every instance whose configuration asks for 0 merge threads, so
	 * their merges run one at a time through the same SerialMergeScheduler.
	 */
	protected static MergeScheduler globalMergeScheduler = new SerialMergeScheduler();

	/**
	 * Log whose data is indexed. It comes from the request or is loaded by id (when the request
	 * carried only an id, or when multi-threaded indexing is on), and clear(false) drops it.
	 */
	protected LinearBrowsingManager lbm;

	protected String lbmId;

	protected int version;

	protected IndexWriter indexWriter;

	/**
	 * Deletion policy given to each new IndexWriterConfig; a new instance is made every time a
	 * writer opens, and openAndCloseWriter may limit it to one kept commit.
	 */
	protected KeepLastNCommitsDeletionPolicy commitsDeletionPolicy;

	protected ZalmerioAnalyzer analyzer = new ZalmerioAnalyzer();

	/**
	 * Log types this indexer accepts, filled from the "supportedTypes" attribute by
	 * setConfiguration; isIndexedAllowed is a membership test on it.
	 */
	protected HashSet supportedTypesSet = new HashSet();

	/**
	 * Calendar taken when a request is bound; passed to document creation and used to assign
	 * indexed bytes to the current day.
	 */
	protected Calendar cal = null;

	protected DataSourceInfo dataSourceInfos[];

	/**
	 * Maps the stored meta data of each indexed file to the current data source wrapper it
	 * matched; rebuilt on every mapping attempt.
	 */
	protected HashMap metaDataToDataSource = new HashMap();

	/**
	 * Maps a current wrapper to a MetaDataWrapper (stored meta plus the last indexed reference
	 * key); getNextDataSource reads it to decide whether to skip a file or where to resume in it.
	 */
	protected HashMap dataSourceToMetaData = new HashMap();

	/**
	 * Same content as dataSourceToMetaData but keyed by the wrapper key; it is copied into
	 * indexingInfo, so a later pass can still find a file's meta data when its wrapper object is
	 * different.
	 */
	protected HashMap dataSourceKeysToMetaData = new HashMap();

	/**
	 * Meta data of indexed files that matched no current data source, keyed by meta data file
	 * name; removeStaleDocuments deletes every document of these files.
	 */
	protected HashMap dataSourcesToRemove = new HashMap();

	/**
	 * Meta data and reference key of the file that held the highest indexed reference; getDelta
	 * and getNextDataSource start from it.
	 */
	protected MetaDataWrapper lastFileDataSourceMetaWrapper;
	/**
	 * Wrappers already claimed during mapping, so each current data source is matched to at most
	 * one set of stored meta data.
	 */
	protected HashSet mappedDataSourcesWrappers = new HashSet();

	/**
	 * File name to highest reference key found in the index; createDataSourceMappping builds it
	 * and updateDataSourceMapping0 walks it.
	 */
	protected HashMap fileNameToRefMap = new HashMap();

	protected VersionFileNamesMapper fileNamesMapper;

	protected int numDocs = 0;

	protected int numDeletedDocs = 0;

	/**
	 * Bytes actually indexed in this run; added to the indexDataSize stored in logInfo for general
	 * sources.
	 */
	protected long newlyIndexedDataSize = 0;

	/**
	 * Data size of documents deleted as stale in this run; subtracted from the stored
	 * indexDataSize.
	 */
	protected long sizeOfDeletedData = 0;

	/**
	 * When true the writer opens in CREATE mode and replaces any existing index. It is forced on
	 * whenever the log is not yet indexed.
	 */
	protected boolean create = false;

	protected FileDataSource currentFileDs = null;

	protected FileDataSourceMetaData currentFileDsMeta;

	protected MultiFilesDataSource mfds = null;

	protected LinearMultiDataSourceManager lmdsm;

	protected LinearDataSource generalDS;

	protected ZalmerioReader reader = null;

	protected ZalmerioCharStream charStream = null;

	/**
	 * Position in the data source manager of the next file to read; getNextDataSource advances it
	 * past files that are fully indexed.
	 */
	protected int currentFileDSpos;

	/**
	 * Number of data sources in the manager, refreshed by updateDataSource; the file walk stops
	 * when currentFileDSpos reaches it.
	 */
	protected int fileDsCount;

	protected long dataSourceTotalSize;

	/**
	 * Sum of the recorded indexed lengths of all mapped files; when getDelta cannot work out a
	 * delta, the remaining work is the total source size minus this sum.
	 */
	protected long metaDataTotalSize = 0l;

	protected Document doc = null;

	/**
	 * Highest reference indexed in this run for a multi-file source; a new reference replaces it
	 * only when the comparator returns exactly 1.
	 */
	protected MultiFilesDataReference maxRef;

	protected DataReference maxGeneralRef;

	protected DataSourceMetaData maxRefDsMeta;

	/**
	 * File name, key and length of the highest indexed reference; updateSaveMaxRef writes the
	 * indexMaxRef file only when all three are non-null.
	 */
	protected String maxRefFile;

	protected String maxRefKey;

	protected String maxRefLength;

	protected int currentFileNamesMappingVersion = 0;
	protected boolean needToUpdateMetaData = false;

	/**
	 * Cached contents of the indexMaxRef file; loadMaxRefProperties replaces it on every load and
	 * leaves it null when the file is missing.
	 */
	protected Properties maxRefProperties = null;
	/**
	 * Position reached by the previous run, read from indexMaxRef. For file references
	 * previousMaxRefLen holds the reference pointer, and -1 means unknown.
	 */
	protected String previousMaxRefFile;
	protected String previousMaxRefLength;
	protected String previousMaxRefKey;
	protected long previousMaxRefLen = -1;

	/**
	 * Indexed data size read from indexMaxRef or logInfo; saveLogInfo adds this run's changes to
	 * it.
	 */
	protected long previousIndexedDataSize = 0;

	/**
	 * When false no IndexWriter is opened, so a run only maps data sources and reads counts
	 * without writing documents.
	 */
	protected boolean isIndexWriter = true;

	protected boolean writeMetaData = true;

	/**
	 * Only the main indexer takes the in-JVM and file locks, manages the in-process file and
	 * clears itself at the end of a pass.
	 */
	protected boolean isMainIndexer = true;

	protected boolean updateDataSource = true;

	/**
	 * Whether clear(false) may dispose an lbm this instance loaded itself.
	 */
	protected boolean disposeLbm = true;

	protected boolean docCreated = false;

	/**
	 * When false, updateIndex returns at once without reconciling the index with the data.
	 */
	protected boolean updateIndex = true;

	/**
	 * Set by loadIndexMaxRefInfo when the serialized max reference differs from the one in
	 * indexMaxRef.
	 */
	protected boolean checkAgainstIndexMaxRefInfo = false;

	/**
	 * When false, index1 does not add indexed bytes to the current slot or to the daily index
	 * size.
	 */
	protected boolean updateSlotIndexSize = true;

	protected boolean indexMaxRefInfoForceSave = false;

	/**
	 * In multi-threaded mode index() loads the lbm by id, and the catch-up loop and the searcher
	 * refresh after each commit are skipped.
	 */
	protected boolean isMultiThreadedIndexing = false;

	/**
	 * Lower bound: a general source is positioned here before its first char stream is built.
	 */
	protected DataReference minCsDataRef = null;

	/**
	 * Upper bound handed to the store char stream. While it is set, periodic commits and the
	 * catch-up loop are turned off.
	 */
	protected DataReference maxCsDataRef = null;

	protected Thread taskThread;

	protected Object taskLock = new Object();

	/**
	 * Cancellation flag checked by index(), index1, createNextDocument and the mapping loop; each
	 * index0 pass sets it back to false.
	 */
	protected boolean cancel = false;

	/**
	 * Set by clear() or clear(true) to ask for a full reset later; index() performs it in its
	 * finally block when the run was cancelled.
	 */
	protected boolean doClear = false;

	/**
	 * CPU limit for reading data sources; -1 means not set, in which case index0 takes the search
	 * engine configuration's limit.
	 */
	protected double cpuLimit = -1;

	protected long minCalls = 1;

	protected long minTime = 1;

	protected boolean dsChanged = false;

	protected boolean findLastIndexDataSource = true;

	/**
	 * Action on an index that cannot be read or closed: the values checked are "fix" (run a check
	 * on the index), "delete" and "fulldelete" (remove it).
	 */
	protected String actionByCorruptedIndex = Configuration.getInstance().getPropertiesManager().getProperty("index.adapters.defaultadapter.actionByCorruptedIndex",
			"fix");

	/**
	 * Upper limit on catch-up passes in index(); -1 means no limit, though the time limit below
	 * still applies.
	 */
	protected int maxNumberOfIndexingAttempts = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.maxNumberOfIndexingAttempts", 10);

	/**
	 * Time limit in milliseconds for the catch-up passes, one hour by default.
	 */
	protected long maxTimeForIndexingAttempts = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.maxTimeForIndexingAttempts", 60 * 60 * 1000);

	/**
	 * Result of the latest pass. It is reused between passes and cleared at the start of each, and
	 * index() and the catch-up loop read its flags.
	 */
	protected IndexingInfo indexingInfo = null;

	/**
	 * Set once the "fix" action has run, so a single run never checks the index twice.
	 */
	protected boolean indexFixRan = false;

	protected boolean updateDataLimitationIndexSize = false;

	protected boolean writeDebug = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.debug", false);

	protected ZalmeRioSystemProcessInfo processInfo = null;

	protected Future<?> processingFileUpdateFuture = null;

	protected ProcessingFileUpdateRunnable processingFileUpdateRunnable = null;

	protected boolean doPrintStoreLogs = false;

	/**
	 * Log ids being indexed in this JVM, each mapped to itself; all access synchronizes on the
	 * map, and removeIndex refuses to run while an id is present.
	 */
	protected final static HashMap locksLogs = new HashMap();

	/**
	 * Numbers LogInfoStream instances so that messages from different writers can be told apart in
	 * the log.
	 */
	private static final AtomicInteger MESSAGE_ID = new AtomicInteger();

	public DefaultIndexer() {
		super();
	}

	/**
	 * Opens a writer on path directly, without binding a request: create selects CREATE or
	 * CREATE_OR_APPEND, and the writer gets the given analyzer, the commit deletion policy, a
	 * compound-file merge policy and the configured RAM buffer.
	 */
	public DefaultIndexer(String path, Analyzer a, boolean create) throws Exception {
		this();
		Directory directory = DefaultIndexingHelper.open(new File(path), DefaultIndexingHelper.getLockFactory());
		commitsDeletionPolicy = new KeepLastNCommitsDeletionPolicy();
		IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_40, analyzer);
		iwc.setIndexDeletionPolicy(commitsDeletionPolicy);
		iwc.setRAMBufferSizeMB(RAM_BUFFER_SIZE_MB);
		iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
		// size() reports MERGE_FACTOR for every segment, so this policy sees all segments as equal
		// in size; with the default of -1 every reported size is -1.
		@SuppressWarnings("deprecation")
		LogMergePolicy logMergePolicy = new LogMergePolicy() {

			@Override
			protected long size(SegmentInfoPerCommit info) throws IOException {
				return MERGE_FACTOR;
			}

		};
		logMergePolicy.setUseCompoundFile(true);
		logMergePolicy.setNoCFSRatio(1.0d);
		LogDocMergePolicy logDocMergePolicy = new LogDocMergePolicy();
		logDocMergePolicy.setUseCompoundFile(true);
		logDocMergePolicy.setNoCFSRatio(1.0d);
		iwc.setMergePolicy(logDocMergePolicy);
		// The writer is built from this second configuration, which uses the caller's analyzer and
		// the anonymous merge policy above.
		IndexWriterConfig indexWriterConfig = new IndexWriterConfig(Version.LUCENE_40, a);
		if (create) {
			indexWriterConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
		} else {
			indexWriterConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
		}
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
	 * Binds a request and prepares this instance for it. doInit runs clear(false) first and, for
	 * an lbm object, init(); resetCounters zeroes the document counters. An lbm object gets its
	 * directory from the lbm; a String id gets its directory without loading the lbm, which
	 * index() loads later. Any other request or object type returns false.
	 */
	public boolean setIndexingRequest(IndexingRequest request, boolean doInit, boolean resetCounters) {
		if (doInit) {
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
				// A log that has no index yet must be created from scratch, whatever the request
				// asked for.
				if (!isIndexed(createIndexedObject(lbm))) {
					create = true;
				}
				directory = getIndexDirectory();
				lbmId = lbm.getId();
				if (doInit) {
					// init() decides whether the source can be indexed at all, so its result is
					// the result of the binding.
					return init();
				}
				return true;
			} else if (o instanceof String) {
				lbmId = (String) r.getIndexedObject();
				if (!isIndexed(createIndexedObject(lbmId))) {
					create = true;
				}
				// On this branch lbm is not set, so the directory is resolved from lbmId.
				directory = DefaultIndexingHelper.getObjectIndexDirectory(create, lbmId);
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

	/**
	 * The ".del" file sits next to the index directory. Its presence asks for the index to be
	 * removed: index1 stops when it appears and index0's finally block then deletes the index.
	 */
	protected File getIndexDeletionFile() {
		return new File(DefaultIndexingHelper.getIndexDirectory(lbm.getId()) + ".del");
	}

	/**
	 * The ".mnt" file sits next to the index directory; a busy delete request creates it and
	 * index1 cancels after its next commit once it exists.
	 */
	protected File getIndexMaintenanceFile() {
		return new File(DefaultIndexingHelper.getIndexDirectory(lbm.getId()) + ".mnt");
	}

	@Override
	public void clear() {
		clear(true);
	}

	/**
	 * With prepareOnly it only records that a reset is wanted. Otherwise, and only while an lbm is
	 * bound, it drops every per-run field and map, stops the in-process file updater, disposes the
	 * lbm when this instance owns it (disposeLbm is on and the request did not hand in the lbm
	 * object itself), and calls the superclass clear.
	 */
	public void clear(boolean prepareOnly) {
		if (prepareOnly) {
			doClear = true;
			return;
		}
		if (lbm != null) {
			Object o = (request != null ? request.getIndexedObject() : null);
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
	 * Like the lbm branch of setIndexingRequest, but it reloads the lbm through site management
	 * with an offline load request, so the run works on a fresh copy; returns false and records
	 * the error when loading fails.
	 */
	protected boolean reinit(LogIndexingRequest request) {
		this.request = request;
		LogIndexingRequest r = request;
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
	
	/**
	 * Passes the request's last data block id to ZalmerioUtil for checking, but only when the id
	 * is positive and a log id is known.
	 */
	private void verifyDataLastModified() {
		IndexingRequest request = this.request;
		if (request != null && request.getDataLastBlockId() > 0 && lbmId != null) {
			ZalmerioUtil.verifyDataLastModified(lbmId, request.getDataLastBlockId());
		}
	}

	/**
	 * Data source wrapper with a mapped flag; setDataSourceInfo always resets the flag to false.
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
	 * Background task that, every 10 seconds, sets the in-process file's modification time to now
	 * while the file exists, and reports a failure in the job status. It ends on interrupt, or
	 * when stop() has been called and the current sleep finishes.
	 */
	class ProcessingFileUpdateRunnable implements Runnable {

		ProcessingFileUpdateRunnable(File inProcessFile) {
			this.inProcessFile = inProcessFile;
		}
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


    /**
     * Resets the per-pass flags and decides whether this log can be indexed. The type must be
     * supported. An XML wrapper is looked through only when its inner source is a multi-log
     * source, and a multi-log source must have a store source. Only a StoreDataSource succeeds: it
     * becomes generalDS, mfds and lmdsm stay null, and update() is called before returning true.
     * Every failure records an error in indexingInfo.
     */
    private boolean init() {
        if (status == null) {
            status = new JobStatus();
        }
        cancel = false;
        needToUpdateMetaData = false;
        dsChanged = false;
        findLastIndexDataSource = true;
        isIndexedCompleted = false;
        indexFixRan = false;

        // Start examine type support
        if (!isIndexedAllowed(lbm.getType())) {
            log.error("Log browsing from type " + lbm.getType() + " is not supported " + lbm.getId());
            setIndexingInfoError("Log browsing from type " + lbm.getType() + " is not supported " + lbm.getId());
            return false;
        }
        // End examine type support

        generalDS = null;
        mfds = null;
        lmdsm = null;

        doPrintStoreLogs = ZalmerioFileHandler.doPrintLog(lbm.getId());

        LinearDataSource lds = lbm.getLinearDataBuilder().getLinearDataSource();
        LinearDataSource xmlLds = null;
        if (lds instanceof XMLElementDataSource) {
            XMLElementDataSource xmlElementDs = ((XMLElementDataSource) lds);
            xmlLds = xmlElementDs.getDataSource();
            if (xmlLds instanceof MultiLogDataSource) {
                lds = (xmlLds);
            }
        }
        if (lds instanceof MultiLogDataSource) {
            MultiLogDataSource multiLogDataSource = (MultiLogDataSource) lds;
            if (!multiLogDataSource.isUseStoreDataSource() || multiLogDataSource.getStoreDataSource() == null) {
                log.error("Failed to updated multi log data source for log " + getIndexNameAndId());
                setIndexingInfoError("Failed to updated multi log data source for " + lbm.getId());
                return false;
            }
            lds = multiLogDataSource.getStoreDataSource();
        }
        if (lds instanceof StoreDataSource) {
            generalDS = (lds);
            try {
                generalDS.update();
                return true;
            } catch (Exception e) {
                log.error("Failed to update store data source for log " + getIndexNameAndId(), e);
                setIndexingInfoError("Failed to update win data source for log " + getIndexNameAndId());
                return false;
            }
        }

        log.error("Cannot index non store data source for log " + getIndexNameAndId());
        setIndexingInfoError("Cannot index non store data source for log " + getIndexNameAndId());
        return false;
    }

    /**
     * clear() here only sets doClear, so this method releases nothing itself.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        clear();
    }

    /**
     * Returns the multi-file source itself, or the multi-file source inside an XML wrapper, or
     * null.
     */
    protected MultiFilesDataSource getMultiFilesDataSource(LinearDataSource lds) {
        if (lds instanceof MultiFilesDataSource) {
            return (MultiFilesDataSource) lds;
        } else if (lds instanceof XMLElementDataSource) {
            XMLElementDataSource xmlDs = ((XMLElementDataSource) lds);
            LogDataSource logDs = xmlDs.getDataSource();
            if (logDs instanceof MultiFilesDataSource) {
                return ((MultiFilesDataSource) logDs);
            }
        }
        return null;
    }

    /**
     * Times and start reference come from the current char stream; before one exists they are -1
     * and null.
     */
    protected long getStartTime() {
        if (charStream == null) {
            return -1L;
        }
        return charStream.getStartTime();
    }

    protected long getEndTime() {
        if (charStream == null) {
            return -1L;
        }
        return charStream.getEndTime();
    }

    protected String getStartRefKey() {
        if (charStream == null) {
            return null;
        }
        return charStream.getStartRefKey();
    }

    /**
     * Builds a record char stream that matches the source type. A multi-log source uses its store
     * source first and its online source second; if it has neither, the error is recorded and no
     * branch matches, so null is returned. File and store builders are cloned and reset so that
     * each stream starts with a clean current reference. Every stream gets the lbm's record mask
     * and null-value flag and, when one was built, the ignore-unparsed-records setting.
     */
    private ZalmerioCharStream createZalmerioCharStream() throws Exception {
        ZalmerioCharStream zalmerioCharStream;
        LinearDataSource lds = lbm.getLinearDataBuilder().getLinearDataSource();
        RecordCharStream recordCharStream = null;
        boolean ignoreUnparsedRecords = LogAdminHelper.isIgnoreUnparsedRecords((LogBrowsingManager) lbm);
        // For a multi-log source the store source takes precedence over the online source.
        if (lds instanceof MultiLogDataSource) {
            MultiLogDataSource multiLogDataSource = (MultiLogDataSource) lds;
            if (multiLogDataSource.isUseStoreDataSource() && multiLogDataSource.getStoreDataSource() != null) {
                lds = multiLogDataSource.getStoreDataSource();
            } else if (multiLogDataSource.isUseOnlineDataSource() && multiLogDataSource.getOnlineDataSource() != null) {
                lds = multiLogDataSource.getOnlineDataSource();
            } else {
				log.error("Failed to create zalmerio char stream for log " + getIndexNameAndId() + ". Multi log data source is empty");
				setIndexingInfoError("Failed to create zalmerio char stream for " + lbm.getId() + ". Multi log data source is empty");
            }
        }
        if (lds instanceof MultiFilesDataSource) {
            LogRecordBuilder builder = LogAdminHelper.getLogRecordBuilder((LogBrowsingManager) lbm);
            builder = (LogRecordBuilder) builder.clone();
            builder.clearCurrentRef();
            builder.reset();
            builder.setDataSource(currentFileDs);
            builder.setMaskData(lbm.isMaskData());
            builder.setSource(lbm.getId());
            recordCharStream = new ZalmerioLogRecordCharStream(builder, currentFileDs, lbm.getRecordMask(), lbm.isIndexNullValues());
        } else if (lds instanceof XMLElementDataSource) {
            if (generalDS instanceof StoreDataSource) {
                recordCharStream = new ZalmerioXMLStoreCharStream(XMLLogAdminHelper.getXMLRecordBuilder((LogBrowsingManager) lbm), (StoreDataSource) generalDS, lbm.getRecordMask(), lbm.isIndexNullValues());
            } else {
                recordCharStream = new ZalmerioXMLCharStream(XMLLogAdminHelper.getXMLRecordBuilder((LogBrowsingManager) lbm), currentFileDs, lbm.getRecordMask(), lbm.isIndexNullValues());
            }
        } else if (lds instanceof WinEventDataSource) {
            WinEventRecordBuilder builder = WinEventAdminHelper.getLogRecordBuilder((LogBrowsingManager) lbm);
            builder.setMaskData(lbm.isMaskData());
            builder.setSource(lbm.getId());
            recordCharStream = new ZalmerioWinEventCharStream(builder, (WinEventDataSource) lds, lbm.getRecordMask(), lbm.isIndexNullValues());
        } else if (lds instanceof OnlineDBDataSource) {
            OnlineDBRecordBuilder builder = DatabaseAdminHelper.getOnlineRecordBuilder((LogBrowsingManager) lbm);
            builder.setMaskData(lbm.isMaskData());
            builder.setSource(lbm.getId());
            recordCharStream = new ZalmerioOnlineDBCharStream(builder, (OnlineDBDataSource) lds, lbm.getRecordMask(), lbm.isIndexNullValues());
        } else if (lds instanceof OnlineDBDataSource) {
            OnlineDBRecordBuilder builder = DatabaseAdminHelper.getOnlineRecordBuilder((LogBrowsingManager) lbm);
            builder.setMaskData(lbm.isMaskData());
            builder.setSource(lbm.getId());
            recordCharStream = new ZalmerioOnlineDBCharStream(builder, (OnlineDBDataSource) lds, lbm.getRecordMask(), lbm.isIndexNullValues());
        } else if (lds instanceof StoreDataSource) {
            LogRecordBuilder builder = LogAdminHelper.getLogRecordBuilder((LogBrowsingManager) lbm);
            builder = (LogRecordBuilder) builder.clone();
            builder.clearCurrentRef();
            builder.reset();
            builder.setMaskData(lbm.isMaskData());
            builder.setSource(lbm.getId());
            recordCharStream = new ZalmerioStoreCharStream(builder, (StoreDataSource) lds, lbm.getRecordMask(), lbm.isIndexNullValues(), maxCsDataRef);
        }
        if (recordCharStream != null) {
            recordCharStream.setIgnoreUnparsedRecords(ignoreUnparsedRecords);
        }
        zalmerioCharStream = recordCharStream;
        return zalmerioCharStream;
    }

    /**
     * Re-initializes an existing stream for the current source instead of making a new one. Each
     * branch builds a fresh record builder, so masking and the source id follow the lbm's current
     * settings.
     */
    private void initZalmerioCharStream(ZalmerioCharStream zalmerioCharStream) throws Exception {
        if (zalmerioCharStream instanceof ZalmerioSimpleCharStream) {
            ((ZalmerioSimpleCharStream) zalmerioCharStream).init(currentFileDs);
        } else if (zalmerioCharStream instanceof ZalmerioXMLCharStream) {
            XMLRecordBuilder builder = XMLLogAdminHelper.getXMLRecordBuilder((LogBrowsingManager) lbm);
            builder.setMaskData(lbm.isMaskData());
            builder.setSource(lbm.getId());
            ((ZalmerioXMLCharStream) zalmerioCharStream).init(builder, currentFileDs, lbm.getRecordMask(), lbm.isIndexNullValues());
        } else if (zalmerioCharStream instanceof ZalmerioXMLStoreCharStream) {
            XMLRecordBuilder builder = XMLLogAdminHelper.getXMLRecordBuilder((LogBrowsingManager) lbm);
            builder.setMaskData(lbm.isMaskData());
            builder.setSource(lbm.getId());
            ((ZalmerioXMLStoreCharStream) zalmerioCharStream).init(builder, (StoreDataSource) generalDS, lbm.getRecordMask(), lbm.isIndexNullValues());
        } else if (zalmerioCharStream instanceof ZalmerioLogRecordCharStream) {
            LogRecordBuilder builder = LogAdminHelper.getLogRecordBuilder((LogBrowsingManager) lbm);
            builder = (LogRecordBuilder) builder.clone();
            builder.clearCurrentRef();
            builder.reset();
            builder.setDataSource(currentFileDs);
            builder.setMaskData(lbm.isMaskData());
            builder.setSource(lbm.getId());
            ((ZalmerioLogRecordCharStream) zalmerioCharStream).init(builder, currentFileDs, lbm.getRecordMask(), lbm.isIndexNullValues());
        } else if (zalmerioCharStream instanceof ZalmerioWinEventCharStream) {
            WinEventRecordBuilder builder = WinEventAdminHelper.getLogRecordBuilder((LogBrowsingManager) lbm);
            builder.setMaskData(lbm.isMaskData());
            builder.setSource(lbm.getId());
            ((ZalmerioWinEventCharStream) zalmerioCharStream).init(builder, (WinEventDataSource) generalDS, lbm.getRecordMask(), lbm.isIndexNullValues());
        } else if (zalmerioCharStream instanceof ZalmerioOnlineDBCharStream) {
            OnlineDBRecordBuilder builder = DatabaseAdminHelper.getOnlineRecordBuilder((LogBrowsingManager) lbm);
            builder.setMaskData(lbm.isMaskData());
            builder.setSource(lbm.getId());
            ((ZalmerioOnlineDBCharStream) zalmerioCharStream).init(builder, (OnlineDBDataSource) generalDS, lbm.getRecordMask(), lbm.isIndexNullValues());
        } else if (zalmerioCharStream instanceof ZalmerioStoreCharStream) {
            LogRecordBuilder builder = LogAdminHelper.getLogRecordBuilder((LogBrowsingManager) lbm);
            builder = (LogRecordBuilder) builder.clone();
            builder.clearCurrentRef();
            builder.reset();
            builder.setMaskData(lbm.isMaskData());
            builder.setSource(lbm.getId());
            ((ZalmerioStoreCharStream) zalmerioCharStream).init(builder, (StoreDataSource) generalDS, lbm.getRecordMask(), lbm.isIndexNullValues(), maxCsDataRef);
        }
    }

    /**
     * Moves to the file at currentFileDSpos, reading forward only. When getNextDataSource found a
     * resume reference the file is positioned there, otherwise it starts where it is. Then the CPU
     * limit is applied and the single char stream is created or re-initialized for that file.
     */
    private void updateCharStream(FileDataReference ref) throws Exception {
        currentFileDs = (FileDataSource) lmdsm.getDataSourceAt(currentFileDSpos);
        currentFileDs.setForwardReadingOnly(true);
        if (ref != null) {
            currentFileDs.goToByRef(ref);
        }
        updateCurrentDsWithCpuLimitation(currentFileDs);
        if (charStream == null) {
            charStream = createZalmerioCharStream();
        } else {
            initZalmerioCharStream(charStream);
        }
    }

    /**
     * The condition reduces to: no stream yet, or the stream is neither at end nor in error. The
     * first call positions generalDS at minCsDataRef, or at the key stored in indexMaxRef, and
     * then builds the stream. Later calls re-initialize the same stream and wrap it in a new
     * reader. Returns null once the stream ended or failed, or when building it throws.
     */
    public ZalmerioReader getGeneralNextReader() {
        if (charStream != null && charStream.isEof() == false && charStream.isError() == false ||
                charStream == null ||
                charStream.isEof() == false && charStream.isError() == false) {
            updateCurrentDsWithCpuLimitation(currentFileDs);
            try {
                if (charStream == null) {
                    if (minCsDataRef != null) {
                        generalDS.goToByRef(minCsDataRef);
                    } else if (previousMaxRefKey != null && previousMaxRefKey.length() > 0) {
                        DataReference maxRef = DataReference.createInstanceFromKey(previousMaxRefKey);
                        if (maxRef != null) {
                            generalDS.goToByRef(maxRef);
                        }
                    }
                    charStream = createZalmerioCharStream();
                } else {
                    initZalmerioCharStream(charStream);
                }
                reader = new ZalmerioReader(charStream);
            } catch (Exception e) {
                log.error("Failed to getGeneralNextReader for log " + getIndexNameAndId(), e);
                reader = null;
            }
            return reader;
        }
        return null;
    }

    /**
     * Moves to the next file only when there is no stream or the current one ended or failed;
     * otherwise it returns the same reader, which wraps the one shared char stream. It returns
     * null, and so ends index1's loop, after a stream error, when no file is left, or when moving
     * to the next file throws.
     */
    public Reader getNextReader() {
        if (charStream == null ||
                charStream.isEof() == true ||
                charStream.isError() == true) {
            if (currentFileDs != null) {
                currentFileDs.dispose();
            }
            if (charStream != null && charStream.isError() == true) {
                return null;
            }
            FileDataReference ref = getNextDataSource();
            // getNextDataSource leaves currentFileDSpos at fileDsCount when every remaining file
            // was skipped as fully indexed.
            if (currentFileDSpos >= fileDsCount) {
                return null;
            }
            try {
                updateCharStream(ref);
                if (reader == null) {
                    reader = new ZalmerioReader(charStream);
                }
                currentFileDSpos++;
            } catch (Exception e) {
                return null;
            }
        }
        return reader;
    }

    /**
     * Rebuilds a typed reference from a key so that the source's comparator can order it; returns
     * null for any other source type.
     */
    protected DataReference createGeneralReference(String refKey) {
        if (generalDS instanceof WinEventDataSource) {
            return WinEventDataReference.createWinEventDataReference(refKey, -1);
        }
        if (generalDS instanceof OnlineDBDataSource) {
            return OnlineDBDataReference.createOnlineDbDataReference(refKey);
        }
        if (generalDS instanceof StoreDataSource) {
            return StoreFileDataReference.createStoreFileDataReference(refKey);
        }

        return null;
    }

    /**
     * Turns the next block of a general source into a document with file-name mapping version 0
     * and raises the run's maximum reference when the comparator returns 1 for the new reference.
     * indexingInfo is given the same reference key and the block's end time.
     */
    public Document createGeneralNextDocument() {
        if (charStream != null) {
            charStream.resetEob();
        }
        ZalmerioReader r = getGeneralNextReader();

        if (r == null) {
            return null;
        }
        charStream.update();

        Document doc = ZalmerioDocument.Document(lbm, r, 0, cal, new ZalmerioDocument.ZalmerioDocumentInfo(false));
        ZalmerioCharStream cs = this.reader.getCs();
        String refKey = cs.getRefKey();
        File file = cs.getFile();
        String fileName = file.getName();
        String length = String.valueOf(cs.getDataSourceLength());
        long endTime = cs.getEndTime();
        Comparator comparator = generalDS.getDataRefComparator();
        DataReference ref = createGeneralReference(refKey);
        if (doPrintStoreLogs && ZalmerioFileHandler.printLog.isDebugEnabled()) {
            ZalmerioFileHandler.printLog.debug(getIndexNameAndId() + " - add document ref = " + cs.getStartRefKey() + " - " + cs.getRefKey() + " from time " + cs.getStartTime() + " - " + cs.getEndTime() +
                    " , length = " + cs.getDataSourceLength() + " , dataSize = " + cs.getIndexedBytes());
        }
        
        // On a stream error the run stops if this run already recorded a maximum reference or the
        // error happened somewhere other than the stored indexMaxRef position. For example, an
        // error at the very first block, at exactly the stored reference, does not stop the run,
        // so the document is still returned.
        if (STOP_ON_CHARSTREAM_FAILURE && charStream.isError()) {
            boolean doReturn = false;
            if (this.maxRefKey != null) {
                doReturn = true;
            } else if (previousMaxRefKey != null && previousMaxRefKey.equals(ref.getKey()) == false) {
               doReturn = true;
            } else if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("storeCharStream.printDebug", false)) {
                log.error("Unchanged log - Failed to getNext document with an error for stream  " + getIndexNameAndId());
            }
            if (doReturn) {
                log.error("Failed to getNext document with an error for stream " + getIndexNameAndId());
                return null;
            }
        }

        docCreated = true;
        if (maxGeneralRef == null ||
                comparator.compare(ref, maxGeneralRef) == 1) {
            maxGeneralRef = ref;
            maxRefFile = fileName;
            maxRefKey = refKey;
            maxRefLength = length;
            indexingInfo.setMaxRefKey(refKey);
            indexingInfo.setMaxDate(endTime);
        }
        return doc;
    }

    /**
     * Returns null at once after cancel; otherwise general sources and multi-file sources each use
     * their own path.
     */
    public Document createNextDocument() {
        if (cancel) {
            return null;
        }
        if (generalDS != null) {
            return createGeneralNextDocument();
        } else {
            return createMultiFileNextDocument();
        }
    }

    /**
     * Builds the next document from a multi-file source. For a dynamic source, a change in the
     * file being read ends the pass with dsChanged set, and index() then starts a new pass from
     * the last indexed file. Each document is stamped with the current file-name mapping version,
     * and the run's maximum reference is compared as a MultiFilesDataReference made from the
     * reference key and the file name.
     */
    public Document createMultiFileNextDocument() {
        if (charStream != null) {
            charStream.resetEob();
        }
        boolean isDynamic = false;
        try {
            if (mfds != null) {
                if (mfds != null && mfds.isDynamicFile()) {
                    isDynamic = true;
                    if (currentFileDs != null && currentFileDs.dsChanged()) {
                        if (writeDebug) {
                            debugLog.error(getIndexNameAndId() + " - createMultiFileNextDocument(): current file ds " + getFileDsDescription(currentFileDs) + " changed");
                        }
                        dsChanged = true;
                        findLastIndexDataSource = true;
                        updateDataSource = true;
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            log.error("Failed to update data source for log " + getIndexNameAndId(), e);
        }
        
        
        ZalmerioReader r = (ZalmerioReader) getNextReader();

        if (r == null) {
            return null;
        }
        charStream.update();
        if (STOP_ON_CHARSTREAM_FAILURE && charStream.isError()) {
            log.error("Failed to getNext document with an error for stream " + getIndexNameAndId());
            return null;
        }
        ZalmerioDocument.ZalmerioDocumentInfo docInfo = new ZalmerioDocument.ZalmerioDocumentInfo(isDynamic);
        Document doc = ZalmerioDocument.Document(lbm, r, fileNamesMapper.getCurrentFileNamesMappingVersion(), cal, docInfo);

        docCreated = true;
        ZalmerioCharStream cs = this.reader.getCs();
        String refKey = cs.getRefKey();

        long endTime = cs.getEndTime();
        File file = cs.getFile();
        String fileName = file.getName();
        String length = String.valueOf(cs.getDataSourceLength());
        Comparator comparator = mfds.getDataRefComparator();
        MultiFilesDataReference ref = MultiFilesDataReference.createFileDataReference(refKey, fileName, -1);
        if (this.maxRef == null ||
                comparator.compare(ref, this.maxRef) == 1) {
            this.maxRef = ref;
            this.maxRefFile = fileName;
            this.maxRefKey = refKey;
            this.maxRefLength = length;
            indexingInfo.setMaxRefKey(refKey);
            indexingInfo.setMaxDate(endTime);
        }
        return doc;
    }
	
	/**
	 * Returns the reference to continue indexing from, or null if none is known.
	 */
	private FileDataReference getNextDataSource(){
		boolean doWriteDebug=false;
		// In create mode with no recorded last file there is nothing to resume from.
		if(create && lastFileDataSourceMetaWrapper==null){
			if(writeDebug){
				debugLog.error(getIndexNameAndId()+" - getNextDataSource(): return NULL in create mode");
			}
			return null;
		}

		
		boolean maxRefFileExists=maxRefFileExists();
		DataSourceWrapper currentFileDsWrapper=null;
		// Runs at most once per pass: it jumps to the last indexed file and, when meta data must
		// be rewritten, first rebuilds the meta data of every earlier file, from the nearest one
		// back to the first.
		if(RUN_FROM_LAST_INDEXED_DATA_SROUCE_ONLY && findLastIndexDataSource && lastFileDataSourceMetaWrapper!=null){
			int fileDsPosition=getFileDsPosition(lastFileDataSourceMetaWrapper);
			if(fileDsPosition!=-1){
				if(writeDebug){
					if(fileDsPosition==0){
						debugLog.error(getIndexNameAndId()+" - getNextDataSource(): File ds position is 0 for "+getLastFileDataSourceMetaWrapperDesc());
					}
				}
				if(needToUpdateMetaData && isWriteMetaData()){
					if(writeDebug){
						debugLog.error(getIndexNameAndId()+" - getNextDataSource(): Writing meta data for "+getLastFileDataSourceMetaWrapperDesc()+" !!!!");
					}

					for(int i=fileDsPosition-1;i>=0;i--){
						DataSourceWrapper dataSourceWrapper=lmdsm.getDataSourceWrapperAt(i);
						FileDataSource fds=updateCurrentFileDs(dataSourceWrapper);
						if(fds!=null){
							FileDataSourceMetaData m=createMetaData(fds);
							updateFileNamesMapperWithMetaData(m);
						}
					}
				}
				currentFileDSpos=fileDsPosition;
			}else{
				if(writeDebug){
					debugLog.error(getIndexNameAndId()+" - getNextDataSource(): Failed to find file ds position for "+getLastFileDataSourceMetaWrapperDesc());
				}
				doWriteDebug=true;
			}
			findLastIndexDataSource=false;
		}
		if(doWriteDebug){
			printDataSourceToMetaDataMap(dataSourceToMetaData);
		}
		// Only the last data source may still be growing, so below it is skipped as complete only
		// when an indexMaxRef file exists.
		DataSourceWrapper lastDsWrapper=lmdsm.getDataSourceWrapperAt(lmdsm.getDataSourceCount()-1);
		while(currentFileDSpos<fileDsCount){
			currentFileDsWrapper=lmdsm.getDataSourceWrapperAt(currentFileDSpos);
			MetaDataWrapper wrapper=(MetaDataWrapper) dataSourceToMetaData.get(currentFileDsWrapper);
			if(wrapper==null && indexingInfo!=null){
				HashMap dataSourceKeysToMetaDataWrappers = indexingInfo.getDataSourceKeysToMetaData();
				if(dataSourceKeysToMetaDataWrappers!=null){
					wrapper = (MetaDataWrapper) dataSourceKeysToMetaDataWrappers.get(currentFileDsWrapper.getKey());
				}
			} 
			// A file with no recorded meta data was never indexed, so it is read from its current
			// position.
			if(wrapper==null){
				currentFileDs=updateCurrentFileDs(currentFileDsWrapper);
				if(writeDebug){
					if(currentFileDSpos==0 || doWriteDebug){
						debugLog.error(getIndexNameAndId()+" - getNextDataSource(): No meta data wrapper was found data source for data source wrapper "+getDataSourceWrapperToString(currentFileDsWrapper)+". currentFileDSpos = "+currentFileDSpos);
					}
				}
				return null;
			}
			FileDataSourceMetaData meta;
			String refKey;
			FileDataSourceMetaData dsMeta = (FileDataSourceMetaData) wrapper.getDsMeta();
			meta=dsMeta;
			refKey=wrapper.getRefkey();
			long currentDsMetaLength=currentFileDsWrapper.getMetaData().getSize();
			if(meta==null){
				currentFileDs=updateCurrentFileDs(currentFileDsWrapper);
				if(writeDebug){
					if(currentFileDSpos==0 || doWriteDebug){
						debugLog.error(getIndexNameAndId()+" - getNextDataSource(): No meta data exists in meta data wrapper "+getMetaDataWrapperToString(wrapper)+" of data wrapper "+getDataSourceWrapperToString(currentFileDsWrapper)+". currentFileDSpos = "+currentFileDSpos);
					}
				}
				return null;
			}
			
			// The file that held the previous maximum reference, with more recorded length than
			// the pointer of that reference, resumes at the recorded key, or at the previous
			// maximum key when none was recorded.
			if(previousMaxRefLen>0 && previousMaxRefFile!=null && previousMaxRefFile.length()>0 
				&& previousMaxRefFile.equals(currentFileDsWrapper.getID())
				&& previousMaxRefLen<(meta).getLength()){
				FileDataReference ref = (FileDataReference) DataReference.createInstanceFromKey(refKey == null ? previousMaxRefKey : refKey);
				currentFileDs=updateCurrentFileDs(currentFileDsWrapper);
				if(writeDebug){
					if(currentFileDSpos==0 || doWriteDebug){
						debugLog.error(getIndexNameAndId()+" - getNextDataSource(): Returning meta datawrapper "+getMetaDataWrapperToString(wrapper)+" of data wrapper "+getDataSourceWrapperToString(currentFileDsWrapper)+". previousMaxRefLen = "+previousMaxRefLen+", previousMaxRefFile = "+previousMaxRefFile+", meta.getLength() = "+(meta).getLength()+". Going to ref "+(ref!=null?ref.getKey():"NA")+". currentFileDSpos = "+currentFileDSpos);
					}
				}
				return ref;
			}
			// Recorded length at least the current size means the file is fully indexed, so it is
			// skipped; for example, a recorded length of 8000 against a size of 8000. A recorded
			// 5000 against a size of 8000 instead resumes at the recorded reference.
			if((meta).getLength()>=currentDsMetaLength && (currentFileDsWrapper!=lastDsWrapper || maxRefFileExists)){
				if(needToUpdateMetaData && isWriteMetaData()){
					currentFileDs=updateCurrentFileDs(currentFileDsWrapper);
					FileDataSourceMetaData m=createMetaData(currentFileDs);
					updateFileNamesMapperWithMetaData(m);
					if(writeDebug){
						debugLog.error(getIndexNameAndId()+" - getNextDataSource(): Writing meta data "+m+", currentFileDsPos = "+currentFileDSpos);
					}
				}
				currentFileDSpos++;
				continue;
			}else{
				FileDataReference ref = (FileDataReference) DataReference.createInstanceFromKey(refKey);
				currentFileDs=updateCurrentFileDs(currentFileDsWrapper);
				if(writeDebug){
					if(currentFileDSpos==0 || doWriteDebug){
						debugLog.error(getIndexNameAndId()+" - getNextDataSource(): Returning meta data wrapper "+getMetaDataWrapperToString(wrapper)+" of data wrapper "+getDataSourceWrapperToString(currentFileDsWrapper)+". meta.getLength() = "+(meta).getLength()+", currentDsMetaLength = "+currentDsMetaLength+". Going to ref "+(ref!=null?ref.getKey():"NA")+". currentFileDSpos = "+currentFileDSpos);
					}
				}
				return ref;
			}
		}
		return null;
	}

	/**
	 * Prepares a file for indexing: forward reading only, line updating on, the same data view
	 * mode that index0 sets on the whole source, and the current CPU limit.
	 */
	protected FileDataSource updateCurrentFileDs(DataSourceWrapper dataSourceWrapper) {
		FileDataSource fileDataSource=(FileDataSource)dataSourceWrapper.getDataSource();
		fileDataSource.setForwardReadingOnly(true);
		fileDataSource.setUpdateLines(true);
		fileDataSource.setDataViewMode(3);
		updateCurrentDsWithCpuLimitation(fileDataSource);
		
		return fileDataSource;
	}
	
	/**
	 * When meta data writing is off this reports success without touching the mapper; index1 stops
	 * the pass as soon as this returns false.
	 */
	protected boolean updateFileNamesMapperWithMetaData(FileDataSourceMetaData meta){
		if(isWriteMetaData()){
			return fileNamesMapper.addMetaData(meta);
		}else{
			return true;
		}
	}

	/**
	 * Only a dynamic multi-file source is refreshed. An update failure is logged, and the manager
	 * and file count are read again either way.
	 */
	protected void updateDataSource() {
		if(mfds!=null && mfds.isDynamicFile()){
			try{
				mfds.update();
			}catch(Exception e){
				log.error("Failed to update data source for log "+getIndexNameAndId(), e);
			}
			lmdsm=mfds.getDataSourceManager();
			fileDsCount=lmdsm==null?0:lmdsm.getDataSourceCount();
		}
	}
	protected String getIndexNameAndId() {
		return lbm!=null?lbm.getName()+" ("+lbm.getId()+")":"N/A";
	}
	protected String getIndexName() {
		return lbm!=null?lbm.getName():"N/A";
	}
	/**
	 * Runs a full indexing job: it loads the lbm when needed, runs up to three passes of index0,
	 * optionally adds catch-up passes while the log's data is ahead of the index, refreshes the
	 * default searcher, and logs audit events at start and end.
	 */
	@Override
	public void index() {
		// A request bound with only an id, or multi-threaded mode, needs a freshly loaded lbm; a
		// failed load or init ends the job after an audit entry.
		if((isMultiThreadedIndexing() || lbm==null) && lbmId!=null){
			try {
				LbmRequest lbmRequest = LogsManager.getInstance().getLoadOfflineLbmRequest();
				lbmRequest.setLbmId(lbmId);
				lbm=SiteManagment.getInstance().getLogBrowserManager(lbmId, lbmRequest);
				if(lbm==null){
					AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Index", "SEARCH_ENGINE", "No log browsing manager to run indexing on", lbm));
					return;
				}
				if(request!=null){
					request.setIndexedObject(lbm);
				}
				if(!init()){
					AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Index", "SEARCH_ENGINE", "Cannot start indexing log "+getIndexNameAndId(), lbm));
					return;
				}
			} catch (Exception e) {
				log.error("Failed to get log browsing manager from log "+getIndexNameAndId(), e);
			}
		}
		AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Index", "SEARCH_ENGINE", "Start indexing log "+getIndexNameAndId(), lbm));
		LogIndexingRequest r=(LogIndexingRequest)request;
		verifyDataLastModified();
		String lbmId=lbm!=null?lbm.getId():null;
		try{
			// Pass 2 and later rebind the request with a full reset. Passes stop when the data did
			// not change and the index was neither repaired nor deleted. A deleted index ends the
			// job at once. If the third pass repaired the index, one more pass runs after another
			// rebind.
			for(int i=0;i<3 && !cancel;i++){
				if(i>=1){
					if(setIndexingRequest(r,true)){
						if(log.isDebugEnabled()){
							log.debug("Reinit for log indexing. i = "+i+", lbm = "+getIndexNameAndId());
						}
						if(writeDebug){
							debugLog.error(getIndexNameAndId()+" - index(): Reinit for log indexing. i = "+i);
						}
					}else{
						break;
					}
				}
				indexingInfo=index0();
				if(indexingInfo!=null){
					if(indexingInfo.indexFixed && i==2){
						if(setIndexingRequest(r,true)){
							if(log.isDebugEnabled()){
								log.debug("Reinit for log indexing. i = "+i+", lbm = "+getIndexNameAndId());
							}
							if(writeDebug){
								debugLog.error(getIndexNameAndId()+" - index(): Reinit for log indexing. i = "+i);
							}
							indexingInfo=index0();
						}
						break;
					}
				}
				if(!dsChanged && !indexingInfo.indexFixed && !indexingInfo.indexDeleted){
					break;
				}
				if(indexingInfo.indexDeleted){
					return;
				}
				findLastIndexDataSource=true;
			}
			
			// Catch-up passes run only in single-threaded mode, with a writer, and when the
			// request asks for validation. Each one rebinds the request and runs while
			// missingIndexing() reports newer data, no upper bound is set, and the attempt and
			// time limits allow it; with the defaults that is at most 10 passes within one hour.
			if(!isMultiThreadedIndexing() && indexWriter!=null 
					&& doIndexing() && request.isValidateData() && isIndexWriter() && indexingInfo!=null){
				long start=System.currentTimeMillis();
				for(int i=0;(i<maxNumberOfIndexingAttempts || maxNumberOfIndexingAttempts==-1) && !cancel && maxCsDataRef==null && missingIndexing() && setIndexingRequest(r,true)
						&& System.currentTimeMillis()-start<=maxTimeForIndexingAttempts;i++){
					if(indexingInfo!=null){
						indexingInfo.indexingProgressInfo=null;
					}
					if(log.isDebugEnabled()){
						log.debug("Indexing new data for lbm = "+getIndexNameAndId());
					}
					if(writeDebug){
						debugLog.error(getIndexNameAndId()+" - index(): Indexing new data");
					}
					indexingInfo=index0();
				}
			}
			String indexingSummary="";
			if(indexingInfo!=null){
				indexingSummary=indexingInfo.getSummary();
			}
			if(isIndexWriter()){
				AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Index", "SEARCH_ENGINE", "Finished indexing log "+getIndexNameAndId()+(isIndexWriter()?". Indexing summary: \n"+indexingSummary:""), lbm));
			}
			// The id was captured before the passes because the lbm field can be cleared during
			// them; the searcher is refreshed after a 200 ms pause.
			if(lbmId!=null){
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				SearchEngineManager.getInstance().updateDefaultSearcher(lbmId);
			}
		}catch(Throwable t){
			Runtime.getRuntime().gc();
			String currentPos="";
			if(charStream!=null){
				try{
					currentPos=getCurrentReaderAsString();
					if(currentPos!=null && currentPos.length()>0)currentPos=" at "+currentPos;
					String image="";
					image=charStream.GetImage();
					if(image!=null){
						if(image.length()>200)image=image.substring(0, 200)+"...";
						currentPos+="; last token:"+image;
					}
					int totalNumOfTerms =DefaultIndexingHelper.countTerms(lbm.getId());
					currentPos+=", number of terms in index:"+totalNumOfTerms;
				}catch(Exception e){
				}
			}
			log.error("Failed to execute indexing for log "+getIndexNameAndId()+currentPos, t);
		}finally{
			// A reset requested through clear() during a cancelled run is carried out here.
			if(isCanceled() && doClear){
				clear(false);
			}
		}
	}
	
	/**
	 * Runs one indexing pass and returns its result, including error messages and flags telling
	 * index() whether to repeat. The order is: locks, marker files, writer, updateIndex, delta,
	 * previous position, index1, writer close and saving of progress files. The finally block
	 * closes the writer, takes the corrective action, handles the removal marker, and releases the
	 * lock file and the in-JVM lock.
	 */
	protected IndexingInfo index0() {
		
		// Later passes clear the existing result and take back its file-names mapper, so the
		// file-name versions carry over from pass to pass.
		if (indexingInfo == null) {
			indexingInfo = createIndexingInfo();
		}
		else {
			indexingInfo.clear();
			fileNamesMapper = indexingInfo.getFileNamesMapper();
		}
		
		if (lbm == null) {
			return indexingInfo;
		}
		
		String lbmId = lbm.getId();
		// The lock file sits next to the index directory, so it stays outside the directory that
		// removeIndex deletes.
		String lockFile = directory + ".index.lck";
		ZalmerioFileLock zalmerioFileLock = null;
		LogIndexingRequest indexingRequest = (LogIndexingRequest) request;
		
		dataSourceTotalSize = lbm.getLinearDataBuilder().getLinearDataSource().getSize();
		
		// A zero-size source is skipped unless it says it is empty and INDEX_EMPTY_LOGS is on;
		// with the default setting an empty source goes on and is indexed.
		if (dataSourceTotalSize == 0 && (!lbm.getLinearDataBuilder().getLinearDataSource().dsEmpty() || !INDEX_EMPTY_LOGS)) {
			return indexingInfo;
		}
		
		indexingInfo.setDataSourceTotalSize(dataSourceTotalSize);
		
		cancel = false;
		boolean isFinished = false;
		Object lock = new Object();
		
		// The main indexer registers the log id, and the id string itself is used as the monitor.
		// If the id is already present and the request will not wait, it returns at once, leaving
		// a ".mnt" marker for delete requests. A waiting request gets the registered monitor and
		// queues behind the running pass. Non-main indexers lock a private object, so they never
		// wait here.
		synchronized (locksLogs) {
			if (isMainIndexer()) {
				lock = locksLogs.get(lbm.getId());
				if (lock == null) {
					lock = lbm.getId();
					locksLogs.put(lock, lock);
				}
				else if (!(request.isWaitIfIndexing())) {
					// this log is already being indexed
					
					if (request.isDoDelete() && MARK_INDEX_FOR_MAINTENANCE) {
						File maintainIndexFile = getIndexMaintenanceFile();
						try {
							maintainIndexFile.createNewFile();
						} catch (IOException e) {
						}
					}
					
					AuditManager
							.getInstance()
							.write(
									new LogSystemAuditEvent(
											AuditConstants.BASIC_AUDIT_LEVEL,
											SystemUserConext.getSystemUserContext(),
											"CHANGE",
											"Index",
											"SEARCH_ENGINE",
											getIndexNameAndId()
													+ " is currently being indexed by another process - returning",
											lbm));
					indexingInfo.errorMessage = getIndexNameAndId()
							+ " is currently being indexed by another process - returning";
					return indexingInfo;
				}
			}
		}
		
		synchronized (lock) {
			// creating lock file
			if (isMainIndexer()) {
				try {
					// The lock file guards against other processes. If it cannot be taken, the
					// pass marks maintenance for delete requests, asks for a reset, removes its
					// in-JVM entry and returns with an error.
					zalmerioFileLock = new ZalmerioFileLock(lockFile);
					if (!zalmerioFileLock.createFileLock()) {
						zalmerioFileLock.releaseFileLock(); // just in case
						try {
							if (request.isDoDelete() && MARK_INDEX_FOR_MAINTENANCE) {
								File maintainIndexFile = getIndexMaintenanceFile();
								try {
									maintainIndexFile.createNewFile();
									AuditManager
									.getInstance()
									.write(
											new LogSystemAuditEvent(
													AuditConstants.BASIC_AUDIT_LEVEL,
													SystemUserConext.getSystemUserContext(),
													"CHANGE",
													"Index",
													"SEARCH_ENGINE",
													getIndexNameAndId()
															+ " is currently being indexed by another process - mark maintenance and returning",
													lbm));
								} catch (IOException e) {
								}
							}
							
							clear();
						} catch (Exception e) {
						}
						log.error(
								"Failed to created lock file for log "
										+ getIndexNameAndId(),
								new Throwable());
						status
								.setCurrentStatus("Failed to created lock file for log "
										+ getIndexName());
						indexingInfo.errorMessage = "Failed to created lock file for log "
								+ getIndexNameAndId();
						synchronized (locksLogs) { locksLogs.remove(lock); }
						return indexingInfo;
					}
				} catch (Exception e) {
					log.error("Failed to created lock file for log "
							+ getIndexNameAndId(), e);
					status
							.setCurrentStatus("Failed to created lock file for log "
									+ getIndexName());
					indexingInfo.errorMessage = "Failed to created lock file for log "
							+ getIndexNameAndId();
					synchronized (locksLogs) { locksLogs.remove(lock); }
					return indexingInfo;
				}
			}

			create = indexingRequest.isCreate();
			if (!isIndexed(createIndexedObject(lbm))) {
				create = true;
			}
			
			File inProcessFile = null;
			boolean runFixIndex = false;
			File removeIndexFile = getIndexDeletionFile();
			// Remembered so that the finally block knows whether the removal marker was already
			// there before this pass began.
			boolean removeFileExistsBeforeIndex = removeIndexFile.exists();
			try {
				if (isMainIndexer()) {
					// The "indexing" file inside the index directory shows that a pass is running.
					// A leftover one is deleted first, then the file is created again and kept
					// fresh by the background updater. index1 fails the pass if the file
					// disappears.
					inProcessFile = new File(directory, "indexing");
					
					// remove a process file left over from an earlier run
					if (inProcessFile.exists()) {
						try {
							FileUtil.deleteFile(inProcessFile);
						} catch (Exception e) {}
					}
					
					if (inProcessFile.getParentFile() != null
							&& (!inProcessFile.getParentFile().exists() && !inProcessFile
									.getParentFile().mkdirs())) {
						log
								.error("Failed to created process file for log "
										+ getIndexNameAndId());
						status
								.setCurrentStatus("Failed to created process file for log "
										+ getIndexName());
						setIndexingInfoError("Failed to created process file for log "
								+ getIndexNameAndId());
						return indexingInfo;
					}
					
					// The "created" marker is written once, the first time an index directory is
					// used.
					File createdFile = new File(directory, "created");
					if (!createdFile.exists()) {
						try {
							createdFile.createNewFile();
						}
						catch (Exception e) {
							log.error("Failed to create index created file "
									+ createdFile + " for log "
									+ getIndexNameAndId(), e);
						}
					}
					if (!inProcessFile.exists()) {
						if (!inProcessFile.createNewFile()) {
							log
									.error("Failed to created process file for log "
											+ getIndexNameAndId());
							status
									.setCurrentStatus("Failed to created process file for log "
											+ getIndexName());
							setIndexingInfoError("Failed to created process file for log "
									+ getIndexNameAndId());
							return indexingInfo;
						}
					}
					startProcessingFileUpdateThread(inProcessFile);
	
					if (mfds != null) {
						mfds.setDataViewMode(3);
						mfds.setUpdateLines(true);
						updateDataSource();
					}
					else {
						generalDS
								.setDataViewMode(3);
					}
				}
				// The writer must exist before updateIndex, because updateIndex reads its document
				// count and deletes stale documents through it.
				if (isIndexWriter()) {
					initIndexWriter();
				}
				// An index that cannot be read is handled by actionByCorruptedIndex at most once
				// per run, and never when the action is null or when a read-only indexer has an
				// action other than "fulldelete". In every non-OK case the pass ends here, and
				// index() reads indexFixed or indexDeleted to decide what comes next.
				if (!create) {
					int updateIndexResult = updateIndex();
					if (updateIndexResult != UPDATE_INDEX_RESULT_OK) {
						if (updateIndexResult == UPDATE_INDEX_RESULT_INDEX_READER_ERROR) {
							if (indexFixRan || actionByCorruptedIndex == null
									|| (!isIndexWriter() && !actionByCorruptedIndex
											.equals("fulldelete"))) {
							}
							else {
								AuditManager
										.getInstance()
										.write(
												new LogSystemAuditEvent(
														AuditConstants.BASIC_AUDIT_LEVEL,
														SystemUserConext.getSystemUserContext(),
														"CHANGE",
														"Index",
														"SEARCH_ENGINE",
														getIndexNameAndId()
																+ " is unable to update index , currently fix is "
																+ actionByCorruptedIndex,
														lbm));
								if (actionByCorruptedIndex.equals("fix")) {
									try {
										checkIndex();
										indexingInfo.indexFixed = true;
									} catch (Exception e) {
										log
												.error(
														"Failed to run check index on log "
																+ getIndexNameAndId(),
														e);
									}
									indexFixRan = true;
								}
								else if (actionByCorruptedIndex.equals("delete")
										|| actionByCorruptedIndex.equals("fulldelete")) {
									if (lbm.getId() != null) {
										SearchEngineManager.getInstance()
												.releaseDefaultSearcher(
														lbm.getId());
									}
									removeIndex(createIndexedObject(lbm));
									indexingInfo.indexDeleted = true;
									
									SystemAlert alert = new SystemAlert(
											0, "IndexProblem", null, null,
											2,
											"SEARCH_ENGINE", "Failed to update index "
													+ getIndexNameAndId()
													+ " , action = "
													+ actionByCorruptedIndex);
									alert.setSendAlert(false);
									Logger systemAlertsLog = Logger.getLogger("systemalerts");
									systemAlertsLog.error(alert.toString());
									
									log
											.error("Failed to update index "
													+ getIndexNameAndId()
													+ " , action = "
													+ actionByCorruptedIndex);
								}
							}
						}
						else if (updateIndexResult == UPDATE_INDEX_RESULT_DATA_SOURCE_MAPPING_ERROR) {
							setIndexingInfoError("Failed to update data source mapping for " + getIndexNameAndId());
							return indexingInfo;
						}
						return indexingInfo;
					}
				}
				else {
					// In create mode there is no mapping step, so the resume point comes from the
					// previous pass's result.
					lastFileDataSourceMetaWrapper = indexingInfo.getLastFileDataSourceMetaWrapper();
				}
				
				if (cancel) {
					indexingInfo.canceled = true;
					return indexingInfo;
				}
				
				// Estimates how much data is left to index. It uses getDelta first; for bounded
				// runs it asks LogInfo for the number of missing events; otherwise it takes the
				// total size minus the recorded meta length. For example, 10,000,000 minus
				// 9,400,000 leaves 600,000.
				long delta = getDelta();
				if (delta == -1) {
					if (minCsDataRef != null || maxCsDataRef != null) {
						LogInfo logInfo = LogsManager.getInstance()
								.getLogInfo(lbmId);
						if (logInfo != null) {
							delta = logInfo
									.getMissingIndexedEventsNumber(
											(StoreFileDataReference) minCsDataRef,
											(StoreFileDataReference) maxCsDataRef);
						}
					}
					if (delta == -1) {
						delta = dataSourceTotalSize - metaDataTotalSize;
					}
				}
				
				// For an online database the remaining work is the number of records after the
				// stored maxRefKey, never below 0.
				if (generalDS != null && generalDS instanceof OnlineDBDataSource) {
					Properties prop = getIndexProperties();
					String maxRefKey = null;
					if (prop != null) {
						maxRefKey = prop.getProperty("maxRefKey");
					}
					DataReference ref = (maxRefKey != null && maxRefKey
							.length() != 0) ? OnlineDBDataReference
							.createOnlineDbDataReference(maxRefKey) : null;
					delta = ((OnlineDBDataSource) generalDS).count(ref, null);
					if (delta < 0) {
						delta = 0;
					}
				}

				// The previous run's stopping point and indexed size must be loaded before any
				// document is read, because the char streams and getNextDataSource position
				// themselves from them.
				updatePreviousMaxRef();

				updatePreviousLogInfo();
				if (cpuLimit == -1) {
					cpuLimit = (searchEngineConfig == null) ? -1
							: searchEngineConfig.getCpuLimit();
				}
				// In create mode the in-process file is checked again and recreated if it is
				// missing, with the same failure handling as before.
				if (create && isMainIndexer() && inProcessFile != null) {
					if (inProcessFile.getParentFile() != null
							&& (!inProcessFile.getParentFile().exists() && !inProcessFile
									.getParentFile().mkdirs())) {
						log
								.error("Failed to created process file for log "
										+ getIndexNameAndId());
						status
								.setCurrentStatus("Failed to created process file for log "
										+ getIndexName());
						setIndexingInfoError("Failed to created process file for log "
								+ getIndexNameAndId());
						return indexingInfo;
					}
					if (!inProcessFile.exists()) {
						if (!inProcessFile.createNewFile()) {
							log
									.error("Failed to created process file for log "
											+ getIndexNameAndId());
							status
									.setCurrentStatus("Failed to created process file for log "
											+ getIndexName());
							setIndexingInfoError("Failed to created process file for log "
									+ getIndexNameAndId());
							return indexingInfo;
						}
					}
				}
				
				indexingInfo.numberOfDocumentsBeforeIndexing = numDocs;
				// A removal marker that already exists ends the pass before any document is
				// indexed; the finally block then removes the index.
				if (removeIndexFile.exists()) {
					return indexingInfo;
				}
				
				// The progress object is kept from pass to pass and reset here with the current
				// marker files.
				IndexingProgressInfo indexingProgress = indexingInfo.getIndexingProgressInfo();
				if (indexingProgress == null) {
					indexingProgress = new IndexingProgressInfo(inProcessFile, removeIndexFile, delta);
					indexingInfo.setIndexingProgressInfo(indexingProgress);
				}
				else {
					indexingProgress.clear();
					indexingProgress.setInProcessFile(inProcessFile);
					indexingProgress.setRemoveIndexFile(removeIndexFile);
				}
				FileDataSource lastFileDs = null;
				
				index1(indexingInfo);
				
				// Only the "fulldelete" action, with no earlier repair in this run, enters this
				// block; it releases the searcher, removes the index and logs a system alert.
				if (indexingInfo.failToIndex) {
					if (isMainIndexer() && indexingInfo.isFailed()) {
						if (indexFixRan || actionByCorruptedIndex == null
								|| !actionByCorruptedIndex.equals("fulldelete")) {
						}
						else {
							AuditManager
									.getInstance()
									.write(
											new LogSystemAuditEvent(
													AuditConstants.BASIC_AUDIT_LEVEL,
													SystemUserConext.getSystemUserContext(),
													"CHANGE",
													"Index",
													"SEARCH_ENGINE",
													getIndexNameAndId()
															+ " is unable to run index , currently fix is "
															+ actionByCorruptedIndex,
													lbm));
							if (actionByCorruptedIndex.equals("fix")) {
								try {
									checkIndex();
									indexingInfo.indexFixed = true;
								} catch (Exception e) {
									log
											.error(
													"Failed to run check index on log "
															+ getIndexNameAndId(),
													e);
								}
								indexFixRan = true;
							}
							else if (actionByCorruptedIndex.equals("delete")
									|| actionByCorruptedIndex.equals("fulldelete")) {
								if (lbm.getId() != null) {
									SearchEngineManager.getInstance()
											.releaseDefaultSearcher(lbm.getId());
								}
								removeIndex(createIndexedObject(lbm));
								indexingInfo.indexDeleted = true;
								
								SystemAlert alert = new SystemAlert(
										0, "IndexProblem", null, null,
										2,
										"SEARCH_ENGINE", "Failed to run index "
												+ getIndexNameAndId()
												+ " , action = "
												+ actionByCorruptedIndex);
								alert.setSendAlert(false);
								Logger systemAlertsLog = Logger.getLogger("systemalerts");
								systemAlertsLog.error(alert.toString());
								log.error("Failed to run index "
												+ getIndexNameAndId()
												+ " , action = "
												+ actionByCorruptedIndex);
							}
						}
					}
					return indexingInfo;
				}
				
				// A removal marker that appeared during indexing skips the saving of progress; the
				// finally block deletes the index.
				if (REMOVE_INDEX_FILE_CHECK_INTERVAL > 0
						&& removeIndexFile.exists()) {
					return indexingInfo;
				}
				// Records how far the current file was read, the char stream position, as its
				// indexed length, so the next run resumes from there.
				if (isWriteMetaData()
						&& ((cancel && currentFileDs != null) || (lastFileDs != currentFileDs
								&& currentFileDs != null && charStream != null))) {
					currentFileDsMeta.setLength(charStream.getPosition());
					updateFileNamesMapperWithMetaData(currentFileDsMeta);
				}
				// A cancelled pass releases the Lucene write lock on the directory.
				if (cancel && isIndexWriter()) {
					log.debug("Indexing operation stopped.");
					Directory dir = indexWriter.getDirectory();
					IndexWriter.unlock(dir);
				}
				
				indexingInfo.numberOfDocumentsAfterIndexing = numDocs;
				indexingInfo.numberOfDeletedDocuments = numDeletedDocs;
				// The default searcher is released before the writer closes. If closing fails, a
				// non-main indexer with "fulldelete" fails the pass at once; otherwise corrective
				// action is requested for the finally block.
				try {
					if (lbmId != null) {
						SearchEngineManager.getInstance()
								.releaseDefaultSearcher(lbmId);
					}
					if (indexWriter != null) {
						status
								.setCurrentStatus("Finalizing indexing process of "
										+ getIndexName());
						indexWriter.close();
						indexWriter = null;
					}
				} catch (Exception e) {
					log.error("Error occurred while closing indexer for log "
							+ getIndexNameAndId(), e);
					indexingInfo.addErrorMessage("Error occurred while closing indexer for log " + getIndexNameAndId());
					status
							.setCurrentStatus("Error occurred while closing indexer for log "
									+ getIndexName());
					if (actionByCorruptedIndex.equals("fulldelete")
							&& !isMainIndexer()) {
						indexingInfo.setFailed();
						indexingInfo.setFailToIndex(true);
						return indexingInfo;
					}
					runFixIndex = true;
				}
				
				// Progress files are written only after the writer closed cleanly. create is
				// cleared so that later writers append, and a zip source's indexStatic summary is
				// removed.
				isFinished = true;
				create = false;
				updateSaveMaxRef();
	
				saveLogInfo();
	
				if (mfds instanceof ZipMultiFilesDataSource) {
					File indexStaticFile = new File(directory, "indexStatic");
					if (indexStaticFile.exists()) {
						FileUtil.deleteFile(indexStaticFile);
					}
				}
				isIndexedCompleted = true;
				if (isMainIndexer()) {
					status.setCurrentStatus("Indexing successfully completed");
				}
			}
			catch (Throwable t) {
				log.error("Error occurred during indexing of "
						+ getIndexNameAndId(), t);
				indexingInfo.addErrorMessage("Error occurred during indexing of " + getIndexNameAndId());
				status.setCurrentStatus("Indexing failed");
				runFixIndex = true;
				try {
					if (indexWriter != null) {
						indexWriter.close();
						indexWriter = null;
					}
				} catch (IOException e) {
					log.error("Failed to close index writer for log "
							+ getIndexNameAndId(), e);
				}
				indexWriter = null;
			}
			finally {
				// An unfinished pass still releases the searcher and closes the writer; a failure
				// to close also requests corrective action.
				if (!isFinished && indexWriter != null) {
					// closing on an unfinished run
					if (lbmId != null) {
						try {
							SearchEngineManager.getInstance()
									.releaseDefaultSearcher(lbmId);
						} catch (Throwable t) {
						}
					}
					if (indexWriter != null) {
						try {
							status
									.setCurrentStatus("Finalizing indexing process of "
											+ getIndexName());
							indexWriter.close();
							indexWriter = null;
						} catch (Throwable t) {
							log.error("Failed to close index writer for log "
									+ getIndexNameAndId(), t);
							runFixIndex = true;
						}
					}
				}
				
				// Takes the configured action after errors, at most once per run: "fix" checks the
				// index, and "delete" removes it, as does "fulldelete" but only for a main indexer
				// handling a delete request.
				if (runFixIndex && !indexFixRan && actionByCorruptedIndex != null) {
					if (actionByCorruptedIndex.equals("fix")) {
						try {
							checkIndex();
							indexingInfo.indexFixed = true;
						} catch (Exception e) {
							log
									.error(
											"Failed to run check index on log "
													+ getIndexNameAndId(),
											e);
						}
						indexFixRan = true;
					}
					else if (actionByCorruptedIndex.equals("delete")
							|| (actionByCorruptedIndex.equals("fulldelete") && isMainIndexer() && request.isDoDelete())) {
						removeIndex(createIndexedObject(lbm));
					}
				}
				
				// A removal marker found at the end of the pass deletes the index now. If the
				// directory survives, the marker is kept for a later attempt; when the marker was
				// there before the pass began, every remaining file gets its own ".del" marker and
				// the directory marker is deleted. If the directory is gone, the marker is deleted
				// and the result reports the index as deleted.
				if (removeIndexFile.exists()) {
					AuditManager
							.getInstance()
							.write(
									new LogSystemAuditEvent(
											AuditConstants.BASIC_AUDIT_LEVEL,
											SystemUserConext.getSystemUserContext(),
											"CHANGE",
											"Index",
											"SEARCH_ENGINE",
											"Deleting index of log "
													+ getIndexNameAndId()
													+ " during indexing", lbm));
					removeIndex0(directory, lbm.getId(), lbm.getName());
					String indexDirectoryStr = DefaultIndexingHelper.getIndexDirectory(lbm.getId());
					File indexDirectory = new File(indexDirectoryStr);
					if (indexDirectory.exists()) {
						log
								.error("Failed to remove index directory "
										+ indexDirectoryStr + ", keeping "
										+ removeIndexFile
										+ " for future delete");
						setIndexingInfoError("Failed to remove index directory "
								+ indexDirectoryStr
								+ ", keeping "
								+ removeIndexFile + " for future delete");
						if (removeFileExistsBeforeIndex) {
							File[] files = indexDirectory.listFiles();
							if (files != null) {
								for (int i = 0; i < files.length; i++) {
									File file = files[i];
									try {
										new File(indexDirectory, file.getName()
												+ ".del").createNewFile();
									} catch (IOException e) {
									}
								}
							}
							removeIndexFile.delete();
						}
					}
					else {
						if (!removeIndexFile.delete()) {
							log
									.error("Failed to delete index deletion file "
											+ removeIndexFile
											+ " for log "
											+ getIndexNameAndId());
							setIndexingInfoError("Failed to delete index deletion file "
									+ removeIndexFile
									+ " for log "
									+ getIndexNameAndId());
						}
						else {
							indexingInfo.setIndexDeleted(true);
						}
					}
				}
				
				/**
				 * release lock files
				 */
				if (isMainIndexer()) {

					// The updater is stopped before the in-process file is deleted, so that it
					// does not touch the file again.
					stopProcessingFileUpdateThread();
					if (lbmId != null) {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
						}
					}
					try {
						FileUtil.deleteFile(inProcessFile);
					} catch (Exception e) {
					}
					
					synchronized (locksLogs) {
						locksLogs.remove(lock);
					}
				}
				
				// Releases and deletes the lock file. For the main indexer, clear() here only sets
				// doClear.
				try {
					if (zalmerioFileLock != null) {
						zalmerioFileLock.releaseFileLock();
						File f = new File(lockFile);
						FileUtil.deleteFile(f);
						if (f.exists()) {
							log
									.error("Failed to delete lock file for log "
											+ getIndexNameAndId());
							status
									.setCurrentStatus("Failed to delete lock file for log "
											+ getIndexName());
							setIndexingInfoError("Failed to delete lock file for log "
									+ getIndexNameAndId());
						}
					}
					
					if (isMainIndexer()) {
						clear();
					}
				} catch (Exception e) {
				}
				status.setFinish(true);
			}
		}
		return indexingInfo;
	}

    /**
     * Opens the writer on the current directory in CREATE or CREATE_OR_APPEND mode according to
     * create, with a new commit deletion policy, compound-file merging, the configured merge
     * scheduler and an optional info stream.
     */
    protected void initIndexWriter() throws Exception {
        if (isIndexWriter()) {
            Directory fsDirectory = DefaultIndexingHelper.open(new File(directory), DefaultIndexingHelper.getLockFactory());
            commitsDeletionPolicy = new KeepLastNCommitsDeletionPolicy();
            IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_40, analyzer);
            iwc.setIndexDeletionPolicy(commitsDeletionPolicy);
            iwc.setRAMBufferSizeMB(RAM_BUFFER_SIZE_MB);
            if (create) {
                iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
            } else {
                iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
            }

            LogMergePolicy logMergePolicy = new LogMergePolicy() {
                @Override
                protected long size(SegmentInfoPerCommit info) throws IOException {
                    return info.info.getDocCount();
                }
            };
            logMergePolicy.setUseCompoundFile(true);
            logMergePolicy.setNoCFSRatio(1.0);
            iwc.setMergePolicy(logMergePolicy);
            
            LogDocMergePolicy logDocMergePolicy = new LogDocMergePolicy();
            logDocMergePolicy.setUseCompoundFile(true);
            logDocMergePolicy.setNoCFSRatio(1.0);
            iwc.setMergePolicy(logDocMergePolicy);
            
            // Scheduler choice: 1 gives a private serial scheduler, 0 the shared static one, a
            // value above 1 caps the concurrent scheduler's threads when it is below its default,
            // and any other value, including the default -1, leaves the concurrent scheduler as it
            // is.
            int mergeSchedulerThreads = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.merge.maxSchedulerThreads", -1);

            if (mergeSchedulerThreads == 1) {
                iwc.setMergeScheduler(new SerialMergeScheduler());
            } else if (mergeSchedulerThreads == 0) {
                iwc.setMergeScheduler(globalMergeScheduler);
            } else {
                ConcurrentMergeScheduler mergeScheduler = new org.apache.lucene.index.ConcurrentMergeScheduler();
                if (mergeSchedulerThreads > 1 && mergeSchedulerThreads < mergeScheduler.getMaxThreadCount()) {
                    mergeScheduler.setMaxThreadCount(mergeSchedulerThreads);
                }
                iwc.setMergeScheduler(mergeScheduler);
            }


            // "out" sends Lucene's writer messages to standard output. "log" sends them to this
            // class's logger at INFO, and a longer value names the level from its fifth character
            // on: "log:DEBUG" becomes DEBUG, and an unknown level name falls back to INFO.
            String outputType = Configuration.getInstance().getPropertiesManager().getProperty("index.adapters.defaultadapter.merge.output", null);
            if (outputType != null && outputType.length() > 0) {
                try {
                    if (outputType.equalsIgnoreCase("out")) {
                        iwc.setInfoStream(java.lang.System.out);
                    } else if (outputType.startsWith("log")) {
                        Level level = Level.INFO;
                        if (outputType.length() > "log".length()) {
                            String levelStr = outputType.substring(4);
                            level = Level.toLevel(levelStr, Level.INFO);
                        }
                        if (level != null) {
                            iwc.setInfoStream(new LogInfoStream(level));
                        }
                    }
                } catch (Exception e) {
                    log.error("Failed to init info stream " + outputType, e);
                }
            }
            indexWriter = new IndexWriter(fsDirectory, iwc);
        }
    }

    /**
     * Indexes one document at a time until cancel, a null document or a stop condition. Around
     * each document it records meta data when the file changes, updates progress and the job
     * status, commits on size or time when configured, runs garbage collection on size, and
     * watches the in-process file and the removal marker.
     */
    protected void index1(IndexingInfo indexingInfo) throws Exception {
        FileDataSource lastFileDs = null;
        IndexingProgressInfo indexingProgress = indexingInfo.getIndexingProgressInfo();

        File mntFile = (MARK_INDEX_FOR_MAINTENANCE ? getIndexMaintenanceFile() : null);

        while (!cancel && doIndexing() && (doc = createNextDocument()) != null) {
            numDocs++;

            long posBegin = charStream.getPosition();

            // lastFileDs starts as null, so the first document always records its file's meta
            // data; a failed mapper update ends the pass without marking it failed.
            if (lastFileDs != currentFileDs) {    //New file
                if (currentFileDs != null) {
                    currentFileDsMeta = createMetaData(currentFileDs);
                    boolean mapperUpdatedSuccessfully = updateFileNamesMapperWithMetaData(currentFileDsMeta);
                    if (!mapperUpdatedSuccessfully) {
                        return;
                    }
                    lastFileDs = currentFileDs;
                }

            }

            addDocument(doc);

            // Only the main indexer owns the in-process file, so only it treats a missing file as
            // a reason to fail the pass.
            if ((IN_PROCESS_FILE_CHECK_INTERVAL > 0) && (System.currentTimeMillis() - indexingProgress.previousInProcessFileCheck > IN_PROCESS_FILE_CHECK_INTERVAL)) {
                if (isMainIndexer()) {  //only the main indexer watches the in-process file
                    if ((indexingProgress.inProcessFile != null) && (!indexingProgress.inProcessFile.exists())) {
                        log.error("inProcessFile was deleted during indexing of log " + getIndexNameAndId());
                        indexingInfo.failToIndex = true;
                        setIndexingInfoError("inProcessFile was deleted during indexing of log " + getIndexNameAndId());
                        return;
                    }
                }
                indexingProgress.previousInProcessFileCheck = System.currentTimeMillis();
            }
            if (log.isDebugEnabled()) {
                String fileName = (currentFileDs != null && (currentFileDs.getFile() != null) ? currentFileDs.getFile().getName() : "NO FILE NAME");
                String refKey = (currentFileDs != null && (currentFileDs.getRef() != null) ? currentFileDs.getRef().getKey() : "NO REF");
                log.debug("Added document: file=" + fileName + ", ref=" + refKey);
            }

            // Progress is measured in char stream position units. For example, positions 1200
            // before and 1800 after add 600 to indexedSoFar.
            long posEnd = charStream.getPosition();
            long indexed = posEnd - posBegin;
            indexingProgress.indexedSoFar += indexed;

            long actuallyIndexedBytes = charStream.getIndexedBytes();
            newlyIndexedDataSize += actuallyIndexedBytes;

            if (updateSlotIndexSize) {
                indexingProgress.indexSizeToAddToCurrentSlot += actuallyIndexedBytes;
                indexingInfo.addDailyIndexSizeToCurrentDate(actuallyIndexedBytes, cal);  //add current doc (row) original data size to index size to current date
            }


            long indexedSoFar = indexingProgress.indexedSoFar;
            long delta = indexingProgress.delta;

            // Percent done, capped at 100. For example, 250,000 indexed of a 1,000,000 delta gives
            // 25. A delta of 0 divides by 100 instead, so 40 indexed units show as 40%.
            float currentPercent = Math.min(indexedSoFar * 100 / (delta != 0 ? indexingProgress.delta : 100), 100);

            status.setCurrentPercent(currentPercent);
            status.setCurrentStatus("Indexing " + getIndexName() + " - adding " + charStream.getFile().getName() + "    (" + (int) currentPercent + "%)");
            status.setTotalSize(delta);
            status.setPosition(indexedSoFar);


            //commit by size or by time when configured

            if (isIndexWriter() && ((COMMIT_SIZE_INTERVAL != -1) || (COMMIT_TIME_INTERVAL != -1))) {
                if (indexingProgress.indexStartTimeWithoutCommitSoFar == 0) {
                    indexingProgress.indexStartTimeWithoutCommitSoFar = System.currentTimeMillis();
                }
                indexingProgress.indexSizeWithoutCommitSoFar += (posEnd - posBegin);
                boolean needToCommit = false;
                if (maxCsDataRef == null) {
                    if ((COMMIT_SIZE_INTERVAL != -1) && (indexingProgress.indexSizeWithoutCommitSoFar > COMMIT_SIZE_INTERVAL)) {
                        needToCommit = true;
                        if (log.isDebugEnabled()) {
                            log.debug("Commiting " + getIndexName() + " index by size after " + indexingProgress.indexSizeWithoutCommitSoFar + " events");
                        }
                    } else if ((COMMIT_TIME_INTERVAL != -1) && (System.currentTimeMillis() - indexingProgress.indexStartTimeWithoutCommitSoFar > COMMIT_TIME_INTERVAL)) {
                        needToCommit = true;
                        long diff = System.currentTimeMillis() - indexingProgress.indexStartTimeWithoutCommitSoFar;
                        if (log.isDebugEnabled()) {
                            log.debug("Commiting " + getIndexName() + " index by time after " + diff + " ms");
                        }
                    }
                }
                if (needToCommit) {
                    indexWriter.commit();
                    updateSaveMaxRef();
                    saveLogInfo();

                    updateCurrentDsWithCpuLimitation(currentFileDs);

                    //reset counters
                    indexingProgress.indexSizeWithoutCommitSoFar = 0;
                    indexingProgress.indexStartTimeWithoutCommitSoFar = System.currentTimeMillis();
                    if (!isMultiThreadedIndexing()) {
                        updateUponCommit();
                    }

                    if (mntFile != null && mntFile.exists()) {
                        cancel();
                    }
                }
            }

            if (GC_SIZE_INTERVAL != -1) {
                indexingProgress.indexedWithoutGCSoFar += (posEnd - posBegin);
                if (indexingProgress.indexedWithoutGCSoFar >= GC_SIZE_INTERVAL) {
                    if (log.isDebugEnabled()) {
                        log.debug("Running garbage collection on index of log " + getIndexNameAndId() + " index after " + indexingProgress.indexedSoFar);
                    }
                    Runtime.getRuntime().gc();
                    indexingProgress.indexedWithoutGCSoFar = 0;
                }
            }

            // A removal marker that appears during the pass fails and cancels it; index0 then
            // removes the index in its finally block.
            if (REMOVE_INDEX_FILE_CHECK_INTERVAL > 0 && (System.currentTimeMillis() - indexingProgress.previousRemoveIndexFileCheck > REMOVE_INDEX_FILE_CHECK_INTERVAL)) {
                if (indexingProgress.removeIndexFile.exists()) {
                    indexingInfo.failToIndex = true;
                    cancel();
                    return;
                }
                indexingProgress.previousRemoveIndexFileCheck = System.currentTimeMillis();
            }
        } // end while
    }

    /**
     * Passes the current result to the log manager, if there is one, and refreshes the default
     * searcher so that searches see the committed documents.
     */
    protected void updateUponCommit() {
        LogManager logManager = LogsManager.getInstance().getLogManager(lbmId);
        if (logManager != null) {
            logManager.updateFromIndexingInfo(indexingInfo);
        }
        SearchEngineManager.getInstance().updateDefaultSearcher(lbmId);
    }

    /**
     * Extra stop condition for subclasses, checked before every document and before the catch-up
     * passes.
     */
    protected boolean doIndexing() {//for sub-classes to override
        return true;
    }

    protected boolean isClosed() {
        return false;
    }

    /**
     * Sends Lucene writer messages to this class's logger at a fixed level, prefixed with the
     * component and a per-instance number. isEnabled accepts every component.
     */
    static class LogInfoStream extends InfoStream {
        Level level;
        int messageID;

        public LogInfoStream(Level level) {
            this.level = level;
            messageID = MESSAGE_ID.getAndIncrement();
        }

        @Override
        public void message(String component, String messagae) {
            log.log(level, component + " " + messageID + ": " + messagae);
        }

        @Override
        public boolean isEnabled(String s) {
            return true;
        }

        @Override
        public void close() throws IOException {
        }
    }


    /**
     * Takes the latest position from the current char stream, then writes indexMaxRef only when
     * the maximum file, key and length are all known. The file gets the file-name mapping version,
     * the end time and the document count, and dateSearchSupport is added only when no indexMaxRef
     * file exists yet.
     */
    protected void updateSaveMaxRef() throws Exception {
        if (lbm == null || lbm.getId() == null) {
            return;
        }
        File indexMaxRefFile = new File(directory, "indexMaxRef");

        updateMaxRefKey();

        if (maxRefFile != null && maxRefKey != null && maxRefLength != null) {
            Properties prop = new Properties();
            prop.put("maxRefFile", maxRefFile);
            prop.put("maxRefKey", maxRefKey);
            prop.put("maxRefLength", maxRefLength);

            prop.put("indexingVersion", String.valueOf(fileNamesMapper == null ? 0 : fileNamesMapper.getCurrentFileNamesMappingVersion()));
            if (!indexMaxRefFile.exists()) {
                prop.put("dateSearchSupport", "true");
            }
            long endTime = getEndTime();
            prop.put("maxDate", String.valueOf(endTime)); //update indexMaxDate
            prop.put("numDocs", String.valueOf(numDocs));

            saveMaxRef(prop);
        }
    }

    /**
     * Overwrites indexMaxRef with the given properties and then touches or creates indexComplete.
     * The stream is closed even when storing fails.
     */
    protected void saveMaxRef(Properties prop) throws Exception {
        if (lbm == null || lbm.getId() == null) {
            return;
        }
        File indexMaxRefFile = new File(directory, "indexMaxRef");

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(indexMaxRefFile);
            prop.store(out, "indexMaxRefData");

            writeIndexCompleteFile();

        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    protected void saveLogInfo() throws Exception {
        saveLogInfo(false);
    }

    protected void saveLogInfo(boolean ignoreMaxRef) throws Exception {
        saveLogInfo(directory, ignoreMaxRef);
    }

    /**
     * Merges into the existing logInfo file and writes only when ignoreMaxRef is set or a maximum
     * reference is known. A multi-file source stores dsSize; a general source stores previous size
     * minus deleted size plus new size, for example 5,000,000 - 200,000 + 300,000 = 5,100,000.
     */
    protected void saveLogInfo(String directory, boolean ignoreMaxRef) throws Exception {
        if (lbm == null || lbm.getId() == null) {
            return;
        }
        if (ignoreMaxRef || (maxRefFile != null && maxRefKey != null && maxRefLength != null)) {

            File logInfoFile = new File(directory, "logInfo");
            Properties prop = DefaultIndexingHelper.getIndexPropertiesFromFile(directory, "logInfo");
            if (prop == null) {
                prop = new Properties();
            }
            if (generalDS == null) {
                long dsSize = dataSourceTotalSize;
                prop.put("dsSize", String.valueOf(dsSize));
            } else {
                long indexDataSize = previousIndexedDataSize - sizeOfDeletedData + newlyIndexedDataSize;
                prop.put("indexDataSize", String.valueOf(indexDataSize));
            }

            FileOutputStream out = null;
            try {
                out = new FileOutputStream(logInfoFile);
                prop.store(out, "indexMaxRefData");
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
    }


    /**
     * Touches indexComplete, creating it when it is missing; failures are logged and recorded as
     * errors in indexingInfo.
     */
    public void writeIndexCompleteFile() {
        File successFile = new File(directory, "indexComplete");

        if (successFile.exists()) {
            if (!successFile.setLastModified(System.currentTimeMillis())) {
                log.error("Failed to update last modified success file " + successFile + " for log " + getIndexNameAndId());
                setIndexingInfoError("Failed to update last modified success file " + successFile + " for log " + getIndexNameAndId());
            }
        } else {
            try {
                if (!successFile.createNewFile()) {
                    log.error("Failed to create success file " + successFile + " for log " + getIndexNameAndId());
                    setIndexingInfoError("Failed to create success file " + successFile + " for log " + getIndexNameAndId());

                }
            } catch (Exception e) {
                log.error("Failed to create success file " + successFile + " for log " + getIndexNameAndId());
                setIndexingInfoError("Failed to create success file " + successFile + " for log " + getIndexNameAndId());
            }
        }
    }


    /**
     * Writes the number of indexed files and the name of the last one; for example, ["a.zip",
     * "b.zip"] gives 2 and "b.zip", and an empty list gives 0 and "NA".
     */
    protected void saveIndexPropertiesForStatic(DataSourceMappingInfo info) throws Exception {
        if (lbm == null || lbm.getId() == null || info == null || info.files == null) {
            return;
        }

        List filesList = info.files;

        int totalIndexedFiles = filesList.size();
        String lastIndexedFile = (totalIndexedFiles > 0 ? (String) filesList.get(totalIndexedFiles - 1) : "NA");

        File indexStaticFile = new File(directory, "indexStatic");

        Properties prop = new Properties();
        prop.put("totalIndexedFiles", String.valueOf(totalIndexedFiles));
        prop.put("lastIndexedFile", lastIndexedFile);


        FileOutputStream out = null;
        try {
            out = new FileOutputStream(indexStaticFile);
            prop.store(out, "Index information for static log");
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Reads indexMaxRef into maxRefProperties and returns it, or null when the file does not
     * exist. A read error is logged and whatever was loaded before it is kept.
     */
    protected Properties loadMaxRefProperties() {
        maxRefProperties = null;
        File indexMaxRefFile = new File(directory, "indexMaxRef");
        if (indexMaxRefFile.exists()) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(indexMaxRefFile);
                maxRefProperties = new Properties();
                maxRefProperties.load(in);
            } catch (Exception e) {
                log.error("Failed to load index properties from " + indexMaxRefFile + " for log " + getIndexNameAndId(), e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
            }

        }
        return maxRefProperties;
    }

    /**
     * Adopts the stored maximum reference only when no previous one is known or the stored one
     * compares greater; the stored file name is first translated into the latest indexing version.
     * File references also give previousMaxRefLen from their pointer. The stored indexDataSize is
     * read in either case.
     */
    protected Properties updatePreviousMaxRef() {
        Properties prop = maxRefProperties;
        if (prop == null) {
            prop = loadMaxRefProperties();
        }

        if (prop != null) {
            String prevMaxRefKey = prop.getProperty("maxRefKey");

            String prevMaxRefFile = prop.getProperty("maxRefFile");
            String fileNameVersionStr = prop.getProperty("indexingVersion");
            int fileNameVersion = 0;
            try {
                fileNameVersion = Integer.parseInt(fileNameVersionStr);
                if (fileNamesMapper != null) {
                    prevMaxRefFile = fileNamesMapper.getFileNameInLastIndexingVersion(prevMaxRefFile, fileNameVersion);
                }
            } catch (Throwable t) {
                log.error("Failed to parse indexing version " + fileNameVersionStr + " for log " + getIndexNameAndId());
                setIndexingInfoError("Failed to parse indexing version " + fileNameVersionStr + " for log " + getIndexNameAndId());

            }

            String prevMaxRefLength = prop.getProperty("maxRefLength");
            if ((prevMaxRefKey != null) && (prevMaxRefKey.length() > 0) &&
                    ((previousMaxRefKey == null) || (previousMaxRefKey.length() == 0) || (compareRefs(prevMaxRefKey, prevMaxRefFile, previousMaxRefKey, previousMaxRefFile) == 1))
                    ) {
                previousMaxRefKey = prevMaxRefKey;
                previousMaxRefFile = prevMaxRefFile;
                previousMaxRefLength = prevMaxRefLength;
                DataReference maxRef = DataReference.createInstanceFromKey(prevMaxRefKey);
                if (maxRef != null) {
                    if (maxRef instanceof FileDataReference) {
                        previousMaxRefLen = ((FileDataReference) maxRef).getPointer();
                    }
                }
            }

            String previousIndexedDataSizeStr = prop.getProperty("indexDataSize");
            if ((previousIndexedDataSizeStr != null) && (previousIndexedDataSizeStr.length() > 0)) {
                previousIndexedDataSize = Long.parseLong(previousIndexedDataSizeStr);
            }

        }
        return prop;
    }



    /**
     * Result of createDataSourceMappping: the indexed file names in the order first seen, the date
     * range found, and an error flag with a message.
     */
    static class DataSourceMappingInfo {
        List files;
        long indexStartDate = -1;
        long indexEndDate = -1;

        boolean isError = false;
        String errorMessage = null;
    }

	/**
	 * Takes the previous indexed data size from logInfo, when logInfo has one.
	 */
	protected void updatePreviousLogInfo() {
		Properties prop = DefaultIndexingHelper.getIndexPropertiesFromFile(directory, "logInfo");
		if (prop != null) {
			String previousIndexedDataSizeStr = prop.getProperty("indexDataSize");
			if (previousIndexedDataSizeStr != null && previousIndexedDataSizeStr.length() > 0)
				previousIndexedDataSize = Long.parseLong(previousIndexedDataSizeStr);
		}
	}

	/**
	 * Creates indexingInfo when it is missing, then records the message and marks the pass as
	 * failed.
	 */
	protected void setIndexingInfoError(String errorMessage) {
		if (indexingInfo == null)
			indexingInfo = createIndexingInfo();
		indexingInfo.setErrorMessage(errorMessage);
		indexingInfo.setFailed();
	}

	public void stopIndexing() {
	}

	/**
	 * Brings an existing index in line with the current data before new documents are added;
	 * create mode and a cleared updateIndex flag return OK at once. Only a failure to open the
	 * reader or to map data sources returns an error code; any other exception is logged and still
	 * returns OK.
	 */
	protected int updateIndex() {
		if (!isUpdateIndex())
			return UPDATE_INDEX_RESULT_OK;
		IndexReader indexReader = null;
		try {
			if (!create) {
				loadMaxRefProperties();
				File indexDir = new File(directory);
				// multifile data source
				if (generalDS == null) {

					Directory fsDirectory = DefaultIndexingHelper.open(new File(directory), DefaultIndexingHelper.getLockFactory());
					try {
						indexReader = DefaultIndexingHelper.openIndexReader(lbmId, fsDirectory, false);
					} catch (Exception e) {
						log.error("Failed to open index " + indexDir + " for log " + getIndexNameAndId(), e);
						return UPDATE_INDEX_RESULT_INDEX_READER_ERROR;
					}
					//check if file name mapping is valid
					DataSourceMappingInfo info = createDataSourceMappping(indexReader);
					if (info != null && info.isError) {
						log.error("Failed to create data source mapping for log " + getIndexDirectory());
						return UPDATE_INDEX_RESULT_DATA_SOURCE_MAPPING_ERROR;
					}
					if (cancel)
						return UPDATE_INDEX_RESULT_OK;
					dataSourceTotalSize = lbm.getLinearDataBuilder().getLinearDataSource().getSize();
					File logInfoFile = new File(directory, "logInfo");
					if (!logInfoFile.exists()) {
						saveLogInfo(directory, true);
					}
					HashSet removedFileNames = new HashSet();
					int removedDocs = removeStaleDocuments(removedFileNames, indexReader);
					numDeletedDocs += removedDocs;
					numDocs = indexWriter.numDocs();
					numDeletedDocs = indexReader.numDeletedDocs();
					indexReader.close();
					if (isWriteMetaData()) {
						if (isMainIndexer()) {
							fileNamesMapper.removeStaleDocuments(removedFileNames);
							boolean foundNewMapping = fileNamesMapper.updateMapper(metaDataToDataSource);
							fileNamesMapper.saveFileNamesMapping();
							if (foundNewMapping) {
								needToUpdateMetaData = true;
								deleteMetaData();
							}
						}
						indexingInfo.addRemovedFileNames(removedFileNames);
						indexingInfo.addMetaDataToDataSource(metaDataToDataSource);
						indexingInfo.addDataSourceKeysMetaData(dataSourceKeysToMetaData);
					}
				} else {
					// General path. With a delete request, documents before the start of the
					// source are deleted. The Integer.MAX_VALUE result means the whole index
					// refers to data no longer in the source, so every document is deleted and
					// counted as deleted. The reader is reopened afterwards for the counts.
					// Without a delete request the counts come from indexMaxRef.
					if (generalDS instanceof WinEventDataSource) {
						File logInfoFile = new File(directory, "logInfo");
						if (!logInfoFile.exists()) {
							dataSourceTotalSize = DefaultIndexingHelper.getWinEventIndexDataSize(indexReader);
							saveLogInfo(true);
						}
					}

					int removedDocs = 0;
					if (request.isDoDelete()) {

						Directory fsDirectory = DefaultIndexingHelper.open(new File(directory), DefaultIndexingHelper.getLockFactory());
						try {
							indexReader = DefaultIndexingHelper.openIndexReader(lbmId, fsDirectory, false);
						} catch (Exception e) {
							log.error("Failed to update index of log " + getIndexNameAndId() + " and directory " + getIndexDirectory(), e);
							return UPDATE_INDEX_RESULT_INDEX_READER_ERROR;
						}
						removedDocs = removeStaleGeneralDocuments(indexReader);
						if (removedDocs == Integer.MAX_VALUE) {
							int currDocs = (indexWriter != null ? indexWriter.numDocs() : indexReader.numDocs());
							numDeletedDocs += currDocs;
							if (indexWriter != null) {
								indexWriter.deleteAll();
							}
						} else
							numDeletedDocs += removedDocs;
						indexReader.close();
						//unless all index documents were removed, reopen the reader
						if (removedDocs != Integer.MAX_VALUE) {
							try {
								indexReader = DefaultIndexingHelper.openIndexReader(lbmId, fsDirectory, false);
							} catch (Exception e) {
								log.error("Failed to update index of log " + getIndexNameAndId() + " and directory " + getIndexDirectory(), e);
								return UPDATE_INDEX_RESULT_INDEX_READER_ERROR;
							}

						}
					}

					if (indexReader != null) {
						if (removedDocs != Integer.MAX_VALUE) {
							numDocs = indexWriter != null ? indexWriter.numDocs() : indexReader.numDocs();
							numDeletedDocs = indexReader.numDeletedDocs();

							indexReader.close();
						} else
							numDocs = 0;
					} else if (maxRefProperties != null) {
						String numDocsStr = maxRefProperties.getProperty("numDocs");
						if (numDocsStr != null && numDocsStr.length() > 0) {
							try {
								numDocs = Integer.parseInt(numDocsStr);
							} catch (Throwable e) {
								log.error("Failed to parse numDocs " + numDocs, e);
							}
						}
						String numDeletedDocsStr = maxRefProperties.getProperty("numDeletedDocs");
						if (numDeletedDocsStr != null && numDeletedDocsStr.length() > 0) {
							try {
								numDeletedDocs = Integer.parseInt(numDeletedDocsStr);
							} catch (Throwable e) {
								log.error("Failed to parse numDeletedDocs " + numDeletedDocs, e);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to update index for log " + getIndexNameAndId(), e);
		} finally {
			if (indexReader != null)
				try {
					indexReader.close();
				} catch (IOException e) {
					log.error("Failed to close reader " + directory + " for log " + getIndexNameAndId(), e);
				}
		}
		return UPDATE_INDEX_RESULT_OK;
	}

	private FileDataSourceMetaData createMetaData(FileDataSource fds) {
		return createMetaData(fds, -1, -1);
	}

	private FileDataSourceMetaData createMetaData(FileDataSource fds, long start, long end) {
		return fds.getMetaData(start, end);
	}
	
	/**
	 * Maps each file name in the index to its last data reference and returns
	 * the mapping info, including the list of files in the index.
	 */
	public DataSourceMappingInfo createDataSourceMappping(IndexReader indexReader) {
		int maxDoc = indexReader.maxDoc();
		DataSourceMappingInfo info = new DataSourceMappingInfo();
		if (maxDoc == 0)
			return info;

		fileNameToRefMap = new HashMap();

		String fileName = null;
		String refKey = null;
		String lastRefKey = null;
		List filesList = new ArrayList();
		try {
			String versionStr = null;
			metaDataTotalSize = 0;
			HashSet<String> selector = ZalmerioUtil.newHashSet(new String[] { "uid", "lastRefKey" });
			Bits liveDocs = MultiFields.getLiveDocs(indexReader);
			int compareType = -1;

			for (int i = 0; !cancel && (i < maxDoc); i++) {
				if ((liveDocs == null) || (liveDocs.get(i))) {

					Document doc = indexReader.document(i, selector);
					String uid = doc.get("uid");
					if (uid == null) {
						if (log.isDebugEnabled())
							log.error("uid = null during data source mapping creation for log " + getIndexNameAndId());
						continue;
					}
					String dateStr = doc.get("startDate");
					if (dateStr != null) {
						long date = ZalmerioDateTools.stringToTime(dateStr);
						if (info.indexStartDate == -1 || date < info.indexStartDate)
							info.indexStartDate = date;
						if (date > info.indexEndDate)
							info.indexEndDate = date;
					}
					String lr = doc.get("lastRefKey");
					int firstSepIndex = uid.indexOf("@");
					if (firstSepIndex == -1) {
						if (log.isDebugEnabled())
							log.error("first sep = null during data source mapping creation for log " + getIndexNameAndId());
						continue;
					}
					int secondSepIndex = uid.indexOf("@", firstSepIndex + 1);
					if (secondSepIndex == -1)
						secondSepIndex = uid.length();
					fileName = uid.substring(0, firstSepIndex);
					fileName = ZalmerioUtil.replaceAll(fileName, "|", "@");
					refKey = lr != null ? lr : uid.substring(firstSepIndex + 1, secondSepIndex);
					if (secondSepIndex < uid.length()) {
						versionStr = uid.substring(secondSepIndex + 1);
						int fileNameVersion = Integer.parseInt(versionStr);
						fileName = fileNamesMapper.getFileNameInLastIndexingVersion(fileName, fileNameVersion);
					}

					lastRefKey = (String) fileNameToRefMap.get(fileName);
					if (lastRefKey == null)
						filesList.add(fileName);
					// Once a key starting with "LogFileDataRef" is seen, later comparisons use the
					// numeric pointer inside the keys instead of full reference parsing.
					if (compareType == -1 && refKey != null && refKey.startsWith("LogFileDataRef"))
						compareType = 1;
					boolean isCompare = false;
					switch (compareType) {

					case 1:
						isCompare = compareFileDataRef(lastRefKey, refKey) == -1;
						break;
					default:
						isCompare = compareRefs(lastRefKey, refKey) == -1;
						break;
					}

					if (isCompare) {
						lastRefKey = refKey;
						fileNameToRefMap.put(fileName, lastRefKey);
					}
				}
			}
			if (!updateDataSourceMapping()) {
				info.isError = true;
				info.errorMessage = "Failed to update data source mapping for " + getIndexNameAndId();				
			}
		} catch (Throwable e) {
			log.error("Failed to create DataSourceMapping during indexing of " + getIndexNameAndId(), e);
			info.isError = true;
			info.errorMessage = "Failed to create DataSourceMapping during indexing of " + getIndexNameAndId();
		}
		info.files = filesList;
		return info;

	}

	/**
	 * Maps indexed files to current data sources, retrying up to four times. It succeeds when an
	 * attempt finds no new mapping, or when two attempts in a row produce the same mapping; for
	 * example, the same mapping on attempt 0 and again on attempt 1, after a 2000 ms pause, counts
	 * as stable. A negative pause after the first attempt also counts as success. An exception, or
	 * four attempts that keep changing, audits the failure and returns false.
	 */
	private boolean updateDataSourceMapping() {
		HashMap prevFileNamesMapping = null;
		for (int i = 0; i < 4; i++) {
			final int sleepInterval = getMappingAttemptSleepInterval(i);
			if (sleepInterval > 0) {
				try {
					Thread.sleep(sleepInterval);
				} catch (InterruptedException ex) {
				}
			} else if (sleepInterval < 0 && i > 0)
				return true;
			try {
				HashMap currentFileNamesMapping = updateDataSourceMapping0(i > 0);
				if (currentFileNamesMapping == null)
					return true;
				if (prevFileNamesMapping == null || (currentFileNamesMapping == null || !currentFileNamesMapping.equals(prevFileNamesMapping)))
					prevFileNamesMapping = currentFileNamesMapping;
				else
					return true;

			} catch (Exception e) {
				log.error("Failed to update data source mapping for " + getIndexNameAndId(), e);
				break;
			}

		}

		AuditManager.getInstance().write(
				 new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE",
                        "Index", "SEARCH_ENGINE",
                        "Failed to update data source mapping for " + getIndexNameAndId() + " - returning", lbm));

		if (indexingInfo == null)
			indexingInfo = createIndexingInfo();
		indexingInfo.errorMessage = "Failed to update data source mapping for " + getIndexNameAndId() + " - returning";
		return false;
	}

	protected IndexingInfo createIndexingInfo() {
		return new IndexingInfo();
	}

	/**
	 * Attempt 0 never pauses; attempts 1 to 3 use the three configured pauses.
	 */
	protected int getMappingAttemptSleepInterval(int attempt) {
		if (attempt == 1)
			return DATA_SROUCE_MAPPING_FIRST_SLEEP_INTERVAL;
		else if (attempt == 2)
			return DATA_SROUCE_MAPPING_SECOND_SLEEP_INTERVAL;
		else if (attempt == 3)
			return DATA_SROUCE_MAPPING_THIRD_SLEEP_INTERVAL;
		return 0;
	}

	/**
	 * Rebuilds every mapping table from fileNameToRefMap; when updateDs is set, the source is
	 * refreshed first. Meta data for each file comes from the mapper, then from its ".meta" file,
	 * then, for static zip sources or files the mapper ignores, from a synthetic meta whose length
	 * is the reference pointer. Matched files fill the maps and add to metaDataTotalSize,
	 * unmatched files are queued for removal, and the file with the highest reference becomes the
	 * resume point. The returned map of meta file name to data source file name is non-null only
	 * when something was removed or renamed.
	 */
	private HashMap updateDataSourceMapping0(boolean updateDs) throws Exception {
		boolean previousIsCacheMetadata = isWriteMetaData() ? setFileDataSourceCacheMetadata(true) : false;
		metaDataToDataSource = new HashMap();
		dataSourceToMetaData = new HashMap();
		dataSourceKeysToMetaData = new HashMap();
		dataSourcesToRemove = new HashMap();
		mappedDataSourcesWrappers = new HashSet();

		if (updateDs) {
			mfds.update();
			setFileDataSourceCacheMetadata(false);
			setFileDataSourceCacheMetadata(true);
		}
		Iterator it = fileNameToRefMap.entrySet().iterator();
		FileDataSourceMetaData meta = null;
		String fileName = null;
		String maxMultiFileDataRefFileName = null;
		String refKey = null;
		String maxFileDataRefKey = null;
		MultiFilesDataReference maxMultiFileDataRef = null;
		FileDataSourceMetaData maxFileDataRefMeta = null;
		HashMap<String, String> metaFileNameToDsFileName = new HashMap<String, String>();
		boolean newMappingFound = false;
		while (it.hasNext()) {
			meta = null;
			Map.Entry entry = (Map.Entry) it.next();
			fileName = (String) entry.getKey();
			refKey = (String) entry.getValue();

			if (fileNamesMapper != null)
				meta = fileNamesMapper.getFileMetaData(fileName);
			if (meta == null && fileNamesMapper != null) {

				File metaDataDirectory = fileNamesMapper.getMetaDataDir();
				File file = new File(metaDataDirectory, ZalmerioUtil.replaceSpecialCharecters(fileName) + ".meta");
				if (file.exists()) {
					meta = getMetaData(file);
					if (meta == null && isWriteMetaData()) {
						if (writeDebug)
							debugLog.error(getIndexNameAndId() + " - updateDataSourceMapping0(): meta data of file " + file
									+ " is NULL. Continue iteration");
						continue;
					}
				}
			}

			if (meta == null && mfds instanceof ZipMultiFilesDataSource) {
				ZipMultiFilesDataSource zmfds = (ZipMultiFilesDataSource) mfds;
				if (zmfds.isDynamicFile())
					continue;
				meta = new FileDataSourceMetaData();
				meta.setDsName(fileName);
				meta.setFileName(fileName);
				DataReference dataRef = DataReference.createInstanceFromKey(refKey);
				if (!(dataRef instanceof FileDataReference))
					continue;
				FileDataReference fdr = (FileDataReference) dataRef;
				meta.setLength(fdr.getPointer());
			}
			if (meta == null && fileNamesMapper.ignoreMetaData(fileName)) {
				meta = new FileDataSourceMetaData();
				meta.setDsName(fileName);
				meta.setFileName(fileName);
				DataReference dataRef = DataReference.createInstanceFromKey(refKey);
				if (!(dataRef instanceof FileDataReference))
					continue;
				FileDataReference fdr = (FileDataReference) dataRef;
				meta.setLength(fdr.getPointer());
			}

			if (meta != null) {
				if (meta instanceof FileDataSourceMetaData && mfds != null) {
					MultiFilesDataReference ref = MultiFilesDataReference.createFileDataReference(refKey, fileName, -1);
					boolean updateMaxMultiFileDataRef = false;
					if (maxMultiFileDataRefFileName == null)
						updateMaxMultiFileDataRef = true;
					else {
						Comparator comparator = mfds.getDataRefComparator();
						if (comparator.compare(ref, maxMultiFileDataRef) == 1)
							updateMaxMultiFileDataRef = true;
					}
					if (updateMaxMultiFileDataRef) {
						maxMultiFileDataRefFileName = fileName;
						maxMultiFileDataRef = ref;
						maxFileDataRefKey = refKey;
						maxFileDataRefMeta = meta;
					}
				}

				DataSourceWrapper dsw = getDataSourceWrapper0(meta);
				String metaFileName = meta.getFileName();
				String dsFileName = null;
				if (dsw == null) {
					dataSourcesToRemove.put(meta.getMetaDataFileName(), meta);
					newMappingFound = true;
				} else {
					metaDataToDataSource.put(meta, dsw);
					DataSource ds = dsw.getDataSource();
					if (ds instanceof FileDataSource) {
						dsFileName = ((FileDataSource) ds).getFile().getName();
						if (metaFileName != null && dsFileName != null && !metaFileName.equals(dsFileName))
							newMappingFound = true;
					}
					MetaDataWrapper metaDataWrapper = new MetaDataWrapper(meta, refKey);
					dataSourceToMetaData.put(dsw, metaDataWrapper);

					dataSourceKeysToMetaData.put(dsw.getKey(), metaDataWrapper);
					metaDataTotalSize += meta.getLength();
				}

				metaFileNameToDsFileName.put(metaFileName, dsFileName);
			}
		}

		if (maxFileDataRefMeta != null && maxFileDataRefKey != null) {
			lastFileDataSourceMetaWrapper = new MetaDataWrapper(maxFileDataRefMeta, maxFileDataRefKey);

			if (indexingInfo != null)
				indexingInfo.setLastFileDataSourceMetaWrapper(lastFileDataSourceMetaWrapper);

		}
		if (indexingInfo != null)
			indexingInfo.setMetaDataTotalSize(metaDataTotalSize);

		if (isWriteMetaData())
			setFileDataSourceCacheMetadata(previousIsCacheMetadata);
		return newMappingFound ? metaFileNameToDsFileName : null;
	}

    /**
     * Sets metadata caching on every file source not yet mapped and returns the previous setting
     * of the last one changed, or false when none was changed.
     */
    private boolean setFileDataSourceCacheMetadata(boolean cacheMetadata) {
        boolean previousIsCacheMetadata = false;
        for(int i = 0; i < fileDsCount; i++) {
            DataSourceWrapper dsw = lmdsm.getDataSourceWrapperAt(i);
            DataSource ds = dsw != null ? dsw.getDataSource() : null;
            if (!dataSourceWrapperMapped(dsw) && (ds instanceof FileDataSource)) {
                previousIsCacheMetadata = ((FileDataSource) ds).isCacheMetadata();
                ((FileDataSource) ds).setCacheMetadata(cacheMetadata);
            }
        }
        return previousIsCacheMetadata;
    }

    /**
     * Deletes every file ending in ".meta" from the index directory; failures are logged only.
     */
    private void deleteMetaData() {
        try {
            File currentDir = new File(directory);
            
            File[] files = currentDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name != null && name.endsWith(".meta");
                }
            });
            if (files != null) {
                for(int i = 0; i < files.length; i++) {
                    FileUtil.deleteFile(files[i]);
                }
            }
        } catch (Exception e) {
            log.error("Failed to remove meta data files during indexing of log " + getIndexNameAndId(), e);
        }
    }

    /**
     * Deletes, through the writer, every live document whose file (translated into the latest
     * indexing version) is queued in dataSourcesToRemove, and collects those file names. Returns
     * the number of documents deleted, or 0 at once when nothing is queued.
     */
    private int removeStaleDocuments(HashSet removedFileNames, IndexReader indexReader) {
        if (dataSourcesToRemove.isEmpty()) return 0;
        int removedDocs = 0;
        String versionStr = null;
        int fileNameVersion = -1;
        int maxDoc = indexReader.maxDoc();
        String uid;
        Bits liveDocs = MultiFields.getLiveDocs(indexReader);
        try {
            HashSet<String> selector = ZalmerioUtil.newHashSet(new String[]{"uid"});
            for(int i = 0; i < maxDoc; i++) {
                // if there is a deleted doc at position i we do nothing.
                if (liveDocs == null || liveDocs.get(i)) {
                    uid = indexReader.document(i, selector).get("uid");
                    if (uid == null) {
                        if (log.isDebugEnabled()) {
                            log.error("uid = null during data source mapping creation for log " + getIndexNameAndId());
                        }
                        continue;
                    }
                    fileNameVersion = -1;
                    int firstSepIndex = uid.indexOf("@");
                    int secondSepIndex = uid.indexOf("@", firstSepIndex + 1);
                    if (secondSepIndex == -1) {
                        secondSepIndex = uid.length();
                    }
                    String uidFileName = uid.substring(0, firstSepIndex);
                    if (secondSepIndex < uid.length()) {
                        versionStr = uid.substring(secondSepIndex + 1);
                        fileNameVersion = Integer.parseInt(versionStr);
                        uidFileName = fileNamesMapper.getFileNameInLastIndexingVersion(uidFileName, fileNameVersion);
                    }
                    if (dataSourcesToRemove.containsKey(uidFileName)) {
                        if (log.isDebugEnabled()) {
                            log.debug("removeStaleDocuments - removing " + uid + " from index");
                        }
                        indexWriter.deleteDocuments(new Term("uid", uid));
                        removedDocs++;
                        removedFileNames.add(uidFileName);
                    }
                }
            }        
        } catch (Throwable e) {
            log.error("error removing stale documents during indexing of log " + getIndexNameAndId(), e);
        }
        return removedDocs;
    }

    /**
     * Chooses the stale-document rule for the source type; any other type deletes nothing.
     */
    private int removeStaleGeneralDocuments(IndexReader indexReader) {
        if (generalDS instanceof WinEventDataSource) {
            return removeStaleWinEventDocuments(indexReader);
        } else if (generalDS instanceof OnlineDBDataSource) {
            return removeStaleOnlineDbDocuments(indexReader);
        } else if (generalDS instanceof StoreDataSource) {
            return removeStaleStoreDocuments(indexReader);
        } else {
            return 0;
        }
    }

    /**
     * Finds the oldest event id still in the source, then puts the source back where it was.
     * Documents whose parsed event id is below that id are deleted, and their size is taken from
     * dataSize or estimated as (last event id - first event id) times winEvent.eventSize; for
     * example, (1500 - 1000) * 200 = 100,000. The reference of the highest event id seen becomes
     * previousMaxRefKey.
     */
    private int removeStaleWinEventDocuments(IndexReader indexReader) {
        String winEventMaxRefKey = null;
        int removedDocs = 0;
        try {
            DataReference ref = generalDS.getRef();
            generalDS.goStart();
            AbstractWinEventDataReference startRef = (AbstractWinEventDataReference) generalDS.getRef();
            generalDS.goToByRef(ref);
            int minId = startRef == null ? -1 : (int) startRef.getEventID();
            int maxDoc = indexReader.maxDoc();
            String refKey = null;
            int maxId = -1;
            HashSet<String> selector = ZalmerioUtil.newHashSet(new String[]{"uid", "dataSize", "startRefKey", "lastRefKey"});
            Bits liveDocs = MultiFields.getLiveDocs(indexReader);
            for (int i = 0; i < maxDoc; i++) {
                // if there is a deleted doc at position i we do nothing.
                if (liveDocs == null || liveDocs.get(i)) {
                    String uid = indexReader.document(i, selector).get("uid");
                    refKey = null;
                    if (uid.indexOf("@") >= 0) {
                        int firstSepIndex = uid.indexOf("@");
                        int secondSepIndex = uid.indexOf("@", firstSepIndex + 1);
                        if (secondSepIndex == -1) {
                            secondSepIndex = uid.length();
                        }
                        refKey = uid.substring(firstSepIndex + 1, secondSepIndex);
                    }
                    int id = -1;
                    try {
                        int index = uid.lastIndexOf("@");
                        int index1 = uid.lastIndexOf("*;*");
                        id = Integer.parseInt(uid.substring(index1 + 3, index)) + ZalmerioWinEventCharStream.MAX_BLOCK_LENGTH;
                    } catch (Exception e) {
                        continue;
                    }
                    if (id > maxId) {
                        maxId = id;
                        winEventMaxRefKey = refKey;
                    }
                    if (id < minId) {
                        if (log.isDebugEnabled()) {
                            log.debug("removeStaleDocuments - removing " + uid + " from index");
                        }
                        indexWriter.deleteDocuments(new Term("uid", uid));
                        
                        String dataSizeStr = indexReader.document(i, selector).get("dataSize");
                        if (dataSizeStr != null) {
                            long dataSize = dataSizeStr.length() > 0 ? Long.parseLong(dataSizeStr) : 0;
                            if (dataSize > 0) {
                                sizeOfDeletedData += dataSize;
                            }
                        } else {
                            try {
                                String startRefKey = indexReader.document(i, selector).get("startRefKey");
                                int index = startRefKey.lastIndexOf("*;*");
                                int firstEventId = Integer.parseInt(startRefKey.substring(index + 3)) +
                                        ZalmerioWinEventCharStream.MAX_BLOCK_LENGTH;
                                String lastRefKey = indexReader.document(i, selector).get("lastRefKey");
                                index = lastRefKey.lastIndexOf("*;*");
                                int lastEventId = Integer.parseInt(lastRefKey.substring(index + 3)) +
                                        ZalmerioWinEventCharStream.MAX_BLOCK_LENGTH;
                                if (firstEventId != -1 && lastEventId != -1 && lastEventId > firstEventId) {
                                    long eventSize = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("winEvent.eventSize",
                                            -1);
                                    if (eventSize > 0) {
                                        long docDataSize = (lastEventId - firstEventId) * eventSize;
                                        sizeOfDeletedData += docDataSize;
                                    }
                                }
                            } catch (Throwable e) {
                                log.error("Failed to get ref keys from win event index for log " + getIndexNameAndId(), e);
                            }
                        }
                        removedDocs++;
                    }
                }
            }
        } catch (Exception e) {
            log.error("error removing stale win event documents during indexing of log " + getIndexNameAndId(), e);
        }
        if (winEventMaxRefKey != null) {
            previousMaxRefKey = winEventMaxRefKey;
        }
        return removedDocs;
    }

    /**
     * Takes the first reference of the database source, deletes documents whose reference sorts
     * before it, adds up their dataSize, and makes the highest remaining reference
     * previousMaxRefKey.
     */
    private int removeStaleOnlineDbDocuments(IndexReader indexReader) {
        DataReference maxOnlineDbRef = null;
        int removedDocs = 0;
        try {
            generalDS.goStart();
            generalDS.next();
            generalDS.prev();
            DataReference startRef = generalDS.getRef();
            Comparator comp = generalDS.getDataRefComparator();
            int maxDoc = indexReader.maxDoc();
            Term term = null;
            HashSet<String> selector = ZalmerioUtil.newHashSet(new String[]{"uid", "dataSize"});
            Bits liveDocs = MultiFields.getLiveDocs(indexReader);
            for (int i = 0; i < maxDoc; i++) {
                // if there is a deleted doc at position i we do nothing.
                if (liveDocs == null || liveDocs.get(i)) {
                    String refKey = indexReader.document(i, selector).get("uid");
                    term = new Term("uid", refKey);
                    if (refKey.indexOf("@") >= 0) {
                        int firstSepIndex = refKey.indexOf("@");
                        int secondSepIndex = refKey.indexOf("@", firstSepIndex + 1);
                        if (secondSepIndex == -1) {
                            secondSepIndex = refKey.length();
                        }
                        refKey = refKey.substring(firstSepIndex + 1, secondSepIndex);
                    }
                    DataReference currRef = OnlineDBDataReference.createOnlineDbDataReference(refKey);
                    if (comp.compare(startRef, currRef) > 0) {
                        if (log.isDebugEnabled()) {
                            log.debug("removeStaleDocuments - removing " + term + " from index");
                        }
                        indexWriter.deleteDocuments(term);
                        String dataSizeStr = indexReader.document(i, selector).get("dataSize");
                        long dataSize = dataSizeStr != null && dataSizeStr.length() > 0 ? Long.parseLong(dataSizeStr) : 0;
                        if (dataSize > 0) {
                            sizeOfDeletedData += dataSize;
                        }
                        removedDocs++;
                    } else if (maxOnlineDbRef == null) {
                        maxOnlineDbRef = currRef;
                    } else if (comp.compare(currRef, maxOnlineDbRef) > 0) {
                        maxOnlineDbRef = currRef;
                    }
                }
            }
        } catch (Exception e) {
            log.error("Error removing stale win event documents of log " + getIndexNameAndId(), e);
        }
        if (maxOnlineDbRef != null) {
            previousMaxRefKey = maxOnlineDbRef.getKey();
        }
        return removedDocs;
    }

    /**
     * Deletes documents whose start reference sorts before the first reference of the store
     * source, and makes the highest remaining start reference previousMaxRefKey. If even the
     * stored indexMaxRef sorts before that start, it returns Integer.MAX_VALUE so that the caller
     * deletes everything. A writer opened here for the deletions is closed here as well.
     */
    private int removeStaleStoreDocuments(IndexReader indexReader) {
        DataReference maxStoreRef = null;
        int removedDocs = 0;
        boolean closeIndexWriter = false;
        try {
            generalDS.goStart();
            DataReference startRef = generalDS.getRef();
            Comparator comp = generalDS.getDataRefComparator();
            //check if current index max ref is still current - if not all indexed 
            //data corresponds to not current log source and should be deleted
            if (maxRefProperties != null) {
                String indexMaxRefKey = maxRefProperties.getProperty("maxRefKey");
                if (indexMaxRefKey != null) {
                    DataReference indexMaxRef = StoreFileDataReference.createStoreFileDataReference(indexMaxRefKey);
                    //we should reindex everything because log source was changed
                    if (indexMaxRef  != null && comp.compare(startRef, indexMaxRef) > 0) {
                        return Integer.MAX_VALUE;
                    }
                }
            }
            int maxDoc = indexReader.maxDoc();
            Term term = null;
            HashSet<String> selector = ZalmerioUtil.newHashSet(new String[]{"startRefKey", "dataSize"});
            Bits liveDocs = MultiFields.getLiveDocs(indexReader);
            if (indexWriter == null) {
                initIndexWriter();
                closeIndexWriter = true;
            }
            for (int i = 0; i < maxDoc; i++) {
                // if there is a deleted doc at position i we do nothing.
                if (liveDocs == null || liveDocs.get(i)) {
                    String refKey = indexReader.document(i, selector).get("startRefKey");
                    term = new Term("startRefKey", refKey);
                    DataReference currRef = StoreFileDataReference.createStoreFileDataReference(refKey);
                    if (comp.compare(startRef, currRef) > 0) {
                        if (log.isDebugEnabled()) {
                            log.debug("removeStaleDocuments - removing " + term + " from index");
                        }
                        indexWriter.deleteDocuments(term);
                        String dataSizeStr = indexReader.document(i, selector).get("dataSize");
                        long dataSize = dataSizeStr != null && dataSizeStr.length() > 0 ? Long.parseLong(dataSizeStr) : 0;
                        if (dataSize > 0) {
                            sizeOfDeletedData += dataSize;
                        }
                        removedDocs++;
                    } else if (maxStoreRef == null) {
                        maxStoreRef = currRef;
                    } else if (comp.compare(currRef, maxStoreRef) > 0) {
                        maxStoreRef = currRef;
                    }
                }
            }
        } catch (Exception e) {
            log.error("error removing stale store documents of log " + getIndexNameAndId(), e);
        } finally {
            if (closeIndexWriter && indexWriter != null) {
                try {
                    indexWriter.close();
                    indexWriter = null;
                } catch (IOException e) {
                    log.error("Failed to close deleting index writer for " + getIndexNameAndId(), e);
                }
            }
        }
        if (maxStoreRef != null) {
            previousMaxRefKey = maxStoreRef.getKey();
        }
        return removedDocs;
    }

    private FileDataSourceMetaData getMetaData(File file) {
        return (FileDataSourceMetaData) MetaDataReader.readMetaData(file);
    }

    private DataSourceWrapper getDataSourceWrapper(DataSourceMetaData meta) {
        return getDataSourceWrapper(meta, new HashSet());
    }

    private DataSourceWrapper getDataSourceWrapper(DataSourceMetaData meta, HashSet mappedDataSourcesWrappers) {
        return mfds.getDataSourceByMetaData(meta, mappedDataSourcesWrappers, false);
    }

    /**
     * Looks first at the data source whose key equals the meta's data source name, then at every
     * other position, and returns the first wrapper that is unmapped, is a zip wrapper or file
     * source, and matches the meta. The wrapper is marked as mapped before it is returned.
     */
    private DataSourceWrapper getDataSourceWrapper0(DataSourceMetaData meta) {
        int index = lmdsm.getDataSourceIndexByKey(meta.getDsName());
        DataSourceWrapper dsw = null;
        if (index >= 0) {
            dsw = lmdsm.getDataSourceWrapperAt(index);
            if (!dataSourceWrapperMapped(dsw) && 
                    ((dsw instanceof ZipDataSourceWrapper) ||
                    (dsw.getDataSource() instanceof FileDataSource)) && 
                    dsw.metaDataMatches(meta)) {
                mappedDataSourcesWrappers.add(dsw);
                return dsw;
            }
        }
        for(int i = 0; i < fileDsCount; i++) {
            if (index < 0 || i != index) {
                dsw = lmdsm.getDataSourceWrapperAt(i);
                if (!dataSourceWrapperMapped(dsw) && 
                        ((dsw instanceof ZipDataSourceWrapper) ||
                        (dsw.getDataSource() instanceof FileDataSource)) && 
                        dsw.metaDataMatches(meta)) {
                    mappedDataSourcesWrappers.add(dsw);
                    return dsw;
                }
            }
        }
        return null;
    }

    /**
     * Same match test as getDataSourceWrapper0, without the mapped check.
     */
    private boolean dataSourceMatches(int i, DataSourceMetaData meta) {
        DataSourceWrapper dsw = lmdsm.getDataSourceWrapperAt(i);
        if (((dsw instanceof ZipDataSourceWrapper) ||
                (dsw.getDataSource() instanceof FileDataSource)) && 
                dsw.metaDataMatches(meta)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean dataSourceWrapperMapped(DataSourceWrapper dsw) {
        return mappedDataSourcesWrappers.contains(dsw);
    }

    /**
     * File path and start reference of the current char stream, used to say where indexing failed.
     */
    public String getCurrentReaderAsString() {
        return charStream.getFile().getPath() + ";" + charStream.getStartRefKey();
    }

    public boolean hasNext() {
        return false;
    }

    public synchronized void close() throws IOException {
        indexWriter.close();
    }

    @Override
    public synchronized void optimize() throws IOException {
        optimize(false);
    }

    public synchronized void optimize(boolean keepLastCommitOnly) throws IOException {
    }

    public synchronized void openAndCloseWriter() throws IOException {
        openAndCloseWriter(true);
    }

    // Opens a writer on the index directory and closes it right away, applying the deletion policy.
    public synchronized void openAndCloseWriter(boolean keepLastCommitOnly) throws IOException {
        // Does nothing while a writer is open. Otherwise it opens a writer and closes it again in
        // the finally block, so the deletion policy is applied to the existing commits;
        // keepLastCommitOnly limits the policy to one kept commit.
        if (indexWriter == null) {
            try {
                Directory fsDirectory = DefaultIndexingHelper.open(new File(directory),
                        DefaultIndexingHelper.getLockFactory());
                commitsDeletionPolicy = new KeepLastNCommitsDeletionPolicy();
                if (keepLastCommitOnly) {
                    commitsDeletionPolicy.setNumberOfCommitsToKeep(1);
                }
                IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_40, analyzer);
                iwc.setIndexDeletionPolicy(commitsDeletionPolicy);
                iwc.setRAMBufferSizeMB(RAM_BUFFER_SIZE_MB);
                if (create) {
                    iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
                } else {
                    iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
                }
                LogMergePolicy logMergePolicy = new LogMergePolicy() {
                    protected long size(SegmentInfoPerCommit info) throws IOException {
                        return DefaultIndexer.this.MERGE_FACTOR;
                    }
                };
                logMergePolicy.setUseCompoundFile(true);
                logMergePolicy.setNoCFSRatio(1.0);
                LogDocMergePolicy logDocMergePolicy = new LogDocMergePolicy();
                logDocMergePolicy.setUseCompoundFile(true);
                logDocMergePolicy.setNoCFSRatio(1.0);
                iwc.setMergePolicy(logDocMergePolicy);
                indexWriter = new IndexWriter(fsDirectory, iwc);
            } finally {
                if (indexWriter != null) {
                    indexWriter.close();
                }
                indexWriter = null;
            }
        }
    }

    public void addDocument(Document doc) throws IOException {
        indexWriter.addDocument(doc);
    }

    public void removeDocument(Document doc) throws IOException {
    }

    protected IndexedObject createIndexedObject(LinearBrowsingManager lbm) {
        return new IndexedObject(lbm);
    }

    protected IndexedObject createIndexedObject(String lbmId) {
        return new IndexedObject(lbmId);
    }

    /**
     * The in-memory indexing info of the log is checked first; the index directory itself is
     * consulted only when that info does not say the log is indexed.
     */
    @Override
    public boolean isIndexed(IndexedObject o) {
        String lbmId = o.getId();
        LogIndexingInfo logIndexingInfo = getLogIndexingInfo(lbmId);
        if (logIndexingInfo != null && logIndexingInfo.isIndexed()) {
            return true;
        }
        return DefaultIndexingHelper.isIndexed(o);
    }

    @Override
    public boolean isIndexed(IndexedObject o, boolean forceSearchEngineValidation) {
        return DefaultIndexingHelper.isIndexed(o, forceSearchEngineValidation);
    }

    @Override
    public IndexInformation getIndexInformation(IndexedObject o) {
        return DefaultIndexingHelper.getIndexInformation(o);
    }

    public FileDataSource getCurrentFile() {
        return currentFileDs;
    }

    public void setCurrentFile(FileDataSource currentFileDs) {
        this.currentFileDs = currentFileDs;
    }

    public double getCpuLimit() {
        return cpuLimit;
    }

    public void setCpuLimit(double cpuLimit) {
        this.cpuLimit = cpuLimit;
    }

    public long getMinCalls() {
        return minCalls;
    }

    public void setMinCalls(long minCalls) {
        this.minCalls = minCalls;
    }

    public long getMinTime() {
        return minTime;
    }
    
    public void setMinTime(long minTime) {
        this.minTime = minTime;
    }
    
    /**
     * Compares by the number that starts three characters after the first "*" and ends at the next
     * "*", for example 120 against 95 gives 1. A null reference sorts before any other. If either
     * number cannot be parsed, full reference comparison is used.
     */
    private int compareFileDataRef( String ref1, String ref2) {
        if (ref1 == null && ref2==null) return 0;
        if (ref1 == null) return -1;
        if (ref2 == null) return 1;
        
        try {
            int index1 = ref1.indexOf("*");
            int index2 = ref1.indexOf("*", index1+3);
            String pointerStr1 = ref1.substring(index1+3, index2);
            long pointer1 = Long.parseLong(pointerStr1);

            index1 = ref2.indexOf("*");
            index2 = ref2.indexOf("*", index1+3);
            String pointerStr2 = ref2.substring(index1+3, index2);
            long pointer2 = Long.parseLong(pointerStr2);
            
            long diff = pointer1 - pointer2; 
            return  diff > 0 ? 1 : (diff < 0 ? -1: 0);
            
        }
        catch (Exception e) {
            return compareRefs(ref1, ref2);
        }
        
        
     }
    
    
    private int compareRefs(String ref1, String ref2) {
        return compareRefs(ref1, null, ref2, null);
    }
    
    /**
     * A null reference sorts first. File references in different named files are ordered by the
     * multi-file comparator using those names; otherwise by the file comparator. Event and store
     * references use a comparator from a new source of their type.
     */
    private int compareRefs(String ref1, String fileName1, String ref2, String fileName2) {
        if (ref1 == null && ref2==null) return 0;
        if (ref1 == null) return -1;
        if (ref2 == null) return 1;
        
        DataReference dataRef1 = DataReference.createInstanceFromKey(ref1);
        DataReference dataRef2 = DataReference.createInstanceFromKey(ref2);

        MultiFilesDataReference mfdsRef1;
        MultiFilesDataReference mfdsRef2;
        
        if (dataRef1 instanceof FileDataReference && 
              dataRef2 instanceof FileDataReference) {
            
            if (fileName1 != null && fileName2 != null && !fileName1.equals(fileName2)) {
                mfdsRef1 = MultiFilesDataReference.createFileDataReference(ref1, fileName1, -1);
                mfdsRef2 = MultiFilesDataReference.createFileDataReference(ref2, fileName2, -1);
                return mfds.getDataRefComparator().compare(mfdsRef1, mfdsRef2);
                
            }
            else {
                return FileDataSource.FileDataSourceComparator.compare(dataRef1, dataRef2);
            }
        }
        if (dataRef1 instanceof WinEventDataReference && 
                dataRef2 instanceof WinEventDataReference) {
            WinEventDataSource wds = new WinEventDataSource();
            return wds.getDataRefComparator().compare(dataRef1, dataRef2);
        }

        if (dataRef1 instanceof StoreDataReference && 
              dataRef2 instanceof StoreDataReference) {
          StoreDataSource sds = new StoreDataSource();
          return sds.getDataRefComparator().compare(dataRef1, dataRef2);
        }
        
        
        // refs of different or unknown kinds are not compared
        return -1;
     }

    /**
     * Estimates what indexing a log still needs. Logs that may not be indexed, or are not indexed
     * yet, are answered at once. Multi-file sources count remaining bytes against 100,000 and
     * 1,000,000; general sources count records from the stored maximum reference to the end of the
     * source against 100 and 500. Missing logInfo files are written on the way. An lbm loaded here
     * is disposed at the end; one supplied with the object is only dropped.
     */
    @Override
    public IndexStatus getIndexStatus(IndexedObject o)
    {
        
        if (o == null)
        {
            IndexStatus stat = new IndexStatus();
            stat.setStatus(IndexStatus.INDEXING_NOT_ALLOWED);
            return stat;
        }
        
        lbm = null;
        String type = o.getType();
        boolean doDisposeLbm = true;
        IndexReader indexReader = null;
        boolean isStatic = false;
        boolean quickCheckForStatic = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.quickCheckForStatic", false);

        if ( type == null )
        { 
            try
            {
                if (o.getData() != null && o.getData() instanceof LogBrowsingManager) {
                    lbm = (LogBrowsingManager) o.getData();
                    isStatic = DefaultIndexingHelper.isStatic(lbm.getId());
                    
                    // A static log whose indexStatic summary matches its current files answers
                    // INDEX_OK without loading anything more.
                    if (isStatic && quickCheckForStatic){
                        IndexStatus staticStat =getIndexStatusForStaticLbm(o.getId());
                        if (staticStat != null && staticStat.getStatus() == IndexStatus.INDEX_OK) {
                            return staticStat;
                        }
                    }
                    doDisposeLbm = false;
                }
                else {
                    isStatic = DefaultIndexingHelper.isStatic(o.getId()); 
                    if (isStatic && quickCheckForStatic) {
                        IndexStatus staticStat = getIndexStatusForStaticLbm(o.getId());
                        if (staticStat != null && staticStat.getStatus() == IndexStatus.INDEX_OK) {
                            return staticStat;
                        }
                    }

                    lbm = SiteManagment.getInstance().getLogBrowserManager(o.getId());
                }
                
                if (lbm != null) {
                    type = lbm.getType();
                }
            }
            catch (Exception e)
            {
                log.error("Failed to get log brwosing manager for " + o.getId(), e);
            }
            
        }

        IndexStatus stat = new IndexStatus();
        
        // stop early when canceled
        if (isCanceled())
        {
            // A cancelled instance returns a status with no value set.
            return stat;
        }
        
        
        try
        {

           if (!isIndexedAllowed(type))
           {
               stat.setStatus(IndexStatus.INDEXING_NOT_ALLOWED);
               return stat;
           }
    

           if (lbm == null)
           {
               try
               {
                   
                   if (o.getData() != null && o.getData() instanceof LogBrowsingManager) {
                       lbm = (LogBrowsingManager) o.getData();
                       doDisposeLbm = false;
                   }
                   else {
                       lbm = SiteManagment.getInstance().getLogBrowserManager(o.getId());
                   }
               }
               catch (Exception e)
               { 
                   log.error("failed to get log browsing manager " + o.getId(), e);

               }
           }
           
           lbmId = lbm.getId();
        
    
           // check for status
           boolean isIndexed = isIndexed(o);
           if (!isIndexed)
           {
               stat.setStatus(IndexStatus.NEED_TO_INDEX);
               return stat;
           }
           
           directory =  DefaultIndexingHelper.getIndexDirectory(o);
           
           if (!init()) 
           {
               // A log that init cannot index gives no status at all.
               return null;
           }
           
           boolean openReaderInReadOnly = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.openReaderInReadOnly", false);
           IndexSegmentsInfo segmentsInfo = IndexSegmentsInfo.getIndexSegmentsInfo(lbm.getId());
           
           if (generalDS == null) {
               
               this.dataSourceTotalSize = lbm.getLinearDataBuilder().getLinearDataSource().getSize();
               stat.setDataSourceTotalSize(this.dataSourceTotalSize);
               
               if (isIndexed) {
                  
                   
                   try {
                       if (segmentsInfo != null && segmentsInfo.hasSegments()) {
                           
                           indexReader =  DefaultSearcherFactory.getIndexReader(lbm.getId(), segmentsInfo.getLastSegmentIdAsString(), true, openReaderInReadOnly);
                           
                           int lastSegmentId = segmentsInfo.getLastSegmentId();
                           if (lastSegmentId == 0) {
                               File logInfoFile = new File(directory, "logInfo");
                               if (!logInfoFile.exists()) {
                                   saveLogInfo(true);
                               }
                           }
                           else {
                               String lastSegmentDirectory =  new File(new File(directory), segmentsInfo.getLastSegmentIdAsString()).getAbsolutePath();
                               File logInfoFile = new File(lastSegmentDirectory, "logInfo");
                               if (!logInfoFile.exists()) {
                                   saveLogInfo(lastSegmentDirectory, true);
                               }
                           }
                       }
                       else {
                           indexReader =  DefaultSearcherFactory.getIndexReader(lbm.getId(), null, true, openReaderInReadOnly);
                           File logInfoFile = new File(directory, "logInfo");
                           if (!logInfoFile.exists()) {
                               saveLogInfo(true);
                           }
                       }

                       
                       fileNamesMapper = new   VersionFileNamesMapper(directory);
                       
                       if (indexReader != null) {
                       
                           DataSourceMappingInfo info = createDataSourceMappping(indexReader);
                          
                           if (cancel) {
                               return null;
                           }
                           
                           if (isStatic && quickCheckForStatic  && (mfds instanceof ZipMultiFilesDataSource)) {
                               info = updateMappingInfoForZipFiles(info);
                               saveIndexPropertiesForStatic(info);
                           }
                       }
                       
                    }
                   finally {
                       if (indexReader != null) {
                           try {
                               indexReader.close();
                           }
                           catch (Exception e) {
                               log.error("Failed to close index reader for log " + lbm.getId(), e);
                           }
                       }

                   }
               }
           
               // check for Index Status
           
               long delta = getDelta();
               if (delta == -1){
                   delta = this.dataSourceTotalSize -  this.metaDataTotalSize;
               }
               
               stat.setSizeToIndex(delta);
     
               // For example, a delta of 50,000 gives INDEX_OK, 400,000 gives AUTO_INDEX and
               // 2,000,000 gives NEED_TO_INDEX; a negative delta also gives NEED_TO_INDEX.
               if (delta >= 0 && delta < MIN_DELTA_TO_INDEX)
                   stat.setStatus(
                     IndexStatus.INDEX_OK);
                else if (delta >= MIN_DELTA_TO_INDEX && delta <= MAX_DELTA_TO_AUTO_INDEX)
                    stat.setStatus(
                      IndexStatus.AUTO_INDEX);
                else {
                   stat.setStatus(
                     IndexStatus.NEED_TO_INDEX);
                }

               return stat;
           }
           
           int lastSegmentId = 0;
           // Event indexes: logInfo files are written when missing, either one for the whole index
           // or one per segment, using each segment's data size computed from its reader.
           if ( isIndexed && generalDS instanceof WinEventDataSource) {
               // write the missing logInfo files of the win event index segments
               
               try {
                   if (segmentsInfo != null && segmentsInfo.hasSegments()) {
                       File dir = new File(directory);
                       lastSegmentId = segmentsInfo.getLastSegmentId();  
                       
                       if (lastSegmentId == 0) {
                           File logInfoFile = new File(directory, "logInfo");
                           if (!logInfoFile.exists()) {
                               indexReader =  DefaultSearcherFactory.getIndexReader(lbmId, null, true, openReaderInReadOnly);
                               this.dataSourceTotalSize = DefaultIndexingHelper.getWinEventIndexDataSize(indexReader);
                               saveLogInfo(true);
                           }
                       }
                       else {
                           String lastSegmentDirectory =  new File(dir, String.valueOf(lastSegmentId)).getAbsolutePath();
                           File logInfoFile = new File(lastSegmentDirectory, "logInfo");
                           if (!logInfoFile.exists()) {
                               List segmentInfosList = segmentsInfo.getAllSegmentInfosList();
                               if (segmentInfosList != null) {
                                   for (int i = 0; i < segmentInfosList.size(); i++) {
                                        IndexSegmentInfo segmentInfo = (IndexSegmentInfo) segmentInfosList.get(i);
                                        
                                        indexReader =  DefaultSearcherFactory.getIndexReader(lbmId, segmentInfo.getSegmentId(), true, openReaderInReadOnly);
                                        if (indexReader != null) {
                                            
                                            long segmentIndexDataSize = DefaultIndexingHelper.getWinEventIndexDataSize(indexReader);
                                            if (segmentIndexDataSize > 0) {
                                                String segmentDirectory =   new File(dir, segmentInfo.getSegmentId()).getAbsolutePath();
                                                previousIndexedDataSize = segmentIndexDataSize;
                                                saveLogInfo(segmentDirectory,true);
                                            }
                                            
                                        }
                                   }
                               }
                               // previousIndexedDataSize is used to carry each segment's size into
                               // saveLogInfo, so it is set back to 0 afterwards.
                               previousIndexedDataSize = 0;
                           }
                       }
                   }
                   else {
                       File logInfoFile = new File(directory, "logInfo");
                       if (!logInfoFile.exists()) {
                           indexReader =  DefaultSearcherFactory.getIndexReader(lbm.getId(), null, true, openReaderInReadOnly);
                           dataSourceTotalSize = DefaultIndexingHelper.getWinEventIndexDataSize(indexReader);
                           saveLogInfo(true);
                       }
                    }
               }
               finally {
                   if (indexReader != null) {
                       try {
                           indexReader.close();
                       }
                       catch (Exception e) {
                           log.error("Failed to close index reader for log " + getIndexNameAndId(), e);
                       }
                   }

               }
               
            }
           
           Properties prop = DefaultIndexingHelper.getIndexProperties(lbm.getId(), String.valueOf(lastSegmentId));
           
           if (prop == null) {
               stat.setStatus(IndexStatus.NEED_TO_INDEX);
               return stat;
           }
           
           String maxRefKey = prop.getProperty("maxRefKey");
           
           // verify max ref is ok
           if (maxRefKey != null && maxRefKey.length() != 0)
           {
             long delta = 0;
             // Event and store sources compare numeric ids from the stored reference to the end of
             // the source; for example, stored uid 10,000 and last uid 10,300 give 300. When the
             // end id is lower than the stored one, the whole source size counts.
             if (generalDS instanceof WinEventDataSource) { 
                 AbstractWinEventDataReference ref = WinEventDataReference.createWinEventDataReference(maxRefKey, -1);
                 long oldRefId = ref.getEventID();
                 DataReference curRef = generalDS.getRef ();
                 
                 generalDS.goEnd();
                 WinEventDataReference maxRef = (WinEventDataReference) generalDS.getRef();
                 generalDS.goToByRef(curRef);
                 
                 if (maxRef != null) {
                     long newRefId = maxRef.getEventID();
                     delta = newRefId < oldRefId ?  generalDS.getSize() : newRefId - oldRefId;
                 }
             }
             else if (generalDS instanceof OnlineDBDataSource) {
                 DataReference ref  = OnlineDBDataReference.createOnlineDbDataReference(maxRefKey);
                 generalDS.goEnd();
                 DataReference maxRef  = generalDS.getRef();
                 delta = ((OnlineDBDataSource) generalDS).count(ref, maxRef);
                 if (delta < 0) {
                     delta = 0;
                 }
             }
             else if (generalDS instanceof StoreDataSource) {
                 StoreFileDataReference ref  = StoreFileDataReference.createStoreFileDataReference(maxRefKey);
                 long oldRefId = ref.getUid();
                 DataReference curRef = generalDS.getRef ();
                 
                 generalDS.goEnd();
                 StoreFileDataReference maxRef = (StoreFileDataReference) generalDS.getRef();
                 generalDS.goToByRef(curRef);
                 
                 if (maxRef != null) {
                     long newRefId = maxRef.getUid();
                     delta = newRefId < oldRefId ?  generalDS.getSize() : newRefId - oldRefId;
                 }

             }
             
             
             stat.setSizeToIndex(delta);
  
             if (delta >= 0 && delta < MIN_WIN_DELTA_TO_INDEX)
                 stat.setStatus(
                   IndexStatus.INDEX_OK);
              else if (delta >= MIN_WIN_DELTA_TO_INDEX  && delta <= MAX_WIN_DELTA_TO_AUTO_INDEX)
                  stat.setStatus(
                    IndexStatus.AUTO_INDEX);
              else {
                 stat.setStatus(
                   IndexStatus.NEED_TO_INDEX);
              }
           }
           else {
               // no max ref stored: no status
               return null;
           }
       }
       catch (Exception e)
       {
           String dir = "";
           if (directory != null)
           {
               dir = ", " + directory;
           }
           log.error ("Failed to get index status for " + o.getId() + dir, e);
       }
       finally
       {
           if (lbm != null)
           {
               if (doDisposeLbm) {
                lbm.dispose();
               }
               else {
                  lbm = null;
               }
           }
       }

        return stat;
    }
    
    
    /**
     * Reduces entries of the form zip?entry to their distinct zip names, in order of first
     * appearance; for example, "a.zip?x", "a.zip?y" and "b.zip?z" give ["a.zip", "b.zip"]. Names
     * that contain no "?", or start with it, are dropped.
     */
    protected DataSourceMappingInfo updateMappingInfoForZipFiles(DataSourceMappingInfo info) {
        DataSourceMappingInfo newInfo = new DataSourceMappingInfo();
        List filesList = info.files;
        List zipFilesList = new  ArrayList();;        
        Set zipFilesSet = new HashSet();
        for (int i=0; i < filesList.size(); i++) {
            String fileName = (String) filesList.get(i);
            int index = fileName.indexOf("?"); 
            if (index > 0) {
                String zipFileName = fileName.substring(0, index);
                if (!zipFilesSet.contains(zipFileName)) {
                    zipFilesList.add(zipFileName);
                    zipFilesSet.add(zipFileName);
                }
            }
        }
        newInfo.files = zipFilesList;
        return newInfo;
    }
    
    /**
     * Compares the saved file count and last file name with the current file list; for example, 5
     * saved against 6 present gives NEED_TO_INDEX. No files gives INDEX_OK, and missing properties
     * leave the status unset. Returns null for a log that is not static.
     */
    protected IndexStatus getIndexStatusForStaticLbm(String lbmId) {
        
        
        if (!DefaultIndexingHelper.isStatic(lbmId)) {
            return null;
        }
        IndexStatus indexStatus = new IndexStatus();
        File[] files  = DefaultIndexingHelper.getFilesList(lbmId);
        if (files == null || files.length == 0) {
            indexStatus.setStatus(IndexStatus.INDEX_OK); 
            return indexStatus;
        }
        
        Properties  prop =  DefaultIndexingHelper.getIndexProprtiesForStatic(lbmId);
        if (prop != null) {
            String totalIndexedFilesStr = prop.getProperty("totalIndexedFiles", null);
            String lastIndexedFile = prop.getProperty("lastIndexedFile");
            
            if (totalIndexedFilesStr != null && totalIndexedFilesStr.length() > 0) {
                int totalIndexedFiles =  Integer.parseInt(totalIndexedFilesStr);
                
                if (totalIndexedFiles != files.length) {
                    indexStatus.setStatus(IndexStatus.NEED_TO_INDEX);
                }
                else {
                    if (files[files.length - 1].getName().equals(lastIndexedFile) == false) {
                        indexStatus.setStatus(IndexStatus.NEED_TO_INDEX);
                    }
                    else {
                        indexStatus.setStatus(IndexStatus.INDEX_OK);
                    }
                }
            }
        }
        
        return indexStatus;
        
        
    }
    
    @Override
    public void stop()
    {
        cancel();
    }

    @Override
    public void cancel()
    {
        this.cancel = true;
        if (indexingInfo != null) {
            indexingInfo.canceled = true;
        }
    }

    public boolean isCanceled()
    {
        return this.cancel;
    }
    

    
    @Override
    public boolean removeIndex(IndexedObject o)
    {   
        return removeIndex(o, false);
    }

    /**
     * Removes an index after a chain of checks. A ".del" marker is created, or an existing one's
     * age is remembered, and the removal is refused while the log is in locksLogs or the lock file
     * is held. With a non-standard deletion policy and no force, removal waits until the helper
     * allows the delayed deletion; a marker created by this very call never qualifies, so it stays
     * behind for a later call. The marker is deleted only once the directory is gone, and the
     * log's indexing info is always reset.
     */
    @Override public boolean removeIndex(IndexedObject o, boolean forceIndexRemoval)
    {
        String indexDirectoryStr = DefaultIndexingHelper.getIndexDirectory(o);

        File indexDirectory = new File(indexDirectoryStr);

        AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),
                "CHANGE", "Index", "SEARCH_ENGINE", "Removing index of " + getIndexNameAndId(), lbm));

        if (!indexDirectory.exists())
            return true;

        String lockFile = indexDirectoryStr + ".index.lck";
        // marker file for a pending index deletion
        String removeIndexFileStr = indexDirectoryStr + ".del";

        File removeIndexFile = new File(removeIndexFileStr);
        ZalmerioFileLock zalmerioFileLock = null;
        boolean removeIndexFileExists = removeIndexFile.exists();
        long removeIndexFileLastModified = removeIndexFileExists ? removeIndexFile.lastModified() : System.currentTimeMillis();

        try
        {
            if (!removeIndexFileExists)
            {
                if (!removeIndexFile.createNewFile())
                {
                    log.error("Failed to create file for index deletion " + removeIndexFile + " of log " + getIndexNameAndId(), new Throwable());

                    return false;
                }
            }

            Object lock = new Object();
            synchronized (locksLogs)
            {
                lock = locksLogs.get(o.getId());

                if (lock != null)
                    return false;
            }

            File indexCompleteFile = new File(indexDirectory, "indexComplete");

            if (indexCompleteFile.exists())
                indexCompleteFile.setLastModified(System.currentTimeMillis());

            zalmerioFileLock = new ZalmerioFileLock(lockFile);

            if (!zalmerioFileLock.createFileLock())
            {
                zalmerioFileLock = null;
                return false;
            }

            if (!removeIndexFile.exists())
                return false;

            boolean nonStandardDelPolicyUsed = DefaultIndexingHelper.isUsingNonStandardCommitsDeletionPolicy();

            boolean canExceuteDelayedDeletion =
                    removeIndexFileExists && DefaultIndexingHelper.canExecuteDelayedIndexDeletion(removeIndexFileLastModified);

            if (!forceIndexRemoval && (nonStandardDelPolicyUsed && !canExceuteDelayedDeletion))
                return false;

            removeIndex0(o);

            if (!indexDirectory.exists())
            {
                if (!removeIndexFile.delete())
                {
                    log.error("Failed to delete index deletion file " + removeIndexFile + " of log " + getIndexNameAndId(), new Throwable());
                }

                return true;
            }

            log.error("Failed to remove index directory " + indexDirectoryStr + " of log " + getIndexNameAndId(), new Throwable());

            return false;
        }
        catch (Exception ex)
        {
            log.error("Failed to create file for index deletion " + removeIndexFile + " of log " + getIndexNameAndId(), ex);

            return false;
        }
        finally
        {
            try
            {
                LogInfo logInfo = LogsManager.getInstance().getLogInfo(o.getId());
                if (logInfo != null)
                {
                    LogIndexingInfo logIndexingInfo = logInfo.getLogIndexingInfo();
                    if (logIndexingInfo != null)
                    {
                        logIndexingInfo.setIndexSegmentsInfo(null);
                        logIndexingInfo.setIndexed(false);
                    }
                }
            }
            catch (Exception e)
            {
                log.error("Failed to update log indexing info of " + o.getId(), e);
            }

            if (zalmerioFileLock != null)
            {
                zalmerioFileLock.releaseFileLock();
                //delete the lock:
                File f = new File(lockFile);
                try
                {
                    FileUtil.deleteFile(f);
                }
                catch (Exception e)
                {
                    log.error("Failed to delete lock file " + f + " of log " + getIndexNameAndId(), e);
                }
                if (f.exists())
                    log.error("Failed to delete lock file " + f + " of log " + getIndexNameAndId(), new Throwable());
            }
        }
    }

    // Removes the index directory of the given object, without taking the index file lock.
    protected boolean removeIndex0(IndexedObject o)
    {
        String indexDirectoryStr = DefaultIndexingHelper.getIndexDirectory(o);
        return removeIndex0(indexDirectoryStr, o.getId(), o.getName());
    }

    // Closes the segment readers of the log's searcher and removes the index directory.
    protected boolean removeIndex0(String indexDirectoryStr, String id, String name)
    {
        File indexDirectory = new File(indexDirectoryStr);

        SearcherWrapper searcherWrapper = null;
        IndexSearcherWrapper searcher = null;

        // Removing the searcher and closing its segment readers happens before the directory is
        // deleted.
        searcherWrapper = SearchEngineManager.getInstance().removeSearcherWrapper(id);

        if (searcherWrapper != null)
        {
            searcher = (IndexSearcherWrapper) searcherWrapper.getSearcher();

            if (searcher instanceof MultiSegmentIndexSearcher)
            {
                MultiSegmentIndexSearcher multiSegmentSearcher = (MultiSegmentIndexSearcher) searcher;

                IndexSearcherWrapper[] segmentSearchers = multiSegmentSearcher.getIndexSearchers();
                if (segmentSearchers != null)
                {
                    for (int i = 0; i < segmentSearchers.length; i++)
                    {
                        if (segmentSearchers[i] instanceof SegmentIndexSearcher)
                        {
                            IndexReader indexReader = segmentSearchers[i].getIndexReader();
                            if (indexReader != null)
                            {
                                try {
                                    indexReader.close();
                                } catch (IOException e) {
                                    log.error("Failed to close index reader of segment " + ((SegmentIndexSearcher) segmentSearchers[i]).getSegmentId() + " of lbm " + name + " (" + id + ")");
                                }
                            }
                        }
                    }
                }
            }
        }

        // Without Lucene locks the directory is deleted directly, and the LogInfo of the log named
        // by the lbmId field has its indexing info reset.
        if (DefaultIndexingHelper.disableLocks)
        {
            //remove the directory:
            try
            {
                FileUtil.deleteFile(indexDirectory);
                return true;
            }
            catch (Exception ex)
            {
                log.error("failed to remove index for " + name, ex);
            }
            finally
            {
                //reset log indexing info:
                LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
                if (logInfo != null)
                {
                    logInfo.resetLogIndexingInfo();
                }
            }
        }
        else
        {
            //remove the directory:
            Lock deleteLock = null;
            // With locks, the write lock must be obtained within Lucene's timeout before deleting.
            // Any failure leaves a ".del" marker next to the directory, which index0 and
            // removeIndex treat as a pending removal.
            try
            {
                // This write lock is taken on the index directory being removed.
                Directory directory = DefaultIndexingHelper.open(indexDirectory, DefaultIndexingHelper.getLockFactory());
                deleteLock = directory.makeLock(IndexWriter.WRITE_LOCK_NAME);

                if (!deleteLock.obtain(IndexWriterConfig.WRITE_LOCK_TIMEOUT))
                    throw new IOException("Index locked for write: " + deleteLock);

                FileUtil.deleteFile(indexDirectory);

                return true;
            }
            catch (Throwable t)
            {
                File delFile = new File(indexDirectory + ".del");
                try
                {
                    delFile.createNewFile();
                }
                catch (IOException e)
                {
                }
            }
            finally
            {
                if (deleteLock != null)
                {
                    try
                    {
                        deleteLock.release();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }

        return false;
    }

    /**
     * Finds the type from the object, then from the module member, then from a temporarily loaded
     * lbm that is disposed afterwards; an unknown type is not allowed.
     */
    @Override public boolean isIndexedAllowed(IndexedObject o)
    {
        String type = o.getType();
        if (type == null)
        {
            ModuleMember m = null;
            try
            {
                m = SiteManagment.getInstance().getModuleMember(o.getId());
                if (m != null)
                    type = m.getLogType();
            }
            catch (Exception e)
            {
                log.error("Failed to get module member " + o.getId(), e);
            }

            if (type == null)
            {
                LinearBrowsingManager lbm = null;
                try
                {
                    lbm = SiteManagment.getInstance().getLogBrowserManager(o.getId(), true, false);
                    if (lbm != null)
                        type = lbm.getType();
                }
                catch (Exception e)
                {
                    log.error("Failed to get log browsing manager " + o.getId(), e);
                }
                finally
                {
                    if (lbm != null)
                        lbm.dispose();
                }
            }
        }

        return isIndexedAllowed(type);
    }

    protected boolean isIndexedAllowed(String type)
    {
        return (type == null) ? false : supportedTypesSet.contains(type);
    }

    /**
     * Replaces the analyzer when an "Analyzer" element is present, and rebuilds the supported
     * types from the comma list, trimming each entry; for example, "file, db" gives {"file",
     * "db"}.
     */
    @Override public void setConfiguration(Element elem)
    {
        super.setConfiguration(elem);

        Element e = XMLUtil.getFirstElementByTagName(elem, "Analyzer");

        if (e != null)
        {
            analyzer = (ZalmerioAnalyzer) Configurator.createInstance(e);
            analyzer.setConfiguration(e);
        }

        String supportedTypesStr = elem.getAttribute("supportedTypes");
        supportedTypesSet.clear();
        if (supportedTypesStr != null)
        {
            StringTokenizer tokens = new StringTokenizer(supportedTypesStr, ",");
            String type;
            while (tokens.hasMoreTokens())
            {
                type = tokens.nextToken().trim();
                supportedTypesSet.add(type);
            }
        }
    }

    /**
     * Writes the analyzer class and the supported types back as a comma list, in the set's
     * iteration order.
     */
    @Override public Element getConfiguration(org.w3c.dom.Document doc)
    {
        Element elem = super.getConfiguration(doc);

        Element analyzerElem = doc.createElement("Analyzer");
        analyzerElem.setAttribute("classKey", analyzer.getClass().getName());
        elem.appendChild(analyzerElem);

        StringBuffer supportedTypesStr = new StringBuffer();
        Iterator iter = supportedTypesSet.iterator();
        String type;
        while (iter.hasNext())
        {
            type = (String) iter.next();
            if (supportedTypesStr.length() > 0)
                supportedTypesStr.append(",");

            supportedTypesStr.append(type);
        }
        elem.setAttribute("supportedTypes", supportedTypesStr.toString());

        return elem;
    }

    /**
     * Terms are compared in lower case without surrounding spaces; null becomes "".
     */
    @Override public String updateToTermSupported(String term)
    {
        if (term == null)
            return "";

        return term.toLowerCase().trim();
    }

    @Override public boolean isIndexRecords()
    {
        return true;
    }

    public ZalmerioAnalyzer getAnalyzer()
    {
        return analyzer;
    }

    public void setAnalyzer(ZalmerioAnalyzer analyzer)
    {
        this.analyzer = analyzer;
    }

    /**
     * Raises the stored maximum reference from the current char stream's reference, choosing the
     * comparator that fits the source type.
     */
    private void updateMaxRefKey()
    {
        if (generalDS != null)
        {
            updateGeneralFileMaxRefKey();
        }
        else
        {
            updateFileMaxRefKey();
        }
    }

    /**
     * Each of these updaters does nothing without a reader or char stream, and replaces the
     * maximum only when the source comparator returns exactly 1.
     */
    private void updateFileMaxRefKey()
    {
        if (reader == null)
            return;

        ZalmerioCharStream cs = reader.getCs();
        if (cs == null)
            return;

        String refKey = cs.getRefKey();
        File file = cs.getFile();

        String fileName = file.getName();

        String length = String.valueOf(cs.getDataSourceLength());

        Comparator comparator = mfds.getDataRefComparator();

        MultiFilesDataReference ref = MultiFilesDataReference.createFileDataReference(refKey, fileName, -1);

        if (maxRef == null || comparator.compare(ref, maxRef) == 1)
        {
            //save the file:
            maxRef = ref;
            maxRefFile = fileName;
            maxRefKey = refKey;
            maxRefLength = length;
        }
    }

    private void updateGeneralFileMaxRefKey()
    {
        //get the type of the data source
        if (generalDS instanceof WinEventDataSource)
        {
            updateWinFileMaxRefKey();
        }
        else if (generalDS instanceof OnlineDBDataSource)
        {
            updateOnlineDbFileMaxRefKey();
        }
        else if (generalDS instanceof StoreDataSource)
        {
            updateStoreFileMaxRefKey();
        }
    }

    private void updateWinFileMaxRefKey()
    {
        if (reader == null)
            return;

        ZalmerioCharStream cs = reader.getCs();
        if (cs == null)
            return;

        String refKey = cs.getRefKey();
        File file = cs.getFile();

        String fileName = file.getName();

        String length = String.valueOf(cs.getDataSourceLength());

        Comparator comparator = generalDS.getDataRefComparator();

        AbstractWinEventDataReference ref = WinEventDataReference.createWinEventDataReference(refKey, -1);

        if (maxGeneralRef == null || comparator.compare(ref, maxGeneralRef) == 1)
        {
            //save the file:
            maxGeneralRef = ref;
            maxRefFile = fileName;
            maxRefKey = refKey;
            maxRefLength = length;
        }
    }

    private void updateOnlineDbFileMaxRefKey()
    {
        if (reader == null)
            return;

        ZalmerioCharStream cs = reader.getCs();
        if (cs == null)
            return;

        String refKey = cs.getRefKey();
        File file = cs.getFile();

        String fileName = file.getName();

        String length = String.valueOf(cs.getDataSourceLength());

        Comparator comparator = generalDS.getDataRefComparator();

        DataReference ref = OnlineDBDataReference.createOnlineDbDataReference(refKey);

        if (maxGeneralRef == null || comparator.compare(ref, maxGeneralRef) == 1)
        {
            //save the file:
            maxGeneralRef = ref;
            maxRefFile = fileName;
            maxRefKey = refKey;
            maxRefLength = length;
        }
    }

    private void updateStoreFileMaxRefKey()
    {
        if (reader == null)
            return;

        ZalmerioCharStream cs = reader.getCs();
        if (cs == null)
            return;

        String refKey = cs.getRefKey();
        File file = cs.getFile();

        String fileName = file.getName();

        String length = String.valueOf(cs.getDataSourceLength());

        Comparator comparator = generalDS.getDataRefComparator();

        DataReference ref = StoreFileDataReference.createStoreFileDataReference(refKey);

        if (maxGeneralRef == null || comparator.compare(ref, maxGeneralRef) == 1)
        {
            //save the file:
            maxGeneralRef = ref;
            maxRefFile = fileName;
            maxRefKey = refKey;
            maxRefLength = length;
        }
    }

    /**
     * Looks in the directory derived from the lbm, so it needs a bound lbm.
     */
    private boolean maxRefFileExists()
    {
        File indexMaxRefFile = new File(getIndexDirectory(), "indexMaxRef");
        return indexMaxRefFile.exists();
    }
	
	/**
	 * Returns the position, at or after currentFileDSpos, of the data source that matches the
	 * given meta. A direct key match that lies before currentFileDSpos returns -1; otherwise a
	 * forward scan, and then the multi-file source's own meta lookup, are tried. Returns -1 when
	 * nothing matches.
	 */
	protected int getFileDsPosition(MetaDataWrapper metaDataWrapper) {
		if (lmdsm != null && metaDataWrapper != null) {
			DataSourceMetaData meta = metaDataWrapper.getDsMeta();
			
			DataSourceWrapper dsw = null;
			if (meta != null) {
				int index = lmdsm.getDataSourceIndexByKey(meta.getDsName());
				if (index >= 0) {
					dsw = lmdsm.getDataSourceWrapperAt(index);
					if ((dsw instanceof ZipDataSourceWrapper || dsw.getDataSource() instanceof FileDataSource)							&& dsw.metaDataMatches(meta)) {	
						if (index >= currentFileDSpos) {
							return index;
						
						} else {
							// no missing data after index position for previous last ds
							return -1;
						}
					}
				}
			}
			
			int dsPos = -1;
			for (int i=currentFileDSpos; i<fileDsCount; i++) {
				if (dataSourceMatches(i, meta)) {
					dsPos = i;
					break;
				}
			}
			
			if (dsPos == -1) {
				dsw = getDataSourceWrapper(meta);
				if (dsw != null) {
					for (int i=currentFileDSpos; i<fileDsCount; i++) {
						if (dsw == lmdsm.getDataSourceWrapperAt(i)) {
							dsPos = i;
							break;
						}
					}
				}
			}
			
			return dsPos;
		}
		return -1;
	}
	
	/**
	 * Remaining bytes from the last indexed file onward: that file's length minus its recorded
	 * length, plus every later file's length. For example, 8000 - 5000 + 2000 = 5000. Returns -1
	 * when it cannot be worked out.
	 */
	protected long getDelta() {
		if (lmdsm != null && lastFileDataSourceMetaWrapper != null) {
			int dsPos = getFileDsPosition(lastFileDataSourceMetaWrapper);
			
			if (dsPos != -1) {
				DataSourceMetaData meta = lastFileDataSourceMetaWrapper.getDsMeta();
				if (meta instanceof FileDataSourceMetaData) {
					long delta = 0;
					FileDataSourceMetaData fdsMeta = (FileDataSourceMetaData) meta;
					long metaLength = fdsMeta.getLength();
					
					for(int i=dsPos; i<fileDsCount; i++) {
						FileDataSource ds = (FileDataSource) lmdsm.getDataSourceAt(i);
						if (ds != null) {
							long length = ds.getLength();
							if (i == dsPos) {
								length -= metaLength;
							}
							delta += length;
						}
					}
					
					return delta;
				}
			}
		}
		
		return -1;
	}
	
	protected void checkIndex() throws Exception {
		DefaultIndexingHelper.checkIndex(
				lbm.getId(),
				true,
				false,
				status);
	}
	
	/**
	 * Each call gives the source a new CPU limitation built from the current limit, minimum calls
	 * and minimum time; null is ignored.
	 */
	protected void updateCurrentDsWithCpuLimitation(FileDataSource fileDataSource) {
		if (fileDataSource != null) {
			CPULimitation cpuLimitation = new CPULimitation(getCpuLimit(), getMinCalls(), getMinTime());
			fileDataSource.setCpuLimit(cpuLimitation);
		}
	}
	
	/**
	 * Reads the serialized max reference information and compares it with the previous key and
	 * file. Same reference: slot index sizes are updated and no check is needed. Different
	 * reference: a check is needed and slot sizes are not updated. An unreadable file, or no
	 * matching data source for its file, turns both off and forces the information to be saved. A
	 * missing file resets both flags to their defaults. A matching data source replaces the stored
	 * meta, file name and mapper.
	 */
	protected IndexMaxRefInfo loadIndexMaxRefInfo(String path) {
		if (path != null && new File(path).exists()) {
			boolean isSameRef = false;
			boolean dsWrapperFound = true;
			IndexMaxRefInfo indexMaxRefInfo = null;
		
			Object ser = null;
			try {
				ser = FileUtil.readFromSerializedFile(path);
				
			} catch (Exception e) {
				dsWrapperFound = false;
				log.error("Failed to load index max ref properties from " + path, e);
			}
			
			if (ser instanceof IndexMaxRefInfo) {
				indexMaxRefInfo = (IndexMaxRefInfo) ser;
				
				String refKey = indexMaxRefInfo.maxRefKey;
				String fileName = indexMaxRefInfo.maxRefFileName;
				
				if (previousMaxRefKey != null) {
					isSameRef = previousMaxRefKey.equals(refKey);
				}
				
				if (previousMaxRefFile != null && isSameRef) {
					isSameRef = previousMaxRefFile.equals(fileName);
				}
				
				VersionFileNamesMapper maxRefPropFileNamesMapper = 
						indexMaxRefInfo.fileNamesMapper;
				
				if (maxRefPropFileNamesMapper != null) {
					FileDataSourceMetaData meta = maxRefPropFileNamesMapper.getFileMetaData(
							fileName);
					
					if (meta != null) {
						DataSourceWrapper wrapper = getDataSourceWrapper(meta);
						if (wrapper != null) {
							DataSource ds = wrapper.getDataSource();
							if (ds instanceof FileDataSource) {
								FileDataSource fds = (FileDataSource) ds;
								indexMaxRefInfo.maxRefFileDsMeta = meta;
								indexMaxRefInfo.maxRefFileName = fds.getName();
								indexMaxRefInfo.fileNamesMapper = fileNamesMapper;
							}
						} else {
							//unable to get wrapper for max ref file
							dsWrapperFound = false;
						}
					}
				}
			}
			
			if (dsWrapperFound) {
				if (isSameRef) {
					checkAgainstIndexMaxRefInfo = false;
					updateSlotIndexSize = true;
					
				} else {
					checkAgainstIndexMaxRefInfo = true;
					updateSlotIndexSize = false;
				}
			} else {
				checkAgainstIndexMaxRefInfo = false;
				updateSlotIndexSize = false;
				indexMaxRefInfoForceSave = true;
			}
	
			return indexMaxRefInfo;
			
		} else {
			checkAgainstIndexMaxRefInfo = false;
			updateSlotIndexSize = true;
			return null;
		}
	}
	
	/**
	 * Serializable snapshot of the file-names mapper together with the maximum reference key, file
	 * name and file meta.
	 */
	protected static class IndexMaxRefInfo implements Serializable {
		private static final long serialVersionUID = -1752826025505091807L;
		
		protected VersionFileNamesMapper fileNamesMapper;	
		protected String maxRefKey = null;
		protected String maxRefFileName = null;
		protected FileDataSourceMetaData maxRefFileDsMeta = null;
		
		public IndexMaxRefInfo(VersionFileNamesMapper fileNamesMapper) {
			this.fileNamesMapper = fileNamesMapper;
		}
	}
	
	/**
	 * Only one updater runs per instance; it is submitted to the shared general thread pool.
	 */
	protected void startProcessingFileUpdateThread(File inProcessFile) {
		stopProcessingFileUpdateThread();
		
		processingFileUpdateRunnable = new ProcessingFileUpdateRunnable(inProcessFile);
		processingFileUpdateFuture = Configuration.generalCacheThreadPool.submit(
				processingFileUpdateRunnable);
	}
	
	/**
	 * cancel(false) does not interrupt, so the updater stops after its current 10-second sleep,
	 * once it sees the stop flag.
	 */
	protected void stopProcessingFileUpdateThread() {
		Future<?> currStreamingFuture = processingFileUpdateFuture;
		ProcessingFileUpdateRunnable currentProcessingFileUpdateRunnable = processingFileUpdateRunnable;
		if (currentProcessingFileUpdateRunnable != null) {
			currentProcessingFileUpdateRunnable.stop();
			if (currStreamingFuture != null) {
				currStreamingFuture.cancel(false);
			}
		}
		processingFileUpdateFuture = null;
		processingFileUpdateRunnable = null;
	}
	
	
	
	/**
	 * Registers this job with the system process manager. It is described by the lbm when one is
	 * bound, otherwise by the module member found for an id, otherwise by name only; the CPU limit
	 * is attached only when one is set.
	 */
	@Override
	public void addProcessInfo(IndexingRequest request) {
		UserContext context = request != null ? request.getUserContext() : SystemUserConext.getSystemUserContext();
		
		String name = "N/A";
		ModuleMember mm = null;
		
		if (lbm != null) {
			name = lbm.getName();
			
		} else if (request != null && request.getIndexedObject() != null) {
			Object obj = request.getIndexedObject();
			if (obj instanceof String) {
				String lbmId = (String) obj;
				try {
					mm = SiteManagment.getInstance().getModuleMember(lbmId);
					if (mm != null) {
						name = mm.getName();
					}
				} catch(IOException e) {
					log.error("Failed to get module member from id " + lbmId, e);
				}
			}
		}
		
		CPULimitation cpuLimitation = null;
		if (getCpuLimit() != -1) {
			cpuLimitation = new CPULimitation(getCpuLimit());
		}
		
		String id = ZalmeRioSystemMnager.getInstance().getNextId();
		String desc = request != null ? request.getInitiator() : null;
		if (desc == null) {
			desc = "Log indexing";
		}
		
		if (lbm != null) {
			processInfo = ZalmeRioSystemProcessInfo.createProcessInfo(
					"SEARCH_ENGINE", 
					id,
					name,
					desc,
					this, 
					context,
					status,
					cpuLimitation,
					lbm);
			
		} else if (mm != null) {
			processInfo = ZalmeRioSystemProcessInfo.createProcessInfo(
					"SEARCH_ENGINE", 
					id,
					name,
					desc,
					this, 
					context,
					status,
					cpuLimitation,
					mm.getType(),
					mm.getId(), 
					mm.getName(),
					null);
			
		} else {
			processInfo = ZalmeRioSystemProcessInfo.createProcessInfo(
					"SEARCH_ENGINE", 
					id,
					name,
					desc,
					this, 
					context,
					status,
					cpuLimitation);
		}
		
		if (processInfo != null) {
			ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo);
		}
	}

	@Override
	public void removeProcessInfo() {
		if (processInfo != null) {
			ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo);
		}
		processInfo = null;
	}
	
	
	@Override
	public String transformToDateString(long time) {
		ZalmerioDateTools.ZalmerioResolution res = ZalmerioDateTools.ZalmerioResolution.getResolution(DATE_TERMS_RESOLUTION_STR);
		if (res != null) {
			return ZalmerioDateTools.timeToString(time, res);
		}
		return null;
	}

	/**
	 * Returns -1 when the string cannot be parsed.
	 */
	@Override
	public long transformStringToTime(String dateString) {
		long time = -1;
		try {
			time = ZalmerioDateTools.stringToTime(dateString);
		
		} catch(ParseException e) {
			log.error("Failed to transform date string " +
					dateString + " for log " + getIndexNameAndId(), e);
		}
		return time;
	}

	public boolean isWriteMetaData() {
		return writeMetaData;
	}

	public void setWriteMetaData(boolean writeMetaData) {
		this.writeMetaData = writeMetaData;
	}

	@Override
	public IndexingInfo getIndexingInfo() {
		return indexingInfo;
	}

	public HashSet getSupportedTypesSet() {
		return supportedTypesSet;
	}

	public void setSupportedTypesSet(HashSet supportedTypesSet) {
		this.supportedTypesSet = supportedTypesSet;
	}

	public boolean isIndexWriter() {
		return isIndexWriter;
	}

	public void setIndexWriter(boolean isIndexWriter) {
		this.isIndexWriter = isIndexWriter;
	}

	public boolean isMainIndexer() {
		return isMainIndexer;
	}

	public void setMainIndexer(boolean isMainIndexer) {
		this.isMainIndexer = isMainIndexer;
	}

	public boolean isDisposeLbm() {
		return disposeLbm;
	}

	public void setDisposeLbm(boolean disposeLbm) {
		this.disposeLbm = disposeLbm;
	}

	public MetaDataWrapper getLastFileDataSourceMetaWrapper() {
		return lastFileDataSourceMetaWrapper;
	}

	public void setLastFileDataSourceMetaWrapper(
			MetaDataWrapper lastFileDataSourceMetaWrapper) {
		this.lastFileDataSourceMetaWrapper = lastFileDataSourceMetaWrapper;
	}

	public void setIndexingInfo(IndexingInfo indexingInfo) {
		this.indexingInfo = indexingInfo;
	}

	public boolean isUpdateDataSource() {
		return updateDataSource;
	}

	public void setUpdateDataSource(boolean updateDataSource) {
		this.updateDataSource = updateDataSource;
	}

	public boolean isUpdateIndex() {
		return updateIndex;
	}

	public void setUpdateIndex(boolean updateIndex) {
		this.updateIndex = updateIndex;
	}
	
	/**
	 * Debug description of the resume meta data: data source name, reference key and the size of
	 * each stored block.
	 */
	protected String getLastFileDataSourceMetaWrapperDesc() {
		if (lastFileDataSourceMetaWrapper != null) {
			DataSourceMetaData meta = lastFileDataSourceMetaWrapper.getDsMeta();
			String dsName = meta != null ? meta.getDsName() : "NA";
			
			String blockInfoDesc = null;
			if (meta instanceof FileDataSourceMetaData) {
				FileDataSourceMetaData fdsMeta = (FileDataSourceMetaData) meta;
				BlockInfo[] blockInfo = fdsMeta.getBlocks();
				if (blockInfo != null) {
					blockInfoDesc = "block infos length = " + blockInfo.length;
					
					for (int i=0; i<blockInfo.length; i++) {
						byte[] bytes = blockInfo[i] != null ? blockInfo[i].getBytes() : null;
						
						if (blockInfo[i] == null) {
							blockInfoDesc += ", block info " + i + ": NULL";
						} else if (bytes == null) {
							blockInfoDesc += ", block info " + i + " bytes: NULL";
						} else {
							blockInfoDesc += ", block info " + i + " bytes length = " + bytes.length;
						}
					}
				}
			}
			
			if (blockInfoDesc == null) {
				blockInfoDesc = "block infos: NULL";
			}
			
			String refKey = lastFileDataSourceMetaWrapper.getRefkey();
			
			return "lastFileDataSourceMetaWrapper: dsName = " + dsName + 
					", ref key = " + refKey + ", " + blockInfoDesc;
			
		} else {
			return "lastFileDataSourceMetaWrapper: NULL";
		}
	}
	
	protected String getFileDsDescription(FileDataSource fds) {
		if (fds != null) {
			StringBuffer sb = new StringBuffer();
			sb.append("length = " + fds.getLength());
			sb.append(", last modified: " + fds.getLastModified());
			
			return sb.toString();
		} else {
			return "NULL";
		}
	}
	
	protected String getDataSourceWrapperToString(DataSourceWrapper dsWrapper) {
		if (dsWrapper == null) {
			return "NULL";
		}
		
		DataSource ds = dsWrapper.getDataSource();
		String id = (ds != null ? ds.getID() : "NA");
		long dsSize = (ds != null ? ds.getSize() : -1);
		
		String key = dsWrapper.getKey();
		return "key = " + key + ", id = " + id + ", size = " + dsSize;
	}
	
	protected String getMetaDataWrapperToString(MetaDataWrapper mdWrapper) {
		if (mdWrapper == null) {
			return "NULL";
		}
		
		DataSourceMetaData meta = mdWrapper.getDsMeta();
		String metaStr = "NA";
		if (meta instanceof FileDataSourceMetaData) {
			metaStr = ((FileDataSourceMetaData) meta).toString();
		}
		
		String metaDataFileName = mdWrapper.getMetaDataFileName();
		String refKey = mdWrapper.getRefkey();
		return "meta = " + metaStr + ", meta data file name " + metaDataFileName +
				", ref key = " + refKey;
	}
	
	protected String printDataSourceToMetaDataMap(HashMap<DataSourceWrapper, MetaDataWrapper> dataSourceToMetaData) {
		
		StringBuffer sb = new StringBuffer();
		if (dataSourceToMetaData == null) {
			return "NULL";
		}
		
		sb.append("size = " + dataSourceToMetaData.size());
		
		for (Iterator<Map.Entry<DataSourceWrapper, MetaDataWrapper>> it = dataSourceToMetaData.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<DataSourceWrapper, MetaDataWrapper> entry = it.next();
			String dsWrapperStr = getDataSourceWrapperToString(entry.getKey());
			String mdWrapperStr = getMetaDataWrapperToString(entry.getValue());
			sb.append("; dsWrapper = " + dsWrapperStr + ", mdWrapper = " + mdWrapperStr);
		}
		
		return sb.toString();
	}

	/**
	 * True only when LogInfo's last data reference, compared as a store reference, is beyond the
	 * maximum reference this run indexed; any missing piece gives false. indexingInfo must not be
	 * null.
	 */
	protected boolean missingIndexing() {
		String indexingInfoLastRef = indexingInfo.getMaxRefKey();
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		if (logInfo != null) {
			LogDataInfo logDataInfo = logInfo.getLogDataInfo();
			if (logDataInfo != null) {
				String lastDataInfoRefKey = logDataInfo.getLastDataRef();
				
				if (indexingInfoLastRef != null && lastDataInfoRefKey != null) {
					StoreFileDataReference lastDataInfoRef = 
							StoreFileDataReference.createStoreFileDataReference(lastDataInfoRefKey);
					
					StoreFileDataReference lastIndexingInfoRef = 
							StoreFileDataReference.createStoreFileDataReference(indexingInfoLastRef);

					if (lastDataInfoRef != null && lastIndexingInfoRef != null &&
							lastDataInfoRef.compareToDataRef(lastIndexingInfoRef) > 0) {
						return true;
					}
				}
			}
		}
		
		return false;
	}

	public boolean isMultiThreadedIndexing() {
		return isMultiThreadedIndexing;
	}

	public void setMultiThreadedIndexing(boolean isMultiThreadedIndexing) {
		this.isMultiThreadedIndexing = isMultiThreadedIndexing;
	}

	public DataReference getMinCsDataRef() {
		return minCsDataRef;
	}

	/**
	 * When set, the first general char stream starts at this reference instead of the stored one.
	 */
	public void setMinCsDataRef(DataReference minCsDataRef) {
		this.minCsDataRef = minCsDataRef;
	}

	public DataReference getMaxCsDataRef() {
		return maxCsDataRef;
	}

	/**
	 * When set, the store char stream stops at this reference, and periodic commits and catch-up
	 * passes are turned off.
	 */
	public void setMaxCsDataRef(DataReference maxCsDataRef) {
		this.maxCsDataRef = maxCsDataRef;
	}
}
