/*
 * Builds the portal home screen as a Swing view. It shows a logo, a modules tree, quick-start
 * links, two path-entry boxes and a license note on a grid, between a header bar and a footer.
 * Each box is built by its own method and wrapped by createPortalPanel, which adds the shared
 * background, border and a title. Link labels carry server page paths, and clicks go to listeners
 * from createRedirectLinkAction or to redirect. The member rows of the modules tree use
 * CustomLayout, which reads magicDirPnl, so createView must set that field before the panel is
 * laid out.
 */
package zalmerio.app.views.common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.ui.LinkLabel;
import zalmerio.app.views.ZalmerioDefaultView;
import zalmerio.app.views.widgets.ZalmerioFileChooser;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.security.ApplicationSecurityManager;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.security.ZalmerioLicenseManager;

public class PortalView extends ZalmerioDefaultView {
	/**
	 * Background shared by every portal box and by the inner panels placed in them, so each box
	 * reads as one block.
	 */
	protected static final Color PORTAL_INFO_BG_COLOR = ZalmerioUIManager
			.getColor("#FEEFC2");

	/**
	 * A line border around empty padding of 5 top, 5 left, 10 bottom and 5 right, so box content
	 * is kept off the frame.
	 */
	protected static final Border PORTAL_INFO_BORDER = BorderFactory
			.createCompoundBorder(BorderFactory.createLineBorder(ZalmerioUIManager
					.getColor("#875546")), BorderFactory.createEmptyBorder(5,
					5, 10, 5));

	/**
	 * Stays null until createView runs. CustomLayout reads its minimum width as the narrowest
	 * width it will wrap member rows to.
	 */
	JPanel magicDirPnl;

	@Override
	protected JPanel createFooter() {
		JPanel pnl = createBorderPanel();
		pnl.setLayout(new BorderLayout());
		// A width of -1 leaves the width to the parent layout, while the height stays fixed at 30
		// pixels.
		pnl.setPreferredSize(new Dimension(-1, 30));
		JLabel lbl = ZalmerioUIManager.getInstance().createLabel(
				"Copyright \u00a9 2004 Acme Ltd. All rights reserved");
		lbl.setHorizontalAlignment(SwingConstants.CENTER);
		lbl.setFont(ZalmerioUIManager.defaultFont.deriveFont(Font.BOLD));
		lbl.setPreferredSize(new Dimension(-1, 30));
		pnl.add(lbl, BorderLayout.CENTER);
		return pnl;
	}

	@Override
	protected JPanel createHeader() {
		JPanel pnl = createBorderPanel();
		pnl.setLayout(new BorderLayout());
		pnl.setPreferredSize(new Dimension(-1, 30));

		return pnl;
	}

	@Override
	protected JPanel createView() {
		ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
		JPanel pnl = new JPanel();

		UserSecurity user = ApplicationSecurityManager.getInstance()
				.getUserSecurity();

		ImageIcon zalmerioIcon = manager.createImageIconByKey("gate.logo.image");
		JLabel imgLbl = manager.createLabel(null);
		imgLbl.setIcon(zalmerioIcon);
		imgLbl.setHorizontalAlignment(SwingConstants.CENTER);
		JPanel modulesPanel = createModulesPanel(manager, user);
		JPanel quickStartPanel = createQuickStartPanel(manager);
		JPanel quickLogPanel = createQuickLogPanel(manager);
		magicDirPnl = createQuickMagicDirPanel(manager);

		// Picks the license note. An invalid license wins over everything. A valid permanent
		// license says so. Otherwise, 30 days left gives "will expire in 30 days", 90 days gives
		// an empty note because only fewer than 60 days is reported, and 0 or fewer days counts as
		// expired.
		boolean valid = SiteManagment.getInstance().getZalmerioManagment()
				.isValidToBeActive();
		boolean isDemo = ZalmerioLicenseManager.getInstance().isDemo();
		int daynum = ZalmerioLicenseManager.getInstance().getDaysLeft();
		boolean allowed = false;
		boolean perm = ZalmerioLicenseManager.getInstance()
				.isPermanentLicense();

		String msg = "";
		if (!valid) {
			msg = "Your " + (isDemo ? "trial version " : "")
					+ "license is not valid. Acme will not work properly.";
		} else {
			if (perm) {
				msg = "You have a permanent license.";
			} else {
				if (daynum > 0) {
					if (daynum < 60) {
						msg = "Your " + (isDemo ? "trial version " : "")
								+ "license will expire in " + daynum
								+ " days.";
					}
				} else {
					msg = "Your " + (isDemo ? "trial version " : "")
							+ "license has expired. Acme will not work properly.";
				}
			}
		}

		JLabel msgLbl = manager.createNoteLabel(msg);
		msgLbl.setHorizontalAlignment(SwingConstants.CENTER);
		msgLbl.setVerticalAlignment(SwingConstants.BOTTOM);
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);

