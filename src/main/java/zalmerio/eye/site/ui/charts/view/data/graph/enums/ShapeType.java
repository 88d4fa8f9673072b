/*
 * Lists the shape and line kinds a chart element can use; Jackson writes each constant as its
 * lowercase string, such as "circle" for CIRCLE.
 */
package zalmerio.eye.site.ui.charts.view.data.graph.enums;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ShapeType
{
	NONE("none"),
	CIRCLE("circle"),
	RECT("rect"),
	TRIANGLE("triangle"),
	LINE("line"),
	CURVE("curve"),
	FUNNEL("funnel"),
	SOLID("solid"),
	DOTTED("dotted"),
	ICON("icon");
	
	private final String name;
	
	private ShapeType(String name)
	{
		this.name = name;
	}
	
	@Override
	@JsonValue
	public String toString()
	{
		return name;
	}
	
}
