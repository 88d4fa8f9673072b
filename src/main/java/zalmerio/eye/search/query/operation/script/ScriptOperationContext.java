/*
 * Wraps a script-backed search operation around one ZalmerioScriptSearchOperationInfo and the
 * operation object its script builds. init calls the script's createOperation function and stores
 * the result. Each later call either prefers that object's same-named method or falls back to a
 * global script function. Column queries turn the script's answer, after updateData, into an array
 * of column infos. The answer may be a comma-separated String or a JSON array of objects. Without
 * a successful init, updateParameters does nothing and the other calls use only global functions.
 */
package zalmerio.eye.search.query.operation.script;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.util.ZalmerioUtil;

public class ScriptOperationContext implements Cloneable {
   protected static    Logger                           log                            = Logger.getLogger(ScriptOperationContext.class);
   /**
    * Every script call goes through this holder, and init, getColumns, updateParameters,
    * createFunction and isFunction all dereference it, so it must be set first.
    */
   protected ZalmerioScriptSearchOperationInfo             scriptInfo                     = null;
   /**
    * Result of createOperation, or null before init or when init fails; while it is null, every
    * per-object method call is skipped.
    */
   protected   Object                                    operationObject               = null;

   
   public ScriptOperationContext() {
   }

   public ScriptOperationContext(ZalmerioScriptSearchOperationInfo scriptInfo) {
      super();
      this.scriptInfo = scriptInfo;
   }
   
   /**
    * A thrown exception is logged and gives false, leaving operationObject as it was; a script
    * that returns null still counts as success.
    */
   public boolean init() {
      try {
         operationObject = scriptInfo.invokeFunction("createOperation", (Object[]) null);
      } catch (Exception e) {
         log.error("Failed to create operation for " + scriptInfo.getOperationName(), e);
         return false;
      }
      return true;
   }

   public ZalmerioScriptSearchOperationInfo getScriptInfo() {
      return scriptInfo;
   }

   public void setScriptInfo(ZalmerioScriptSearchOperationInfo scriptInfo) {
      this.scriptInfo = scriptInfo;
   }

   /**
    * The string passed is the exact script-side function or method name, so scripts must define it
    * with this spelling.
    */
   public SearchComputationColumnInfo[] getOuputColumns(){
      return   getColumns( "getOuputColumns");
   }
   public SearchComputationColumnInfo[] getInputColumns(){
      return   getColumns( "getInputColumns");
   }
   
   /**
    * Synchronized so concurrent callers do not interleave calls on the shared script state. It
    * returns null when no source yields a value, when the converted value is neither a String nor
    * a JSONArray, or when any step throws, which is logged.
    */
   public synchronized SearchComputationColumnInfo[] getColumns(String function) {
      try {
         Object  result = scriptInfo.invokeFunction(function, (Object[]) null);
         // The object's method is consulted only when the global function gave null and the object
         // actually has that method.
         if(operationObject!=null && result==null && scriptInfo.isMethodExists(operationObject, function)) {
            result  =   scriptInfo.invokeMethod(operationObject, function, (Object[]) null);
         }
         // updateData may convert the raw script value, and it is the converted value whose type
         // picks the branch below.
         result = getScriptInfo().updateData(result);
         if (result == null) {
            return null;
         }
         if (result instanceof String) {
            //parse string of named columns
            String[] names = ZalmerioUtil.splitNotInEquals(((String) result), ',', true, false);
            SearchComputationColumnInfo[] operationColumns = new SearchComputationColumnInfo[names.length];
            for (int i = 0; i < names.length; i++) {
               operationColumns[i] = new SearchComputationColumnInfo();
               operationColumns[i].parseColumnInfo(names[i], null, null);
            }
            return operationColumns;
         }
         if (result instanceof JSONArray) {
            //parse json array of objects with named columns and type
            JSONArray arr  =   (JSONArray)result;
            
            // The array is sized to all entries, but an entry without a non-empty name is skipped
            // and its slot stays null.
            SearchComputationColumnInfo[] operationColumns = new SearchComputationColumnInfo[arr.size()];
            for (int i = 0; i < operationColumns.length; i++) {
               // Elements and fields are cast directly, so a non-object element or non-string
               // field throws and the whole call returns null through the catch.
               JSONObject obj =  (JSONObject)arr.get(i);
               String  name  =   (String)obj.get("name");
               if(name==null || name.length()<=0) {
                  continue;
               }
               operationColumns[i] = new SearchComputationColumnInfo();
               operationColumns[i].parseColumnInfo(name, null, null);
               // type, format and groupType are optional and are applied only when non-empty.
               String   type  =   (String)obj.get("type");
               if(type!=null && type.length()>0) {
                  operationColumns[i].setDisplayType(type);
               }
               String   format  =   (String)obj.get("format");
               if(format!=null && format.length()>0) {
                  operationColumns[i].setDisplayFormat(format);
               }
               String   groupType  =   (String)obj.get("groupType");
               if(groupType!=null && groupType.length()>0) {
                  operationColumns[i].setGroupTypeKey(groupType);
               }
            }
            return operationColumns;
         }
      } catch (Exception e) {
         log.error("Failed to getOutputColumns script", e);
      }
      return null;

   }
   /**
    * The whole parameter string goes to the script as one argument, and script errors propagate to
    * the caller.
    */
   public void updateParameters(String parameters) throws Exception{
      if(operationObject!=null && scriptInfo.isMethodExists(operationObject, "updateParameters")) {
         scriptInfo.invokeMethod(operationObject, "updateParameters", parameters);
      }
   }
   
   public Object getOperationObject() {
      return operationObject;
   }
   public void setOperationObject(Object operationObject) {
      this.operationObject = operationObject;
   }

   /**
    * The operation object's createFunction wins when present; otherwise the global script function
    * is used.
    */
   public synchronized Object createFunction() throws Exception {
      if (operationObject != null && scriptInfo.isMethodExists(operationObject, "createFunction")) {
         return scriptInfo.invokeMethod(operationObject, "createFunction", (Object[]) null);
      } else {
         return scriptInfo.invokeFunction("createFunction", (Object[]) null);
      }
   }
   
   /**
    * True only for a type equal to "function" ignoring case; a null type gives false.
    */
   public boolean isFunction() {
      String   result   =  scriptInfo.getOperationType();
      return result!=null && result.equalsIgnoreCase("function");
   }

   
}
