/*
 * Builds a login screen: user and password fields, a "login" link label and a red error label in
 * an inner GridBagLayout panel, which is then placed in this view's own GridBagLayout. Clicking
 * the link or pressing Enter in either field runs doLogin. doLogin passes the entered name and
 * password to ApplicationSecurityManager. On success it switches the controller's top view to
 * "root"; otherwise it shows the error text.
 */
package zalmerio.app.views;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import zalmerio.app.common.ZalmerioTopView;
import zalmerio.app.ui.LinkLabel;
import zalmerio.eye.security.ApplicationSecurityManager;

/**
 * LoginView.java
 */
public class LoginView extends ZalmerioTopView {

	private JTextField userTxt;
	private JPasswordField passwdTxt;
	private LinkLabel loginBut;
	private JLabel errorLabel;

	/*
	 *  (non-Javadoc)
	 * @see zalmerio.app.common.ZalmerioView#init()
	 */
	public void init() {
		setBackground(Color.white);
		JPanel mainPanel = new JPanel();
		mainPanel.setMaximumSize(new Dimension(300, 300));
		mainPanel.setBackground(Color.white);
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		mainPanel.setLayout(gb);
		JLabel userLabel = new JLabel("User:");
		userTxt = new JTextField(16);
		userLabel.setLabelFor(userTxt);
		JLabel passwdLabel = new JLabel("Password:");
		passwdTxt = new JPasswordField(18);
		passwdLabel.setLabelFor(passwdTxt);
		loginBut = new LinkLabel("login");
		// One listener is shared by the link label and both text fields, so every trigger goes
		// through the same login path.
		ActionListener listener = new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				doLogin();
			} 
		};
		loginBut.addActionListener(listener);
		userTxt.addActionListener(listener);
		passwdTxt.addActionListener(listener);
		
		errorLabel = new JLabel("");
		errorLabel.setForeground(Color.RED);
		c.insets = new Insets(10, 10, 10, 10);
		c.anchor = GridBagConstraints.WEST;
		gb.setConstraints(userLabel, c);
		c.gridx = 1;
		gb.setConstraints(userTxt, c);
		c.gridx = 0; c.gridy = 1;
		gb.setConstraints(passwdLabel, c);
		c.gridx = 1;
		gb.setConstraints(passwdTxt, c);
		c.gridx = 0; c.gridy = 2;
		c.gridwidth = 2;
		c.anchor = GridBagConstraints.CENTER;
		gb.setConstraints(loginBut, c);
		
		c.gridy = 3;
		// setConstraints stores a copy of the constraints, insets included, so raising top here
		// affects only the error label row and the earlier rows keep 10.
		c.insets.top = 20;
		gb.setConstraints(errorLabel, c);
		
		mainPanel.add(userLabel); 
		mainPanel.add(userTxt);
		mainPanel.add(passwdLabel);
		mainPanel.add(passwdTxt);
		mainPanel.add(loginBut);
		mainPanel.add(errorLabel);
		
		gb = new GridBagLayout();
		c = new GridBagConstraints();
		setLayout(gb);
		c.anchor = GridBagConstraints.NORTHWEST;
		// With weights of 1 the cell takes all spare space, so the NORTHWEST anchor keeps the
		// login panel 100 pixels from the top and left edges.
		c.insets = new Insets(100, 100, 20, 20);
		c.weightx = 1; c.weighty = 1;
		gb.setConstraints(mainPanel, c);
		add(mainPanel);
	}
	
	/*
	 *  (non-Javadoc)
	 * @see zalmerio.app.common.ZalmerioTopView#createMenuBar()
	 */
	public JMenuBar createMenuBar() {
		return null;
	}
	
	/**
	 * Performs login on click
	 */
	protected 	void doLogin() {
		boolean suc = false;
		// Any exception while reading the fields or logging in is swallowed and leaves suc false,
		// so it shows the same error text as a wrong password.
		try {
			String name = userTxt.getText();
			char[] passwdChars = passwdTxt.getPassword();
			String passwd = String.valueOf(passwdChars);
			suc = ApplicationSecurityManager.getInstance().login(name, passwd);
		} catch(Exception e){}
		if(!suc) {
			errorLabel.setText("username or password is incorrect");
		} else {
			getController().setTopView("root");
		}
	}

}
