/*
 * Holds the string key for the core action infrastructure type.
 */
package zalmerio.common.assets.services.basic;

public class AssetInfraTypes {
    public static final String CORE_ACTION_TYPE = "coreAction";

}
