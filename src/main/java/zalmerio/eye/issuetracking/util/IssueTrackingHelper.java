package zalmerio.eye.issuetracking.util;

import java.util.Comparator;

import zalmerio.eye.issuetracking.ui.IssueTrackingUIElementOptionsTextComparator;

/**
 * Shared helpers of the issue tracking clients.
 */
public class IssueTrackingHelper {

	// Orders issue tracking UI element options by their text.
	public static final Comparator optionsTextComparator = new IssueTrackingUIElementOptionsTextComparator();

}
