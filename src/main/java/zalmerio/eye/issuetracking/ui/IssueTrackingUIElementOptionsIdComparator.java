/*
 * Orders issue tracking UI element options by the natural compareTo order of their ids; both ids
 * must be non-null.
 */
package zalmerio.eye.issuetracking.ui;

import java.util.Comparator;

public class IssueTrackingUIElementOptionsIdComparator implements Comparator {

	public int compare(Object o1, Object o2) {
		IssueTrackingUIElementOption option0 = (IssueTrackingUIElementOption)o1;
		IssueTrackingUIElementOption option1 = (IssueTrackingUIElementOption)o2;
		return option0.getId().compareTo(option1.getId());
	}

}
