/*
 * Exposes color tokens and a heat-map preference string read from configuration, each with a
 * built-in default, and loads GraphView definitions through the file cache. All the fields are
 * filled once, in declaration order, when the class initializes. Later changes to the properties
 * are not seen unless the fields are reassigned.
 */
package zalmerio.middleware.bl.graph;

import zalmerio.config.Configuration;
import zalmerio.eye.cache.handlers.files.FilesCacheHandlerUtil;
import zalmerio.middleware.bl.commons.view.graph.GraphView;

public class GraphViewUtil {

    /**
     * Loading this class calls Configuration.getInstance() for every field, so configuration must
     * be usable before the first access. The default lists eight legend tokens, joined by commas.
     */
    public static String[] ICON_COLOR_TOKENS = Configuration.getInstance()
            .getPropertiesManager()
            .getPropertyAsStringArray("complexQuery.computation.search.complex.trix.view.flow.iconColorTokens",
                    "var(--diagram-legend1),var(--diagram-legend2),var(--diagram-legend3),var(--diagram-legend4),var(--diagram-legend5),var(--diagram-legend6),var(--diagram-legend7),var(--diagram-legend8)");

    /**
     * The 50 and 66 variants follow the same eight-entry pattern, with _50 and _66 added to each
     * legend name.
     */
    public static String[] ICON_COLOR_50_TOKENS = Configuration.getInstance()
            .getPropertiesManager()
            .getPropertyAsStringArray("complexQuery.computation.search.complex.trix.view.flow.iconColorTokens50",
                    "var(--diagram-legend1_50),var(--diagram-legend2_50),var(--diagram-legend3_50),var(--diagram-legend4_50),var(--diagram-legend5_50),var(--diagram-legend6_50),var(--diagram-legend7_50),var(--diagram-legend8_50)");

    public static String[] ICON_COLOR_66_TOKENS = Configuration.getInstance()
            .getPropertiesManager()
            .getPropertyAsStringArray("complexQuery.computation.search.complex.trix.view.flow.iconColorTokens66",
                    "var(--diagram-legend1_66),var(--diagram-legend2_66),var(--diagram-legend3_66),var(--diagram-legend4_66),var(--diagram-legend5_66),var(--diagram-legend6_66),var(--diagram-legend7_66),var(--diagram-legend8_66)");

    /**
     * By default, text colors use the same eight tokens as the icon colors, so only configuration
     * can make them differ.
     */
    public static String[] TEXT_COLOR_TOKENS = Configuration.getInstance()
            .getPropertiesManager()
            .getPropertyAsStringArray("complexQuery.computation.search.complex.trix.view.flow.textColorTokens",
                    "var(--diagram-legend1),var(--diagram-legend2),var(--diagram-legend3),var(--diagram-legend4),var(--diagram-legend5),var(--diagram-legend6),var(--diagram-legend7),var(--diagram-legend8)");

    /**
     * These single tokens cover the "others" entries that have no numbered legend slot.
     */
    public static String OTHERS_ICON_COLOR_TOKEN = Configuration.getInstance()
            .getPropertiesManager()
            .getProperty("complexQuery.computation.search.complex.trix.view.flow.othersIconColorToken",
                    "var(--diagram-legend-other)");

    public static String OTHERS_ICON_COLOR_50_TOKEN = Configuration.getInstance()
            .getPropertiesManager()
            .getProperty("complexQuery.computation.search.complex.trix.view.flow.othersIconColorToken50",
                    "var(--diagram-legend-other_50)");

    public static String OTHERS_ICON_COLOR_66_TOKEN = Configuration.getInstance()
            .getPropertiesManager()
            .getProperty("complexQuery.computation.search.complex.trix.view.flow.othersIconColorToken66",
                    "var(--diagram-legend-other_66)");

    public static String OTHERS_TEXT_COLOR_TOKEN = Configuration.getInstance()
            .getPropertiesManager()
            .getProperty("complexQuery.computation.search.complex.trix.view.flow.othersTextColorToken",
                    "var(--diagram-legend-other)");

    /**
     * The default is JSON text with four color stops over fractions from 0 to 1: 0–0.01,
     * 0.01–0.33, 0.33–0.99 and 0.99–1. Its bracketed color entries are left as written, and
     * nothing in this class replaces them.
     */
    public static String HEAT_MAP_UI_PREFS = Configuration.getInstance().getPropertiesManager().
            getProperty("complexQuery.computation.search.complex.trix.view.histogram.heatMapUiPrefs",
                    "{\"colorAxis\":{\"startOnTick\":false,\"endOnTick\":false,\"stops\":{\"pMode\":true,\"colors\":[{\"color\":\"var(--separator-subdued)\",\"from\":0,\"to\":0.01},{\"color\":\"[XPLG_DIAGRAM_COLOR_LOWER]\",\"from\":0.01,\"to\":0.33},{\"color\":\"[XPLG_DIAGRAM_COLOR_MIDDLE]\",\"from\":0.33,\"to\":0.99},{\"color\":\"[XPLG_DIAGRAM_COLOR_UPPER]\",\"from\":0.99,\"to\":1}]}}}"
            );

    /**
     * The default holds only two tokens, unlike the eight-entry legend lists above.
     */
    public static String[] CHART_COLOR_TOKENS = Configuration.getInstance().getPropertiesManager().
            getPropertyAsStringArray("complexQuery.computation.search.complex.trix.view.chart.colors",
                    "var(--trix-brand),var(--diagram-legend1)");

    /**
     * Passes the path, a true flag, the GraphView type and the "graphViews" cache name to the file
     * cache helper, and returns its result unchanged.
     */
    public static GraphView createGraphView(String graphViewPath) {
        return FilesCacheHandlerUtil.getContentFromCache(graphViewPath, true, GraphView.class, "graphViews");
    }

}
