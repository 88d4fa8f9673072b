/*
 * Shows a confirmation page listing the license values about to be saved. It reads the map stored
 * under LICENSE_SETTINGS_MAP and adds one key=value label per entry below a question label. It
 * offers cancel, which steps back in browser history, and ok, which redirects to the settings
 * action page.
 */
package zalmerio.app.views.settings;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.ui.LinkLabel;
import zalmerio.app.views.ZalmerioDefaultView;
import zalmerio.app.views.widgets.ViewsCreator;

public class SaveLicenseCheckView extends ZalmerioDefaultView{

    protected JPanel createView() {
        ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
        this.setHeaderTitle("Operation verification.");

        // The license view has to have stored this map first; a missing map would make the key
        // iteration below throw.
        Map map = (Map)getGlobalAttribute("LICENSE_SETTINGS_MAP");

        JPanel pnl = new JPanel();
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        pnl.setLayout(gb);

        c.weighty = 0;
        c.insets.right = 10;
        c.insets.bottom = 15;
        c.anchor = GridBagConstraints.NORTHWEST;

        c.gridy = 0;
        c.weightx = 1;
        JLabel lbl = manager.createLabel("Are you sure you want to save the license:");
        gb.setConstraints(lbl,c);
        pnl.add(lbl);

        c.insets.bottom = 2;

        // Entries appear in the map's iteration order; for the HashMap built by the license view,
        // that order need not match the form.
        Iterator iter = map.keySet().iterator();
        while(iter.hasNext()){
            String key = iter.next().toString().trim();
            // The signature is left out of the summary, and every other entry, including the
            // licensor, is listed.
            if(key.equals("Signature"))
                continue;
            String val = map.get(key).toString().trim();
            
            lbl = manager.createLabel(key+"="+val);
            c.gridy++;
            gb.setConstraints(lbl,c);
            pnl.add(lbl);
        }
        
        // An empty panel with vertical weight 1 takes the leftover height, so the labels stay at
        // the top.
        JPanel emptyPnl = new JPanel(new BorderLayout());
        c.gridy++;
        c.weighty = 1;
        gb.setConstraints(emptyPnl,c);
        pnl.add(emptyPnl);
        
        pnl = ViewsCreator.createTitlePanel("General",pnl,10,
                BorderFactory.createEmptyBorder(10,20,10,20));

        return createViewPanelWithLinks(pnl,createLinks());
    }

    protected LinkLabel[] createLinks(){
        String[] names = new String[] {"cancel", "ok"};
        // The ok entry has no target page; its listener below performs the redirect.
        String[] links = new String[] {"javascript:history.go(-1)", null};

        LinkLabel[] result = createLinks(names, links);
        result[1].addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doOK();
            }
        });

        return result;
    }

    protected void doOK() {
        redirect("/logeye/settings/settingsAction.jsp");
    }
}
