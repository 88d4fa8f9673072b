/*
 * Stores persistable data as blocks appended to files in one directory, and keeps a block index
 * (filesInfo) that every saved DataCommit carries. init loads the last commit through a
 * DataManager, takes its files info and makes the last main file and the last temp file the write
 * targets. writePersistableData serializes each persistable into a block, collects the bytes per
 * target file and flushes them with writeToFile at the tracked end position. read walks the
 * indexed files block by block through readBlock, either from the file channel or through an
 * in-memory byte window refilled by updateBuffer. delete marks blocks deleted in the file and in
 * filesInfo, and commit saves a new DataCommit, optionally with backup copies.
 */
package zalmerio.eye.data.store.file;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.DataCommits;
import zalmerio.eye.data.store.ZalmerioDataInfo;
import zalmerio.eye.data.store.data.CommitDataInfo;
import zalmerio.eye.data.store.data.MultiPersistable;
import zalmerio.eye.data.store.data.PersistableReadRequest;
import zalmerio.eye.data.store.data.PersistentDataInfo;
import zalmerio.eye.data.store.data.PostCommitInfo;
import zalmerio.eye.data.store.log.LogCommitDataInfo;
import zalmerio.eye.performance.PerformanceValidationManager;
import zalmerio.eye.performance.PerformanceValidationRequest;
import zalmerio.eye.performance.PerformanceValidationUnit;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.crypto.DataEncryptionInfo;

/**
 * Only init, reinit, update and isDataUpdated are synchronized; the write, read and delete paths
 * share the stream, position and byte-window fields with no lock of their own, and expect init to
 * have set filesInfo.
 */
public class ZalmerioFileHandler {

	protected static final Logger log = Logger.getLogger(ZalmerioFileHandler.class);

	/**
	 * Every name made by createDataStoreFileName carries this prefix after the optional key.
	 */
	public static final String ZALMERIO_STORAGE_FILE_PREFIX = "data_";

	/**
	 * Suffix of main store files; the temp suffix below marks files that writePersistableData
	 * creates when the request asks for a temp file.
	 */
	public static final String ZALMERIO_STORAGE_FILE_SUFFIX = ".xsf";// zalmerio store
	// file

	public static final String ZALMERIO_TEMP_FILE_SUFFIX = ".xtf";

	public static final String DELETED_ZALMERIO_STORAGE_FILE_SUFFIX = ".del";

	/**
	 * Extra-data key under which init looks for a last commit supplied by the caller; such a
	 * commit overrides any commit loaded from disk.
	 */
	public static final String LAST_COMMIT_PARAM = "lastCommit";

