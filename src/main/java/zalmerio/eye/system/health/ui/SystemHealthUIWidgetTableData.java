/*
 * Display settings for a paged result table: its id, whether to show the result count, the
 * singular and plural labels for that count, and the page size.
 */
package zalmerio.eye.system.health.ui;

import zalmerio.config.Configuration;

public class SystemHealthUIWidgetTableData 
{
	/**
	 * Every instance starts with this same id until a setter changes it.
	 */
	private String widgetTableId = "widgetTable";
	private boolean showNumberOfResults = true;
	private String resultsPluralText = "Results";
	private String resultsSingularText = "Result";
	/**
	 * Read from configuration under system.health.numberOfResultsPerPage each time an instance is
	 * built, falling back to 10; the setter overrides it afterwards.
	 */
	private int numberOfResultsPerPage = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("system.health.numberOfResultsPerPage", 10);
	
	public SystemHealthUIWidgetTableData()
	{
		
	}

	public String getWidgetTableId()
	{
		return widgetTableId;
	}

	public void setWidgetTableId(String widgetTableId) 
	{
		this.widgetTableId = widgetTableId;
	}

	public boolean isShowNumberOfResults()
	{
		return showNumberOfResults;
	}

	public void setShowNumberOfResults(boolean showNumberOfResults) 
	{
		this.showNumberOfResults = showNumberOfResults;
	}

	public String getResultsPluralText()
	{
		return resultsPluralText;
	}

	public void setResultsPluralText(String resultsPluralText)
	{
		this.resultsPluralText = resultsPluralText;
	}

	public String getResultsSingularText()
	{
		return resultsSingularText;
	}

	public void setResultsSingularText(String resultsSingularText) 
	{
		this.resultsSingularText = resultsSingularText;
	}

	public int getNumberOfResultsPerPage() 
	{
		return numberOfResultsPerPage;
	}

	public void setNumberOfResultsPerPage(int numberOfResultsPerPage) 
	{
		this.numberOfResultsPerPage = numberOfResultsPerPage;
	}
	
	
}
