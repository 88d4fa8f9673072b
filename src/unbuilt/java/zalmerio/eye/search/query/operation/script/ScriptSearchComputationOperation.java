/*
 * Function operation whose behaviour comes from a script through a ScriptOperationContext.
 * updateData sends the parameter text to the script, then asks it for output and input columns. It
 * falls back to a single "Value" output column and to columns parsed from the raw data.
 * createSearchDataComputationFunction hands the context and both column sets to a script function,
 * so the context must be set and updateData run first.
 */
package zalmerio.eye.search.query.operation.script;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.script.SearchDataComputationScriptFunction;
import zalmerio.eye.search.query.operation.FunctionSearchComputationOperation;

public class ScriptSearchComputationOperation extends FunctionSearchComputationOperation {
   private static final long                 serialVersionUID = -8413418526645278801L;

   protected   ScriptOperationContext        scriptContext     =  null;
   protected   SearchComputationColumnInfo[] viewColumnsInfo      =  null;


   public ScriptOperationContext getScriptContext() {
      return scriptContext;
   }

   @Override
   public boolean isFunctionGroup() {
      // Is a function group only when the script declares its operation type as function.
      return scriptContext!=null && scriptContext.isFunction();
   }   

   public void setScriptContext(ScriptOperationContext scriptContext) {
      this.scriptContext = scriptContext;
   }

   @Override
   public void updateData() throws Exception {
      if (scriptContext == null) {
         throw new Exception("script operator missing context ");
      }
      // One pair of surrounding quotes is stripped, so "\"a, b\"" becomes "a, b"; operationData
      // must be non-null here.
      String  parameters  =  operationData.trim();
      if(parameters.startsWith("\"") && parameters.endsWith("\"")) {
         parameters  =  parameters.substring(1, parameters.length()-1).trim();
      }
      scriptContext.updateParameters(parameters);
      // A null answer from the script gives a single output column named "Value".
      viewColumnsInfo   =  scriptContext.getOuputColumns();
      if(viewColumnsInfo==null) {
         viewColumnsInfo   =  new  SearchComputationColumnInfo[1];
         viewColumnsInfo[0]   =  new  SearchComputationColumnInfo();
         viewColumnsInfo[0].setColumnName("Value");
      }
      operationColumns  =  scriptContext.getInputColumns();
      if(operationColumns==null) {
         // The fallback parses the original operationData, quotes included, not the stripped
         // parameters.
         parseColumnNames(operationData);
      }
   }
   @Override
   public SearchDataComputationFunction createSearchDataComputationFunction() {
      SearchDataComputationScriptFunction result = new SearchDataComputationScriptFunction();
      result.setOperationContext(scriptContext);
      
      SearchComputationColumnInfo[] columnsGroup = getOperationColumns();
      result.setColumnsInfo(columnsGroup);
      result.setOuputColumnsInfo(getViewColumnsInfo());
      return result;
   }

   public SearchComputationColumnInfo[] getViewColumnsInfo() {
      return viewColumnsInfo;
   }

   public void setViewColumnsInfo(SearchComputationColumnInfo[] viewColumnsInfo) {
      this.viewColumnsInfo = viewColumnsInfo;
   }
   
}
