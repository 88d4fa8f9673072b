/*
 * Loads, once at class load, the key alias mappings and the default trix config used when parsing
 * operation data. It also provides value trimming and time-limit parsing. The static block fills
 * mapping and ALLOWED_KEYS_PATTERN from a properties file, then flattens the default JSON into a
 * map keyed by dotted paths. TrixConfigHelper finds keys with the pattern, renames them through
 * getValueForKey, strips brackets with getTrimmedValue and starts from the default map.
 * ComplexEventConfigHelper converts timeframe values with extractTimeFromString.
 */
package zalmerio.eye.search.data.impl.complexevent.trixconfig.helpers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.wnameless.json.flattener.JsonFlattener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.complexevent.trix.TrixSyntaxException;
import zalmerio.eye.search.query.operation.OverTimeSearchComputationOperation;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class TrixConfigMappings {

  static public Properties mapping;
  static public Pattern ALLOWED_KEYS_PATTERN;
  public static final String OPEN_BRACKET = Configuration.getInstance().
          getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.openBracketForRegex","\\(");
  public static final String CLOSE_BRACKET = Configuration.getInstance().
          getPropertiesManager().getProperty("complexQuery.computation.search.complex.trix.closeBracketForRegex","\\)");

  /**
   * The capture runs from an optional opening bracket up to the first ')', whatever CLOSE_BRACKET
   * is set to. For example, " (a, b) more" yields "a, b", and a value that contains ')' is cut
   * short.
   */
  public static final Pattern ENCLOSED_VALUE_PATTERN = Pattern.compile("\\s*" + OPEN_BRACKET + "?([^\\)]+)" + CLOSE_BRACKET + "?");

  public static final  String PATH_TO_MAPPING_PROPERTIES_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/resources/search/configs/system/trix/mappings.properties";
  public static final String PATH_TO_DEFAULT_JSON_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/resources/search/configs/system/trix/defaultTrixConfig.json";

  public static Map<String,Object> DEAFAULT_TRIX_JSON_CONDIG_FLATTENED;

  static {
    initMappings();
    initDefaultJson();
  }

  private static void initMappings() {
    mapping = ZalmerioUtil.getPropertiesFromFile(new File(PATH_TO_MAPPING_PROPERTIES_FILE));
    // The keys are joined into a regex alternation without escaping, so any regex characters in a
    // key act as regex. For example, keys "a.b" and "c" give "((a.b|c)\s*=)", which matches "a.b
    // =".
    String keysForRegex = Strings.join(mapping.keySet(), '|');
    String regex = "((" + keysForRegex + ")\\s*=)";
    ALLOWED_KEYS_PATTERN = Pattern.compile(regex);
  }


  /**
   * The JSON is re-serialized and flattened into dotted paths, so {"trix":{"x":1}} becomes the key
   * "trix.x".
   */
  public static void initDefaultJson() {
    try {
      ObjectNode enrichmetns = (ObjectNode) JSONUtil.parseJSONWithMapper(ObjectNode.class, PATH_TO_DEFAULT_JSON_FILE);
      ObjectMapper mapper = new ObjectMapper();
      String s = mapper.writeValueAsString(enrichmetns);
      DEAFAULT_TRIX_JSON_CONDIG_FLATTENED = JsonFlattener.flattenAsMap(s);
    } catch (Throwable e) {

    }
  }


  /**
   * Keys with no mapping pass through unchanged; for example, an enrichments.<type> key keeps its
   * own name.
   */
  public static String getValueForKey(String key) {
    return (String) mapping.getOrDefault(key, key);
  }

  public static String getTrimmedValue(String operationData, String fieldName) {
    return getTrimmedValue(ENCLOSED_VALUE_PATTERN, operationData, fieldName);
  }




  /**
   * Returns null for empty input, for no match or for an empty capture. Runtime failures are
   * rethrown as TrixSyntaxException naming the field.
   */
  private static String getTrimmedValue(Pattern pattern, String operationData, String fieldName) {
    try {
      if (StringUtils.isEmpty(operationData )) {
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


  /**
   * The input must be exactly two whitespace-separated parts: an integer count and a unit, looked
   * up lowercased in the steps map. For example, "3 Hours" gives 3 times the step for "hours".
   * Leading whitespace adds an empty first part, which causes the "must have 2 parts" error.
   */
  public static long extractTimeFromString(String limitTime, String limitType) {
    String[] countAndUnit = limitTime.split("\\s+");
    if (countAndUnit.length == 2) {
        String countStr = countAndUnit[0];
        int count = 1;
        try {
          count = Integer.parseInt(countStr);
        }catch (Exception e) {
          throw new TrixSyntaxException(limitType + " must start with the number of units");
        }
        String unit = countAndUnit[1].trim().toLowerCase();
        HashMap<String, Long> datesStringToSteps = OverTimeSearchComputationOperation.getDatesStringToSteps();
        Long step = datesStringToSteps.get(unit);
        if (step == null) {
          throw new TrixSyntaxException(limitType + " must end with the unit");
        }
        return count * step;
    } else {
      throw new TrixSyntaxException(limitType + " must have 2 parts. It has " + countAndUnit.length);
    }
  }
}
