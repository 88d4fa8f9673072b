/*
 * Builds the page that reports the result of an update check. It reads the available version from
 * the shared Configuration and compares it with the installed version. It then shows a colored
 * status word, both version numbers, and a link that opens the downloads page in a browser. Four
 * rows are stacked in a GridBagLayout that shares one constraints object, and the page's only link
 * is cancel, back to the portal.
 */
package zalmerio.app.views.settings;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.ui.LinkLabel;
import zalmerio.app.views.ZalmerioDefaultView;
import zalmerio.config.Configuration;
import zalmerio.eye.exe.browser.BrowserControl;

public class CheckUpdatesView extends ZalmerioDefaultView{

    
    protected JPanel createView() {
        ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
        setHeaderTitle("Updates check result");
        
        Configuration conf = Configuration.getInstance();
        
        String ver = conf.getAvailableVersion();
        
        boolean checkOk = true;
        boolean newAva = false;
        // A null available version means the check gave no result, so no comparison is made and
        // the page shows "check Failed" with version "unknown".
        if(ver == null){
            checkOk = false;
            ver = "unknown";
        }
        else{
            newAva = conf.isNewerVersion(ver);
        }
        
        JLabel updateLbl = manager.createHeaderLabel("Update ");
        JLabel updateLbl2 = manager.createHeaderLabel("");
        
        // The label's own foreground is only a starting value; every branch below replaces it.
        Color color = updateLbl2.getForeground();
        String str = "";
        
        // Green "available" appears only when the check worked and the version is newer; an equal
        // or older version shows red "unavailable", and a failed check shows red too.
        if(checkOk){
            if(newAva){
                color = ZalmerioUIManager.getColor("#008000");
                str = "available";
            }
            else{
                color = ZalmerioUIManager.getColor("#FF0000");
                str = "unavailable";
            }
        }
        else{
            color = ZalmerioUIManager.getColor("#FF0000");
            str = "check Failed";
        }
        
        updateLbl2.setForeground(color);
        updateLbl2.setText(str);
        
        JPanel updatePnl = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
        updatePnl.add(updateLbl);
        updatePnl.add(updateLbl2);
        
        JLabel insVer = manager.createLabel("Installed version is   " + Configuration.getZalmerioTypeVersion());
        
        JLabel availVer = manager.createLabel("Available version is   " + ver);
        
        JLabel downloadLbl = manager.createLabel("Get updates from ");
        LinkLabel link = manager.createLinkLabel("ZalmeRio downloads page", null);
        link.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                // Each click on the link opens the downloads page through BrowserControl.
                BrowserControl.displayURL("http://www.vendor.example/");
            }
        });
        
        
        JPanel downloadPnl = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
        downloadPnl.add(downloadLbl);
        downloadPnl.add(link);
        
        JPanel pnl = new JPanel();
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        pnl.setLayout(gb);
        
        
        
        
        // The same constraints object is reused for every row, so the anchor, left inset and
        // weightx set here carry into later rows unless a row overwrites them.
        c.weightx = 1;
        c.weighty = 0;
        c.insets.left = 20;
        c.insets.top = 10;
        c.anchor = GridBagConstraints.NORTHWEST;
        gb.setConstraints(updatePnl, c);
        pnl.add(updatePnl);
        
        c.gridy = 1;
        c.insets.top = 15;    
        gb.setConstraints(insVer, c);
        pnl.add(insVer);
        
        c.gridy = 2;
        c.insets.top = 5;
        gb.setConstraints(availVer, c);
        pnl.add(availVer);
        
        c.gridy = 3;
        c.insets.top = 20;
        // Only the last row has vertical weight, so the spare height goes below it and the rows
        // stay packed at the top.
        c.weighty = 1;        
        gb.setConstraints(downloadPnl, c);
        pnl.add(downloadPnl);
        
        
        return createViewPanelWithLinks(pnl,
                createLinks(new String[] {"cancel"},
                        new String[] {"/logeye/logEyePortal.jsp" }));
    }

}
