/*
 * Records the settings under which persisted store data was built: an id, data version, record
 * mask, transformer column array, filter query, date filter and encryption info. infosMatch
 * compares two such records and lets configuration properties relax each check.
 * updateFromLbmPersistencyInfo and clone copy one record into another, and getSummary renders a
 * short text form.
 */
package zalmerio.eye.data.store.log;

import java.io.Serializable;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.util.crypto.DataEncryptionInfo;

public class LbmPersistencyInfo implements Serializable, Cloneable {
	private static final long serialVersionUID = -3498306026181857265L;
	
	public static final String LBM_PERSISTENCY_INFO_SER_FILE_NAME = "lbm.ser";
	
	protected String lbmId;
	protected int dataVersion;
	protected long lbmLastModified;
	protected RecordMask recordMask;
	protected int[] expressionTransformersColumns;
	protected String dataFilterQuery;
	protected DateFilter dataDateFilter = null;
	protected DataEncryptionInfo dataEncryptionInfo = null;
	
	protected static final Logger log = Logger.getLogger(LbmPersistencyInfo.class);

	public LbmPersistencyInfo(String lbmId, int dataVersion, RecordMask recordMask, int[] storeDataTransformersColumns) {
		this.lbmId = lbmId;
		this.dataVersion = dataVersion;
		this.expressionTransformersColumns = storeDataTransformersColumns;
	}
	
    /**
     * Returns true when the two records agree, checking version first, then columns, then
     * encryption. When either record is null, the version check is skipped and that side's columns
     * and encryption info count as null.
     */
    public static boolean infosMatch(LbmPersistencyInfo info1, LbmPersistencyInfo info2) {
    	if(info1 != null && info2 != null) {
        	// A version difference fails the match unless
        	// data.store.persistency.dataVersion.ignoreInfoMatch is true.
        	if(info1.getDataVersion() != info2.getDataVersion()) {
        		if(!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.persistency.dataVersion.ignoreInfoMatch", false)) {
        			return false;
        		}
        	}
    	}
    	int[] experssionTransformerColumns1 = info1 != null ? info1.getStoreDataTransformersColumns() : null;
    	int[] experssionTransformerColumns2 = info2 != null ? info2.getStoreDataTransformersColumns() : null;
    	// The same array, or two nulls, needs no comparison. Otherwise a null array counts as
    	// length 0, so null and an empty array match. Equal lengths are compared element by
    	// element, so {3,5} against {3,6} fails at index 1. Unequal lengths fail. Each failure is
    	// skipped if data.store.persistency.checkequals.ignoreMatch is true.
    	if(experssionTransformerColumns1 != experssionTransformerColumns2) {
    		// check if arrays are both NULL or contain same items
        	int expTransColsLength1 = experssionTransformerColumns1 != null ? experssionTransformerColumns1.length : 0;
        	int expTransColsLength2 = experssionTransformerColumns2 != null ? experssionTransformerColumns2.length : 0;
        	if(expTransColsLength1 == expTransColsLength2) {
        		if((experssionTransformerColumns1 != null) && (experssionTransformerColumns2 != null)) {
        		    for(int i = 0; i < experssionTransformerColumns2.length; i++) {
        		    	if(experssionTransformerColumns1[i] != experssionTransformerColumns2[i]) {
        		    		if(!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.persistency.checkequals.ignoreMatch", false)) {
        			    		return false;
        		    		}
        		    	}
        		    }
        		}
        	} else {
        	    // different arrays lengths
        		if(!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.persistency.checkequals.ignoreMatch", false)) {
    		    	return false;
        		}
        	}
    	}
    	DataEncryptionInfo dataEncInfo1 = info1 != null ? info1.getDataEncryptionInfo() : null;
    	DataEncryptionInfo dataEncInfo2 = info2 != null ? info2.getDataEncryptionInfo() : null;
    	// Encryption settings are compared by DataEncryptionInfo.dataEncryptionInfosEqual, under
    	// the same ignoreMatch property.
    	if(!DataEncryptionInfo.dataEncryptionInfosEqual(dataEncInfo1, dataEncInfo2)) {
    		if(!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.persistency.checkequals.ignoreMatch", false)) {
		    	return false;
    		}
    	}
    	return true;
    }
	
