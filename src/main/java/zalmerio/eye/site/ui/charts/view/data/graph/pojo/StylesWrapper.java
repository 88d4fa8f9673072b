/*
 * Holds at most one Style per StyleType for one style set, as stored by LogTypeStyles. addStyle
 * replaces any earlier style of the same type, and getStyle returns null for a type never added.
 */
package zalmerio.eye.site.ui.charts.view.data.graph.pojo;

import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.site.ui.charts.view.data.graph.enums.StyleType;

public class StylesWrapper 
{
	private Map <StyleType, Style> styleTypeToStyle;
	
	public StylesWrapper() {
		styleTypeToStyle = new HashMap <StyleType, Style>();
	}
	
	public Map<StyleType, Style> getStyleTypeToStyle() {
		return styleTypeToStyle;
	}

	public void setStyleTypeToStyle(Map<StyleType, Style> styleTypeToStyle) {
		this.styleTypeToStyle = styleTypeToStyle;
	}
	
	public Style getStyle(StyleType styleType)  {
		return styleTypeToStyle.get(styleType);
	}
	
	public void addStyle(StyleType styleType, Style style) {
		styleTypeToStyle.put(styleType, style);
	}
	
}
