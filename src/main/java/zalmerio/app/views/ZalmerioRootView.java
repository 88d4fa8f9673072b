/*
 * Builds the main application screen: a split pane with a menu tree on the left and the current
 * main view on the right. The tree model and the menu bar both come from the current user's
 * security, through SiteManagment and SlideMenu. Tree selections, menu bar items and link
 * listeners all end in setMainView, which looks up the view for a link and hands it to
 * setMainPanel. setMainPanel records and disposes the outgoing view, then swaps in the new one.
 * init must run first, because the other methods use the tree, splitPane and treeView it creates.
 */
package zalmerio.app.views;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import omega.ui.models.tree.ODefaultMutableTreeNode;

import zalmerio.app.common.DefaultDataUpdater;
import zalmerio.app.common.ZalmerioTopView;
import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.common.ZalmerioView;
import zalmerio.app.ui.AbstractLinkListener;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.menu.MenuGroup;
import zalmerio.eye.menu.MenuItem;
import zalmerio.eye.menu.SlideMenu;
import zalmerio.eye.security.ApplicationSecurityManager;

public class ZalmerioRootView extends ZalmerioTopView implements TreeSelectionListener , ActionListener{

	protected JTree tree;

	protected JSplitPane splitPane;

	protected JPanel mainPanel;

	/**
	 * The view now shown on the right; setMainPanel replaces it and disposes the previous one.
	 */
	protected ZalmerioView mainView;

	/**
	 * Kept as a field so showMenuFrame can put the same tree panel back after removing it.
	 */
	JScrollPane treeView;

	public ZalmerioRootView() {
		super();
	}

	public void init() {
		setLayout(new BorderLayout());
		mainPanel = new JPanel();

		treeView = new JScrollPane(createTreePanel());

		// CustomSplitPane is used so every divider move also sets treeView's preferred width.
		splitPane = new CustomSplitPane(JSplitPane.HORIZONTAL_SPLIT);

		
		splitPane.setLeftComponent(treeView);
		splitPane.setRightComponent(mainPanel);
		// The 100 px minimums limit how far the divider can be dragged toward either side.
		Dimension minimumSize = new Dimension(100, 50);
		mainPanel.setMinimumSize(minimumSize);
		treeView.setMinimumSize(minimumSize);

		// Because of the CustomSplitPane override, this also gives treeView a preferred width of
		// 150; a resize weight of 0.0 sends all extra width to the right side.
		splitPane.setDividerLocation(150);
		splitPane.setDividerSize(3);
		splitPane.setResizeWeight(0.0);

		add(splitPane);
		// Unlike setMainView, this looks the view up and installs it directly, with no update
		// worker.
		initMainView("/logeye/logEyePortal.jsp");
	}

	protected JPanel createTreePanel() {
		ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
		JLabel icon = manager.createLabelIcon(manager.createImageIconByKey("tree.top.logo.image", 100, 50));
		tree = new JTree(SiteManagment.getInstance().getMenuTreeModel(ApplicationSecurityManager.getInstance().getUserSecurity()));

		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setCellRenderer(new MyRenderer());
		tree.addTreeSelectionListener(this);
		// Collapsing a branch clears the selection, so selecting the same node again counts as a
		// change and reloads its view.
		tree.addTreeWillExpandListener(new TreeWillExpandListener() {

			public void treeWillExpand(TreeExpansionEvent e) {
			}

			public void treeWillCollapse(TreeExpansionEvent e) {
				tree.clearSelection();
			}

		});

		JPanel pnl = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);
		// The icon row has weighty 0 and the tree row has weighty 1, so the tree takes the spare
		// height and both stay pinned to the top-left.
		c.weighty = 0.0;
		c.weightx = 1.0;

		c.insets.left = 5;
		c.anchor = GridBagConstraints.NORTHWEST;
		gb.setConstraints(icon, c);
		pnl.add(icon);
		c.gridy = 1;
		c.weighty = 1.0;
		gb.setConstraints(tree, c);
		pnl.add(tree);

