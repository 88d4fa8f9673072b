/*
 * Script info for search operations that also holds an operation name and type, read from the
 * script's getName and getOperationType functions each time a script engine is applied.
 */
package zalmerio.eye.search.query.operation.script;

import javax.script.ScriptEngine;

import zalmerio.eye.util.script.ZalmerioScriptInfo;

public class ZalmerioScriptSearchOperationInfo extends ZalmerioScriptInfo {
   protected String                          operationName       =  null;
   /**
    * Stays "function" when the script lacks getOperationType or returns null from it.
    */
   protected   String                        operationType       =  "function";
   
   
   public ZalmerioScriptSearchOperationInfo() {
   }

   @Override
   public void update(ScriptEngine  engine) throws Exception{
      super.update(engine);
      try{
         Object   result =  invokeFunction("getName", (Object[])null);
         if(result!=null) {
            operationName  =  result.toString().trim();
         }
         result =  invokeFunction("getOperationType", (Object[])null);
         if(result!=null) {
            operationType  =  result.toString().trim();
         }
      } catch (Exception e) {
         //ignore
      }      
   }
   

   public String getOperationName() {
      return operationName;
   }

   public void setOperationName(String operationName) {
      this.operationName = operationName;
   }

   public String getOperationType() {
      return operationType;
   }

   public void setOperationType(String operationType) {
      this.operationType = operationType;
   }

}
