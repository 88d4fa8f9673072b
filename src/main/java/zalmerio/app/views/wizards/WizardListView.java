/*
 * Builds a wizard step that asks for a parent module and shows the wizard's node tree as indented
 * checkboxes. createWizardView takes the list view control from the builder stored under
 * WIZARD_BUILDER and fills the fields view, parentBox and rootInfo, so doNext needs the view to
 * have been built first. On next, the chosen module becomes the root node's value and each
 * checkbox state is copied into its node.
 */
package zalmerio.app.views.wizards;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.util.ModuleListModel;
import zalmerio.app.views.widgets.ViewsCreator;
import zalmerio.eye.Module;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.DefaultWizardBuilder;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.admin.wizards.common.controlers.WizardListViewControl;
import zalmerio.eye.security.ApplicationSecurityManager;
import zalmerio.eye.security.UserSecurity;

public class WizardListView extends WizardGeneralView
{
	protected WizardListViewControl view;
	protected JComboBox parentBox;
	
	protected ListNodeInfo rootInfo;
	protected JPanel createWizardView()
	{
		ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
		UserSecurity user = ApplicationSecurityManager.getInstance().getUserSecurity();
		
		// Integer.parseInt throws NumberFormatException if this parameter is missing or not
		// numeric.
		int position = Integer.parseInt(getParameter("viewControlPosition"));
		
		DefaultWizardBuilder builder = (DefaultWizardBuilder)getGlobalAttribute("WIZARD_BUILDER");
		
		view = (WizardListViewControl)builder.getControler().getWizardViewControlByPosition(position,true);
		
		view.getProperty("title","Wizard Admin");
		view.getProperty("listTitle","Wizard list");
		view.getProperty("listDesc","Select items to add and press next:"); 
		
		
		// Order matters: createListPanel reads the view field assigned above, and
		// createGeneralPanel assigns parentBox, which doNext uses.
		JPanel generalPnl = createGeneralPanel(manager,user);
		JPanel listPnl = createListPanel(manager);
		
		JPanel pnl = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);
		c.weightx = 1;
		c.weighty = 0;
		c.insets.left=20;
		c.insets.top=10;
		c.anchor = GridBagConstraints.NORTHWEST;
		gb.setConstraints(generalPnl, c);
		pnl.add(generalPnl);
		
		c.gridy=1;
		c.weighty=1;
		gb.setConstraints(listPnl, c);
		pnl.add(listPnl);
		
		
		
