package zalmerio.eye.site.ui.general.models.trend;

import zalmerio.eye.site.ui.general.ZalmeRioDataModel;
import zalmerio.eye.site.ui.general.view.ZalmeRioGeneralViewBuilder;

/**
 * Data model of a trend: the current value (as shown and as number), its label
 * and color, and the comparisons with earlier time frames.
 */
public class TrendDataModel extends ZalmeRioDataModel
{
	protected String label;
	protected String value;
	/**
	 * the numeric current value; NaN when the value is not numeric or unknown
	 */
	protected double realValue = Double.NaN;
	protected String color;
	protected TrendCompareDataModel[] compareModels;

	public TrendDataModel()
	{
		this.type = "trend";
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

	public double getRealValue()
	{
		return realValue;
	}

	public void setRealValue(double realValue)
	{
		this.realValue = realValue;
	}

	public String getColor()
	{
		return color;
	}

	public void setColor(String color)
	{
		this.color = color;
	}

	public TrendCompareDataModel[] getCompareModels()
	{
		return compareModels;
	}

	public void setCompareModels(TrendCompareDataModel[] compareModels)
	{
		this.compareModels = compareModels;
	}

	@Override
	public ZalmeRioGeneralViewBuilder createViewBuilder()
	{
		TrendZalmeRioGeneralViewBuilder result = new TrendZalmeRioGeneralViewBuilder();
		result.setModels(new ZalmeRioDataModel[] {this});
		return result;
	}
}
