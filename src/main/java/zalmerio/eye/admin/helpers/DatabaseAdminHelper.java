/*
 * Static getters expose the settings of the database-backed log that a LogBrowsingManager
 * currently shows. All but one reach the OnlineDBDataSource through getOnlineDataSource, which
 * unwraps a MultiLogDataSource to its online part. When no database source applies, each getter
 * returns a fixed fallback: null, an empty string, true or -1.
 */
package zalmerio.eye.admin.helpers;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.log.db.OnlineDBDataSource;
import zalmerio.eye.data.log.db.OnlineDBRecordBuilder;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.db.DBMedia;

public class DatabaseAdminHelper {

	/**
	 * Returns null when the source, or the online part of a multi-log source, is not an
	 * OnlineDBDataSource, so callers must check for null.
	 */
	public static final OnlineDBDataSource getOnlineDataSource(LogBrowsingManager manager) {
		DataSource ds = manager.getLinearDataBuilder().getDataSource();
		if(ds instanceof MultiLogDataSource){
			ds = ((MultiLogDataSource)ds).getOnlineDataSource();
		}
		if(ds != null && ds instanceof OnlineDBDataSource){
			return ((OnlineDBDataSource)ds);
		}
		return null;
	}
	
	/**
	 * The default builder is cast to DefaultLinearDataBuilder without a check, so any other
	 * builder type throws ClassCastException.
	 */
	public static final OnlineDBRecordBuilder getOnlineRecordBuilder(LogBrowsingManager manager) {
		LinearRecordBuilder builder = ((DefaultLinearDataBuilder)manager.getDefaultLinearDataBuilder()).
			getLinearRecordsBuilder().getLinearRecordBuilder();
		
		if(builder != null && builder instanceof OnlineDBRecordBuilder){
			return ((OnlineDBRecordBuilder)builder);
		}
		return null;
	}

	public static Account getAccount(LogBrowsingManager manager) {
		OnlineDBDataSource ds = getOnlineDataSource(manager);
		if(ds != null){
			return ds.getDbAcc();
		}
		return null;
	}

	public static String getQuery(LogBrowsingManager manager) {
		OnlineDBDataSource ds = getOnlineDataSource(manager);
		if(ds != null){
			return ds.getSql();
		}
		return "";
	}
	
	public static String getSequencesIndes(LogBrowsingManager manager) {
		OnlineDBDataSource ds = getOnlineDataSource(manager);
		if(ds != null){
			return ds.getSequenceIndexesAsStr();
		}
		return "";
	}

	public static boolean isQueryForward(LogBrowsingManager manager) {
		OnlineDBDataSource ds = getOnlineDataSource(manager);
		if(ds != null){
			return ds.isQueryForward();
		}
		return true;
	}


	public static int getMaxRows(LogBrowsingManager manager) {
		OnlineDBDataSource ds = getOnlineDataSource(manager);
		if(ds != null){
			return ds.getMaxRows();
		}
		// Here -1 means there is no database source, not a real row limit.
		return -1;
	}

	public static DBMedia getMedia(LogBrowsingManager manager) {
		OnlineDBDataSource ds = getOnlineDataSource(manager);
		if(ds != null){
			return ds.getDbMedia();
		}
		return null;
	}

	/**
	 * Reads from the record builder rather than the data source, so its result does not depend on
	 * the data source type.
	 */
	public static String getZalmerioPattern(LogBrowsingManager manager) {
		OnlineDBRecordBuilder ds = getOnlineRecordBuilder(manager);
		if(ds != null){
			return ds.getZalmerioPattern();
		}
		return "";
	}

	public static boolean isUnique(LogBrowsingManager manager) {
		OnlineDBDataSource ds = getOnlineDataSource(manager);
		if(ds != null){
			return ds.isUnique();
		}
		// With no database source, this returns true, as isQueryForward and isAddDataBaseOID do.
		return true;
	}

	public static boolean isAddDataBaseOID(LogBrowsingManager manager) {
		OnlineDBDataSource ds = getOnlineDataSource(manager);
		if(ds != null){
			return ds.isAddDataBaseOID();
		}
		return true;
	}
	

}
