/*
 * Writes metric samples and events as JSON lines to two log4j loggers, gated by switches read from
 * the shared Configuration. A single lazily created instance, reached through getInstance or the
 * static isMetricEnabled helpers, holds the enabled flag and three comma-separated allow-lists,
 * for metric ids, event ids and scopes. isEnabled rereads these settings once the configured
 * interval has passed. logMetric and logEvent read the cached flag and sets directly, so a reload
 * happens only when some caller checks isEnabled. Callers build a MetricInfo or MetricEvent with
 * the builder helpers, fill its attributes and pass it to the matching log method.
 */
package zalmerio.eye.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

public class MetricRecorder {
  /**
   * Volatile, so a thread that sees it non-null through the double-checked lock in getInstance
   * also sees a fully constructed recorder.
   */
  public static volatile MetricRecorder recorder = null;
  public String ATTR_SCOPE = "scope";
  private final ObjectMapper objectMapper = new ObjectMapper();

  /**
   * Samples and events go to separate named loggers, so log4j configuration can send each stream
   * to its own output.
   */
  protected Logger metricLog = Logger.getLogger("metricinfo");
  protected Logger eventLog = Logger.getLogger("metricevent");

  protected  boolean  isEnabled = false;
  /**
   * Holds the time of the last load in milliseconds. An interval of zero or less turns reloading
   * off, because isEnabled requires a positive interval.
   */
  protected  long lastUpdateTime =-1;
  protected  long lastUpdateTimeCheck =-1;
  protected String includeMetrics="";
  protected String includeEvents="";
  protected String  includeScopes ="";

  protected Set<String> includeMetricsSet=  new HashSet<> ();
  protected Set<String> includeEventSet= new HashSet<> ();
  protected Set<String> includeScopeSet= new HashSet<> ();

  public MetricRecorder(){
    initParams();
  }
  /**
   * The outer null check skips locking once the instance exists. The inner one stops two threads
   * that both saw null from creating two recorders.
   */
  public static MetricRecorder getInstance(){
    if(recorder ==null){
      synchronized (MetricRecorder.class){
        if(recorder ==null){
          MetricRecorder tmp = new MetricRecorder();
          recorder = tmp;
        }
      }
    }
    return recorder;
  }

  public boolean isEnabled(){
    // reload the settings once the check interval has passed since the last load
    if(lastUpdateTimeCheck >0  && (System.currentTimeMillis() -lastUpdateTime)>lastUpdateTimeCheck ){
      initParams();
    }
    return  isEnabled;
  }
  /**
   * The allow-lists are reread only while recording is enabled, so while it is disabled the
   * previous sets stay unchanged.
   */
  protected  void  initParams(){
    // This is set first so that the isEnabled call below measures elapsed time from this load and
    // normally does not start a second reload.
    lastUpdateTime = System.currentTimeMillis();
     isEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("metric.recorder.isEnabled",false);
     lastUpdateTimeCheck =  Configuration.getInstance().getPropertiesManager().getPropertyAsLong("metric.recorder.checkInterval",60000);
     if(isEnabled()) {
       String property = Configuration.getInstance().getPropertiesManager().getProperty("metric.recorder.includeMetrics", includeMetrics);
       // The set is rebuilt only when the text differs ignoring case. A case-only change just
       // replaces the stored string. Splitting "a,b" gives {a, b}, and empty entries are dropped,
       // so an empty string gives an empty set.
       if(property !=includeMetrics){
         if(!property.equalsIgnoreCase(includeMetrics)){
           includeMetricsSet = Arrays.stream(property.split(",")).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
         }
         includeMetrics =property;
       }

        property = Configuration.getInstance().getPropertiesManager().getProperty("metric.recorder.includeScopes", includeScopes);
       if(property !=includeScopes){
         if(!property.equalsIgnoreCase(includeScopes)){
           includeScopeSet = Arrays.stream(property.split(",")).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
         }
         includeScopes =property;
       }
       property = Configuration.getInstance().getPropertiesManager().getProperty("metric.recorder.includeEvents", includeEvents);
       if(property !=includeEvents){
         if(!property.equalsIgnoreCase(includeEvents)){
           includeEventSet = Arrays.stream(property.split(",")).filter(s -> !s.isEmpty()).collect(Collectors.toSet());;
         }
         includeEvents =property;
       }

     }
  }
  /**
   * An empty scope list allows every scope. With scopes {a,b}, "a" passes and "c" fails.
   */
  public  boolean isEnabled(String scope){
    return isEnabled() && (includeScopeSet.isEmpty() || includeScopeSet.contains(scope));
  }
  /**
   * Unlike accept, this needs the metric to be in any non-empty list, so an empty metric name
   * fails once a list is set.
   */
  public  boolean isEnabled(String scope,String metric){
    return isEnabled(scope) && (includeMetricsSet.isEmpty() || includeMetricsSet.contains(metric));
  }

