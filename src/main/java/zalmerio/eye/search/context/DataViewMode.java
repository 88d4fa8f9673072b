/*
 * Maps each view mode to a lowercase text key and back. A static block fills a lookup map from
 * every constant's value. getDataViewMode lowercases its input before the lookup, so "RAW"
 * resolves to RAW_DATA.
 */
package zalmerio.eye.search.context;

import java.util.HashMap;
import java.util.Map;

import zalmerio.config.Configuration;

/**
 * Desicribes the possible view modes of result set data
 *
 */
public enum DataViewMode {
	PARSED("parsed"),
	RAW_DATA("raw");

    private final String type;
    private static final Map<String, DataViewMode> inverseMap = new HashMap<String, DataViewMode>();

    static {
        // Enum constants are built before other statics, and the map's initializer comes before
        // this block, so both exist when it runs.
        DataViewMode act;

        for (int i = 0; i < DataViewMode.values().length; i++) {
            act = DataViewMode.values()[i];
            inverseMap.put(act.getValue(), act);
        }
    }

    public static DataViewMode getDataViewMode(String name) {
    	if(name == null) {
    		return null;
    	}
        // Null input or a name matching no mode yields null.
        return inverseMap.get(name.toLowerCase());
    }

    public String getValue() {
        return type;
    }

    private DataViewMode(String type) {
        this.type = type;
    }
    
    public static DataViewMode getDefault() {
    	// A configured value matching no mode also yields null, not PARSED.
    	return DataViewMode.getDataViewMode(Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.search.ui.defaultDataViewMode", "parsed"));
    }
	
}
