/*
 * Enriches JSON log lines whose "loggerName" is "TelemetryLogForwarder" and passes every other
 * line through unchanged. Configuration sets four relative paths, and init(request) turns each
 * non-empty path into a mapping loaded from user and system conf folders. extractCurrentData
 * filters and parses the line, then updateJsonObject edits its "message" in place. It resolves
 * node ids to account names through AddressBook and adds type and name fields using the mappings.
 * getCurrentData looks up a scope-qualified key first, then the plain one. If init(request) never
 * runs, the mappings stay null and no type or name fields are added.
 */
package zalmerio.eye.telemetry.listener.hadnler;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerHandlerData;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.GeneralListenerRecordHandlerInfoInitRequest;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions.GeneralListenerRecordHandlerExtractionMapping;
import zalmerio.eye.data.store.collection.listeners.recordhandlers.extractions.custom.GeneralListenerRecordHandlerExtractionCustom;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.util.StringUtil;

@JsonSubTypes({
        @JsonSubTypes.Type(value = GeneralListenerRecordHandlerExtractionOTLP.class, name = "otlp")
})
public class GeneralListenerRecordHandlerExtractionOTLP extends GeneralListenerRecordHandlerExtractionCustom {
  // Created lazily on first parse and kept out of JSON serialization.
  @JsonIgnore
  protected JSONParser jsonParser;

  @JsonIgnore
  protected GeneralListenerRecordHandlerExtractionMapping metricTypeMapping = null;

  @JsonIgnore
  protected GeneralListenerRecordHandlerExtractionMapping metricNameMapping = null;

  @JsonIgnore
  protected GeneralListenerRecordHandlerExtractionMapping eventTypeMapping = null;

  @JsonIgnore
  protected GeneralListenerRecordHandlerExtractionMapping eventNameMapping = null;

  // These paths are serialized, unlike the mappings built from them. A null or empty path leaves
  // its mapping null.
  protected String metricTypePath = null;
  protected String metricNamePath = null;
  protected String eventTypePath = null;
  protected String eventNamePath = null;

  // Builds no mappings. When extractCurrentData triggers this variant through the inherited flag,
  // all four mappings remain whatever they were, null by default.
  public void init() {
    super.init();
  }

  public void init(GeneralListenerRecordHandlerInfoInitRequest request) {
    super.init(request);

    this.metricTypeMapping = getMappingByPath(request, this.metricTypePath);
    this.metricNameMapping = getMappingByPath(request, this.metricNamePath);
    this.eventTypeMapping = getMappingByPath(request, this.eventTypePath);
    this.eventNameMapping = getMappingByPath(request, this.eventNamePath);
  }

  @JsonIgnore
  protected GeneralListenerRecordHandlerExtractionMapping
  getMappingByPath(GeneralListenerRecordHandlerInfoInitRequest request, String path) {
    GeneralListenerRecordHandlerExtractionMapping result = null;
    if (StringUtil.isNotEmpty(path)) {
      result = new GeneralListenerRecordHandlerExtractionMapping();
      result.setMappingPath("conf/listeners/handlers/user/" + path);
      result.setDefaultsMappingPath("conf/listeners/handlers/system/" + path);
      result.init(request);
    }
    return result;
  }

  // Returns the input untouched when it is null, blank, not wrapped in braces, unparseable or from
  // another logger. Otherwise it returns the re-serialized outer object.
  public String extractCurrentData(GeneralListenerHandlerData data, String extractedData) {
    if (extractedData == null) {
      return extractedData;
    }

    String json = extractedData.trim();
    if ((json.length() == 0) || !json.startsWith("{") || !json.endsWith("}")) {
      return extractedData;
    }

    if (!initialiazed) {
      init();
    }
    if (jsonParser == null) {
      jsonParser = new JSONParser();
    }
    String result = extractedData;
    JSONObject jsonObj = null;
    try {
      // Parses the trimmed text, but on failure the untrimmed original is returned.
      jsonObj = (JSONObject) jsonParser.parse(json);
    } catch (Exception e) {
      log.error("Failed to parse json string " + json, e);
      return result;
    }
    if (jsonObj != null) {
      Object loggerName = jsonObj.get("loggerName");
      // equals against a String, so a non-string loggerName never matches.
      if ((loggerName == null) || !loggerName.equals("TelemetryLogForwarder")) {
        // This is not the log we are looking for.
        return extractedData;
      }
      return updateJsonObject(data, jsonObj);
    }
    return extractedData;
  }

