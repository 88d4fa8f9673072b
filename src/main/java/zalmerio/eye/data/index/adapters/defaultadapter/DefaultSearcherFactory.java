/*
 * Builds and closes Lucene searchers over one log's segmented index. createSearcher goes through
 * getIndexSearcher, which reads the log's segment list and opens a SegmentIndexSearcher for each
 * usable segment. It marks the earlier ones temporary and wraps the rest in a
 * MultiSegmentIndexSearcher inside a ZalmerioSearcher. The single-segment getIndexSearcher and
 * getIndexReader overloads open one reader through DefaultIndexingHelper and return null when the
 * directory or index is absent or marked for deletion. initSearcher sums per-segment document
 * counts into the wrapper, and closeSearcher walks the same searcher tree to close readers.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;

import zalmerio.config.Configuration;
import zalmerio.eye.data.index.SearcherWrapper;
import zalmerio.eye.data.index.adapters.IndexInformation;
import zalmerio.eye.data.index.adapters.IndexInformationQuery;
import zalmerio.eye.data.index.adapters.SearcherFactory;
import zalmerio.eye.data.index.adapters.ZalmerioSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.MultiSegmentIndexSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.SegmentIndexSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.ZalmerioIndexSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.segment.IndexSegmentInfo;
import zalmerio.eye.data.index.adapters.defaultadapter.segment.IndexSegmentsInfo;

public class DefaultSearcherFactory extends SearcherFactory {
	
	protected final static Logger log = Logger.getLogger(DefaultSearcherFactory.class); 	
	
	/**
	 * Read once per factory instance and false by default; when true, each closed searcher is
	 * logged at info level.
	 */
	protected boolean writeToLog = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.logCloseSearcher", false);
	
	/**
	 * Read once when the class loads; defaults to true when the property is not set.
	 */
	public static final boolean AUTO_WARM_UP_READER = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.autoWarmUpReader", true);
	
	
	public DefaultSearcherFactory() {
	
	}
	
	
	/**
	 * Delegates to the static builder, so it returns null when the log has no index directory or
	 * no segments.
	 */
	@Override
	public zalmerio.eye.data.index.adapters.ZalmerioSearcher createSearcher(String lbmId) {
		
		return getIndexSearcher(lbmId);
	}
	
	
	
	/**
	 * Reads openReaderInReadOnly on every call (default false) and always asks for the no-lock
	 * directory factory.
	 */
	public static zalmerio.eye.data.index.adapters.ZalmerioSearcher getIndexSearcher(String lbmId) {
		boolean openReaderInReadOnly = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.openReaderInReadOnly", false);
		return getIndexSearcher(lbmId, true, openReaderInReadOnly);
	}
	
	
	/**
	 * Returns null when the index directory is missing, when segment info is absent or has no
	 * segments, or when the segment list is null. Otherwise it returns a searcher over every
	 * segment that got a searcher, kept in list order.
	 */
	public static zalmerio.eye.data.index.adapters.ZalmerioSearcher getIndexSearcher(String lbmId, boolean useNoLockFactory, boolean openReaderInReadOnly) {
		
		// Both limits are read on every call, and -1 turns the matching limit off.
		int maxNumberOfSubSearchersToCache = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("maxNumberOfSubSearchersToCache", -1);
		
		int maxCachedSubSearcherAge = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("maxCachedSubSearcherAge", -1);
		
		String path = DefaultIndexingHelper.getIndexDirectory(lbmId);
		File dir = (path != null && path.length() > 0)? new File(path): null;
		
		if (dir == null || !dir.exists()) {
			return null;
		}
		
		IndexSegmentsInfo segmentsInfo = IndexSegmentsInfo.getIndexSegmentsInfo(lbmId);
		
		if (segmentsInfo == null || !segmentsInfo.hasSegments()) {
			return null;
		}
		
		List indexingInfosList = segmentsInfo.getAllSegmentInfosList();
		
		if (indexingInfosList == null) {
			return null;
		}
		
		int listSize = indexingInfosList.size();
			
		SegmentIndexSearcher [] segmentSearchers = new SegmentIndexSearcher[listSize];
		
		IndexSegmentInfo info = null;
		
		boolean emptySegmentExists = false;
		
		// Positions before this index can become temporary searchers. With 10 segments and a cache
		// limit of 3 the start is 7, so segments 0 to 6 are temporary. A limit larger than the
		// list gives a negative start, and none are temporary.
		int startIndexForNonTemporarySearchers = 0;
		if (maxNumberOfSubSearchersToCache != -1) {
			startIndexForNonTemporarySearchers = listSize - maxNumberOfSubSearchersToCache;
		}
		
		// Cutoff in milliseconds since the epoch; stays -1 when no age limit is configured.
		long startDateForNonTemporarySearchers = -1;
		if (maxCachedSubSearcherAge != -1) {
			startDateForNonTemporarySearchers = System.currentTimeMillis() - maxCachedSubSearcherAge;
		}
		
		int numOfTemporary = 0;
		
		for (int i = 0; i < listSize; i++) {
			
			info = (IndexSegmentInfo)indexingInfosList.get(i);
			
			// Segments marked for deletion or in error get no searcher, and the flag makes the
			// array be compacted after the loop.
			if (info.isMarkedForDeletion() || info.isError()) {
				segmentSearchers[i] = null;
				emptySegmentExists = true;
			} else {
				segmentSearchers[i] = getSegmentIndexSearcher(lbmId, info, useNoLockFactory, openReaderInReadOnly);
				
				if (segmentSearchers[i] == null) {
					emptySegmentExists = true;
				}
			}
			
			// Temporariness follows the segment's position in the uncompacted list, so skipped
			// segments still count toward the index. Only slots that hold a searcher add to
			// numOfTemporary.
			boolean isTemporary = true;
			if (segmentSearchers[i] != null) {
				if (i >= startIndexForNonTemporarySearchers) {
					isTemporary = false;
				}
				
				if (!isTemporary && (info.getSegmentUpdateDate() <= 0 || info.getSegmentLastDate() >= startDateForNonTemporarySearchers)) {
					isTemporary = false;
				}
				
				if (isTemporary) {
					numOfTemporary++;
				}
				
				segmentSearchers[i].setTemporary(isTemporary);
			}
		}
		
		// Drops the null slots, keeping relative order, so MultiSegmentIndexSearcher and the count
		// passed to ZalmerioSearcher see only segments that have a searcher.
		if (emptySegmentExists) {
			
			List segmentSearchersList = new LinkedList();
			
			for (int i = 0; i < segmentSearchers.length; i++) {
				if (segmentSearchers[i] != null) {
					segmentSearchersList.add(segmentSearchers[i]);
				}
			}
			
			segmentSearchers = (SegmentIndexSearcher[])segmentSearchersList.toArray(new SegmentIndexSearcher[segmentSearchersList.size()]);
		}
		
		MultiSegmentIndexSearcher multiSegmentSearcher = new MultiSegmentIndexSearcher(segmentsInfo, segmentSearchers);
		 
		return new zalmerio.eye.data.index.adapters.ZalmerioSearcher(multiSegmentSearcher, segmentSearchers.length, numOfTemporary);
	}
	

	
	/**
	 * Constructs the searcher straight from the segment info; no files are checked here.
	 */
	public static SegmentIndexSearcher getSegmentIndexSearcher(String lbmId, IndexSegmentInfo indexSegmentInfo, boolean useNoLockFactory, boolean openReaderInReadOnly) {
		
		return new SegmentIndexSearcher(indexSegmentInfo, lbmId, useNoLockFactory, openReaderInReadOnly);
	}
	
	
	/**
	 * Opens a plain searcher on one segment. Returns null when the log directory or the segment's
	 * index is missing. Any failure is logged together with the inRetry flag and then rethrown to
	 * the caller.
	 */
	public static IndexSearcher getIndexSearcher(String lbmId, String segmentId, boolean useNoLockFactory, boolean openReaderInReadOnly, boolean inRetry) throws Exception {
	
		String path = DefaultIndexingHelper.getIndexDirectory(lbmId);
		File dir = (path != null && path.length() > 0)? new File(path): null;
		
		if (dir == null || !dir.exists()) {
			return null;
		}
			
		IndexSearcher searcher = null;
		try {
			IndexReader indexReader = getIndexReader(lbmId, segmentId, useNoLockFactory, openReaderInReadOnly);
			if (indexReader != null) {
				searcher = new ZalmerioIndexSearcher(indexReader, segmentId);
			}
			return searcher;
		} catch (Exception e) {
			log.error("Failed to get index searcher for " + path + " , inRetry = " + inRetry, e);
			
			throw e;
		}
	}
	
	
	public static IndexReader getIndexReader(String lbmId, boolean useNoLockFactory, boolean openReaderInReadOnly) throws Exception {
		return getIndexReader(lbmId, null, useNoLockFactory, openReaderInReadOnly);
	}
	
	/**
	 * Returns null when the path is empty, when the directory is not on disk, when it is marked
	 * for deletion, or when it holds no Lucene index. Exceptions from opening the directory or the
	 * reader propagate.
	 */
	public static IndexReader getIndexReader(String lbmId, String segmentId, boolean useNoLockFactory, boolean openReaderInReadOnly) throws Exception {
		String path = DefaultIndexingHelper.getIndexDirectory(lbmId, segmentId);
		File dir = (path != null && path.length() > 0)? new File(path): null;
		
		if (dir == null || !dir.exists()) {
			return null;
		}
		
		if (DefaultIndexingHelper.isMarkedForDeletion(path)) {
			return null;
		}
		
		Directory directory = null;
		
		// With useNoLockFactory the directory is opened with the helper's lock factory; otherwise
		// the helper's default open is used.
		if (useNoLockFactory) {
			directory = DefaultIndexingHelper.open(new File(path), DefaultIndexingHelper.getLockFactory());
		} else {
			directory = DefaultIndexingHelper.open(new File(path));
		}
		
		// A directory that exists but holds no committed index yields null here.
		if (DirectoryReader.indexExists(directory)) {
			return DefaultIndexingHelper.openIndexReader(lbmId, segmentId, directory, openReaderInReadOnly);
		} else {
			return null;
		}
	}
	
	
	/**
	 * Returns -1 when the indexMaxRef file is missing or unreadable, when numDocs is absent or
	 * empty, or when it does not parse as an int.
	 */
	protected static int getNumDocs(String lbmId) {
		Properties prop = getIndexProprties(lbmId);
		
		int numDocs = -1;
		
		if (prop != null) {
			String numDocsStr = prop.getProperty("numDocs");
			
			if (numDocsStr != null && numDocsStr.length() > 0) {
				try {
					numDocs = Integer.parseInt(numDocsStr);
				} catch (Throwable e) {
					log.error("Failed to parse numDocs " + numDocs, e );					
				}
			}
		}
	
		return numDocs;
	}
	
	
	/**
	 * Loads the indexMaxRef file in the log's index directory as Java properties. Returns null
	 * when the file is missing or reading fails; the stream is closed in finally, and a failure to
	 * close is ignored.
	 */
	protected static Properties getIndexProprties(String lbmId) {
		Properties prop = new Properties();
		
		FileInputStream in = null;
		
		try {
			File indexMaxRefFile = new File(DefaultIndexingHelper.getIndexDirectory(lbmId), "indexMaxRef");
			
			if (!indexMaxRefFile.exists()) {
				return null;
			}
		
			in = new FileInputStream(indexMaxRefFile);
			prop.load(in);
			
		} catch (Exception e) {
			log.error("failed to read index max ref file", e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {}
			}
		}
		
		return prop;
	}

	
	
	/**
	 * Ignores null wrappers and any searcher that is not a MultiSegmentIndexSearcher, and does
	 * nothing when DISABLE_SEARCHER_INITIALIZATION is set.
	 */
	@Override
	public void initSearcher(SearcherWrapper wrapper) {
		
		if (wrapper == null) {
			return;
		}
		
		Object searcher = wrapper.getSearcher();
		
		if (!DISABLE_SEARCHER_INITIALIZATION && (searcher instanceof MultiSegmentIndexSearcher)) {
			
			MultiSegmentIndexSearcher multiSegmentIndexSearcher = (MultiSegmentIndexSearcher)searcher;
			
			int totalNumDeletedDocs = 0;
			int totalNumDocs = 0;
			
			
			IndexSearcherWrapper [] searchers = multiSegmentIndexSearcher.getIndexSearchers();
			
			if (searchers != null) {
				for (int i = 0; i < searchers.length; i++) {
					// Each segment's initSearcher writes its own counts into the shared wrapper,
					// so they are read right after each call, before the next segment overwrites
					// them. Segments with 100 and 50 docs leave a total of 150.
					if (searchers[i] instanceof SegmentIndexSearcher) {
						((SegmentIndexSearcher)searchers[i]).initSearcher(wrapper);
						
						totalNumDeletedDocs += wrapper.getNumDeletedDocs();
						totalNumDocs += wrapper.getNumDocs();
					}
				}
			}
			
			// The totals replace whatever the last segment wrote; with a null searcher array both
			// become 0.
			wrapper.setNumDeletedDocs(totalNumDeletedDocs);
			wrapper.setNumDocs(totalNumDocs);
		}
	}
	
	
	@Override
	public void updateSearcher(SearcherWrapper wrapper) {
		if (wrapper != null) {
			wrapper.updateSearcher();
		}
	}
	
	
	/**
	 * Closes the searcher tree recursively. For a SegmentIndexSearcher, a failed close returns
	 * false only when its reader is a DirectoryReader, whose directory is logged; other failures
	 * there go on to return true. A MultiSegmentIndexSearcher closes each child and returns true
	 * whatever the children return. Any other object is left alone and true is returned.
	 */
	@Override
	public boolean closeSearcher(String lbmId, Object searcher) {
		if (searcher instanceof SegmentIndexSearcher) {
			SegmentIndexSearcher segmentIndexSearcher = (SegmentIndexSearcher)searcher;
			try {
				segmentIndexSearcher.close();
				
				if (writeToLog) {
					log.info("Closing searcher for log " + lbmId);
				}
			} catch (Throwable e) {
				IndexReader reader = segmentIndexSearcher.getIndexReader();
				
				if (reader instanceof DirectoryReader) {
					Directory dir = ((DirectoryReader)reader).directory();
					log.error("Failed to close searcher for " + dir, e);
					
					return false;
				}
			}
			
			if (writeToLog) {
				log.info("Closing searcher for log " + lbmId);
			}
		} else if (searcher instanceof MultiSegmentIndexSearcher) {
			MultiSegmentIndexSearcher multiSegmentSearcher = (MultiSegmentIndexSearcher)searcher;
			
			IndexSearcherWrapper [] searchers = multiSegmentSearcher.getIndexSearchers();
		
			for (int i = 0; i < searchers.length; i++) {
				closeSearcher(lbmId, searchers[i]);
			}
		} else if (searcher instanceof IndexSearcher) {
			// Only the reader is closed. On failure the directory is logged when the reader is a
			// DirectoryReader, and false is returned either way.
			IndexSearcher indexSearcher = (IndexSearcher)searcher;
			
			try {
				IndexReader reader = indexSearcher.getIndexReader();
				
				if (reader != null) {
					reader.close();
				}
				
				if (writeToLog) {
					log.info("Closing searcher for log " + lbmId);
				}
			} catch (Throwable e) {
				IndexReader reader = indexSearcher.getIndexReader();
				if (reader instanceof DirectoryReader) {
					Directory dir = ((DirectoryReader)reader).directory();
					log.error("Failed to close searcher for " + dir, e);
				}
				
				return false;
			}
		}
		return true;
	}
	
	
	@Override
	public IndexInformation getIndexInformation(String lbmId) {
		
		return DefaultIndexingHelper.getIndexInformation(lbmId);
	}

	@Override
	public IndexInformation getIndexInformation(String lbmId, IndexInformationQuery query) {
		
		return DefaultIndexingHelper.getIndexInformation(lbmId, query);
	}
}
