/*
 * One X/Y data point holding untyped values for each axis, plus an optional GridValueWrapper for a
 * link on top of the base extra data slot.
 */
package zalmerio.eye.site.ui.charts.view.data;

import zalmerio.eye.site.ui.grid.types.GridValueWrapper;

public class XYChartData extends ZalmeRioChartData 
{
	protected Object xAxis = null;
	protected Object yAxis = null;
	
	/**
	 * Neither constructor sets this, so it stays null until setLinkWrapper is called.
	 */
	protected GridValueWrapper linkWrapper;

	public XYChartData(){}
	
	public XYChartData(Object xAxis,Object yAxis)
	{
		this.xAxis = xAxis;
		this.yAxis = yAxis;
	}
	
	public Object getXAxis()
	{
		return xAxis;
	}

	public void setXAxis(Object axis)
	{
		xAxis = axis;
	}

	public Object getYAxis()
	{
		return yAxis;
	}

	public void setYAxis(Object axis)
	{
		yAxis = axis;
	}

	public GridValueWrapper getLinkWrapper()
	{
		return linkWrapper;
	}

	public void setLinkWrapper(GridValueWrapper linkWrapper)
	{
		this.linkWrapper = linkWrapper;
	}

}
