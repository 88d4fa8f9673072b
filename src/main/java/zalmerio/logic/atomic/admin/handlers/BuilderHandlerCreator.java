/*
 * Reads a handler class name from a configuration element, creates the builder handler through
 * ClassResourceManager, and writes the class name back as a BuilderHandler element.
 * setConfiguration has to run before createBuilderHandler, or className stays null and nothing is
 * created. The created handler is kept so that updateBuilderHandler can later refresh it through
 * the protected hook that subclasses override.
 */
package zalmerio.logic.atomic.admin.handlers;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.logic.atomic.data.AtomicBuilderHandler;

public class BuilderHandlerCreator {
	protected Logger log = Logger.getLogger(getClass());

	public static final String CLASS_KEY = "class";
	public static final String BUILDER_KEY = "builderKey";

	public static final String BUILDR_HANDLER_ELE = "BuilderHandler";

	protected String className;
	protected AtomicBuilderHandler handler;

	public AtomicBuilderHandler createBuilderHandler() {
		if (className != null) {
			handler = (AtomicBuilderHandler) ClassResourceManager.createObject(className);
			return handler;
		}
		return null;
	}

	public Element getConfiguration(Document doc) {
		Element ele = doc.createElement(BUILDR_HANDLER_ELE);
		if (className != null) {
			ele.setAttribute(CLASS_KEY, className);
		}
		return ele;
	}

	public void updateBuilderHandler() {
		if(handler != null) {
			updateBuilderHandler(handler);
		}
	}

	/**
	 * This is an empty hook that is only reached with a non-null handler. Subclasses refresh that
	 * handler in place here.
	 */
	protected void updateBuilderHandler(AtomicBuilderHandler handler) {

	}

	public void setConfiguration(Element elem) {
		className = elem.getAttribute(CLASS_KEY);

	}

	/**
	 * configuration from xml has changed since creation of builder handler
	 */
	public boolean isConfigurationChanged() {
		return false;
	}

	public AtomicBuilderHandler getHandler() {
		return handler;
	}
}
