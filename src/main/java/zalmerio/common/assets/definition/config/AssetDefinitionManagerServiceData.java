/*
 * Service data subtype that adds no fields to AssetDefinitionServiceData in this package.
 */
package zalmerio.common.assets.definition.config;

public class AssetDefinitionManagerServiceData extends AssetDefinitionServiceData {
    private static final long serialVersionUID = 3368658048054418080L;
}
