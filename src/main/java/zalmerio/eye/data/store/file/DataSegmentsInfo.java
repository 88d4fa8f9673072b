/*
 * Keeps a registry of one store's data segments, mapped by segment ID, and a counter holding the
 * highest ID seen so that new segment IDs keep counting upward. getDataSegmentsInfo first reads a
 * serialized copy from the index directory. If none can be read, it rebuilds the registry from
 * each segment directory's property file. Because only the counter is serialized, a loaded
 * instance starts with an empty map that must be filled through addSegmentInfo. nextSegmentInfo
 * reuses the last segment unless it is missing or closed; otherwise it creates the next numbered
 * segment and carries the block ID over.
 */
package zalmerio.eye.data.store.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;

public class DataSegmentsInfo implements Serializable {
	private static final long serialVersionUID = -7091762588406639684L;
	
	public static final String DATA_SEGMENTS_INFO_FILE_NAME = "segmentsInfo.ser";
	
	/**
	 * The information on the data segments:
	 * segmentId, DataSegmentInfo
	 */
	protected transient HashMap segmentInfos = new HashMap();
	
	/**
	 * This is the only serialized field. segmentInfos is transient, so readObject starts it as a
	 * new empty map.
	 */
	protected int lastSegmentId = 0;
	
	protected static final Logger log = Logger.getLogger(DataSegmentsInfo.class);
	
	public void addSegmentInfo(DataSegmentInfo dataSegmentInfo) {
		if (dataSegmentInfo != null) {
			// Segment IDs must be numeric strings, or this throws NumberFormatException before the
			// map is touched. The map key stays the original string, so "07" is stored under "07"
			// while the counter becomes 7.
			int segmentId = Integer.parseInt(dataSegmentInfo.getSegmentId());
			
			segmentInfos.put(dataSegmentInfo.getSegmentId(), dataSegmentInfo);
			
			// The counter only grows here, so adding an older segment after a newer one leaves it
			// at the newer ID.
			if (segmentId > lastSegmentId) {
				lastSegmentId = segmentId;
			}
		}
	}
	
	public DataSegmentInfo getSegmentInfo(String segmentId) {
		return (DataSegmentInfo) segmentInfos.get(segmentId);
	}
	
	/**
	 * Looks up by the counter instead of sorting, so it returns null when the highest recorded ID
	 * has no entry in the map, as right after deserialization.
	 */
	public DataSegmentInfo getLastSegmentInfo0() {
		return (DataSegmentInfo) segmentInfos.get(String.valueOf(getLastSegmentId()));
	}

	/**
	 * Both ends come from a freshly sorted copy of the map, so each call costs a sort; with no
	 * segments the list and the result are null.
	 */
	public DataSegmentInfo getFirstSegmentInfo() {
		DataSegmentInfo dataSegmentInfo = null;
		
		List<DataSegmentInfo> list = getAllSegmentInfosList();
		
		if ((list != null) && (list.size() > 0)) {
			dataSegmentInfo = list.get(0);
		}
		
		return dataSegmentInfo;
	}
	
	public DataSegmentInfo getLastSegmentInfo() {
		DataSegmentInfo dataSegmentInfo = null;
		
		List<DataSegmentInfo> list = getAllSegmentInfosList();
		
		if ((list != null) && (list.size() > 0)) {
			dataSegmentInfo = list.get(list.size() - 1);
		}
		
		return dataSegmentInfo;
	}
	
	public int getNumberOfSegments() {
		return segmentInfos.size();
	}
	
	/**
	 * Synchronized so two callers cannot both increment lastSegmentId and create segments with the
	 * same ID.
	 */
	public synchronized DataSegmentInfo nextSegmentInfo() {
		DataSegmentInfo dataSegmentInfo = null;
		
		//Get the ID of the last segment
		int segmentId = getLastSegmentId();
		
		// With the counter at its initial 0, the lookup of "0" finds nothing unless such a segment
		// was added, so the first call creates segment "1".
		if (segmentId != -1) {
			dataSegmentInfo = getSegmentInfo(String.valueOf(segmentId));
		}
		
		boolean createNewSegmentInfo = (dataSegmentInfo == null);
		
		ZalmerioDataSegmentFilesInfo currentFileWriterInfo = null;
		
		if (dataSegmentInfo != null) {
			if ((dataSegmentInfo.isClosed())) {
				//Last segment is closed, create a new one
				createNewSegmentInfo = true;
			}
			
			currentFileWriterInfo = dataSegmentInfo.getFilesInfo();
		}
	
		if (createNewSegmentInfo) {
			//Create new segment dataSegmentInfo
			dataSegmentInfo = new DataSegmentInfo(String.valueOf(++lastSegmentId));

			// The block counter carries over from the previous segment's files info. If segment 3
			// ended at block 42, segment 4's files info starts at block 42; with no previous files
			// info it starts at 0.
			long lastBlockId = 0;
			if (currentFileWriterInfo != null) {
				lastBlockId = currentFileWriterInfo.getCurrentBlockId();
			}
			
			currentFileWriterInfo = new ZalmerioDataSegmentFilesInfo(dataSegmentInfo.getSegmentId());
			currentFileWriterInfo.setCurrentBlockId(lastBlockId);
			
			dataSegmentInfo.setFilesInfo(currentFileWriterInfo);
			
			addSegmentInfo(dataSegmentInfo);
		}
		
		return dataSegmentInfo;
	}
	
	/**
	 * @return true if there are segment infos, false otherwise
	 */
	public boolean hasSegments() {
		return ((segmentInfos != null) && (segmentInfos.isEmpty() == false));
	}
	
