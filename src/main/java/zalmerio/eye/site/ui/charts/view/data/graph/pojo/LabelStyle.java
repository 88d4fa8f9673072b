/*
 * Style for text and number labels, used by both StyleType.TEXT and NUMBER: text font, optional
 * image with its style, position and color. Null fields are dropped from the JSON.
 */
package zalmerio.eye.site.ui.charts.view.data.graph.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class LabelStyle extends Style
{
	private TextStyle textStyle;
	private String image;
	private ImageStyle imageStyle;
	private String position;
	private String color;
	
	/**
	 * Creates empty text and image styles so nested setters work at once; image, position and
	 * color stay null and are omitted when written.
	 */
	public LabelStyle()
	{
		textStyle = new TextStyle();
		imageStyle = new ImageStyle();
	}
	
	public TextStyle getTextStyle() 
	{
		return textStyle;
	}
	
	public void setTextStyle(TextStyle textStyle) 
	{
		this.textStyle = textStyle;
	}
	
	public String getImage() 
	{
		return image;
	}

	public void setImage(String image) 
	{
		this.image = image;
	}

	public ImageStyle getImageStyle() 
	{
		return imageStyle;
	}
	
	public void setImageStyle(ImageStyle imageStyle) 
	{
		this.imageStyle = imageStyle;
	}
	
	public String getPosition() 
	{
		return position;
	}
	
	public void setPosition(String position) 
	{
		this.position = position;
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
