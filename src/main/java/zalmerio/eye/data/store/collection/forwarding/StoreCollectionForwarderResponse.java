/*
 * Writer response subtype for forwarding, with no members of its own.
 */
package zalmerio.eye.data.store.collection.forwarding;

import zalmerio.eye.data.store.collection.StoreCollectionWriterResponse;

public class StoreCollectionForwarderResponse extends
		StoreCollectionWriterResponse {

}
