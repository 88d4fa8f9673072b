package zalmerio.eye.search.data.impl.complexevent.trixconfig.helpers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.wnameless.json.unflattener.JsonUnflattener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.search.data.impl.complexevent.trixconfig.pojo.TrixConfigPojo;

public class TrixConfigHelper {

  /**
   * Keys are located by regex, and each value is the text from the end of its key up to the start
   * of the next key found, in the order the keys appear in the data. Example: "a=(x) b=(y)" gives a ->
   * "x" and b -> "y".
   */
  public static TrixConfigPojo buildTrixConfigInfoFromOperationData(String operationData) throws IOException {
    Matcher matcher = TrixConfigMappings.ALLOWED_KEYS_PATTERN.matcher(operationData);
    List<String> keys = new ArrayList<>();
    while (matcher.find()) {
      keys.add(matcher.group(1));
    }
    // Enrichment keys are found in a second pass and appended after the mapped keys; all keys are
    // then ordered by their position in the data.
    Matcher matcherEnrichment = Pattern.compile("(enrichments.([a-zA-Z]+) *=)").matcher(operationData);
    while (matcherEnrichment.find()) {
      keys.add(matcherEnrichment.group(1));
    }
    keys.sort(Comparator.comparingInt(operationData::indexOf));

    // Start from the flattened defaults so that keys which are not given keep their default
    // values.
    Map<String, Object> keyToValues = new HashMap<>(TrixConfigMappings.DEAFAULT_TRIX_JSON_CONDIG_FLATTENED);

    for (int i = 0; i < keys.size(); i++) {
      String currKey = keys.get(i);
      // indexOf finds the first occurrence only; a key text that also appears earlier in the data
      // yields the wrong span.
      int startIndex = operationData.indexOf(currKey);
      int endIndex = startIndex + currKey.length();
      int startOfNextKey = operationData.length();
      if (keys.size() > i + 1) {
        startOfNextKey = operationData.indexOf(keys.get(i + 1));
      }
      // Drops the trailing "=", then maps the key to its flattened JSON path.
      String keyTrimmedWithoutEquals = currKey.substring(0, currKey.length() - 1).trim();
      String normalizedKey = TrixConfigMappings.getValueForKey(keyTrimmedWithoutEquals);
      String value = operationData.substring(endIndex, startOfNextKey);
      String valueTrimmedWithoutBrackets = TrixConfigMappings.getTrimmedValue(value, normalizedKey);
      keyToValues.put(normalizedKey, valueTrimmedWithoutBrackets);
    }


    // Dotted flat keys become nested JSON objects, which Jackson then binds to the pojo.
    String unflatten = JsonUnflattener.unflatten(keyToValues);

    ObjectMapper om = new ObjectMapper();
    TrixConfigPojo trixConfigPojo = om.readValue(unflatten, TrixConfigPojo.class);
    return trixConfigPojo;

  }
}
