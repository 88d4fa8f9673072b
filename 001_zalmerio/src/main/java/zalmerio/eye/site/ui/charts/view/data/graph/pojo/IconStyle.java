package zalmerio.eye.site.ui.charts.view.data.graph.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * How an icon label's icons are drawn: icon font, size and color. Icons are font glyphs, so the
 * keys are the hyphenated font names, read and written alike; unset fields are left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class IconStyle
{
	private String fontFamily;
	private Integer fontSize;
	private String color;
	
	@JsonProperty("font-family")
	public String getFontFamily()
	{
		return fontFamily;
	}
	
	@JsonProperty("font-family")
	public void setFontFamily(String fontFamily)
	{
		this.fontFamily = fontFamily;
	}
	
	@JsonProperty("font-size")
	public Integer getFontSize()
	{
		return fontSize;
	}
	
	@JsonProperty("font-size")
	public void setFontSize(Integer fontSize)
	{
		this.fontSize = fontSize;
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
