/*
 * Accepts an account only when its type string equals the HDFS account type.
 */
package zalmerio.eye.media.dfs.hdfs;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressFilter;

public class HDFSAccountFilter implements AddressFilter {

	@Override
	public boolean isAccepted(Account acc) {
		return acc.getType().equals(HDFSAccount.TYPE_HDFS);
	}
}
