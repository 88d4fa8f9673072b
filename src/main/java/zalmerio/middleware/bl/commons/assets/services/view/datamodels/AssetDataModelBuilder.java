/*
 * Contract for turning an asset request into a view data model.
 */
package zalmerio.middleware.bl.commons.assets.services.view.datamodels;

public interface AssetDataModelBuilder {
	public Object buildDataModel(AssetDataModelBuilderRequest request);
}
