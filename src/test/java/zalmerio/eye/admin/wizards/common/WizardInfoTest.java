package zalmerio.eye.admin.wizards.common;

import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import zalmerio.ShippedSettings;
import zalmerio.eye.util.XMLUtil;

/**
 * A wizard's configuration: a signature whose class cannot be created is skipped.
 */
public class WizardInfoTest {

	@ClassRule
	public static TemporaryFolder root = new TemporaryFolder();

	@BeforeClass
	public static void siteRoot() throws IOException {
		ShippedSettings.copy(root.getRoot().toPath(), "conf/general");
		System.setProperty("zalmerio.home.root.path", root.getRoot().getAbsolutePath());
	}

	@Test
	public void aSignatureWhoseClassCannotBeCreatedIsSkipped() throws Exception {
		Element wizard = XMLUtil.buildXml().createElement("Wizard");
		Element signature = (Element) wizard.appendChild(wizard.getOwnerDocument().createElement("WizardSignature"));
		signature.setAttribute("class", "no.such.Signature");
		WizardInfo info = new WizardInfo();
		info.setWizardSignatures(wizard);
		assertTrue(info.getWizardSignatures().isEmpty());
	}
}
