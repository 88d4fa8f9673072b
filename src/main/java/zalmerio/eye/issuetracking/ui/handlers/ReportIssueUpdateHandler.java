/*
 * Uses the default issue update behaviour unchanged and only adds a public no-argument
 * constructor.
 */
package zalmerio.eye.issuetracking.ui.handlers;

import zalmerio.eye.issuetracking.ui.DefaultIssueUpdateHandler;

public class ReportIssueUpdateHandler extends DefaultIssueUpdateHandler {
	public ReportIssueUpdateHandler() {
	}
}
