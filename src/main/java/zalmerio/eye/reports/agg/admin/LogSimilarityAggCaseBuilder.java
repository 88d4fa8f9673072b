/*
 * Builds log similarity aggregation tasks, giving each the builder's aggregation configuration and
 * an id of "Similarity_" plus the index.
 */
package zalmerio.eye.reports.agg.admin;

public class LogSimilarityAggCaseBuilder extends DefaultLogAggCaseBuilder {

	public AggCaseTask createAggCaseTask() {

		LogSimilarityAggCaseTask logTask=(LogSimilarityAggCaseTask) super
		.createAggCaseTask();
		logTask.setConf(getAggConf());
		return logTask;
	}
	
	protected AggCaseTask createTask() {
		return new LogSimilarityAggCaseTask();
	}

	protected String createId() {
		return "Similarity_" + index;

	}

}
