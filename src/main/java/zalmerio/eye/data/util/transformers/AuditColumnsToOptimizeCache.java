/*
 * Shared single instance that maps a log id to flags marking which columns, counted from a start
 * column, are in a configured set of column names. getIndexesForLbm first checks a cache whose
 * entries expire after being written. On a miss it fills the entry under a lock through
 * fillCacheForLogId, which reads the log's record mask mapping of column names to indexes. An
 * equal flag array already in KNOWN_MAPPINGS is reused. invalidateCacheForLogId drops one entry so
 * the next call recomputes it.
 */
package zalmerio.eye.data.util.transformers;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.util.StringUtil;

public class AuditColumnsToOptimizeCache {
	protected Logger log = Logger.getLogger(AuditColumnsToOptimizeCache.class.getName());

	private static AuditColumnsToOptimizeCache current;

	/**
	 * Field initializers run before this body, so FIELDS_TO_INTERNALIZE already holds the
	 * configured value when it is split on ";".
	 */
	private AuditColumnsToOptimizeCache() {
		if (StringUtil.isNotEmpty(FIELDS_TO_INTERNALIZE)) {
			FIELDS_TO_INTERNALIZE_ARRAY = FIELDS_TO_INTERNALIZE.split(";");
		}
	}

	/**
	 * current is checked again inside the lock, so two threads that pass the first check together
	 * still create only one instance.
	 */
	public static AuditColumnsToOptimizeCache getInstance() {
		if (current == null) {
			synchronized (AuditColumnsToOptimizeCache.class) {
				if (current == null) {
					current = new AuditColumnsToOptimizeCache();
				}
			}
		}
		return current;
	}

	public boolean FIELDS_INTERNALIZE_ENABLED = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("audit.optimize.columns.enabled", true);
	public int TIME_TO_CACHE_LOG_TO_AUDITY_MAPPING = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsInt("audit.optimize.columns.timeoutInSecodns", 3 * 60 * 1000);
	public String FIELDS_TO_INTERNALIZE = Configuration.getInstance().getPropertiesManager().getProperty(
			"audit.optimize.columns",
			"xacategory;xasubcategory;xastatus;xauserstatus;xacontexttype;xacontextclass");

	public String[] FIELDS_TO_INTERNALIZE_ARRAY = null;
	/**
	 * Arrays here are handed to every log id whose flags are equal, so callers share one array
	 * instance. The list grows only from fillCacheForLogId, which runs inside getIndexesForLbm's
	 * lock.
	 */
	public List<boolean[]> KNOWN_MAPPINGS = new ArrayList<boolean[]>();
	// logId -> flags of the columns to optimize
	private Cache<Object, boolean[]> LOGID_TO_OPTIMIZED_FIELDS_INDEXES = CacheBuilder.newBuilder()
			.expireAfterWrite(TIME_TO_CACHE_LOG_TO_AUDITY_MAPPING, TimeUnit.SECONDS).build();

	/**
	 * Returns null only when the feature is disabled. If anything throws, it returns an all-false
	 * array of numOfColumns that is not cached, so the next call tries again.
	 */
	public boolean[] getIndexesForLbm(Object logId, int numOfColumns, int colIndex) {
		if (FIELDS_INTERNALIZE_ENABLED == false) {
			return null;
		}

		try {
			boolean[] indexListForLbm = LOGID_TO_OPTIMIZED_FIELDS_INDEXES.getIfPresent(logId);
			if (indexListForLbm != null) {
				return indexListForLbm;
			}
			synchronized (this) {
				// The cache is read again inside the lock because another thread may have filled
				// the entry between the first check and taking the lock.
				indexListForLbm = LOGID_TO_OPTIMIZED_FIELDS_INDEXES.getIfPresent(logId);
				if (indexListForLbm != null) {
					return indexListForLbm;
				}
				indexListForLbm = fillCacheForLogId(logId, numOfColumns, colIndex);
				if (indexListForLbm == null) {
					indexListForLbm = new boolean[numOfColumns];
				}
				LOGID_TO_OPTIMIZED_FIELDS_INDEXES.put(logId, indexListForLbm);
				return indexListForLbm;
			}
		} catch (Throwable t) {
			log.error("failed to get or fill cache for log id " + logId, t);
			return new boolean[numOfColumns];
		}
	}

	/**
	 * Returns all-false flags when no column names are configured or the log has no column
	 * mapping.
	 */
	private boolean[] fillCacheForLogId(Object logId, int numOfColumns, int colIndex) {
		boolean[] indexListFlagArray = new boolean[numOfColumns];
		if (FIELDS_TO_INTERNALIZE_ARRAY == null) {
			return indexListFlagArray;
		}
		try {
			Map<String, Integer> columnsNamesToIndexes = null;

			// we need to make sure we browse audity files - since columns number is static
			// for specific audity file, it's ok to cache for all options
			LogBrowsingManager logBrowserManager = SiteManagment.getInstance()
					.getLogBrowserManager((String) logId, true);
			if (logBrowserManager != null) {
				RecordMask recordMask = logBrowserManager.getRecordMask();
				if (recordMask != null) {
					columnsNamesToIndexes = recordMask.getColumnsNamesToIndexes();
				}
			}

			if (columnsNamesToIndexes == null) {
				// no column mapping available for this log
				return indexListFlagArray;
			}

			// mark the indexes of the fields to internalize, relative to colIndex
			for (String curr : FIELDS_TO_INTERNALIZE_ARRAY) {
				Integer tempIndex = columnsNamesToIndexes.get(curr);
				if (tempIndex != null) {
					// Indexes are made relative to colIndex. For example, xastatus at index 7 with
					// colIndex 5 sets flag 2. Indexes below colIndex, or at colIndex +
					// numOfColumns and above, are skipped.
					int currIndex = tempIndex - colIndex;
					if (currIndex >= 0 && currIndex < indexListFlagArray.length) {
						indexListFlagArray[currIndex] = true;
					}
				}
			}

			// reuse an equal known mapping instead of keeping a new array
			for (boolean[] knownMapping : KNOWN_MAPPINGS) {
				// Arrays.equals compares length and contents, so only a mapping with exactly the
				// same flags is reused.
				if (Arrays.equals(knownMapping, indexListFlagArray)) {
					return knownMapping;
				}
			}
			KNOWN_MAPPINGS.add(indexListFlagArray);

		} catch (Exception e) {
			// Whatever flags were set before the failure are still returned, but that array is not
			// added to KNOWN_MAPPINGS.
			log.error("failed to get or fill cache for log id " + logId, e);
			// let the function continue
		}
		return indexListFlagArray;
	}

	/**
	 * Does nothing when the feature is disabled, because entries are only stored while it is
	 * enabled.
	 */
	public void invalidateCacheForLogId(Object logId) {
		if (FIELDS_INTERNALIZE_ENABLED) {
			LOGID_TO_OPTIMIZED_FIELDS_INDEXES.invalidate(logId);
		}
	}
}
