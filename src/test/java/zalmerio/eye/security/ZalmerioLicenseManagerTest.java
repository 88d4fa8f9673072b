package zalmerio.eye.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import zalmerio.ShippedSettings;
import zalmerio.config.Configuration;
import zalmerio.middleware.bl.commons.localization.LocalizationService;
import zalmerio.middleware.bl.manager.administration.settings.LicenseHandler;

/**
 * Licence: a signed licence saved through the upload is read again from its file as a start
 * reads it; a file that was altered or is unsigned is refused, with the unlicensed limits.
 */
public class ZalmerioLicenseManagerTest {

	@Test
	public void savedLicenceIsReadAgainOnlyWhenItsSignatureVerifies() throws Exception {
		Path root = Files.createTempDirectory("zalmerio-root");
		System.setProperty(Configuration.ROOT_PATH_PROPERTY, root.toString());
		ShippedSettings.copy(root, "conf/general", "conf/metadata", "conf/automation");
		try (LicenceIssuer issuer = LicenceIssuer.install()) {
			String text = issuer.sign("Licensee=Test", "Version=" + Configuration.getVersion(), "Permanent=true", "Components=All", "MaxLogs=100",
					"MaxDataSources=5");
			LicenseHandler.setLicense(null, text, null, new LocalizationService() {
				@Override
				public String translate(String key) {
					return key;
				}
			});
			ZalmerioLicenseManager manager = ZalmerioLicenseManager.getInstance();
			File saved = new File(ZalmerioLicenseManager.LICENSE_FILE_PATH);
			String savedText = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
			long stamp = saved.lastModified();

			// a changed file is read anew (loadLicense), as the constructor does at a start
			saved.setLastModified(stamp -= 1000);
			assertTrue(manager.licenseWasUpdated(true));
			assertTrue(manager.validate());
			assertEquals("Test", manager.getLicensee());
			assertEquals("All", manager.getComponentsString());
			assertEquals(100, manager.getMaxLogs());
			assertEquals(5, manager.getMaxDataSources());

			String altered = savedText.replace("MaxLogs=100", "MaxLogs=1000");
			String unsigned = savedText.replaceAll("Signature=.*\n", "");
			for (String refused : new String[] { altered, unsigned }) {
				Files.write(saved.toPath(), refused.getBytes(StandardCharsets.UTF_8));
				saved.setLastModified(stamp -= 1000);
				assertTrue(manager.licenseWasUpdated(true));
				assertFalse(manager.validate());
				assertNull(manager.getLicensee());
				assertEquals(0, manager.getMaxLogs());
				assertEquals(0, manager.getMaxDataSources());
			}
		}
	}
}
