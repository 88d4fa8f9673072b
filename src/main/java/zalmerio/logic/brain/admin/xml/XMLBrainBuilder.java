/*
 * Turns a DOM element into an object by passing its classKey attribute to ClassResourceManager,
 * and holds the attribute names shared by the action builders.
 */
package zalmerio.logic.brain.admin.xml;

import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;

public class XMLBrainBuilder {
	public static final String CLASS_KEY = "classKey";	
	public static final String BUILDER_KEY = "builderKey";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESC_ATT = "desc";
	
	protected Object createObject(Element elem){
		String key = elem.getAttribute(CLASS_KEY);
		return ClassResourceManager.createObject(key);
	}
}
