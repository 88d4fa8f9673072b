/*
 * Shows a titled confirmation message built from request parameters: HeaderTitle, Message,
 * ForwardURL, LINKS_TYPE and DoRefresh. When DoRefresh is "true", the top view is refreshed during
 * init.
 */
package zalmerio.app.views.common;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.ui.LinkLabel;
import zalmerio.app.views.ZalmerioDefaultView;
import zalmerio.app.views.widgets.ViewsCreator;

public class MessageView extends ZalmerioDefaultView {


    public void init() {
        super.init();
        if (getParameter("DoRefresh", "false").equals("true"))
            controller.getTopView().refresh();
    }

    protected JPanel createView() {
        setHeaderTitle(getParameter("HeaderTitle", "Operation done"));
        String name = "General";
        String msg = getParameter("Message", "");
        JLabel lbl = ZalmerioUIManager.getInstance().createLabel(msg);
        JPanel pnl = new JPanel(new BorderLayout());
        pnl.add(lbl, BorderLayout.NORTH);
        pnl = ViewsCreator.createTitlePanel(name, pnl, 10, null);
        pnl.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 10));
        return createViewPanelWithLinks(pnl, createMessageLinks());
    }

    protected LinkLabel[] createMessageLinks() {
        String forwardURL = getParameter("ForwardURL");
        // With no ForwardURL, the ok link goes to the portal page.
        if (forwardURL == null)
            forwardURL = "/logeye/logEyePortal.jsp";
        String linksTypeStr = getParameter("LINKS_TYPE");
        int linksType = 1;
        // A non-numeric value is ignored and keeps type 1. For example, "2" gives cancel (history
        // back) and ok (ForwardURL). Any number other than 1 or 2 leaves both arrays empty, so no
        // links are shown.
        if (linksTypeStr != null && linksTypeStr.length() > 0) {
            try {
                linksType = Integer.parseInt(linksTypeStr);
            } catch (Exception e) {
            }
        }
        String[] names = new String[]{};
        String[] links = new String[]{};
        switch (linksType) {
            case 1:
                names = new String[]{"ok"};
                links = new String[]{forwardURL};
                break;
            case 2:
                names = new String[]{"cancel", "ok"};
                links = new String[]{"javascript:history.go(-1)", forwardURL};
                break;

        }
        return createLinks(names, links);
    }
}
