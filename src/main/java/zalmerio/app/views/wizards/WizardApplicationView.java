/*
 * Wizard page that asks for the application's root directory. createWizardView finds the current
 * step's control by the viewControlPosition request parameter, using the builder stored as the
 * WIZARD_BUILDER global attribute, and keeps it in view. It then prefills a directory-only
 * chooser. doNext writes the chosen path back into that control and lets the base class advance,
 * so createWizardView must run first.
 */
package zalmerio.app.views.wizards;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.views.widgets.ViewsCreator;
import zalmerio.app.views.widgets.ZalmerioFileChooser;
import zalmerio.eye.admin.wizards.common.DefaultWizardBuilder;
import zalmerio.eye.admin.wizards.common.controlers.WizardApplicationViewControl;

public class WizardApplicationView extends WizardGeneralView {

    protected ZalmerioFileChooser pathChooser;

    protected WizardApplicationViewControl view;

    protected JPanel createWizardView() {
        ZalmerioUIManager manager = ZalmerioUIManager.getInstance();

        // parseInt throws NumberFormatException when the parameter is missing or not a number.
        int position = Integer.parseInt(getParameter("viewControlPosition"));

        DefaultWizardBuilder builder = (DefaultWizardBuilder) getGlobalAttribute("WIZARD_BUILDER");

        view = (WizardApplicationViewControl) builder.getControler()
            .getWizardViewControlByPosition(position, true);

        // The texts come from the step control's properties and fall back to the defaults given
        // here.
        String title = view.getProperty("title", "Wizard Admin");
        String rootDirDesc = view.getProperty("rootDirDesc", "Please specify the wizard root full location path");

        File rootDir = view.getRootDirectory();

        setHeaderTitle(title);

        /* *******
         *  File chooser
         * ******* */
        pathChooser = new ZalmerioFileChooser();
        pathChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        JLabel pathlbl = manager.createLabel(rootDirDesc);

        // Without a stored root directory the chooser starts empty.
        if (rootDir != null) {
            pathChooser.setFile(rootDir);
        }

        JPanel pnl = new JPanel();
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        pnl.setLayout(gb);

        c.weightx = 1.0;
        c.weighty = 0;
        c.anchor = GridBagConstraints.NORTHWEST;

        gb.setConstraints(pathlbl, c);
        pnl.add(pathlbl);

        c.gridy = 1;
        c.insets.top = 5;
        // Only the chooser row takes extra vertical space, which keeps the label pinned to the
        // top.
        c.weighty = 1;
        gb.setConstraints(pathChooser, c);
        pnl.add(pathChooser);

        return ViewsCreator.createTitlePanel("Location", pnl, 10,
                                             BorderFactory.createEmptyBorder(10, 20, 10, 20));
    }

    public void doNext() {
        // The path is passed exactly as the chooser returns it, with no trimming or blank check.
        String rootDir = pathChooser.getFilePath();

        view.setRootDirectory(rootDir);

        doNext(view);
    }
}
