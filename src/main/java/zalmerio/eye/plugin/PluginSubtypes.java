/*
 * Lists the plugin subpart kinds and a case-insensitive lookup from constant name to constant,
 * filled from values() once when the class loads.
 */
package zalmerio.eye.plugin;

import java.util.TreeMap;

public enum PluginSubtypes {

    Sender,
    Listener,
    DataSource,
    ComplexFunction,
    AnomalyFunction,
    FlowComponent,
    DataForwarder,
    Validator,
    Authenticator,
    RealmQuery;

    /**
     * Because the comparator ignores case, get("datasource") returns DataSource.
     */
    public static TreeMap<String, PluginSubtypes> keysToEnumIgnoreCase = new TreeMap<String, PluginSubtypes>(
            (s1, s2) -> s1.compareToIgnoreCase(s2));

    static {
        for (PluginSubtypes value : PluginSubtypes.values()) {
            keysToEnumIgnoreCase.put(value.name(), value);
        }
    }

}
