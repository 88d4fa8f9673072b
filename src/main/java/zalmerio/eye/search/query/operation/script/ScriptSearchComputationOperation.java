/*
 * Runs a script through a ScriptOperationContext that must be set before updateData, which throws
 * without it. updateData passes the trimmed, unquoted parameters to the context, then takes output
 * and input columns from it. When the context gives no outputs, a single column named "Value" is
 * used, and when it gives no inputs the raw operation text is parsed for column names instead.
 * createSearchDataComputationFunction hands the context and both column sets to a script function.
 */
package zalmerio.eye.search.query.operation.script;

import com.fasterxml.jackson.annotation.JsonIgnore;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.script.SearchDataComputationScriptFunction;
import zalmerio.eye.search.query.operation.FunctionSearchComputationOperation;

public class ScriptSearchComputationOperation extends FunctionSearchComputationOperation {

    private static final long serialVersionUID = -8413418526645278801L;

    protected ScriptOperationContext  scriptContext = null;

    protected SearchComputationColumnInfo[] viewColumnsInfo = null;

    @JsonIgnore
    public ScriptOperationContext getScriptContext() {
        return scriptContext;
    }

    /**
     * Counts as a function group only when a context is set and that context reports itself as a
     * function.
     */
    public boolean isFunctionGroup() {
    	return scriptContext != null && scriptContext.isFunction();
    }

    public void setScriptContext(ScriptOperationContext scriptContext) {
        this.scriptContext = scriptContext;
    }


    public void updateData() throws Exception {
        if (scriptContext == null) {
            throw new Exception("script operator missing context ");
        }
        String parameters = operationData.trim();
        // Strips only one pair of surrounding double quotes, so a quoted x, y becomes x, y; text
        // quoted on just one side is passed on unchanged.
        if (parameters.startsWith("\"") && parameters.endsWith("\"")) {
          parameters = parameters.substring(1, parameters.length() - 1).trim();
        }
        scriptContext.updateParameters(parameters);
        viewColumnsInfo = scriptContext.getOuputColumns();
        if (viewColumnsInfo == null) {
            viewColumnsInfo = new SearchComputationColumnInfo[1];
            viewColumnsInfo[0] = new SearchComputationColumnInfo();
            viewColumnsInfo[0].setColumnName("Value");
        }
        // Input columns come from the context first; this overwrites whatever the parent held.
        this.operationColumns = scriptContext.getInputColumns();
        if (this.operationColumns == null ) {
            // The fallback parses the original operationData, quotes included, not the stripped
            // parameters.
            this.parseColumnNames(this.operationData);
    	}
    }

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
