/*
 * Accepts only accounts whose type string equals the file-system type "fs".
 */
package zalmerio.eye.media.fs;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressFilter;

public class FSAccountFilter implements AddressFilter {

	public boolean isAccepted(Account acc) {
		return acc.getType().equals(FSAccount.TYPE_FS);
	}

}
