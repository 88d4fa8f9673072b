/*
 * Base shape holding a ShapeType; Jackson tags each instance with its subclass name, "edgeShape"
 * or "nodeShape", so a Shape read back becomes the right subclass. The type field is a separate
 * value from that tag.
 */
package zalmerio.eye.site.ui.charts.view.data.graph.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import zalmerio.eye.site.ui.charts.view.data.graph.enums.ShapeType;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME,
include=JsonTypeInfo.As.PROPERTY)
@JsonSubTypes({
	@JsonSubTypes.Type(value=EdgeShape.class, name="edgeShape"),
	@JsonSubTypes.Type(value=NodeShape.class, name="nodeShape"),  
})  
@JsonIgnoreProperties("@type")
public class Shape
{
	protected ShapeType type;
	
	public ShapeType getType()
	{
		return type;
	}
	
	public void setType(ShapeType type)
	{
		this.type = type;
	}
	
}
