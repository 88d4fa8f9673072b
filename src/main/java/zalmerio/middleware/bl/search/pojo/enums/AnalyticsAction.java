/*
 * Lists six analytics combination actions and resolves them from 1-based integer codes built from
 * the declaration order.
 */
package zalmerio.middleware.bl.search.pojo.enums;

import java.util.HashMap;
import java.util.Map;

public enum AnalyticsAction {
	
	AND,
	OR,
	EXCLUDE,
	REPLACE,
	DRILL_DOWN,
	ZOOM_IN; 
	
 private static Map<Integer, AnalyticsAction> map = new HashMap<>();

  static {
	  for (AnalyticsAction act : AnalyticsAction.values()) {
          // Codes are ordinal plus one, so 1 gives AND and 6 gives ZOOM_IN. A code of 0 or 7
          // returns null, and reordering the constants changes every code.
          map.put(act.ordinal()+1, act);
      }
  }

  public static AnalyticsAction getAnalyticsAction(int i) {
      return map.get(i);
  }
  
}
