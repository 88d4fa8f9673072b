package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.lucene.codecs.Codec;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CheckIndex;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockFactory;
import org.apache.lucene.store.NativeFSLockFactory;
import org.apache.lucene.store.NoLockFactory;
import org.apache.lucene.util.Bits;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.SearcherWrapper;
import zalmerio.eye.data.index.adapters.IndexInformation;
import zalmerio.eye.data.index.adapters.IndexInformationQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.MultiSegmentIndexSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.segment.IndexSegmentInfo;
import zalmerio.eye.data.index.adapters.defaultadapter.segment.IndexSegmentsInfo;
import zalmerio.eye.data.log.db.OnlineDBDataReference;
import zalmerio.eye.data.log.files.MultiFilesDataReference;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.log.winevent.WinEventDataReference;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.ZalmeRioIndexingJobBuilder;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.media.listeners.ListenerAccountLogInfo;
import zalmerio.eye.media.listeners.ListenerLogInfo;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.util.FileUtil;

/**
 * Static helpers of the default index adapter: where the index of a log (and of each of its
 * segments) lives, the marker and property files kept beside it, opening Lucene directories and
 * readers, index information, and queuing indexing jobs.
 *
 * Layout of the index directory of a log:
 * indexMaxRef (last indexed reference), logInfo (data sizes), indexStatic (static logs),
 * indexComplete / created / indexing (marker files), one sub directory per segment, and a
 * sibling "&lt;dir&gt;.del" file when the index is marked for deletion.
 */
public class DefaultIndexingHelper {

	protected static Logger log = Logger.getLogger(DefaultIndexingHelper.class);

	/** Token written before each column value of a record. */
	public static final String XPLG_COL_START = "zalmeriocolstart";

	/** Token written before the seconds difference of a record from the previous record. */
	public static final String XPLG_RECORD_TIME_DIFF = "zalmeriorectimediff";

	/**
	 * Characters that enclose an input block (a value that must stay one token, such as an IP
	 * address). Private use characters never occur in log text and are not whitespace, so the
	 * tokenizer keeps them inside the token.
	 */
	public static final char XPLG_COL_INPUT_BLOCK_START_CHAR = '\uE000';

	public static final char XPLG_COL_INPUT_BLOCK_END_CHAR = '\uE001';

	public static final String XPLG_COL_INPUT_BLOCK_START = String.valueOf(XPLG_COL_INPUT_BLOCK_START_CHAR);

	public static final String XPLG_COL_INPUT_BLOCK_END = String.valueOf(XPLG_COL_INPUT_BLOCK_END_CHAR);

	public static final String INDEX_MAX_REF_FILE_NAME = "indexMaxRef";
	public static final String LOG_INFO_FILE_NAME = "logInfo";
	public static final String INDEX_STATIC_FILE_NAME = "indexStatic";
	public static final String INDEX_COMPLETE_FILE_NAME = "indexComplete";
	public static final String INDEX_CREATED_FILE_NAME = "created";
	public static final String INDEX_IN_PROCESS_FILE_NAME = "indexing";
	public static final String INDEX_DELETION_SUFFIX = ".del";

	/** Lucene locks are off unless disableLuceneLocks is set to false. */
	public static boolean disableLocks = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("disableLuceneLocks", true);

	protected static final int NUMBER_OF_COMMITS_TO_KEEP = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.numberOfCommitsToKeep", 1);

	protected static final long MAX_COMMIT_AGE_TO_KEEP = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("index.adapters.defaultadapter.maxCommitAgeToKeep", -1);

	/**
	 * How long an index or segment marked for deletion is kept when older commits are kept, so that
	 * readers still open on them can finish. Without a setting, the commit age limit is used, or
	 * ten minutes.
	 */
	protected static final long DELAYED_INDEX_DELETION_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("index.adapters.defaultadapter.delayedIndexDeletionInterval",
			MAX_COMMIT_AGE_TO_KEEP > 0 ? MAX_COMMIT_AGE_TO_KEEP : 10 * 60 * 1000L);

	/** An in-process file not touched for this long belongs to an indexing run that stopped. */
	protected static final long IN_PROCESS_FILE_TIMEOUT = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("index.adapters.defaultadapter.inProcessFileTimeout", 60 * 60 * 1000L);

	protected static final boolean CHECK_LISTENERS_MISSING_INDEXING = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.listener.checkForMissingLogsIndexing", true);

	protected static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	/**
	 * The store reference range one segment indexer covers; a null end runs to the end of the
	 * data.
	 */
	public static class SegmentIndexerInfo {

		protected DataReference startRef;

		protected DataReference endRef;

		protected JobStatus jobStatus;

		public SegmentIndexerInfo(DataReference startRef, DataReference endRef) {
			this.startRef = startRef;
			this.endRef = endRef;
		}

		public DataReference getStartRef() {
			return startRef;
		}

		public void setStartRef(DataReference startRef) {
			this.startRef = startRef;
		}

		public DataReference getEndRef() {
			return endRef;
		}

		public void setEndRef(DataReference endRef) {
			this.endRef = endRef;
		}

		public JobStatus getJobStatus() {
			return jobStatus;
		}

		public void setJobStatus(JobStatus jobStatus) {
			this.jobStatus = jobStatus;
		}