		c.insets = new Insets(5, 5, 5, 5);
		// The anchor and fill constants are read through the instance but are static fields of
		// GridBagConstraints.
		c.anchor = c.CENTER;
		c.fill = c.BOTH;
		c.gridwidth = 2;
		c.weighty = 0.0;
		c.weightx = 1.0;
		// Rows 0 to 2 have weighty 0, so they keep their preferred heights. The spare height goes
		// to the note row.
		c.gridy = 0;
		gb.setConstraints(imgLbl, c);
		pnl.add(imgLbl);
		c.gridwidth = 1;
		c.gridy = 1;
		c.anchor = c.NORTHWEST;
		gb.setConstraints(modulesPanel, c);
		pnl.add(modulesPanel);
		c.gridx = 1;
		gb.setConstraints(quickStartPanel, c);
		pnl.add(quickStartPanel);
		c.gridy = 2;
		c.gridx = 0;
		gb.setConstraints(magicDirPnl, c);
		pnl.add(magicDirPnl);

		c.gridx = 1;
		gb.setConstraints(quickLogPanel, c);
		pnl.add(quickLogPanel);

		c.anchor = c.SOUTH;
		c.weighty = 1.0;
		c.gridy = 3;
		c.gridx = 0;
		c.gridwidth = 2;
		// setConstraints stores a copy of the constraints, insets included, so changing these
		// insets now does not change the rows already added.
		c.insets.top = 0;
		c.insets.bottom = 0;
		gb.setConstraints(msgLbl, c);
		pnl.add(msgLbl);
		return pnl;
	}

	protected JPanel createPortalPanel(ZalmerioUIManager manager, String title,
			JPanel pnl) {
		JPanel result = new JPanel(new BorderLayout());
		result.setBackground(PORTAL_INFO_BG_COLOR);
		result.setBorder(PORTAL_INFO_BORDER);
		pnl.setBackground(PORTAL_INFO_BG_COLOR);
		JLabel lbl = manager.createHeaderLabel(title);
		result.add(lbl, BorderLayout.NORTH);
		result.add(pnl, BorderLayout.CENTER);
		return result;
	}

	protected JPanel createModulesPanel(ZalmerioUIManager manager,
			UserSecurity user) {
		// Lists the members of the module "rootModule" visible to the user. A link to the root
		// comes first at indent 20. Then, for each member that is not a log, there is a link at
		// indent 40 and a wrapped row of its own members at indent 60. Log members directly under
		// the root are skipped.
		JPanel pnl = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);

		try {
			SiteManagment mgmt = SiteManagment.getInstance();
			Module root = mgmt.getModuleFromId("rootModule");
			List list = root.getModuleMembers(user);

			ModuleMember[] memarr = new ModuleMember[list.size()];
			list.toArray(memarr);

			ActionListener l = createRedirectLinkAction();

			LinkLabel linkLbl = manager.createLinkLabel("Modules",
					"/logeye/groups/admin/moduleadmin.jsp?MODULE_ID=rootModule", l);

			linkLbl.setHorizontalAlignment(SwingConstants.LEFT);
			c.insets.left = 20;
			c.gridy = 0;
			c.weightx = 1.0;
			// With no members, the root link takes the spare height. Otherwise the filler panel
			// added after the loop takes it.
			c.weighty = memarr.length == 0 ? 1.0 : 0.0;
			c.anchor = c.NORTHWEST;
			c.fill = c.BOTH;
			gb.setConstraints(linkLbl, c);
			pnl.add(linkLbl);

			String name = null;
			
			for (int i = 0; i < memarr.length; i++) {

				if (!memarr[i].getType().equalsIgnoreCase("Log")) {

					Module modu = mgmt.getModuleFromId(memarr[i].getId());
					List ml = modu.getModuleMembers(user);
					c.insets.left = 40;
					c.gridy++;

					linkLbl = manager.createLinkLabel(memarr[i].getName(),
							"/logeye/groups/admin/moduleadmin.jsp?MODULE_ID="
									+ memarr[i].getId(), l);
					linkLbl.setHorizontalAlignment(SwingConstants.LEFT);
					gb.setConstraints(linkLbl, c);
					pnl.add(linkLbl);

					ModuleMember mb = null;
					String link = null;

					// panel of members
					Font f = ZalmerioUIManager.mediumFont.deriveFont(Font.BOLD);

					String nom = null;
					JPanel membersPnl = new LogsPanel();

					membersPnl.setBackground(PORTAL_INFO_BG_COLOR);

					for (int t = 0; t < ml.size(); t++) {
						// A comma label goes before every member except the first, so a row of
						// three members gets two commas.
						if (t > 0)
							membersPnl.add(manager.createLabel(","));

						mb = (ModuleMember) ml.get(t);
						if (mb.getType().equalsIgnoreCase("Log")) {
							link = "/logeye/loggers/logview.jsp?logid="
									+ mb.getId();
							nom = mb.getName();
						} else {
							link = "/logeye/groups/admin/moduleadmin.jsp?MODULE_ID="
									+ mb.getId();
							f = ZalmerioUIManager.defaultFont.deriveFont(Font.BOLD);
							nom = mb.getName();
						}

						linkLbl = manager.createLinkLabel(nom, link, l);
						linkLbl.setHorizontalAlignment(SwingConstants.LEFT);
						linkLbl.setFont(f);
						
						membersPnl.add(linkLbl);
					}

					c.insets.left = 60;
					c.gridy++;
					
					if(i == memarr.length -1){
						
					}
					gb.setConstraints(membersPnl, c);
					pnl.add(membersPnl);
				}
			}
			
			// A filler with weighty 1 takes the leftover height, which keeps the rows packed at
			// the top.
			JPanel emptyPanel = new JPanel(new BorderLayout());
			emptyPanel.setBackground(PORTAL_INFO_BG_COLOR);
			
			c.gridy++;
			c.weighty = 1.0;
			gb.setConstraints(emptyPanel, c);
			pnl.add(emptyPanel);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return createPortalPanel(manager, "Modules Tree", pnl);
	}

	protected JPanel createQuickStartPanel(ZalmerioUIManager manager) {
		JPanel pnl = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);

		// names and links are kept in matching order, one page path per name.
		String[] names = new String[] { "Add module", "Add text log",
				"Add XML document", "Create logs from wizard",
				"Create logs from templates", "Add merged logs" };

		String[] links = new String[] {
				"/logeye/groups/admin/moduleadmin.jsp?OP=ADD",
				"/logeye/loggers/admin/logadmin.jsp?OP=ADD",
				"/logeye/loggers/admin/xml/xmlLogAdmin.jsp?OP=ADD",
				"/logeye/wizards/wizardsview.jsp",
				"/logeye/templates/viewtemplatesaction.jsp",
				"/logeye/loggers/admin/merge/logmergeadmin.jsp?OP=ADD" };

		LinkLabel[] linksLbl = createLinks(names, links);

		c.weighty = 0.0;
		c.weightx = 1.0;
		c.anchor = c.NORTHWEST;

		for (int i = 0; i < linksLbl.length; i++) {
			linksLbl[i].setHorizontalAlignment(SwingConstants.LEFT);
			c.gridy = i;
			// Only the last link gets weighty 1, so the spare height falls below it and the links
			// stay at the top.
			if (i == linksLbl.length - 1)
				c.weighty = 1.0;
			gb.setConstraints(linksLbl[i], c);
			pnl.add(linksLbl[i]);

		}

		return createPortalPanel(manager, "Quick Start", pnl);
	}

	protected JPanel createSecurityPanel(ZalmerioUIManager manager,
			boolean isActive) {
		JPanel pnl = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);

		ActionListener l = createRedirectLinkAction();

		ImageIcon permIcon = manager.createImageIconByKey("gate.users.icon.image");
		LinkLabel permLink = manager.createLinkLabel("User permissions "
				+ (isActive ? "active" : "inactive"),
				"/logeye/settings/mailset.jsp", permIcon, l);
		permLink.setHorizontalAlignment(SwingConstants.LEFT);

		c.weighty = 1.0;
		c.weightx = 1.0;
		c.anchor = c.NORTHWEST;
		c.insets.left = 10;
		gb.setConstraints(permLink, c);
		pnl.add(permLink);
		return createPortalPanel(manager, "Security", pnl);
	}

	protected JPanel createQuickLogPanel(ZalmerioUIManager manager) {
		JPanel pnl = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);
		JLabel desc = manager
				.createLabel("Please specify log file full location path");
		final ZalmerioFileChooser fileChooser = new ZalmerioFileChooser("");
		fileChooser.setBackground(PORTAL_INFO_BG_COLOR);
		fileChooser.setChooserTextColumn(25);
		
		// Does nothing when the path is null, empty or only whitespace. Otherwise it appends the
		// path to the quick-log page and redirects there.
		ActionListener l = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String dir = fileChooser.getFilePath();
				if (dir != null && dir.trim().length() > 0) {
					String link = "/logeye/quicklog/quickLogAction.jsp?LOG_FULL_PATH="
							+ dir;
					redirect(link);
				}
			}
		};
		LinkLabel goLink = manager.createLinkLabel("go", l);

		c.weighty = 0.0;
		c.weightx = 1.0;
		c.insets.top = 5;
		c.anchor = c.NORTHWEST;
		c.insets.left = 10;
		gb.setConstraints(desc, c);
		pnl.add(desc);
		c.gridy = 1;
		gb.setConstraints(fileChooser, c);
		pnl.add(fileChooser);
		c.gridy = 2;
		c.weighty = 1.0;
		// An indent of 150 moves the "go" link to the right, under the chooser field.
		c.insets.left = 150;
		gb.setConstraints(goLink, c);
		pnl.add(goLink);
		return createPortalPanel(manager, "Enter Log", pnl);
	}

	protected JPanel createQuickMagicDirPanel(ZalmerioUIManager manager) {
		JPanel pnl = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);
		JLabel desc = manager
				.createLabel("Please specify logs directory full location path");
		final ZalmerioFileChooser fileChooser = new ZalmerioFileChooser("");
		fileChooser.setBackground(PORTAL_INFO_BG_COLOR);
		fileChooser.setChooserTextColumn(25);
		// Limits the chooser to directories, which is the only difference in setup from the
		// log-file box.
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		ActionListener l = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String dir = fileChooser.getFilePath();
				if (dir != null && dir.trim().length() > 0) {
					String link = "/logeye/magicdirectories/quickMagicDirectoryAction.jsp?MAGIC_DIRECTORY_FULL_PATH="
							+ dir;
					redirect(link);
				}
			}
		};
		LinkLabel goLink = manager.createLinkLabel("go", l);

		c.weighty = 0.0;
		c.weightx = 1.0;
		c.insets.top = 5;
		c.anchor = c.NORTHWEST;
		c.insets.left = 10;
		gb.setConstraints(desc, c);
		pnl.add(desc);
		c.gridy = 1;
		gb.setConstraints(fileChooser, c);
		pnl.add(fileChooser);
		c.gridy = 2;
		c.weighty = 1.0;
		c.insets.left = 150;
		gb.setConstraints(goLink, c);
		pnl.add(goLink);
		return createPortalPanel(manager, "Enter Logs Directory", pnl);
	}
	
	/**
	 * A portal box with a blank title and nothing inside.
	 */
	protected JPanel createEmptyPanel(ZalmerioUIManager manager) {
		JPanel pnl = new JPanel(new BorderLayout());
		return createPortalPanel(manager, "", pnl);
	}


	/**
	 * Holds one module's member links and lays them out with CustomLayout, left-aligned with
	 * 2-pixel gaps.
	 */
	class LogsPanel extends JPanel {
		boolean first = true;
		
		public LogsPanel(){
			this(new CustomLayout(FlowLayout.LEFT, 2, 2));
			
		}
		public LogsPanel(LayoutManager layout) {
			super(layout);
		}
		} 
	
	/**
	 * A FlowLayout whose preferred size assumes the row wraps, so the grid gives the row enough
	 * height for several lines of links.
	 */
	public class CustomLayout extends FlowLayout {
		
		public CustomLayout() {
			super();
		}
		public CustomLayout(int align) {
			super(align);
		}
		public CustomLayout(int align, int hgap, int vgap) {
			super(align, hgap, vgap);
		}
		
		@Override
		public Dimension preferredLayoutSize(Container target) {
			int w = 0;
			
			// wrap to about half of the view's width, but never narrower than the directory panel
			if(getWidth() > 0 && (target.getWidth() <= 0 || target.getWidth() > getWidth()/2)){
				w = getWidth() / 2 - 90;
				int minW = magicDirPnl.getMinimumSize().width;
				
				if(w < minW){
					w = minW;
				}
			}else {
				Insets ins = getParent().getInsets();
				w = target.getWidth() - ins.left - ins.right;
			}
			Dimension dim = super.preferredLayoutSize(target);
			if(w > 0){
				if(dim.width > w){
					dim.height *= (int) Math.ceil((double) dim.width/w);
					dim.width = w;
				}
			}
		return dim;
		}
	}
	
}
