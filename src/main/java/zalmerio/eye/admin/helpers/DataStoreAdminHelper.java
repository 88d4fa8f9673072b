/*
 * Reads the identifier from the manager's store-backed linear data source, unwrapping a multi-log
 * source to its online part first.
 */
package zalmerio.eye.admin.helpers;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.log.store.StoreDataSource;
import zalmerio.eye.data.source.LinearDataSource;

public class DataStoreAdminHelper {
	
	public static String getLocalLogId(LogBrowsingManager lbm){
		LinearDataSource lds = lbm.getLinearDataBuilder().getLinearDataSource();
		if(lds instanceof MultiLogDataSource){
			lds = ((MultiLogDataSource)lds).getOnlineDataSource();
		}
		
		if(lds instanceof StoreDataSource){
			return (((StoreDataSource)lds).getLbmId());
		}
		
		// Returns an empty string, not null, when no store source is found.
		return "";
	}
}