	/**
	 * Copies every field from the argument by reference, so arrays and objects are shared
	 * afterwards. A null argument leaves this record unchanged.
	 */
	public void updateFromLbmPersistencyInfo(LbmPersistencyInfo lbmPersistencyInfo) {
		if(lbmPersistencyInfo != null) {
			this.setLbmId(lbmPersistencyInfo.getLbmId());
			this.setDataVersion(lbmPersistencyInfo.getDataVersion());
			this.lbmLastModified = lbmPersistencyInfo.lbmLastModified;
			this.setRecordMask(lbmPersistencyInfo.getRecordMask());
			this.setStoreDataTransformersColumns(lbmPersistencyInfo.getStoreDataTransformersColumns());
			this.setDataFilterQuery(lbmPersistencyInfo.getDataFilterQuery());
			this.setDataDateFilter(lbmPersistencyInfo.getDataDateFilter());
			this.setDataEncryptionInfo(lbmPersistencyInfo.getDataEncryptionInfo());
		}
	}
	
	/**
	 * Gives the clone its own record mask and column array; the date filter, encryption info and
	 * strings stay shared from the shallow super.clone. On CloneNotSupportedException it logs the
	 * id and version and returns whatever result holds, which is null if super.clone failed.
	 */
	public Object clone() {
		LbmPersistencyInfo result = null;
		try {
			result = (LbmPersistencyInfo)super.clone();
			if(this.recordMask != null) {
				result.recordMask = (RecordMask)this.recordMask.clone();
			}
			if(this.expressionTransformersColumns != null) {
				result.expressionTransformersColumns = this.expressionTransformersColumns.clone();
			}
		} catch(CloneNotSupportedException e) {
			log.error("Failed to clone lbmPersistencyInfo for lbm id " + getLbmId() + " in version " + getDataVersion(), e);
		}
		return result;
	}
	
	/**
	 * Covers only the id, the version and the columns as index:value pairs, e.g. "lbmId=a,
	 * dataVersion=2, cols=0:4,1:7", or cols=NULL when the array is null.
	 */
	public String getSummary() {
		StringBuffer sb = new StringBuffer();
		sb.append("lbmId=");
		sb.append(this.getLbmId());
		sb.append(", dataVersion=");
		sb.append(this.getDataVersion());
		sb.append(", cols=");
		int[] cols = this.getStoreDataTransformersColumns();
		if(cols != null) {
			StringBuffer colsSb = new StringBuffer();
			for(int i = 0; i < cols.length; i++) {
				if(colsSb.length() > 0) {
					colsSb.append(",");
				}
				colsSb.append(i);
				colsSb.append(":");
				colsSb.append(cols[i]);
			}
			sb.append(colsSb.toString());
		} else {
			sb.append("NULL");
		}
		return sb.toString();
	}

	public String getLbmId() {
		return lbmId;
	}

	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}

	public int getDataVersion() {
		return dataVersion;
	}

	public void setDataVersion(int dataVersion) {
		this.dataVersion = dataVersion;
	}

	public RecordMask getRecordMask() {
		return recordMask;
	}

	public void setRecordMask(RecordMask recordMask) {
		this.recordMask = recordMask;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller affect this record.
	 */
	public int[] getStoreDataTransformersColumns() {
		return expressionTransformersColumns;
	}

	public void setStoreDataTransformersColumns(int[] storeDataTransformersColumns) {
		this.expressionTransformersColumns = storeDataTransformersColumns;
	}

	public String getDataFilterQuery() {
		return dataFilterQuery;
	}

	public void setDataFilterQuery(String dataFilterQuery) {
		this.dataFilterQuery = dataFilterQuery;
	}
	
	public DateFilter getDataDateFilter() {
		return dataDateFilter;
	}

	public void setDataDateFilter(DateFilter dataDateFilter) {
		this.dataDateFilter = dataDateFilter;
	}

	public DataEncryptionInfo getDataEncryptionInfo() {
		return dataEncryptionInfo;
	}

	public void setDataEncryptionInfo(DataEncryptionInfo dataEncryptionInfo) {
		this.dataEncryptionInfo = dataEncryptionInfo;
	}
}
