/*
 * Writes and rebuilds objects through XML DOM elements. getConfiguration creates an element named
 * by getTagName and sets its classKey attribute to the instance key, which is the runtime class
 * name by default. The static createInstance methods read that attribute back, or take a class
 * name directly, and pass it to ClassResourceManager to build the object. setConfiguration is
 * empty here.
 */
package zalmerio.eye.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;

public abstract class Configurator {

    public static final String CLASS_KEY_ATT = "classKey";

    public abstract String getTagName();

    public void setConfiguration( Element elem ) {
    }

    public Element getConfiguration( Document doc ) {
        return createElement( doc );
    }

    protected Element createElement( Document doc ) {
        return createElement( doc , getInstanceKey() );
    }

    /**
     * The element is created but not appended; the caller decides where it goes in the document.
     */
    protected Element createElement( Document doc , String instanceKey ) {
        Element elem = doc.createElement( getTagName() );
        elem.setAttribute( CLASS_KEY_ATT , instanceKey );

        return elem;
    }

    /**
     * The fully qualified runtime class name, so the stored classKey names the concrete subclass
     * rather than Configurator.
     */
    protected String getInstanceKey() {
        return getClass().getName();
    }

    public static Object createInstance(String clsName) {
        return ClassResourceManager.createObject(clsName);
    }

    public static Object createInstance(Element elem) {
        return ClassResourceManager.createObject(elem
                .getAttribute(CLASS_KEY_ATT));
    }

    public static Object createInstance(Element elem, Object[] initArgs,
            Class[] paramTypes) {
        return ClassResourceManager.createObject(elem
                .getAttribute(CLASS_KEY_ATT), initArgs, paramTypes);
    }

    public static Object createInstance(String clsName, Object[] initArgs,
            Class[] paramTypes) {
        return ClassResourceManager.createObject(clsName, initArgs, paramTypes);
    }

    /**
     * Passes the classKey to ClassResourceManager.createSingleton instead of createObject.
     */
    public static Object createSingletonInstance(Element elem) {
        return ClassResourceManager.createSingleton(elem
                .getAttribute(CLASS_KEY_ATT));
    }

    /**
     * Unlike the other overloads, which call static ClassResourceManager methods, this goes
     * through the configuration's manager and passes the package name along with the classKey.
     */
    public static Object createInstance(String packageName, Element elem) {
        return Configuration.getInstance().getClassResourceManager()
                .createObjectByKey(packageName,
                        elem.getAttribute(CLASS_KEY_ATT));
    }
}
