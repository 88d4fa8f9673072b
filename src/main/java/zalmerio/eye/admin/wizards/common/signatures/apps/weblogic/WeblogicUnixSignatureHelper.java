/*
 * Reads the WebLogic version from XML files under a candidate path. Each semicolon-separated file
 * name is tried in order. For each file that exists, the tag and attribute names at the same index
 * choose the element and value holding the version. The local lookup parses from the file system,
 * while the network lookup reads the bytes through the TelSh media and parses them in memory.
 * Values are cut to major.minor and must pass the support check. The first accepted version wins;
 * otherwise an error message is set and null is returned.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.weblogic;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.admin.wizards.common.signatures.helpers.UnixSignatureHelper;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.util.XMLUtil;

public class WeblogicUnixSignatureHelper extends UnixSignatureHelper {
	private WeblogicUnixSignature weblogicUnixSignature = null;

	public WeblogicUnixSignatureHelper(WeblogicUnixSignature weblogicUnixSignature) {
		super(weblogicUnixSignature);
		this.weblogicUnixSignature = weblogicUnixSignature;
	}

	protected String getLocalVersionFromPath(String path) {
		String version = null;
		boolean foundVersion = false;
		// When the registry file is not in use, null is returned and no error message is set.
		if(isUseRegistryFile()) {
			// The loop index is passed on so that the tag and attribute lists are read at the same
			// position. Those lists need at least as many entries as the file list, or the lookup
			// throws ArrayIndexOutOfBoundsException.
			String[] xmlFileNames = weblogicUnixSignature.getXmlFileName().split(";");			
			for(int i = 0; i < xmlFileNames.length; i++) {
				if (isFileExists(path, xmlFileNames[i])) {
					version = getLocalVersionFromRegistryFile(path, i);
					if(version != null) {
						foundVersion = true;
						break;
					}
				}
			}
			// The "not found" message is set only when no file produced an accepted version.
			if (!foundVersion)
				setErrorMeassge(weblogicUnixSignature.getWizardInfo().getName() + " was not found under the specified path");
			return version;
		} else
			return version;
	}

	protected String getNetworkVersionFromPath(String path) {
		String version = null;
		boolean foundVersion = false;
		if(isUseRegistryFile()) {			
			String[] xmlFileNames = weblogicUnixSignature.getXmlFileName().split(";");			
			for(int i = 0; i < xmlFileNames.length; i++) {
				if (isFileExists(path, xmlFileNames[i])) {
					// Built with "/" as the separator to match the Unix layout.
					File file = new File(path + "/" + xmlFileNames[i]);
					// Null bytes skip this file and move on to the next candidate.
					byte[] bytes = readFile(file, (TelShManager) media);
					if(bytes != null) {
						version = getNetworkVersionFromRegistryFile(new ByteArrayInputStream(bytes), i);
						if (version != null) {
							foundVersion = true;
							break;
						}
					}
				}
			}
			if (!foundVersion)
				setErrorMeassge(weblogicUnixSignature.getWizardInfo().getName() + " was not found under the specified path");
			return version;
		} else
			return version;
	}

	/**
	 * Re-checks the path on the local file system with java.io.File and returns null when the file
	 * is missing, before parsing it.
	 */
	protected String getLocalVersionFromRegistryFile(String path, int index) {
		String version = null;
		String filePath = null;
		Document document = null;
		NodeList nodes = null;
		Element element = null;
		int versionIndex = -1;
		String[] xmlFileNames = weblogicUnixSignature.getXmlFileName().split(";");
		String[] xmlElementTagNames = weblogicUnixSignature.getXmlElementTagName().split(";");
		String[] xmlElementAttributeName = weblogicUnixSignature.getXmlElementAttributeName().split(";");
		filePath = path + "/" + xmlFileNames[index];
		if (!new File(filePath).exists())
			return null;
		document = XMLUtil.parseXML(filePath);
		if (document != null) {
			nodes = document.getElementsByTagName(xmlElementTagNames[index]);
			// Every element with the configured tag is examined in document order until one gives
			// an accepted version.
			if (nodes != null && nodes.getLength() > 0) {
				for (int i = 0; i < nodes.getLength(); i++) {
					element = (Element) nodes.item(i);
					// The marker "N/A" means the version is the element's text, not an attribute.
					if(!xmlElementAttributeName[index].equals("N/A")) {
						version = element.getAttribute(xmlElementAttributeName[index]);
					}else {
						version = XMLUtil.getElementData(element);
					}
					// DOM getAttribute returns an empty string for a missing attribute, so that
					// value still reaches the support check.
					if (version != null) {
						versionIndex = version.indexOf(".");
						if(versionIndex > -1) {
							String shortVersion = version.substring(0, versionIndex);
							versionIndex = version.indexOf(".", versionIndex + 1);
							if(versionIndex > -1) {
								shortVersion = version.substring(0, versionIndex);
								version = shortVersion;
							}
						}
						// An accepted version returns at once. A rejected one records an error and
						// the loop moves on, so null is returned if no element passes.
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

	/**
	 * Network variant of the file lookup. It parses the given stream, does no existence check and
	 * does not read the file list; the index selects only the tag and attribute names.
	 */
	protected String getNetworkVersionFromRegistryFile(InputStream input, int index) {
		String version = null;
		Document document = null;
		NodeList nodes = null;
		Element element = null;
		int versionIndex = -1;
		document = XMLUtil.parseXML(input);
		String[] xmlElementTagNames = weblogicUnixSignature.getXmlElementTagName().split(";");
		String[] xmlElementAttributeName = weblogicUnixSignature.getXmlElementAttributeName().split(";");
		if (document != null) {
			nodes = document.getElementsByTagName(xmlElementTagNames[index]);
			if (nodes != null && nodes.getLength() > 0) { 
				for (int i = 0; i < nodes.getLength(); i++) {
					element = (Element) nodes.item(i);
					if(!xmlElementAttributeName[index].equals("N/A")) {
						version = element.getAttribute(xmlElementAttributeName[index]);
					}else {
						version = XMLUtil.getElementData(element);
					}
					if (version != null) {
						versionIndex = version.indexOf(".");
						if(versionIndex > -1) {
							String shortVersion = version.substring(0, versionIndex);
							versionIndex = version.indexOf(".", versionIndex + 1);
							if(versionIndex > -1) {
								shortVersion = version.substring(0, versionIndex);
								version = shortVersion;
							}
						}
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
