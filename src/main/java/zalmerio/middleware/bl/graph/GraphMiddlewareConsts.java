/*
 * Holds the string keys and values shared by graph code, grouped into nested classes by topic:
 * entity data kinds, triggers, style ids, UI preference keys, chip properties and creator types.
 * The only logic is in the Style helpers, which build style ids by adding a fixed prefix.
 */
package zalmerio.middleware.bl.graph;

public class GraphMiddlewareConsts {

    public static final String GRAPH_KEY = "graphKey";

    public static class EntityDataType {
        public static final String TEXT = "text";
        public static final String MULTI_TEXT = "multitext";
        public static final String TRIGGERS = "triggers";
        public static final String OTHERS_PROP = "others";
    }

    public static class Triggers {
        public static final String ON_CLICK_TRIGGER = "onClick";
    }

    public static class Style {
        public static final String NODE_STYLE_ID_PREFIX = "node_";
        public static final String EDGE_STYLE_ID_PREFIX = "edge_";

        /**
         * The suffix is appended as given; for example, getNodeStyleId("oneWay") returns
         * "node_oneWay", and a null suffix gives "node_null".
         */
        public static String getNodeStyleId(String suffix) {
            return NODE_STYLE_ID_PREFIX + suffix;
        }
        /**
         * Same rule with the edge prefix: getEdgeStyleId("twoWay") returns "edge_twoWay".
         */
        public static String getEdgeStyleId(String suffix) {
            return EDGE_STYLE_ID_PREFIX + suffix;
        }
    }

    public static class UIPrefs {
        public static final String TOOLTIP_PROP = "tooltip";
        public static final String ICON_PROP = "icon";
        public static final String ICON_BACKGROUND_PROP = "iconBackground";
        public static final String COLOR_PROP = "color";
    }

    public static class Chips {
        public static final String NODE_TYPE_DEFAULT = "node";
        public static final String NODE_TYPE_OTHER = "group";

        public static final String NODE_VALUE_PROP = "value";
        public static final String NODE_VALUES_PROP = "values";
        /**
         * Unlike its neighbours, this is the separator character itself, not a property key.
         */
        public static final String NODE_VALUES_SEPARATOR_PROP = ",";
        public static final String NODE_MIN_PROP = "minTime";
        public static final String NODE_MAX_PROP = "maxTime";
        public static final String NODE_COUNT_PROP = "count";
        public static final String NODE_TYPE_PROP = "nodeType";

        public static final String EDGE_HAS_BACK_ARROW_PROP = "hasBackArrow";

        public static final String ONE_WAY_EDGE_STYLE_ID = "oneWay";

        public static final String TWO_WAY_EDGE_STYLE_ID = "twoWay";
    }

    public static class EntityCreatorTypes {
        public static final String CEP = "cep";

        public static final String DEFAULT = "default";
    }
}
