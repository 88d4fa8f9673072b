/*
 * Gets the data reference builder from a browsing manager's linear data source, returning null
 * when that source is absent.
 */
package zalmerio.eye.logview;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.data.source.DataReferenceBuilder;
import zalmerio.eye.data.source.LinearDataSource;

public class LogEyeHelper { 

	public static DataReferenceBuilder getDataReferenceBuilder(LinearBrowsingManager manager){
		LinearDataSource lds = manager.getLinearDataBuilder().getLinearDataSource();
		if(lds == null)
			return null;
		return lds.getDataReferenceBuilder();
		
	}
}
