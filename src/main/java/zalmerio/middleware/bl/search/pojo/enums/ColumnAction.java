/*
 * Defines five column aggregation actions, each with a display name and a function id. A static
 * map resolves a constant from its display name.
 */
package zalmerio.middleware.bl.search.pojo.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.HashMap;
import java.util.Map;

/**
 * With object shape, Jackson writes each constant as an object built from its getters instead of a
 * bare constant name.
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum ColumnAction {
	GROUP_BY("Group by", "groupBy"),
	AVG("Average", "avg"),
	MAX("Max","max"),
	MIN("Min", "min"),
	SUM("Sum", "sum");
	
	private String name;
	private String functionId;
	private static Map<String, ColumnAction> inverseMap = new HashMap<>();
	static {
	  for (ColumnAction act : ColumnAction.values()) {
          // The map is keyed by display name only. getColumnAction("Average") returns AVG, but
          // "avg" or "average" returns null.
          inverseMap.put(act.getName(), act);
      }
	}
	public static ColumnAction getColumnAction(String name) {
      return inverseMap.get(name);
	}

	
	ColumnAction(String name, String functionId) {
		this.name = name;
		this.functionId = functionId;
	}
	
	public String getName() {
		return name;
	}
	public String getFunctionId() {
		return functionId;
	}	
}
