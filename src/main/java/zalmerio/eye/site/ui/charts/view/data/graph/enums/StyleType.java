/*
 * Links each style category to its wire string and to the Style subclass that holds its settings,
 * so a string from outside can become a StyleType and then a class to build or read. TEXT and
 * NUMBER share LabelStyle.
 */
package zalmerio.eye.site.ui.charts.view.data.graph.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import zalmerio.eye.site.ui.charts.view.data.graph.pojo.IconLabelStyle;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.LabelStyle;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.NodeStyle;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.Style;

public enum StyleType
{
	NODE("node", NodeStyle.class),
	ICON("icon", IconLabelStyle.class),
	TEXT("text", LabelStyle.class),
	NUMBER("number", LabelStyle.class);
	
	private String value;
	private Class <? extends Style> clazz;
	/**
	 * Built once when the enum initializes; lookups match the exact string, so "Node" misses while
	 * "node" finds NODE.
	 */
	private static Map<String, StyleType> valueToStyleType = Arrays.stream(StyleType.values()).collect(Collectors.toMap(st -> st.value, st -> st));
	
	private StyleType(String value, Class <? extends Style> clazz) {
		this.value = value;
		this.clazz = clazz;
	}
	
	/**
	 * Returns null for an unknown string instead of throwing; getStyleType("icon") gives ICON.
	 */
	public static StyleType getStyleType(String value) {
		return valueToStyleType.get(value);
	}

	public String getValue() {
		return value;
	}
	
	public Class<? extends Style> getClazz() {
		return clazz;
	}
}
