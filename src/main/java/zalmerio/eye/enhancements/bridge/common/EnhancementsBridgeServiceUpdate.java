/*
 * Base type for update notices passed to a bridge service's dataUpdate hook; it holds no data.
 */
package zalmerio.eye.enhancements.bridge.common;

public class EnhancementsBridgeServiceUpdate {

}
