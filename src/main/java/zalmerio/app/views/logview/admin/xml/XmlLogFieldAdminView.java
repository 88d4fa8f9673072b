/*
 * Final step of the XML log editor: reports success and links to the view of the edited log.
 */
package zalmerio.app.views.logview.admin.xml;

import zalmerio.app.views.logview.admin.LogFieldAdminView;

public class XmlLogFieldAdminView extends LogFieldAdminView {

	protected void doNextRedirect() {
		redirectToMessage("XML Log operation ended successfully", null,
				"/logeye/loggers/logview.jsp?logid=" + lbm.getId(), true);
	}
}
