/*
 * Collects SSH connection details in a form, then, on next, zips the log and uploads it to a
 * remote directory. `createExportView` creates the five input fields that `doNext` later reads, so
 * the view must be built before `doNext` runs. `doNext` records every validation error through
 * `addError` and checks them all at once before doing any work. It then runs the `ExportFlow`
 * stored in the `EXPORT_FLOW` global attribute to get the zip file, and hands that file with an
 * SSH-flagged `TelnetAccount` to the telnet/SSH manager.
 */
package zalmerio.app.views.tools.export.telnet;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.views.tools.export.ExportGeneralView;
import zalmerio.app.views.widgets.ViewsCreator;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.pack.ExportFlow;

public class ExportLogTelnetSshView extends ExportGeneralView {

	protected JTextField hostFld;
	protected JTextField portFld;
	protected JTextField userFld;
	protected JPasswordField passwdFld;
	protected JTextField dirFld;

	protected JPanel createExportView() {
		ZalmerioUIManager manager = ZalmerioUIManager.getInstance();

		setHeaderTitle("Export via SSH");

		// The `names` array and the `fields` array are paired by index, so row i shows `names[i]`
		// beside `fields[i]`; both arrays must keep the same order and length.
		String[] names = new String[] {"Host Adress", "Port", "User",
				"Password", "Directory"};

		// Each assignment inside the initializer both stores the field for `doNext` and fills the
		// array the loop uses; the port starts as 22 and the directory as "/".
		JTextField[] fields = {
			hostFld = manager.createTextField("", 30),
			portFld = manager.createTextField("22", 30),
			userFld = manager.createTextField("", 30),
			passwdFld = manager.createPasswordField("", 30),
			dirFld = manager.createTextField("/", 30),
		};

		JPanel pnl = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();

		pnl.setLayout(gb);

		c.weighty = 0.0;
		c.insets.right = 5;
		c.insets.bottom = 2;
		c.anchor = GridBagConstraints.NORTHWEST;

		// Each pass fills one row: the label sits in column 0 with no horizontal weight, and the
		// field sits in column 1 with `weightx` 1.0, so the fields take all extra width.
		for (int i = 0; i < names.length; i++) {
			c.gridy = i;
			c.gridx = 0;
			c.weightx = 0.0;

			JLabel lbl = manager.createLabel(names[i]);
			gb.setConstraints(lbl, c);
			pnl.add(lbl);

			c.gridx = 1;
			c.weightx = 1.0;
			gb.setConstraints(fields[i], c);
			pnl.add(fields[i]);
		}

		JLabel descLbl = manager
				.createDescriptionLabel("Zalmerio will zip the log and copy it to the specified location.");

		// After the loop `gridy` is 4, so the increment puts the description on row 5, spanning
		// both columns; its `weighty` of 1.0 takes the spare height and keeps the rows above at
		// the top.
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 2;
		c.insets.right = 0;
		c.insets.top = 10;
		c.weighty = 1.0;

		gb.setConstraints(descLbl, c);
		pnl.add(descLbl);

		return ViewsCreator.createTitlePanel("SSH details", pnl, 10, BorderFactory
				.createEmptyBorder(10, 20, 10, 20));
	}

	public void doNext() {
		String tel_url = hostFld.getText().trim();
		String tel_usr = userFld.getText().trim();
		String tel_port_str = portFld.getText().trim();
		String tel_dir = dirFld.getText().trim();

		// `getPassword` returns a char array, which is turned into a String because
		// `TelnetAccount` takes the password as a String.
		char[] passwdChars = passwdFld.getPassword();
		String tel_pwd = String.valueOf(passwdChars);

		// The checks do not return early, so every missing value is reported together on the error
		// page.
		if (tel_url.length() == 0)
			addError("SSH site address was not supplied.");

		if (tel_usr.length() == 0)
			addError("User name was not supplied.");

		if (tel_pwd.length() == 0)
			addError("Password was not supplied");

		if (tel_port_str.length() == 0)
			addError("SSH port was not supplied.");

		if (tel_dir.length() == 0)
			addError("Directory was not supplied");

		// The default of 22 survives only when parsing fails, and then an error is already
		// recorded and the method returns before using it; for example, "abc" throws and is
		// reported, while "-1" parses and is then reported as negative.
		int tel_port = 22;

		try {
			tel_port = Integer.parseInt(tel_port_str);
			if (tel_port < 0)
				addError("Invalid ftp port was supplied - can not be negative.");
		} catch (Exception e) {
			addError("Invalid ftp port was supplied");
		}

		if (isError()) {
			redirectToError();
			return;
		}

		ExportFlow flow = (ExportFlow) getGlobalAttribute("EXPORT_FLOW");

		File zipFile = null;

		try {
			// `execute` runs the export and returns the zip file; it sits inside the try block, so
			// a failure while zipping is reported the same way as a failure while sending.
			zipFile = flow.execute();

			TelnetAccount tpa = new TelnetAccount();

			tpa.setNetAddress(tel_url);
			tpa.setPassword(tel_pwd);
			tpa.setUserName(tel_usr);
			tpa.setPort(tel_port);
			// The `TelnetAccount` type serves both protocols, and this flag makes the manager use
			// SSH.
			tpa.setIsSsh(true);

			MediaManager medm = MediaManager.newInstace();
			TelShManager telssh = medm.getTelnetSshManager();

			telssh.send(tpa, zipFile, tel_dir);

		} catch (Exception e) {
			// Two error lines are added, the second holding the exception's own message.
			addError("The following error occured while sending the log:");
			addError(e.getMessage());
			redirectToError();
			return;
		}

		redirectToMessage("The log was sent successfully.", "FTP status",
				"/logeye/loggers/logview.jsp", false);
	}
}
