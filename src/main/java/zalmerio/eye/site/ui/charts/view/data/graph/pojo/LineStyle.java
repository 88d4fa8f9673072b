/*
 * Stroke settings for a line, serialized under the SVG-style keys stroke-dasharray, stroke-width
 * and stroke-opacity.
 */
package zalmerio.eye.site.ui.charts.view.data.graph.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LineStyle
{
	protected String strokeDasharray;
	protected double strokeWidth;
	protected double strokeOpacity;
	
	public LineStyle(String strokeDasharray, double strokeWidth, double strokeOpacity)
	{
		this.strokeDasharray = strokeDasharray;
		this.strokeWidth = strokeWidth;
		this.strokeOpacity = strokeOpacity;
	}
	
	/**
	 * Leaves the dash pattern null and width and opacity at 0.0, the primitive default, so a line
	 * built this way has zero width until one is set.
	 */
	public LineStyle()
	{
	}
	
	@JsonProperty("stroke-dasharray")
	public String getStrokeDasharray()
	{
		return strokeDasharray;
	}
	
	public void setStrokeDasharray(String style)
	{
		this.strokeDasharray = style;
	}

	@JsonProperty("stroke-width")	
	public double getStrokeWidth()
	{
		return strokeWidth;
	}
	
	public void setStrokeWidth(double weight)
	{
		this.strokeWidth = weight;
	}
	
	@JsonProperty("stroke-opacity")	
	public double getStrokeOpacity()
	{
		return strokeOpacity;
	}

	public void setStrokeOpacity(double opacity)
	{
		this.strokeOpacity = opacity;
	}

}
