/*
 * Builds a menu group listing one entry per configured issue tracker, each cloned from the group's
 * own XML element. When trackers exist, or the site runs a testing build, it adds a separator and
 * then either one item per tracker or a single fallback item with an empty tracker id. The
 * overload that takes a user builds the items only for users with the openIssue permission and,
 * when no tracker is configured, who also hold issueTrackingSettings.
 */
package zalmerio.eye.issuetracking.ui;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.issuetracking.IssueTracking;
import zalmerio.eye.issuetracking.IssueTrackingManager;
import zalmerio.eye.menu.MenuGroup;
import zalmerio.eye.menu.MenuItem;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Menu group with an item for each configured issue tracker
 */

public class IssueTrackingMenuItem extends MenuGroup {
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		IssueTrackingManager mgr = IssueTrackingManager.getInstance();
		IssueTracking[] tracking = mgr.getIssueTrackingList();

		if ((tracking != null && tracking.length != 0)
				|| SiteManagment.getInstance().isUsingBuildType("testing")) {
			//add separator
			MenuItem item = new MenuItem();
			// The separator is configured from a blank element rather than the group element, and
			// its name is then forced to a dash.
			Element e = elem.getOwnerDocument().createElement("MenuItem");
			item.setConfiguration(e);
			item.name = "-";
			addItem(item);
			if (tracking != null) {
				for (int i = 0; i < tracking.length; i++) {
					IssueTracking issueTracking = tracking[i];
					item = new MenuItem();
					// Each tracker item starts from the group element itself, and its id, name and
					// link are then specialised per tracker.
					item.setConfiguration(elem);
					String id = issueTracking.getId();
					item.id += ("_" + id);

					String trackerName = issueTracking.getName();
					// Names over 12 chars are cut to 10 plus an ellipsis, so ProductionBugs (14)
					// becomes Production..., while 11 or 12 chars stay whole.
					if (trackerName.length() > 12) {
						trackerName = trackerName.substring(0, 10) + "...";
					}
					item.name += (" in " + trackerName);

					String templateId = issueTracking.getTemplateId();
					// Template id jira is matched case-insensitively, and only then is the label
					// wording swapped.
					if (templateId != null && templateId.toLowerCase().equals("jira")) {
						item.name = ZalmerioUtil.replaceAll(item.name, "Open a bug", "Publish an issue");
					}

					// The [ISSUE_TRACKING_ID] token in the link becomes the tracker id; for
					// example, x[ISSUE_TRACKING_ID] with id 7 becomes x7.
					item.link = item.link.replaceAll("\\[ISSUE_TRACKING_ID\\]", id);
					addItem(item);
				}
			}
			// Reached only in a testing build with no trackers: the single item gets an empty
			// tracker id and a trailing ellipsis on its name.
			if (tracking == null || tracking.length == 0) {
				item = new MenuItem();
				item.setConfiguration(elem);
				item.link = item.link.replaceAll("\\[ISSUE_TRACKING_ID\\]", "");
				item.name += "...";
				addItem(item);
			}
		}
	}

	public void setConfiguration(Element elem, UserSecurity user,
			UserEnvironment env) {
		// Without openIssue, or with no trackers and no issueTrackingSettings, nothing is
		// configured, not even the group's own settings.
		if (WebSecurityManager.getInstance().isHavePermission(user,
				"openIssue")) {
			IssueTrackingManager mgr = IssueTrackingManager.getInstance();
			IssueTracking[] tracking = mgr.getIssueTrackingList();
			if (tracking != null && tracking.length != 0) {
				setConfiguration(elem);
				return;
			} else {
				if (WebSecurityManager.getInstance().isHavePermission(user,
				"issueTrackingSettings")) {
					setConfiguration(elem);
					return;
				}
			}
		}
	}

	public void updateConfiguration(Document doc, Element elem) {
		super.updateConfiguration(doc, elem);
		// The class name is taken at runtime, so a subclass records its own name under classKey.
		elem.setAttribute("classKey", this.getClass().getName());
	}
}