	/**
	 * Returns the list of all segment infos sorted by segment ID
	 * @return the sorted list of segment infos, or null if there are none
	 */
	public List<DataSegmentInfo> getAllSegmentInfosList() {
		List<DataSegmentInfo> infosList = null;
		
		if (hasSegments()) {
			// Sorting a copy leaves the map untouched; the comparator orders by numeric ID, so
			// "10" comes after "9".
			infosList = new LinkedList<>(segmentInfos.values());
			
			Collections.sort(infosList, DataSegmentInfo.DATA_SEGMENT_INFOS_COMPARATOR);
		}
		
		return infosList;
	}
	

	/**
	 * Can still return null when the index directory is missing or holds no segment directories.
	 */
	public static DataSegmentsInfo getDataSegmentsInfo(String lbmId) {
		DataSegmentsInfo dataSegmentsInfo = loadDataSegmentsInfo(lbmId);
		
		if (dataSegmentsInfo == null) {
			dataSegmentsInfo = createDataSegmentsInfo(lbmId);
		}
		
		return dataSegmentsInfo;
	}
	
	public static DataSegmentsInfo loadDataSegmentsInfo(String lbmId) {
		String dataDirectory = DefaultIndexingHelper.getIndexDirectory(lbmId);
		File dir = new File(dataDirectory);
		
		return loadDataSegmentsInfo(dir);
	}
	
	public static DataSegmentsInfo loadDataSegmentsInfo(File dir) {
		if (dir.exists() == false) {
			//No data yet
			return null;
		}
		
		File segmentsInfoFile = new File(dir, DATA_SEGMENTS_INFO_FILE_NAME);
		if (segmentsInfoFile.exists() == false) {
			//No data yet
			return null;
		}
		
		DataSegmentsInfo dataSegmentsInfo = null;
		
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		
		try {
			fis = new FileInputStream(segmentsInfoFile);
			ois = new ObjectInputStream(fis);
			
			dataSegmentsInfo = (DataSegmentsInfo) ois.readObject();
		}
		catch(Exception e) {
			// A read failure is logged and yields null, which makes getDataSegmentsInfo rebuild
			// the registry from the segment directories.
			log.error("Failed to load segments infos from file " + segmentsInfoFile, e);
		}
		finally {
			// Closing the object stream also closes the file stream beneath it, so the file stream
			// is closed on its own only when the object stream was never created.
			if (ois != null) {
				try {ois.close();}catch(IOException e) {}
			}
			else if (fis != null) {
				try {fis.close();}catch(IOException e) {}
			}
		}
		
		return dataSegmentsInfo;
	}
	
	protected static DataSegmentsInfo createDataSegmentsInfo(String lbmId) {
		String dataDirectory = DefaultIndexingHelper.getIndexDirectory(lbmId);
		File dir = new File(dataDirectory);
		
		if (dir.exists() == false) {
			//No data yet
			return null;
		}
		
		DataSegmentsInfo dataSegmentsInfo = null;
		
		DataSegmentInfo dataSegmentInfo = null;
		
		// Each directory name is taken as a segment ID. Directories without a property file are
		// skipped, and the counter ends at the highest ID loaded.
		File[] segmentDirs = DefaultIndexingHelper.getIndexSegmentDirectories(dir);
		if ((segmentDirs != null) && (segmentDirs.length > 0)) {
			if (dataSegmentsInfo == null) {
				dataSegmentsInfo = new DataSegmentsInfo();
			}
			
			for (int i = 0; i < segmentDirs.length; i++) {
				String segmentId = segmentDirs[i].getName();
				
				dataSegmentInfo = DataSegmentInfo.loadDataSegmentInfo(lbmId, segmentId);
				
				if (dataSegmentInfo != null) {
					dataSegmentsInfo.addSegmentInfo(dataSegmentInfo);
				}
			}
		}
		
		return dataSegmentsInfo;
	}
	
	
	/**
	 * Returns without writing if the index directory is missing, and write errors are logged
	 * rather than thrown, so callers get no sign of failure.
	 */
	public static void saveDataSegmentsInfo(String lbmId, DataSegmentsInfo dataSegmentsInfo) {
		String dataDirectory = DefaultIndexingHelper.getIndexDirectory(lbmId);
		File dir = new File(dataDirectory);
		if (dir.exists() == false) {
			//No data yet
			return;
		}
		
		File segmentsInfoFile = new File(dir, DATA_SEGMENTS_INFO_FILE_NAME);
		
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		
		try {
			fos = new FileOutputStream(segmentsInfoFile);
			oos = new ObjectOutputStream(fos);

			// Only lastSegmentId reaches the file; each segment's details are kept in its own
			// property file.
			oos.writeObject(dataSegmentsInfo);
		}
		catch(Exception e) {
			log.error("Failed to save data segments info in file " + segmentsInfoFile, e);
		}
		finally {
			if (oos != null) {
				try {oos.close();}catch(IOException e) {}
			}
			else if (fos != null) {
				try {fos.close();}catch(IOException e) {}
			}
		}
	}
	
	public String getLastSegmentIdAsString() {
		return String.valueOf(lastSegmentId);
	}
	
	/**
	 * @return the lastSegmentId
	 */
	public int getLastSegmentId() {
		return lastSegmentId;
	}

	/**
	 * @param lastSegmentId the lastSegmentId to set
	 */
	public void setLastSegmentId(int lastSegmentId) {
		this.lastSegmentId = lastSegmentId;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Deserialization skips field initializers for transient fields, so without this the map
		// would be null and every lookup or add would throw NullPointerException.
		segmentInfos = new HashMap();
	}

}
