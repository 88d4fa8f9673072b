/*
 * Grouping states for a graph node, each paired with a string value. A map built once when the
 * enum loads finds the state for a value without regard to case.
 */
package zalmerio.eye.graph.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum NodeGroupingState {
    DEFAULT("default")
    , TOP_LEVEL("topLevel")
    , GROUPED("grouped")
    , LEAF("leaf");

    private String value;
    private static Map<String, NodeGroupingState> valueToState;
    static {
        // Keys are lowercased, so "topLevel", "TOPLEVEL" and "toplevel" all map to TOP_LEVEL; two
        // values equal after lowercasing would make toMap throw during class loading.
        valueToState = Arrays.stream(NodeGroupingState.values())
                           .collect(Collectors.toMap(groupingState -> groupingState.value.toLowerCase(), groupingState -> groupingState));
    }

    NodeGroupingState(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static NodeGroupingState getStateFromString(String value) {
        // Returns null for an unknown string and throws NullPointerException for a null one.
        return valueToState.get(value.toLowerCase());
    }
}
