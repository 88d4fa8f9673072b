package zalmerio.eye.site.ui.charts.view.data;

import zalmerio.eye.site.ui.grid.types.GridValueWrapper;

/**
 * One slice of a pie chart: its label, value, color and the link it opens.
 */
public class PieChartData extends ZalmeRioChartData
{
	protected String label = null;
	protected Object value = null;
	protected String color = null;
	protected GridValueWrapper linkWrapper = null;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public GridValueWrapper getLinkWrapper() {
		return linkWrapper;
	}

	public void setLinkWrapper(GridValueWrapper linkWrapper) {
		this.linkWrapper = linkWrapper;
	}
}
