/*
 * Font settings for label text, read and written under the CSS-style keys font-family, font-size,
 * font-weight and font-style.
 */
package zalmerio.eye.site.ui.charts.view.data.graph.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TextStyle
{
	private String fontFamily;
	/**
	 * Size and weight are primitive ints, so an unset value is written as 0 rather than omitted.
	 */
	private int fontSize;
	private int fontWeight;
	private String fontStyle;
	
	public TextStyle(String fontFamily, int fontSize, int fontWeight, String fontStyle)
	{
		this.fontFamily = fontFamily;
		this.fontSize = fontSize;
		this.fontWeight = fontWeight;
		this.fontStyle = fontStyle;
	}
	
	public TextStyle()
	{
	}
	
	/**
	 * Both getter and setter carry the hyphenated name, so the same key is used when writing and
	 * when reading.
	 */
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
	public int getFontSize()
	{
		return fontSize;
	}
	
	@JsonProperty("font-size")
	public void setFontSize(int fontSize)
	{
		this.fontSize = fontSize;
	}

	@JsonProperty("font-weight")
	public int getFontWeight()
	{
		return fontWeight;
	}
	
	@JsonProperty("font-weight")
	public void setFontWeight(int fontWeight)
	{
		this.fontWeight = fontWeight;
	}
	
	@JsonProperty("font-style")
	public String getFontStyle()
	{
		return fontStyle;
	}
	
	@JsonProperty("font-style")
	public void setFontStyle(String fontStyle)
	{
		this.fontStyle = fontStyle;
	}
	
}
