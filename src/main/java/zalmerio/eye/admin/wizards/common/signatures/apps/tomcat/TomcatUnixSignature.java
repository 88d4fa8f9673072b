/*
 * Unix-side Tomcat signature that adds an optional default version to the inherited configuration
 * and hands out a Tomcat-specific helper. The attribute is read after the superclass has parsed
 * the element. It is written back only when set, so a configuration without it saves without it.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.tomcat;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.signatures.UnixSignature;
import zalmerio.eye.admin.wizards.common.signatures.helpers.WizardSignatureHelper;
import zalmerio.eye.util.XMLUtil;

public class TomcatUnixSignature extends UnixSignature {
	public static final String DEFAULT_VERSION_ATT = "defaultVersion";

	protected String defaultVersion;

	public WizardSignatureHelper getWizardSignatureHelper() {
		return new TomcatUnixSignatureHelper(this);
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// With null as the fallback, a missing attribute leaves no default version, and the helper
		// then applies only the inherited support check.
		defaultVersion = XMLUtil.getAttribute(elem, DEFAULT_VERSION_ATT, null);
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if(defaultVersion != null)
			elem.setAttribute(DEFAULT_VERSION_ATT, defaultVersion);
		return elem;
	}

	public String getDefaultVersion() {
		return defaultVersion;
	}

	public void setDefaultVersion(String defaultVersion) {
		this.defaultVersion = defaultVersion;
	}
}
