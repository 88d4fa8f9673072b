/*
 * A mutable bean that holds one trend comparison entry: time labels, percent, value and difference
 * figures, a group and filters.
 */
package zalmerio.eye.site.ui.general.models.trend;

public class TrendCompareDataModel 
{
	protected String timeKey;
	protected String timeText;
	protected String selectedTimeText;
	protected String timeDesc;
	/**
	 * Each double here has a separate String field beside it. The setters write only their own
	 * field, so callers must keep the numeric and text forms in step.
	 */
	protected double percent;
	protected String percentValue;
	protected double value;
	protected String valueText;
	protected double diff;
	protected String diffText;
	protected String group;
	/**
	 * The setter stores the array reference itself and the getter returns it, so changes made by
	 * any holder are seen by all.
	 */
	protected String[] filters;

	public String getTimeKey() 
	{
		return timeKey;
	}
	
	public void setTimeKey(String timeKey) 
	{
		this.timeKey = timeKey;
	}
	
	public String getTimeDesc() 
	{
		return timeDesc;
	}
	
	public void setTimeDesc(String timeDesc) 
	{
		this.timeDesc = timeDesc;
	}

	public double getPercent() 
	{
		return percent;
	}
	
	public void setPercent(double percent) 
	{
		this.percent = percent;
	}
	
	public String getPercentValue() 
	{
		return percentValue;
	}
	
	public void setPercentValue(String percentValue) 
	{
		this.percentValue = percentValue;
	}
	
	public double getValue() 
	{
		return value;
	}

	public void setValue(double value) 
	{
		this.value = value;
	}

	public String getTimeText() 
	{
		return timeText;
	}

	public void setTimeText(String timeText) 
	{
		this.timeText = timeText;
	}

	public String getValueText() 
	{
		return valueText;
	}
	
	public void setValueText(String valueText) 
	{
		this.valueText = valueText;
	}
	
	public double getDiff() 
	{
		return diff;
	}
	
	public void setDiff(double diff) 
	{
		this.diff = diff;
	}
	
	public String getDiffText() 
	{
		return diffText;
	}
	
	public void setDiffText(String diffText) 
	{
		this.diffText = diffText;
	}

	public String getGroup() 
	{
		return group;
	}

	public void setGroup(String group) 
	{
		this.group = group;
	}

	public String[] getFilters() 
	{
		return filters;
	}

	public void setFilters(String[] filters) 
	{
		this.filters = filters;
	}

	/**
	 * Returns the stored field as is. Unlike TrendCompareViewData, there is no fallback to
	 * timeText when it is null.
	 */
	public String getSelectedTimeText() 
	{
		return selectedTimeText;
	}

	public void setSelectedTimeText(String selectedTimeText) 
	{
		this.selectedTimeText = selectedTimeText;
	}

}
