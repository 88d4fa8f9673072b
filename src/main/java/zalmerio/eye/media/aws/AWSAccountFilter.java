/*
 * Accepts only accounts whose type is the AWS account type "aws".
 */
package zalmerio.eye.media.aws;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressFilter;

public class AWSAccountFilter implements AddressFilter {
	public boolean isAccepted(Account acc) {
		if (acc.getType().equals(AWSAccount.TYPE_AWS))
			return true;
		return false;
	}
}
