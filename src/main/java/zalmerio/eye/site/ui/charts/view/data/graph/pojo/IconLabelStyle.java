/*
 * Style for icon labels: a list of icon strings, their icon styling and a position. StyleType.ICON
 * points to this class, Jackson tags it "iconLabelStyle", and every field starts null.
 */
package zalmerio.eye.site.ui.charts.view.data.graph.pojo;

import java.util.List;

public class IconLabelStyle extends Style
{
	private List<String> icon;
	private IconStyle iconStyle;
	private String position;

	public List<String> getIcon() 
	{
		return icon;
	}

	public void setIcon(List<String> icon) 
	{
		this.icon = icon;
	}

	public IconStyle getIconStyle() 
	{
		return iconStyle;
	}
	
	public void setIconStyle(IconStyle iconStyle) 
	{
		this.iconStyle = iconStyle;
	}
	
	public String getPosition() 
	{
		return position;
	}
	
	public void setPosition(String position) 
	{
		this.position = position;
	}
	
}
