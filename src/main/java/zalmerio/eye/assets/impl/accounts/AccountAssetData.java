/*
 * Extends the inherited asset configuration data with one account type string, which a caller sets
 * after construction and reads back unchanged.
 */
package zalmerio.eye.assets.impl.accounts;

import zalmerio.common.assets.config.BasicAssetData;

public class AccountAssetData extends BasicAssetData {
	
	private static final long serialVersionUID = 4467133284156083303L;

	
	public AccountAssetData () {
	}
	
	/**
	 * Stores the value as given, with no check, so null or empty is kept.
	 */
	public void setAccountType (String accountType) { this.accountType = accountType; }
	
	//==========================================
	// PROTECTED MEMBERS
	//==========================================
	protected String accountType = null;

	
	//==========================================
	// PUBLIC METHODS
	//==========================================
	public String getAccountType () { return this.accountType; }

}
