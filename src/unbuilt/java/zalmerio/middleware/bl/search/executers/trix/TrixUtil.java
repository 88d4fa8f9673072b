/*
 * Formats summary values and builds query filters from list selections. HIGHLIGHTS_FORMAT is
 * created once, when the class loads, from two configuration properties; getFormattedValue passes
 * values through it, or returns them unchanged when creation failed. getFuncToBuildValueForQuery
 * returns a function that turns the selected list entries into one contains clause for a column.
 */
package zalmerio.middleware.bl.search.executers.trix;

import java.text.DecimalFormat;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.eye.search.data.format.units.UnitSearchDataFormat;
import zalmerio.eye.site.widgets.gadgets.GadgetsHelper;
import zalmerio.eye.site.widgets.view.common.uiinputs.types.list.WidgetsViewUIInputDataList;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class TrixUtil {

    /**
     * Set during class initialization, so the configuration must be readable before TrixUtil is
     * first used; a null value means values go through unformatted.
     */
    public static SearchDataFormat HIGHLIGHTS_FORMAT = createSummaryHighlightsFormatter();

    public static Object getFormattedValue(Object value) {
        if (HIGHLIGHTS_FORMAT == null) { return value; }
        return HIGHLIGHTS_FORMAT.format(value, null);
    }

    private static SearchDataFormat createSummaryHighlightsFormatter(){
        // When the properties are absent, the defaults are time for the format type and #.## for
        // the decimal pattern.
        String formatHighlightsType = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.view.summary.formatType", "time");
        String formatHighlightsDecimalFormat = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.view.summary.decimalFormat", "#.##");
        SearchDataFormat format = GadgetsHelper.createDataFormat(formatHighlightsType, "");
        // Only a UnitSearchDataFormat gets the decimal pattern; any other format, or a null one,
        // skips this step.
        if(format instanceof UnitSearchDataFormat unitFormat && StringUtil.isNotEmpty(formatHighlightsDecimalFormat)){
            unitFormat.setDecFormat(new DecimalFormat(formatHighlightsDecimalFormat));
        }
        // If init throws, the format is dropped to null, so getFormattedValue falls back to the
        // raw value.
        try {
            format.init();
        } catch (Exception e) {
            format = null;
        }
        return format;
    }

    public static Function<List<WidgetsViewUIInputDataList.ListEntry>, String> getFuncToBuildValueForQuery(String extColumnName) {

        return listEntries -> {
            // A null or empty list gives an empty string rather than an empty clause.
            if (CollectionUtils.isEmpty(listEntries)) {
                return "";
            }

            // For column host with entries a (selected), b (unselected) and ' c ' (selected), this
            // builds host contains ( "a" OR "c" ): the column and opening text are written once
            // before the first value, later values are preceded by OR, and each value is trimmed
            // and quoted.
            StringBuilder builder = new StringBuilder();
            for (WidgetsViewUIInputDataList.ListEntry entry : listEntries) {
                if (!entry.isSelected()) {
                    continue;
                }
                String val = entry.getValue();
                if (StringUtil.isNotEmpty(val)) {
                    if (builder.length() > 0) {
                        builder.append(" OR ");
                    } else {
                        builder.append(extColumnName);
                        builder.append(" contains ( ");
                    }

                    val = val.trim();
                    val =  ZalmerioUtil.replaceAll(val,"\"", "\\\"");
                    builder.append("\"").append(val).append("\"");
                }
            }

            // The closing parenthesis is added only when some value was written, so entries that
            // are all unselected or all empty also give an empty string.
            if (!builder.isEmpty()) {
                builder.append(" )");
            }

            return builder.toString();
        };
    }
}
