/*
 * Empty request object passed to view controllers; it has no fields.
 */
package zalmerio.middleware.bl.commons.assets.services.view;

public class AssetViewRequest {

	public AssetViewRequest() {
	}

	
}
