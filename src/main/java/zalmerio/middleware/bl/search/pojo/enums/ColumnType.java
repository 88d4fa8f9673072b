/*
 * Maps two column kinds to type strings, and back from a string through a static reverse map.
 */
package zalmerio.middleware.bl.search.pojo.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.HashMap;
import java.util.Map;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum ColumnType {
	STRING("XPLG_STRING"),
	NUMBER("XPLG_NUMBER");
	private String type;
	private static Map<String, ColumnType> inverseMap = new HashMap<>();
	static {
	  for (ColumnType act : ColumnType.values()) {
          // The map is keyed by the type string, so getColumnType("XPLG_NUMBER") returns NUMBER,
          // while "NUMBER" returns null because the constant name is not a key.
          inverseMap.put(act.getType(), act);
      }
	}
	public static ColumnType getColumnType(String name) {
      return inverseMap.get(name);
	}
	public String getType() {
		return type;
	}
	
	ColumnType(String type) {
		this.type = type;
	}
}
