/*
 * Creates knowledge-based log case tasks: createTask supplies the task instance, the inherited
 * createAggCaseTask prepares it, then this builder's aggregation configuration is attached to it.
 */
package zalmerio.eye.reports.agg.admin;

/**
 * Aggregation case builder for knowledge based log cases.
 */
public class LogKnowledgeAggCaseBuilder extends DefaultLogAggCaseBuilder
{
	/**
	 * {@inheritDoc}
	 */
	public AggCaseTask createAggCaseTask()
	{
		LogKnowledgeAggCaseTask logTask = (LogKnowledgeAggCaseTask) super.createAggCaseTask();
		logTask.setConf(getAggConf());
		return logTask;
	}

	/**
	 * {@inheritDoc}
	 */
	protected AggCaseTask createTask()
	{
		return new LogKnowledgeAggCaseTask();
	}

	/**
	 * {@inheritDoc}
	 */
	protected String createId()
	{
		// For example, an index of 3 yields the id Knowledge_3.
		return "Knowledge_" + String.valueOf(index);
	}
}
