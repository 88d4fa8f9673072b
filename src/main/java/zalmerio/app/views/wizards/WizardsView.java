/*
 * Builds the Templates page listing wizards from the wizard manager in two titled tables, user
 * defined first and system defined second. The user table appears only when there is at least one
 * user wizard; the system table is always added. Each row shows name, description and a panel of
 * action links.
 */
package zalmerio.app.views.wizards;

import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.table.AbstractTableModel;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.views.ZalmerioDefaultView;
import zalmerio.app.views.widgets.ViewsCreator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardManager;

public class WizardsView extends ZalmerioDefaultView
{
	
	protected JPanel createView()
	{
		setHeaderTitle("Templates");
		
		WizardManager wmg = SiteManagment.getInstance().getWizardManager(null);
		
		WizardInfo []wsysarr = new WizardInfo[0];
		WizardInfo [] wusrarr = new WizardInfo[0];
		// If the system lookup throws, both lists stay empty because the user lookup is skipped;
		// if only the user lookup throws, the system wizards are still shown.
		try
		{
			wsysarr = wmg.getAllSystemWizards();
			wusrarr = wmg.getAllUserWizards();
		}catch(Exception e)
		{
			log.error("Failed to load wizards",e);
		}
		
		ArrayList list = new ArrayList();
		
		// Both tables are built even when the user one is left off the page.
		JPanel userPnl = ViewsCreator.createTableRowsPanel(new WizardTableModel(wusrarr,true));
		JPanel sysPnl = ViewsCreator.createTableRowsPanel(new WizardTableModel(wsysarr,false));
		
		
		
		if(wusrarr.length > 0)
			list.add(ViewsCreator.createTitlePanel("User defined wizards",userPnl, 5, null));
		list.add(ViewsCreator.createTitlePanel("System defined wizards",sysPnl, 5, null));
		
		return createViewFromList(list);
	}
	
	
	
	/**
	 * The isDeleted flag, true for the user table, adds a delete link beside the create log link;
	 * column 2 returns a links panel rather than text.
	 */
	class WizardTableModel extends AbstractTableModel
	{
		ActionListener l = createRedirectLinkAction();
		String []names = new String[]{"Name","Description",""};
		WizardInfo []arr;
		
		boolean isDeleted = false;
		ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
		
		
		public WizardTableModel(WizardInfo []arr,boolean isDeleted)
		{
			this.arr = arr;
			this.isDeleted = isDeleted;
		}
		
		public String getColumnName(int column) 
		{
			return names[column];
		}
		
		public int getColumnCount() 
		{
			return names.length;
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getRowCount()
		 */
		public int getRowCount() 
		{
			return arr.length;
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getValueAt(int, int)
		 */
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			WizardInfo wizard = arr[rowIndex];
			String link = null;
			switch(columnIndex)
			{
				case 0 :
						return wizard.getName();
				case 1 : //description
				   		String desc = wizard.getDescription();
				   		return desc;
				   		
				case 2 : String []names = new String[0];
						 String []links = new String[0];
						 if(isDeleted)
				  		 {
				  		 	names = new String[] {"create log","delete"};
							// The delete link passes the wizard's ID as a query parameter; the
							// create log link goes to the wizard's starts path.
							links = new String[]{wizard.getStartsPath(),"/logeye/wizards/removeopcheck.jsp?wizardId="+wizard.getID()};
				  		 }else
				  		 {
				  		 	names = new String[] {"create log"};
							links = new String[]{wizard.getStartsPath()};
				  		 }
						 
						return ViewsCreator.createLinksPanel(createLinks(names,links), 2, 10);
						 
				
			}
			// Column indexes outside 0 to 2 yield null.
			return null;
		}
	};
	
	
}
