/*
 * Adapter for tasks of type "email"; it keeps the default copying unchanged.
 */
package zalmerio.eye.automation.tasks.adapters;

public class MailTaskAdapter extends DefaultTaskAdapter {

	public MailTaskAdapter() {
	}

}
