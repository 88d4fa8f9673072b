/*
 * Multi-table variant that builds the same flat list as the simple builder.
 */
package zalmerio.middleware.bl.commons.assets.services.view.datamodels;

public class MultiTableAssetDataModelBuilder extends SimpleAssetDataModelBuilder {

}
