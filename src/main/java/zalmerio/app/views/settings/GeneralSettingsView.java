/*
 * Shows and saves the SMTP mail settings. createMailView fills host and port text fields from the
 * mail configuration and lays them out with hint labels in a titled panel. The save link's
 * listener calls doSave, which validates the trimmed text and writes it into the mail
 * configuration. doSave then persists the configuration and redirects to a confirmation message.
 * The fields are kept on the instance because doSave reads them after the view is built, so
 * createMailView has to run before any save.
 */
package zalmerio.app.views.settings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.ui.LinkLabel;
import zalmerio.app.views.ZalmerioDefaultView;
import zalmerio.app.views.widgets.ViewsCreator;
import zalmerio.config.Configuration;
import zalmerio.config.MailConfig;

public class GeneralSettingsView extends ZalmerioDefaultView{
    
    /**
     * Assigned in createMailView and read by doSave; they are null until the view has been built.
     */
    protected JTextField smtpHostFld;
    protected JTextField smtpPortFld;
    
    /**
     * Returns the links of the view.
     *
     * @return the links
     */
    protected LinkLabel[] createLinks(){
        String[] names = new String[] {"cancel", "save"};
        String[] links = new String[] {"/logeye/logEyePortal.jsp", null};
        
        LinkLabel[] result = createLinks(names, links);
        // Index 1 is the save entry; it has no target page, so saving happens through this
        // listener.
        result[1].addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doSave();
            }
        });

        return result;
    }
    
    protected JPanel createView() {
        ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
        setHeaderTitle("General Settings");
        
        JPanel pnl = createMailView(manager);
        return createViewPanelWithLinks(pnl,createLinks());
    }
    
    protected JPanel createMailView(ZalmerioUIManager manager){
        MailConfig mail = Configuration.getInstance().getMailConfigurationManager();
        String host = mail.getSmtpHost();
        // The port is shown as text, so a stored 25 appears as "25" and is parsed back to an int
        // on save.
        String port = String.valueOf(mail.getSmtpPort());
        
        JLabel hostLbl = manager.createLabel("SMTP host");
        smtpHostFld = manager.createTextField(host, 20);
        JLabel hostLbl2 = manager.createLabel("(example: mail.mydomain.com)");
        hostLbl2.setFont(ZalmerioUIManager.smallFont);
        
        JLabel portLbl = manager.createLabel("SMTP port");
        smtpPortFld = manager.createTextField(port, 20);
        JLabel portLbl2 = manager.createLabel("(default: 25)");
        portLbl2.setFont(ZalmerioUIManager.smallFont);
        
        JPanel pnl = new JPanel();
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        pnl.setLayout(gb);
        
        // Each row has three columns, label, field and hint, and only the hint column gets weightx
        // 1, so it takes any extra width.
        c.weightx = 0;
        c.gridy = 0;
        c.weighty = 0;
        c.insets.right = 30;
        c.insets.bottom = 2;
        c.anchor = GridBagConstraints.NORTHWEST;
        gb.setConstraints(hostLbl, c);
        pnl.add(hostLbl);
        
        c.gridx = 1;
        c.insets.right = 5;
        gb.setConstraints(smtpHostFld, c);
        pnl.add(smtpHostFld);
        
        c.gridx = 2;
        c.weightx = 1;
        gb.setConstraints(hostLbl2, c);
        pnl.add(hostLbl2);
        
        c.gridy = 1;
        c.gridx = 0;
        c.insets.right = 30;
        c.weightx = 0;
        // Vertical weight on the second row keeps both rows at the top of the panel.
        c.weighty = 1;
        c.insets.top = 2;
        gb.setConstraints(portLbl, c);
        pnl.add(portLbl);
        
        c.gridx = 1;
        c.insets.right = 5;
        gb.setConstraints(smtpPortFld, c);
        pnl.add(smtpPortFld);
        
        c.gridx = 2;
        c.weightx = 1;
        gb.setConstraints(portLbl2, c);
        pnl.add(portLbl2);
        
        return ViewsCreator.createTitlePanel("Mail - SMTP", pnl, 10,
                BorderFactory.createEmptyBorder(10,20,10,20));
    }
    
    protected void doSave(){
        String host = smtpHostFld.getText().trim();
        String port = smtpPortFld.getText().trim();
        
        // Both checks run before the error test, so an empty host and an empty port give two
        // errors in one pass.
        if(host.length() == 0)
            addError("No host was supplied.");
        if(port.length() == 0)
            addError("No port was supplied.");
        
        if(isError()){
            redirectToError();
            return;
        }
        
        MailConfig mail = Configuration.getInstance().getMailConfigurationManager();
        mail.setSmtpHost(host);
        try{
            // Integer.parseInt rejects text such as "25a" with a NumberFormatException, which the
            // catch turns into a user-facing error.
            mail.setSmtpPort(Integer.parseInt(port));
        }
        catch(Exception e){
            addError("Port must be a valid number.");
            redirectToError();
            return;
        }
        
        // Reached only when both values were accepted, so the configuration is persisted only
        // after both setters have run.
        Configuration.getInstance().saveConfiguration();
        redirectToMessage("Configuration saved successfully.",
                null, "/logeye/logEyePortal.jsp", false);
    }

}
