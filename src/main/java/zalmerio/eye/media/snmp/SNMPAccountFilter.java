/*
 * Accepts only non-null accounts whose type equals the SNMP constant; comparing from the constant
 * side also rejects a null type.
 */
package zalmerio.eye.media.snmp;

import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressFilter;

public class SNMPAccountFilter implements AddressFilter 
{
	public SNMPAccountFilter() 
	{
	}

	@Override
	public boolean isAccepted(Account acc)
    {
		if (acc == null)
        {
			return false;
        }
		return SNMPAccount.TYPE_SNMP.equals(acc.getType());
	}
}
