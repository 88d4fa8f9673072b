/*
 * Edge shape with an arrowhead flag for each end and a line style; Jackson tags it "edgeShape"
 * through the Shape base.
 */
package zalmerio.eye.site.ui.charts.view.data.graph.pojo;

public class EdgeShape extends Shape
{
	protected boolean showArrowFrom;
	protected boolean showArrowTo;
	protected LineStyle lineStyle;
	
	public EdgeShape(boolean showArrowFrom, boolean showArrowTo, LineStyle lineStyle)
	{
		this.showArrowFrom = showArrowFrom;
		this.showArrowTo = showArrowTo;
		this.lineStyle = lineStyle;
	}

	/**
	 * Starts with both arrows off and an empty LineStyle so getLineStyle is not null, unlike the
	 * three-argument constructor, which stores whatever it is given.
	 */
	public EdgeShape()
	{
		lineStyle = new LineStyle();
	}

	public boolean isShowArrowFrom()
	{
		return showArrowFrom;
	}
	
	public void setShowArrowFrom(boolean showArrowFrom)
	{
		this.showArrowFrom = showArrowFrom;
	}
	
	public boolean isShowArrowTo()
	{
		return showArrowTo;
	}
	
	public void setShowArrowTo(boolean showArrowTo)
	{
		this.showArrowTo = showArrowTo;
	}
	
	public LineStyle getLineStyle()
	{
		return lineStyle;
	}
	
	public void setLineStyle(LineStyle lineStyle)
	{
		this.lineStyle = lineStyle;
	}
	
}
