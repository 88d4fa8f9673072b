package zalmerio.eye.site.ui.general.models.trend;

import zalmerio.eye.site.ui.general.view.pojo.ZalmeRioViewData;

/**
 * View data of the trend widget: the current value with its label and color,
 * and the comparisons with earlier time frames.
 */
public class TrendViewData extends ZalmeRioViewData
{
	protected String label;
	protected String value;
	protected String color;
	protected TrendCompareViewData[] compareViews;

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public String getColor()
	{
		return color;
	}

	public void setColor(String color)
	{
		this.color = color;
	}

	public TrendCompareViewData[] getCompareViews()
	{
		return compareViews;
	}

	public void setCompareViews(TrendCompareViewData[] compareViews)
	{
		this.compareViews = compareViews;
	}
}
