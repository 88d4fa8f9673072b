/*
 * Lists four kinds of search source, each with a display name and a type id, resolved by 0-based
 * position through a static map.
 */
package zalmerio.middleware.bl.search.pojo.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.HashMap;
import java.util.Map;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum SourceType {
	LOGS("Logs", "log"),
	FOLDERS("Folders", "folder"),
	APP_TAGS("AppTags", "appTag"),
	SERVERS("Servers", "server");
	
	private String name;
	private String type;

	private static Map<Integer, SourceType> map = new HashMap<>();

	static {
		for (SourceType s : SourceType.values()) {
			// getSource(2) returns APP_TAGS. An index outside 0 to 3 returns null, and reordering
			// the constants shifts the indexes.
			map.put(s.ordinal(), s);
		}
	}
	
	/**
	 * This constructor leaves type null. None of the declared constants uses it.
	 */
	SourceType(String name) {
		this.name = name;
	}
	
	SourceType(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}
	
	public String getType() {
		return type;
	}

	public static SourceType getSource(int i) {
		return map.get(i);
	}
	
	
	
	
}
