/*
 * Loads the enrichment registry from a JSON file once, in a lazily created singleton, and answers
 * lookups from the maps built there. Each configured entry registers its class and basic config
 * under its key, and maps the key and each configured display name to that key. It also maps every
 * alias, case-insensitively, to its display name. Callers can resolve an alias to a display name
 * with getDisplayNameFromAlias, then get a fresh configured instance with getEnrichmentByKey.
 */
package zalmerio.eye.search.computation.function.complexevent.enrichment;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentConfig;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentWrapper;
import zalmerio.eye.util.JSONUtil;

public class ComplexEventEnrichmentsHelper {

    public static final String pathToEnrichmentsConf = Configuration.ZALMERIO_ROOT_PATH + "conf/resources/search/configs/system/trix/enrichments.json";
    protected Map<String, Class<? extends ComplexEventEnrichment>> keyToClass = new HashMap<>();
    protected Map<String, EnrichmentConfig> keyToBasicConfig = new HashMap<>();
    protected Map<String, String> displayNamesToKey = new HashMap<>();
    /**
     * Case-insensitive ordering lets alias lookups ignore letter case, so "AVG" and "avg" find the
     * same display name.
     */
    protected Map<String, String> aliasesToDisplayName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private static class Enrichments {
        private List<EnrichmentWrapper> enrichments;

        public List<EnrichmentWrapper> getEnrichments() {
            return enrichments;
        }

        public void setEnrichments(List<EnrichmentWrapper> enrichments) {
            this.enrichments = enrichments;
        }
    }

    private ComplexEventEnrichmentsHelper() {
        try {
            // Any failure while reading or parsing the file is swallowed by the outer catch, which
            // leaves all maps empty.
            Enrichments enrichmetns = (Enrichments) JSONUtil.parseJSONWithMapper(Enrichments.class, pathToEnrichmentsConf);
            if (enrichmetns != null && CollectionUtils.isNotEmpty(enrichmetns.getEnrichments())) {
                for (EnrichmentWrapper enrichment : enrichmetns.getEnrichments()) {
                    try {
                        // Loading the class first means an unknown class name skips the whole
                        // entry before anything is registered.
                        Class<? extends ComplexEventEnrichment> clazz = (Class<? extends ComplexEventEnrichment>) Class.forName(enrichment.getClassName());
                        keyToClass.put(enrichment.getKey(), clazz);
                        keyToBasicConfig.put(enrichment.getKey(), enrichment.getConfig());
                        displayNamesToKey.put(enrichment.getKey(), enrichment.getKey());
                        // If an exception is thrown from here on, including a null display-name
                        // map, the class, config and key-to-itself mapping stay registered while
                        // that entry's remaining display names and aliases are dropped.
                        if (enrichment.getConfig() != null && !enrichment.getConfig().getDisplayNameToAliases().isEmpty()) {
                            Map<String, List<String>> displayNamesToAliases = enrichment.getConfig().getDisplayNameToAliases();
                            for (Map.Entry<String, List<String>> displayNameToAliases : displayNamesToAliases.entrySet()) {
                                displayNamesToKey.put(displayNameToAliases.getKey(), enrichment.getKey());
                                for (String alias : displayNameToAliases.getValue()) {
                                    aliasesToDisplayName.put(alias, displayNameToAliases.getKey());
                                }
                            }
                        }
                    } catch (Exception ex) {

                    }
                }
            }
        } catch (Throwable ex) {

        }

    }

    public static void main(String[] args) {
        Enrichments enrichments = new Enrichments();
        enrichments.setEnrichments(new ArrayList<>());
        ComplexEventEnrichmentsHelper instance = getInstance();
    }

    private static class InstanceHolder {
        /**
         * Created on the first getInstance call, when the JVM initializes this holder class.
         */
        private static ComplexEventEnrichmentsHelper instance = new ComplexEventEnrichmentsHelper();
    }

    public static ComplexEventEnrichmentsHelper getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The argument is a display name or key, which is first mapped to a key; an unknown name gives
     * a null class and a NullPointerException. Each call builds a new instance through the no-arg
     * constructor, which the enrichment class must declare, and every instance shares the same
     * basic config object.
     */
    public ComplexEventEnrichment getEnrichmentByKey(String displayName) throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        String key = displayNamesToKey.get(displayName);
        Class<? extends ComplexEventEnrichment> aClass = keyToClass.get(key);
        ComplexEventEnrichment complexEventEnrichment = aClass.getDeclaredConstructor().newInstance();
        complexEventEnrichment.setConfig(keyToBasicConfig.get(key));
        return complexEventEnrichment;
    }

    /**
     * Looks up by key only, not by display name.
     */
    public Class<? extends ComplexEventEnrichment> getClazz(String key) {
        return keyToClass.get(key);
    }

    public boolean hasEnrichmentType(String key) {
        return getClazz(key) != null;
    }

    /**
     * Unknown aliases come back unchanged, so a display name passed in is returned as is.
     */
    public String getDisplayNameFromAlias(String alias) {
        return aliasesToDisplayName.getOrDefault(alias, alias);
    }


}
