package zalmerio.middleware.bl.general;

/**
 * Request body carrying only the license key to save.
 */
public class LicenseSetterRequest {

	private String licenseKey;

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}
}
