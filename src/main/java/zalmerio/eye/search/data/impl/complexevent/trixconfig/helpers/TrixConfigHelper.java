/*
 * Parses the key=value text of a trix operation into a TrixConfigPojo. Regular expressions find
 * the keys, and each value is the text between its key and the next one. The normalized dotted
 * keys are laid over a flat map of defaults, and JsonUnflattener turns the map into JSON for
 * Jackson. The defaults come from a default trix JSON file and, when automatic enrichments are
 * enabled, from per-source config files cached at class load. Both are flattened to dotted keys so
 * query values can override them entry by entry.
 */
package zalmerio.eye.search.data.impl.complexevent.trixconfig.helpers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.wnameless.json.flattener.JsonFlattener;
import com.github.wnameless.json.unflattener.JsonUnflattener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.cache.handlers.ZalmeRioMemoryCacheHandler;
import zalmerio.eye.cache.handlers.ZalmeRioMemoryCacheHandlerManager;
import zalmerio.eye.search.data.impl.complexevent.trixconfig.pojo.TrixConfigPojo;
import zalmerio.eye.search.query.parser.DataSearchQueryParsingInfo;
import zalmerio.eye.search.query.parser.ParseOperationRequest;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;

public class TrixConfigHelper {

    /**
     * Shape of one automatic-enrichment file: the sources it applies to and the nested config laid
     * over the defaults for queries on those sources.
     */
    public static record AutomaticTrixEnrichment(Set<String> sources, Map<String, Object> config) {
    }

    private static final Logger log = Logger.getLogger(TrixConfigHelper.class);

    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Matches "enrichments", any one character and a name of letters or spaces, then optionally
     * the all or first enrichment names, then '='. Group 1 includes the '='.
     */
    private static final Pattern ENRICHMENTS_PATTERN = Pattern.compile("(enrichments.[a-zA-Z\\s]+(.(" + TrixConfigMappings.ALL_ENRICHMENT_NAME + "|" +
            TrixConfigMappings.FIRST_ENRICHMENT_NAME + "))*\\s*=)");

    /**
     * Loaded once when the class initializes, before cachedConfigs. If the file cannot be read the
     * map is empty and only query values remain.
     */
    private static final Map<String, Object> DEFAULT_TRIX_JSON_CONFIG_FLATTENED = getDefaultTrixConfig();

    /**
     * This is null when loading fails, and getDefaultKeysToValues checks for that before use.
     */
    private static ZalmeRioMemoryCacheHandler<String, Map<String, Object>> cachedConfigs = getTrixCachedConfigs();

    public static TrixConfigPojo buildTrixConfigInfoFromOperationData(String operationData,
            ParseOperationRequest parseOperationRequest) throws IOException {

        // Each match's group 1 is a key that ends in '=', which the substring below relies on.
        Matcher matcher = TrixConfigMappings.ALLOWED_KEYS_PATTERN.matcher(operationData);
        /* create a list of all the keys */
        List<String> keys = new ArrayList<>();
        while (matcher.find()) {
            keys.add(matcher.group(1));
        }

        /* get all the enrichment keys */
        Matcher matcherEnrichment = ENRICHMENTS_PATTERN.matcher(operationData);
        boolean isCustomEnrichmentExists = false;
        while (matcherEnrichment.find()) {
            keys.add(matcherEnrichment.group(1));
            isCustomEnrichmentExists = true;
        }

        // Keys from the two matchers arrive in two separate runs, so they are sorted by the
        // position of their first occurrence in the text. The value slicing below needs the keys
        // in text order.
        if (isCustomEnrichmentExists) {
            keys.sort(Comparator.comparing(operationData::indexOf));
        }

        /* inner values of json will be collected with the DOT notation in a map */
        Map<String, Object> keyToValues = getDefaultKeysToValues(parseOperationRequest);

        /* collect all the inner values from the query */
        for (int i = 0; i < keys.size(); i++) {
            String currKey = keys.get(i);
            // Positions come from the first occurrence of each key text. Given keys "k1=" and
            // "k2=" in "k1= a k2= b", k1's value is " a ", running from after "k1=" to the start
            // of "k2=", and k2's value is " b", running to the end of the text.
            int startIndex = operationData.indexOf(currKey);
            int endIndex = startIndex + currKey.length();
            int startOfNextKey = operationData.length();
            if (keys.size() > i + 1) {
                startOfNextKey = operationData.indexOf(keys.get(i + 1));
            }

            /* remove the '=' char from the key and trim it */
            String keyTrimmedWithoutEquals = currKey.substring(0, currKey.length() - 1).trim();

            /* normalize the key */
            String normalizedKey = TrixConfigMappings.getValueForKey(keyTrimmedWithoutEquals);
            String value = operationData.substring(endIndex, startOfNextKey);

            // Key normalization and value trimming are delegated to TrixConfigMappings. The
            // normalized dotted key then overwrites any default or automatic-enrichment value with
            // the same key.
            String valueTrimmedWithoutBrackets = TrixConfigMappings.getTrimmedValue(value, normalizedKey);

            /* put the key and the value into the map */
            keyToValues.put(normalizedKey, valueTrimmedWithoutBrackets);
        }

        /* unflatten map into json */
        String unflatten = JsonUnflattener.unflatten(keyToValues);

        // Dotted keys become nested objects, so "timeframe.limit" becomes
        // {"timeframe":{"limit":...}}, which Jackson maps onto the pojo.
        return objectMapper.readValue(unflatten, TrixConfigPojo.class);
    }

