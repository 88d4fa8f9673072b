/*
 * Accepts only accounts whose type string equals the FTP type "ftp".
 */
package zalmerio.eye.media.ftp;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressFilter;

public class FTPAccountFilter implements AddressFilter {

	public boolean isAccepted(Account acc) {
		return acc.getType().equals(FTPAccount.TYPE_FTP);
	}

}
