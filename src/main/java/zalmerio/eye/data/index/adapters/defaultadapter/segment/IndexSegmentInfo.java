/*
 * Holds the saved metadata of one index segment of a log: its id, format version, creation and
 * update times, the time span and reference keys of its data, lifecycle status, indexing flags and
 * a transient error state. saveIndexSegmentInfo writes these fields as a properties file and then
 * pushes the info into the log's LogInfo. loadIndexSegmentInfo reads the file back from the
 * segment directory and falls back to defaults for keys that are absent. When the file is missing,
 * unreadable or has no id, and the caller asks for it, handleUnusableInfo uses a marker file to
 * give the segment a grace period before deleting its whole directory. isInDateRange and
 * isInRefRange let callers skip segments that cannot hold data for a query window.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.segment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;

public class IndexSegmentInfo implements Serializable, Cloneable {

	private static final long serialVersionUID = 2488468399052069509L;

	public static final String INDEX_SEGMENT_INFO_FILE_NAME = "segmentInfo.prop";
	public static final String INDEX_SEGMENT_INFO_ERROR_FILE_NAME = "segmentInfo.err";

	public static final String SEGMENT_ID_PROP_NAME = "segmentId";
	public static final String SEGMENT_VERSION_PROP_NAME = "segmentVersion";
	public static final String SEGMENT_CREATION_DATE_PROP_NAME = "segmentCreationDate";
	public static final String SEGMENT_UPDATE_DATE_PROP_NAME = "segmentUpdateDate";

	public static final String SEGMENT_FIRST_DATE_PROP_NAME = "segmentFirstDate";
	public static final String SEGMENT_LAST_DATE_PROP_NAME = "segmentLastDate";

	public static final String SEGMENT_MIN_REF_KEY_PROP_NAME = "segmentMinRefKey";
	public static final String SEGMENT_MAX_REF_KEY_PROP_NAME = "segmentMaxRefKey";

	public static final String SEGMENT_STATUS_PROP_NAME = "status";
	public static final String SEGMENT_HAS_PENDING_COMMITS_DELETIONS_PROP_NAME = "hasPendingCommitsDeletions";
	public static final String FORCE_DELETION_PROP_NAME = "forceDeletion";
	public static final String OPTIMIZED_PROP_NAME = "optimized";

	public static final String TIME_ZONE_PROP_NAME = "timeZone";
	public static final String SPLIT_IP_TOKENS_PROP_NAME = "splitIpTokens";
	public static final String OPTIMIZE_NULL_SEARCH_PROP_NAME = "optimizeNullSearch";

	/**
	 * Read once from configuration when the class loads; only toString uses it.
	 */
	public static final String DATE_FORMAT = Configuration.getInstance()
			.getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");

	/**
	 * Saved as plain integers under the status key; setStatus does no check, so a file holding any
	 * other number loads unchanged.
	 */
	public static final int STATUS_NA = -1;
	public static final int STATUS_NEW = 0;
	public static final int STATUS_ACTIVE = 1;
	public static final int STATUS_CLOSED = 2;
	public static final int STATUS_MARKED_FOR_DELETION = 3;
	public static final int STATUS_IS_TEMPORARY = 4;

	/**
	 * Shared, stateless instance that orders segments by numeric segment id.
	 */
	public static final IndexSegmentInfosComparator INDEX_SEGMENT_INFOS_COMPARATOR = new IndexSegmentInfosComparator();

	/**
	 * 600000 ms is ten minutes, the grace period between creating the error marker file and
	 * deleting the segment directory.
	 */
	protected static final long MIN_ERROR_AGE_FOR_DELETION = 600000L;
	
	/**
	 * Written under segmentVersion; a file without that key loads as version 0.
	 */
	public static final byte INDEX_SEGMENT_INFO_VERSION_1 = 1;
	public static final byte INDEX_SEGMENT_INFO_CURRENT_VERSION = INDEX_SEGMENT_INFO_VERSION_1;

	/**
	 * Both limits are read from configuration each time an instance is built and are neither saved
	 * nor loaded with the properties file; the size default is 10 × 1024³.
	 */
	protected long maxSegmentSize = Configuration
			.getInstance()
			.getPropertiesManager()
			.getPropertyAsLong(
					"index.adapters.defaultadapter.maxSegmentSize",
					10737418240L);
	protected long maxSegmentDocs = Configuration
			.getInstance()
			.getPropertiesManager()
			.getPropertyAsLong(
					"index.adapters.defaultadapter.maxSegmentDocs",
					50000000L);

	/**
	 * Starts at 0 but both constructors set it to the current version, and loading replaces it
	 * with the stored value.
	 */
	protected byte version = 0;
	
	protected String lbmId;
	protected String segmentId;
	protected long segmentCreationDate;
	protected long segmentUpdateDate;

	protected long segmentFirstDate;
	protected long segmentLastDate;

	protected String segmentMinRefKey;
	protected String segmentMaxRefKey;
	
	protected int status = STATUS_NEW;
	/**
	 * Stays -1 until a caller sets it; it is not saved.
	 */
	protected int totalNumberOfSegments = -1;
	protected boolean hasPendingCommitsDeletions = false;
	protected boolean forceDeletion = false;
	protected boolean optimized = false;
	
	/**
	 * Zone the segment's timestamps were recorded in. Constructors take the JVM default, loading
	 * replaces it with the stored zone, and isInDateRange compares it with the log's zone.
	 */
	protected String timeZoneId = null;
	/**
	 * The configured value only lasts until a load: loadIndexSegmentInfo sets true whenever the
	 * key is absent, whatever the configuration says.
	 */
	protected boolean splitIpTokens = Configuration
		.getInstance()
		.getPropertiesManager().getPropertyAsBoolean(
				"index.adapters.defaultadapter.splitIpTokens", false);
	
	/**
	 * As with splitIpTokens, loading overrides the configured value, here with false when the key
	 * is absent.
	 */
	protected boolean optimizeNullSearch = Configuration
		.getInstance()
		.getPropertiesManager().getPropertyAsBoolean(
				"index.adapters.defaultadapter.optimizeNullSearch", false);
	
	/**
	 * Error state lives only in memory and is not saved; a timestamp above zero is what isError
	 * treats as an error, and -1 means none.
	 */
	protected String errorMessage = null;
	protected long errorTimestamp = -1L;
	
	protected static final Logger log = Logger
			.getLogger(IndexSegmentInfo.class);

	/**
	 * Leaves lbmId and segmentId null and the creation date 0.
	 */
	public IndexSegmentInfo() {
		
		this.timeZoneId = TimeZone.getDefault().getID();
		this.version = INDEX_SEGMENT_INFO_CURRENT_VERSION;
	}

	/**
	 * The creation date is the current time; loadIndexSegmentInfo overwrites it with the stored
	 * value when the file has one.
	 */
	public IndexSegmentInfo(String lbmId, String segmentId) {

		this.lbmId = lbmId;
		this.segmentId = segmentId;
		this.segmentCreationDate = System.currentTimeMillis();

		this.timeZoneId = TimeZone.getDefault().getID();
		
		this.version = INDEX_SEGMENT_INFO_CURRENT_VERSION;
	}

	/**
	 * The status helpers below only assign or compare the status code; no order between states is
	 * enforced.
	 */
	public void close() {

		setStatus(STATUS_CLOSED);
	}
	
	public boolean isClosed() {

		return (getStatus() == STATUS_CLOSED);
	}

	public void setActive() {

		setStatus(STATUS_ACTIVE);
	}
	
	public boolean isActive() {

		return (getStatus() == STATUS_ACTIVE);
	}

	public boolean isNew() {

		return (getStatus() == STATUS_NEW);
	}
	
	public void setMarkedForDeletion() {

		setStatus(STATUS_MARKED_FOR_DELETION);
	}
	
	public boolean isMarkedForDeletion() {

		return (getStatus() == STATUS_MARKED_FOR_DELETION);
	}

	public void setTemporary() {

		setStatus(STATUS_IS_TEMPORARY);
	}
	
	public boolean isTemporary() {

		return (getStatus() == STATUS_IS_TEMPORARY);
	}
	
	/**
	 * String.valueOf turns a null id into the text "null" rather than throwing, so that text would
	 * be saved as the id.
	 */
	public String getSegmentIdAsString() {

		return String.valueOf(this.getSegmentId());
	}

	/**
	 * A null info does nothing. The caller picks the directory, while loading resolves it through
	 * DefaultIndexingHelper.getIndexDirectory, so the same directory must be passed for a later
	 * load to find the file. Write failures propagate to the caller.
	 */
	public static void saveIndexSegmentInfo(IndexSegmentInfo info,
			String directory) throws Exception {

		if (info != null) {
			File indexSegmentInfoFile = new File(directory,
					INDEX_SEGMENT_INFO_FILE_NAME);
			Properties prop = new Properties();

			prop.put(SEGMENT_VERSION_PROP_NAME, String.valueOf(info.getVersion()));
			
			prop.put(SEGMENT_ID_PROP_NAME, info.getSegmentIdAsString());
			prop.put(SEGMENT_CREATION_DATE_PROP_NAME,
					String.valueOf(info.getSegmentCreationDate()));
			prop.put(SEGMENT_UPDATE_DATE_PROP_NAME,
					String.valueOf(info.getSegmentUpdateDate()));
			
			prop.put(SEGMENT_FIRST_DATE_PROP_NAME,
					String.valueOf(info.getSegmentFirstDate()));
			prop.put(SEGMENT_LAST_DATE_PROP_NAME,
					String.valueOf(info.getSegmentLastDate()));
			
			// Properties rejects null values with NullPointerException, so the optional reference
			// keys are added only when set.
			if(info.getSegmentMinRefKey() != null) {
				
				prop.put(SEGMENT_MIN_REF_KEY_PROP_NAME, info.getSegmentMinRefKey());
			}
			if(info.getSegmentMaxRefKey() != null) {
				
				prop.put(SEGMENT_MAX_REF_KEY_PROP_NAME, info.getSegmentMaxRefKey());
			}
			
			prop.put(SEGMENT_STATUS_PROP_NAME, String.valueOf(info.getStatus()));
			prop.put(SEGMENT_HAS_PENDING_COMMITS_DELETIONS_PROP_NAME, String.valueOf(info.hasPendingCommitsDeletions));
			
			prop.put(FORCE_DELETION_PROP_NAME, String.valueOf(info.isForceDeletion()));
			prop.put(OPTIMIZED_PROP_NAME, String.valueOf(info.isOptimized()));
			
			// timeZoneId must be non-null here for the same reason; both constructors set it.
			prop.put(TIME_ZONE_PROP_NAME, info.getTimeZoneId());
			
			prop.put(SPLIT_IP_TOKENS_PROP_NAME, String.valueOf(info.isSplitIpTokens()));
			prop.put(OPTIMIZE_NULL_SEARCH_PROP_NAME, String.valueOf(info.isOptimizeNullSearch()));
			
			FileOutputStream out = null;

			try {
				
				out = new FileOutputStream(indexSegmentInfoFile);
				// store replaces the whole file.
				prop.store(out, "Index segment " + info.getSegmentId() + " information");
				
			    // Runs only after store succeeds, so a failed write leaves the LogInfo untouched;
			    // the stream is still closed in finally.
			    LogInfo logInfo = LogsManager.getInstance().getLogInfo(info.getLbmId());
			    if(logInfo != null) {
			    	
			    	logInfo.updateFromIndexSegmentInfo(info);
			    }
				
			} finally {
				
				if (out != null) {
					out.close();
				}
			}
		}
	}

	/**
	 * Uses the default file name and returns null, without touching the disk, when the file is
	 * unusable.
	 */
	public static IndexSegmentInfo loadIndexSegmentInfo(String lbmId,
			String segmentId) {

		return loadIndexSegmentInfo(lbmId, segmentId, false);
	}

	public static IndexSegmentInfo loadIndexSegmentInfo(String lbmId,
			String segmentId, boolean removeIfUnusable) {

		return loadIndexSegmentInfo(lbmId, segmentId,
				INDEX_SEGMENT_INFO_FILE_NAME, removeIfUnusable);
	}

	/**
	 * Returns null when the file is missing or unreadable and removeIfUnusable is false; when it
	 * is true, the result of handleUnusableInfo is returned instead. Values are parsed outside the
	 * try, so a malformed number throws NumberFormatException to the caller.
	 */
	public static IndexSegmentInfo loadIndexSegmentInfo(String lbmId,
			String segmentId, String indexSegmentInfoFileName,
			boolean removeIfUnusable) {

		Properties prop = new Properties();
		FileInputStream in = null;
		File indexMaxRefFile = new File(DefaultIndexingHelper.getIndexDirectory(lbmId,
				segmentId), indexSegmentInfoFileName);
		try {

			if (!indexMaxRefFile.exists()) {
				
				if(removeIfUnusable) {
					
					return handleUnusableInfo(lbmId, segmentId, "Index segment info property file " + indexMaxRefFile + " does not exist");
				} else {
					
					return null;
				}
			}

			in = new FileInputStream(indexMaxRefFile);
			prop.load(in);

		} catch (Exception e) {

			// Any failure opening or loading the file takes this path.
			log.error("Failed to read index max ref file for " + lbmId, e);
			
			if(removeIfUnusable) {
				
				return handleUnusableInfo(lbmId, segmentId, "Failed to read index segment info property file " + indexMaxRefFile);
			} else {
			
				return null;
			}

		} finally {

			if (in != null) {

				// A failure to close is ignored because the properties are already in memory.
				try {

					in.close();

				} catch (Exception e) {

				}
			}
		}

		IndexSegmentInfo info = null;

		// The id stored in the file is used for the new info, while directory lookups below keep
		// using the segmentId argument; the two can differ.
		String id = prop.getProperty(SEGMENT_ID_PROP_NAME);
		if (id != null) {
			
			// A successful read with an id removes any leftover error marker, so the ten-minute
			// grace period starts over if the segment becomes unusable again.
			File indexSegmentDirectory = new File(DefaultIndexingHelper.getIndexDirectory(lbmId, segmentId));
			File indexSegmentErrorFile = new File(indexSegmentDirectory, INDEX_SEGMENT_INFO_ERROR_FILE_NAME);
			if(indexSegmentErrorFile.exists()) {
				
				try {

					FileUtil.deleteFile(indexSegmentErrorFile);

				} catch (IOException e) {

					log.error("Failed to delete index segment error file " + indexSegmentErrorFile, e);
				}
			}

			info = new IndexSegmentInfo(lbmId, id);
			
			String property = prop.getProperty(SEGMENT_VERSION_PROP_NAME);
			if (property != null && property.length() > 0) {

				byte version = Byte.parseByte(property);
				info.setVersion(version);
			} else {
				
				// A missing or empty version loads as 0, distinct from the current version 1.
				info.setVersion((byte) 0);
			}
			
			property = prop.getProperty(SEGMENT_CREATION_DATE_PROP_NAME);
			if (property != null && property.length() > 0) {

				long value = Long.parseLong(property);
				info.setSegmentCreationDate(value);
			}
			
			property = prop.getProperty(SEGMENT_UPDATE_DATE_PROP_NAME);
			if (property != null && property.length() > 0) {

				long value = Long.parseLong(property);
				info.setSegmentUpdateDate(value);
			}
			
			property = prop.getProperty(SEGMENT_FIRST_DATE_PROP_NAME);
			if (property != null && property.length() > 0) {

				long value = Long.parseLong(property);
				info.setSegmentFirstDate(value);
			}
			
			property = prop.getProperty(SEGMENT_LAST_DATE_PROP_NAME);
			if (property != null && property.length() > 0) {

				long value = Long.parseLong(property);
				info.setSegmentLastDate(value);
			}
			
			property = prop.getProperty(SEGMENT_MIN_REF_KEY_PROP_NAME);
			if (property != null && property.length() > 0) {

				info.setSegmentMinRefKey(property);
			}
			
			property = prop.getProperty(SEGMENT_MAX_REF_KEY_PROP_NAME);
			if (property != null && property.length() > 0) {

				info.setSegmentMaxRefKey(property);
			} else {
				
				// When the file has no max key, it falls back to the segment's index properties
				// under "maxRefKey"; if neither has one, the key stays null.
				Properties maxRefProperties = DefaultIndexingHelper.getIndexProperties(lbmId, segmentId);
				if(maxRefProperties != null) {
					
					property = maxRefProperties.getProperty("maxRefKey");
					if (property != null && property.length() > 0) {

						info.setSegmentMaxRefKey(property);
					}
				}
			}
			
			// With no status key, the info keeps STATUS_NEW from the field default.
			property = prop.getProperty(SEGMENT_STATUS_PROP_NAME);
			if (property != null && property.length() > 0) {

				int status = Integer.parseInt(property);
				info.setStatus(status);
			}
			
			property = prop.getProperty(SEGMENT_HAS_PENDING_COMMITS_DELETIONS_PROP_NAME);
			if (property != null && property.length() > 0) {

				boolean hasPendingDeletions = Boolean.parseBoolean(property);
				info.setHasPendingCommitsDeletions(hasPendingDeletions);
			}
			
			property = prop.getProperty(FORCE_DELETION_PROP_NAME);
			if (property != null && property.length() > 0) {

				boolean forceDeletion = Boolean.parseBoolean(property);
				info.setForceDeletion(forceDeletion);
			}
			
			property = prop.getProperty(OPTIMIZED_PROP_NAME);
			if (property != null && property.length() > 0) {

				boolean optimized = Boolean.parseBoolean(property);
				info.setOptimized(optimized);
			}
			
			// With no zone key, the JVM default from the constructor stays.
			property = prop.getProperty(TIME_ZONE_PROP_NAME);
			if (property != null && property.length() > 0) {

				info.setTimeZoneId(property);
			}
			
			property = prop.getProperty(SPLIT_IP_TOKENS_PROP_NAME);
			if (property != null && property.length() > 0) {

				boolean splitIpTokens = Boolean.parseBoolean(property);
				info.setSplitIpTokens(splitIpTokens);
			} else {
				
				// A missing key loads as true, ignoring the configured default.
				info.setSplitIpTokens(true);
			}
			
			property = prop.getProperty(OPTIMIZE_NULL_SEARCH_PROP_NAME);
			if (property != null && property.length() > 0) {

				boolean optimizeNullSearch = Boolean.parseBoolean(property);
				info.setOptimizeNullSearch(optimizeNullSearch);
			} else {
				
				// A missing key loads as false, ignoring the configured default.
				info.setOptimizeNullSearch(false);
			}
			
		} else {
			
			// When there is no id and removeIfUnusable is false, null is returned because info was
			// never built.
			if(removeIfUnusable) {
				
				return handleUnusableInfo(lbmId, segmentId, "No segment id found in property file " + indexMaxRefFile);
			}
		}

		return info;
	}
	
	/**
	 * The first call creates an empty marker file and returns a placeholder with the error set.
	 * Later calls read the marker's age from lastModified: found 4 minutes after creation, 240000
	 * < 600000, so a placeholder is returned whose error timestamp is the marker time. Found 11
	 * minutes after, 660000 ≥ 600000, so the whole segment directory is deleted and null is
	 * returned. Null is also returned when the marker cannot be created.
	 */
	protected static IndexSegmentInfo handleUnusableInfo(String lbmId, String segmentId, String errorMessage) {

		IndexSegmentInfo info = null;
		File indexSegmentDirectory = new File(DefaultIndexingHelper.getIndexDirectory(lbmId, segmentId));
		File indexSegmentErrorFile = new File(indexSegmentDirectory, INDEX_SEGMENT_INFO_ERROR_FILE_NAME);
		long errorTimestamp = System.currentTimeMillis();
		if(indexSegmentErrorFile.exists()) {
			
			errorTimestamp = indexSegmentErrorFile.lastModified();
			if((System.currentTimeMillis() - errorTimestamp) >= MIN_ERROR_AGE_FOR_DELETION) {
			
				try {

					FileUtil.deleteFile(indexSegmentDirectory);

				} catch (IOException e) {

					log.error("Failed to delete index segment directory " + indexSegmentDirectory, e);
				}
			} else {
				
				info = new IndexSegmentInfo(lbmId, segmentId);
				info.setErrorMessage(errorMessage);
				info.setErrorTimestamp(errorTimestamp);
			}
		} else {
			
			try {
				
				// If the segment directory itself does not exist, createNewFile throws
				// IOException, the failure is logged and null is returned.
				indexSegmentErrorFile.createNewFile();
				
				info = new IndexSegmentInfo(lbmId, segmentId);
				info.setErrorMessage(errorMessage);
				info.setErrorTimestamp(errorTimestamp);

			} catch (IOException e) {

				log.error("Failed to create index segment error file " + indexSegmentErrorFile, e);
			}
		}
		
		return info;
	}

	/**
	 * Raw Comparator. Null sorts before any info, and ids are compared as integers, so "9" sorts
	 * before "10", unlike string order. A non-numeric id makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	static class IndexSegmentInfosComparator implements Comparator {
		
		public int compare(Object first, Object second) {

			if (first == second) {

				return 0;

			} else if (first == null) {

				return -1;

			} else if (second == null) {

				return 1;
			}

			IndexSegmentInfo info0 = (IndexSegmentInfo) first;
			IndexSegmentInfo info1 = (IndexSegmentInfo) second;

			String id0 = info0.getSegmentId();
			String id1 = info1.getSegmentId();

			int index0 = Integer.parseInt(id0);
			int index1 = Integer.parseInt(id1);

			if (index0 == index1) {

				return 0;

			} else if (index0 > index1) {

				return 1;

			} else {

				return -1;
			}
		}
	}
	
	/**
	 * Inclusive overlap test. A segment spanning 100..200 matches a query of 200..300 because 200
	 * >= 200 and 100 <= 300, but not a query of 201..300. Without a LogInfo for lbmId, the stored
	 * bounds are compared as they are.
	 */
	public boolean isInDateRange(long startTime, long endTime) {
		
		long dataStartTime = getSegmentFirstDate();
		long dataEndTime = getSegmentLastDate();

		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		if(logInfo != null) {
			
			String lbmTimeZoneId = logInfo.getTimeZone();
			
			// compare strings references first, then if needed actual strings
			if(lbmTimeZoneId != timeZoneId && 
					(lbmTimeZoneId == null || timeZoneId == null || !lbmTimeZoneId.equals(timeZoneId))) {
				
				// need to adjust the segment data times to the log's time zone
				TimeZone indexTimeZone = DateUtil.getTimeZone(this.timeZoneId);
				TimeZone lbmTimeZone = DateUtil.getTimeZone(lbmTimeZoneId);

				// Both bounds are shifted from the segment's zone to the log's zone before the
				// overlap test, so a segment indexed under another zone is compared in the log's
				// terms.
				dataStartTime = DateUtil.adjustTimestampToTimezone(lbmTimeZone, indexTimeZone, dataStartTime);
				dataEndTime = DateUtil.adjustTimestampToTimezone(lbmTimeZone, indexTimeZone, dataEndTime);
			}
		}

		return (dataEndTime >= startTime && dataStartTime <= endTime);	
		
	}
	
	/**
	 * Null bounds are open: no query bounds, or a segment with neither key, always matches. The
	 * segment's min must be strictly below maxRef, while its max only needs to be at or above
	 * minRef. A zero from compareToDataRef therefore excludes the segment at the upper end but
	 * keeps it at the lower end.
	 */
	public boolean isInRefRange(StoreFileDataReference minRef, StoreFileDataReference maxRef) {
		
		if(minRef == null && maxRef == null) {
			
			return true;
		}
		
		String segmentMinRefKey = getSegmentMinRefKey();
		// Keys are parsed into references again on every call; a missing key leaves that side
		// open.
		StoreFileDataReference segmentMinRef = (segmentMinRefKey != null) ? StoreFileDataReference.createStoreFileDataReference(segmentMinRefKey) : null;
		
		String segmentMaxRefKey = getSegmentMaxRefKey();
		StoreFileDataReference segmentMaxRef = (segmentMaxRefKey != null) ? StoreFileDataReference.createStoreFileDataReference(segmentMaxRefKey) : null;
		
		if(segmentMinRef == null && segmentMaxRef == null) {
			
			return true;
		}
		
		boolean inRange = true;
		
		if(maxRef != null && segmentMinRef != null) {
			
			inRange = (segmentMinRef.compareToDataRef(maxRef) < 0);
		}
		if(inRange && minRef != null && segmentMaxRef != null) {
			
			inRange = (segmentMaxRef.compareToDataRef(minRef) >= 0);
		}
		
		return inRange;
	}
	
	/**
	 * A new SimpleDateFormat is built on each call, formatting in the JVM default zone; a date
	 * that was never set prints as the epoch.
	 */
	public String toString() {

		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

		String created = sdf.format(new Date(getSegmentCreationDate()));
		String modified = sdf.format(new Date(getSegmentUpdateDate()));
		String first = sdf.format(new Date(getSegmentFirstDate()));
		String last = sdf.format(new Date(getSegmentLastDate()));
		return "Log = " + getLbmId() + ", segment = " + getSegmentId() + ", version = " + this.version + ", first data = " + first
				+ ", last data = " + last + ", created = " + created
				+ ", modified " + modified;
	}
	
	/**
	 * Shallow copy through Object.clone. The fields are primitives and immutable Strings, so the
	 * copy shares no mutable state. Because the class is Cloneable, the catch branch is not
	 * reached and the result is non-null.
	 */
	public Object clone() {

		IndexSegmentInfo result = null;
		try {

			result = (IndexSegmentInfo) super.clone();

		} catch (CloneNotSupportedException e) {

			log.error("Failed to clone index segment info " + this, e);
		}

		return result;
	}

	/**
	 * Stamping the current time is what makes isError return true; clearError resets the timestamp
	 * to -1.
	 */
	public void setError(String errorMessage) {
		
		setErrorMessage(errorMessage);
		setErrorTimestamp(System.currentTimeMillis());
	}
	
	/**
	 * Judged by the timestamp alone, so an error message without a positive timestamp does not
	 * count.
	 */
	public boolean isError() {
		
		return (getErrorTimestamp() > 0L);
	}
	
	public void clearError() {
		
		setErrorMessage(null);
		setErrorTimestamp(-1L);
	}
	
	public byte getVersion() {
		return version;
	}

	public void setVersion(byte version) {
		this.version = version;
	}

	public String getLbmId() {
		return lbmId;
	}

	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}

	public String getSegmentId() {
		return segmentId;
	}

	public void setSegmentId(String segmentId) {
		this.segmentId = segmentId;
	}

	public long getSegmentCreationDate() {
		return segmentCreationDate;
	}

	public void setSegmentCreationDate(long segmentCreationDate) {
		this.segmentCreationDate = segmentCreationDate;
	}

	public long getSegmentUpdateDate() {
		return segmentUpdateDate;
	}

	public void setSegmentUpdateDate(long segmentUpdateDate) {
		this.segmentUpdateDate = segmentUpdateDate;
	}

	public long getSegmentFirstDate() {
		return segmentFirstDate;
	}

	public void setSegmentFirstDate(long segmentFirstDate) {
		this.segmentFirstDate = segmentFirstDate;
	}

	public long getSegmentLastDate() {
		return segmentLastDate;
	}

	public void setSegmentLastDate(long segmentLastDate) {
		this.segmentLastDate = segmentLastDate;
	}

	public String getSegmentMinRefKey() {
		return segmentMinRefKey;
	}

	public void setSegmentMinRefKey(String segmentMinRefKey) {
		this.segmentMinRefKey = segmentMinRefKey;
	}

	public String getSegmentMaxRefKey() {
		return segmentMaxRefKey;
	}

	public void setSegmentMaxRefKey(String segmentMaxRefKey) {
		this.segmentMaxRefKey = segmentMaxRefKey;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getMaxSegmentSize() {
		return maxSegmentSize;
	}

	public void setMaxSegmentSize(long maxSegmentSize) {
		this.maxSegmentSize = maxSegmentSize;
	}

	public long getMaxSegmentDocs() {
		return maxSegmentDocs;
	}

	public void setMaxSegmentDocs(long maxSegmentDocs) {
		this.maxSegmentDocs = maxSegmentDocs;
	}

	public int getTotalNumberOfSegments() {
		return totalNumberOfSegments;
	}

	public void setTotalNumberOfSegments(int totalNumberOfSegments) {
		this.totalNumberOfSegments = totalNumberOfSegments;
	}

	public boolean isHasPendingCommitsDeletions() {
		return hasPendingCommitsDeletions;
	}

	public void setHasPendingCommitsDeletions(boolean hasPendingCommitsDeletions) {
		this.hasPendingCommitsDeletions = hasPendingCommitsDeletions;
	}

	public boolean isForceDeletion() {
		return forceDeletion;
	}

	public void setForceDeletion(boolean forceDeletion) {
		this.forceDeletion = forceDeletion;
	}

	public boolean isOptimized() {
		return optimized;
	}

	public void setOptimized(boolean optimized) {
		this.optimized = optimized;
	}

	public String getTimeZoneId() {
		return timeZoneId;
	}

	public void setTimeZoneId(String timeZoneId) {
		this.timeZoneId = timeZoneId;
	}

	public boolean isSplitIpTokens() {
		return splitIpTokens;
	}

	public void setSplitIpTokens(boolean splitIpTokens) {
		this.splitIpTokens = splitIpTokens;
	}

	public boolean isOptimizeNullSearch() {
		return optimizeNullSearch;
	}

	public void setOptimizeNullSearch(boolean optimizeNullSearch) {
		this.optimizeNullSearch = optimizeNullSearch;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public long getErrorTimestamp() {
		return errorTimestamp;
	}

	public void setErrorTimestamp(long errorTimestamp) {
		this.errorTimestamp = errorTimestamp;
	}
}