		return pnl;

	}
	
	public void refresh() {
		// Expanded paths under row 0 are saved before the model is replaced and expanded again
		// afterwards; if the tree has no rows, nothing is restored.
		TreePath rootPath = tree.getPathForRow(0);
		Enumeration e = null;
		if(rootPath != null)
			e = tree.getExpandedDescendants(rootPath);
		tree.setModel(SiteManagment.getInstance().getMenuTreeModel(ApplicationSecurityManager.getInstance().getUserSecurity()));
		if(e != null) {
			while(e.hasMoreElements()) {
				TreePath path = (TreePath)e.nextElement();
				tree.expandPath(path);
			}
		}
	}

	/**
	 * If the controller returns no view for the link, the right panel stays as it is.
	 */
	protected void initMainView(String link) {
		ZalmerioView currView = controller.getZalmerioView(link);
		if (currView != null) {
			Dimension minimumSize = new Dimension(100, 50);
			currView.setMinimumSize(minimumSize);
			setMainPanel(currView);
		}
	}

	/**
	 * The view lookup runs in update() and the panel swap in updateFinished(), before the
	 * superclass finishing step; a null view leaves the panel unchanged.
	 */
	public void setMainView(final String link) {
		createUpdateWorker(new DefaultDataUpdater(this){
			ZalmerioView currView;
			public void update(){ 
				currView = controller.getZalmerioView(link);
			}
			public void updateFinished(){
				if (currView != null) {
					Dimension minimumSize = new Dimension(100, 50);
					currView.setMinimumSize(minimumSize);
					setMainPanel(currView);
				}
				super.updateFinished();
			}
		});
	}

	public ActionListener createMainLinkListener(){
		return new AbstractLinkListener() {
			public void goLink(String link){
				setMainView(link);
			}
		};
	}

	/**
	 * tree selection listener
	 * @param e Treeselection event
	 */

	public void valueChanged(TreeSelectionEvent e) {
		// This is null when the selection was cleared, for example by a collapse or by
		// redirectView, so no view loads then.
		ODefaultMutableTreeNode node = (ODefaultMutableTreeNode) tree.getLastSelectedPathComponent();
		if (node == null)
			return;
		tree.expandPath(tree.getSelectionPath());
		setMainView(node.getLink());
	}

	/**
	 * menu selection listener
	 * @param e menu selection event
	 */
	public void actionPerformed(ActionEvent e) {
		// A menu bar item shows the tree again if it was hidden, then loads the item's action
		// command as a link.
		if (!isMenuFrameVisible()) {
			showMenuFrame(true);
		}
		setMainView(e.getActionCommand());
	}

	public void redirectView(String target, ZalmerioView newView) {
		// Only the "main" target is handled; the selection is cleared because the new view does
		// not match a tree node.
		if (target != null && target.equals("main")) {
			setMainPanel(newView);
			 tree.clearSelection();
		}
	}

	public ZalmerioView getMainView() {
		return mainView;
	}

	/**
	 * Needs splitPane from init; the new view is wrapped in a fresh panel, marked with target
	 * "main" and added to history.
	 */
	public void setMainPanel(ZalmerioView view) {
		if (mainView != null) {
			this.updateLastHistoryInfo(mainView);
			mainView.dispose();
		}
		mainView = view;
		JPanel mPnl = new JPanel(new BorderLayout());
		Dimension minimumSize = new Dimension(splitPane.getWidth() - splitPane.getDividerLocation() - splitPane.getWidth() - splitPane.getInsets().right, 50);
		mPnl.setPreferredSize(minimumSize);
		mPnl.add(mainView,BorderLayout.CENTER);
		splitPane.remove(splitPane.getRightComponent());
		splitPane.setRightComponent(mPnl);
		view.setTargetView("main");
		this.addHistory(view);
		mPnl.validate();
	}

	public boolean isMenuFrameVisible() {
		// showMenuFrame(false) removes treeView, which leaves the left component null.
		return splitPane.getLeftComponent() != null;
	}

	public void showMenuFrame(boolean show) {
		if (show) {
			splitPane.setLeftComponent(treeView);
			// Setting 150 again also resets treeView's preferred width through the override.
			splitPane.setDividerLocation(150);
		} else {
			splitPane.remove(treeView);
		}
	}

	public JMenuBar createMenuBar() {
		JMenuBar menuBar = new JMenuBar();
		SlideMenu zalmerioMenu = SlideMenu.getInstance();
		List list = zalmerioMenu.getMenuGroupList(ApplicationSecurityManager.getInstance().getUserSecurity());
		for (int i = 0; i < list.size(); i++) {
			MenuGroup group = (MenuGroup) list.get(i);
			// Each group becomes a JMenu whose action command is the group link, but only the
			// items get this class as a listener.
			JMenu menu = new JMenu(group.name);
			menu.setActionCommand(group.link);
			for (int j = 0; j < group.items.size(); j++) {
				MenuItem item = (MenuItem) group.items.get(j);
				JMenuItem menuItem = new JMenuItem(item.name);
				menuItem.setActionCommand(item.link);
				menuItem.addActionListener(this);
				menu.add(menuItem);
			}
			menuBar.add(menu);
		}
		return menuBar;
	}

	/**
	 * Picks the node's open image when expanded and its close image otherwise; if no icon is
	 * created, the default icon set by the superclass stays. It casts every value to
	 * ODefaultMutableTreeNode.
	 */
	class MyRenderer extends DefaultTreeCellRenderer {
		public MyRenderer() {
			setFont(ZalmerioUIManager.defaultFont.deriveFont(12.0f));
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			ODefaultMutableTreeNode node = (ODefaultMutableTreeNode)value;
			ImageIcon icon = null;
			if(expanded) {
				icon = ZalmerioUIManager.getInstance().createImageIconFromFile(node.getOpenImage());
			} else {
				icon = ZalmerioUIManager.getInstance().createImageIconFromFile(node.getCloseImage());
			}
			if(icon != null)
				setIcon(icon);
			return this;
		}
	}

	class CustomSplitPane extends JSplitPane {

		public CustomSplitPane(){
			super();
		}

		public CustomSplitPane(int newOrientation){
			super(newOrientation);
		}

		/**
		 * Keeps treeView's preferred width equal to the divider location; for example, 150 gives
		 * 150x50.
		 */
		public void setDividerLocation(int location){
			treeView.setPreferredSize(new Dimension(location, 50));
			super.setDividerLocation(location);
		}
	}
}
