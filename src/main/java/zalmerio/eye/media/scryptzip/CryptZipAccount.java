/*
 * An account kind identified by a fixed type key and label, holding a protected password field.
 */
package zalmerio.eye.media.scryptzip;

import zalmerio.eye.media.Account;

public class CryptZipAccount extends Account{
	protected String password;
	public String getType() {
		return "CryptZipAccount";
	}

	public String getTypeForDisplay() {
		return "Crypt Zip";
	}
}
