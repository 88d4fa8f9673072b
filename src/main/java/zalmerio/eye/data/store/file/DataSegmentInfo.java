package zalmerio.eye.data.store.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.DataCommits;

/**
 * Provides information on the data on the segment
 * 
 */
public class DataSegmentInfo implements Serializable {
	/**
	 * Fixed UID so instances written earlier still deserialize; change it only if old
	 * segmentInfo.ser data may be dropped.
	 */
	private static final long serialVersionUID = 2488468399052069509L;

	public static final String DATA_SEGMENT_INFO_SER_FILE_NAME = "segmentInfo.ser";
	
	public static final String DATA_SEGMENT_INFO_FILE_NAME = "segmentInfo.prop";

	public static final String SEGMENT_ID_PROP_NAME = "segmentId";
	
	public static final String SEGMENT_CREATION_DATE_PROP_NAME = "segmentCreationDate";
	
	public static final String SEGMENT_UPDATE_DATE_PROP_NAME = "segmentUpdateDate";
	
	public static final String SEGMENT_FIRST_DATE_PROP_NAME = "segmentFirstDate";

	public static final String SEGMENT_LAST_DATE_PROP_NAME = "segmentLastDate";
	
	public static final String SEGMENT_STATUS_PROP_NAME = "status";

	/**
	 * Read once from configuration when the class loads. Later changes to htmlInputDateFormat have
	 * no effect until restart.
	 */
	public static final String DATE_FORMAT = 
			Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
	
	/**
	 * STATUS_NA is not assigned anywhere in this class. New instances start as STATUS_NEW.
	 */
	public static final int STATUS_NA = -1;
	public static final int STATUS_NEW = 0;
	public static final int STATUS_ACTIVE = 1;
	public static final int STATUS_CLOSED = 2;
	
	/**
	 * Shared instance; it holds no state, so one object serves every sort.
	 */
	public static final DataSegmentInfosComparator DATA_SEGMENT_INFOS_COMPARATOR = new DataSegmentInfosComparator();
	
	/**
	 * The ID of the segment
	 */
	protected String segmentId;
	
	/**
	 * The date when the segment has been created
	 */
	protected long segmentCreationDate;

	/**
	 * The date when the segment has been updated
	 */
	protected long segmentUpdateDate;
	
	/**
	 * The date of the first data unit stored in the segment
	 */
	protected long segmentFirstDate;

	/**
	 * The date of the last data unit stored in the segment
	 */
	protected long segmentLastDate;
	
	/**
	 * The status of the segment:
	 * 0 = new
	 * 1 = active
	 * 2 = closed
	 */
	protected int status = STATUS_NEW;
	
	/**
	 * The total number of segments for the LBM
	 */
	protected int totalNumberOfSegments = -1;
	
	/**
	 * The max size or a segment
	 */
	protected long maxSegmentSize = Configuration.getInstance().getPropertiesManager()
		.getPropertyAsLong("data.store.maxSegmentSize", 5l*1024*1024*1024);
	
	/**
	 * Additional transient objects
	 */
	protected transient ZalmerioDataSegmentFilesInfo filesInfo;
	
	/**
	 * Transient, like filesInfo, so both are null after Java deserialization and must be set again
	 * by the caller.
	 */
	protected transient DataCommits dataCommits;
	
	protected static final Logger log = Logger.getLogger(DataSegmentInfo.class);
	
	public DataSegmentInfo() {
		super();
	}

	/**
	 * Creation time is stamped now. loadDataSegmentInfo overwrites it with the stored value when
	 * one is present.
	 */
	public DataSegmentInfo(String segmentId) {
		super();
		this.segmentId = segmentId;
		this.segmentCreationDate = System.currentTimeMillis();
	}
	
	public void close() {
		setStatus(STATUS_CLOSED);
	}
	
	public boolean isClosed() {
		return getStatus() == STATUS_CLOSED;
	}
	
	public void setActive() {
		setStatus(STATUS_ACTIVE);
	}
	
	public boolean isActive() {
		return getStatus() == STATUS_ACTIVE;
	}
	
	public boolean isNew() {
		return getStatus() == STATUS_NEW;
	}
	
