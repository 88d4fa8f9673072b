package zalmerio.app.views;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.common.ZalmerioView;
import zalmerio.app.ui.AbstractLinkListener;
import zalmerio.app.ui.LinkLabel;
import zalmerio.app.views.widgets.ViewsCreator;
import zalmerio.eye.exe.browser.BrowserControl;

/**
 * ZalmerioDefaultView.java
 * Common utils methods for top parenting views
 */
public class ZalmerioDefaultView extends ZalmerioView {
	
	protected static final Border TITLE_BORDER = 
		BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(5, 5, 5, 5),
						BorderFactory.createLineBorder(ZalmerioUIManager.getColor("#FF9900")));
	
	
	protected static final Font HEADER_FONT = new Font("Verdana", Font.PLAIN, 20);
	
	protected JLabel titleLabel;
	
	/**
	 * Default init action
	 */
	public void init() {
		// Any failure while building the header, body or footer is logged and redirected to the
		// error view instead of propagating.
		try {
			setLayout(new BorderLayout());
			JPanel pnl = createMainPanel();
			pnl.setLayout(new BorderLayout());
			
			
			JPanel comp = createHeader();
			// Subclasses may return null from any section factory to omit that region.
			if(comp != null) pnl.add(comp, BorderLayout.NORTH);
			
			comp = createView();
			if(comp != null) pnl.add(comp, BorderLayout.CENTER);
			
			comp = createFooter();
			if(comp != null) pnl.add(comp, BorderLayout.SOUTH);
			
			JScrollPane pane = createMainJScrollPanel(pnl);
			add(pane);
		} catch(Exception e) {
			log.error("An error occured while trying to load view " + getLink(), e);
			addError("An error occured while trying to load view:");
			addError(e.getMessage());
			sendRedirectToError();
		}
	}

	/**
	 * Creates main container panel for view
	 * 
	 * @return main view panel
	 */
	protected JPanel createMainPanel() {
		return new JPanel();
	}

	/**
	 * Creates main view panel that will be used as main 
	 * view panel. Typically it will be a JScrollPane
	 * 
	 * @param comp main view panel
	 * @return created main view JComponet
	 */
	protected JScrollPane createMainJScrollPanel(JComponent comp) {
		JScrollPane scroll = new JScrollPane(comp);
		// A larger unit increment speeds up mouse wheel scrolling, which by default moves one
		// pixel per step.
		scroll.getVerticalScrollBar().setUnitIncrement(10);
		return scroll;
	}
	
	/**
	 * Creates a new border panel
	 * 
	 * @return border panel
	 */
	protected JPanel createBorderPanel() {
		JPanel pnl = new JPanel();
		pnl.setBorder(TITLE_BORDER);
		return pnl;
	}

	/**
	 * Creates header pannel of a view
	 * 
	 * @return Header pannel
	 */
	protected JPanel createHeader() {
		JPanel pnl = createBorderPanel();
		pnl.setLayout(new BorderLayout());
		titleLabel = createTitleLabel();
		pnl.add(titleLabel);
		return pnl;
	}

	/**
	 * Creates title label of view
	 * 
	 * @return title view
	 */
	protected JLabel createTitleLabel() {
		JLabel lbl = ZalmerioUIManager.getInstance().createLabel("");
		// A width of -1 leaves the width to the layout and fixes only the height at 30 pixels.
		lbl.setPreferredSize(new Dimension(-1, 30));
		lbl.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
		lbl.setFont(HEADER_FONT);
		return lbl;
	}
	
	/**
	 * Sets new title to headre label
	 * 
	 * @param title
	 */
	protected void setHeaderTitle(String title) {
		if(titleLabel != null) titleLabel.setText(title);
	}
	
	/**
	 * Creates footer panel of a view
	 * 
	 * @return footer panel
	 */
	protected JPanel createFooter() {
		JPanel pnl = createBorderPanel();
		pnl.setLayout(new BorderLayout());
		pnl.setPreferredSize(new Dimension(-1, 30));
		return pnl;
	}

	/**
	 * Create view panel
	 * 
	 * @return view panel
	 */
	protected JPanel createView() {
		return new JPanel();
	}

	/**
	 * Creates redirect link action
	 * 
	 * @return redirect action
	 */
	protected ActionListener createRedirectLinkAction() {
		return createRedirectLinkAction(false);
	}

	/**
	 * Creates redirect link action that can have special links
	 * 
	 * @param useSpecialLinks true if link parser is available for special links
	 * @return redirect action
	 */
	protected ActionListener createRedirectLinkAction(final boolean useSpecialLinks) {
		return new AbstractLinkListener() {

			protected void goLink(String link) {
				if(useSpecialLinks) {
					// check special cases
					if(link.startsWith("javascript:history.go(")) {
						// The text between the prefix and the first ")" must be an integer; e.g.
						// "javascript:history.go(-1)" goes back one step.
						String numStr = link.substring("javascript:history.go(".length(), link.indexOf(")"));
						int num = 0;
						try {
							num = Integer.parseInt(numStr);
						} catch(Exception e) {
							e.printStackTrace();
						}
						// A zero or unparsable step count does nothing but still returns, so no
						// redirect happens.
						if(num != 0) 
							controller.goHistory(num);
						return;
					} else if(link.startsWith("javascript:openHelp(")) {
						String location = link.substring("javascript:openHelp(".length(), link.indexOf(")"));
						controller.goHelp(location);
						return;
					} else if(link.startsWith("javascript:")) {
						// The name before the first "(" is called by reflection as a public
						// no-argument method of this view; arguments in the link are ignored.
						String func = link.substring("javascript:".length(), link.indexOf("("));
						try {
							ZalmerioDefaultView.this.getClass().getMethod(func).invoke(ZalmerioDefaultView.this);
						} catch(Throwable e) {
							e.printStackTrace();
						}
						return;
					} else if(link.startsWith("http:")) {
						BrowserControl.displayURL(link);
						return;
					}
				}
				// Without special link handling every link is passed to redirect unchanged.
				if(link != null) 
					redirect(link);
			}
		};
	}

	/**
	 * Creates array of link abels
	 * 
	 * @param names
	 * @param links
	 * @return array of LinkLabels
	 */
	protected LinkLabel[] createLinks(String[] names, String[] links) {
		ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
		ActionListener l = createRedirectLinkAction(true);
		LinkLabel[] result = new LinkLabel[names.length];
		// The links array must be at least as long as names, otherwise an index exception is
		// thrown.
		for(int i = 0; i < result.length; i++)
			result[i] = manager.createLinkLabel(names[i], links[i], l);
		return result;
	}

	/**
	 * Creates link panel with view 
	 * 
	 * @param view
	 * @param links
	 * @return panel
	 */
	protected JPanel createViewPanelWithLinks(JComponent view, LinkLabel[] links) {
		JPanel pnl = new JPanel(new BorderLayout());
		pnl.add(createLinkedPanel(links), BorderLayout.SOUTH);
		pnl.add(view, BorderLayout.CENTER);
		return pnl;
	}

	/**
	 * Creates linked panel
	 * 
	 * @param links
	 * @return panel with link labels
	 */
	protected JPanel createLinkedPanel(LinkLabel[] links) {
		return ViewsCreator.createLinksPanel(links);
	}

	
	/**
	 * Creates view JPanel by adding all component in
	 * list to it GridBagLayout
	 * 
	 * @param l list of JComponet
	 * @return created view panel
	 */
	protected JPanel createViewFromList(List l) {
		// Every list element must be a JComponent or toArray throws ArrayStoreException.
		return createViewFromList((JComponent[]) l.toArray(new JComponent[l.size()]));
	}
	
	/**
	 * Creates view JPanel by adding all component in
	 * array to it GridBagLayout
	 * 
	 * @param comps
	 * @return created view pannel
	 */
	protected JPanel createViewFromList(JComponent[] comps) {
		JPanel pnl = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);

		c.weightx = 1;
		c.weighty = 0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.BOTH;
		for(int i = 0; i < comps.length; i ++) {
			c.gridy = i;
			// Only the last row takes the spare vertical space, keeping earlier rows packed at the
			// top.
			if(i == (comps.length - 1)) c.weighty = 1;
			gb.setConstraints(comps[i], c);
			pnl.add(comps[i]);
		}
		pnl.setBorder(getDefaultMainViewBorder()); 
		return pnl;
	}

	/**
	 * @return default border of the main view
	 */
	protected Border getDefaultMainViewBorder() {
		return BorderFactory.createEmptyBorder(10, 20, 10, 20);
	}

}
