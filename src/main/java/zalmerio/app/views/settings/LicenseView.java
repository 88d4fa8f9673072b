/*
 * Shows the current license as editable fields and passes a new license on for confirmation.
 * createView reads each value from ZalmerioLicenseManager into a LicenseInfo wrapper and lays out
 * every wrapper but the first as a label and component row. It adds cancel and save links. On
 * save, doSave checks the required fields and builds a map keyed by each wrapper's key. It then
 * checks the version and update flag with ZalmerioManagment.checkVersions and leaves the map in
 * LICENSE_SETTINGS_MAP before redirecting to the verification page.
 */
package zalmerio.app.views.settings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.ui.LinkLabel;
import zalmerio.app.views.ZalmerioDefaultView;
import zalmerio.app.views.widgets.ViewsCreator;
import zalmerio.eye.managment.ZalmerioManagment;
import zalmerio.eye.security.ZalmerioLicenseManager;

public class LicenseView extends ZalmerioDefaultView{

    /**
     * Filled in createView and walked by doSave, so createView has to run before a save.
     */
    protected LicenseInfo[] fields;
    protected ZalmerioLicenseManager licenseManager;

    @Override
    protected JPanel createView() {
        ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
        this.setHeaderTitle("Settings");
        this.licenseManager = ZalmerioLicenseManager.getInstance();

        int maxLogs = licenseManager.getMaxLogs();
        // A -1 from getMaxLogs shows as an empty field; any other count shows as its digits, for
        // example 50 becomes "50".
        String maxLogsStr = maxLogs == -1 ? "" : String.valueOf(maxLogs);

        String licensor = licenseManager.getLicensor();
        // A null licensor falls back to a fixed name, so the hidden field still puts a non-empty
        // value in the saved map.
        licensor = licensor == null ? "Zalmerio" : licensor;

        // A null error text makes a field optional, and the others report their text when left
        // blank; the signature always starts empty, so each save needs a signature typed or pasted
        // in.
        fields = new LicenseInfo[]{
                new LicenseField(manager,"Licensor","Licensor",licensor,null),
                new LicenseField(manager,"Licensee","Licensee",licenseManager.getLicensee(),"You must supply a licensee first."),
                new LicenseField(manager,"Version", "Version", licenseManager.getVersion(),"You must supply a version first."),
                new LicenseField(manager,"Update", "Update", String.valueOf(licenseManager.isUpdateVersion()),"You must supply if the license is update (true/false)."),
                new LicenseField(manager,"Max Logs","MaxLogs",maxLogsStr,null),
                new LicenseField(manager,"Feature","Feature",licenseManager.getFeatureString(),null),
                new LicenseField(manager,"Permanent","Permanent",String.valueOf(licenseManager.isPermanentLicense()),"You must supply if the license is permanent (true/false)."),
                new LicenseField(manager,"Expiration","Expiration", licenseManager.getLicenseExpiration(),"You must supply a date first."),
                new LicenseArea(manager,"Signature","Signature","","You must supply a license first.")
        };

        JPanel pnl = new JPanel();
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        pnl.setLayout(gb);

        c.weighty = 0;
        c.insets.right = 10;
        c.insets.bottom = 4;
        c.anchor = GridBagConstraints.NORTHWEST;

        // the licensor field is not shown
        for(int i = 1; i < fields.length; i++){
            // Field 0 is skipped, so field i goes to row i-1; with nine fields the rows run from 0
            // to 7.
            c.gridy = i-1;
            c.gridx = 0;
            c.weightx = 0;
            JLabel lbl = manager.createLabel(fields[i].name);
            gb.setConstraints(lbl,c);
            pnl.add(lbl);

            c.gridx = 1;
            c.weightx = 1;
            gb.setConstraints(fields[i].getComp(),c);
            pnl.add(fields[i].getComp());
        }

        JLabel descLbl = manager.createDescriptionLabel("(you can paste a new license and save it)");

        // After the loop gridy is 7, so the description lands in row 8 and spans both columns.
        c.gridy++;
        c.gridx = 0;
        c.gridwidth = 2;
        c.insets.right = 0;
        c.insets.top = 10;
        c.weighty = 1;
        gb.setConstraints(descLbl,c);
        pnl.add(descLbl);
        
        pnl = ViewsCreator.createTitlePanel("License", pnl, 10,
                BorderFactory.createEmptyBorder(10,20,10,20));

        return createViewPanelWithLinks(pnl,createLinks());
    }

