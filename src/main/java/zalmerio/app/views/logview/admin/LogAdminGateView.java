/*
 * Entry page for log creation: it lists one link per creation method, each followed by a short
 * description, under a "Select creation type" title. It adds a licence note when no more logs may
 * be saved, and it offers a cancel link back to the portal. The three arrays at the top are
 * parallel, so entry i of each describes the same choice.
 */
package zalmerio.app.views.logview.admin;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.ui.LinkLabel;
import zalmerio.app.views.ZalmerioDefaultView;
import zalmerio.app.views.widgets.ViewsCreator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.WinEventAdminHelper;

public class LogAdminGateView extends ZalmerioDefaultView{
	protected JPanel createView(){
		setHeaderTitle("Log Admin");
		ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
							// CREATE LINKS
		String []  names = {
			"Manual configuration",
			"Manual xml log configuration",
			"Merge logs",
			"Windows Event log",
			"Create from Template",
			"Craete from Wizard"
			};
			
			String[] descriptions = {
				"(Create a log and set its data manually)",
				"(Create an xml log and set its data manually)",
				"(Create a log which is a combination of other logs)",
				"(Create an event log of windows)",
				"(Create a log from preconfigured template)",
				"(Create a log from preconfigured wizard)"
				};
			
			String []  linksActions = {
				"/logeye/loggers/admin/logadmin.jsp?OP=ADD",
				"/logeye/loggers/admin/xml/xmlLogAdmin.jsp?OP=ADD",
				"/logeye/loggers/admin/merge/logmergeadmin.jsp?OP=ADD",
				"/logeye/loggers/admin/winevent/winEventAdmin.jsp?OP=ADD",
				"/logeye/templates/viewtemplatesaction.jsp",
				"/logeye/wizards/wizardsview.jsp"
				};
					
		// Links are built for all six entries even when one is skipped later, so the arrays stay
		// aligned by index.
		LinkLabel[] links = createLinks (names,linksActions);
						
																JPanel pnl = new JPanel();
																			GridBagLayout gb = new GridBagLayout();
																			GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);
		JPanel linkPanel;
				c.anchor =  GridBagConstraints.NORTHWEST;
				c.fill = GridBagConstraints.BOTH;
				c.weighty = 0;
		
		// Each choice that is shown uses its array index as its grid row; index 3 is the Windows
		// event log entry.
		for (int i =0; i< links.length; i++)
		{
			// the windows event log link is shown only where it can be used
			if (i == 3 && !WinEventAdminHelper.isWindowsEventCanBeUsed())
				continue;
				
			links[i].setHorizontalAlignment(SwingConstants.LEFT);
			JLabel lbl = manager.createLabel(" " + descriptions[i]);
			lbl.setFont(ZalmerioUIManager.smallFont);
			// The link and its description share a left-aligned row with no gaps, so the
			// description reads as a suffix of the link.
			linkPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
				linkPanel.add(links[i]);
				linkPanel.add(lbl);
			
				c.gridy = i;
				c.insets.left = 0;
				c.weightx = 1;
			gb.setConstraints(linkPanel,c);
			pnl.add(linkPanel);
			
		}
								
			// The note rows continue after the last link row, which is gridy 5 because the last
			// entry is never skipped, and a larger top inset separates them from the links.
			if (!SiteManagment.getAdminInstance().isMoreLogsAllowed())
			{
					JLabel desc1 = manager.createNoteLabel("Note that you have reached" +
						"the number of logs permitted in your license. You will be" +
						"able to view logs but not to save them.");
					JLabel desc2 = manager.createNoteLabel("In order to increase" +
						"the number of logs in your license please visit us at  ");
					LinkLabel link = manager.createLinkLabel("http://www.product-site.example","http://www.product-site.example",createRedirectLinkAction(true));
					JPanel desc2Pnl = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
					desc2Pnl.add(desc2);
					desc2Pnl.add(link);
					
					desc1.setFont(ZalmerioUIManager.mediumBoldFont);
					desc2.setFont(ZalmerioUIManager.mediumBoldFont);
				
					c.gridy++;
					c.insets.top = 20;
				gb.setConstraints(desc1,c);
				pnl.add(desc1);
				
				c.gridy++;
				c.insets.top = 2;
				gb.setConstraints(desc2Pnl,c);
				pnl.add(desc2Pnl);
			}
			
			// An empty filler row with vertical weight 1 takes all spare height, keeping the links
			// pinned to the top.
			JPanel emptyPnl = new JPanel(new BorderLayout());
								c.weighty = 1;
					c.gridy++;
			gb.setConstraints(emptyPnl,c);
			pnl.add(emptyPnl);
			
												pnl = ViewsCreator.createTitlePanel("Select creation type",pnl,10,
											BorderFactory.createEmptyBorder(10,20,10,10));
							// CREATS BUTTONS
			names = new String []{
			"cancel"
			}	;
			
			linksActions =new String [] {
			"/logeye/logEyePortal.jsp"
			};
	
				// The bottom link bar holds only cancel, reusing the two arrays to point back to
				// the portal.
				return createViewPanelWithLinks(pnl,createLinks(names,linksActions));
	}
	
}
