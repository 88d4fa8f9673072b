/*
 * Keeps, for one log id, a map from segment id strings to IndexSegmentInfo and tracks the highest
 * id seen, so callers can find or open the current segment. getIndexSegmentsInfo resolves an
 * instance by trying the copy held on the log's indexing info, then the serialized file in the
 * index directory, then a rebuild from the segment directories on disk. nextSegmentInfo hands out
 * the last segment unless it is closed or a new one is forced, and skips ids whose ".del" marker
 * file exists. loadIndexSegmentsInfo and saveIndexSegmentsInfo read and write the whole object
 * with Java serialization, and clone copies the map with cloned entries.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.segment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.data.log.info.LogIndexingInfo;

public class IndexSegmentsInfo implements Serializable, Cloneable {
	private static final long serialVersionUID = 6323881090172323642L;

	public static final String INDEX_SEGMENTS_INFO_FILE_NAME = "segmentsInfo.ser";
	
	protected String lbmId;
	/**
	 * Keys are decimal strings produced by addSegmentInfo, so a segment id of "05" is stored and
	 * found under "5".
	 */
	protected HashMap segmentInfos = new HashMap();
	/**
	 * Starts at 0, so the first segment made by nextSegmentInfo gets id 1.
	 */
	protected int lastSegmentId = 0;
	
	protected static final Logger log = Logger.getLogger(IndexSegmentsInfo.class);
	
	public IndexSegmentsInfo(String lbmId) {
		this.lbmId = lbmId;
	}

	public void addSegmentInfo(IndexSegmentInfo indexSegmentInfo) {
		if(indexSegmentInfo != null) {
			// The segment id must parse as an int, or NumberFormatException propagates; an entry
			// with an existing id replaces the old one.
			int segmentId = Integer.parseInt(indexSegmentInfo.getSegmentId());
			segmentInfos.put(String.valueOf(segmentId), indexSegmentInfo);
			// Only raises the last id here; removeSegmentInfo is the only method that lowers it,
			// apart from setLastSegmentId.
			if(segmentId > lastSegmentId) {
				lastSegmentId = segmentId;
			}
		}
	}

	public IndexSegmentInfo getSegmentInfo(int id) {
		return (IndexSegmentInfo) segmentInfos.get(String.valueOf(id));
	}
	
	public IndexSegmentInfo getSegmentInfo(String id) {
		return (IndexSegmentInfo) segmentInfos.get(id);
	}
	
	public IndexSegmentInfo getLastSegmentInfo() {
		// Returns null when no entry exists under the last id, for example on a fresh instance
		// where the last id is 0.
		return (IndexSegmentInfo) segmentInfos.get(String.valueOf(getLastSegmentId()));
	}
	
	public void removeSegmentInfo(String segmentId) {
		segmentInfos.remove(segmentId);
		
		try {
			// A non-numeric id throws here and is only logged, after the entry has already been
			// removed. If the map is now empty, the last id keeps the removed value.
			if(Integer.parseInt(segmentId) == lastSegmentId) {
				List allSegmentInfos = getAllSegmentInfosList();
				if(allSegmentInfos == null || allSegmentInfos.size() < 1) {
					return;
				}
				
				// Takes the final entry in the comparator's sort order as the new last segment.
				IndexSegmentInfo lastSegmentInfo = (IndexSegmentInfo) allSegmentInfos.get(allSegmentInfos.size() - 1);
				if(lastSegmentInfo != null) {
					lastSegmentId = Integer.parseInt(lastSegmentInfo.getSegmentId());
				}
			}
		}
		catch(Throwable e) {
			log.error("Failed to update last segment id " + segmentId + " of log " + lbmId, e);
		}
	}
	
	public int getNumberOfSegments() {
		return segmentInfos.size();
	}

	public synchronized IndexSegmentInfo nextSegmentInfo() {
		return nextSegmentInfo(false);
	}
	
	public synchronized IndexSegmentInfo nextSegmentInfo(boolean forceNext) {
		IndexSegmentInfo info = null;
		
		int segmentId = getLastSegmentId();
		// The -1 case only arises if setLastSegmentId stored it.
		if(segmentId != -1) {
			info = getSegmentInfo(segmentId);
		}
		// Example: last id 3 and segment 3 closed, with "4.del" in the index directory: id 4 is
		// made, the loop moves on to 5, and segment 5 is returned with last id 5.
		boolean createNewSegmentInfo = forceNext || info == null;

		if(!forceNext && info != null && info.isClosed()) {
			createNewSegmentInfo = true;
		}
		
		if(createNewSegmentInfo) {
			info = new IndexSegmentInfo(lbmId, String.valueOf(++lastSegmentId));
			
			// peek the next available segment id for new segment:
			String indexDirectory = DefaultIndexingHelper.getIndexDirectory(lbmId);
			File dir = new File(indexDirectory);
			while((new File(dir, lastSegmentId + ".del")).exists()) {
				info = new IndexSegmentInfo(lbmId, String.valueOf(++lastSegmentId));
			}
			
			// Requires the log manager for this id to exist; a null result throws
			// NullPointerException.
			LogInfo logInfo = LogsManager.getInstance().getLogManager(lbmId).getLogInfo();
			info.setTimeZoneId(logInfo.getTimeZone());
			
			// Registers the new segment; the last id already equals its id, so it stays unchanged.
			addSegmentInfo(info);
		}
		
		return info;
	}

	public boolean hasSegments() {
		return segmentInfos != null && !segmentInfos.isEmpty();
	}
	
	/**
	 * Returns null, not an empty list, when there are no segments. The list is a fresh copy, so
	 * sorting leaves the map untouched.
	 */
	public List getAllSegmentInfosList() {
		if(hasSegments()) {
			List infosList = new LinkedList(segmentInfos.values());
			Collections.sort(infosList, IndexSegmentInfo.INDEX_SEGMENT_INFOS_COMPARATOR);
			return infosList;
		}
		
		return null;
	}

	public static IndexSegmentsInfo getIndexSegmentsInfo(String lbmId) {
		IndexSegmentsInfo segmentsInfo = null;
		
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		if(logInfo != null) {
			LogIndexingInfo logIndexingInfo = logInfo.getLogIndexingInfo();
			if(logIndexingInfo != null) {
				segmentsInfo = logIndexingInfo.getIndexSegmentsInfo();
				if(segmentsInfo != null) {
					return segmentsInfo;
				}
			}
		}

		// Load failures are logged and return null, which falls through to a rebuild. The rebuild
		// can also return null, so callers may get null.
		segmentsInfo = loadIndexSegmentsInfo(lbmId);
		if(segmentsInfo == null) {
			segmentsInfo = createIndexSegmentsInfo(lbmId);
		}
		
		return segmentsInfo;
	}
	
	public static IndexSegmentsInfo loadIndexSegmentsInfo(String lbmId) {
    	String indexDirectory = DefaultIndexingHelper.getIndexDirectory(lbmId);

    	File dir = new File(indexDirectory);
    	if(!dir.exists()) {
    		return null;
    	}
    	
		File segmentsInfoFile = new File(dir, INDEX_SEGMENTS_INFO_FILE_NAME);
		if(!segmentsInfoFile.exists()) {
			return null;
		}
		
		IndexSegmentsInfo indexSegmentsInfo = null;
		
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		
		try {
			fis = new FileInputStream(segmentsInfoFile);
			ois = new ObjectInputStream(fis);
			// The stored class must match serialVersionUID; any read or cast failure is caught and
			// leaves the result null.
			indexSegmentsInfo = (IndexSegmentsInfo)ois.readObject();
		}
		catch(Exception e) {
			log.error("Failed to load segments infos from file " + segmentsInfoFile, e);
		}
		finally {
		    // Closing the object stream also closes the file stream, so fis is closed directly
		    // only when the ObjectInputStream constructor failed.
		    if(ois != null) {
		        try { ois.close(); } catch(IOException e) { }
		    }
		    else if(fis != null) {
		        try { fis.close(); } catch(IOException e) { }
		    }
		}
		
		return indexSegmentsInfo;
	}

	public static IndexSegmentsInfo clearUnusableSegmentInfos(String lbmId) {
		return createIndexSegmentsInfo(lbmId, true);
	}
	
	protected static IndexSegmentsInfo createIndexSegmentsInfo(String lbmId) {
		return createIndexSegmentsInfo(lbmId, false);
	}

	protected static IndexSegmentsInfo createIndexSegmentsInfo(String lbmId, boolean removeUnsuableSegmentInfos) {
		String indexDirectory = DefaultIndexingHelper.getIndexDirectory(lbmId);

    	File dir = new File(indexDirectory);
    	if(!dir.exists()) {
    		return null;
    	}
    	
    	// The marker is a sibling file named after the whole index directory path plus ".del";
    	// when it exists, no info is built.
    	File removeIndexFile = new File(dir + ".del");
    	if(removeIndexFile.exists()) {
    		return null;
    	}
    	
    	IndexSegmentsInfo indexSegmentsInfo = null;
    	IndexSegmentInfo indexSegmentInfo = null;
    	
    	File[] segmentDirs = DefaultIndexingHelper.getIndexSegmentDirectories(dir);
    	if(segmentDirs != null) {
	    	if(segmentDirs.length > 0) {
	    		if(indexSegmentsInfo == null) {
	    			indexSegmentsInfo = new IndexSegmentsInfo(lbmId);
	    		}
	    		
	    		for(int i=0; i<segmentDirs.length; i++) {
	    			// Each segment directory's name becomes the segment id, so addSegmentInfo
	    			// needs it to be numeric.
	    			String segmentId = segmentDirs[i].getName();
	    			// The removal flag is passed through to per-segment loading, and segments that
	    			// load as null are left out.
	    			indexSegmentInfo = IndexSegmentInfo.loadIndexSegmentInfo(lbmId, segmentId, removeUnsuableSegmentInfos);
	    			if(indexSegmentInfo != null) {
	    				indexSegmentsInfo.addSegmentInfo(indexSegmentInfo);
	    			}
	    		}
	    	}
    	}
    	
		return indexSegmentsInfo;
	}

	/**
	 * Silently does nothing if the index directory is missing. It overwrites any existing file,
	 * and write errors are only logged.
	 */
	public static void saveIndexSegmentsInfo(String lbmId, IndexSegmentsInfo indexSegmentsInfo) {
    	String indexDirectory = DefaultIndexingHelper.getIndexDirectory(lbmId);

    	File dir = new File(indexDirectory);
    	if(!dir.exists()) {
    		return;
    	}
    	
		File segmentsInfoFile = new File(dir, INDEX_SEGMENTS_INFO_FILE_NAME);
		
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		
		try {
			fos = new FileOutputStream(segmentsInfoFile);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(indexSegmentsInfo);
		}
		catch(Exception e) {
			log.error("Failed to save index segments info in file " + segmentsInfoFile, e);
		}
		finally {
		    if(oos != null) {
		    	try { oos.close(); } catch(IOException e) { }
		    }
		    else if(fos != null) {
		    	try { fos.close(); } catch(IOException e) { }
		    }
		}
	}
	
	public boolean hasDeletedSegments() {
		List allSegmentInfos = getAllSegmentInfosList();
		if(allSegmentInfos != null && allSegmentInfos.size() >= 1) {
			for(int i=0; i<allSegmentInfos.size(); i++) {
				IndexSegmentInfo indexSegmentInfo = (IndexSegmentInfo) allSegmentInfos.get(i);
				// Returns true at the first segment that has pending commit deletions or is marked
				// for deletion.
				if(indexSegmentInfo.isHasPendingCommitsDeletions() || indexSegmentInfo.isMarkedForDeletion()) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public Object clone() {
		IndexSegmentsInfo result = null;

		try {
			// super.clone copies lbmId and lastSegmentId; only the map is replaced with a copy
			// holding cloned segment infos.
			result = (IndexSegmentsInfo) super.clone();
			if(segmentInfos != null) {
				HashMap segmentInfosMap = new HashMap();
				
				Iterator it = segmentInfos.entrySet().iterator();
				while(it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					Object key = entry.getKey();
					Object value = entry.getValue();
					
					// Entries with a null key or value are dropped from the copy.
					if(key != null && value != null) {
						value = ((IndexSegmentInfo)value).clone();
						segmentInfosMap.put(key, value);
					}
				}
				
				result.segmentInfos = segmentInfosMap;
			}
		}
		catch(CloneNotSupportedException e) {
			log.error("Failed to clone index segments info for log " + lbmId, e);
		}
		
		return result;
	}

	/**
	 * Reports the counter even when no entry exists under that id.
	 */
	public String getLastSegmentIdAsString() {
		return String.valueOf(lastSegmentId);
	}

	public int getLastSegmentId() {
		return lastSegmentId;
	}

	public void setLastSegmentId(int lastSegmentId) {
		this.lastSegmentId = lastSegmentId;
	}
	
}
