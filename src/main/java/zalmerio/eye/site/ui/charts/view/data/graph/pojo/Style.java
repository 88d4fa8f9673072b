/*
 * Abstract root of the style classes; the Jackson annotations tag each subclass by name, such as
 * "nodeStyle" or "labelStyle", so maps of Style values can be written and read back as the right
 * subclass.
 */
package zalmerio.eye.site.ui.charts.view.data.graph.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.NAME,
include=JsonTypeInfo.As.PROPERTY)
@JsonSubTypes({
	@JsonSubTypes.Type(value=NodeStyle.class, name="nodeStyle"),
	@JsonSubTypes.Type(value=EdgeStyle.class, name="edgeStyle"),
	@JsonSubTypes.Type(value=LabelStyle.class, name="labelStyle"),
	@JsonSubTypes.Type(value=IconLabelStyle.class, name="iconLabelStyle"),  
})  
@JsonIgnoreProperties("@type") 
public abstract class Style {

}
