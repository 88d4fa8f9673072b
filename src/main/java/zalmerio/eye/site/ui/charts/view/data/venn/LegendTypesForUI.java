/*
 * Names the legend modes a Venn chart can use: none, groups only, intersections only, or both, by
 * ID number or by full name.
 */
package zalmerio.eye.site.ui.charts.view.data.venn;

public class LegendTypesForUI {

    public static final String DONT_SHOW_LEGEND = "doNotShowLegend";

    public static final String SHOW_ONLY_GROUPS = "groups";
    public static final String SHOW_ONLY_INTERSECTIONS = "intersections";
    public static final String SHOW_GROUP_AND_INTERSECTIONS_ID_NUMBERS = "fullIds";

    public static final String SHOW_GROUP_AND_INTERSECTIONS_FULL_NAMES = "full";

}
