/*
 * Filter type handed to filterData on the JSON script context, which stringifies it.
 */
package zalmerio.eye.enhancements.bridge.computations.json;

import zalmerio.eye.enhancements.bridge.computations.script.ScriptBridgeServiceFilter;

public class JsonBridgeServiceFilter extends ScriptBridgeServiceFilter{

}
