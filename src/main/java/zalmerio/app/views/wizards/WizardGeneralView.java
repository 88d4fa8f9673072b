/*
 * Base page for wizard steps: createView wraps the subclass panel from createWizardView and adds
 * cancel, previous and next links. Subclasses override doNext to store their input in a step
 * control and then call doNext(view), which moves to the next step's URL or shows the control's
 * errors.
 */
package zalmerio.app.views.wizards;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import zalmerio.app.ui.LinkLabel;
import zalmerio.app.views.ZalmerioDefaultView;
import zalmerio.eye.admin.wizards.common.WizardViewControl;

public class WizardGeneralView extends ZalmerioDefaultView {

    protected JPanel createView() {
        JPanel pnl = new JPanel(new BorderLayout());
        pnl.add(createWizardView());
        return createViewPanelWithLinks(pnl, createLinks());
    }

    protected JPanel createWizardView() {
        return new JPanel(new BorderLayout());
    }

    protected LinkLabel[] createLinks() {
        String[] names = new String[]{"cancel", "previous", "next"};
        String[] links = new String[]{"/logeye/logEyePortal.jsp", null, null};

        LinkLabel[] result = createLinks(names, links);

        // Indexes follow the names array, so 1 is previous and 2 is next; both have null links and
        // act only through these listeners, while cancel goes straight to the portal page.
        result[1].addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                doPrevious();
            }
        });
        result[2].addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                doNext();
            }
        });

        return result;
    }

    /**
     * Does nothing by default, so the next link has no effect unless a subclass overrides this
     * method.
     */
    protected void doNext() {

    }

    protected void doNext(WizardViewControl view) {

        boolean suc = view.doNext();

        if (!suc) {
            redirectToError(view.getErrorModel());
        } else {
            redirect(view.getNext().getViewURL());
        }

    }

    public void doPrevious() {
        controller.goHistory(-1);
    }
}