  // Mutates the parsed object and serializes the outer object, so fields beside "message" are
  // kept.
  protected String updateJsonObject(GeneralListenerHandlerData data, JSONObject jsonObj) {
    JSONObject result = jsonObj;

    jsonObj = (JSONObject) jsonObj.get("message");

    if (jsonObj != null) {

      JSONObject attr = (JSONObject) jsonObj.get("attributes");
      if (attr != null) {

        // A non-string id throws ClassCastException. This happens outside the parse try block, so
        // it propagates to the caller.
        String sourceId = (String) attr.get("sourceNodeId");
        if (sourceId != null) {
          Account acc = AddressBook.getInstance().getAccountById(sourceId);
          // An unknown account falls back to the raw id, so the name field is always written when
          // the id exists.
          if (acc != null) {
            attr.put("sourceNodeName", acc.getAccountName());
          } else {
            attr.put("sourceNodeName", sourceId);
          }
        }

        String targetId = (String) attr.get("destinationNodeId");
        if (targetId != null) {
          Account acc = AddressBook.getInstance().getAccountById(targetId);
          if (acc != null) {
            attr.put("destinationNodeName", acc.getAccountName());
          } else {
            attr.put("destinationNodeName", targetId);
          }
        }
      }

      String metric = (String) jsonObj.get("metric");
      String event = (String) jsonObj.get("event");
      // This reads the same "attributes" object that was just enriched. Its "scope" came from the
      // converter's addAttributes.
      JSONObject attributes = (JSONObject) jsonObj.get("attributes");
      String scope = (String) (attributes == null ? null : attributes.get("scope"));

      // Whether "event" is present decides the branch. A message with neither field takes the
      // metric branch with a null key.
      if (event != null) {
        String identifier = null;
        if (StringUtil.isNotEmpty(scope)) {
          // Scope "app" and event "login" give the identifier "app.login".
          identifier = scope + "." + event;
        }
        if (eventTypeMapping != null) {
          String type = getCurrentData(eventTypeMapping, data, event, identifier);
          // A null lookup is stored as "", so the field is present whenever the mapping is
          // configured.
          jsonObj.put("eventType", type == null ? "" : type);
        }
        if (eventNameMapping != null) {
          String name = getCurrentData(eventNameMapping, data, event, identifier);
          jsonObj.put("eventName", name == null ? "" : name);
        }
      } else {
        String identifier = null;
        if (StringUtil.isNotEmpty(scope)) {
          identifier = scope + "." + metric;
        }
        if (metricTypeMapping != null) {
          String metricType = getCurrentData(metricTypeMapping, data, metric, identifier);
          jsonObj.put("metricType", metricType == null ? "" : metricType);
        }
        if (metricNameMapping != null) {
          String metricName = getCurrentData(metricNameMapping, data, metric, identifier);
          jsonObj.put("metricName", metricName == null ? "" : metricName);
        }
      }
    }
    return result.toJSONString();
  }

  // For identifier "app.login", a result equal to "app.login" counts as no scoped entry and key
  // "login" is tried. A null or empty identifier skips straight to the key. The second lookup's
  // result is returned as it comes.
  protected String getCurrentData(GeneralListenerRecordHandlerExtractionMapping mapping,
                                  GeneralListenerHandlerData data, String key, String identifier) {
    String result = null;
    if (StringUtil.isNotEmpty(identifier)) {
      result = mapping.extractCurrentData(data, identifier);
      // An unchanged identifier means no scoped mapping; fall back to the plain key
      if ((result != null) && result.equals(identifier)) {
        result = null;
      }
    }
    if (result == null) {
      result = mapping.extractCurrentData(data, key);
    }
    return result;
  }

  // The metric type and name mappings are cloned, so the copy holds its own instances of those
  // two.
  public Object clone() throws CloneNotSupportedException {
    GeneralListenerRecordHandlerExtractionOTLP result =
        (GeneralListenerRecordHandlerExtractionOTLP) super.clone();
    if (this.metricTypeMapping != null) {
      result.metricTypeMapping = (GeneralListenerRecordHandlerExtractionMapping)metricTypeMapping.clone();
    }
    if (this.metricNameMapping != null) {
      result.metricNameMapping = (GeneralListenerRecordHandlerExtractionMapping)metricNameMapping.clone();
    }
    return result;
  }

  public void setMetricTypePath(String metricTypePath) {
    this.metricTypePath = metricTypePath;
  }

  public String getMetricTypePath() {
    return metricTypePath;
  }

  public void setMetricNamePath(String metricNamePath) {
    this.metricNamePath = metricNamePath;
  }

  public String getMetricNamePath() {
    return metricNamePath;
  }

  public void setEventTypePath(String eventTypePath) {
    this.eventTypePath = eventTypePath;
  }

  public String getEventTypePath() {
    return eventTypePath;
  }

  public void setEventNamePath(String eventNamePath) {
    this.eventNamePath = eventNamePath;
  }

  public String getEventNamePath() {
    return eventNamePath;
  }
}