    protected LinkLabel[] createLinks(){
        String[] names = new String[] {"cancel", "save"};
        // Cancel steps back in browser history instead of going to a fixed page.
        String[] links = new String[] {"javascript:history.go(-1)", null};

        LinkLabel[] result = createLinks(names, links);
        result[1].addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doSave();
            }
        });

        return result;
    }

    protected void doSave() {
        HashMap map = new HashMap();
        // Checks run in array order and stop at the first blank required field, so one save
        // reports at most one error.
        for(int i=0;i < fields.length;i++)
        {
            if(fields[i].isError()){
                addError(fields[i].error);
                redirectToError();
                return;
            }
            // Keys, not display names, go into the map, for example "Max Logs" is stored under
            // "MaxLogs"; the hidden licensor is included as well.
            map.put(fields[i].key,fields[i].getValue());
        }

        // Only the exact text "true" counts as an update; "True" or "yes" are taken as false
        // because equals is case-sensitive.
        boolean isUpdate = map.get("Update").equals("true");
        String version = (String)map.get("Version");

        // A version and update-flag pair that checkVersions rejects stops the save here, before
        // the confirmation page.
        boolean manage = ZalmerioManagment.checkVersions(version,isUpdate);
        if(!manage){
            addError("Your license is not permitted to update for this zalmerio version.");
            redirectToError();
            return;
        }

        // The map travels through the global attributes under this key, where the confirmation
        // view and the save action read it back.
        setGlobalAttribute("LICENSE_SETTINGS_MAP", map);
        redirect("/logeye/settings/saveOpcheck.jsp");
    }

    /**
     * Pairs a display name, a map key and an optional required-field message with the Swing
     * component holding the value.
     */
    abstract class LicenseInfo{
        String name;
        String key;
        String error;

        public LicenseInfo(String name, String key, String error){
            this.name = name;
            this.key = key;
            this.error = error;
        }

        public boolean isError(){
            // An error only when the field is required and its trimmed value is empty, so input
            // made only of spaces counts as missing.
            return error != null && getValue().length() == 0;
        }

        public abstract String getValue();
        public abstract JComponent getComp();
    }

    /**
     * Single-line wrapper whose text field is itself added to the layout.
     */
    class LicenseField extends LicenseInfo{

        JTextField fld;

        public LicenseField(ZalmerioUIManager manager, String name, String key, String txt, String error){
            super(name,key,error);
            fld = manager.createTextField(txt,20);
        }

        public String getValue(){
            return fld.getText().trim();
        }

        public JComponent getComp(){
            return fld;
        }
    }

    /**
     * Multi-line wrapper used for the signature; the scroll pane, not the text area, goes into the
     * layout so long text can scroll.
     */
    class LicenseArea extends LicenseInfo{

        JTextArea area;
        JScrollPane scroll;

        public LicenseArea(ZalmerioUIManager manager, String name, String key, String txt, String error){
            super(name,key,error);
            // Four rows by forty columns with line wrapping, so a long pasted signature wraps
            // instead of widening the panel.
            area = manager.createTextArea(txt,4,40);
            area.setLineWrap(true);
            scroll = new JScrollPane(area);
        }

        public String getValue(){
            return area.getText().trim();
        }

        public JComponent getComp(){
            return scroll;
        }
    }

}