	/**
	 * Accepts both main and temp store files, by suffix only.
	 */
	public static FilenameFilter ZALMERIO_STORAGE_FILES_FILTER = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			return (name.endsWith(ZALMERIO_STORAGE_FILE_SUFFIX) || name.endsWith(ZALMERIO_TEMP_FILE_SUFFIX));
		}

	};

	// meta data
	protected long maxFileSize = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsLong("data.store.maxFileSize", 1073741824); // 1 Gig

	/**
	 * Limit used by fileSizeReached when the incoming data falls in the same rounded time step as
	 * the file's first data, or when no block time span is set; otherwise maxFileSize applies.
	 */
	protected long maxDailyFileSize = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsLong("data.store.maxDailyFileSize", 2000000000); // ~ 2 Gig

	/**
	 * Taken from the init request; -1 turns off the time-step rounding of read times, so every
	 * size check uses maxDailyFileSize.
	 */
	protected long maxBlockTimeSpan = -1; // in ms

	/**
	 * Share of maxFileSize that may be written between two file-size checks;
	 * updateNumberOfIterationsBetweenChecks turns it into a count of writes.
	 */
	protected int checkFileSizePercentage = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsInt("data.store.checkFileSizePercentage", 10); // in %

	/**
	 * Starting spacing of size checks, replaced once updateNumberOfIterationsBetweenChecks gets a
	 * positive result.
	 */
	protected int numberOfIterationsBetweenChecks = 100;

	/**
	 * -1 means no size check has run yet, so the first call of fileSizeExceeded always checks the
	 * file size.
	 */
	protected int numberOfIterations = -1;

	/**
	 * Upper bound, in bytes, of the read window that updateBuffer loads from the open input file.
	 */
	protected int maxBufferSize = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsInt("data.store.maxFileHandlerBufferSize", 524288); // ~ 500 kb

	/**
	 * When true, deleting a whole block that has detailed block info only updates filesInfo and
	 * leaves the file bytes untouched.
	 */
	protected boolean deleteOnlyMetaData = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("data.store.maintenance.deleteOnlyMetaData", false);

	/**
	 * When true, a read with keepOpen marks its response as a temp block if the first accepted
	 * block comes from a temp store file.
	 */
	protected boolean updateTempBlock = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("data.store.updateTempBlock", true);

	/**
	 * When true, the init request's commit filter is passed to DataManager when the commit list is
	 * loaded.
	 */
	protected boolean updateNotLastBasicInfo = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("data.store.notLast.updateBasicInfo", true);

	/**
	 * 104857600 bytes is 100 MiB; readBlock throws when a block info reports a total length of
	 * zero or less, or above this value.
	 */
	protected long maxAllowedBlockLength = 104857600l;

	protected boolean readOnly = false;

	protected String directory;

	protected String objectId = null;

	protected String objectType = null;

	/**
	 * When set, created file names start with this key and an underscore.
	 */
	protected String key;

	protected FilePersistencyFactory factory;

	/**
	 * Info of the main file being appended to; cleared when a new main file is chosen and fetched
	 * again from filesInfo after its first block is indexed.
	 */
	protected StoreFileInfo currentWriteMainFileInfo;

	protected StoreFileInfo currentWriteTempFileInfo;

	/**
	 * Name of the main file being appended to; a request naming any other file makes
	 * writePersistableData treat that name as a new file.
	 */
	protected String currentWriteMainFile;

	/**
	 * canWrite requires the data's time zone to match this one, so a time zone change starts a new
	 * file.
	 */
	protected String currentWriteMainFileTimeZoneId = TimeZone.getDefault().getID();

	/**
	 * File offset where the next block goes, counting bytes collected in bytesOut but not yet
	 * flushed; reset to 0 when writing switches files.
	 */
	protected long currentWriteMainFileEndPosition = 0;

	/**
	 * First read time of the current main file rounded down to the maxBlockTimeSpan step;
	 * fileSizeExceeded compares rounded data times with it.
	 */
	protected long currentWriteMainFileFirstReadTimeRounded;

	protected File readFile;

	protected long readPosition;

	/**
	 * Temp files whose data was rewritten elsewhere; prepareFilesInfoToCommit removes them from
	 * the index at the next commit.
	 */
	protected List<String> unusedFileNames = null;

	/**
	 * Files whose sequence id prepareFilesInfoToCommit refreshes at the next commit, together with
	 * every temp file.
	 */
	protected List<String> filesNamesToUpdateSeqId = null;

	/**
	 * Index of store files and their blocks; the write path adds blocks, delete marks them, read
	 * walks them, and each new commit carries it.
	 */
	protected ZalmerioFilesInfo filesInfo;

	/**
	 * Info of the persistables written so far, merged write by write; used to test
	 * canWriteToSameFile and to build the next commit.
	 */
	protected PersistentDataInfo lastPersistableDataInfo;

	protected long lastReadTime;

	protected DataCommits dataCommits;

	protected DataCommits tempDataCommits;

	protected DataCommit lastCommit;

	/**
	 * The commit found by init; in rewrite mode createDataCommit puts it back into lastCommit
	 * before building a new commit.
	 */
	protected DataCommit initialLastCommit;

	/**
	 * Last commit of the temp commit list, loaded in rewrite mode; setForRewrite takes its files
	 * info as the index to write to.
	 */
	protected DataCommit lastTempCommit;

	protected DataManager dataMgr;

	protected String initErrorMessage;

	protected boolean isRewrite = false;

	protected boolean useOnlineDataSourceForRewrite = false;

	protected boolean isMaintenanceMode = false;

	protected boolean isReconstructionMode = false;

	/**
	 * read overwrites this on each call from the request's view mode, so it also decides how later
	 * readBlock calls position themselves.
	 */
	protected boolean useBuffer = true;

	/**
	 * Once true, commit returns a failed response without saving, and writePersistableData closes
	 * its output file in its finally block.
	 */
	protected boolean isError = false;

	protected boolean validateFiles = false;

	// set when the last commit was handed over externally in the init request
	protected boolean useExternalDataCommit = false;

	/**
	 * When false, writeToFile writes nothing, while writeDataToChannel still indexes each block in
	 * filesInfo.
	 */
	protected boolean allowWrite = true;

	/**
	 * Post-commit info of the last successful write, copied into the next write's response before
	 * any block is written.
	 */
	protected PostCommitInfo postCommitInfo = null;

	/**
	 * Copied from the init request's "loadBackupCommits" extra data; commit saves backup copies
	 * only when it is true.
	 */
	protected boolean saveBackupCommits = false;

	protected DataEncryptionInfo dataEncryptionInfo = null;

	/**
	 * Output file handle; writeToFile opens and closes it for each flush and always leaves it
	 * null.
	 */
	protected RandomAccessFile out = null;

	/**
	 * Input file kept open between read calls that ask for keepOpen; inFileName names it and
	 * clearBuffer runs each time it changes.
	 */
	protected RandomAccessFile in = null;

	protected String inFileName = null;

	/**
	 * End position that bounds the read window: the store file info's end position in read, the
	 * actual file length in initFile.
	 */
	protected long inLength = 0;

	// request info for current term
	protected FileHandlerRequest request;

	/**
	 * Id of the last block whose header readBlock accepted.
	 */
	protected long blockId = -1l;

	//
	// /////////////////////////////////////// bytes buffer
	protected byte[] bytesBuffer;

	/**
	 * File offset of the first byte of bytesBuffer; together with endBuffer (exclusive) it marks
	 * the window of the file held in memory.
	 */
	protected long startBuffer;

	protected long endBuffer;

	/**
	 * Logical file position used by buffered reads in place of the channel position.
	 */
	protected long pointer = 0;

	protected boolean bufferUpdated = false;

	//
	// /////////////////////////////////////// buffer for writing
	protected long averageNumberOfBytesWritten = 0;

	/**
	 * Number of samples in averageNumberOfBytesWritten; while 0 the next sample replaces the
	 * average.
	 */
	protected long averageNumberOfBytesWrittenWeight = 0;

	/**
	 * Set by init before commits are loaded; afterwards only a forced init or reinit runs the
	 * loading again.
	 */
	protected boolean initialized = false;

	protected boolean cancel = false;

	protected boolean hasNewData = false;

	/**
	 * Calendar used for all rounding of read times by maxBlockTimeSpan.
	 */
	protected Calendar cal;

	/**
	 * Turns on the printLog debug and error output throughout the class.
	 */
	protected transient boolean print = false;

	/**
	 * When true, updateBuffer creates one performance unit on first use and times every later
	 * window refill with it.
	 */
	protected boolean measurePerformance = false;

	protected PerformanceValidationUnit performanceValidationUnit;

	public static Logger printLog = Logger.getLogger("xpologdebug");

	protected transient Logger debugLog = Logger.getLogger(ZalmerioFileHandler.class);

	/**
	 * When true, the reasons for starting a new file and failures to load extra data are written
	 * to debugLog at error level.
	 */
	protected transient boolean writeToDebugLog = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("data.store.file.ZalmerioFileHandler.writeToDebugLog", false);

	/**
	 * When true, deleteBlock writes its start and end nano times to printLog.
	 */
	protected transient boolean maintenanceWriteToDebug = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("data.store.maintenance.writeToDebug", false);

	/**
	 * Asks for the current main file to be loaded, so the write targets are set up after the
	 * commits.
	 */
	public boolean init() {
		ZalmerioFileHandlerInitRequest initRequest = new ZalmerioFileHandlerInitRequest();
		initRequest.setInitCurrentMainFile(true);
		return init(initRequest);
	}

	/**
	 * Not forced: once the handler is initialized this returns true without reloading anything.
	 */
	public synchronized boolean init(ZalmerioFileHandlerInitRequest initRequest) {
		return init(initRequest, false);
	}

	/**
	 * Forced: loads the commits again and replaces filesInfo from the last commit even when it is
	 * already set.
	 */
	public synchronized boolean reinit(ZalmerioFileHandlerInitRequest initRequest) {
		return init(initRequest, true);
	}

	public synchronized boolean init(ZalmerioFileHandlerInitRequest initRequest, boolean forceInit) {
		// Returns right away for an already initialized handler unless forceInit is set.
		if (initialized && !forceInit) {
			return true;
		}

		// The DataManager is made once; failing to create the directory ends init with false
		// before the handler counts as initialized.
		if ((dataMgr == null) && !initDataMgr(initRequest)) {
			return false;
		}

		initialized = true;

		maxBlockTimeSpan = initRequest.getMaxBlockTimeSpan();
		cal = Calendar.getInstance();

		try {
			// Starts from the commit already held; a writable handler replaces it with the last
			// commit matching the request filter, a read-only one loads the last commit only when
			// none is held.
			DataCommit lastCommit = getActualLastDataCommit();
			DataCommit lastTempCommit = null;

			if (!isReadOnly()) {
				DataManager.DataCommitsRequest dataCommitsRequest = new DataManager.DataCommitsRequest();

				dataCommitsRequest.setAllowExtraDataLazyLoading(true);

				// Maintenance and reconstruction both need the detailed file block infos of the
				// last commit; maintenance takes precedence when both flags are set.
				if (isMaintenanceMode()) {
					// may need last commit to update the files info
					dataCommitsRequest.setLoadLastCommitDetailedFileBlockInfos(true);
					dataCommitsRequest.setMaintenanceMode(true);
				} else if (isReconstructionMode()) {
					dataCommitsRequest.setLoadLastCommitDetailedFileBlockInfos(true);
					dataCommitsRequest.setReconstructionMode(true);
				}

				// Only the exact string "true" turns on loading and saving of backup commits; null
				// or any other value turns both off.
				String loadBackupCommitsStr = (String) initRequest.getExtraData("loadBackupCommits");
				boolean loadBackupCommits = ((loadBackupCommitsStr != null) && loadBackupCommitsStr.equals("true")) ? true
						: false;

				saveBackupCommits = loadBackupCommits;
				dataCommitsRequest.setLoadBackupCommits(loadBackupCommits);

				if (updateNotLastBasicInfo) {
					dataCommitsRequest.setDataCommitFilter(initRequest.getDataCommitFilter());
				}

				dataCommits = dataMgr.loadDataCommits(dataCommitsRequest);

				// With no commits on disk an empty list is used and the commit held before loading
				// stays the last commit.
				if (dataCommits == null) {
					dataCommits = new DataCommits();
				} else {
					lastCommit = dataCommits.getLastDataCommit(initRequest.getDataCommitFilter());
				}

				setDataCommits(dataCommits);

				// In rewrite mode the temp commits are loaded too; if the last temp commit id is
				// higher, the main list's last commit id is raised to it.
				if (isRewrite()) {
					dataCommitsRequest.setLoadFromTemp(true);
					DataCommits tempCommits = dataMgr.loadDataCommits(dataCommitsRequest);

					if (tempCommits != null) {
						lastTempCommit = tempCommits.getLastDataCommit(initRequest.getDataCommitFilter());

						if ((lastTempCommit != null) && (lastTempCommit.getCommitId() > dataCommits.getLastCommitId())) {
							dataCommits.setLastCommitId(lastTempCommit.getCommitId());
						}
					}
				}
			} else if (lastCommit == null) {
				lastCommit = dataMgr.loadLastDataCommit();
			}

			// An external commit always wins over any loaded one, and useExternalDataCommit makes
			// createDataCommit update each new commit from it.
			DataCommit externalDataCommit = (DataCommit) initRequest.getExtraData(LAST_COMMIT_PARAM);

			if (externalDataCommit != null) {
				lastCommit = externalDataCommit;
				useExternalDataCommit = true;
			}

			// filesInfo comes from the last commit only on the first load or when forced; writable
			// handlers also verify it against the directory.
			if ((lastCommit != null) && ((filesInfo == null) || forceInit)) {
				this.lastCommit = lastCommit;
				this.initialLastCommit = lastCommit;
				this.lastTempCommit = lastTempCommit;

				ZalmerioDataInfo zalmerioDataInfo = lastCommit.getDataInfo();

				if ((zalmerioDataInfo != null) && (zalmerioDataInfo instanceof ZalmerioFilesInfo)) {
					filesInfo = (ZalmerioFilesInfo) zalmerioDataInfo;

					if (!isReadOnly()) {
						filesInfo.verify(directory);
					}
				}
			}

			// Without a commit whose data info is a ZalmerioFilesInfo, the factory supplies a new,
			// empty files info.
			if (filesInfo == null) {
				filesInfo = factory.getFilesInfo();
			}
		} catch (Exception e) {
			// Any exception while loading commits makes init return false, though the handler is
			// already marked initialized.
			log.error("Failed to initialize file handler " + getDirectory(), e);

			if (print && printLog.isDebugEnabled()) {
				printLog.error(getObjectId() + " - Failed to initialize file handler " + getDirectory(), e);
			}

			return false;
		}

		// Failing to prepare the current main file ends init with false, except in reconstruction
		// mode where init still succeeds.
		if (initRequest.isInitCurrentMainFile()) {
			if (!updateCurrentMainFile() && !isReconstructionMode()) { // if errors occurred - stop init
				return false;
			}
		}

		// Forgets the open input file name, so the next read clears the byte window before using
		// any file.
		inFileName = null;

		return true;
	}

	/**
	 * Returns the commit held in lastCommit; init starts from it before consulting the
	 * DataManager.
	 */
	protected DataCommit getActualLastDataCommit() {
		return lastCommit;
	}

	public boolean updateCurrentMainFile() {
		return updateCurrentMainFile(filesInfo);
	}

	/**
	 * Makes the last main file and the last temp file in the index the write targets and loads
	 * their extra data. Returns false only when the main file's extra data cannot be loaded or
	 * rebuilt; a null index or an index with no files returns true.
	 */
	protected boolean updateCurrentMainFile(ZalmerioFilesInfo filesInfo) {
		if (filesInfo == null) {
			return true;
		}

		StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();

		if (storeFilesInfo != null) {
			StoreFileInfo[] mainFiles = storeFilesInfo.getAllMainFileInfos();

			if ((mainFiles != null) && (mainFiles.length > 0)) {
				// The last entry of the main file list becomes the write target.
				currentWriteMainFileInfo = mainFiles[mainFiles.length - 1];

				// load extra data: block header infos, data persistable infos, fbis
				boolean extraDataOk = currentWriteMainFileInfo.loadExtraDataForWriter();

				// reconstruct if allowed
				if (!isReadOnly() && !extraDataOk) {
					// Second attempt for writable handlers, with the flag set to true; its result
					// is not checked, the .fbi checks below decide.
					currentWriteMainFileInfo.loadExtraData(true);

					File file;
					// Rebuilding needs both canReconstructFbi, which returns false here, and the
					// property, which defaults to true.
					boolean reconstructFbi = canReconstructFbi() && Configuration.getInstance().getPropertiesManager()
							.getPropertyAsBoolean(
									"data.store.file.ZalmerioFileHandler.reconstructMissingFbi",
									true);

					// True only when the file's .fbi file exists, is not empty and its block infos
					// load.
					boolean fileBlockInfosOk = (file = new File(directory, currentWriteMainFileInfo.getFileName()
							+ ".fbi")).exists() && (file.length() > 0)
							&& currentWriteMainFileInfo.loadFileBlocksInfo(true);

					// When the .fbi loaded or rebuilding is not allowed, the failure is audited
					// and the method returns false; otherwise the block infos are rebuilt.
					if (isReadOnly() || fileBlockInfosOk || !reconstructFbi) {
						if (writeToDebugLog) {
							debugLog.error("ZalmeRioFileHandler: Failed to load extra data from " + directory + "/"
									+ currentWriteMainFileInfo.getFileName(), new Exception());
						}

						AuditManager
								.getInstance()
								.write(AuditConstants.BASIC_AUDIT_LEVEL,
										SystemUserConext.getSystemUserContext(),
										"CHANGE",
										"Data store",
										"DATA_STORE_COLLECTION",
										"Failed to load reconstructed extra data from " + directory + "/"
												+ currentWriteMainFileInfo.getFileName());

						return false;
					} else {
						if (writeToDebugLog) {
							debugLog.error("ZalmeRioFileHandler: Failed to load extra data from " + directory + "/"
									+ currentWriteMainFileInfo.getFileName() + " - reconstruct fbi", new Exception());
						}

						AuditManager
								.getInstance()
								.write(AuditConstants.BASIC_AUDIT_LEVEL,
										SystemUserConext.getSystemUserContext(),
										"CHANGE",
										"Data store",
										"DATA_STORE_COLLECTION",
										"Failed to load extra data from " + directory + "/"
												+ currentWriteMainFileInfo.getFileName() + " - reconstruct fbi");

						// Marks the block infos as not loaded before they are rebuilt and loaded
						// again.
						currentWriteMainFileInfo.filesBlocksInfoLoaded = false;

						ZalmerioFileDataRequest dataRequest = new ZalmerioFileDataRequest(
								getObjectId());

						// reconstruct fbis action
						dataRequest.setAction(2);

						HashSet<String> fbis = new HashSet<String>();

						fbis.add(currentWriteMainFileInfo.getFileName());

						dataRequest.setFbisToReconstruct(fbis);

						// reconstruction reads without the bytes buffer
						boolean prevUseBuffer = isUseBuffer();

						// The rebuild reads without the byte window; the caller's setting is
						// restored afterwards whatever reconstructFbis returns.
						setUseBuffer(false);

						reconstructFbis(dataRequest);

						setUseBuffer(prevUseBuffer);

						// Only the reload after the rebuild decides the outcome; a failure is
						// audited and returns false.
						extraDataOk = currentWriteMainFileInfo.loadExtraData();

						if (!extraDataOk) {
							if (writeToDebugLog) {
								debugLog.error("ZalmeRioFileHandler: Failed to load reconstructed extra data from "
										+ directory + "/" + currentWriteMainFileInfo.getFileName(), new Exception());
							}

							AuditManager
									.getInstance()
									.write(AuditConstants.BASIC_AUDIT_LEVEL,
											SystemUserConext.getSystemUserContext(),
											"CHANGE",
											"Data store",
											"DATA_STORE_COLLECTION",
											"Failed to load reconstructed extra data from " + directory + "/"
													+ currentWriteMainFileInfo.getFileName());

							return false;
						}
					}
				}

				// Writing resumes at the file's recorded end position and with its recorded time
				// zone.
				currentWriteMainFile = currentWriteMainFileInfo.getFileName();
				currentWriteMainFileTimeZoneId = currentWriteMainFileInfo.getTimeZoneId();
				currentWriteMainFileEndPosition = currentWriteMainFileInfo.getEndPosition();

				// Rounded with the current maxBlockTimeSpan, so fileSizeExceeded can tell whether
				// new data falls in the file's first time step.
				currentWriteMainFileFirstReadTimeRounded = DateUtil.getStartTimeByStep(
						currentWriteMainFileInfo.getFirstReadTime(), maxBlockTimeSpan,
						cal);
			}

			// The temp file is only prepared for writing; a failed load of its extra data is
			// retried once and never fails this method.
			StoreFileInfo[] tempFiles = storeFilesInfo.getAllTempFileInfos();

			if ((tempFiles != null) && (tempFiles.length > 0)) {
				currentWriteTempFileInfo = tempFiles[tempFiles.length - 1];

				// load extra data: block header infos, data persistable infos
				boolean extraDataOk = currentWriteTempFileInfo.loadExtraDataForWriter();

				// reconstruct if allowed
				if (!isReadOnly() && !extraDataOk) {
					currentWriteTempFileInfo.loadExtraData(true);
				}
			}
		}

		return true;
	}

	protected boolean canReconstructFbi() {
		return false;
	}

	public synchronized boolean update() {
		return true;
	}

	public synchronized boolean isDataUpdated() {
		return false;
	}

	/**
	 * Reads the first indexed block of the last temp file, with write info loaded, and returns its
	 * persistable. Returns null when there is no index, no temp file, the file is missing or no
	 * block comes back; read errors become an exception.
	 */
	public FilePersistable getLastPersistableFromTempFile() throws Exception {
		if (filesInfo == null) {
			return null;
		}

		StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();

		if (storeFilesInfo != null) {
			StoreFileInfo[] tempFiles = storeFilesInfo.getAllTempFileInfos();

			if ((tempFiles != null) && (tempFiles.length > 0)) {
				StoreFileInfo tempStoreFileInfo = tempFiles[tempFiles.length - 1];
				// The minimum block's recorded offset, or 0 when no position is indexed for it.
				long firstBlock = tempStoreFileInfo.getMinBlock();
				FileBlockInfo fileBlockInfo = tempStoreFileInfo.getPosition(firstBlock);
				long readPosition = (fileBlockInfo != null) ? fileBlockInfo.getPosition() : 0;
				String tempFileName = tempStoreFileInfo.getFileName();
				File tempFile = new File(directory, tempFileName);

				if (tempFile.exists()) {
					FileHandlerRequest readRequest = new FileHandlerRequest();

					readRequest.setReadData(true);
					readRequest.setStoreFileInfo(tempStoreFileInfo);
					readRequest.setLoadWriteInfo(true);
					readRequest.setReadPosition(readPosition);

					ZalmerioFileReadResponse response = read(readRequest);

					// file may not be completely written yet - retry once
					if ((response != null) && response.isError() && response.isUnexpectedEOFExecption()) {
						// The retry flag travels into the persistable read request through
						// readBlock.
						readRequest.setRetry(true);
						response = read(readRequest);
					}

					// A second failure, or a first failure of any other kind, is turned into an
					// exception carrying the response's message.
					if ((response != null) && response.isError()) // to throw exception
					{
						throw new Exception(response.getErrorMessage());
					}

					Block block = (response != null) ? response.getBlock() : null;

					if (block != null) {
						return block.data;
					}
				}
			}
		}

		return null;
	}

	protected boolean initDataMgr(ZalmerioFileHandlerInitRequest initRequest) {
		File dir = new File(getDirectory());

		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				log.error("Failed to create data directory " + dir, new Exception());

				if (print && printLog.isDebugEnabled()) {
					printLog.error(getObjectId() + " - Failed to create data directory " + dir, new Exception());
				}

				return false;
			}
		}

		dataMgr = new DataManager(dir, objectId, objectType);
		dataMgr.setInfoMap(initRequest.getExtraDetails());

		return true;
	}

	/**
	 * Writes the request's persistables as blocks: for each one it picks a target file, serializes
	 * it into bytesOut through writeDataToChannel, flushes the pending bytes whenever the target
	 * changes and once more at the end, then commits if the request asks. Block write and final
	 * flush failures mark the handler in error and return a response with an error message.
	 */
	public FileHandlerResponse writePersistableData(FileHandlerRequest request) {
		FilePersistable data = null;
		FilePersistable[] datas = request.getDatas();

		// The single getData persistable is used only when the getDatas array is null or empty.
		if ((datas == null) || (datas.length == 0)) {
			data = request.getData();

			if (data != null) {
				datas = new FilePersistable[] {
						data
				};
			}
		}

		FileHandlerResponse response = new FileHandlerResponse();

		// The response starts with the post-commit info of the previous write.
		response.setPostCommitInfo(postCommitInfo);

		// Nothing to write gives an error response and changes no state.
		if ((datas == null) || (datas.length == 0)) {
			response.setErrorMessage("No data to write to directory " + directory);
			return response;
		}

		File dir = new File(directory);

		// A directory that cannot be created returns the response without an error message.
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				log.error("Failed to create directory " + dir, new Throwable());

				if (print && printLog.isDebugEnabled()) {
					printLog.error(getObjectId() + " - Failed to create directory " + dir, new Throwable());
				}

				return response;
			}
		}

		boolean useNewFile = false;
		boolean useTempFile = false;
		boolean writeToTempFile = request.isWriteToTempFile();
		boolean openNewFile = request.isOpenNewFile();
		String fileName = request.getFileName();
		String fileNameSuffix = request.getFileNameSuffix();
		String lastFileName = null;
		// File offset where the bytes collected in bytesOut start; the pending range runs from
		// here to currentWriteMainFileEndPosition.
		long currentWriteMainFileStartWritePosition = currentWriteMainFileEndPosition;

		// By default the persistables go to the current main file.
		if ((fileName == null) && (currentWriteMainFile != null)) {
			fileName = currentWriteMainFile;
		}

		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		FileHandlerResponse writeResponse = null;

		try
		{
			for (int i = 0; i < datas.length; ++i) {
				data = datas[i];

				// Null entries are skipped and leave the target state as it is.
				if (data == null) {
					continue;
				}

				// The order of this chain sets priority: a different explicit file name, then the
				// temp request, then openNewFile, then no current file, then canWrite, then
				// canWriteToSameFile. Example: request name null and current file set, canWrite
				// and canWriteToSameFile both true, so no branch is taken and the block is
				// appended to the current file.
				if ((fileName != null) && !fileName.equals(currentWriteMainFile)) {
					useNewFile = true;
				} else if (writeToTempFile) {
					updateFromLastTempFile(data);

					// The last temp file's info sees the data first; the new temp name holds the
					// current time in milliseconds.
					fileName = createDataStoreFileName(fileNameSuffix, ZALMERIO_TEMP_FILE_SUFFIX, 0);
					useTempFile = true;
				} else if (openNewFile) {
					fileName = createDataStoreFileName(fileNameSuffix, ZALMERIO_STORAGE_FILE_SUFFIX, 0);
					useNewFile = true;
				} else if (((currentWriteMainFile == null) || (currentWriteMainFile.length() == 0))
						&& ((fileName == null) || (fileName.length() == 0))) {
					if (writeToDebugLog) {
						debugLog.error("ZalmeRioFileHandler: currentWriteMainFile in directory " + directory
								+ " is NULL or empty - creating new file");
					}

					fileName = createDataStoreFileName(fileNameSuffix, ZALMERIO_STORAGE_FILE_SUFFIX, 0);
					useNewFile = true;
				} else if (!canWrite(data)) {
					fileName = createDataStoreFileName(fileNameSuffix, ZALMERIO_STORAGE_FILE_SUFFIX, 0);
					useNewFile = true;
				} else if (((fileName != null) && fileName.equals(currentWriteMainFile))
						&& !data.canWriteToSameFile(lastPersistableDataInfo)) {
					if (writeToDebugLog) {
						debugLog.error("ZalmeRioFileHandler: cannot write to file " + fileName + " in directory "
								+ directory + " - creating new file");
					}

					fileName = createDataStoreFileName(fileNameSuffix, ZALMERIO_STORAGE_FILE_SUFFIX, 0);
					useNewFile = true;
				}

				// switching to a new temp or main file - flush the bytes collected for the previous file

				if (useNewFile || useTempFile) {
					// Any output left open is closed before switching files; a close failure is
					// only logged.
					if (out != null) {
						try
						{
							out.close();
							out = null;
						} catch (IOException e) {
							log.error("Failed to close output stream for " + directory, e);

							if (print && printLog.isDebugEnabled()) {
								printLog.error(getObjectId() + " - Failed to close output stream for " + directory, e);
							}
						}
					}

					// Bytes pending for the previous file are flushed only when the target name
					// really changes. The running average then folds in the returned count: an
					// average of 1000 with weight 1 and a new count of 3000 gives (1000 * 1 +
					// 3000) / 2 = 2000 with weight 2.
					if ((lastFileName != null) && (fileName != null) && !fileName.equals(lastFileName)) {
						int bytesWritten = writeToFile(bytesOut, lastFileName,
								currentWriteMainFileStartWritePosition,
								currentWriteMainFileEndPosition, response);

						if (response.isError()) {
							return response;
						}

						if (averageNumberOfBytesWrittenWeight == 0) {
							averageNumberOfBytesWritten = bytesWritten;
							++averageNumberOfBytesWrittenWeight;
						} else {
							long avgWeighted = averageNumberOfBytesWritten * averageNumberOfBytesWrittenWeight;

							averageNumberOfBytesWritten = (int) (
									(avgWeighted + bytesWritten) / ++averageNumberOfBytesWrittenWeight);
						}
					}

					// After a switch to a different file, the buffer and both positions restart at 0.
					// The next block therefore lands at the start of the new file.
					if ((lastFileName == null) || !lastFileName.equals(fileName)) {
						bytesOut.reset();
						currentWriteMainFileStartWritePosition = 0;
						currentWriteMainFileEndPosition = 0;
					}
				}

				// Cleared so canWrite does not judge later data against the old file; it is
				// fetched again from filesInfo once the first block of the new file is indexed.
				if (useNewFile && !useTempFile) {
					currentWriteMainFileInfo = null;
				}

				// Only appends to bytesOut and indexes the block; nothing reaches the disk until
				// writeToFile. A null result, for data that is not writable, skips the bookkeeping
				// below, so lastFileName and the one-shot flags stay unchanged.
				writeResponse = writeDataToChannel(data, bytesOut, fileName, request);

				if (writeResponse != null) {
					response.updateFromResponse(writeResponse);

					if (response.isError()) {
						setError(true);
						return response;
					}

					// The new main file becomes the current one, with the data's time zone; its
					// rounded first read time is set only when a block time span is configured.
					if (useNewFile && !useTempFile) {
						currentWriteMainFileInfo = filesInfo.getStoreFilesInfo()
								.getStoreFileInfo(fileName);
						currentWriteMainFile = fileName;
						currentWriteMainFileTimeZoneId = data.getTimeZone();

						if (maxBlockTimeSpan != -1) {
							currentWriteMainFileFirstReadTimeRounded = DateUtil.getStartTimeByStep(
									data.getReadTime(), maxBlockTimeSpan, cal);
						}
					}

					// Temp and new-file requests apply only to the first persistable written;
					// later ones go through the normal decision chain.
					writeToTempFile = false;
					openNewFile = false;
					useNewFile = false;
					useTempFile = false;
					lastFileName = fileName;

					if (!isError()) {
						// the temp file the data originally came from is no longer needed
						String orgFileName = data.getFileName();

						if ((orgFileName != null) && orgFileName.endsWith(ZALMERIO_TEMP_FILE_SUFFIX)) {
							// The temp file is removed from the index later, by
							// prepareFilesInfoToCommit at the next commit.
							addUnusedFileName(orgFileName, request);
						}
					}
				}

			}

			{
				try
				{
					if (out != null) {
						out.close();
					}
				} catch (Exception e) {
					log.error("Failed to close output stream for file " + lastFileName, e);

					if (print && printLog.isDebugEnabled()) {
						printLog.error(getObjectId() + " - Failed to close output stream for file " + lastFileName, e);
					}

					if (response == null) {
						response = new FileHandlerResponse();
					}

					response.setErrorMessage("Failed to close output stream for file " + lastFileName);

					return response;
				} finally {
					out = null;
				}
			}

			// Final flush of the bytes pending for the last target file; a failure marks the
			// handler in error.
			if (lastFileName != null) {
				writeToFile(bytesOut, lastFileName, currentWriteMainFileStartWritePosition,
						currentWriteMainFileEndPosition, response);

				if (response.isError()) {
					setError(true);
					return response;
				}
			}

			// Kept so the next call's response starts with it.
			postCommitInfo = response.getPostCommitInfo();

			// The commit runs inside the try, so an exception from it is reported like a write
			// failure.
			if (request.isCommitAfterWrite()) {
				commit();
			}

			return response;
		} catch (Throwable e) {
			// Any throwable ends up as an error message in the response; unlike the block and
			// flush failures above it does not set isError.
			log.error("Failed to write data to file " + new File(directory, fileName), e);

			if (print && printLog.isDebugEnabled()) {
				printLog.error(getObjectId() + " - Failed to write data to file "
						+ new File(directory, fileName), e);
			}

			if (response == null) {
				response = new FileHandlerResponse();
			}

			response.setErrorMessage("Failed to write data to file " + new File(directory, fileName));
		} finally {
			// The output is closed on error, after a temp write, or whenever the request does not
			// ask to keep it open.
			if (isError() || useTempFile || !request.isKeepOpen()) {
				if (out != null) {
					try
					{
						out.close();

						if (print && printLog.isDebugEnabled()) {
							printLog.debug(getObjectId() + " - " + getClass().getName() + " - closed file "
									+ new File(directory, fileName));
						}
						out = null;
					} catch (IOException e) {
						log.error("Failed to close output stream for file " + new File(directory, fileName), e);

						if (print && printLog.isDebugEnabled()) {
							printLog.error(getObjectId() + " - Failed to close output stream for file "
									+ new File(directory, fileName), e);
						}
					}
				}
			}
		}

		return response;
	}

	/**
	 * Opens the file read-write, seeks to startPosition and writes every byte collected in
	 * bytesOut, then closes the file and nulls out. Does nothing when writes are disabled or
	 * bytesOut is empty; failures put an error message into the response.
	 */
	protected int writeToFile(ByteArrayOutputStream bytesOut, String fileName, long startPosition, long endPosition,
			FileHandlerResponse response) {
		int bytesWritten = -1;

		if (!allowWrite) {
			return bytesWritten;
		}

		byte[] bytes = bytesOut.toByteArray();

		if ((bytes != null) && (bytes.length > 0)) {
			File outputFile = new File(directory, fileName);

			try
			{
				try
				{
					out = new RandomAccessFile(outputFile, "rw");

					if (print && printLog.isDebugEnabled()) {
						printLog.debug(getObjectId() + " - " + getClass().getName() + " - writing "
								+ bytes.length + " to file " + new File(
										directory, fileName) + " at position " + startPosition);
					}

					// Seeking to the recorded start places the bytes right after the blocks
					// already in the file, even when the file was closed in between.
					out.seek(startPosition);
					out.write(bytes, 0, bytes.length);
				} catch (Exception e) {
					log.error("Failed to write " + bytes.length + " bytes to " + outputFile, e);

					if (print && printLog.isDebugEnabled()) {
						printLog.error(getObjectId() + " - Failed to write " + bytes.length + " bytes to " + outputFile, e);
					}

					response.setErrorMessage("Failed to write " + bytes.length + " bytes to " + outputFile);

					return bytesWritten;
				} finally {
					if (out != null) {
						try
						{
							out.close();
						} catch (Exception e) {
							log.error("Failed to close output stream for file " + outputFile, e);

							if (print && printLog.isDebugEnabled()) {
								printLog.error(getObjectId() + " - Failed to close output stream for file " + outputFile, e);
							}

							response.setErrorMessage("Failed to close output stream for file " + outputFile);
						} finally {
							out = null;
						}
					}
				}
			} finally {
				if (out != null) {
					try
					{
						out.close();
					} catch (Exception e) {
						log.error("Failed to close output stream for file " + outputFile, e);

						if (print && printLog.isDebugEnabled()) {
							printLog.error(getObjectId() + " - Failed to close output stream for file " + outputFile, e);
						}

						response.setErrorMessage("Failed to close output stream for file " + outputFile);

						return bytesWritten;
					} finally {
						out = null;
					}
				}
			}
		}

		return bytesWritten;

	}

	/**
	 * Returns true only when an open output was closed; false when none was open or closing
	 * failed, in which case out stays set.
	 */
	protected boolean closeOutputStream() {
		if (out != null) {
			try
			{
				out.close();

				if (print && printLog.isDebugEnabled()) {
					printLog.debug(getObjectId() + " - " + getClass().getName() + " - closed file " + out);
				}
				out = null;

				return true;
			} catch (IOException e) {
				log.error("Failed to close output stream for file " + out, e);

				if (print && printLog.isDebugEnabled()) {
					printLog.error(getObjectId() + " - Failed to close output stream for file " + out, e);
				}
			}
		}

		return false;
	}

	protected String createDataStoreFileName(String type, int msToAdd) {
		return createDataStoreFileName(null, type, msToAdd);
	}

	/**
	 * Builds key_ + prefix + current time plus msToAdd + suffix + type. Example: key "k1", suffix
	 * null, type ".xsf", time 1000 and msToAdd 0 give "k1_data_1000.xsf".
	 */
	protected String createDataStoreFileName(String suffix, String type, int msToAdd) {
		return ((key != null) ? (key + "_") : "") + ZALMERIO_STORAGE_FILE_PREFIX
				+ (System.currentTimeMillis() + msToAdd) + ((suffix != null) ? suffix : "") + type;
	}

	/**
	 * Checks in order the time zone match, the current file info's own rule, the format versions
	 * and the file size; the first failure ends the checks and the caller starts a new file.
	 */
	protected boolean canWrite(FilePersistable data) {
		boolean result = true;
		long readTime = data.getReadTime();

		result = DateUtil.timeZoneMatches(data.getTimeZone(), currentWriteMainFileTimeZoneId);

		if (!result && writeToDebugLog) {
			debugLog.error("ZalmeRioFileHandler: cannot write to " + directory + "/" + currentWriteMainFile
					+ " - data time zone = " + data.getTimeZone() + ", currentWriteMainFileTimeZoneId = "
					+ currentWriteMainFileTimeZoneId);
		}

		if (result && (currentWriteMainFileInfo != null)) {
			result = currentWriteMainFileInfo.canWrite(data);
		}

		if (result) {
			result = checkVersion();
		}

		if (result) {
			result = !fileSizeExceeded(readTime);
		}

		return result;
	}

	/**
	 * Lets the last temp file info see the data; the result of its canWrite is discarded.
	 */
	protected void updateFromLastTempFile(FilePersistable data) {
		if (currentWriteTempFileInfo != null) {
			currentWriteTempFileInfo.canWrite(data);
		}
	}

	// checks if the current write file is of the most recent version
	protected boolean checkVersion() {
		// With no info for the current file there is nothing to compare, so the versions pass.
		if (currentWriteMainFileInfo == null) {
			return true;
		}

		byte currBlockInfoVersion = getCurrentBlockInfoVersion();
		byte currentWriteMainFileInfoVersion = currentWriteMainFileInfo.getVersion();
		// The file must carry block info version getCurrentBlockInfoVersion (1 here) and file
		// block info version 2; a mismatch in either starts a new file.
		byte currFileBlockInfoVersion = 2;
		byte currentWriteMainFileFilesBlockInfoVersion = currentWriteMainFileInfo.getFileBlocksInfoVersion();
		boolean result = (currBlockInfoVersion == currentWriteMainFileInfoVersion)
				&& (currFileBlockInfoVersion == currentWriteMainFileFilesBlockInfoVersion);

		if (writeToDebugLog && !result) {
			debugLog.error("ZalmeRioFileHandler: versions don't match for directory " + directory
					+ ": currBlockInfoVersion = " + currBlockInfoVersion
					+ ", currentWriteMainFileInfoVersion = " + currentWriteMainFileInfoVersion
					+ ", currentWriteMainFileInfoVersion = " + currentWriteMainFileInfoVersion
					+ ", currentWriteMainFileFilesBlockInfoVersion = " + currentWriteMainFileFilesBlockInfoVersion);
		}

		return result;
	}

	protected boolean fileSizeExceeded(long persistableReadTime) {
		// True on the very first call, when numberOfIterations is still -1.
		boolean checkSegmentSize = (numberOfIterations == -1);

		// don't do the file size check on each iteration to boost up performance

		++numberOfIterations;

		// With a spacing of 100, checks run on calls 1, 101, 201 and so on; at each spaced check
		// the spacing is recomputed from the average flush size.
		if (numberOfIterations >= numberOfIterationsBetweenChecks) {
			checkSegmentSize = true;
			numberOfIterations = 0;

			updateNumberOfIterationsBetweenChecks(averageNumberOfBytesWritten);
		}

		// -1 when no block time span is set.
		long persistableReadTimeRounded = (maxBlockTimeSpan != -1)
				? DateUtil.getStartTimeByStep(persistableReadTime, maxBlockTimeSpan,
						cal)
				: -1;

		// Data in the same time step as the file's first data, or any data when no span is set,
		// may grow the file to maxDailyFileSize. With the defaults, a 1.5 GB file accepts more
		// data of its own step (limit 2000000000) but not data of a later step (limit 1073741824).
		boolean useMaxDailySize = ((persistableReadTimeRounded == -1) ? true
				: (persistableReadTimeRounded == currentWriteMainFileFirstReadTimeRounded));

		boolean fileSizeReached = false;

		if (checkSegmentSize) {
			fileSizeReached = fileSizeReached(useMaxDailySize);
		}

		return fileSizeReached;
	}

	protected void updateNumberOfIterationsBetweenChecks(long bytesLength) {
		// Needs a positive percentage, a positive average flush size and a positive maxFileSize;
		// otherwise the spacing is left alone.
		if ((checkFileSizePercentage > 0) && (bytesLength > 0) && (maxFileSize > 0)) {
			double percentage = (double) checkFileSizePercentage / 100;

			// Example: maxFileSize 1073741824 at 10% and 100000 bytes per flush gives 1073 writes
			// between checks; an average above the 10% share gives 0, which keeps the old spacing.
			long n = (long) ((double) maxFileSize * percentage / (double) bytesLength);

			if (n > 0) {
				numberOfIterationsBetweenChecks = (int) n;

				if (print && printLog.isDebugEnabled()) {
					printLog.debug(getObjectId() + " - " + getClass().getName()
							+ " - numberOfIterationsBetweenChecks = "
							+ numberOfIterationsBetweenChecks);
				}
			}
		}
	}

	protected boolean fileSizeReached(boolean dailyMaxSize) {
		if (currentWriteMainFile != null) {
			// Measures the file on disk, so bytes still pending in bytesOut are not counted; with
			// no current file the size is never reached.
			File file = new File(directory, currentWriteMainFile);
			long fileSize = FileUtil.getFileSize(file);
			boolean result = dailyMaxSize ? (fileSize >= maxDailyFileSize) : (fileSize >= maxFileSize);

			if (result && writeToDebugLog) {
				debugLog.error("ZalmeRioFileHandler: max file size in directory " + directory + " reached: file size = "
						+ fileSize + ", dailyMaxSize = " + dailyMaxSize + ", maxDailyFileSize = "
						+ maxDailyFileSize + ", maxFileSize = " + maxFileSize);
			}

			return result;
		}

		return false;
	}

	/**
	 * Closes both the output and the input handle; a failed close is logged and leaves that field
	 * set.
	 */
	public void close() {
		if (out != null) {
			try
			{
				out.close();
				out = null;
			} catch (IOException e) {
				log.error("Failed to close output stream for ZalmeRioFileHandler " + directory, e);

				if (print && printLog.isDebugEnabled()) {
					printLog.error(getObjectId() + " - Failed to close output stream for ZalmeRioFileHandler " + directory, e);
				}
			}
		}

		if (in != null) {
			try
			{
				in.close();
				in = null;
			} catch (IOException e) {
				log.error("Failed to close input stream for ZalmeRioFileHandler " + directory, e);

				if (print && printLog.isDebugEnabled()) {
					printLog.error(getObjectId() + " - Failed to close input stream for ZalmeRioFileHandler " + directory, e);
				}
			}
		}
	}

	/**
	 * Serializes one persistable into a block laid out as block info, header, data and, when
	 * reverse traversal is allowed, a second block info. Appends the block to bytesOut, advances
	 * currentWriteMainFileEndPosition by its size and indexes it in filesInfo; returns the sizes
	 * and block id in a response.
	 */
	protected FileHandlerResponse writeDataToChannel(FilePersistable data, ByteArrayOutputStream bytesOut,
			String fileName, FileHandlerRequest fileHandlerRequest) throws Exception {
		byte[] dataBytes = new byte[0];
		byte[][] multiBytes = null;
		byte[] headerBytes = new byte[0];
		// A factory given by the request overrides the handler's own.
		FilePersistencyFactory persistentDataFileFactory = fileHandlerRequest.getPersistentDataFileFactory();

		if (persistentDataFileFactory == null) {
			persistentDataFileFactory = factory;
		}

		DataObjectInformation dataObjectInfo = persistentDataFileFactory != null
				? persistentDataFileFactory.getDataObjectInformation() : null;
		boolean allowReverseTraversing = (dataObjectInfo != null) ? dataObjectInfo.isAllowReverseTraversing() : false;

		if (!data.isWritable()) {
			// Data that is not writable only replaces lastPersistableDataInfo, with no merge, and
			// produces no block.
			lastPersistableDataInfo = data.createPersistentDataInfo();
			return null;
		}

		// The new info absorbs the previous one, so lastPersistableDataInfo accumulates across
		// writes.
		PersistentDataInfo dataInfo = data.write();
		PersistentDataInfo previousPersistentDataInfo = lastPersistableDataInfo;

		lastPersistableDataInfo = dataInfo;

		if (previousPersistentDataInfo != null) {
			lastPersistableDataInfo.merge(previousPersistentDataInfo, false);
		}

		int dataCount = dataInfo.getDataCount();
		long dataSize = dataInfo.getDataLength();
		long newDataSize = dataInfo.getNewDataLength();

		StoreFileInfo storeFileInfo = filesInfo.getStoreFilesInfo()
				.getStoreFileInfo(fileName);
		long maxUid = (storeFileInfo != null) ? storeFileInfo.getMaxUid() : 0; // uids continue from the file's max uid
		long startUid = maxUid + 1;
		// Example: a file whose max uid is 40 and a block of 10 items give start uid 41 and end
		// uid 50; a block with no items still takes one uid.
		long endUid = getEndUid(maxUid, startUid, dataCount);

		int dataLength = 0;

		// Data comes either as one array or as several arrays whose lengths are summed.
		dataBytes = dataInfo.getBytes();

		if (dataBytes == null) {
			multiBytes = dataInfo.getMultiBytes();

			if ((multiBytes != null) && (multiBytes.length > 0)) {
				for (int i = 0; i < multiBytes.length; ++i) {
					dataLength += multiBytes[i].length;
				}
			}
		} else {
			dataLength = dataBytes.length;
		}

		// The block starts at the tracked end position, which counts bytes not yet flushed.
		long startPosition = currentWriteMainFileEndPosition;

		// The data info's own block id wins; otherwise filesInfo supplies the next id.
		long blockId = (dataInfo.getBlockId() != -1) ? dataInfo.getBlockId() : filesInfo.getNextId();
		BlockHeader blockHeader = dataInfo.createBlockHeader(blockId);
		blockHeader.setFirstDataUid(startUid);
		PersistentDataInfo headerDataInfo = blockHeader.write();

		headerBytes = headerDataInfo.getBytes();

		int headerLength = headerBytes.length;

		// Header length plus data length plus one block info, and a second block info for reverse
		// traversal; the buffer is allocated with exactly this size.
		int bufferSize = getBufferSize(headerLength, dataLength, allowReverseTraversing);

		ByteBuffer buffer = ByteBuffer.allocate(bufferSize);

		BlockInfo blockInfo = createBlockInfo(blockId, headerLength, dataLength,
				dataSize, dataCount, blockHeader, dataInfo);
		byte storeFileInfoVersion = blockInfo.getVersion();

		// readBlock reads the parts back in this same order.
		blockInfo.writeToBuffer(buffer);
		buffer.put(headerBytes);

		if (dataBytes != null) {
			buffer.put(dataBytes);
		} else {
			multiBytes = dataInfo.getMultiBytes();

			if ((multiBytes != null) && (multiBytes.length > 0)) {
				for (int i = 0; i < multiBytes.length; ++i) {
					buffer.put(multiBytes[i]);
				}
			}
		}

		// The trailing copy lets readers step back over the block from its end.
		if (allowReverseTraversing) {
			blockInfo.writeToBuffer(buffer);
		}

		// The whole backing array is appended regardless of the buffer position, so the end
		// position advances by exactly bufferSize.
		buffer.flip();

		int bufferCapacity = buffer.capacity();

		bytesOut.write(buffer.array());
		currentWriteMainFileEndPosition += bufferCapacity;

		long endPosition = currentWriteMainFileEndPosition;

		if (print && printLog.isDebugEnabled()) {
			printLog.debug(getObjectId() + " - " + getClass().getName() + " - writing block id = "
					+ blockId + ", uid = "
					+ blockHeader.getFirstDataUid() + ", start position = " + startPosition + ", end position = "
					+ endPosition + " to file " + new File(
							directory, fileName));
		}

		// Indexes the block with its format version, file, start and end offsets and end uid.
		filesInfo.add(storeFileInfoVersion, blockId, fileName, startPosition, endPosition, endUid, dataInfo);

		FileHandlerResponse fileHandlerResponse = new FileHandlerResponse(dataSize,
				newDataSize, bufferSize, blockId);

		fileHandlerResponse.setPostCommitInfo(dataInfo.getPostCommitInfo());

		return fileHandlerResponse;
	}

	/**
	 * Prints the source reference and meta data of the last written data to standard output when
	 * its commit data info is a LogCommitDataInfo.
	 */
	protected void printLastCommitInfo(String title) {
		if (lastPersistableDataInfo != null) {
			CommitDataInfo commitDataInfo = lastPersistableDataInfo.getCommitDataInfo();

			if (commitDataInfo instanceof LogCommitDataInfo) {
				LogCommitDataInfo logCommitDataInfo = (LogCommitDataInfo) commitDataInfo;
				DataReference sourceDataRef = logCommitDataInfo.getSourceDataReference();
				DataSourceMetaData sourceMetaData = logCommitDataInfo.getSourceMetaData();

				if ((sourceDataRef != null) && (sourceMetaData != null)) {
					System.out.println(title + " - last commit data info:\nDataRef=" + sourceDataRef.toString()
							+ "\nMetaData=" + sourceMetaData.toString());
				} else {
					System.out.println("No commit info for performanceGenWF");
				}
			}
		} else {
			System.out.println(title + " - lastPersistableDataInfo is NULL");
		}
	}

	/**
	 * Example: maxUid 40 and 10 items give 50; 0 items give 41.
	 */
	protected long getEndUid(long maxUid, long startUid, int dataCount) {
		return maxUid + ((dataCount == 0) ? 1 : dataCount);
	}

	protected int getBufferSize(int headerLength, int dataLength, boolean allowReverseTraversing) {
		int bufferSize = headerLength + dataLength + getCurrentBlockInfoLength();

		if (allowReverseTraversing) {
			bufferSize += getCurrentBlockInfoLength();
		}

		return bufferSize;
	}

	/**
	 * The total length counts header and data; the data size is narrowed to an int.
	 */
	protected BlockInfo createBlockInfo(long blockId, int headerLength, int dataLength, long dataSize, int dataCount,
			BlockHeader blockHeader, PersistentDataInfo dataInfo) {
		return new BlockInfo(blockId, (headerLength + dataLength), headerLength, (int) dataSize,
				dataCount, blockHeader.getState());
	}

	/**
	 * Appends the bytes at the channel's current size, that is at the end of the file.
	 */
	protected void writeBytes(byte[] bytes, FileChannel channel) throws Exception {

		long currentPosition = channel.size();

		channel.position(currentPosition);

		ByteBuffer b = ByteBuffer.wrap(bytes);

		channel.write(b);

	}

	/**
	 * Marks blocks of one store file as deleted, in the file and in filesInfo, and returns how
	 * many data units and how many bytes of data were counted as deleted. Exceptions are logged
	 * and the counts gathered up to that point are still returned.
	 */
	public DeletionResponse delete(FileHandlerRequest fileHandlerRequest) {
		int numOfPersistablesDeleted = 0;
		long dataSizeDeleted = 0;
		File inputFile = null;
		String directory = fileHandlerRequest.getDirectory();
		StoreFileInfo storeFileInfo = fileHandlerRequest.getStoreFileInfo();
		// Format version of the file's block infos, needed to know the block info length.
		byte storeFileInfoVersion = storeFileInfo.getVersion();
		String fileName = storeFileInfo.getFileName();
		long startPosition = fileHandlerRequest.getReadPosition();
		FilePersistencyFactory persistentDataFileFactory = fileHandlerRequest.getPersistentDataFileFactory();

		if (persistentDataFileFactory == null) {
			persistentDataFileFactory = factory;
		}

		inputFile = new File(directory, fileName);

		RandomAccessFile in = null;

		try
		{
			in = new RandomAccessFile(inputFile, "rw");

			String path = inputFile.getParentFile().getAbsolutePath();
			int blocksDeleted = 0;

			long fromBlock = fileHandlerRequest.getFirstBlockToDelete();
			int innerBlockOfFirstBlock = fileHandlerRequest.getFirstInnerBlockOfFirstBlock();
			long toBlock = fileHandlerRequest.getLastBlockToDelete();
			int innerBlockOfLastBlock = fileHandlerRequest.getLastInnerBlockOfLastBlock();

			// Blocks are deleted in the file only when the start position lies inside it; past the
			// end, only the case without a last block updates filesInfo.
			if (startPosition < in.length()) {
				if (startPosition > 0) {
					in.seek(startPosition);
				}

				// Without a last block, only the file's max block is handled, but the whole file
				// is counted. Example: min uid 1 and max uid 500 count 500 data units.
				if (toBlock == -1) {
					long block = storeFileInfo.getMaxBlock();

					// With ignoreBlockDelete the file is not touched, the block is only marked in
					// filesInfo and the lazy data size is counted instead of the full one.
					if (!fileHandlerRequest.isIgnoreBlockDelete()) {
						FileBlockInfo fileBlockInfo = storeFileInfo.getPosition(block);

						if (fileBlockInfo != null) {
							deleteBlock(fileBlockInfo, storeFileInfoVersion, -1, -1, path, fileName, in,
									persistentDataFileFactory);
						}
					} else {
						// mark as deleted
						filesInfo.update(fileName, block, Block.BLOCK_STATE_DELETED);
					}

					int blockPersistablesDeleted = (int) ((storeFileInfo.getMaxUid() - storeFileInfo.getMinUid()) + 1);
					long storeFileInfoSizeDeleted = fileHandlerRequest.isIgnoreBlockDelete()
							? storeFileInfo.getLazyDataSize() : storeFileInfo.getDataSize();

					numOfPersistablesDeleted += blockPersistablesDeleted;
					dataSizeDeleted += storeFileInfoSizeDeleted;
				} else {
					// A missing first block starts at the file's min block.
					if (fromBlock == -1) {
						fromBlock = storeFileInfo.getMinBlock();
					}

					// Inner-block bounds apply only to the first and last block; blocks in between
					// go whole. Example: blocks 3 to 5 with inner bounds 2 and 4 delete block 3
					// from inner 2, block 4 whole and block 5 up to inner 4.
					for (long block = fromBlock; block <= toBlock; block++) {
						int fromInnerBlock = (block == fromBlock) ? innerBlockOfFirstBlock : -1;
						int toInnerBlock = (block == toBlock) ? innerBlockOfLastBlock : -1;
						FileBlockInfo fileBlockInfo = storeFileInfo.getPosition(block);

						if (fileBlockInfo != null) {
							DeletionResponse deletionResponse = deleteBlock(fileBlockInfo, storeFileInfoVersion,
									fromInnerBlock, toInnerBlock, path, fileName, in, persistentDataFileFactory);

							if (deletionResponse != null) {
								numOfPersistablesDeleted += deletionResponse.getNumberOfDataUnitsDeleted();
								dataSizeDeleted += deletionResponse.getDataSizeDeleted();
							}
						}
					}
				}
			} else if (toBlock == -1) {
				// Past the file end the max block is only marked deleted in filesInfo and the
				// whole file's uids and data size are counted.
				long block = storeFileInfo.getMaxBlock();
				FileBlockInfo fileBlockInfo = storeFileInfo.getPosition(block);

				// mark as deleted
				filesInfo.update(fileName, fileBlockInfo.getBlockId(), Block.BLOCK_STATE_DELETED);

				int blockPersistablesDeleted = (int) ((storeFileInfo.getMaxUid() - storeFileInfo
						.getMinUid())
						+ 1);
				long storeFileInfoSizeDeleted = storeFileInfo.getDataSize();

				numOfPersistablesDeleted += blockPersistablesDeleted;
				dataSizeDeleted += storeFileInfoSizeDeleted;
			}

			if (print && printLog.isDebugEnabled()) {
				printLog.debug(getObjectId() + " - " + getClass().getName() + " - total blocks read = "
						+ blocksDeleted);
			}

		} catch (Exception e) {
			// A failure stops the remaining blocks but keeps the counts already gathered.
			log.error("Failed to delete block from data store file " + inputFile, e);

			if (print && printLog.isDebugEnabled()) {
				printLog.error(getObjectId() + " - Failed to delete block from data store file " + inputFile, e);
			}
		} finally {
			if (in != null) {
				try
				{
					in.close();
				} catch (IOException e) {
					log.error("Failed to close data store input stream " + inputFile, e);

					if (print && printLog.isDebugEnabled()) {
						printLog.error(getObjectId() + " - Failed to close data store input stream "
								+ inputFile, e);
					}
				}
			}
		}

		return new DeletionResponse(numOfPersistablesDeleted, dataSizeDeleted);
	}

	/**
	 * Deletes one block at its indexed position: a whole block gets its state byte set to deleted
	 * in place, a partial range that covers every inner block is turned into a whole-block delete,
	 * and any other partial range changes nothing. Leaves the channel after the block and returns
	 * the counts, or null when the block info length is unknown.
	 */
	protected DeletionResponse deleteBlock(FileBlockInfo fileBlockInfo, byte blockInfoVersion, int fromInnerBlock,
			int toInnerBlock, String path, String fileName, RandomAccessFile in,
			FilePersistencyFactory persistentDataFileFactory) throws Exception {
		long start = System.nanoTime();

		if (maintenanceWriteToDebug && printLog.isDebugEnabled()) {
			printLog.debug("ZalmerioFileHandler - start time - " + start + " . "
					+ ((fileBlockInfo instanceof DetailedFileBlockInfo) ? "FileBlockInfo is detailed " : ""));
		}

		// Whole-block deletes of detailed block infos skip the file when deleteOnlyMetaData is
		// set.
		if ((fileBlockInfo instanceof DetailedFileBlockInfo) && (fromInnerBlock == -1) && (toInnerBlock == -1)
				&& deleteOnlyMetaData) {
			DeletionResponse deletionResponse = deleteBlockMetaOnly((DetailedFileBlockInfo) fileBlockInfo,
					fromInnerBlock, toInnerBlock, path, fileName);

			long end = System.nanoTime();

			if (maintenanceWriteToDebug && printLog.isDebugEnabled()) {
				printLog.debug("ZalmerioFileHandler - meta only - end time - " + end + " and took "
						+ (end - start) + " nano");
			}

			return deletionResponse;
		}

		ObjectInputStream inBytes = null;
		long blockId = fileBlockInfo.getBlockId();
		long readPosition = fileBlockInfo.getPosition();
		FileChannel channel = in.getChannel();
		BlockHeader blockHeader = null;
		BlockInfo blockInfo = persistentDataFileFactory.getBlockInfo();
		int blockInfoLength = blockInfo.getBlockInfoLength(blockInfoVersion);

		// An unknown format version gives length -1; the block is skipped and null returned, which
		// the caller counts as nothing.
		if (blockInfoLength == -1) {
			log.error("Failed to delete block " + blockId + " of file " + new File(
					path, fileName) + " - no block info length found for version " + blockInfoVersion, new Exception());

			if (print && printLog.isDebugEnabled()) {
				printLog.error(getObjectId() + " - Failed to delete block " + blockId + " of file " + new File(
						path, fileName) + " - no block info length found for version " + blockInfoVersion,
						new Exception());
			}

			return null;
		}

		DataObjectInformation dataObjectInfo = persistentDataFileFactory.getDataObjectInformation();

		boolean allowReverseTraversing = dataObjectInfo.isAllowReverseTraversing();

		int numberOfDataUnitsDeleted = 0;
		long dataSizeDeleted = 0;

		try
		{
			long pos = channel.position(); // synced

			// Moves the channel to the block's indexed offset when it is not there already.
			if (readPosition != pos) {
				channel.position(readPosition);
				pos = readPosition;
			}

			ByteBuffer buffer = ByteBuffer.allocate(blockInfoLength);
			channel.read(buffer);

			buffer.flip();
			blockInfo.readFromBuffer(buffer);

			int length = blockInfo.getTotalBlockLength();
			int headerLength = blockInfo.getBlockHeaderLength();
			byte version = blockInfo.getVersion();
			PersistableReadRequest readRequest = new PersistableReadRequest(version);

			// Only a block whose stored id matches the indexed id is changed; otherwise the counts
			// stay 0 and the channel just moves past it.
			if (blockInfo.getBlockId() == blockId) {
				if ((fromInnerBlock == -1) && (toInnerBlock == -1)) {
					// A single byte at the state offset is overwritten; the rest of the block
					// stays as written.
					channel.position(pos + blockInfo.getStateOffset()); // set state
					buffer = ByteBuffer.allocate(1);
					buffer.put(Block.BLOCK_STATE_DELETED);
					buffer.flip();

					channel.write(buffer);

					numberOfDataUnitsDeleted = blockInfo.getDataCount();
					dataSizeDeleted = blockInfo.getDataSize();

					filesInfo.update(fileName, blockId, Block.BLOCK_STATE_DELETED);
				} else {
					// Reads the gzip header only to see whether the range covers every inner
					// block.
					buffer = ByteBuffer.allocate(headerLength);
					channel.read(buffer);

					byte[] bytes = buffer.array();

					inBytes = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)));

					blockHeader = persistentDataFileFactory.getBlockHeader();
					blockHeader.read(inBytes, readRequest);

					if (blockHeader instanceof MultiBlockHeader) {
						MultiBlockHeader multiHeader = (MultiBlockHeader) blockHeader;
						int headersLength = multiHeader.getHeadersSize();

						// all inner blocks requested - delete the whole block
						if ((fromInnerBlock == 0) && (toInnerBlock != -1) && (toInnerBlock == (headersLength - 1)))
						{
							// Example: a block with 4 inner headers and the range 0 to 3 is
							// deleted whole; the range 1 to 3 leaves it unchanged with counts of
							// 0.
							channel.position(pos);

							return deleteBlock(fileBlockInfo, blockInfoVersion, -1, -1, path, fileName, in,
									persistentDataFileFactory);
						}
					}
				}
			}

			// Skips the block info, the header and data, and the trailing block info when reverse
			// traversal is on.
			if (allowReverseTraversing) {
				channel.position(pos + blockInfoLength + length + blockInfoLength);
			} else {
				channel.position(pos + blockInfoLength + length);
			}
		} catch (Exception e) {
			log.error("Failed to delete block " + blockId + " from path " + path
					+ File.separator + fileName + " at position " + channel.position(), e);

			if (print && printLog.isDebugEnabled()) {
				printLog.error(getObjectId() + " - Failed to delete block " + blockId + " from path " + path
						+ File.separator + fileName + " at position " + channel.position(), e);
			}

			// Even on failure the block is marked deleted in filesInfo, though the counts stay 0.
			filesInfo.update(fileName, blockId, Block.BLOCK_STATE_DELETED);
		} finally {
			if (inBytes != null) {
				try
				{
					inBytes.close();
				} catch (IOException e) {}
			}
		}

		long end = System.nanoTime();

		if (maintenanceWriteToDebug && printLog.isDebugEnabled()) {
			printLog.debug("ZalmerioFileHandler - end time - " + end + " and took " + (end - start)
					+ " nano ");
		}

		return new DeletionResponse(numberOfDataUnitsDeleted, dataSizeDeleted);
	}

	/**
	 * Counts the data units and size from the detailed block info and marks the block deleted in
	 * filesInfo only; the file is not opened.
	 */
	protected DeletionResponse deleteBlockMetaOnly(DetailedFileBlockInfo fileBlockInfo, int fromInnerBlock,
			int toInnerBlock, String path, String fileName) throws Exception {
		long blockId = fileBlockInfo.getBlockId();
		int numberOfDataUnitsDeleted = 0;
		long dataSizeDeleted = 0;

		try
		{
			numberOfDataUnitsDeleted = fileBlockInfo.getDataCount();
			dataSizeDeleted = fileBlockInfo.getDataSize();

			filesInfo.update(fileName, blockId, Block.BLOCK_STATE_DELETED);
		} catch (Exception e) {
			log.error(
					"Failed to delete block " + blockId + " from path " + path + File.separator + fileName
							+ " at position " + fileBlockInfo.getPosition(),
					e);

			if ((maintenanceWriteToDebug || print) && printLog.isDebugEnabled()) {
				printLog.error(getObjectId() + " - Failed to delete block " + blockId + " from path " + path
						+ File.separator + fileName + " at position " + fileBlockInfo.getPosition(), e);
			}

			filesInfo.update(fileName, blockId, Block.BLOCK_STATE_DELETED);
		}

		return new DeletionResponse(numberOfDataUnitsDeleted, dataSizeDeleted);
	}

	/**
	 * Hook for the block object readBlock fills.
	 */
	protected Block createBlock(FileHandlerRequest request) {
		return new Block();
	}

	/**
	 * Reads blocks from one named file or from every indexed file with usable blocks, through
	 * readBlock, and gathers them in the response. Errors of one file are recorded in the response
	 * and reading goes on with the next file, so a response can hold both blocks and an error.
	 */
	public ZalmerioFileReadResponse read(FileHandlerRequest request) {
		updateIfNecessary();

		ZalmerioFileReadResponse response = createZalmerioFileReadResponse(request);

		File inputFile = null;
		String directory = request.getDirectory();

		if (directory == null) {
			directory = this.directory;
		}

		File dir = new File(directory);

		StoreFileInfo storeFileInfo = request.getStoreFileInfo();
		String fileName = request.getFileName();

		if ((fileName == null) && (storeFileInfo != null)) {
			fileName = storeFileInfo.getFileName();
		}

		int dataViewMode = request.getDataViewMode();

		// Only view modes 6 and 7 read through the byte window; any other mode reads from the
		// channel.
		useBuffer = ((dataViewMode == 6) || (dataViewMode == 7));

		long startPosition = request.getReadPosition();
		long readEndPosition = request.getReadEndPosition();
		FilenameFilter filenameFilter = request.getFilenameFilter();

		StoreFileInfo[] files = null;
		StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();

		// Without a file name, every file whose min usable block does not exceed its max block and
		// that passes the filter is read; the start offset is taken from the first such file's min
		// usable block.
		if (fileName == null) {
			files = storeFilesInfo.getAllStoreFileInfos();

			if ((files != null) && (files.length > 0)) {
				List<StoreFileInfo> list = new ArrayList<StoreFileInfo>();
				boolean firstStoreFileInfoSet = false;

				for (int i = 0; i < files.length; ++i) {
					long minUsableBlock = files[i].getMinUsableBlock();
					long maxBlock = files[i].getMaxBlock();

					if ((minUsableBlock <= maxBlock)
							&& ((filenameFilter == null) || filenameFilter.accept(dir,
									files[i].getFileName()))) {
						if (!firstStoreFileInfoSet) {
							FileBlockInfo fileBlockInfo = files[i].getPosition(minUsableBlock);

							if (fileBlockInfo != null) {
								startPosition = fileBlockInfo.getPosition();
							}

							firstStoreFileInfoSet = true;
						}

						list.add(files[i]);
					}
				}

				files = list.toArray(new StoreFileInfo[list.size()]);
			}
		} else {
			// A named file is looked up in the index when the request does not carry its info.
			if (storeFileInfo == null) {
				storeFileInfo = storeFilesInfo.getStoreFileInfo(fileName);
			}

			if (storeFileInfo != null) {
				files = new StoreFileInfo[] {
						storeFileInfo
				};
			}
		}

		// No matching file gives an error response.
		if ((files == null) || (files.length == 0)) {
			response.setErrorMessage("No data files available in directory " + directory);
			return response;
		}

		for (int i = 0; i < files.length; ++i) {
			storeFileInfo = files[i];
			byte version = storeFileInfo.getVersion();
			String fn = storeFileInfo.getFileName();
			// The end position sets the window bound and fileEndPosition stops the block loop.
			long endPosition = storeFileInfo.getEndPosition();
			long fileEndPosition = storeFileInfo.getEndPosition();

			inputFile = new File(directory, fn);

			RandomAccessFile in = null;
			Block block = null;
			int numberOfBlocksToRead = request.getNumberOfBlocksToRead();

			if (numberOfBlocksToRead < 1) {
				numberOfBlocksToRead = 1;
			}

			long maxBlockIdToRead = request.getMaxBlockToRead();

			try
			{
				// With keepOpen the member handle is reused for the same file, otherwise closed
				// and replaced; a new handle clears the byte window, and files after the first
				// start at offset 0 with no end bound.
				if (request.isKeepOpen()) {
					boolean createIn = true;

					if (this.in != null) {
						if ((inFileName != null) && inFileName.equals(fn)) {
							in = this.in;
							createIn = false;
						} else {
							// the open file is not the requested one - close it
							try
							{
								if (print && printLog.isDebugEnabled()) {
									printLog.debug(getObjectId() + " - " + getClass().getName()
											+ " - closing class member random access file for "
											+ inFileName);
								}
								this.in.close();
							} catch (IOException e) {
								log.error("Failed to close data store input stream " + inputFile, e);

								if (print && printLog.isDebugEnabled()) {
									printLog.error(getObjectId() + " - Failed to close data store input stream "
											+ inputFile, e);
								}
							}
						}
					}

					if (createIn) {
						if (print && printLog.isDebugEnabled()) {
							printLog.debug(getObjectId() + " - " + getClass().getName()
									+ " - creating new class member random access file for "
									+ inputFile);
						}
						in = new RandomAccessFile(inputFile, "r");
						this.in = in;
						this.inFileName = fn;
						this.inLength = endPosition;

						clearBuffer();

						if (i > 0) {
							startPosition = 0;
							readEndPosition = -1;
						}
					}
				} else {
					in = new RandomAccessFile(inputFile, "r");

					// a different file than the last one read - the buffer holds data of the previous file
					if ((inFileName == null) || !inFileName.equals(fn)) {
						this.inFileName = fn;
						this.inLength = endPosition;
						clearBuffer();

						// A file other than the last one read clears the byte window; files after
						// the first start at offset 0 with no end bound.
						if (i > 0) {
							startPosition = 0;
							readEndPosition = -1;
						}
					}

					if (print && printLog.isDebugEnabled()) {
						printLog.debug(getObjectId() + " - " + getClass().getName()
								+ " - creating new random access file for " + inputFile);
					}
				}

				String path = inputFile.getParentFile().getAbsolutePath();
				int blocksRead = 0;

				// Nothing is read when the start lies at or past the file length; an end or start
				// past the length records a position error. Example: length 1000 and start 1000
				// record the start error.
				if ((in == null) || (startPosition >= in.length())) {
					if (in != null) {
						if (readEndPosition > in.length()) {
							log.error("Block end position " + readEndPosition + " exceeds file " + inputFile
									+ " length " + in.length());

							if (print && printLog.isDebugEnabled()) {
								printLog.error(getObjectId() + " - Block end position " + readEndPosition
										+ " exceeds file " + inputFile + " length " + in.length());
							}

							response.setPositionExceedsFilesLengthError(inputFile);
						} else if (startPosition >= in.length()) {
							log.error("Block start position " + startPosition + " exceeds file " + inputFile
									+ " length " + in.length());

							if (print && printLog.isDebugEnabled()) {
								printLog.error(getObjectId() + " - Block start position " + startPosition
										+ " exceeds file " + inputFile + " length " + in.length());
							}

							response.setPositionExceedsFilesLengthError(inputFile);
						}
					}

				} else {
					// The start offset is applied only when the request names this file; otherwise
					// reading goes on from the handle's position or the window pointer.
					if ((fileName != null) && fn.equals(fileName) && (startPosition >= 0)) {
						if (useBuffer) {
							pointer = startPosition;
						} else {
							in.seek(startPosition);
						}
					}

					// when the file is kept open, the first accepted block of a temp file marks the response as a
					// temp block response
					boolean tempChecked = true;

					// With updateTempBlock on, only keep-open reads check for a temp block; with
					// it off, no read does.
					if (updateTempBlock) {
						tempChecked = !request.isKeepOpen();
					}

					// Stops at the file's end position, at a block past maxBlockIdToRead, or after
					// numberOfBlocksToRead accepted blocks; ignored blocks do not count.
					while (blocksRead < numberOfBlocksToRead) {
						if (useBuffer ? (pointer >= fileEndPosition) : (in.getFilePointer() >= fileEndPosition)) {
							break;
						}

						response.startReadingBlock(in);
						block = readBlock(request, version, path, storeFileInfo, in);
						response.finishReadingBlock(in);

						if (block != null) {
							// A block past the limit is read but not added.
							if ((maxBlockIdToRead != -1) && (block.getBlockId() > maxBlockIdToRead)) {
								break;
							}

							if (block.isIgnore()) {
								continue;
							}

							// Only the first accepted block, and only while the response is still
							// empty, can mark it as a temp block response.
							if (!tempChecked && !response.hasData()) {
								tempChecked = true;

								if ((storeFileInfo != null) && storeFileInfo.isTempStoreFile()) {
									if (print && printLog.isDebugEnabled()) {
										printLog.debug(getObjectId() + " - " + getClass().getName()
												+ " update response with temp block " + block + " and file"
												+ inputFile);
									}

									response.setTempBlock(true);
								}
							}

							response.addBlock(block);

							++blocksRead;
						}
					}
				}

				if (print && printLog.isDebugEnabled()) {
					printLog.debug(getObjectId() + " - " + getClass().getName() + " - total blocks read = "
							+ blocksRead);
				}
			} catch (FileNotFoundException e) {
				log.error("File " + inputFile + " does not exist");

				if (print && printLog.isDebugEnabled()) {
					printLog.error(getObjectId() + " - File " + inputFile + " does not exist");
				}

				response.setFileNotFoundError(inputFile);
			} catch (EOFException e) {
				log.error("Unexpected EOF exception in file " + inputFile);

				if (print && printLog.isDebugEnabled()) {
					printLog.error(getObjectId() + " - Unexpected EOF exception in file " + inputFile);
				}

				response.setUnexpectedEOFExecption();
			} catch (Exception e) {
				long inFilePointer = -1;

				if (in != null) {
					try
					{
						inFilePointer = in.getFilePointer();
					} catch (IOException e1) {}
				}

				String error = "Failed to read block from data store file " + inputFile + " of size "
						+ fileEndPosition + " at position " + inFilePointer;

				log.error(error, e);

				if (print && printLog.isDebugEnabled()) {
					printLog.error(getObjectId() + " - " + error, e);
				}

				response.setError(error);
			} finally {
				// Handles opened for this call are closed; a keep-open handle stays in the member
				// field for the next call.
				if ((in != null) && !request.isKeepOpen()) {
					try
					{
						if (print && printLog.isDebugEnabled()) {
							printLog.debug(getObjectId() + " - " + getClass().getName()
									+ " - Closing random access file");
						}

						in.close();
					} catch (IOException e) {
						log.error("Failed to close data store input stream " + inputFile, e);

						if (print && printLog.isDebugEnabled()) {
							printLog.error(getObjectId() + " - Failed to close data store input stream " + inputFile,
									e);
						}
					}
				}
			}
		}

		return response;
	}

	/**
	 * A detailed response is used when the caller asks for read positions.
	 */
	public ZalmerioFileReadResponse createZalmerioFileReadResponse(FileHandlerRequest request) {
		ZalmerioFileReadResponse response = null;

		if (request.isGetReadPositions()) {
			response = new ZalmerioDetailedFileReadResponse();
		} else {
			response = new ZalmerioFileReadResponse();
		}

		return response;
	}

	/**
	 * Acts only for keep-open requests: opens or reuses the member input handle and moves to the
	 * start offset, by pointer or seek. Here inLength is the real file length; a start at or past
	 * it is left alone, and failures are only logged.
	 */
	protected void initFile(FileHandlerRequest request) {

		StoreFileInfo storeFileInfo = request.getStoreFileInfo();
		long startPosition = request.getReadPosition();
		String fileName = storeFileInfo.getFileName();

		File inputFile = new File(directory, fileName);

		RandomAccessFile in = null;
		int numberOfBlocksToRead = request.getNumberOfBlocksToRead();

		if (numberOfBlocksToRead < 1) {
			numberOfBlocksToRead = 1;
		}

		try
		{
			if (request.isKeepOpen()) {
				boolean createIn = true;

				if (this.in != null) {
					if ((inFileName != null) && inFileName.equals(fileName)) {
						in = this.in;
						createIn = false;
					} else {
						// the open file is not the requested one - close it
						try
						{
							if (print && printLog.isDebugEnabled()) {
								printLog.debug(getObjectId() + " - " + getClass().getName()
										+ " - closing class member random access file for " + inFileName);
							}
							this.in.close();
						} catch (IOException e) {
							log.error("Failed to close data store input stream " + inputFile, e);

							if (print && printLog.isDebugEnabled()) {
								printLog.error(getObjectId() + " - Failed to close data store input stream "
										+ inputFile, e);
							}
						}
					}
				}

				if (createIn) {
					if (print && printLog.isDebugEnabled()) {
						printLog.debug(getObjectId() + " - " + getClass().getName()
								+ " - creating new class member random access file for " + inputFile);
					}
					in = new RandomAccessFile(inputFile, "r");
					this.in = in;
					this.inFileName = fileName;
					this.inLength = inputFile.length();

					clearBuffer();
				}

				if ((in != null) && (startPosition < in.length())) {
					if (useBuffer) {
						pointer = startPosition;
					} else {
						in.seek(startPosition);
					}
				}
			}
		} catch (Exception e) {
			log.error("Failed to initialize file handler for file " + fileName + " at position "
					+ startPosition, e);

			if (print && printLog.isDebugEnabled()) {
				printLog.error(getObjectId() + " - Failed to initialize file handler for file "
						+ fileName + " at position " + startPosition, e);
			}
		}
	}

	/**
	 * Returns false when closing fails, leaving the input fields set; otherwise clears the handle,
	 * its name and length.
	 */
	protected boolean closeFile() {
		if (in != null) {
			try
			{
				if (print && printLog.isDebugEnabled()) {
					printLog.debug(getObjectId() + " - " + getClass().getName()
							+ " - closing class member random access file for " + inFileName);
				}
				in.close();
			} catch (IOException e) {
				log.error("Failed to close data store input stream" + inFileName, e);

				if (print && printLog.isDebugEnabled()) {
					printLog.error(getObjectId() + " - Failed to close data store input stream" + inFileName, e);
				}

				return false;
			}
		}

		in = null;
		inFileName = null;
		inLength = 0;

		return true;
	}

	/**
	 * Hook called before reads and index lookups; does nothing and returns false here.
	 */
	protected boolean updateIfNecessary() {
		return false;
	}

	/**
	 * Reads one block at the current position, from the channel or the byte window. Deleted or
	 * filtered blocks come back with the ignore flag and are skipped over; accepted ones get their
	 * header and, when asked, their data. In every returned case the position ends at the next
	 * block; failures are logged and rethrown.
	 */
	protected Block readBlock(FileHandlerRequest request, byte blockInfoVersion, String path,
			StoreFileInfo storeFileInfo,
			RandomAccessFile in) throws Exception {
		ObjectInputStream inBytes = null;
		Block block = createBlock(request);
		BlockHeader blockHeader = null;
		FileChannel channel = in.getChannel();
		FilePersistencyFactory persistentDataFileFactory = request.getPersistentDataFileFactory();

		if (persistentDataFileFactory == null) {
			persistentDataFileFactory = factory;
		}

		BlockFilter blockFilter = request.getBlockFilter();
		BlockInfo blockInfo = persistentDataFileFactory.getBlockInfo();
		int blockInfoLength = blockInfo.getBlockInfoLength(blockInfoVersion);
		DataObjectInformation dataObjectInfo = persistentDataFileFactory.getDataObjectInformation();

		boolean allowReverseTraversing = dataObjectInfo.isAllowReverseTraversing();
		String fileName = storeFileInfo.getFileName();
		String storedTimeZoneId = storeFileInfo.getTimeZoneId();
		TimeZone storedTimeZone = DateUtil.getTimeZone(storedTimeZoneId);
		String requestTimeZoneId = request.getTimeZoneId();
		TimeZone requestTimeZone = null;

		// The stored zone is reused when both ids are equal, including both null.
		if ((requestTimeZoneId == storedTimeZoneId) || (requestTimeZoneId != null) && (storedTimeZoneId != null)
				&& requestTimeZoneId.equals(storedTimeZoneId)) {
			requestTimeZone = storedTimeZone;
		} else {
			requestTimeZone = DateUtil.getTimeZone(requestTimeZoneId);
		}

		ByteBuffer buffer = null;

		try
		{
			// Kept only for the error message.
			long pos = useBuffer ? pointer : channel.position();

			buffer = ByteBuffer.allocate(blockInfoLength);

			if (useBuffer) {
				readToBuffer(request, in, buffer, blockInfoLength);
			} else {
				channel.read(buffer);
			}

			buffer.flip();
			blockInfo.readFromBuffer(buffer);

			int length = blockInfo.getTotalBlockLength();

			// A length of 0 or below, or above maxAllowedBlockLength, throws; read then records an
			// error for this file and stops reading it.
			if ((length <= 0) || (length > maxAllowedBlockLength)) {
				String error = "Length of block " + request.getReadBlockId()
						+ " from block info written at position " + pos + " of "
						+ path
						+ File.separator + fileName + " is " + length + " and exceeds maximum block length of "
						+ maxAllowedBlockLength + ", use buffer = " + useBuffer;

				throw new Exception(error);
			}

			// skip deleted or filtered blocks
			if ((blockInfo.getState() == Block.BLOCK_STATE_DELETED)
					|| ((blockFilter != null) && !blockFilter.isBlockInfoAccepted(blockInfo))) {
				// Skips header and data, plus the trailing block info when reverse traversal is
				// on. Example: length 1000 and block info length L move the position by 1000 + L.
				if (allowReverseTraversing) {
					if (useBuffer) {
						pointer = pointer + length + blockInfoLength;
					} else {
						channel.position(channel.position() + length + blockInfoLength);
					}
				} else {
					if (useBuffer) {
						pointer += length;
					} else {
						channel.position(channel.position() + length);
					}
				}

				block.setIgnore(true);

				return block;
			}

			int headerLength = blockInfo.getBlockHeaderLength();
			// Total block length minus header length leaves the data length.
			int dataLength = length - headerLength;
			byte version = blockInfo.getVersion();
			byte state = blockInfo.getState();

			if (print && printLog.isDebugEnabled()) {
				if (useBuffer) {
					printLog.debug(getObjectId() + " - " + getClass().getName() + " - pointer position = "
							+ pointer + ", read end position = "
							+ request.getReadEndPosition() + ", header length = " + headerLength + ", length = "
							+ length + " , version = " + version + " , state = " + state);
				} else {
					printLog.debug(getObjectId() + " - " + getClass().getName() + " - channel position = "
							+ channel.position() + ", read end position = "
							+ request.getReadEndPosition() + ", header length = " + headerLength + ", length = "
							+ length + " , version = " + version + " , state = " + state);
				}
			}

			// The read request and the header stream come from the handler's own factory, while
			// the header object itself comes from the request's factory when one is given.
			PersistableReadRequest readRequest = factory.getPersistableReadRequest(version);

			readRequest.updateFromFileHandlerRequest(request);
			readRequest.setBlockFilter(blockFilter);
			readRequest.setStoredTimeZone(storedTimeZone);
			readRequest.setRuntimeTimeZone(requestTimeZone);
			readRequest.setRetry(request.isRetry());

			storeFileInfo.updatePersistableReadRequest(readRequest);
			buffer = ByteBuffer.allocate(headerLength);

			if (useBuffer) {
				readToBuffer(request, in, buffer, headerLength);
			} else {
				channel.read(buffer);
			}

			byte[] bytes = buffer.array();

			inBytes = factory.createBlockHeaderObjectInputStream(bytes);

			blockHeader = persistentDataFileFactory.getBlockHeader();
			blockHeader.read(inBytes, readRequest);
			updateBlockHeaderFromBlockInfo(blockHeader, blockInfo);

			// A rejected header has already been read, so only the data and any trailing block
			// info are skipped.
			if ((blockFilter != null) && !blockFilter.isPersistableAccepted(blockHeader)) {
				if (allowReverseTraversing) {
					if (useBuffer) {
						pointer = pointer + dataLength + blockInfoLength;
					} else {
						channel.position(channel.position() + dataLength + blockInfoLength);
					}

				} else {
					if (useBuffer) {
						pointer += dataLength;
					} else {
						channel.position(channel.position() + dataLength);
					}
				}

				block.setIgnore(true);

				return block;
			}

			blockId = blockInfo.getBlockId();
			blockHeader.setBlockId(blockInfo.getBlockId());
			blockHeader.setState(state);
			blockHeader.setChanged(false);

			inBytes.close();
			inBytes = null;

			readRequest.setBlockId(blockHeader.getBlockId());
			// Example: uid base 1000 and first data uid 41 give a current uid of 1040.
			readRequest.setCurrUid(request.getUidBase() + blockHeader.getFirstDataUid() - 1);
			readRequest.setReadTime(blockHeader.getLastModified());
			readRequest.setWriteable(request.isLoadWriteInfo());

			blockHeader.updatePersistableReadRequest(readRequest);

			// Records where the data starts before it is read or skipped.
			if (useBuffer) {
				blockHeader.setDataStartPosition(pointer);
			} else {
				blockHeader.setDataStartPosition(channel.position());
			}
			block.header = blockHeader;

			// Data is read only when the request asks for it and there is some; otherwise it is
			// skipped.
			if (request.isReadData() && (dataLength > 0)) {
				FilePersistable data = null;

				data = readBlockData(request, storeFileInfo, in, channel, blockInfo, blockHeader, readRequest);

				block.data = data;
			} else if (dataLength > 0) {
				if (useBuffer) {
					pointer += dataLength;
				} else {
					channel.position(channel.position() + dataLength);
				}
			}

			// The trailing block info is skipped, leaving the position at the next block.
			if (allowReverseTraversing) {
				if (useBuffer) {
					pointer += blockInfoLength;
				} else {
					channel.position(channel.position() + blockInfoLength);
				}
			}

			block.source = path + File.separator + fileName;

			if (print && printLog.isDebugEnabled()) {
				if (useBuffer) {
					printLog.debug(getObjectId() + " - " + getClass().getName() + " - pointer position = "
							+ pointer + ", read end position = " + request.getReadEndPosition());
				} else {
					printLog.debug(getObjectId() + " - " + getClass().getName() + " - channel position = "
							+ channel.position() + ", read end position = " + request.getReadEndPosition());
				}
			}
		} catch (Exception e) {
			String file = path + File.separator + fileName;
			int capacity = (buffer != null) ? buffer.capacity() : -1;

			log.error(
					"Failed to read block from data store file " + file + ", buffer size = "
							+ capacity + ", " + getBytesBufferInformation());

			if (print && printLog.isDebugEnabled()) {
				printLog.error(getObjectId() + " - Failed to read block from data store file " + file
						+ ", buffer size = "
						+ capacity + ", " + getBytesBufferInformation());
			}

			// Rethrown so read can record the error for this file.
			throw e;
		} finally {
			if (inBytes != null) {
				try
				{
					inBytes.close();
				} catch (IOException e) {}
			}
		}

		return block;
	}

	/**
	 * Copies length bytes starting at the pointer into the buffer and advances the pointer,
	 * refilling the window from the file as needed.
	 */
	protected void readToBuffer(FileHandlerRequest request, RandomAccessFile in, ByteBuffer buffer, int length)
			throws Exception {
		// At or past inLength nothing is copied, so the buffer stays filled with zeros.
		if (pointer >= inLength) {
			return;
		}

		// A pointer outside the window forces a refill.
		if ((pointer < startBuffer) || (pointer >= endBuffer)) {
			updateBuffer(request, in);
		}

		// Example: window 0 to 100, pointer 90 and 30 bytes copy 10 bytes, refill the window from
		// 100, then copy the remaining 20.
		if ((pointer + length) > endBuffer) {
			int bytesToRead = length;
			int len = (int) (endBuffer - pointer);

			while ((pointer + bytesToRead) >= endBuffer) {
				int offset = (int) (pointer - startBuffer);

				buffer.put(bytesBuffer, offset, len);

				pointer += len;
				bytesToRead -= len;

				// Stops once everything is copied or the window already reaches the end of the
				// file.
				if ((bytesToRead == 0) || (endBuffer == inLength)) {
					break;
				}

				updateBuffer(request, in);

				if ((pointer + len) >= endBuffer) {
					len = (int) (endBuffer - pointer);
				}
			}

			if (bytesToRead > 0) {
				int offset = (int) (pointer - startBuffer);

				buffer.put(bytesBuffer, offset, bytesToRead);
				pointer += bytesToRead;
			}

			return;
		}

		int offset = (int) (pointer - startBuffer);

		buffer.put(bytesBuffer, offset, length);
		pointer += length;
	}

	protected long counter = 0;

	/**
	 * Reloads the byte window around the pointer, reusing bytes already held in the old window and
	 * reading the rest from the file. Example: inLength 2000000, maxBufferSize 524288 and pointer
	 * 1800000 give the window 1800000 to 2000000.
	 */
	public void updateBuffer(FileHandlerRequest request, RandomAccessFile in) throws IOException {
		PerformanceValidationRequest performanceValidationRequest = PerformanceValidationManager.getInstance()
				.createPerformanceValidationRequest("linearFileDynamicByteReader", "readData", "Log", "", "",
						"performance.validation.dataStoreCollection.readData", -1);

		if (measurePerformance && (performanceValidationUnit == null)) {
			performanceValidationUnit = PerformanceValidationManager.getInstance()
					.createPerformanceValidationUnit(performanceValidationRequest);
		}

		if (performanceValidationUnit != null) {
			performanceValidationUnit.start();
		}

		long fLength = inLength;

		// An inLength of -1 only clears the window.
		if (fLength == -1) {
			clearBuffer();

			return;
		}

		// The window never exceeds maxBufferSize or the file length.
		int len = (fLength > maxBufferSize) ? maxBufferSize : (int) fLength;
		boolean forward = true;
		int num = len / 2;
		long lastPart = fLength - pointer;
		long firstPart = pointer;

		// With forward true, no bytes are taken before the pointer; the half size num is used only
		// when forward is false.
		int copyLen = forward ? 0 : num;
		int copyLen1 = forward ? len : num;

		// The window stops at inLength.
		if (forward && ((copyLen1 + pointer) > fLength)) // should not go beyond actual buffer end
		{
			copyLen1 = (int) (fLength - pointer);
		}

		if (lastPart < copyLen1) {
			if (!forward) {
				copyLen = len - (int) lastPart; // max copyLen with no remaining copyLen1
				copyLen = (copyLen > firstPart) ? (int) firstPart : copyLen;
			}

			copyLen1 = (int) lastPart;
		} else if (firstPart < copyLen) {
			copyLen1 = len - (int) firstPart; // max copyLen1 with no remaining copyLen
			copyLen1 = (copyLen1 > lastPart) ? (int) lastPart : copyLen1;
			copyLen = (int) firstPart;
		}

		len = (copyLen + copyLen1); // actual buffer size

		long startCopy = pointer - copyLen;
		long endCopy = pointer + copyLen1;

		// An empty window prints a diagnostic line to standard output and counts it.
		if (len < 1) {
			++counter;

			System.out.println("len = " + len + ", counter = " + counter + ", file = "
					+ request.getStoreFileInfo() + ", pointer = " + pointer + ", length = " + inLength);
		}

		byte[] bytes = new byte[len];

		// A new window starting inside the old one copies the overlap and reads the rest from the
		// old end; one starting before reads the gap, copies the old window and reads any rest;
		// otherwise everything is read from the file.
		if ((startCopy >= startBuffer) && (startCopy < endBuffer)) {
			long readLen0 = (int) (endBuffer - startCopy);
			int readLen = (readLen0 > len) ? len : (int) readLen0;

			System.arraycopy(bytesBuffer, (int) (startCopy - startBuffer), bytes, 0, readLen);

			if (len > readLen) {
				int readLen1 = len - readLen;

				in.seek(endBuffer);
				in.read(bytes, readLen, readLen1);
			}
		} else if (startCopy < startBuffer) {
			in.seek(startCopy);

			long readLen0 = startBuffer - startCopy;
			int readLen = (readLen0 > len) ? len : (int) readLen0;

			in.read(bytes, 0, readLen);

			if (len > readLen) {
				int readLen1 = (int) (endBuffer - startBuffer);
				int len1 = len - readLen;

				readLen1 = (readLen1 > len1) ? len1 : readLen1;
				System.arraycopy(bytesBuffer, 0, bytes, readLen, readLen1);

				if (len1 > readLen1) {
					int readLen2 = len1 - readLen1;

					in.seek(endBuffer);
					in.read(bytes, readLen + readLen1, readLen2);
				}
			}
		} else {
			in.seek(startCopy);
			in.read(bytes, 0, len);
		}

		// The new window replaces the old one.
		startBuffer = startCopy;
		endBuffer = endCopy;
		bytesBuffer = bytes;
		bufferUpdated = true;

		if (performanceValidationUnit != null) {
			performanceValidationUnit.stop();
		}
	}

	/**
	 * An empty window with pointer 0 makes the next readToBuffer refill from the start.
	 */
	public void clearBuffer() {
		bytesBuffer = new byte[0];
		startBuffer = 0;
		endBuffer = 0;
		pointer = 0;
	}

	/**
	 * Clears the window only in buffered mode.
	 */
	public void reset() {
		if (useBuffer) {
			clearBuffer();
		}
	}

	/**
	 * Hook for copying block info values into the header; does nothing here.
	 */
	protected void updateBlockHeaderFromBlockInfo(BlockHeader blockHeader, BlockInfo blockInfo) {}

	public Block readPrevBlock(FileHandlerRequest request) {
		return null;
	}

	/**
	 * Returns the raw compressed bytes when asked to keep them; otherwise reads the block data,
	 * passes it through updateBytes, unzips it and deserializes it into a new persistable. Write
	 * info is set only when asked, and the read time comes from the header's last-modified time.
	 */
	protected FilePersistable readBlockData(FileHandlerRequest request, StoreFileInfo storeFileInfo, RandomAccessFile in,
			FileChannel channel, BlockInfo blockInfo, BlockHeader blockHeader, PersistableReadRequest readRequest)
			throws Exception {
		String fileName = storeFileInfo.getFileName();

		if (request.isKeepBytesPersistable()) {
			return createGZipBytesArrayPersistency(request, storeFileInfo, in, channel, blockInfo, blockHeader,
					readRequest);
		}

		Object o = getDataBytesToRead(in, channel, blockInfo, readRequest, request);
		ObjectInputStream inBytes = null;
		FilePersistable data = getFilePersistable(request);

		if (o instanceof byte[]) {
			byte[] bytes = (byte[]) o;

			bytes = updateBytes(bytes, readRequest);

			try
			{
				inBytes = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)));

				data.read(inBytes, readRequest);

				if (request.isLoadWriteInfo()) {
					data.setFileName(fileName);
					data.setOrgBlockId(readRequest.getBlockId());
				}

				data.setReadTime(readRequest.getReadTime());
			} finally {
				if (inBytes != null) {
					try
					{
						inBytes.close();
					} catch (IOException e) {}
				}
			}
		}

		return data;
	}

	/**
	 * Hook applied to the raw data bytes before they are unzipped; returns them unchanged here.
	 */
	protected byte[] updateBytes(byte[] bytes, PersistableReadRequest readRequest) {
		return bytes;
	}

	/**
	 * Unzips the whole block into memory first, then deserializes it. A multi header with a block
	 * filter reads the multi persistable without its children, then reads each child whose header
	 * is accepted and skips the others.
	 */
	protected FilePersistable readDefaltedBlockData(FileHandlerRequest request, StoreFileInfo storeFileInfo,
			RandomAccessFile in, FileChannel channel, BlockInfo blockInfo, BlockHeader blockHeader,
			PersistableReadRequest readRequest) throws Exception {
		String fileName = storeFileInfo.getFileName();

		if (request.isKeepBytesPersistable()) {
			return createGZipBytesArrayPersistency(request, storeFileInfo, in, channel, blockInfo, blockHeader,
					readRequest);
		}

		Object o = getDataBytesToRead(in, channel, blockInfo, readRequest, request);
		ObjectInputStream inBytes = null;
		FilePersistable data = getFilePersistable(request);

		if (o instanceof byte[]) {
			byte[] bytes = (byte[]) o;
			// Inflates in 1024-byte chunks.
			byte[] b = new byte[1024];
			ByteArrayInputStream gzipBytesIn = new ByteArrayInputStream(bytes);
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			GZIPInputStream gzipIn = null;

			try
			{
				gzipIn = new GZIPInputStream(gzipBytesIn);

				int c;

				while ((c = gzipIn.read(b)) != -1) {
					bytesOut.write(b, 0, c);
				}
			} finally {
				if (gzipIn != null) {
					try
					{
						gzipIn.close();
					} catch (IOException e) {}
				}
			}

			bytes = bytesOut.toByteArray();

			try
			{
				ByteArrayInputStream bytesIn = new ByteArrayInputStream(bytes);

				inBytes = new ObjectInputStream(bytesIn);

				// if multi-header, read only accepted headers and data
				BlockFilter blockFilter = request.getBlockFilter();
				MultiPersistable multiData = null;

				if (data instanceof MultiPersistable) {
					multiData = (MultiPersistable) data;
				}

				if ((blockHeader instanceof MultiBlockHeader) && (multiData != null) && (blockFilter != null)) {
					boolean readChildPersistables = readRequest.isReadChildPersistables();

					// child persistables are read below, one per accepted header
					readRequest.setReadChildPersistables(false);

					System.out.println("before multi read: position = " + (bytes.length - bytesIn.available()));
					multiData.read(inBytes, readRequest);
					System.out.println("after multi read: position = " + (bytes.length - bytesIn.available()));

					MultiBlockHeader multiBlockHeader = (MultiBlockHeader) blockHeader;
					List<BlockHeader> headers = multiBlockHeader.getHeaders();

					// child data is assumed to be stored in the order of the headers
					if ((headers != null) && (headers.size() > 0)) {
						for (int i = 0; i < headers.size(); ++i) {
							System.out.println("position = " + (bytes.length - bytesIn.available()));

							BlockHeader header = headers.get(i);

							if (blockFilter.isPersistableAccepted(header)) {
								FilePersistable persistable = multiData.getPersistable();

								persistable.read(inBytes, readRequest);
								multiData.addData(persistable);
							} else {
								// Skipping the rejected child's data keeps the stream aligned with
								// the next header.
								header.skipBlockData(inBytes, request);
							}
						}

						multiData.postRead();
					}

					// Restores the caller's setting so later reads with the same request are
					// unaffected.
					readRequest.setReadChildPersistables(readChildPersistables);
				} else {
					data.read(inBytes, readRequest);
				}

				if (request.isLoadWriteInfo()) {
					data.setFileName(fileName);
					data.setOrgBlockId(readRequest.getBlockId());
				}

				data.setReadTime(readRequest.getReadTime());
			} finally {
				if (inBytes != null) {
					try
					{
						inBytes.close();
					} catch (IOException e) {}
				}
			}
		}

		return data;
	}

	/**
	 * Keeps the compressed data bytes together with the header without deserializing them.
	 */
	protected GZipBytesArrayPersistency createGZipBytesArrayPersistency(FileHandlerRequest request,
			StoreFileInfo storeFileInfo, RandomAccessFile in, FileChannel channel, BlockInfo blockInfo,
			BlockHeader blockHeader, PersistableReadRequest readRequest) throws Exception {
		Object o = getDataBytesToRead(in, channel, blockInfo, readRequest, request);

		if (o instanceof byte[]) {
			byte[] bytes = (byte[]) o;

			GZipBytesArrayPersistency data = new GZipBytesArrayPersistency(bytes, blockHeader);

			data.updateFromBlockInfo(blockInfo);
			storeFileInfo.updateGZipBytesArrayPersistency(data);

			return data;
		}

		return null;
	}

	/**
	 * Reads exactly the data length from the block info at the current position, through the
	 * window or the channel.
	 */
	protected Object getDataBytesToRead(RandomAccessFile in, FileChannel channel, BlockInfo blockInfo,
			PersistableReadRequest readRequest,
			FileHandlerRequest fileHandlerRequest) throws Exception {
		int dataLength = blockInfo.getDataLength();

		if (print && printLog.isDebugEnabled()) {
			printLog.debug(getObjectId() + " - " + getClass().getName() + ".getDataBytesToRead - data length = "
					+ dataLength);
		}

		ByteBuffer buffer = ByteBuffer.allocate(dataLength);

		if (useBuffer) {
			readToBuffer(fileHandlerRequest, in, buffer, dataLength);
		} else {
			channel.read(buffer);
		}

		byte[] bytes = buffer.array();

		return bytes;
	}

	/**
	 * A factory given by the request overrides the handler's own.
	 */
	protected FilePersistable getFilePersistable(FileHandlerRequest request) {
		FilePersistencyFactory persistentDataFileFactory = request.getPersistentDataFileFactory();

		if (persistentDataFileFactory == null) {
			persistentDataFileFactory = factory;
		}

		return persistentDataFileFactory.getMultiPersistable();
	}

	/**
	 * checkVersion compares the current main file's version with this one.
	 */
	public byte getCurrentBlockInfoVersion() {
		return 1;
	}

	public int getCurrentBlockInfoLength() {
		return BlockInfo.BLOCK_INFO_CURRENT_LENGTH;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public FilePersistencyFactory getFactory() {
		return factory;
	}

	public void setFactory(FilePersistencyFactory factory) {
		this.factory = factory;
	}

	public StoreFileInfo getCurrentWriteMainFileInfo() {
		return currentWriteMainFileInfo;
	}

	public void setCurrentWriteMainFileInfo(StoreFileInfo currentWriteMainFileInfo) {
		this.currentWriteMainFileInfo = currentWriteMainFileInfo;
	}

	public String getCurrentWriteMainFile() {
		return currentWriteMainFile;
	}

	/**
	 * Switches to rewrite mode: loads the last temp commit, drops the main write target and its
	 * position, and takes the temp commit's files info as the index, or a new empty one when there
	 * is none.
	 */
	public void setForRewrite(boolean useOnlineDataSourceForRewrite) {
		setRewrite(true);
		setUseOnlineDataSourceForRewrite(useOnlineDataSourceForRewrite);
		initLastTempDataCommit();
		currentWriteMainFileInfo = null;
		currentWriteMainFile = null;
		currentWriteMainFileEndPosition = 0;

		boolean filesInfoSet = false;

		if (lastTempCommit != null) {
			ZalmerioFilesInfo lastTempCommitFilesInfo = (ZalmerioFilesInfo) lastTempCommit.getDataInfo();

			if (lastTempCommitFilesInfo != null) {
				filesInfo = lastTempCommitFilesInfo;
				updateCurrentMainFile();

				filesInfoSet = true;
			}
		}

		if (!filesInfoSet) {
			filesInfo = factory.getFilesInfo();
		}
	}

	/**
	 * Load failures are logged and leave lastTempCommit as it was.
	 */
	protected void initLastTempDataCommit() {
		DataManager.DataCommitsRequest dataCommitsRequest = new DataManager.DataCommitsRequest();

		dataCommitsRequest.setAllowExtraDataLazyLoading(true);
		dataCommitsRequest.setLoadFromTemp(true);

		try
		{
			DataCommits tempCommits = dataMgr.loadDataCommits(dataCommitsRequest);

			if (tempCommits != null) {
				lastTempCommit = tempCommits.getLastDataCommit();
			}
		} catch (Exception e) {
			log.error("Failed to init last temp data commit from " + directory,
					e);

			if (print && printLog.isDebugEnabled()) {
				printLog.error(getObjectId() + " - Failed to init last temp data commit from " + directory, e);
			}
		}
	}

	public DataCommit.DataCommitSaveResponse commit() {
		return commit(null);
	}

	/**
	 * Builds a new commit from the written data and filesInfo and saves it. On success it becomes
	 * lastCommit and the older commits are deleted; a handler in error saves nothing and returns a
	 * failed response.
	 */
	public DataCommit.DataCommitSaveResponse commit(DataCommit.DataCommitRequest commitRequest) {
		if (isError()) {
			DataCommit.DataCommitSaveResponse response = new DataCommit.DataCommitSaveResponse();

			response.addErrorMessage("Failed to commit");

			return response;
		}

		// Requested removal of earlier commits clears the list before the new commit is added to
		// it.
		if ((commitRequest != null) && commitRequest.isRemovePreviousCommits() && (dataCommits != null)) {
			dataCommits.clearCommits();
		}

		DataCommit dataCommit = createDataCommit(commitRequest);

		if ((commitRequest != null) && commitRequest.isEmpty()) {
			dataCommit.setEmpty(true);
		}

		DataCommit.DataCommitSaveResponse response = dataMgr.saveDataCommit(dataCommit);

		if (response.isOk()) {
			lastCommit = dataCommit;

			// delete previous commits

			if (dataCommits != null) {
				dataCommits.deleteCommits(dataMgr);
			}

			// Uses the backup list held in memory, else loads one; a null result, from a failed
			// load or the time checks, skips the backup.
			if (saveBackupCommits) {
				DataCommits backupCommits = dataCommits.getBackupCommits();

				if (backupCommits == null) {
					backupCommits = loadBackupCommits();
				}

				if ((backupCommits != null) && (backupCommits != null) && backupCommits.shouldAddNewCommit()) {
					DataCommit backupCommit = dataCommit.copyDataCommit();

					// The copy is saved as a backup only after its extra data is saved; older
					// backups are deleted only after it saved well.
					if (saveBackupCommitExtraData(backupCommit)) {
						backupCommit.setBackup(true);

						backupCommits.addDataCommit(backupCommit);

						DataCommit.DataCommitSaveResponse backupCommitResponse = dataMgr.saveDataCommit(backupCommit);

						if (backupCommitResponse.isOk()) {
							backupCommits.deleteCommits(dataMgr);
						}
					}
				}
			}
		} else {
			String responseErrorMessage = response.getErrorMessage();
			String objectType = getObjectType();
			String errorMessage = "Failed to save data commit";

			if ((objectType != null) && (objectId != null)) {
				errorMessage += (" for " + objectType + " " + objectId);

				if ((responseErrorMessage != null) && (responseErrorMessage.length() > 0)) {
					errorMessage += (" - " + responseErrorMessage);
				}
			}

			log.error(errorMessage, new Exception());

			if (print && printLog.isDebugEnabled()) {
				printLog.error(getObjectId() + " - " + errorMessage, new Exception());
			}
		}

		return response;
	}

	/**
	 * Hook for saving a backup commit's extra data; returns true here.
	 */
	protected boolean saveBackupCommitExtraData(DataCommit backupCommit) { // persist extra data
		return true;
	}

	/**
	 * Returns null when both maintenance and reconstruction modes are set, when the newest backup
	 * file is too recent, or when loading fails; an empty list when there is no backup directory
	 * or file.
	 */
	protected DataCommits loadBackupCommits() {
		DataCommits dataCommits = null;

		if (isMaintenanceMode() && isReconstructionMode()) {
			return dataCommits;
		}

		File backupDirectory = new File(directory, "backup");

		if (!backupDirectory.exists()) {
			dataCommits = new DataCommits();
		} else {
			File[] backupCommitFiles = dataMgr.getCommitFiles(backupDirectory);

			if ((backupCommitFiles == null) || (backupCommitFiles.length == 0)) {
				dataCommits = new DataCommits();
			} else {
				File lastCommitFile = backupCommitFiles[backupCommitFiles.length - 1];
				long fileLastModified = lastCommitFile.lastModified();
				// Hours are cut from epoch milliseconds. Example: a backup written at 10:15 and a
				// check at 10:50 fall in the same hour and return null; at 11:05 the time
				// difference check below still applies.
				long lastBackupCommitHour = fileLastModified - (fileLastModified % DateUtil.HOUR);
				long curr = System.currentTimeMillis();
				long currHour = curr - (curr % DateUtil.HOUR);

				// at most one backup load per hour
				if (lastBackupCommitHour == currHour) {
					return null;
				}

				// The local named maxDailyFileSize holds the minimum time since the last backup,
				// one day by default; a negative value turns the check off.
				long maxDailyFileSize = Configuration.getInstance().getPropertiesManager()
						.getPropertyAsLong("data.store.backups.load.minTimeDiff", DateUtil.DAY);

				if (maxDailyFileSize >= 0) {
					long diff = curr - fileLastModified;

					if (diff < maxDailyFileSize) {
						return null;
					}
				}

				DataManager.DataCommitsRequest dataCommitsRequest = new DataManager.DataCommitsRequest();

				dataCommitsRequest.setLoadFromBackup(true);

				try
				{
					dataCommits = dataMgr.loadDataCommits(dataCommitsRequest);
				} catch (Exception e) {
					log.error("Failed to load backup commits of " + getObjectId(), e);

					if (print && printLog.isDebugEnabled()) {
						printLog.error(getObjectId() + " - Failed to load backup commits of " + getObjectId(), e);
					}

					return null;
				}
			}
		}

		return dataCommits;
	}

	/**
	 * Builds the next commit from the written data info and the last commit, then attaches the
	 * prepared filesInfo and adds the commit to the list. Rewrite mode, outside reconstruction and
	 * without the online source, bases it on the initial last commit.
	 */
	protected DataCommit createDataCommit(DataCommit.DataCommitRequest commitRequest) {
		boolean isDuringReconstruction = (commitRequest != null) && commitRequest.isDuringReconstruction();

		if (isRewrite() && !isDuringReconstruction && !isUseOnlineDataSourceForRewrite() && (initialLastCommit != null)) {
			lastCommit = initialLastCommit;
		}

		DataCommit dataCommit = (lastPersistableDataInfo != null)
				? lastPersistableDataInfo.createDataCommit(isRewrite() && !isDuringReconstruction
						&& !isUseOnlineDataSourceForRewrite() ? lastCommit : null)
				: (((lastCommit != null) ? lastCommit.copyDataCommit() : null));

		// With no written data and no last commit, an empty commit is created.
		if (dataCommit == null) {
			if (lastCommit != null) {
				dataCommit = lastCommit.copyDataCommit();
			} else {
				dataCommit = new DataCommit();
			}
		} else if (useExternalDataCommit && (lastCommit != null)) {
			dataCommit.updateFromDataCommit(lastCommit);
		} else if ((lastPersistableDataInfo != null) && !isDuringReconstruction
				&& (!isRewrite() || isUseOnlineDataSourceForRewrite())) {
			dataCommit.mergeWithDataCommit(lastCommit, false);
		}

		dataCommit.setNew();
		dataCommit.setTime(System.currentTimeMillis());

		// Commits made during reconstruction are marked temp.
		if (isDuringReconstruction) {
			dataCommit.setTemp(true);
		}

		prepareFilesInfoToCommit();

		// always update
		filesInfo.update();

		dataCommit.setDataInfo(filesInfo);

		if (dataCommits != null) {
			dataCommits.addDataCommit(dataCommit);
		}

		return dataCommit;
	}

	/**
	 * Removes unused files from the index, refreshes the sequence ids of the listed files and of
	 * every temp file, then keeps only the last temp file.
	 */
	protected void prepareFilesInfoToCommit() {
		if ((unusedFileNames != null) && (unusedFileNames.size() > 0)) {
			StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();

			if (storeFilesInfo != null) {
				for (int i = 0; i < unusedFileNames.size(); ++i) {
					String fileNameToRemove = unusedFileNames.get(i);

					storeFilesInfo.remove(fileNameToRemove);
				}
			}
		}

		if ((filesNamesToUpdateSeqId != null) && (filesNamesToUpdateSeqId.size() > 0)) {
			StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();

			if (storeFilesInfo != null) {
				for (int i = 0; i < filesNamesToUpdateSeqId.size(); ++i) {
					String filesNameToUpdateSeqId = filesNamesToUpdateSeqId.get(i);

					storeFilesInfo.updateSequenceId(filesNameToUpdateSeqId);
				}

				// make sure that all temp files get the the correct sequence id
				StoreFileInfo[] tempFileInfos = storeFilesInfo.getAllTempFileInfos();

				if (tempFileInfos != null) {
					for (int i = 0; i < tempFileInfos.length; ++i) {
						storeFilesInfo.updateSequenceId(tempFileInfos[i].getFileName());
					}
				}
			}
		}

		StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();

		// keep only the last temp file
		if (storeFilesInfo != null) {
			StoreFileInfo[] tempFileInfos = storeFilesInfo.getAllTempFileInfos();

			// Example: three temp files lose the first two from the index.
			if (tempFileInfos.length > 1) {
				for (int i = 0; i < tempFileInfos.length - 1; ++i) {
					storeFilesInfo.remove(tempFileInfos[i].getFileName());
				}
			}
		}
	}

	public StoreFileInfo getLastStoreFileInfo() {
		if (filesInfo == null) {
			return null;
		}

		StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();

		if (storeFilesInfo != null) {
			StoreFileInfo[] storeFileInfos = storeFilesInfo.getAllStoreFileInfos();

			if ((storeFileInfos != null) && (storeFileInfos.length > 0)) {
				return storeFileInfos[storeFileInfos.length - 1];
			}
		}

		return null;
	}

	protected void goToPosition(long position) // in case there is a buffer, just set the pointer
	{
		if (useBuffer) {
			pointer = position;
		}
	}

	protected void addUnusedFileName(String fileNameToRemove) {
		addUnusedFileName(fileNameToRemove, null);
	}

	/**
	 * The request is not used; the list is created on first use and accepts duplicates.
	 */
	protected void addUnusedFileName(String fileNameToRemove, FileHandlerRequest request) {
		if (unusedFileNames == null) {
			unusedFileNames = new ArrayList<String>();
		}

		unusedFileNames.add(fileNameToRemove);
	}

	protected void addFileNamesToUpdateSeqId(String fileNameToUpdateSeqId) {
		if (filesNamesToUpdateSeqId == null) {
			filesNamesToUpdateSeqId = new ArrayList<String>();
		}

		filesNamesToUpdateSeqId.add(fileNameToUpdateSeqId);
	}

	/**
	 * Sums the lazy data sizes of every indexed file; 0 without an index.
	 */
	public long getDataSize() {
		long dataSize = 0;

		if (filesInfo == null) {
			return 0;
		}

		StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();

		if (storeFilesInfo != null) {
			StoreFileInfo[] storeFileInfos = storeFilesInfo.getAllStoreFileInfos();

			if ((storeFileInfos != null) && (storeFileInfos.length > 0)) {
				for (int i = 0; i < storeFileInfos.length; ++i) {
					long storeFileInfoDataSize = storeFileInfos[i].getLazyDataSize();

					dataSize += storeFileInfoDataSize;
				}
			}
		}

		return dataSize;
	}

	/**
	 * Does nothing here; updateCurrentMainFile ignores its result.
	 */
	public boolean reconstructFbis(ZalmerioFileDataRequest dataRequest) {
		return false;
	}

	/**
	 * Builds a read request for one file; headerOnly turns data reading off.
	 */
	protected FileHandlerRequest createFileHandlerRequest(StoreFileInfo storeFileInfo, long startPosition,
			long endPosition, long uidBase, int numberOfBlocksToRead, boolean headerOnly, BlockFilter blockFilter,
			boolean keepOpen, int dataViewMode) {
		FileHandlerRequest fileHandlerRequest = new FileHandlerRequest();

		fileHandlerRequest.setDirectory(directory);
		fileHandlerRequest.setStoreFileInfo(storeFileInfo);
		fileHandlerRequest.setFileName(storeFileInfo.getFileName());
		fileHandlerRequest.setReadPosition(startPosition);
		fileHandlerRequest.setReadEndPosition(endPosition);
		fileHandlerRequest.setUidBase(uidBase);
		fileHandlerRequest.setNumberOfBlocksToRead(numberOfBlocksToRead);

		if (headerOnly) {
			fileHandlerRequest.setReadData(false);
		}

		fileHandlerRequest.setBlockFilter(blockFilter);
		fileHandlerRequest.setKeepOpen(keepOpen);
		fileHandlerRequest.setDataViewMode(dataViewMode);

		return fileHandlerRequest;
	}

	/**
	 * Describes the byte window for error messages.
	 */
	protected String getBytesBufferInformation() {
		StringBuilder sb = new StringBuilder();
		int bytesBufferSize = (bytesBuffer != null) ? bytesBuffer.length : -1;

		sb.append("bytes buffer size = ").append(bytesBufferSize);
		sb.append(", buffer start = ").append(startBuffer);
		sb.append(", end buffer = ").append(endBuffer);
		sb.append(", file length = ").append(inLength);
		sb.append(", pointer = ").append(pointer);

		return sb.toString();
	}

	/**
	 * Runs updateIfNecessary before handing out the index.
	 */
	public ZalmerioFilesInfo getFilesInfo() {
		updateIfNecessary();

		return filesInfo;
	}

	public void setFilesInfo(ZalmerioFilesInfo filesInfo) {
		this.filesInfo = filesInfo;
	}

	public DataCommits getDataCommits() {
		return dataCommits;
	}

	public void setDataCommits(DataCommits dataCommits) {
		this.dataCommits = dataCommits;
	}

	public DataCommit getLastCommit() {
		return lastCommit;
	}

	public void setLastCommit(DataCommit lastCommit) {
		this.lastCommit = lastCommit;
	}

	public DataCommit getInitialLastCommit() {
		return initialLastCommit;
	}

	public void setInitialLastCommit(DataCommit initialLastCommit) {
		this.initialLastCommit = initialLastCommit;
	}

	public DataCommit getLastTempCommit() {
		return lastTempCommit;
	}

	public void setLastTempCommit(DataCommit lastTempCommit) {
		this.lastTempCommit = lastTempCommit;
	}

	public FileHandlerRequest getRequest() {
		return request;
	}

	public void setRequest(FileHandlerRequest request) {
		this.request = request;
	}

	public PersistentDataInfo getLastPersistableDataInfo() {
		return lastPersistableDataInfo;
	}

	/**
	 * Also copies the info's last read time into lastReadTime when the info is not null.
	 */
	public void setLastPersistableDataInfo(PersistentDataInfo lastPersistableDataInfo) {
		this.lastPersistableDataInfo = lastPersistableDataInfo;

		if (lastPersistableDataInfo != null) {
			lastReadTime = lastPersistableDataInfo.getLastReadTime();
		}
	}

	public boolean isHasNewData() {
		return hasNewData;
	}

	public void setHasNewData(boolean hasNewData) {
		this.hasNewData = hasNewData;
	}

	public DataManager getDataMgr() {
		return dataMgr;
	}

	public void setDataMgr(DataManager dataMgr) {
		this.dataMgr = dataMgr;
	}

	public String getInitErrorMessage() {
		return initErrorMessage;
	}

	public void setInitErrorMessage(String initErrorMessage) {
		this.initErrorMessage = initErrorMessage;
	}

	public boolean isRewrite() {
		return isRewrite;
	}

	public void setRewrite(boolean isRewrite) {
		this.isRewrite = isRewrite;
	}

	public boolean isUseOnlineDataSourceForRewrite() {
		return useOnlineDataSourceForRewrite;
	}

	public void setUseOnlineDataSourceForRewrite(boolean useOnlineDataSourceForRewrite) {
		this.useOnlineDataSourceForRewrite = useOnlineDataSourceForRewrite;
	}

	public boolean isMaintenanceMode() {
		return isMaintenanceMode;
	}

	public void setMaintenanceMode(boolean isMaintenanceMode) {
		this.isMaintenanceMode = isMaintenanceMode;
	}

	public boolean isReconstructionMode() {
		return isReconstructionMode;
	}

	public void setReconstructionMode(boolean isReconstructionMode) {
		this.isReconstructionMode = isReconstructionMode;
	}

	public boolean isError() {
		return isError;
	}

	public void setError(boolean isError) {
		this.isError = isError;
	}

	public boolean isUseBuffer() {
		return useBuffer;
	}

	public void setUseBuffer(boolean useBuffer) {
		this.useBuffer = useBuffer;
	}

	public boolean isValidateFiles() {
		return validateFiles;
	}

	public void setValidateFiles(boolean validateFiles) {
		this.validateFiles = validateFiles;
	}

	public boolean isAllowWrite() {
		return allowWrite;
	}

	public void setAllowWrite(boolean allowWrite) {
		this.allowWrite = allowWrite;
	}

	public DataEncryptionInfo getDataEncryptionInfo() {
		return dataEncryptionInfo;
	}

	public void setDataEncryptionInfo(DataEncryptionInfo dataEncryptionInfo) {
		this.dataEncryptionInfo = dataEncryptionInfo;
	}

	public boolean isPrint() {
		return print;
	}

	public void setPrint(boolean print) {
		this.print = print;
	}

	/**
	 * True when the property is "*" or contains the id anywhere. Example: property "a1,b2" matches
	 * "b2" and also "b"; an empty property or id matches nothing.
	 */
	public static boolean doPrintLog(String lbmId) {
		String logs = Configuration.getInstance().getPropertiesManager().getProperty("datastore.print.logs", null);
		boolean doPrint = false;

		if (StringUtil.isNotEmpty(logs) && StringUtil.isNotEmpty(lbmId)
				&& (logs.equals("*") || (logs.indexOf(lbmId) >= 0))) {
			doPrint = true;
		}

		return doPrint;
	}

}
