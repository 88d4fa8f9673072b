/*
 * Handles the first import step: it asks for the path of an archive through the location panel
 * from `ImportView` and shows a note about which archives are accepted. On next, it runs an
 * `ImportFlow` on that file, stores the resulting log in `CURRENT_LOG` and redirects to the
 * parent-module selection page, which reads that attribute.
 */
package zalmerio.app.views.tools.imports;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JPanel;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.views.common.ImportView;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.pack.ImportFlow;

public class ImportLogView extends ImportView {

    protected JPanel createImportView(ZalmerioUIManager manager) {
        JPanel locPanel = creatLocationPanel(manager);

        JLabel lbl = manager.createDescriptionLabel("Note: It is only possible to import archives that were created with ZalmeRio version 2.2 and above");


        JPanel pnl = new JPanel();
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        pnl.setLayout(gb);

        // The location panel takes row 0; the note takes row 1 with `weighty` 1.0 and extra
        // insets, so both stay at the top-left.
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.anchor = GridBagConstraints.NORTHWEST;

        gb.setConstraints(locPanel, c);
        pnl.add(locPanel);

        c.gridy = 1;
        c.weighty = 1.0;
        c.insets.top = 15;
        c.insets.left = 20;

        gb.setConstraints(lbl, c);
        pnl.add(lbl);

        return pnl;
    }

    protected String getHeaderTitle() {
        return "Import Log";
    }

    protected String getImportDescription() {
        return "Please specify ZalmeRio archive file full location path";
    }

    public void doNext() {
        File arch = getFile();

        // `getFile` gives null when no archive location was entered, and the import is not
        // attempted.
        if (arch == null) {
            addError("No archive file was supplied.");
            redirectToError();
            return;
        }

        LogBrowsingManager lbm = null;

        try {
            ImportFlow iml = new ImportFlow();
            iml.setFile(arch);
            iml.executeImport(false);
            lbm = iml.getLog();
            // `CURRENT_LOG` is set only after the import succeeds; on any exception the error is
            // logged and shown, and the next page is not reached.
            setGlobalAttribute("CURRENT_LOG", lbm);
        } catch (Exception e) {
            log.error(e);
            addError(e.getMessage());
            redirectToError();
            return;
        }

        redirect("/logeye/tools/import/importLogList.jsp");
    }
}