 public static boolean isMetricEnabled(){
    return MetricRecorder.getInstance().isEnabled();
  }
  public static boolean isMetricEnabled(String scope){
    return MetricRecorder.getInstance().isEnabled(scope);
  }
  public static boolean isMetricEnabled(String scope,String metric){
    return MetricRecorder.getInstance().isEnabled(scope,metric);
  }

  /**
   * example of MetricInfo  repesentaion
   * <pre>
       * {
       * "metric": "metric",
       * "startTimeUnixNano": 1688256299,
       * "timeUnixNano": 1688256299,
       * "value": 18512,
       * "attributes": {
       * "scope": "scope-1",
       * "topic": "topic_mt_4",
       * "type":"TPS"
       * }
       *  }
       * </pre>
   *
   * @param info
   * @see MetricInfo
   */
  public void logMetric(MetricInfo info){

  try{
    // This reads the isEnabled field rather than calling isEnabled(), so logging never reloads
    // settings. A sample is written only when both its id and its "scope" attribute pass accept.
    if(isEnabled && accept(includeMetricsSet,info.getMetric()) && accept(includeScopeSet , info.getAttributes().get(ATTR_SCOPE) )  ){
      String  data= objectMapper.writeValueAsString(info);
      metricLog.info(data);
    }

  }catch (Exception  e){
    // Failures here, such as a serialization error or a null attributes map, are printed to stderr
    // and the sample is dropped, so the caller never sees them.
    e.printStackTrace();
  }

  }

  /**
   * Rejects only when the set is non-empty, the key is non-empty and the key is missing from the
   * set. With {cpu}, "cpu" passes and "mem" fails, while an empty key passes, so entries without a
   * scope attribute are still logged.
   */
  protected boolean accept(Set<String> set, String key){

    if(!set.isEmpty() && !StringUtil.isEmpty(key) && !set.contains( key)){
      return  false;
    }
    return true;
  }
  /**
   * example of MetricEvent  repesentaion
   * <pre>
       * {
           * "event": "metric-event",
           * "eventName": "event-name",
           * "timeUnixNano": 1688256299,
           * "attributes": {
              * "scope": "scope-1",
               * "topic": "topic_mt_4",
               * "type":"TPS"
             * }
           *  }
       * </pre>
   *
   * @param event
   * @see MetricEvent
   */
  public void logEvent(MetricEvent event){

  try{
    // Same rule as logMetric, but the event id is checked against the events list instead of the
    // metrics list.
    if(isEnabled && accept(includeEventSet,event.getEvent()) && accept(includeScopeSet , event.getAttributes().get(ATTR_SCOPE) )  ){
      String data = objectMapper.writeValueAsString(event);
      eventLog.info(data);
    }

  }catch (Exception  e){
    e.printStackTrace();
  }
  }
/*builder clase views*/
  public static MetricInfo.MetricInfoBuilder metricInfoBuilder(){return MetricInfo.builder();}
  public static MetricEvent.MetricEventBuilder metricEventBuilder(){return MetricEvent.builder();}


//#region class model
  @Data
  @Builder
  public static class MetricInfo{
    String  metric; // id metric
    /**
     * Defaults are computed when build() runs. System.nanoTime is a monotonic counter with an
     * arbitrary origin, so only differences between these values are meaningful, and only within
     * one JVM.
     */
    @Builder.Default
    long startTimeUnixNano =System.nanoTime();
    @Builder.Default
    long timeUnixNano=System.nanoTime();
    Number value;
    @Builder.Default
    Map<String,String>  attributes = new HashMap<>();
  }
  @Builder
  @Data
  public  static  class  MetricEvent{
    String  event; // id event
    String eventName;
    @Builder.Default
    long timeUnixNano=System.nanoTime();
    @Builder.Default
    Map<String,String>  attributes = new HashMap<>();
  }
//#endregion
}
