/*
 * CSS background placement values for a grid fill image, written to JSON under hyphenated CSS
 * names. The one-argument constructor sets only the position and leaves repeat and size null.
 */
package zalmerio.eye.site.ui.charts.view.data.graph.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GridFillImageStyle
{
	protected String backgroundPosition;
	protected String backgroundRepeat;
	protected String backgroundSize;
	
	public GridFillImageStyle(String backgroundPosition)
	{
		this.backgroundPosition = backgroundPosition;
	}
	
	public GridFillImageStyle()
	{
	}
	
	/**
	 * Renames the JSON key from backgroundPosition to background-position; the two getters below
	 * do the same for repeat and size.
	 */
	@JsonProperty("background-position")
	public String getBackgroundPosition()
	{
		return backgroundPosition;
	}
	
	public void setBackgroundPosition(String backgroundPosition)
	{
		this.backgroundPosition = backgroundPosition;
	}
	
	@JsonProperty("background-repeat")
	public String getBackgroundRepeat()
	{
		return backgroundRepeat;
	}
	
	public void setBackgroundRepeat(String backgroundRepeat)
	{
		this.backgroundRepeat = backgroundRepeat;
	}
	
	@JsonProperty("background-size")
	public String getBackgroundSize()
	{
		return backgroundSize;
	}
	
	public void setBackgroundSize(String backgroundSize)
	{
		this.backgroundSize = backgroundSize;
	}
	
}