		public String toString() {
			return "SegmentIndexerInfo[start=" + (startRef != null ? startRef.getKey() : "start of data")
					+ ", end=" + (endRef != null ? endRef.getKey() : "end of data") + "]";
		}
	}

	// ---------------------------------------------------------------- directories

	/**
	 * The configured index path resolved for use: trimmed, with a relative path taken under the
	 * product root.
	 */
	public static String updateIndexPath(String path) {
		if (path == null) {
			return null;
		}
		path = path.trim();
		if (path.length() == 0) {
			return path;
		}
		File f = new File(path);
		if (!f.isAbsolute()) {
			f = new File(Configuration.ZALMERIO_ROOT_PATH, path);
		}
		return f.getAbsolutePath();
	}

	/**
	 * The index directory of an object. With the data store, the store keeps it under the log's
	 * data directory; otherwise it is the sub directory named by the id under the index root that
	 * already holds it (or the best root, when creating).
	 */
	public static String getObjectIndexDirectory(boolean create, String id) {
		if (ZalmerioDataStoreManager.getInstance().isEnabled()) {
			return ZalmerioDataStoreManager.getInstance().getZalmerioLogIndexDirectory(id);
		}
		SearchEngineConfiguration config = SearchEngineManager.getInstance().getConfiguration();
		String root = config != null ? config.getIndexDirectory(create, id) : Configuration.ZALMERIO_INDEXING_PATH;
		root = updateIndexPath(root);
		return new File(root, id).getAbsolutePath();
	}

	public static String getObjectIndexDirectory(boolean create, String id, String segmentId) {
		String dir = getObjectIndexDirectory(create, id);
		if (segmentId == null || segmentId.length() == 0) {
			return dir;
		}
		return new File(dir, segmentId).getAbsolutePath();
	}

	public static String getIndexDirectory(String lbmId) {
		return getObjectIndexDirectory(false, lbmId);
	}

	/**
	 * A null, empty or "0" segment id names the index directory of the log itself (segment ids
	 * start at 1).
	 */
	public static String getIndexDirectory(String lbmId, String segmentId) {
		if (segmentId == null || segmentId.length() == 0 || segmentId.equals("0")) {
			return getIndexDirectory(lbmId);
		}
		return getObjectIndexDirectory(false, lbmId, segmentId);
	}

	public static String getIndexDirectory(IndexedObject o) {
		return getIndexDirectory(o.getId());
	}

