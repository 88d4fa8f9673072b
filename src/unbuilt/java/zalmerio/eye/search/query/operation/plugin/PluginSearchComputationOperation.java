/*
 * Adapts a plugin-supplied complex function to the search computation pipeline. updateData removes
 * a pair of surrounding quotes from the operation text, gives the rest to the plugin as
 * parameters, and builds operationColumns from the plugin's input column names, using a single
 * "Value" column when there are none. createSearchDataComputationFunction asks the plugin for a
 * new function and resolves its columns from the plugin again, not from operationColumns. The
 * plugin operation has to be set through the constructor or setter; without it, updateData does
 * nothing, and any exception while building the function is printed and gives a null result.
 */
package zalmerio.eye.search.query.operation.plugin;

import com.zalmerio.plugins.common.interfaces.functions.complex.ComplexFunctionOperation;

import java.util.Map;
import java.util.Set;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.plugin.SearchDataComputationPluginFunction;
import zalmerio.eye.search.query.operation.FunctionSearchComputationOperation;

public class PluginSearchComputationOperation extends FunctionSearchComputationOperation {

    private static final long serialVersionUID = 2309900238147196826L;

    protected PluginKey pluginKey;

    protected ComplexFunctionOperation pluginOperation;

    public PluginSearchComputationOperation() {
    }

    public PluginSearchComputationOperation(PluginKey pluginKey, ComplexFunctionOperation pluginOperation) {
        this.pluginKey = pluginKey;
        this.pluginOperation = pluginOperation;
    }

    public PluginKey getPluginKey() {
        return pluginKey;
    }

    public void setPluginKey(PluginKey pluginKey) {
        this.pluginKey = pluginKey;
    }

    public ComplexFunctionOperation getPluginOperation() {
        return pluginOperation;
    }

    public void setPluginOperation(ComplexFunctionOperation pluginOperation) {
        this.pluginOperation = pluginOperation;
    }

    @Override
    public void updateData() throws Exception {
        if (pluginOperation != null) {
            String parameters = operationData.trim();
            // Quotes are removed only when the text starts and ends with one; `"a, b"` becomes `a,
            // b`, while `"a, b` is passed unchanged.
            if (parameters.startsWith("\"") && parameters.endsWith("\"")) {
                parameters = parameters.substring(1, parameters.length() - 1).trim();
            }
            // Parameters go to the plugin before its input columns are read, so the columns can
            // depend on them.
            pluginOperation.updateParameters(parameters);

            this.operationColumns = getColumnsByNames(pluginOperation.getInputColumns());

            // A plugin that reports no input columns, null or empty, still gets one column named
            // "Value".
            if (this.operationColumns == null || this.operationColumns.length == 0) {
                operationColumns = new SearchComputationColumnInfo[1];
                operationColumns[0] = new SearchComputationColumnInfo();
                operationColumns[0].setColumnName("Value");
            }
        }
    }

    /**
     * A null names array gives an empty array, not null; each name is parsed into its own column
     * info with both extra arguments null.
     */
    protected SearchComputationColumnInfo[] getColumnsByNames(String names[]) throws Exception {
        SearchComputationColumnInfo[] result;

        if (names == null) {
            result = new SearchComputationColumnInfo[0];
        } else {
            result = new SearchComputationColumnInfo[names.length];
            for (int i = 0; i < names.length; i++) {
                result[i] = new SearchComputationColumnInfo();
                result[i].parseColumnInfo(names[i], null, null);
            }
        }

        return result;
    }

    @Override
    public SearchDataComputationFunction createSearchDataComputationFunction() {
        SearchDataComputationPluginFunction result = new SearchDataComputationPluginFunction();
        try {
            result.setPluginFunction(pluginOperation.createFunction());
            // Columns are resolved again here, so the "Value" fallback from updateData does not
            // reach the function, which gets an empty array instead.
            result.setColumnsInfo(getColumnsByNames(pluginOperation.getInputColumns()));

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Adds no checks of its own and runs the parent's validation unchanged.
     */
    @Override
    public void validateQueryOperarion(Map globalResultsToColumnNames, Set inputColumnNames, Set outputColumnNames) throws Exception {
        super.validateQueryOperarion(globalResultsToColumnNames, inputColumnNames, outputColumnNames);
    }

}
