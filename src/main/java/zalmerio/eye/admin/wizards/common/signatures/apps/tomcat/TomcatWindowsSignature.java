/*
 * Windows-side Tomcat signature that carries a fallback default version and the name of the
 * registry value holding the version, next to the inherited registry settings. setConfiguration
 * re-reads id and name after the superclass parse and adds its two attributes. getConfiguration
 * writes each of the four back only when non-null, so absent attributes stay absent in the saved
 * element. The helper it returns reads these fields during discovery.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.tomcat;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.signatures.WindowsSignature;
import zalmerio.eye.admin.wizards.common.signatures.helpers.WizardSignatureHelper;
import zalmerio.eye.util.XMLUtil;

public class TomcatWindowsSignature extends WindowsSignature {
	public static final String DEFAULT_VERSION_ATT = "defaultVersion";
	/**
	 * Value name read under the signature's registry key to get a version; the helper skips that
	 * read when it is null or empty.
	 */
	public static final String REGISTRY_VERSION_DATA_NAME_ATT = "registryVersionDataName";

	protected String defaultVersion;
	protected String registryVersionDataName;

	public WizardSignatureHelper getWizardSignatureHelper() {
		return new TomcatWindowsSignatureHelper(this);
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// Reassigned after super, with null as the fallback, so a missing attribute here leaves id
		// or name null whatever the superclass set.
		id = XMLUtil.getAttribute(elem, "id", null);
		name = XMLUtil.getAttribute(elem, "name", null);
		defaultVersion = XMLUtil.getAttribute(elem, DEFAULT_VERSION_ATT, null);
		registryVersionDataName = XMLUtil.getAttribute(elem, REGISTRY_VERSION_DATA_NAME_ATT, null);
	}

	public Element getConfiguration(Document doc) {
		// Attributes are added to the element the superclass built, so they sit beside the
		// inherited ones.
		Element elem = super.getConfiguration(doc);
		if(id != null)
			elem.setAttribute("id", id);
		if(name != null)
			elem.setAttribute("name", name);
		if(defaultVersion != null)
			elem.setAttribute(DEFAULT_VERSION_ATT, defaultVersion);
		if(registryVersionDataName != null)
			elem.setAttribute(REGISTRY_VERSION_DATA_NAME_ATT, registryVersionDataName);
		return elem;
	}

	public String getDefaultVersion() {
		return defaultVersion;
	}

	public void setDefaultVersion(String defaultVersion) {
		this.defaultVersion = defaultVersion;
	}

	public String getRegistryVersionDataName() {
		return registryVersionDataName;
	}

	public void setRegistryVersionDataName(String registryVersionDataName) {
		this.registryVersionDataName = registryVersionDataName;
	}
}