	public String getSegmentIdAsString() {
		return String.valueOf(getSegmentId());
	}
	
	
	/**
	 * Writes segmentInfo.prop into the given directory, replacing any existing file. A null info
	 * writes nothing. totalNumberOfSegments, maxSegmentSize and the transient fields are not
	 * saved, so they come back at their defaults on load. I/O errors are thrown to the caller.
	 */
	public static void saveDataSegmentInfo(DataSegmentInfo dataSegmentInfo, String dataSegmentDirectory)
	throws Exception {
		if (dataSegmentInfo != null) {
			File dataSegmentInfoFile =
				new File(dataSegmentDirectory, DataSegmentInfo.DATA_SEGMENT_INFO_FILE_NAME);
			
			Properties prop = new Properties();
			
			prop.put(DataSegmentInfo.SEGMENT_ID_PROP_NAME, dataSegmentInfo.getSegmentIdAsString());
			prop.put(DataSegmentInfo.SEGMENT_CREATION_DATE_PROP_NAME, String.valueOf(dataSegmentInfo.getSegmentCreationDate()));
			prop.put(DataSegmentInfo.SEGMENT_UPDATE_DATE_PROP_NAME, String.valueOf(dataSegmentInfo.getSegmentUpdateDate()));
			prop.put(DataSegmentInfo.SEGMENT_FIRST_DATE_PROP_NAME, String.valueOf(dataSegmentInfo.getSegmentFirstDate()));
			prop.put(DataSegmentInfo.SEGMENT_LAST_DATE_PROP_NAME, String.valueOf(dataSegmentInfo.getSegmentLastDate()));
			prop.put(DataSegmentInfo.SEGMENT_STATUS_PROP_NAME, String.valueOf(dataSegmentInfo.getStatus()));
			
			FileOutputStream out = null;
			try {
				// The finally block closes the stream even when store fails, so the file handle is
				// not held.
				out = new FileOutputStream(dataSegmentInfoFile);
				prop.store(out, "Data segment " + dataSegmentInfo.getSegmentId() + " information");
			}
			finally {
				if (out != null) {
					out.close();
				}
			}
		}
	}
	
	public static DataSegmentInfo loadDataSegmentInfo(String lbmId, String dataSegmentId) {
		return loadDataSegmentInfo(lbmId, dataSegmentId, DATA_SEGMENT_INFO_FILE_NAME);
	}
	
	/**
	 * Returns null when the file is missing, cannot be read (logged), or has no segmentId. A
	 * missing or empty value leaves that field at its default. A non-numeric value throws
	 * NumberFormatException, because parsing happens outside the try.
	 */
	public static DataSegmentInfo loadDataSegmentInfo(String lbmId, String dataSegmentId, String dataSegmentsInfoFileName) {
		Properties prop = new Properties();
		
		FileInputStream in = null; 
		
		try {
	        File indexMaxRefFile = 
	        		new File(DefaultIndexingHelper.getIndexDirectory(lbmId, dataSegmentId), 
	        				dataSegmentsInfoFileName);
		
			if (!indexMaxRefFile.exists()) {
				return null;
			}
			
			in = new FileInputStream(indexMaxRefFile);
			
            prop.load(in);  
		}
        catch(Exception e) {
        	log.error("failed to read index max ref file for " + lbmId, e); 
        	
        	return null;
        }
        finally {
            if (in != null) {
                try {in.close();}catch(Exception ee){}
            }
        }
        
		DataSegmentInfo indexMaxRef = null;
		
		String property = null;
        
		String id = prop.getProperty(SEGMENT_ID_PROP_NAME); 
		
		// Without an id there is no segment to build, so the result stays null.
		if (id != null) {
	        indexMaxRef = new DataSegmentInfo(id);
	        
	        property = prop.getProperty(SEGMENT_CREATION_DATE_PROP_NAME);
	        if ((property != null) && (property.length() > 0)) {
	        	long value = Long.parseLong(property);
	        	
	        	indexMaxRef.setSegmentCreationDate(value);
	        }
	
	        property = prop.getProperty(SEGMENT_UPDATE_DATE_PROP_NAME);
	        if ((property != null) && (property.length() > 0)) {
	        	long value = Long.parseLong(property);
	        	
	        	indexMaxRef.setSegmentUpdateDate(value);
	        }
	
	        property = prop.getProperty(SEGMENT_FIRST_DATE_PROP_NAME);
	        if ((property != null) && (property.length() > 0)) {
	        	long value = Long.parseLong(property);
	        	
	        	indexMaxRef.setSegmentFirstDate(value);
	        }

	        property = prop.getProperty(SEGMENT_LAST_DATE_PROP_NAME);
	        if ((property != null) && (property.length() > 0)) {
	        	long value = Long.parseLong(property);
	        	
	        	indexMaxRef.setSegmentLastDate(value);
	        }
	        
	        property = prop.getProperty(SEGMENT_STATUS_PROP_NAME);
	        if ((property != null) && (property.length() > 0)) {
	        	int status = Integer.parseInt(property);
	        	
	        	indexMaxRef.setStatus(status);
	        }
		}
        
        return indexMaxRef;
	}
	
	/**
	 * @return the lastDataCommit
	 */
	public DataCommit getLastDataCommit() {
		// Null until setDataCommits is called, which is always the case after deserialization.
		if (dataCommits != null) {
			return dataCommits.getLastDataCommit();
		}
		else {
			return null;
		}
	}

