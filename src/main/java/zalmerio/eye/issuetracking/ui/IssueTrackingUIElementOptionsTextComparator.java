/*
 * Orders issue tracking UI element options by the natural compareTo order of their text; any other
 * argument type throws ClassCastException.
 */
package zalmerio.eye.issuetracking.ui;

import java.util.Comparator;

public class IssueTrackingUIElementOptionsTextComparator implements Comparator {

	public int compare(Object o1, Object o2) {
		IssueTrackingUIElementOption option0 = (IssueTrackingUIElementOption)o1;
		IssueTrackingUIElementOption option1 = (IssueTrackingUIElementOption)o2;
		return option0.getText().compareTo(option1.getText());
	}
}
