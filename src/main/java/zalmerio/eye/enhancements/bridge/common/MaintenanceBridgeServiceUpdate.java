/*
 * Update type for maintenance that adds nothing to its base.
 */
package zalmerio.eye.enhancements.bridge.common;

public class MaintenanceBridgeServiceUpdate extends EnhancementsBridgeServiceUpdate  {
}
