package zalmerio.config;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Creates objects by class name, and by short keys grouped in packages (for example the
 * "DATA_SOURCE" package maps the key "LogFileDataSource" to its class). The key map is read from
 * the ClassResources section of the main configuration:
 * <pre>
 * &lt;ClassResources&gt;
 *   &lt;Package name="DATA_SOURCE"&gt;
 *     &lt;Class key="LogFileDataSource" class="..."/&gt;
 *   &lt;/Package&gt;
 * &lt;/ClassResources&gt;
 * </pre>
 * A key that is not mapped is taken as a class name; the static methods look a name without a
 * package up in every package. Creation failures are logged and give null.
 */
public class ClassResourceManager implements XmlCofingFile {

	static Logger log = Logger.getLogger(ClassResourceManager.class);

	public static final String CLASS_RESOURCES_TAG = "ClassResources";
	public static final String PACKAGE_TAG = "Package";
	public static final String CLASS_TAG = "Class";
	public static final String NAME_ATT = "name";
	public static final String KEY_ATT = "key";
	public static final String CLASS_ATT = "class";

	// singletons created by createSingleton, by class name
	private static final HashMap<String, Object> singletons = new HashMap<String, Object>();

	// the manager last configured, for the static methods to resolve short keys
	private static ClassResourceManager configured = null;

	// package name -> (key -> class name)
	protected HashMap<String, HashMap<String, String>> packages = new HashMap<String, HashMap<String, String>>();

	public ClassResourceManager() {
		super();
	}

	/**
	 * Reads the ClassResources section under elem; without one the key map stays empty and every
	 * key is taken as a class name.
	 */
	public void setConfiguration(Element elem) {
		HashMap<String, HashMap<String, String>> newPackages = new HashMap<String, HashMap<String, String>>();
		if (elem != null) {
			NodeList sections = elem.getElementsByTagName(CLASS_RESOURCES_TAG);
			for (int i = 0; i < sections.getLength(); i++) {
				NodeList packageList = ((Element) sections.item(i)).getElementsByTagName(PACKAGE_TAG);
				for (int j = 0; j < packageList.getLength(); j++) {
					Element packageElem = (Element) packageList.item(j);
					String packageName = packageElem.getAttribute(NAME_ATT);
					HashMap<String, String> classes = newPackages.get(packageName);
					if (classes == null) {
						classes = new HashMap<String, String>();
						newPackages.put(packageName, classes);
					}
					NodeList classList = packageElem.getElementsByTagName(CLASS_TAG);
					for (int k = 0; k < classList.getLength(); k++) {
						Element classElem = (Element) classList.item(k);
						String key = classElem.getAttribute(KEY_ATT);
						String className = classElem.getAttribute(CLASS_ATT);
						if (key.length() > 0 && className.length() > 0) {
							classes.put(key, className);
						}
					}
				}
			}
		}
		this.packages = newPackages;
		configured = this;
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(CLASS_RESOURCES_TAG);
		Iterator<Map.Entry<String, HashMap<String, String>>> it = packages.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, HashMap<String, String>> entry = it.next();
			Element packageElem = doc.createElement(PACKAGE_TAG);
			packageElem.setAttribute(NAME_ATT, entry.getKey());
			for (Map.Entry<String, String> classEntry : entry.getValue().entrySet()) {
				Element classElem = doc.createElement(CLASS_TAG);
				classElem.setAttribute(KEY_ATT, classEntry.getKey());
				classElem.setAttribute(CLASS_ATT, classEntry.getValue());
				packageElem.appendChild(classElem);
			}
			elem.appendChild(packageElem);
		}
		return elem;
	}

	/**
	 * The class name the key stands for in the package; an unmapped key is returned as is.
	 */
	public String getClassName(String packageName, String key) {
		if (key == null) {
			return null;
		}
		HashMap<String, String> classes = packages.get(packageName);
		if (classes != null) {
			String className = classes.get(key);
			if (className != null) {
				return className;
			}
		}
		return key;
	}

	/**
	 * The class name a key stands for in any package; null when no package maps it.
	 */
	public String findClassName(String key) {
		for (HashMap<String, String> classes : packages.values()) {
			String className = classes.get(key);
			if (className != null) {
				return className;
			}
		}
		return null;
	}

	/**
	 * A name without a package (a short key such as "subPatternParser") is looked up in the
	 * configured packages; other names are class names.
	 */
	private static String resolve(String className) {
		String name = className.trim();
		ClassResourceManager manager = configured;
		if (name.indexOf('.') < 0 && manager != null) {
			String mapped = manager.findClassName(name);
			if (mapped != null) {
				return mapped;
			}
		}
		return name;
	}

	/**
	 * Creates the object the key stands for in the package, or null.
	 */
	public Object createObjectByKey(String packageName, String key) {
		return createObject(getClassName(packageName, key));
	}

	/**
	 * Loads the class with the loader of this class, then with the thread's context loader.
	 */
	public static Class<?> loadClass(String className) throws ClassNotFoundException {
		try {
			return Class.forName(className, true, ClassResourceManager.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
			if (contextLoader == null) {
				throw e;
			}
			return Class.forName(className, true, contextLoader);
		}
	}

	/**
	 * Creates an object through the public no-argument constructor; null when the name is empty
	 * or the object cannot be created.
	 */
	public static Object createObject(String className) {
		if (className == null || className.trim().length() == 0) {
			return null;
		}
		try {
			return loadClass(resolve(className)).getDeclaredConstructor().newInstance();
		} catch (Throwable e) {
			log.error("Failed to create object of class " + className, e);
		}
		return null;
	}

	/**
	 * Creates an object of a class loaded by the given loader (the default loaders when it is
	 * null).
	 */
	public static Object createObject(String className, ClassLoader loader) {
		if (loader == null) {
			return createObject(className);
		}
		if (className == null || className.trim().length() == 0) {
			return null;
		}
		try {
			return Class.forName(resolve(className), true, loader).getDeclaredConstructor().newInstance();
		} catch (Throwable e) {
			log.error("Failed to create object of class " + className + " with loader " + loader, e);
		}
		return null;
	}

	/**
	 * Creates an object through the constructor whose parameters are paramTypes.
	 */
	public static Object createObject(String className, Object[] initArgs, Class[] paramTypes) {
		if (className == null || className.trim().length() == 0) {
			return null;
		}
		try {
			Constructor<?> constructor = loadClass(resolve(className)).getConstructor(paramTypes);
			return constructor.newInstance(initArgs);
		} catch (Throwable e) {
			log.error("Failed to create object of class " + className, e);
		}
		return null;
	}

	/**
	 * One object per class name for the life of the program: the class's own static getInstance()
	 * when it has one, else a new object; a failed creation is tried again on the next call.
	 */
	public static Object createSingleton(String className) {
		if (className == null) {
			return null;
		}
		synchronized (singletons) {
			Object result = singletons.get(className);
			if (result == null) {
				try {
					Method getInstance = loadClass(resolve(className)).getMethod("getInstance");
					if (Modifier.isStatic(getInstance.getModifiers())) {
						result = getInstance.invoke(null);
					}
				} catch (NoSuchMethodException e) {
					// no singleton of its own
				} catch (Throwable e) {
					log.error("Failed to get the instance of class " + className, e);
				}
				if (result == null) {
					result = createObject(className);
				}
				if (result != null) {
					singletons.put(className, result);
				}
			}
			return result;
		}
	}
}
