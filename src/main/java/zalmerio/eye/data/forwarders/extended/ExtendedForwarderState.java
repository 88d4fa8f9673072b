/*
 * Lists the forwarder states and maps each lower-case text form back to its constant.
 */
package zalmerio.eye.data.forwarders.extended;

import java.util.HashMap;
import java.util.Map;

public enum ExtendedForwarderState {
    ENABLED("enabled"),
    DISABLED("disabled"),
    SUSPENDED("suspended");

    private final String state;
    private static final Map<String, ExtendedForwarderState> inverseMap;

    static {
        // Built once in the static block from values(), so every constant can be found by its
        // text.
        inverseMap = new HashMap<>();

        for (ExtendedForwarderState extendedForwarderState: ExtendedForwarderState.values()) {
            inverseMap.put(extendedForwarderState.state, extendedForwarderState);
        }
    }

    ExtendedForwarderState(String state) {
        this.state = state;
    }

    /**
     * Lookup is case-sensitive: "suspended" gives SUSPENDED, while "Suspended", null or "" fall
     * back to ENABLED.
     */
    public static ExtendedForwarderState getState(String state) {
        return inverseMap.getOrDefault(state, getDefaultState());
    }

    public static ExtendedForwarderState getDefaultState() {
        return ENABLED;
    }

    public String getState() {
        return state;
    }
}
