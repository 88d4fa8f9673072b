/*
 * Edits a log source as two fields, a directory and a file name pattern, which callers read back
 * trimmed through the getters. The Browse button opens a file chooser that starts from those
 * fields, and a picked file is split back into the two fields. The help link asks the controller
 * to show the pattern help page.
 */
package zalmerio.app.views.widgets;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import zalmerio.app.common.ZalmerioAppController;
import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.ui.LinkLabel;

public class LogFileChooser extends JPanel {

    protected JTextField logDirFld;
    protected JTextField logNameFld;

	public LogFileChooser(final ZalmerioAppController controller) {
        ZalmerioUIManager manager = ZalmerioUIManager.getInstance();

		JButton chooserBtn = manager.createButton("Browse...");
		JLabel dirLbl = manager.createLabel("Log directory path");
		logDirFld = manager.createTextField("", 40);
		JLabel dirDescLbl = manager.createDescriptionLabel("In case of a local file use physical e.g. \"c:\\..;\\usr\\..\" , or use network path in other cases");

		JLabel nameLbl = manager.createLabel("Log name pattern");
		logNameFld = manager.createTextField("", 40);
		JLabel nameDescLbl = manager.createDescriptionLabel("example: my-app-{date,dd-MM-yyyy}.{string}.log. Get more ");

		// controller may be null, in which case the help link does nothing.
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (controller != null)
					controller.goHelp("Pattern.htm");
			}
		};

		LinkLabel helpLink = manager.createLinkLabel("help", l);
		helpLink.setFont(ZalmerioUIManager.smallBoldFont);
		helpLink.setHorizontalAlignment(JLabel.LEFT);

		JPanel nameDescPnl = new JPanel(new FlowLayout(FlowLayout.LEFT, 0,0));
		nameDescPnl.add(nameDescLbl);
		nameDescPnl.add(helpLink);

		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		setLayout(gb);


		// update constraints
		c.weightx = 0;
		// The grid has labels in column 0, fields from column 1 and the Browse button in column 2.
		// Cells given weightx 1 take the spare width, and NORTHWEST keeps content in the top-left
		// corner of its cell.
		c.anchor = GridBagConstraints.NORTHWEST;

		c.gridy = 0;


		c.weightx = 0;
		c.gridx = 0;
		c.insets.left = 0;
		c.gridwidth = 1;
		gb.setConstraints(dirLbl, c);
		add(dirLbl);

		c.weightx = 0;
		c.gridx = 1;
		c.insets.left = 5;
		c.gridwidth = 1;
		gb.setConstraints(logDirFld, c);
		add(logDirFld);

		c.gridx = 2;
		c.weightx = 1;
		gb.setConstraints(chooserBtn, c);
		add(chooserBtn);


		c.gridy = 1;
		c.gridx = 1;
		c.gridwidth = 2;
		gb.setConstraints(dirDescLbl, c);
		add(dirDescLbl);

		c.gridy = 2;

		c.weightx = 0;
		c.gridx = 0;
		c.insets.left = 0;
		// weighty 1 stays set for the description row below as well, so the last two rows share
		// any spare height.
		c.weighty = 1;
		c.gridwidth = 1;
		gb.setConstraints(nameLbl, c);
		add(nameLbl);

		c.weightx = 1;
		c.gridx = 1;
		c.gridwidth = 2;
		c.insets.left = 5;
		gb.setConstraints(logNameFld, c);
		add(logNameFld);

		c.gridy = 3;
		gb.setConstraints(nameDescPnl, c);
		add(nameDescPnl);


		chooserBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openFileChooser();
			}
		});
	}

	/**
	 * Starts the chooser where the fields point: the directory, a "/" and the name. For example,
	 * "logs" and "app-{date}.log" give "logs/app-{date}.log". A pattern like that names no
	 * existing file, so its parent is used as an absolute path. No "/" is added when the directory
	 * is empty or already ends with one.
	 */
	protected void openFileChooser() {
		String filePath = logDirFld.getText().trim();
		if (filePath.length() > 0 && !filePath.endsWith("/"))
		    filePath += "/";
	    filePath += logNameFld.getText().trim();
		if (filePath.length() > 0) {
			File f = new File(filePath);
			if (!f.exists()) {
				f = f.getParentFile();
				if (f != null)
				    filePath = f.getAbsolutePath();
			}
		}

		JFileChooser chooser = new JFileChooser(filePath);
		int returnVal = chooser.showOpenDialog(this);
		// Only an approved choice touches the fields; cancelling leaves them as they were.
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			File f = chooser.getSelectedFile();
			setFilePath(f);
		}
	}

	/**
	 * The getters trim, while the setters store text as given.
	 */
	public String getLogDirectory() {
		return logDirFld.getText().trim();
	}

	public String getLogNamePattern() {
		return logNameFld.getText().trim();
	}

	public void setLogDirectory(String txt) {
		logDirFld.setText(txt);
	}

	public void setLogNamePattern(String txt) {
		logNameFld.setText(txt);
	}

	public void setFilePath(String txt) {
		if (txt != null)
		    setFilePath(new File(txt));
	}

	/**
	 * A file with no parent, such as a bare name, keeps the current directory field and replaces
	 * only the name.
	 */
	public void setFilePath(File f) {
		if (f != null) {
			if (f.getParentFile() != null)
				logDirFld.setText(f.getParentFile().getAbsolutePath());
			logNameFld.setText(f.getName());
		}
	}

}
