/*
 * Enumerates export formats, each with a lowercase type string, and resolves a string back to its
 * constant regardless of case.
 */
package zalmerio.middleware.bl.manager.export.enums;

import java.util.HashMap;
import java.util.Map;

public enum ExportFormat {
    XML("xml"), CSV("csv"), TAB("tab"), RAW("raw"), JSON("json");

    private final String type;
    private final static Map<String, ExportFormat> inverseMap = new HashMap<String, ExportFormat>();

    static {
        for (ExportFormat e : values())
            inverseMap.put(e.getType(), e);
    }

    public static ExportFormat getExportType(String value) {
        if (value == null)
            return null;
        // Input is lowercased before lookup, so "CSV" and "csv" both give CSV; null or an unknown
        // string gives null.
        return inverseMap.get(value.toLowerCase());
    }

    public String getType() {
        return type;
    }

    ExportFormat(String type) {
        this.type = type;
    }

}
