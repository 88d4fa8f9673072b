/*
 * Wizard page that asks for a root directory and a configuration file. As in the application step,
 * createWizardView resolves the step control from the viewControlPosition parameter and the
 * WIZARD_BUILDER global, prefills both choosers from it and stores it in view. doNext copies both
 * paths back into the control and lets the base class validate and advance, so it relies on
 * createWizardView having run first.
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
import zalmerio.eye.admin.wizards.common.controlers.WizardConfigurationViewControl;

public class WizardConfigFileView extends WizardGeneralView {

    protected ZalmerioFileChooser pathChooser;

    protected ZalmerioFileChooser fileChooser;

    protected WizardConfigurationViewControl view;

    protected JPanel createWizardView() {
        ZalmerioUIManager manager = ZalmerioUIManager.getInstance();

        // parseInt throws NumberFormatException when the parameter is missing or not a number.
        int position = Integer.parseInt(getParameter("viewControlPosition"));

        DefaultWizardBuilder builder = (DefaultWizardBuilder) getGlobalAttribute("WIZARD_BUILDER");

        view = (WizardConfigurationViewControl) builder.getControler()
            .getWizardViewControlByPosition(position, true);

        String title = view.getProperty("title", "Wizard Admin");
        String fileDesc = view.getProperty("fileDesc", "Please specify the configuration file full location path");
        String rootDirDesc = view.getProperty("rootDirDesc", "Please specify the wizard root full location path");

        File configFile = view.getConfigurationFile();
        File rootDir = view.getRootDirectory();

        setHeaderTitle(title);

        /* *******
         *  File chooser
         * ******* */
        pathChooser = new ZalmerioFileChooser();
        // The root chooser accepts directories only; the configuration chooser below keeps its
        // default selection mode.
        pathChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        JLabel pathlbl = manager.createLabel(rootDirDesc);

        if (rootDir != null) {
            pathChooser.setFile(rootDir);
        }

        /* *******
         *  File chooser
         * ******* */
        fileChooser = new ZalmerioFileChooser();
        JLabel chooserlbl = manager.createLabel(fileDesc);

        if (configFile != null) {
            fileChooser.setFile(configFile);
        }

        JPanel pnl = new JPanel();
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        // Four rows: root label, root chooser, file label and file chooser. The 20-pixel top inset
        // separates the two groups, and only the last row gets weighty 1, so the stack stays at
        // the top.
        pnl.setLayout(gb);

        c.weightx = 1.0;
        c.weighty = 0;
        c.anchor = GridBagConstraints.NORTHWEST;

        gb.setConstraints(pathlbl, c);
        pnl.add(pathlbl);

        c.gridy = 1;
        c.insets.top = 5;
        gb.setConstraints(pathChooser, c);
        pnl.add(pathChooser);

        c.gridy = 2;
        c.insets.top = 20;
        gb.setConstraints(chooserlbl, c);
        pnl.add(chooserlbl);

        c.gridy = 3;
        c.weighty = 1;
        c.insets.top = 5;
        gb.setConstraints(fileChooser, c);
        pnl.add(fileChooser);

        return ViewsCreator.createTitlePanel("Location", pnl, 10,
                                             BorderFactory.createEmptyBorder(10, 20, 10, 20));
    }

    public void doNext() {
        String propFile = fileChooser.getFilePath();

        String rootDir = pathChooser.getFilePath();
        // A null or blank root path clears the root directory with a null File; otherwise the
        // trimmed path is stored, so "  /data/app " becomes "/data/app".
        if (rootDir != null && rootDir.trim().length() > 0) {
            view.setRootDirectory(rootDir.trim());
        } else {
            view.setRootDirectory((File)null);
        }

        // The configuration path is passed untrimmed, even when it is null or blank.
        view.setConfigurationFile(propFile);

        doNext(view);
    }

}
