package zalmerio.eye.site.ui.general.models.highlisghts;

import zalmerio.eye.site.ui.general.ZalmeRioDataModel;
import zalmerio.eye.site.ui.general.view.ZalmeRioGeneralViewBuilder;

/**
 * Data model of one highlight: a label, its (formatted) value and the color of
 * the plot band the value falls in.
 */
public class HighlightsDataModel extends ZalmeRioDataModel
{
	protected String label;
	protected String value;
	protected String color;

	public HighlightsDataModel()
	{
		this.type = "highlights";
		this.setResponseType(this.type);
	}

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

	@Override
	public ZalmeRioGeneralViewBuilder createViewBuilder()
	{
		HighlightsZalmeRioGeneralViewBuilder result = new HighlightsZalmeRioGeneralViewBuilder();
		result.setModels(new ZalmeRioDataModel[] {this});
		return result;
	}
}
