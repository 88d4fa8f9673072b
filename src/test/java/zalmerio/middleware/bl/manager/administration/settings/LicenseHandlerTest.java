package zalmerio.middleware.bl.manager.administration.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import zalmerio.middleware.bl.commons.localization.LocalizationService;
import zalmerio.middleware.bl.exceptions.MiddlewareIllegalArgumentException;

/** Licence upload without a licence: an upload that holds no licence text is refused. */
public class LicenseHandlerTest {

	private final LocalizationService keys = new LocalizationService() {
		@Override
		public String translate(String key) {
			return key;
		}
	};

	@Test
	public void blankLicenceTextWithoutFileIsRefused() throws Exception {
		try {
			LicenseHandler.setLicense(null, "  \n ", null, keys);
			fail("a blank licence was accepted");
		} catch (MiddlewareIllegalArgumentException e) {
			assertEquals("manager.pages.license.failedMessage", e.getMessage());
		}
	}
}
