/*
 * Finds the WebLogic version on Windows by parsing XML files under a path. Each
 * semicolon-separated file name is tried in order. For an existing file, the tag and attribute
 * names at the same index choose the value. That value is cut to major.minor and accepted only if
 * supported. The first accepted version is returned; otherwise a "not found" error is set and null
 * is returned.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.weblogic;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.admin.wizards.common.signatures.helpers.WindowsSignatureHelper;
import zalmerio.eye.util.XMLUtil;

public class WeblogicWindowsSignatureHelper extends WindowsSignatureHelper {
	private WeblogicWindowsSignature weblogicWindowsSignature = null;

	public WeblogicWindowsSignatureHelper(WeblogicWindowsSignature weblogicWindowsSignature) {
		super(weblogicWindowsSignature);
		this.weblogicWindowsSignature = weblogicWindowsSignature;
	}

	protected String getVersionFromPath(String path) {
		String version = null;
		boolean foundVersion = false;		
		// Without the registry file, null is returned and no error message is set.
		if(isUseRegistryFile()) {
			String[] xmlFileNames = weblogicWindowsSignature.getXmlFileName().split(";");			
			// The tag and attribute lists must have at least as many entries as file names, since
			// they are indexed by i.
			for(int i = 0; i < xmlFileNames.length; i++) {
				if (isFileExists(path, xmlFileNames[i])) {
					version = getVersionFromRegistryFile(path, i);
					if(version != null) {
						foundVersion = true;
						break;
					}
				}
			}
			if (!foundVersion)
				setErrorMeassge(weblogicWindowsSignature.getWizardInfo().getName() + " was not found under the specified path");
			return version;
		} else
			return version;
	}

	protected String getVersionFromRegistryFile(String path, int index) {
		String version = null;
		String filePath = null;
		Document document = null;
		NodeList nodes = null;
		Element element = null;
		int versionIndex = -1;
		String[] xmlFileNames = weblogicWindowsSignature.getXmlFileName().split(";");
		String[] xmlElementTagNames = weblogicWindowsSignature.getXmlElementTagName().split(";");
		String[] xmlElementAttributeName = weblogicWindowsSignature.getXmlElementAttributeName().split(";");
		// Joined with the platform separator, then checked on the file system before parsing.
		filePath = path + File.separator + xmlFileNames[index];
		if (!new File(filePath).exists())
			return null;
		document = XMLUtil.parseXML(filePath);
		if (document != null) {
			nodes = document.getElementsByTagName(xmlElementTagNames[index]);
			if (nodes != null && nodes.getLength() > 0) {
				for (int i = 0; i < nodes.getLength(); i++) {
					element = (Element) nodes.item(i);
					// The marker "N/A" takes the element's text instead of an attribute.
					if(!xmlElementAttributeName[index].equals("N/A")) {
						version = element.getAttribute(xmlElementAttributeName[index]);
					}else {
						version = XMLUtil.getElementData(element);
					}
					// A missing attribute comes back as an empty string, which is passed to the
					// support check unchanged.
					if (version != null) {
						// Keeps text up to the second dot. For example, "9.2.1" has dots at 1 and
						// 3, giving "9.2"; values with one dot or none stay unchanged.
						versionIndex = version.indexOf(".");
						if(versionIndex > -1) {
							String shortVersion = version.substring(0, versionIndex);
							versionIndex = version.indexOf(".", versionIndex + 1);
							if(versionIndex > -1) {
								shortVersion = version.substring(0, versionIndex);
								version = shortVersion;
							}
						}
						// The first supported value returns. A rejection records an error and
						// tries the next element, so null results when none pass.
						if(isVersionSupported(version))
							return version;
						else {
							setErrorMeassge("Incorrect version of Weblogic detected - " + version);
							version = null;
						}
					}
				}
			}
		}
		return version;
	}
}