		return pnl;
	}
	
	protected JPanel createGeneralPanel(ZalmerioUIManager manager,UserSecurity user)
	{
		// Starts empty so a failed module load still yields an empty combo box, which makes doNext
		// report that no parent was selected.
		Module[] mdarr = new Module[0];
		try
		{
			 mdarr = SiteManagment.getInstance().getAllModules(user,true);
		}catch(Exception e)
		{
			log.error("Failed to load parents modules",e);
		}
		
		Module pmod = (Module)getGlobalAttribute("CURRENT_MODULE");
		// Stays -1 when there is no current module or no module has the same id, leaving the combo
		// box on its default selection.
		int selectedIndex=-1;
		if(pmod!=null)
		{
			for(int i=0;i<mdarr.length;i++)
				if(mdarr[i].getId().equals(pmod.getId()))
				{
					selectedIndex=i;
					break;
				}
		}
		
		JLabel parentLbl = manager.createLabel("Parent module");
		
		parentBox=manager.createComboBox((new ModuleListModel(mdarr)));		
		
		JPanel pnl = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);
		
		c.gridx = 0;
		c.weightx = 0;
		c.weighty = 1;
		c.insets.bottom=2;
		c.anchor = GridBagConstraints.NORTHWEST;
		gb.setConstraints(parentLbl, c);
		pnl.add(parentLbl);
		
		c.gridx=1;
		c.weightx=1;
		c.insets.left = 40;
		gb.setConstraints(parentBox,c);
		pnl.add(parentBox);
		
		if(selectedIndex >= 0)
			parentBox.setSelectedIndex(selectedIndex);
		
		return ViewsCreator.createTitlePanel("General",pnl,10,null);
	}
	
	protected JPanel createListPanel(ZalmerioUIManager manager)
	{
		
		String listTitle = view.getProperty("listTitle","Wizard list");
		String listDesc = view.getProperty("listDesc","Select items to add and press next:"); 
		
		WizardNode rootNode = view.getRootNode();
		
		if(rootNode!=null)
			rootInfo = new ListNodeInfo(manager,rootNode);
		
		JLabel lbl = manager.createLabel(listDesc);
		
		JPanel pnl = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);
		c.gridx=0;
		c.gridy=0;
		c.weightx=1;
		c.weighty=0;
		c.insets.bottom=10;
		c.anchor = GridBagConstraints.NORTHWEST;
		gb.setConstraints(lbl, c);
		pnl.add(lbl);
		// addNodeToPanel places only the descendants of the root, so the root checkbox is never
		// shown and keeps the selected state its constructor gives it.
		if(rootInfo != null)
		{
			c.insets.bottom=5;
			addNodeToPanel(rootInfo,pnl,gb,c);
		}
		// c.gridy was advanced once per checkbox inside addNodeToPanel, so this filler panel lands
		// on the row after the last one.
		c.gridy++;
		c.insets.left=0;
		c.weighty=0;
		JPanel emptyPanel = new JPanel(new BorderLayout());
		gb.setConstraints(emptyPanel,c);
		pnl.add(emptyPanel);
		
		return ViewsCreator.createTitlePanel(listTitle,pnl,10,null);
	}

	/**
	 * Adds rows depth first, each child followed by its subtree; the shared constraints object
	 * keeps gridy rising across the recursion. Children are indented 20 pixels per level of their
	 * parent, so the children of a level-2 parent sit 40 pixels in.
	 */
	protected void addNodeToPanel(ListNodeInfo info,JPanel pnl,GridBagLayout gb,GridBagConstraints c)
	{
		 for(int i=0;i<info.childs.length;i++)
		 {
		 	c.gridy++;
			c.insets.left = (20*info.node.getLevel());
			gb.setConstraints(info.childs[i].chk, c);
			pnl.add(info.childs[i].chk);
			addNodeToPanel(info.childs[i],pnl,gb,c);
		 }
	}
	public void doNext()
	{
		Module parent = null;
		
		int index = parentBox.getSelectedIndex();
		if(index >= 0)
			 parent =  ((ModuleListModel)parentBox.getModel()).getModuleAt(index);
		 
		// Without a parent the wizard nodes are left untouched and the user is sent to the error
		// page.
		if(parent == null)
		{
			addError("No parent module was selected. If no module is available please check your permissions");
			sendRedirectToError();
			return;
		}
		
		if(rootInfo != null)
		{
			rootInfo.node.setValue(parent);
			rootInfo.update();
		}
		doNext(view);
		
	}
	
	/**
	 * Pairs one WizardNode with its checkbox; the constructor builds child wrappers recursively in
	 * the node's own child order, and every checkbox starts selected. Checking a box re-selects
	 * its whole subtree, while unchecking leaves the children as they are.
	 */
	class ListNodeInfo implements ActionListener
	{
		WizardNode node;
		JCheckBox chk;
		ListNodeInfo childs[];
		
		public ListNodeInfo(ZalmerioUIManager manager,WizardNode node)
		{
			this.node = node;
			
			String str = node.getName(); 
			String desc = node.getDescription();
			 		
			// A name of Pages with description all becomes the label Pages (all); a null or empty
			// description leaves just the name.
			if(desc!=null && desc.length() > 0)
				str+=" ("+desc+")";
			
			chk =manager.createCheckBox(str);
			chk.setSelected(true);
			chk.addActionListener(this);
			
			childs = new ListNodeInfo[node.getChildsCount()];
			for(int i=0;i<childs.length;i++)
				childs[i] = new ListNodeInfo(manager,node.getChildAt(i));
		}
		
		public void selectChilds()
		{
			for(int i=0;i<childs.length;i++)
			{
				childs[i].chk.setSelected(true);
				childs[i].selectChilds();
			}
		}
		public void actionPerformed(ActionEvent e)
		{
			if(chk.isSelected())
				selectChilds();
		}
		
		public void update()
		{
			node.setSelected(chk.isSelected());
			for(int i=0;i<childs.length;i++)
				childs[i].update();
		}
		
	}
}
