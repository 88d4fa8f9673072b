package zalmerio.eye.site.ui.general.models.highlisghts;

import zalmerio.eye.site.ui.general.view.pojo.ZalmeRioViewData;

/**
 * View payload of a highlight: a label, its value and the color to show it in.
 */
public class HighlightsViewData extends ZalmeRioViewData
{
	protected String label;
	protected Object value;
	protected String color;

	public HighlightsViewData()
	{
	}

	public HighlightsViewData(String label, Object value)
	{
		this.label = label;
		this.value = value;
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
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
}