	/**
	 * The segment directories of an index directory (sub directories named by a numeric segment
	 * id), in segment id order; null when the directory does not exist.
	 */
	public static File[] getIndexSegmentDirectories(File dir) {
		if (dir == null || !dir.isDirectory()) {
			return null;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			return null;
		}
		List<File> result = new ArrayList<File>();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory() && isSegmentId(files[i].getName())) {
				result.add(files[i]);
			}
		}
		File[] dirs = result.toArray(new File[result.size()]);
		Arrays.sort(dirs, new Comparator<File>() {
			public int compare(File f1, File f2) {
				long id1 = Long.parseLong(f1.getName());
				long id2 = Long.parseLong(f2.getName());
				return id1 < id2 ? -1 : (id1 == id2 ? 0 : 1);
			}
		});
		return dirs;
	}

	protected static boolean isSegmentId(String name) {
		if (name == null || name.length() == 0 || name.length() > 18) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			if (!Character.isDigit(name.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when a deletion marker "&lt;path&gt;.del" stands beside the index (or segment) directory.
	 */
	public static boolean isMarkedForDeletion(String path) {
		if (path == null || path.length() == 0) {
			return false;
		}
		if (path.endsWith("/") || path.endsWith("\\")) {
			path = path.substring(0, path.length() - 1);
		}
		return new File(path + INDEX_DELETION_SUFFIX).exists();
	}

	// ---------------------------------------------------------------- lucene

	public static LockFactory getLockFactory() {
		if (disableLocks) {
			return NoLockFactory.getNoLockFactory();
		}
		return new NativeFSLockFactory();
	}

	public static Directory open(File dir) throws IOException {
		return FSDirectory.open(dir);
	}

	public static Directory open(File dir, LockFactory lockFactory) throws IOException {
		return FSDirectory.open(dir, lockFactory);
	}

	public static IndexReader openIndexReader(String lbmId, Directory directory, boolean readOnly) throws Exception {
		return openIndexReader(lbmId, null, directory, readOnly);
	}

	/**
	 * Lucene readers never write, so readOnly changes nothing; failures are logged with the log
	 * and segment and thrown on.
	 */
	public static IndexReader openIndexReader(String lbmId, String segmentId, Directory directory, boolean readOnly) throws Exception {
		try {
			return DirectoryReader.open(directory);
		}
		catch (Exception e) {
			log.error("Failed to open index reader for log " + lbmId + (segmentId != null ? " segment " + segmentId : "") + " in " + directory, e);
			throw e;
		}
	}

	/**
	 * Number of live documents of the log's (segment's) index; 0 when there is no index or it
	 * cannot be read.
	 */
	public static int getNumDocs(String lbmId, String segmentId) {
		try {
			IndexReader reader = DefaultSearcherFactory.getIndexReader(lbmId, segmentId, true, true);
			if (reader == null) {
				return 0;
			}
			try {
				return reader.numDocs();
			}
			finally {
				reader.close();
			}
		}
		catch (Exception e) {
			log.error("Failed to count documents of log " + lbmId + (segmentId != null ? " segment " + segmentId : ""), e);
			return 0;
		}
	}

	/**
	 * Number of distinct terms of all fields in the index of the log, or -1 when there is no
	 * index.
	 */
	public static int countTerms(String lbmId) throws Exception {
		IndexReader reader = DefaultSearcherFactory.getIndexReader(lbmId, null, true, true);
		if (reader == null) {
			return -1;
		}
		try {
			Fields fields = MultiFields.getFields(reader);
			if (fields == null) {
				return 0;
			}
			long count = 0;
			Iterator<String> it = fields.iterator();
			while (it.hasNext()) {
				Terms terms = fields.terms(it.next());
				if (terms == null) {
					continue;
				}
				long size = terms.size();
				if (size >= 0) {
					count += size;
				}
				else {
					TermsEnum termsEnum = terms.iterator(null);
					while (termsEnum.next() != null) {
						count++;
					}
				}
			}
			return (int) Math.min(count, Integer.MAX_VALUE);
		}
		finally {
			reader.close();
		}
	}

	/**
	 * The data size an index covers: the sum of the stored "length" of its live documents.
	 */
	public static long getWinEventIndexDataSize(IndexReader indexReader) throws IOException {
		if (indexReader == null) {
			return 0;
		}
		Set<String> selector = new HashSet<String>();
		selector.add("length");
		Bits liveDocs = MultiFields.getLiveDocs(indexReader);
		long size = 0;
		int maxDoc = indexReader.maxDoc();
		for (int i = 0; i < maxDoc; i++) {
			if (liveDocs != null && !liveDocs.get(i)) {
				continue;
			}
			Document doc = indexReader.document(i, selector);
			String length = doc.get("length");
			if (length != null && length.length() > 0) {
				try {
					size += Long.parseLong(length);
				}
				catch (NumberFormatException e) {
					log.debug("Bad length " + length + " in document " + i);
				}
			}
		}
		return size;
	}

	public static void checkIndex(String lbmId, boolean fixIndex, boolean printInfo, JobStatus status) throws Exception {
		checkIndex(lbmId, null, fixIndex, printInfo, status);
	}

	/**
	 * Runs the Lucene index check on the index (or segment) of the log and, when asked and the
	 * index is not clean, writes a new segments file without the broken segments (their
	 * documents are lost).
	 */
	public static void checkIndex(String lbmId, String segmentId, boolean fixIndex, boolean printInfo, JobStatus status) throws Exception {
		String path = getIndexDirectory(lbmId, segmentId);
		File dir = new File(path);
		if (!dir.exists()) {
			return;
		}
		if (status != null) {
			status.setCurrentStatus("Checking index of log " + lbmId + (segmentId != null ? " segment " + segmentId : ""));
		}
		Directory directory = open(dir, getLockFactory());
		try {
			CheckIndex checker = new CheckIndex(directory);
			if (printInfo) {
				checker.setInfoStream(System.out);
			}
			CheckIndex.Status result = checker.checkIndex();
			if (result.clean) {
				log.info("Index of log " + lbmId + " in " + path + " is clean");
				if (status != null) {
					status.setCurrentStatus("Index of log " + lbmId + " is clean");
				}
				return;
			}
			log.warn("Index of log " + lbmId + " in " + path + " has " + result.numBadSegments + " bad segments, "
					+ result.totLoseDocCount + " documents would be lost by a fix");
			if (fixIndex) {
				if (status != null) {
					status.setCurrentStatus("Fixing index of log " + lbmId);
				}
				checker.fixIndex(result, Codec.getDefault());
				log.warn("Index of log " + lbmId + " in " + path + " was fixed, " + result.totLoseDocCount + " documents removed");
				if (status != null) {
					status.setCurrentStatus("Index of log " + lbmId + " was fixed");
				}
			}
		}
		finally {
			directory.close();
		}
	}

	// ---------------------------------------------------------------- properties

	/**
	 * The properties stored in a file of the directory; null when the file is missing or
	 * unreadable.
	 */
	public static Properties getIndexPropertiesFromFile(String directory, String fileName) {
		File file = new File(directory, fileName);
		if (!file.exists()) {
			return null;
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			Properties prop = new Properties();
			prop.load(in);
			return prop;
		}
		catch (Exception e) {
			log.error("Failed to read index properties file " + file, e);
			return null;
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (Exception e) {
				}
			}
		}
	}

	/** The last indexed reference properties of the log's index. */
	public static Properties getIndexProperties(String lbmId) {
		return getIndexPropertiesFromFile(getIndexDirectory(lbmId), INDEX_MAX_REF_FILE_NAME);
	}

	public static Properties getIndexProperties(String lbmId, String segmentId) {
		return getIndexPropertiesFromFile(getIndexDirectory(lbmId, segmentId), INDEX_MAX_REF_FILE_NAME);
	}

	public static Properties getIndexProprtiesForStatic(String lbmId) {
		return getIndexPropertiesFromFile(getIndexDirectory(lbmId), INDEX_STATIC_FILE_NAME);
	}

	/** A static log keeps the list of indexed files in its index directory. */
	public static boolean isStatic(String lbmId) {
		return new File(getIndexDirectory(lbmId), INDEX_STATIC_FILE_NAME).exists();
	}

	/** The files the log reads now, or null when its data source cannot be built. */
	public static File[] getFilesList(String lbmId) {
		LinearBrowsingManager lbm = null;
		try {
			lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId);
			if (lbm == null || lbm.getLinearDataBuilder() == null) {
				return null;
			}
			LinearDataSource lds = lbm.getLinearDataBuilder().getLinearDataSource();
			return lds != null ? lds.getDataAsFiles() : null;
		}
		catch (Exception e) {
			log.error("Failed to get files list of log " + lbmId, e);
			return null;
		}
		finally {
			if (lbm != null) {
				lbm.dispose();
			}
		}
	}

	// ---------------------------------------------------------------- deletion

	/**
	 * True when a commits deletion policy other than "keep the last commit only" is configured,
	 * so readers may still use older commits and index removal is delayed.
	 */
	public static boolean isUsingNonStandardCommitsDeletionPolicy() {
		return NUMBER_OF_COMMITS_TO_KEEP != 1 || MAX_COMMIT_AGE_TO_KEEP > 0;
	}

	/** True when the deletion marked at the given time is due. */
	public static boolean canExecuteDelayedIndexDeletion(long markedTime) {
		return System.currentTimeMillis() - markedTime >= DELAYED_INDEX_DELETION_INTERVAL;
	}

	/**
	 * 0: the segment can be deleted now. 1: mark it and delete it once the delay has passed. 2:
	 * as 1, and the deletion is forced then (the commits are kept by age, so no reader can need
	 * them after the delay).
	 */
	public static int canDeleteIndexSegment(long segmentUpdateDate) {
		if (!isUsingNonStandardCommitsDeletionPolicy()) {
			return 0;
		}
		if (canExecuteDelayedIndexDeletion(segmentUpdateDate)) {
			return 0;
		}
		return MAX_COMMIT_AGE_TO_KEEP > 0 ? 2 : 1;
	}

	/**
	 * Marks for deletion the index segments of the object that hold data past the given
	 * reference (after a data store was restored to an earlier commit).
	 */
	public static void removeIndexSegmentsByReference(String objectId, DataReference lastDataRef) {
		if (!(lastDataRef instanceof StoreFileDataReference)) {
			return;
		}
		StoreFileDataReference lastStoreRef = (StoreFileDataReference) lastDataRef;
		IndexSegmentsInfo segmentsInfo = IndexSegmentsInfo.loadIndexSegmentsInfo(objectId);
		if (segmentsInfo == null) {
			return;
		}
		List segmentInfos = segmentsInfo.getAllSegmentInfosList();
		if (segmentInfos == null) {
			return;
		}
		for (int i = 0; i < segmentInfos.size(); i++) {
			IndexSegmentInfo segmentInfo = (IndexSegmentInfo) segmentInfos.get(i);
			if (segmentInfo.isMarkedForDeletion()) {
				continue;
			}
			String maxRefKey = segmentInfo.getSegmentMaxRefKey();
			StoreFileDataReference maxRef = maxRefKey != null ? StoreFileDataReference.createStoreFileDataReference(maxRefKey) : null;
			// a segment without a max reference is open-ended and may hold anything
			if (maxRef == null || maxRef.compareToDataRef(lastStoreRef) > 0) {
				markSegmentForDeletion(objectId, segmentInfo, true);
			}
		}
	}

	/**
	 * Marks for deletion segments whose reference range is already covered by earlier segments
	 * (the same data indexed twice).
	 */
	public static void removeDuplicatedIndex(LinearBrowsingManager lbm, IndexSegmentsInfo segmentsInfo, VersionFileNamesMapper fileNamesMapper) {
		if (lbm == null || segmentsInfo == null) {
			return;
		}
		List segmentInfos = segmentsInfo.getAllSegmentInfosList();
		if (segmentInfos == null || segmentInfos.size() < 2) {
			return;
		}
		List sorted = new ArrayList(segmentInfos);
		java.util.Collections.sort(sorted, IndexSegmentInfo.INDEX_SEGMENT_INFOS_COMPARATOR);
		StoreFileDataReference coveredMaxRef = null;
		for (int i = 0; i < sorted.size(); i++) {
			IndexSegmentInfo segmentInfo = (IndexSegmentInfo) sorted.get(i);
			if (segmentInfo.isMarkedForDeletion() || segmentInfo.isTemporary()) {
				continue;
			}
			String maxRefKey = segmentInfo.getSegmentMaxRefKey();
			if (maxRefKey == null || maxRefKey.length() == 0) {
				continue;
			}
			StoreFileDataReference maxRef = StoreFileDataReference.createStoreFileDataReference(maxRefKey);
			if (maxRef == null) {
				continue;
			}
			if (coveredMaxRef != null && maxRef.compareToDataRef(coveredMaxRef) <= 0) {
				log.warn("Segment " + segmentInfo.getSegmentId() + " of log " + lbm.getId() + " duplicates indexed data up to " + coveredMaxRef.getKey() + ", marking it for deletion");
				markSegmentForDeletion(lbm.getId(), segmentInfo, false);
				continue;
			}
			coveredMaxRef = maxRef;
		}
	}

	protected static void markSegmentForDeletion(String lbmId, IndexSegmentInfo segmentInfo, boolean force) {
		segmentInfo.setMarkedForDeletion();
		if (force) {
			segmentInfo.setForceDeletion(true);
		}
		segmentInfo.setSegmentUpdateDate(System.currentTimeMillis());
		try {
			IndexSegmentInfo.saveIndexSegmentInfo(segmentInfo, getIndexDirectory(lbmId, segmentInfo.getSegmentIdAsString()));
		}
		catch (Exception e) {
			log.error("Failed to mark segment " + segmentInfo.getSegmentId() + " of log " + lbmId + " for deletion", e);
		}
	}

	// ---------------------------------------------------------------- index information

	public static boolean isIndexed(IndexedObject o) {
		return isIndexed(o, true);
	}

	/**
	 * An index counts when its directory holds a completed index (or a segment with one) and is
	 * not marked for deletion; with validation, Lucene must also find an index there.
	 */
	public static boolean isIndexed(IndexedObject o, boolean forceSearchEngineValidation) {
		if (o == null || o.getId() == null) {
			return false;
		}
		return isIndexed(o.getId(), forceSearchEngineValidation);
	}

	protected static boolean isIndexed(String lbmId, boolean forceSearchEngineValidation) {
		String path = getIndexDirectory(lbmId);
		File dir = new File(path);
		if (!dir.exists() || isMarkedForDeletion(path)) {
			return false;
		}
		List<File> indexDirs = new ArrayList<File>();
		if (new File(dir, INDEX_COMPLETE_FILE_NAME).exists()) {
			indexDirs.add(dir);
		}
		File[] segmentDirs = getIndexSegmentDirectories(dir);
		if (segmentDirs != null) {
			for (int i = 0; i < segmentDirs.length; i++) {
				if (new File(segmentDirs[i], INDEX_COMPLETE_FILE_NAME).exists() && !isMarkedForDeletion(segmentDirs[i].getAbsolutePath())) {
					indexDirs.add(segmentDirs[i]);
				}
			}
		}
		if (indexDirs.isEmpty()) {
			return false;
		}
		if (!forceSearchEngineValidation) {
			return true;
		}
		for (File indexDir : indexDirs) {
			Directory directory = null;
			try {
				directory = open(indexDir, getLockFactory());
				if (DirectoryReader.indexExists(directory)) {
					return true;
				}
			}
			catch (Exception e) {
				log.error("Failed to validate index " + indexDir + " of log " + lbmId, e);
			}
			finally {
				if (directory != null) {
					try {
						directory.close();
					}
					catch (Exception e) {
					}
				}
			}
		}
		return false;
	}

	public static IndexInformation getIndexInformation(IndexedObject o) {
		return getIndexInformation(o.getId());
	}

	public static IndexInformation getIndexInformation(String lbmId) {
		return getIndexInformation(lbmId, false, new IndexInformationQuery());
	}

	public static IndexInformation getIndexInformation(String lbmId, boolean readInfoFromDocs) {
		return getIndexInformation(lbmId, readInfoFromDocs, new IndexInformationQuery());
	}

	public static IndexInformation getIndexInformation(String lbmId, IndexInformationQuery query) {
		return getIndexInformation(lbmId, false, query);
	}

	/**
	 * Index information of a log from its index directory; with readInfoFromDocs the data time
	 * range is read from the indexed documents instead of the stored properties. Null when the
	 * log id is null.
	 */
	public static IndexInformation getIndexInformation(String lbmId, boolean readInfoFromDocs, IndexInformationQuery query) {
		if (lbmId == null) {
			return null;
		}
		if (query == null) {
			query = new IndexInformationQuery();
		}
		IndexInformation info = new IndexInformation();
		String path = getIndexDirectory(lbmId);
		File dir = new File(path);

		info.setIndexed(isIndexed(lbmId, query.isForceSearchEngineValidation()));

		if (query.isIncludeMarkedForDeletion()) {
			info.setMarkedForDeletion(isMarkedForDeletion(path));
		}
		if (!dir.exists()) {
			return info;
		}

		if (query.isIncludeStatus()) {
			File inProcessFile = new File(dir, INDEX_IN_PROCESS_FILE_NAME);
			if (inProcessFile.exists()) {
				// the indexer touches this file while it runs; a stale one was left by a run that stopped
				boolean running = System.currentTimeMillis() - inProcessFile.lastModified() < IN_PROCESS_FILE_TIMEOUT;
				info.setInProgress(running);
				info.setInterrupted(!running);
			}
		}

		List<File> indexDirs = getIndexDataDirectories(dir);

		if (query.isIncludeLastIndexed()) {
			long lastIndexed = 0;
			for (File indexDir : indexDirs) {
				File f = new File(indexDir, INDEX_COMPLETE_FILE_NAME);
				if (f.exists() && f.lastModified() > lastIndexed) {
					lastIndexed = f.lastModified();
				}
			}
			info.setLastIndexed(lastIndexed);
		}
		if (query.isIncludeCreatedIndexed()) {
			File f = new File(dir, INDEX_CREATED_FILE_NAME);
			info.setCreatedIndexed(f.exists() ? f.lastModified() : 0);
		}
		if (query.isIncludeIndexSize()) {
			info.setIndexSize(FileUtil.getFileSize(dir));
		}

		long dsSize = 0;
		long indexDataSize = 0;
		long maxDate = -1;
		long minDate = -1;
		for (File indexDir : indexDirs) {
			Properties logInfo = getIndexPropertiesFromFile(indexDir.getAbsolutePath(), LOG_INFO_FILE_NAME);
			if (logInfo != null) {
				dsSize += parseLong(logInfo.getProperty("dsSize"), 0);
				indexDataSize += parseLong(logInfo.getProperty("indexDataSize"), 0);
			}
			Properties maxRef = getIndexPropertiesFromFile(indexDir.getAbsolutePath(), INDEX_MAX_REF_FILE_NAME);
			if (maxRef != null) {
				long date = parseLong(maxRef.getProperty("maxDate"), -1);
				if (date > maxDate) {
					maxDate = date;
				}
				long first = parseLong(maxRef.getProperty("firstDateSupportedDocument"), -1);
				if (first > 0 && (minDate == -1 || first < minDate)) {
					minDate = first;
				}
			}
		}
		if (query.isIncludeDsSize()) {
			info.setDsSize(dsSize);
		}
		info.setIndexDataSize(indexDataSize);

		if (readInfoFromDocs && (query.isIncludeDsStartTime() || query.isIncludeDsEndTime())) {
			long[] range = getDocsTimeRange(lbmId);
			if (range != null) {
				minDate = range[0];
				maxDate = range[1];
			}
		}
		if (query.isIncludeDsStartTime()) {
			info.setDsStartTime(minDate);
		}
		if (query.isIncludeDsEndTime()) {
			info.setDsEndTime(maxDate);
		}

		if (query.isIncludeLogIndexingStatistics()) {
			LogIndexingStatistics statistics = LogIndexingStatistics.loadLogIndexingStatistics(lbmId);
			long[] sizes = statistics != null ? statistics.getAverageAndMaxIndexDataSizes() : null;
			if (sizes != null && sizes.length > 1) {
				info.setAvgDailyIndexDataSize(sizes[0]);
				info.setMaxDailyIndexDataSize(sizes[1]);
			}
		}
		return info;
	}

	/** The log's directory when it holds an index itself, and its live segment directories. */
	protected static List<File> getIndexDataDirectories(File dir) {
		List<File> result = new ArrayList<File>();
		if (new File(dir, INDEX_MAX_REF_FILE_NAME).exists() || new File(dir, LOG_INFO_FILE_NAME).exists()) {
			result.add(dir);
		}
		File[] segmentDirs = getIndexSegmentDirectories(dir);
		if (segmentDirs != null) {
			for (int i = 0; i < segmentDirs.length; i++) {
				if (!isMarkedForDeletion(segmentDirs[i].getAbsolutePath())) {
					result.add(segmentDirs[i]);
				}
			}
		}
		return result;
	}

	protected static long parseLong(String value, long defaultValue) {
		if (value == null || value.length() == 0) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value.trim());
		}
		catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** {first, last} "startTimeLong" of the indexed documents of the log, or null. */
	protected static long[] getDocsTimeRange(String lbmId) {
		List<IndexReader> readers = new ArrayList<IndexReader>();
		try {
			IndexReader reader = DefaultSearcherFactory.getIndexReader(lbmId, null, true, true);
			if (reader != null) {
				readers.add(reader);
			}
			File[] segmentDirs = getIndexSegmentDirectories(new File(getIndexDirectory(lbmId)));
			if (segmentDirs != null) {
				for (int i = 0; i < segmentDirs.length; i++) {
					reader = DefaultSearcherFactory.getIndexReader(lbmId, segmentDirs[i].getName(), true, true);
					if (reader != null) {
						readers.add(reader);
					}
				}
			}
			long min = -1;
			long max = -1;
			Set<String> selector = new HashSet<String>();
			selector.add("startTimeLong");
			for (IndexReader r : readers) {
				Bits liveDocs = MultiFields.getLiveDocs(r);
				int maxDoc = r.maxDoc();
				for (int i = 0; i < maxDoc; i++) {
					if (liveDocs != null && !liveDocs.get(i)) {
						continue;
					}
					long time = parseLong(r.document(i, selector).get("startTimeLong"), -1);
					if (time <= 0) {
						continue;
					}
					if (min == -1 || time < min) {
						min = time;
					}
					if (time > max) {
						max = time;
					}
				}
			}
			return min == -1 ? null : new long[] { min, max };
		}
		catch (Exception e) {
			log.error("Failed to read time range from documents of log " + lbmId, e);
			return null;
		}
		finally {
			for (IndexReader r : readers) {
				try {
					r.close();
				}
				catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Sums the indexed data size of the log per day (from the documents' start time and length),
	 * records the days in the log's indexing statistics (saved when asked) and returns {average,
	 * max} of the daily sizes.
	 */
	public static long[] getAverageAndMaxIndexDataSizes(String lbmId, String logType, SearcherWrapper searcherWrapper, boolean save) throws IOException {
		if (searcherWrapper == null) {
			return null;
		}
		List<IndexReader> readers = new ArrayList<IndexReader>();
		Object searcher = searcherWrapper.getSearcher();
		if (searcher instanceof IndexSearcher) {
			readers.add(((IndexSearcher) searcher).getIndexReader());
		}
		else if (searcher instanceof MultiSegmentIndexSearcher) {
			IndexSearcherWrapper[] searchers = ((MultiSegmentIndexSearcher) searcher).getIndexSearchers();
			if (searchers != null) {
				for (int i = 0; i < searchers.length; i++) {
					IndexReader reader = searchers[i].getIndexReader();
					if (reader != null) {
						readers.add(reader);
					}
				}
			}
		}

		Map<Long, Long> dailySizes = new HashMap<Long, Long>();
		Set<String> selector = new HashSet<String>();
		selector.add("startTimeLong");
		selector.add("length");
		Calendar cal = Calendar.getInstance();
		for (IndexReader reader : readers) {
			Bits liveDocs = MultiFields.getLiveDocs(reader);
			int maxDoc = reader.maxDoc();
			for (int i = 0; i < maxDoc; i++) {
				if (liveDocs != null && !liveDocs.get(i)) {
					continue;
				}
				Document doc = reader.document(i, selector);
				long time = parseLong(doc.get("startTimeLong"), -1);
				long length = parseLong(doc.get("length"), 0);
				if (time <= 0 || length <= 0) {
					continue;
				}
				cal.setTimeInMillis(time);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				Long day = Long.valueOf(cal.getTimeInMillis());
				Long sum = dailySizes.get(day);
				dailySizes.put(day, Long.valueOf((sum != null ? sum.longValue() : 0) + length));
			}
		}

		LogIndexingStatistics statistics = LogIndexingStatistics.loadLogIndexingStatistics(lbmId);
		if (statistics == null) {
			statistics = new LogIndexingStatistics(lbmId);
		}
		statistics.removeDailyIndexSizes();
		for (Map.Entry<Long, Long> e : dailySizes.entrySet()) {
			statistics.addDailyIndexSize(e.getKey().longValue(), e.getValue().longValue());
		}
		if (save) {
			statistics.save();
		}
		if (log.isDebugEnabled()) {
			log.debug("Computed daily index data sizes of " + dailySizes.size() + " days for log " + lbmId + " (" + logType + ")");
		}
		return statistics.getAverageAndMaxIndexDataSizes();
	}

	// ---------------------------------------------------------------- max references

	public static DataReference[] getMaxDataRefFromFile(String lbmId, LinearDataSource ds, SearcherWrapper searchWrapper) {
		return getMaxDataRefFromFile(lbmId, ds, searchWrapper, null);
	}

	/**
	 * The last indexed reference of the log as {maxRef, maxEndRef} from its indexMaxRef file (the
	 * log's own or, for a segmented index, the last segment's); null when none is stored. The
	 * stored file name is mapped to the current indexing version when a mapper is given.
	 */
	public static DataReference[] getMaxDataRefFromFile(String lbmId, LinearDataSource ds, SearcherWrapper searchWrapper, VersionFileNamesMapper fileNamesMapper) {
		try {
			Properties prop = getIndexProperties(lbmId);
			if (prop == null) {
				IndexSegmentsInfo segmentsInfo = IndexSegmentsInfo.getIndexSegmentsInfo(lbmId);
				IndexSegmentInfo lastSegment = segmentsInfo != null ? segmentsInfo.getLastSegmentInfo() : null;
				if (lastSegment != null) {
					prop = getIndexProperties(lbmId, lastSegment.getSegmentIdAsString());
				}
			}
			if (prop == null) {
				return null;
			}
			String maxRefKey = prop.getProperty("maxRefKey");
			if (maxRefKey == null || maxRefKey.length() == 0) {
				return null;
			}
			String maxRefFileName = prop.getProperty("maxRefFile");
			String versionStr = prop.getProperty("indexingVersion");
			if (fileNamesMapper != null && maxRefFileName != null && versionStr != null && versionStr.length() > 0) {
				maxRefFileName = fileNamesMapper.getFileNameInLastIndexingVersion(maxRefFileName, Integer.parseInt(versionStr));
			}
			DataReference maxRef = null;
			if (maxRefKey.indexOf("WinEventDataReference") > 0) {
				maxRef = WinEventDataReference.createWinEventDataReference(maxRefKey, -1);
			}
			else if (maxRefKey.indexOf("OnlineDBDataReference") > 0) {
				maxRef = OnlineDBDataReference.createOnlineDbDataReference(maxRefKey);
			}
			else if (maxRefKey.indexOf("StoreFileDataReference") > 0) {
				maxRef = StoreFileDataReference.createStoreFileDataReference(maxRefKey);
			}
			else {
				if (maxRefFileName == null || maxRefFileName.length() == 0) {
					return null;
				}
				maxRef = MultiFilesDataReference.createFileDataReference(maxRefKey, maxRefFileName, -1);
			}
			if (maxRef == null) {
				return null;
			}
			return new DataReference[] { maxRef, maxRef };
		}
		catch (Exception e) {
			log.error("Failed to read index max ref of log " + lbmId, e);
			return null;
		}
	}

	/** The end of the log's data as {maxRef, maxEndRef}, or null when it cannot be read. */
	public static DataReference[] getMaxDataRef(LinearBrowsingManager lbm, LinearDataSource ds) {
		try {
			if (ds == null && lbm != null && lbm.getLinearDataBuilder() != null) {
				ds = lbm.getLinearDataBuilder().getLinearDataSource();
			}
			if (ds == null) {
				return null;
			}
			ds.goEnd();
			DataReference ref = ds.getRef();
			if (ref == null) {
				return null;
			}
			return new DataReference[] { ref, ref };
		}
		catch (Exception e) {
			log.error("Failed to get max data reference of log " + (lbm != null ? lbm.getId() : "N/A"), e);
			return null;
		}
	}

	// ---------------------------------------------------------------- jobs

	public static void addIndexingJob(String lbmId, ZalmerioUser user, int jobLevel, int jobPriority, long dataLastId) {
		addIndexingJob(null, lbmId, user, jobLevel, jobPriority, dataLastId);
	}

	/**
	 * Queues a store indexing job for the log. A listener log id fans out to the listener logs
	 * that use indexing and miss it, each from its own store commit.
	 */
	public static void addIndexingJob(ZalmeRioQueueJob collectionJob, String lbmId, ZalmerioUser user, int jobLevel, int jobPriority, long dataLastId) {
		if (lbmId == null) {
			return;
		}
		if (lbmId.startsWith("*internal") && lbmId.contains("listener")) {
			if (!CHECK_LISTENERS_MISSING_INDEXING) {
				return;
			}
			ListenersManager listenersManager = ListenersManager.getInstance();
			ListenerAccountLogInfo listenerAccountLogInfo = listenersManager.getListenerAccountLogInfoFromLbmId(lbmId);
			if (listenerAccountLogInfo == null || listenerAccountLogInfo.getListenerAccountInfoId() == null) {
				return;
			}
			HashMap<String, ListenerLogInfo> listenerLogs = listenersManager.getListenerLogs(listenerAccountLogInfo.getListenerAccountInfoId());
			if (listenerLogs == null) {
				return;
			}
			Collection<ListenerLogInfo> logs = listenerLogs.values();
			LogsManager logsManager = LogsManager.getInstance();
			for (ListenerLogInfo listenerLogInfo : logs) {
				String listenerLbmId = listenerLogInfo.getLogId();
				LogInfo logInfo = logsManager.getLogInfo(listenerLbmId);
				if (logInfo != null && logInfo.isUseIndexing() && logInfo.isIndexingMissing()) {
					addIndexingJob0(collectionJob, listenerLbmId, user, jobLevel, jobPriority, logInfo.getStoreLastCommitId());
				}
			}
			return;
		}
		addIndexingJob0(collectionJob, lbmId, user, jobLevel, jobPriority, dataLastId);
	}

	/**
	 * Failures to build or queue the job are logged, not thrown. A data last id of -2 stands for
	 * the log's current store commit.
	 */
	public static void addIndexingJob0(ZalmeRioQueueJob collectionJob, String lbmId, ZalmerioUser user, int jobLevel, int jobPriority, long dataLastId) {
		addIndexingJob0(collectionJob, lbmId, "store", user, jobLevel, jobPriority, dataLastId);
	}

	protected static void addIndexingJob0(ZalmeRioQueueJob collectionJob, String lbmId, String indexingType, ZalmerioUser user, int jobLevel, int jobPriority, long dataLastId) {
		ZalmeRioIndexingJobBuilder indexingJobBuilder = new ZalmeRioIndexingJobBuilder();
		indexingJobBuilder.setLogId(lbmId);
		indexingJobBuilder.setIndexingType(indexingType);
		indexingJobBuilder.setUser(user);

		double cpuLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("cpuLimit", -1.0);
		if (cpuLimit == -1.0) {
			cpuLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("linearRecords.cpuLimit", -1.0);
		}
		indexingJobBuilder.setCpuLimit(cpuLimit);

		try {
			if (dataLastId == -2) {
				LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
				dataLastId = logInfo != null ? logInfo.getStoreLastCommitId() : -1;
			}
			indexingJobBuilder.setStoreDataLastId(dataLastId);

			ZalmeRioQueueJob indexingJob = indexingJobBuilder.createZalmeRioQueueJob();
			if (jobLevel > 0) {
				indexingJob.setJobLevel(jobLevel);
			}
			// a collection job of priority 0 gets its indexing run with priority 3
			boolean highPriority = collectionJob != null ? collectionJob.getPriority() == 0 : jobPriority == 0;
			if (highPriority) {
				JobExecutionPolicy policy = indexingJob.getExecutionPolicy();
				if (policy != null) {
					policy.setPriority(JobExecutionPolicy.HIGH_PRIORITY);
				}
			}
			ZalmeRioJobsManager.getInstance().addJob(indexingJob);
		}
		catch (Exception e) {
			log.error("Failed to add indexing job for log " + lbmId, e);
		}
	}

	/** Queues an indexing job of the given type for the log. */
	public static void updateIndex(LogInfo logInfo, String indexingType) {
		if (logInfo == null || logInfo.getLbmId() == null) {
			return;
		}
		addIndexingJob0(null, logInfo.getLbmId(), indexingType, null, -1, -1, -2L);
	}
}
