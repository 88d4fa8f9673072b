/*
 * Static accessors read the settings of an online database data source from a collection adapter.
 * Each one resolves the source through getOnlineDataSource, which walks from adapter to location
 * info to data source. It returns null if a step is missing or the source is not an
 * OnlineDBDataSource. Each getter then falls back to a fixed value: null for account and media, ""
 * for query and sequence indexes, -1 for max rows, and true for the forward, unique and OID flags.
 */
package zalmerio.eye.logcollection.admin.helpers;

import com.zalmerio.logcollection.collection.CollectionAdapter;

import zalmerio.eye.data.log.db.OnlineDBDataSource;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.logcollection.adapters.DataSourceCollectionAdapter;
import zalmerio.eye.logcollection.data.DataSourceLocationInfo;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.db.DBMedia;

public class DatabaseCollectionAdminHelper extends DsColAdapterAdminHelper {
	public static  OnlineDBDataSource getOnlineDataSource(CollectionAdapter ca){
		// getDsColAdapter is inherited from DsColAdapterAdminHelper; a null there ends at the
		// final return null.
		DataSourceCollectionAdapter dsca  = getDsColAdapter(ca);
		if (dsca != null){
			DataSourceLocationInfo dsci =  dsca.getDsLocationInfo();
			if (dsci != null) {
				DataSource ds = dsci.getLds();
				if (ds != null && ds instanceof OnlineDBDataSource)
					return (OnlineDBDataSource) ds;
			}
		}
		return null;
	}
	
	
	public static Account getAccount(CollectionAdapter ca){
		OnlineDBDataSource ds = getOnlineDataSource(ca);
		if (ds != null){
			return ds.getDbAcc();
		}
		return null;
	}
	
	public static String getQuery(CollectionAdapter ca){
		OnlineDBDataSource ds = getOnlineDataSource(ca);
		if (ds != null){
			return ds.getSql();
		}
		// Returns an empty string instead of null, so callers always get a string even when no
		// online source is behind the adapter.
		return "";
	}
	
	public static String getSequencesIndes(CollectionAdapter ca){
		OnlineDBDataSource ds = getOnlineDataSource(ca);
		if (ds != null){
			return ds.getSequenceIndexesAsStr();
		}
		return "";
	}
	
	public static boolean isQueryForward(CollectionAdapter ca){
		OnlineDBDataSource ds = getOnlineDataSource(ca);
		if (ds != null){
			return ds.isQueryForward();
		}
		return true;
	}
	
	public static int getMaxRows(CollectionAdapter ca){
		OnlineDBDataSource ds = getOnlineDataSource(ca);
		if (ds != null){
			return ds.getMaxRows();
		}
		// -1 is what callers get when no online database source is behind the adapter.
		return -1;
	}

	
	public static DBMedia getMedia(CollectionAdapter ca){
		OnlineDBDataSource ds = getOnlineDataSource(ca);
		if (ds != null){
			return ds.getDbMedia();
		}
		return null;
	}
	
	public static boolean isUnique(CollectionAdapter ca){
		OnlineDBDataSource ds = getOnlineDataSource(ca);
		if (ds != null){
			return ds.isUnique();
		}
		// Defaults to true like isQueryForward and isAddDataBaseOID, so with no source every
		// boolean reads true.
		return true;
	}
	
	public static boolean isAddDataBaseOID(CollectionAdapter ca){
		OnlineDBDataSource ds = getOnlineDataSource(ca);
		if (ds != null){
			return ds.isAddDataBaseOID();
		}
		return true;
	}
}
