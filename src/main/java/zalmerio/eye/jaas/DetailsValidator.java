/*
 * Validator that also exposes the validated user's name, display name and group names.
 */
package zalmerio.eye.jaas;

public interface DetailsValidator extends Validator {
	String getUserName();
	String getDisplayName();
	String[] getAssociatedGroups();
}
