/*
 * Indexing request identified by a log id string, passed unchanged to IndexingRequest.
 */
package zalmerio.eye.data.index.adapters.defaultadapter;

import zalmerio.eye.data.index.IndexingRequest;

public class LogIdIndexingRequest extends IndexingRequest{

	public LogIdIndexingRequest() {
		
	}
	
	public LogIdIndexingRequest(String lbmId, boolean create) {
		super(lbmId, create);
	}
}
