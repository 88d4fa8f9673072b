/*
 * Builds dimension aggregation cases. The display limit comes from the
 * reports.agg.resultsToDisplay property, default 100. The content columns come from the
 * aggregation conf. Each task it creates is a LogDimsAggCaseTask carrying this builder's conf.
 */
package zalmerio.eye.reports.agg.admin;

import zalmerio.config.Configuration;

public class LogDimsAggCaseBuilder extends DefaultLogAggCaseBuilder {

	protected int[] contentCols;
	
	public LogDimsAggCaseBuilder(){
		
		int aggResultsToDisplay = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("reports.agg.resultsToDisplay",100);
		// A negative setting installs no display rule, while 0 is still applied as a limit.
		if(aggResultsToDisplay >= 0 ){
			AggCaseDisplayRule rule = new AggCaseDisplayRule();
			rule.setResultsToDisplay(aggResultsToDisplay);
			setDisplayRule(rule);
		}
	}

	
	public void initFromConf(){
		super.initFromConf();
		setContentCols(aggConf.getContentIndexToAgg());
	}
	
	public AggCaseTask createAggCaseTask(){
		LogDimsAggCaseTask logTask = (LogDimsAggCaseTask)super.createAggCaseTask();
		logTask.setConf(getAggConf());
		return logTask;
	}
	
	protected AggCaseTask createTask(){
		return new LogDimsAggCaseTask();
	}

	
	/**
	 * @return the contentCols
	 */
	public int[] getContentCols() {
		return contentCols;
	}

	/**
	 * @param contentCols the contentCols to set
	 */
	public void setContentCols(int[] contentCols) {
		this.contentCols = contentCols;
	}
	
	protected String createId(){
		// For example, index 3 gives the id "Dim_3".
		return "Dim_"+String.valueOf(index);
	}
	
}
