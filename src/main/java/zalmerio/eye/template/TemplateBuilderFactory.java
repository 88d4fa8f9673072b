/*
 * Maps a builder type string to a class name and creates the builder by reflection, returning null
 * for unknown types and on any instantiation failure.
 */
package zalmerio.eye.template;

import java.util.HashMap;

public class TemplateBuilderFactory {
	/**
	 * Only the "simpleLog" type is registered.
	 */
	private static HashMap classMap = new HashMap();
	public static final String SIMPLE_LOG_TYPE = "simpleLog";
	static {
		classMap.put(SIMPLE_LOG_TYPE, "zalmerio.eye.template.log.SimpleLogTemplateBuilder");
	}

	public static TemplateBuilder getTemplateBuilderByType(String type) {
		String clas = (String) classMap.get(type);
		if (clas == null) {
			return null;
		}
		try {
			return (TemplateBuilder) Class.forName(clas).newInstance();
		} catch (Exception e) {
		}
		return null;

	}
}
