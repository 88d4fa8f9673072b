package zalmerio.eye.reports.agg.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import zalmerio.eye.data.aggregate.admin.DataExpressionAggConf;
import zalmerio.eye.data.aggregate.admin.ExpressionAggConf;
import zalmerio.eye.data.util.functions.DataExpressionHelper;
import zalmerio.eye.data.util.functions.VariableInfo;
import zalmerio.eye.reports.agg.result.LogFunctionExpressionInfo;

/**
 * Builder for L1 function based case code.
 */
public class LogFunctionAggCaseBuilder extends DefaultLogAggCaseBuilder
{

	/** Functions parameters configuration. */
	protected HashMap functionsInfo = new HashMap();

	/** The expressions. */
	protected ArrayList expressions = new ArrayList();

	/** The templates expressions ids. */
	protected ArrayList templates = new ArrayList();

	/** The set of column indexes used by task. */
	protected int[] colIndexes = new int[0];

	/** {@inheritDoc} */
	public void initFromConf()
	{
		// The superclass init runs first so that task and aggConf are set before they are read
		// below.
		super.initFromConf();
		// Both lists are cleared so that a repeated init does not keep entries from the previous
		// configuration.
		expressions.clear();
		templates.clear();

		// The task is taken to be a LogFunctionAggCaseTask; the functions info map is shared with
		// it, not copied.
		LogFunctionAggCaseTask funcTask = (LogFunctionAggCaseTask) task;
		setFunctionsInfo(funcTask.getFunctionsInfo());

		// A set is used so that a column referenced by several expressions is counted once.
		HashSet indexesSet = new HashSet();

		ExpressionAggConf expConf = aggConf.getExpressionConf();
		if (expConf != null)
		{
			DataExpressionAggConf confs[] = expConf.getExpressionsConf();
			if (confs != null)
			{
				for (int i = 0; i < confs.length; i++)
				{
					String templateId = confs[i].getTemplateId();
					// A configuration with a non-empty template id is kept only as a template id;
					// its expression is not parsed, so its columns never reach colIndexes.
					if (templateId != null && templateId.length() > 0)
					{
						addTemplate(templateId);
					}
					else
					{
						addExpression(confs[i]);

						VariableInfo variables[] = DataExpressionHelper.getVariableInfoFromExp(confs[i].getExpression());
						for (int j = 0; j < variables.length; j++)
						{
							// The column index of every variable in the expression is collected,
							// giving the columns this task reads.
							indexesSet.add(new Integer(variables[j].getIndex()));
						}
					}
				}
			}
		}

		Integer indexes[] = (Integer[]) indexesSet.toArray(new Integer[indexesSet.size()]);
		colIndexes = new int[indexes.length];
		for (int i = 0; i < indexes.length; i++)
		{
			colIndexes[i] = indexes[i].intValue();
		}

		// The indexes come out of the HashSet in no set order, so they are sorted ascending; for
		// example {7, 2, 5} becomes [2, 5, 7].
		if (colIndexes.length > 1)
		{
			Arrays.sort(colIndexes);
		}
	}

	/** {@inheritDoc} */
	public AggCaseTask createAggCaseTask()
	{
		LogFunctionAggCaseTask logTask = (LogFunctionAggCaseTask) super.createAggCaseTask();
		logTask.setConf(getAggConf());
		logTask.setFunctionsInfo(getFunctionsInfo());
		return logTask;
	}

	/** {@inheritDoc} */
	protected AggCaseTask createTask()
	{
		return new LogFunctionAggCaseTask();
	}

	/** {@inheritDoc} */
	protected String createId()
	{
		// The id is the case index with a fixed prefix; for example index 3 gives "Function_3".
		return "Function_" + String.valueOf(index);
	}

	/**
	 * Gets the expressions agg conf for this task.
	 * @return the expressions
	 */
	public DataExpressionAggConf[] getExpressionsAggConf()
	{
		return (DataExpressionAggConf[]) expressions.toArray(new DataExpressionAggConf[expressions.size()]);
	}

	/**
	 * Gets the data expression aggregation configuration.
	 * @param index the index of specific code case, zero based
	 * @return selected data expression
	 */
	public DataExpressionAggConf getExpressionAggConf(int index)
	{
		return (DataExpressionAggConf) expressions.get(index);
	}

	/**
	 * Gets the templates ids for this task.
	 * @return the templates ids
	 */
	public String[] getTemplatesIds()
	{
		return (String[]) templates.toArray(new String[templates.size()]);
	}

	/**
	 * Sets the expressions.
	 * @param expressions the expressions to set
	 */
	public void setExpressions(ArrayList expressions)
	{
		this.expressions = expressions;
	}

	/**
	 * Gets the expressions.
	 * @return the expressions
	 */
	public ArrayList getExpressions()
	{
		return expressions;
	}

	/**
	 * Adds the expression to expression list.
	 * @param expression the expression to set
	 */
	public void addExpression(DataExpressionAggConf expression)
	{
		expressions.add(expression);
	}

	/**
	 * Sets the expression with specific index.
	 * @param index the index to set
	 * @param expression the expression to set
	 */
	public void setExpression(int index, DataExpressionAggConf expression)
	{
		// Out-of-range indexes are ignored silently instead of throwing.
		if (index >= 0 && index < expressions.size())
		{
			expressions.set(index, expression);
		}
	}

	/**
	 * Removes the expression at 'index' position.
	 * @param index the index to remove
	 */
	public void removeExpression(int index)
	{
		if (index >= 0 && index < expressions.size())
		{
			expressions.remove(index);
		}
	}

	/**
	 * Adds the expression template to templates list.
	 * @param template the expression template
	 */
	public void addTemplate(String template)
	{
		templates.add(template);
	}

	/**
	 * Gets the col indexes.
	 * @return the colIndexes
	 */
	public int[] getColIndexes()
	{
		return colIndexes;
	}

	/**
	 * Sets the col indexes.
	 * @param colIndexes the colIndexes to set
	 */
	public void setColIndexes(int[] colIndexes)
	{
		this.colIndexes = colIndexes;
	}

	/**
	 * Gets the functions info.
	 * @return the functionsInfo
	 */
	public HashMap getFunctionsInfo()
	{
		return functionsInfo;
	}

	/**
	 * Sets the functions info.
	 * @param functionsInfo the functionsInfo to set
	 */
	public void setFunctionsInfo(HashMap functionsInfo)
	{
		this.functionsInfo = functionsInfo;
	}

	/**
	 * Adds the function exp. info to function map.
	 * @param info the function exp. info
	 */
	public void addFunctionInfo(LogFunctionExpressionInfo info)
	{
		// Entries with a null or empty function key are dropped, so every key in the map is
		// non-empty.
		if (info != null && info.getFunctionKey() != null && info.getFunctionKey().length() > 0)
		{
			functionsInfo.put(info.getFunctionKey(), info);
		}
	}

	/**
	 * Removes the function exp. info.
	 * @param key the key of function exp. info
	 */
	public void removeFunctionInfo(String key)
	{
		functionsInfo.remove(key);
	}

	/**
	 * Gets the function exp. info by function key or null.
	 * @param key the key of function info
	 */
	public LogFunctionExpressionInfo getFunctionInfo(String key)
	{
		return (LogFunctionExpressionInfo) functionsInfo.get(key);
	}

	/**
	 * Gets the templates list,
	 * @return the list of templates
	 */
	public ArrayList getTemplates()
	{
		return templates;
	}

	/**
	 * Sets the templates list,
	 * @param templates the list of templates to set
	 */
	public void setTemplates(ArrayList templates)
	{
		this.templates = templates;
	}
}
