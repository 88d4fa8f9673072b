/*
 * Shows the wait cursor on the component's root pane container from updateStarted until
 * updateFinished. The container is resolved once, at construction, and update does nothing here.
 */
package zalmerio.app.common;

import javax.swing.JComponent;
import javax.swing.RootPaneContainer;

import zalmerio.app.util.DataUpdater;

public class DefaultDataUpdater implements DataUpdater {

    protected RootPaneContainer root;

    public DefaultDataUpdater(JComponent comp) {
        this.root = ZalmerioUIManager.getInstance().getRootPane(comp);
    }

    public void updateStarted() {
        ZalmerioUIManager.getInstance().startWaitCursor(root);
    }

    public void update() {

    }

    public void updateFinished() {
        ZalmerioUIManager.getInstance().stopWaitCursor(root);
    }

}
