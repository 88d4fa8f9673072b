/*
 * Accepts database accounts except the three with the reserved ids defaultSqlDb, xpologicDB and
 * xpologicOnlineDB, which it always rejects.
 */
package zalmerio.eye.media.db;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressFilter;

public class DBAccountFilter implements AddressFilter {
	public boolean isAccepted(Account acc) {
		if (acc.getType().equals(DBAccount.TYPE_DB)
				&& !acc.getId().equals("defaultSqlDb")
				&& !acc.getId().equals("xpologicDB")
				&& !acc.getId().equals("xpologicOnlineDB"))
			return true;
		return false;
	}
}
