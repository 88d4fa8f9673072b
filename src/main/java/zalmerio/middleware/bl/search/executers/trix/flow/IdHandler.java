/*
 * Hands out short string ids for values, numbering them 1, 2, 3 in order of first sight so the
 * same value always gets the same id. When disabled by configuration, values pass through
 * unchanged.
 */
package zalmerio.middleware.bl.search.executers.trix.flow;

import java.util.HashMap;
import java.util.Map;

import zalmerio.config.Configuration;

public class IdHandler {
  private long index = 1;
  private long maxNumOfUniqueIds = -1;
  private Map<String, String> valueToId = new HashMap<>();
  private boolean enabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
  "complexQuery.computation.search.complex.trix.view.flow.idHandler.enabled", true);

  public String getId(String value) {
    if (!enabled)
      return value;
    // When a positive limit is set and the counter has passed it, new values map to "others"
    // without advancing the counter.
    return valueToId.computeIfAbsent(value, key -> maxNumOfUniqueIds > 0 && index > maxNumOfUniqueIds ?
         "others" : String.valueOf(index++));
  }
  
  public void dispose() {
    valueToId.clear();
    // Calling getId after this throws NullPointerException unless the handler is disabled, so
    // dispose must come last.
    valueToId = null;
  }
}
