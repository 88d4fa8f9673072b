/*
 * Holds one data flow: its id, the raw flow text, its fields as JSON objects, and an error message
 * with a type and a start and end index into the flow. It has only getters and setters.
 * DataFlowsModel collects these and keys them by id.
 */
package zalmerio.middleware.bl.manager.administration.dataflow.pojo;

import java.util.List;

import org.json.simple.JSONObject;

public class DataFlowModel {

   protected String id;
   protected String rawDataFlow;
   protected List<JSONObject> fields;
   protected String dataFlowError;
   /**
    * Both indices start at -1, meaning no error position has been set.
    */
   protected int errorIndexStart = -1;
   protected int errorIndexEnd = -1;
   protected String errorType;

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getRawDataFlow() {
      return rawDataFlow;
   }
   public void setRawDataFlow(String rawDataFlow) {  this.rawDataFlow = rawDataFlow; }

   public List<JSONObject> getFields() {
      return fields;
   }
   public void setFields(List<JSONObject> fields) {
      this.fields = fields;
   }

   public String getDataFlowError() {
      return dataFlowError;
   }
   public void setDataFlowError(String dataFlowError) {
      this.dataFlowError = dataFlowError;
   }

   public int getErrorIndexStart() {
      return errorIndexStart;
   }
   public void setErrorIndexStart(int errorIndexStart) {
      this.errorIndexStart = errorIndexStart;
   }

   public int getErrorIndexEnd() {
      return errorIndexEnd;
   }
   public void setErrorIndexEnd(int errorIndexEnd) {
      this.errorIndexEnd = errorIndexEnd;
   }

   public String getErrorType() {
      return errorType;
   }
   public void setErrorType(String errorType) {
      this.errorType = errorType;
   }

}
