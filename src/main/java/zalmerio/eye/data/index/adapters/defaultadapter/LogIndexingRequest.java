/*
 * Indexing request for a log, built either from a LinearBrowsingManager or from its id string;
 * both forms pass straight to IndexingRequest.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.data.index.IndexingRequest;

public class LogIndexingRequest extends IndexingRequest{

	public LogIndexingRequest() {
		
	}
	
	public LogIndexingRequest(LinearBrowsingManager lbm, boolean create) {
		super(lbm, create);
	}
	
	public LogIndexingRequest(String lbmId, boolean create) {
		super(lbmId, create);
	}
	
}
