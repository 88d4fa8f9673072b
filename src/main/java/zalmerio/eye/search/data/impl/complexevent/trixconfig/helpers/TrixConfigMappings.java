/*
 * Loads a key-to-value mapping from a properties file when the class is first initialized, and
 * compiles a pattern that finds any mapped key followed by optional whitespace and '='. Bracket
 * strings and enrichment names are read from configuration at the same time and stay fixed
 * afterwards. The other helpers share only that mapping: one translates a key through it, one
 * pulls a possibly bracketed value out of text, and one turns a "count unit" phrase into a number
 * using the over-time operation's unit table.
 */
package zalmerio.eye.search.data.impl.complexevent.trixconfig.helpers;

import java.io.File;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.complexevent.trix.TrixSyntaxException;
import zalmerio.eye.search.query.operation.OverTimeSearchComputationOperation;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class TrixConfigMappings {

    public static Properties mapping;

    public static Pattern ALLOWED_KEYS_PATTERN;

    public static final String OPEN_BRACKET =
            Configuration.getInstance().getPropertiesManager().
                    getProperty("complexQuery.computation.search.complex.trix.openBracketForRegex", "\\(");
    public static final String CLOSE_BRACKET =
            Configuration.getInstance().getPropertiesManager().
                    getProperty("complexQuery.computation.search.complex.trix.closeBracketForRegex", "\\)");
    public static final String ALL_ENRICHMENT_NAME = Configuration.getInstance().getPropertiesManager().
            getProperty("complexQuery.computation.search.complex.trix.allEnrichmentName", "all");
    public static final String FIRST_ENRICHMENT_NAME = Configuration.getInstance().getPropertiesManager().
            getProperty("complexQuery.computation.search.complex.trix.firstEnrichmentName", "first");
    public static final String DEFAULT_ENRICHMENT_TYPE = Configuration.getInstance().getPropertiesManager().
            getProperty("complexQuery.computation.search.complex.trix.defaultEnrichmentType", "first");



    /**
     * Matches optional leading whitespace and an optional opening bracket, then captures one or
     * more characters up to the first ')' and allows an optional closing bracket. With the default
     * brackets, "  (5 minutes)" captures "5 minutes", and "abc" captures "abc".
     */
    public static final Pattern ENCLOSED_VALUE_PATTERN = Pattern.compile("\\s*" + OPEN_BRACKET + "?([^\\)]+)" + CLOSE_BRACKET + "?");


    // PATHS
    public static final String PATH_TO_MAPPING_PROPERTIES_FILE = Configuration.ZALMERIO_ROOT_PATH +
                    "conf/resources/search/configs/system/trix/mappings.properties";

    public static final String PATH_TO_DEFAULT_JSON_FILE = Configuration.ZALMERIO_ROOT_PATH +
            "conf/resources/search/configs/system/trix/defaultTrixConfig.json";


    static {
        // Static initializers run in textual order, and this block sits after the path field, so
        // the path is already assigned when it runs.
        initMappings();
    }

    private static void initMappings() {

        mapping = ZalmerioUtil.getPropertiesFromFile(new File(PATH_TO_MAPPING_PROPERTIES_FILE));

        // Keys are joined as they are with '|', so keys "a" and "b" give the pattern ((a|b)\s*=).
        // The order of the alternatives follows the key set order of the Properties.
        String keysForRegex = Strings.join(mapping.keySet(), '|');
        String regex = "((" + keysForRegex + ")\\s*=)";
        ALLOWED_KEYS_PATTERN = Pattern.compile(regex);
    }


    public static String getValueForKey(String key) {
        // An unmapped key comes back unchanged, so a non-null key always yields a non-null result.
        return (String) mapping.getOrDefault(key, key);
    }

    public static String getTrimmedValue(String operationData, String fieldName) {
        return getTrimmedValue(ENCLOSED_VALUE_PATTERN, operationData, fieldName);
    }

    /**
     * Returns null for empty input, for no match, or for empty captured text. Any exception while
     * matching becomes a TrixSyntaxException that names the field.
     */
    private static String getTrimmedValue(Pattern pattern, String operationData, String fieldName) {
        try {
            if (StringUtils.isEmpty(operationData)) {
                return null;
            }
            Matcher matcher = pattern.matcher(operationData);
            if (!matcher.find()) {
                return null;
            }
            String text = matcher.group(1);

            if (!StringUtil.isNotEmpty(text)) {
                return null;
            }
            return text.trim();
        } catch (Exception e) {
            throw new TrixSyntaxException("failed to parse " + fieldName);
        }
    }

    public static long extractTimeFromString(String limitTime, String limitType) {
        // Splitting on whitespace gives an empty first part when the text has leading spaces, so "
        // 5 minutes" has three parts and is rejected below.
        String[] countAndUnit = limitTime.split("\\s+");
        if (countAndUnit.length == 2) {
            String countStr = countAndUnit[0];
            int count = 1;
            try {
                count = Integer.parseInt(countStr);
            } catch (Exception e) {
                throw new TrixSyntaxException(limitType + " must start with the number of units");
            }

            // The unit is lower-cased before the lookup, so "5 Minutes" looks up "minutes" and
            // returns 5 times that step.
            String unit = countAndUnit[1].trim().toLowerCase();
            HashMap<String, Long> datesStringToSteps = OverTimeSearchComputationOperation.getDatesStringToSteps();
            Long step = datesStringToSteps.get(unit);
            if (step == null) {
                throw new TrixSyntaxException(limitType + " must end with the unit");
            } else {
                // count is widened to long and multiplied by the unboxed step, so the product is
                // computed in long arithmetic.
                return count * step;
            }
        } else {
            throw new TrixSyntaxException(limitType + " must have 2 parts. It has " + countAndUnit.length);
        }
    }
}
