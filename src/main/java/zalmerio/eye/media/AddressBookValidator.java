package zalmerio.eye.media;

/**
 * This is an interface that should be implemented and provide
 * A validation to an account at different address book API calls
 */
public interface AddressBookValidator {

	
	/**
	 * Perform validation before an account is removed
	 * @param accToRemove The account that is about to be removed
	 * @throws IllegalArgumentException in case the account should not be removed
	 */
	public void beforeRemoveAccount(Account accToRemove) throws IllegalArgumentException;
	
	/**
	 * Perform validation before an account is disabled
	 * @param accToDisable The account that is about to be disabled
	 * @throws IllegalArgumentException in case the account should not be disabled
	 */
	public void beforeDisableAccount(Account accToDisable) throws IllegalArgumentException;
}
