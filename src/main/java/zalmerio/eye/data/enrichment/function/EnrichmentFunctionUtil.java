/*
 * Static helpers shared by enrichment code: resolving a bracketed name to a raw-data index,
 * expanding "[name]" templates, logging errors only when enabled, and optionally trimming CSV
 * cells and log data. The logging and trimming helpers read their flags from the configuration
 * properties on every call, so a property change takes effect on the next call.
 */
package zalmerio.eye.data.enrichment.function;

import java.util.HashMap;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.enrichment.EventEnrichmentRequest;
import zalmerio.eye.util.StringUtil;

public class EnrichmentFunctionUtil {
    /**
     * The separators are public static and not final; FTypeOutputEnrichmentModel and
     * OutputEnrichmentFunction read them, so changing them changes template parsing in both
     * places.
     */
    public static String squareBracketSeparatorPrefix = "[";
    public static String squareBracketSeparatorSuffix = "]";
    protected static Logger log = Logger.getLogger(EnrichmentFunctionUtil.class);
    protected static boolean shouldTrim = true;

    /**
     * Unlike the model's version, this needs no fType on the caller, but placeOfAsterisk must be
     * non-null. Example: {host→h} and an fType map {h→3} give 3 for "host"; any missing link gives
     * -1.
     */
    public static int getPlaceOfAsterisk(String data, EventEnrichmentRequest request, HashMap<String, String> placeOfAsterisk) {
        if (request == null || request.getDataModel() == null || request.getDataModel().getfTypeMap() == null)
            return -1;
        // asterisk is an inputFType
        String ftype = placeOfAsterisk.get(data);
        if (ftype == null)
            return -1;

        // get the output fType
        Integer retVal = request.getDataModel().getfTypeMap().get(ftype);
        if (retVal == null)
            return -1;
        return retVal;

    }

    /**
     * Replaces each "[name]" with the raw-data cell for its fType, or with empty text when
     * unresolved, and resumes after it. Searches for the first "]" from the string start, so a "]"
     * before the first "[" ends the loop early. Example: "[a]-[b]" with only a resolvable to "x"
     * gives "x-".
     */
    public static String replaceAsterisk(EventEnrichmentRequest request, String output, HashMap<String, String> placeOfAsterisk){
        String result = output;
        int place = result.indexOf(squareBracketSeparatorPrefix);
        int holder = -1;
        int from = 0;
        while (place > -1) {
            holder = result.indexOf(squareBracketSeparatorSuffix, from);
            if (holder <= place)
                break;
            String temp = result.substring(place + 1, holder);

            int placeOfAsteriskInData = getPlaceOfAsterisk(temp, request, placeOfAsterisk);
            if (placeOfAsteriskInData > -1) {
                // A non-String cell throws ClassCastException; a null cell is inserted as the text
                // "null".
                String value = (String)request.getDataModel().getRawData()[placeOfAsteriskInData];
                result = result.substring(0, place) + value + result.substring(holder + 1);
                from = place + String.valueOf(value).length();
                place = result.indexOf(squareBracketSeparatorPrefix, from);
            } else {
                result = result.substring(0, place) + result.substring(holder + 1);
                from = place;
                place = result.indexOf(squareBracketSeparatorPrefix, from);
            }
        }
        return result;
    }

    /**
     * Logs at error level only when enrichment.log.enabled is true (default false), and only when
     * the text is non-empty; the throwable is attached when given.
     */
    public static void log(String text, Throwable throwable) {
        if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("enrichment.log.enabled", false)) {
            if (StringUtil.isNotEmpty(text)) {
                if (throwable != null) {
                    log.error(text, throwable);
                } else {
                    log.error(text);
                }
            }
        }
    }

    public static void log(String text) {
        log(text, null);
    }
    
    /**
     * Null becomes "". Otherwise the text is trimmed unless enrichment.trim.csv.cell.value is
     * false (default true), so " a " gives "a".
     */
    public static String trimCsvCellValue(String text) {
    	if(text == null)
    		return "";
	    if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("enrichment.trim.csv.cell.value", true)) {
	        return text.trim();
	    }
	    return text;
    }
    
    /**
     * Same behavior as the CSV helper, but controlled by enrichment.trim.log.data.
     */
    public static String trimLogData(String text) {
    	if(text == null)
    		return "";
	    if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("enrichment.trim.log.data", true)) {
	        return text.trim();
	    }
	    return text;
    }
}
