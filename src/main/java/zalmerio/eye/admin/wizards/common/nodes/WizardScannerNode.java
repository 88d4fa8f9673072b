/*
 * Describes a compiled configuration class by its fully qualified name and its root class
 * directory. It saves and loads those settings as a WizardScannerNode XML element, and it copies
 * the class file plus its nested class files into the classes folder of a wizard directory.
 */
package zalmerio.eye.admin.wizards.common.nodes;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class WizardScannerNode extends WizardNode
{
	public static final String WIZARD_SCANNER_NODE_TYPE = "WizardScannerNode";
	public static final String WIZARD_NODE_ROOT_ATT = "rootDir";
	public static final String CLASSES_DIR = "/classes";
	public static final String CLASS_SUFFIX = ".class";
	protected String fullClassPath;
	protected String className;
	protected String wizardId;
	protected String rootClassDir;

	public String getRootClassPath()
	{
		return rootClassDir;
	}

	public void setRootClassPath(String rootClassPath)
	{
		this.rootClassDir = rootClassPath;
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(WIZARD_SCANNER_NODE_TYPE);
		if (fullClassPath != null && fullClassPath.length() > 0)
		{
			elem.setAttribute("configClass", fullClassPath);
		}
		if (name != null)
		{
			elem.setAttribute("name", name);
		}
		if (id != null)
		{
			elem.setAttribute("id", id);
		}
		if (rootClassDir != null)
		{
			elem.setAttribute(WIZARD_NODE_ROOT_ATT, rootClassDir);
		}
		return elem;
	}

	/**
	 * DOM returns absent attributes as empty strings, not null, so saving the node again writes
	 * name, id and rootDir as empty attributes.
	 */
	public void setConfiguration(Element elem)
	{
		fullClassPath = elem.getAttribute("configClass");
		name = elem.getAttribute("name");
		desc = elem.getAttribute("desc");
		id = elem.getAttribute("id");
		rootClassDir = elem.getAttribute(WIZARD_NODE_ROOT_ATT);
	}

	public String getType()
	{
		return WIZARD_SCANNER_NODE_TYPE;
	}

	public String getWizardId()
	{
		return wizardId;
	}

	public void setWizardId(String wizardId)
	{
		this.wizardId = wizardId;
	}

	public String getClassName()
	{
		return className;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	public String getFullClassPath()
	{
		return fullClassPath;
	}

	public void setFullClassPath(String fullClassPath)
	{
		this.fullClassPath = fullClassPath;
	}

	public void copyClass(String wizardDir)
	{
		try
		{
			// Example: a.b.Scan under root /r and wizard dir /w copies /r/a/b/Scan.class and every
			// /r/a/b/Scan$*.class into /w/classes/a/b. A name with no dot makes the substring
			// fail, and only an error is logged.
			String classPath = ZalmerioUtil.replaceAll(getFullClassPath(), ".", "/");
			String rootPath = getRootClassPath();
			int indx = classPath.lastIndexOf('/');
			String classDirPath = classPath.substring(0, indx);
			File sourceDir = new File(rootPath + "/" + classDirPath);
			String[] sourceClassesList = sourceDir.list();
			String sourceClassPath = rootPath + "/" + classPath + CLASS_SUFFIX;
			String className = classPath.substring(classPath.lastIndexOf('/') + 1) + CLASS_SUFFIX;
			File targetClassDir = new File(wizardDir + CLASSES_DIR + "/" + classDirPath);
			if (!targetClassDir.exists() || !targetClassDir.isDirectory())
			{
				targetClassDir.mkdirs();
			}
			String targetClassPath = "";
			// list() yields null when the source directory is missing or unreadable, and then
			// nothing is copied.
			if (sourceClassesList != null)
			{
				for (int i = 0; i < sourceClassesList.length; i++)
				{
					if (sourceClassesList[i].equals(className))
					{
						targetClassPath = targetClassDir.getPath() + "/" + className;
						FileUtil.copy(sourceClassPath, targetClassPath, true);
					} else if (sourceClassesList[i].matches(getFilePattern(className)))
					{
						// inner classes of the class are copied as well
						targetClassPath = targetClassDir.getPath() + "/" + sourceClassesList[i];
						FileUtil.copy(sourceDir.getPath() + "/" + sourceClassesList[i], targetClassPath, true);
					}
				}
			}
		} catch (Exception e)
		{
			log.error("Failed to create a copy of the class " + getID(), e);
		}
	}

	/**
	 * Builds a regex for nested class files: Scan.class becomes Scan\$.+.class, which matches
	 * Scan$1.class or Scan$Inner.class.
	 */
	protected String getFilePattern(String fileName)
	{
		fileName = fileName.replaceAll(CLASS_SUFFIX, "");
		return fileName + "\\$.+" + CLASS_SUFFIX;
	}
}
