/*
 * Flattens an OTLP-style JSON node into flat JSON records. Each metric data point under
 * "scopeMetrics" becomes one record, and each span event under "scopeSpans" becomes another.
 * convert hands off to the two walkers, which build records with the same mapper and finish each
 * one through addAttributes. The records collect in the instance's jsonNodes list, which is only
 * ever appended to. A second convert on the same instance therefore returns the same list, with
 * the earlier records still in it.
 */
package zalmerio.eye.telemetry.converters;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

public class MetricsConverter {
    /**
     * Tried in this order, so a metric with both blocks is read only from "sum". A metric with
     * neither block produces no records.
     */
    private final static String[] LABELS = new String[]{"sum", "gauge"};

    public final static String VALUE = "value";
    public final static String AS_INT = "asInt";
    public final static String AS_FLOAT = "asFloat";
    public final static String STRING_VALUE = "stringValue";
    public final static String INT_VALUE = "intValue";
    public final static String ATTRIBUTES = "attributes";
    public final static String START_TIME_UNIX_NANO = "startTimeUnixNano";
    public final static String TIME_UNIX_NANO = "timeUnixNano";
    public final static String NAME = "name";
    public final static String KEY = "key";
    public final static String SCOPE = "scope";

    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Shared accumulator that convert returns directly; every call adds to it.
     */
    private final List<JsonNode> jsonNodes = new ArrayList<>();

    /**
     * Metric records land before event records. If either field is present but not an array, the
     * cast throws ClassCastException.
     */
    public List<JsonNode> convert(JsonNode srcNode) {
        ArrayNode scopeMetrics  = (ArrayNode) srcNode.get("scopeMetrics");
        if (scopeMetrics != null) {
            convertScopeMetrics(scopeMetrics);
        }
        ArrayNode scopeSpans = (ArrayNode) srcNode.get("scopeSpans");
        if (scopeSpans != null) {
            convertScopeSpans(scopeSpans);
        }
        return jsonNodes;
    }

    private void convertScopeMetrics(@NonNull ArrayNode scopeMetrics) {
        for (JsonNode scopeMetric : scopeMetrics) {
            final ArrayNode metrics = (ArrayNode) scopeMetric.get("metrics");
            final JsonNode scope = scopeMetric.get("scope");
            // A scope entry without "scope" or "name" throws NullPointerException here. The same
            // happens for missing "metrics" or "dataPoints" below.
            final String scopeName = scope.get(NAME).asText();
            for (JsonNode metric : metrics) {
                JsonNode measurement = null;
                for (String label : LABELS) {
                    measurement = metric.get(label);
                    if (measurement != null) {
                        break;
                    }
                }
                if (measurement != null) {
                    final ArrayNode dataPoints = (ArrayNode) measurement.get("dataPoints");
                    for (JsonNode dataPoint : dataPoints) {
                        final ObjectNode jsonNode = mapper.createObjectNode();
                        jsonNode.put("metric", metric.get(NAME).asText());
                        jsonNode.put(START_TIME_UNIX_NANO, dataPoint.get(START_TIME_UNIX_NANO).asLong());
                        jsonNode.put(TIME_UNIX_NANO, dataPoint.get(TIME_UNIX_NANO).asLong());
                        // "asInt" wins over "asFloat". A point with {"asInt":"42"} stores the long
                        // 42, because asLong also parses numeric text.
                        if (dataPoint.get(AS_INT) != null) {
                            jsonNode.put(VALUE, dataPoint.get(AS_INT).asLong());
                        } else if (dataPoint.get(AS_FLOAT) != null) {
                            jsonNode.put(VALUE, dataPoint.get(AS_FLOAT).asDouble());
                        } else {
                            // One point with neither value kind aborts the whole conversion.
                            // Records added before it stay in jsonNodes.
                            throw new RuntimeException("Metric type unknown");
                        }
                        addAttributes(scopeName, dataPoint, jsonNode);
                        jsonNodes.add(jsonNode);
                    }
                }
            }
        }
    }

    private void convertScopeSpans(@NonNull ArrayNode scopeSpans) {
        for (JsonNode scopeSpan : scopeSpans) {
            final JsonNode scope = scopeSpan.get("scope");
            final String scopeName = scope.get(NAME).asText();
            final ArrayNode spans = (ArrayNode) scopeSpan.get("spans");
            for (JsonNode span : spans) {
                final ArrayNode events = (ArrayNode) span.get("events");
                // Spans without events produce nothing; the span itself never becomes a record.
                if (events != null) {
                    for (JsonNode event : events) {
                        final ObjectNode jsonNode = mapper.createObjectNode();
                        jsonNode.put("event", event.get(NAME).asText());
                        jsonNode.put(TIME_UNIX_NANO, event.get(TIME_UNIX_NANO).asLong());
                        addAttributes(scopeName, event, jsonNode);
                        jsonNodes.add(jsonNode);
                    }
                }
            }
        }
    }

    /**
     * "scope" is put first, so an attribute keyed "scope" replaces it. Only stringValue and
     * intValue attributes are copied; other value kinds are dropped. The attributes object is
     * always set, so every record carries at least the scope.
     */
    private void addAttributes(@NonNull String scopeName,
                               @NonNull JsonNode event,
                               @NonNull ObjectNode jsonNode) {
        final ArrayNode attributes = (ArrayNode) event.get(ATTRIBUTES);
        final ObjectNode attributesNode = mapper.createObjectNode();
        attributesNode.put(SCOPE, scopeName);
        if (attributes != null && attributes.size() > 0) {
            for (JsonNode attribute : attributes) {
                final String key = attribute.get(KEY).asText();
                JsonNode val = attribute.get(VALUE);
                if (val.get(STRING_VALUE) != null) {
                    attributesNode.put(key, val.get(STRING_VALUE).asText());
                } else if (val.get(INT_VALUE) != null) {
                    attributesNode.put(key, val.get(INT_VALUE).asLong());
                }
            }
        }
        jsonNode.set(ATTRIBUTES, attributesNode);
    }
}
