/*
 * Checked exception, carrying only a message, thrown when the account's connection limit blocks
 * creating another media.
 */
package zalmerio.eye.media.telsh;

public class TelShMediaPoolExhaustedException extends Exception {
	public TelShMediaPoolExhaustedException(String message) {
		super(message);
	}
}