	/**
	 * Sort DataSegmentInfos by segment ID
	 */
	static class DataSegmentInfosComparator implements Comparator {
		/**
		 * Nulls sort first. Ids are compared as ints, not strings, so "9" sorts before "10". Every
		 * id must parse as an int, or NumberFormatException is thrown.
		 */
		public int compare(Object arg0, Object arg1) {
			if (arg0 == arg1) {
				return 0;
			}
			else if (arg0 == null) {
				return -1;
			}
			else if (arg1 == null) {
				return 1;
			}
			else {
				DataSegmentInfo info0 = (DataSegmentInfo) arg0;
				DataSegmentInfo info1 = (DataSegmentInfo) arg1;	
				
				
				String id0 = info0.getSegmentId();
				String id1 = info1.getSegmentId();
				
				int index0 = Integer.parseInt(id0);
				int index1 = Integer.parseInt(id1);

				if (index0 == index1) {
					return 0;
				}
				else if (index0 > index1) {
					return 1;
				}
				else {
					return -1;
				}
			}
		}
	}

	/**
	 * Identifies if the specified date range is within the range specified by the segment.
	 * @param startTime the start time of the range to check
	 * @param endTime the end time of the range to check
	 * @return true if the range specified by startTime and endTime and the range specified by the segment overlap, false otherwise
	 */
	public boolean isInDateRange(long startTime, long endTime) {
		// Both ends are inclusive. A segment covering 100..200 overlaps a query of 200..300, but
		// not one of 201..300.
		long dataStartTime = getSegmentFirstDate();
		long dataEndTime = getSegmentLastDate();
		
		return (dataEndTime >= startTime) && (dataStartTime <= endTime);
	}

	public String toString() {
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		
		String created = sdf.format(new Date(getSegmentCreationDate()));
		String modified = sdf.format(new Date(getSegmentUpdateDate()));

		String first = sdf.format(new Date(getSegmentFirstDate()));
		String last = sdf.format(new Date(getSegmentLastDate()));
		
		return "Segment " + getSegmentId() + 
			", first data = " + first + 
			", last data = " + last + 
			", created = " + created +
			", modified " + modified;
	}
	
	/**
	 * @return the segmentId
	 */
	public String getSegmentId() {
		return segmentId;
	}

	/**
	 * @param segmentId the segmentId to set
	 */
	public void setSegmentId(String segmentId) {
		this.segmentId = segmentId;
	}

	/**
	 * @return the segmentCreationDate
	 */
	public long getSegmentCreationDate() {
		return segmentCreationDate;
	}

	/**
	 * @param segmentCreationDate the segmentCreationDate to set
	 */
	public void setSegmentCreationDate(long segmentCreationDate) {
		this.segmentCreationDate = segmentCreationDate;
	}

	/**
	 * @return the segmentUpdateDate
	 */
	public long getSegmentUpdateDate() {
		return segmentUpdateDate;
	}

	/**
	 * @param segmentUpdateDate the segmentUpdateDate to set
	 */
	public void setSegmentUpdateDate(long segmentUpdateDate) {
		this.segmentUpdateDate = segmentUpdateDate;
	}

	/**
	 * @return the segmentFirstDate
	 */
	public long getSegmentFirstDate() {
		return segmentFirstDate;
	}

	/**
	 * @param segmentFirstDate the segmentFirstDate to set
	 */
	public void setSegmentFirstDate(long segmentFirstDate) {
		this.segmentFirstDate = segmentFirstDate;
	}

	/**
	 * @return the segmentLastDate
	 */
	public long getSegmentLastDate() {
		return segmentLastDate;
	}

	/**
	 * @param segmentLastDate the segmentLastDate to set
	 */
	public void setSegmentLastDate(long segmentLastDate) {
		this.segmentLastDate = segmentLastDate;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * @return the maxSegmentSize
	 */
	public long getMaxSegmentSize() {
		// The default comes from data.store.maxSegmentSize, else 5*1024*1024*1024 = 5368709120
		// bytes. The leading 5l keeps the arithmetic in long, so it does not overflow int.
		return maxSegmentSize;
	}

	/**
	 * @param maxSegmentSize the maxSegmentSize to set
	 */
	public void setMaxSegmentSize(long maxSegmentSize) {
		this.maxSegmentSize = maxSegmentSize;
	}

	/**
	 * @return the totalNumberOfSegments
	 */
	public int getTotalNumberOfSegments() {
		return totalNumberOfSegments;
	}

	/**
	 * @param totalNumberOfSegments the totalNumberOfSegments to set
	 */
	public void setTotalNumberOfSegments(int totalNumberOfSegments) {
		this.totalNumberOfSegments = totalNumberOfSegments;
	}

	/**
	 * @return the dataCommits
	 */
	public DataCommits getDataCommits() {
		return dataCommits;
	}

	/**
	 * @param dataCommits the dataCommits to set
	 */
	public void setDataCommits(DataCommits dataCommits) {
		this.dataCommits = dataCommits;
	}

	/**
	 * @return the filesInfo
	 */
	public ZalmerioDataSegmentFilesInfo getFilesInfo() {
		return filesInfo;
	}

	/**
	 * @param filesInfo the filesInfo to set
	 */
	public void setFilesInfo(ZalmerioDataSegmentFilesInfo filesInfo) {
		this.filesInfo = filesInfo;
	}
}
