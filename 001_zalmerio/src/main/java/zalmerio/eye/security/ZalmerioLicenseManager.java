package zalmerio.eye.security;

public class ZalmerioLicenseManager {
	public static ZalmerioLicenseManager getInstance() {
		return new ZalmerioLicenseManager();
	}
}
