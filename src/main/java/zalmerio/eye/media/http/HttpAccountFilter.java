/*
 * Accepts only accounts whose type equals HttpAccount.TYPE_HTTP.
 */
package zalmerio.eye.media.http;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressFilter;

public class HttpAccountFilter implements AddressFilter {

	@Override
	public boolean isAccepted(Account acc) {
		return acc.getType().equals(HttpAccount.TYPE_HTTP);
	}

}
