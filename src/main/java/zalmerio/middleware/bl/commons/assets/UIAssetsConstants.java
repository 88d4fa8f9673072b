/*
 * String keys shared by the UI asset code: asset type names used in asset ids, and the service
 * names used to look up form and view services.
 */
package zalmerio.middleware.bl.commons.assets;

public class UIAssetsConstants {

	public static final String UI_ACTION_ASSET_TYPE = "uiAction";

	/****************************************************************************************/
	/***************************************** View ***************************************/
	/****************************************************************************************/
	public static final String UI_VIEW_ASSET_TYPE = "uiView";
	public static final String UI_FORM_ASSET_TYPE = "uiForm";

	/**
	 * UIAssetServicesUtil passes these names to createAssetService and casts the result to the
	 * view or form service type, so each name must yield that type.
	 */
	public static final String UI_VIEW_ASSET_SERVICE = "viewService";
	public static final String UI_FORM_ASSET_SERVICE = "uiFormService";

}