    /**
     * Reads the default trix JSON under the root path, writes it back to a string and flattens it
     * to dotted keys. Any failure, including a missing file, yields an empty map without logging.
     */
    private static Map<String, Object> getDefaultTrixConfig() {
        try {
            ObjectNode defaultTrixConfig = JSONUtil.parseJSON(ObjectNode.class,
                    Configuration.ZALMERIO_ROOT_PATH + "conf/resources/search/configs/system/trix/defaultTrixConfig.json");
            String s = objectMapper.writeValueAsString(defaultTrixConfig);
            return JsonFlattener.flattenAsMap(s);
        } catch (Throwable e) {
            /* dont log */
            return new HashMap<>();
        }
    }

    /**
     * System files are loaded before user files into the same cache handler, so both directories
     * feed one source-keyed lookup.
     */
    private static ZalmeRioMemoryCacheHandler<String, Map<String, Object>> getTrixCachedConfigs() {
        try {
            String baseDirPath = Configuration.ZALMERIO_ROOT_PATH + "conf/resources/search/configs/";
            String dirSuffix = "/trix/autoEnrichments";
            ZalmeRioMemoryCacheHandler<String,Map<String, Object>> handler=ZalmeRioMemoryCacheHandlerManager.getInstance().getCacheHandler("trixCachedConfigs");

            fillCachedConfigsMapFromDir(handler, baseDirPath + "system" + dirSuffix);
            fillCachedConfigsMapFromDir(handler, baseDirPath + "user" + dirSuffix);

            return handler;
        } catch (Throwable t) {
            log.error("Could not load cached configs from files", t);
            return null;
        }
    }

    /**
     * Each JSON file's config is flattened once, and the same map is stored under every listed
     * source, trimmed and lower-cased. A file that fails to parse is logged and skipped while the
     * others still load, and a missing directory adds nothing.
     */
    private static void fillCachedConfigsMapFromDir(final ZalmeRioMemoryCacheHandler<String, Map<String, Object>> handler,String pathToDir) {
        File autoEnrichmentsDir = new File(pathToDir);
        if (autoEnrichmentsDir.exists() && autoEnrichmentsDir.isDirectory()) {
            File[] automaticTrixConfigPojoFiles = autoEnrichmentsDir.listFiles(JSONUtil.JSON_FILE_FILTER);
            if (ArrayUtils.isNotEmpty(automaticTrixConfigPojoFiles)) {
                Arrays.stream(automaticTrixConfigPojoFiles).forEach(f -> {
                    try {
                        AutomaticTrixEnrichment automaticTrixEnrichment = JSONUtil.parseJSON(AutomaticTrixEnrichment.class,
                                f.getAbsolutePath());
                        Map<String, Object> config = automaticTrixEnrichment.config();
                        String asStr = objectMapper.writeValueAsString(config);
                        Map<String, Object> flatMap = JsonFlattener.flattenAsMap(asStr);
                        automaticTrixEnrichment.sources().forEach(source -> handler.put(StringUtil.toTrimmedLowerCase(source),flatMap));
                    } catch (Throwable t) {
                        log.error("Could not load cached config from file " + f.getAbsolutePath(), t);
                    }
                });
            }
        }
    }

    private static Map<String, Object> getDefaultKeysToValues(ParseOperationRequest parseOperationRequest) {
        // Copies the static defaults so that the per-query puts never change the shared map.
        Map<String, Object> keyToValues = new HashMap<>(DEFAULT_TRIX_JSON_CONFIG_FLATTENED);

        // With automatic enrichments disabled, or with no request, cache, parsing info or sources,
        // only the defaults are returned.
        if (!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.complex.trix.automaticEnrichments.enabled",
                true)) {
            return keyToValues;
        }

        if (parseOperationRequest == null || cachedConfigs == null) {
            return keyToValues;
        }

        DataSearchQueryParsingInfo parsingInfo = parseOperationRequest.getParsingInfo();
        if(parsingInfo==null){
            return keyToValues;
        }

        Set<String> querySources = parsingInfo.getSources();
        if (CollectionUtils.isEmpty(querySources)) {
            return keyToValues;
        }

        for (String querySource : querySources) {
            // Only the first source with a cached config is applied, in the iteration order of the
            // source set. The lookup trims and lower-cases the source, matching how keys are stored.
            final Map<String, Object> flatMap = cachedConfigs.get(StringUtil.toTrimmedLowerCase(querySource));
            if (flatMap != null) {
                // Cached values are laid over the defaults, and query values later override both.
                keyToValues.putAll(flatMap);
                break;
            }
        }
        return keyToValues;
    }
}
