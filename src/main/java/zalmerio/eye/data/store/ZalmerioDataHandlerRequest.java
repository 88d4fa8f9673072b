/*
 * Request type carrying only an lbmId string, visible to subclasses and the package.
 */
package zalmerio.eye.data.store;

public class ZalmerioDataHandlerRequest {
	protected String lbmId;	
}
