package zalmerio.eye.assets.impl.accounts;

import zalmerio.common.assets.BasicAsset;
import zalmerio.eye.media.Account;

/**
 * 
 * Base asset for every {@link Account}
 * 
 * @param <A> The type of the account 
 *
 */
public class AccountAsset <A extends Account> extends BasicAsset 
{
	/**
	 * Fixed serial version id; changing it makes previously serialized assets unreadable.
	 */
	private static final long serialVersionUID = 3940627959816266619L;

	
	//==========================================
	// PROTECTED MEMBERS
	//==========================================
	/**
	 * The related account to this asset
	 */
	protected A account = null;

}
