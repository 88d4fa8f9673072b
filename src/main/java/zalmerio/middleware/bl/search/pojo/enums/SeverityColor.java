/*
 * Pairs four severity levels with hex color strings and looks a level up by a 0-based integer
 * index.
 */
package zalmerio.middleware.bl.search.pojo.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.HashMap;
import java.util.Map;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum SeverityColor {
	GREEN("#B6E0B5"),
	YELLOW("#FFEA00"),
	ORANGE("#F7A92E"),
	RED("#FF0000");
	
 private static Map<Integer, SeverityColor> map = new HashMap<>();

  static {
	  for (SeverityColor s : SeverityColor.values()) {
          // Keys are 0-based ordinals, unlike AnalyticsAction, which adds one. Index 0 gives
          // GREEN, 3 gives RED, and any other value returns null.
          map.put(s.ordinal(), s);
      }
  }
  
  private String hexColor;
  
  SeverityColor(String hexColor){
	  this.hexColor = hexColor;
  }
  
  
  public String getHexColor() {
	return hexColor;
  }
  
  public static SeverityColor getSeverityColor(int i) {
      return map.get(i);
  }
 
}
