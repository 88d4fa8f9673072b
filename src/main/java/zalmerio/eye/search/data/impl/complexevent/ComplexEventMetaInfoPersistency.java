/*
 * Extends the event meta info with a copy constructor and a custom JSON reader for the extra-meta
 * map. When Jackson sets extraMeta, it routes the JSON object through ItemDeserializer. That
 * deserializer keeps only values that are objects whose "type" field names one of four enrichment
 * wrapper classes, or arrays of them, and builds each one with the parser's codec. Entries with a
 * missing or unknown type are dropped.
 */
package zalmerio.eye.search.data.impl.complexevent;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentValueTimeWrapper;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentValueTimesLimitedWrapper;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentValueTimesWrapper;
import zalmerio.eye.search.computation.function.complexevent.enrichment.pojo.EnrichmentWrapperValueTimeBucketWrapper;
import zalmerio.eye.util.StringUtil;

public class ComplexEventMetaInfoPersistency extends ComplexEventMetaInfo {
    private static final long serialVersionUID = 2928295956674099300L;

    public ComplexEventMetaInfoPersistency() {
    }

    public ComplexEventMetaInfoPersistency(ComplexEventMetaInfo complexInfo) {
        updateFromComplexInfo(complexInfo);
    }

    /**
     * The source's extra-meta map is shared, not copied, so later changes through either object
     * show in both; reading it also creates an empty map on the source when it had none.
     */
    public void updateFromComplexInfo(ComplexEventMetaInfo complexInfo) {
        setHasStartEvent(complexInfo.hasStartEvent);
        setHasEndEvent(complexInfo.isHasEndEvent());
        setComplexEventType(complexInfo.getComplexEventType());
        setExtraMeta(complexInfo.getExtraMeta());
    }

    /**
     * Stores the map as given; the annotation makes Jackson build the argument with
     * ItemDeserializer instead of its default map handling.
     */
    @Override
    @JsonDeserialize(using = ItemDeserializer.class)
    public void setExtraMeta(Map<String, Serializable> extraMeta) {
        this.extraMeta = extraMeta;
    }


    public static class ItemDeserializer extends StdDeserializer<Map<String, Serializable>> {
        /**
         * Each type string is read once, at class load, by creating an empty wrapper and calling
         * getType, so matching follows whatever those classes report.
         */
        private final static String TIME_WRAPPER_TYPE = new EnrichmentValueTimeWrapper<>().getType();
        private final static String TIMES_WRAPPER_TYPE = new EnrichmentValueTimesWrapper<>().getType();
        private final static String TIMES_LIMITED_WRAPPER_TYPE = new EnrichmentValueTimesLimitedWrapper<>().getType();
        private final static String TIMES_BUCKET_WRAPPER_TYPE = new EnrichmentWrapperValueTimeBucketWrapper<>().getType();
        private static final long serialVersionUID = 3885894897935223669L;

        public ItemDeserializer() {
            this(null);
        }

        public ItemDeserializer(Class<?> vc) {
            super(vc);
        }

        @Override
        public Map<String, Serializable> deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JacksonException {
            // result stays null until the first kept entry, so an empty object or one with no
            // recognised entries deserializes to null rather than an empty map.
            Map<String, Serializable> result = null;
            JsonNode node = jsonParser.getCodec().readTree(jsonParser);
            Iterator<String> stringIterator = node.fieldNames();
            while (stringIterator.hasNext()) {
                String key = stringIterator.next();
                JsonNode jsonNode = node.get(key);

                // Example: for {"a": {"type": <time wrapper type>}, "b": {"x": 1}} only "a" is
                // kept, because "b" has no type field and yields null.
                Serializable value = getValueForNode(jsonParser, jsonNode);
                if (value != null) {
                    if (result == null) {
                        result = new HashMap<>();
                    }
                    result.put(key, value);
                }
            }
            return result;
        }

        /**
         * Arrays recurse and collect the recognised members, skipping nulls. An array always
         * yields a list, even an empty one, so array entries are never dropped. An object without
         * a "type" field, or a scalar, yields null.
         */
        protected Serializable getValueForNode(JsonParser jsonParser, JsonNode jsonNode) throws IOException, JacksonException {
            if (jsonNode.isArray()) {
                ArrayList<Serializable> list = new ArrayList<>();
                for (JsonNode objNode : jsonNode) {
                    Serializable valueForNode = getValueForNode(jsonParser, objNode);
                    if (valueForNode != null) {
                        list.add(valueForNode);
                    }
                }
                return list;
            } else {
                JsonNode jsonType = jsonNode.get("type");
                if (jsonType == null) {
                    return null;
                }
                String type = jsonType.asText();
                Serializable value = null;
                // An empty or unmatched type falls through and returns null, so the entry is
                // dropped.
                if (StringUtil.isNotEmpty(type)) {
                    if (TIME_WRAPPER_TYPE.equals(type)) {
                        // The raw wrapper class is passed to treeToValue, so the String type
                        // argument is not checked against the JSON content.
                        EnrichmentValueTimeWrapper<String> enrichmentValueTimeWrapper = jsonParser.getCodec().treeToValue(jsonNode, EnrichmentValueTimeWrapper.class);
                        value = enrichmentValueTimeWrapper;
                    } else if (TIMES_WRAPPER_TYPE.equals(type)) {
                        EnrichmentValueTimesWrapper<String> enrichmentValueTimesWrapper = jsonParser.getCodec().treeToValue(jsonNode, EnrichmentValueTimesWrapper.class);
                        value = enrichmentValueTimesWrapper;
                    } else if (TIMES_LIMITED_WRAPPER_TYPE.equals(type)) {
                        EnrichmentValueTimesLimitedWrapper<String> enrichmentValueTimesWrapper = jsonParser.getCodec().treeToValue(jsonNode, EnrichmentValueTimesLimitedWrapper.class);
                        value = enrichmentValueTimesWrapper;
                    } else if (TIMES_BUCKET_WRAPPER_TYPE.equals(type)) {
                        EnrichmentWrapperValueTimeBucketWrapper<String> enrichmentValueTimesWrapper = jsonParser.getCodec().treeToValue(jsonNode, EnrichmentWrapperValueTimeBucketWrapper.class);
                        value = enrichmentValueTimesWrapper;
                    }
                }
                return value;
            }
        }
    }
}
