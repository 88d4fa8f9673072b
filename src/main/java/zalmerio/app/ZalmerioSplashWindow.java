/*
 * Shows a borderless splash window holding the logo image above a centered version label, framed
 * by a three-pixel black border. Each constructor, with or without an owner, runs init, which lays
 * out, centers and shows the window at once, so creating the window is enough to display it. A
 * mouse press on it hides it.
 */
package zalmerio.app;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

import zalmerio.app.common.ZalmerioAppConfiguration;
import zalmerio.app.common.ZalmerioUIManager;

public class ZalmerioSplashWindow extends JWindow {

	public ZalmerioSplashWindow() {

		init();
	}

	public ZalmerioSplashWindow(Frame frm) {
		super(frm);
		init();
	}

	public ZalmerioSplashWindow(Window win) {
		super(win);
		init();
	}

	protected void init() {
		setBackground(Color.WHITE);

		ImageIcon icon = ZalmerioUIManager.getInstance().createImageIconByKey("tree.top.logo.image");
		JLabel l = new JLabel(icon);

		JLabel verLbl = ZalmerioUIManager.getInstance().createHeaderLabel(
				"Version " + ZalmerioAppConfiguration.getVersion());
		verLbl.setHorizontalAlignment(SwingConstants.CENTER);

		JPanel pnl = new JPanel(new BorderLayout());
		pnl.add(l, BorderLayout.CENTER);
		pnl.add(verLbl, BorderLayout.SOUTH);
		pnl.setBorder(BorderFactory.createLineBorder(Color.BLACK, 3));

		getContentPane().add(pnl, BorderLayout.CENTER);

		// Packing first lays out the panel; the window is then centered from the panel's preferred
		// size, so a 1920x1080 screen and a 400x300 panel give location (760, 390).
		pack();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension labelSize = pnl.getPreferredSize();
		setLocation(screenSize.width / 2 - (labelSize.width / 2), screenSize.height / 2 - (labelSize.height / 2));
		setVisible(true);
		screenSize = null;labelSize = null;
		this.addMouseListener(new MouseAdapter(){
			public void mousePressed(MouseEvent mpe){
				setVisible(false);
			}

		});

	}
}
