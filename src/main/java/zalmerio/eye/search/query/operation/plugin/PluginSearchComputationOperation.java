/*
 * Adapts an operation supplied by a plugin as a search computation step. updateData passes the
 * operation text, with one pair of surrounding quotes removed, to the plugin. It then rebuilds
 * operationColumns from the input column names the plugin reports, falling back to a single
 * "Value" column when there are none. createSearchDataComputationFunction wraps a new plugin
 * function, together with the plugin's input columns, in a SearchDataComputationPluginFunction.
 */
package zalmerio.eye.search.query.operation.plugin;

import com.zalmerio.plugins.common.interfaces.functions.complex.ComplexFunctionOperation;

import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.plugin.SearchDataComputationPluginFunction;
import zalmerio.eye.search.query.operation.FunctionSearchComputationOperation;

public class PluginSearchComputationOperation extends FunctionSearchComputationOperation
{

	private static final long serialVersionUID = 2309900238147196826L;
	protected PluginKey pluginKey;
	/**
	 * Receives the parameters; while it is null, updateData changes nothing.
	 */
	protected ComplexFunctionOperation pluginOperation;

	public PluginSearchComputationOperation()
	{
	}

	public PluginSearchComputationOperation(PluginKey pluginKey, ComplexFunctionOperation pluginOperation)
	{
		this.pluginKey = pluginKey;
		this.pluginOperation = pluginOperation;
	}

	public PluginKey getPluginKey()
	{
		return pluginKey;
	}

	public void setPluginKey(PluginKey pluginKey)
	{
		this.pluginKey = pluginKey;
	}

	public ComplexFunctionOperation getPluginOperation()
	{
		return pluginOperation;
	}

	public void setPluginOperation(ComplexFunctionOperation pluginOperation)
	{
		this.pluginOperation = pluginOperation;
	}

	@Override
	public void updateData() throws Exception
	{
		if (pluginOperation != null)
		{
			// When a plugin operation is set, operationData must be non-null, because trim is
			// called on it directly. Example: "\" a=1 \"" becomes "a=1".
			String parameters = operationData.trim();
			if (parameters.startsWith("\"") && parameters.endsWith("\""))
			{
				parameters = parameters.substring(1, parameters.length() - 1).trim();
			}

			pluginOperation.updateParameters(parameters);
			// The input column names are read after updateParameters, so they reflect the
			// parameters just given.
			operationColumns = getColumnsByNames(pluginOperation.getInputColumns());

			// With no input columns, one placeholder column named "Value" is used so that
			// operationColumns is never empty.
			if (operationColumns == null || operationColumns.length == 0)
			{
				operationColumns = new SearchComputationColumnInfo[1];
				operationColumns[0] = new SearchComputationColumnInfo();
				operationColumns[0].setColumnName("Value");
			}

		}
	}

	/**
	 * A null array yields an empty array; each name is parsed with null for both extra arguments.
	 */
	protected SearchComputationColumnInfo[] getColumnsByNames(String[] names) throws Exception
	{
		if (names == null)
		{
			return new SearchComputationColumnInfo[0];
		}

		SearchComputationColumnInfo[] result = new SearchComputationColumnInfo[names.length];
		for (int i = 0; i < names.length; i++)
		{
			result[i] = new SearchComputationColumnInfo();
			result[i].parseColumnInfo(names[i], null, null);
		}

		return result;
	}

	@Override
	public SearchDataComputationFunction createSearchDataComputationFunction()
	{
		SearchDataComputationPluginFunction result = new SearchDataComputationPluginFunction();
		try
		{
			result.setPluginFunction(pluginOperation.createFunction());
			// The columns are parsed again from the plugin rather than copied from
			// operationColumns, so the "Value" fallback is not passed to the function.
			result.setColumnsInfo(getColumnsByNames(pluginOperation.getInputColumns()));
			return result;
		} catch (Exception e)
		{
			// Any failure is printed and null is returned, so callers receive no function in that
			// case.
			e.printStackTrace();
			return null;
		}
	}
}
