/*
 * Bugzilla version of an issue tracker: it builds a Bugzilla client from the inherited config
 * field and a new Bugzilla configuration, and checks settings with a single test connection.
 */
package zalmerio.eye.issuetracking.bugzilla;

import zalmerio.eye.issuetracking.IssueTracking;
import zalmerio.eye.issuetracking.IssueTrackingClient;
import zalmerio.eye.issuetracking.IssueTrackingConfiguration;

public class BugzillaIssueTracking extends IssueTracking {
	protected IssueTrackingClient createClient() {
		// The cast needs config to hold a BugzillaIssueTrackingConfiguration; any other type
		// throws ClassCastException.
		return new BugzillaIssueTrackingClient((BugzillaIssueTrackingConfiguration)this.config);
	}
	
	protected IssueTrackingConfiguration createSettings() {
		return new BugzillaIssueTrackingConfiguration();
	}
	
	/**
	 * Validate connection settings
	 */
	public boolean validateSettings() {
		// Each call builds and initialises a new client, and the answer is only whether init left
		// it connected.
		IssueTrackingClient client = createClient();
		client.init();
		return client.isConnected();
	}

	public boolean isLoginNeeded() {
		return true;
	}
}
