/*
 * Builds the FTP export screen from parallel arrays of captions, hints and fields. On Next, it
 * validates the host, user, password, port and directory, runs the shared ExportFlow to produce
 * the archive, and uploads the archive through the FTP manager. createExportView must run first,
 * because it assigns the fields that doNext reads. A false upload result and any thrown error both
 * end on the error page; only a true result reaches the success message.
 */
package zalmerio.app.views.tools.export.ftp;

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
import zalmerio.eye.media.ftp.FTPAccount;
import zalmerio.eye.media.ftp.FTPManager;
import zalmerio.eye.pack.ExportFlow;

public class ExportLogFtpView extends ExportGeneralView
{
	protected JTextField hostFld;
	protected JTextField portFld;
	protected JTextField userFld;
	protected JPasswordField passwdFld;
	protected JTextField dirFld;
	
	
	protected JPanel createExportView() 
	{
		ZalmerioUIManager manager = ZalmerioUIManager.getInstance(); 
		setHeaderTitle("Export to FTP");
		
		// names, desc and fields are matched by index, so all three arrays must keep the same
		// length and order; row i shows names[i], fields[i] and desc[i].
		String names[] = {"Host Adress", "Port", "User", "Password", "Directory"};
		String desc[] = {"(ftp site url)", "", "(ftp user name)", "(ftp user password)", "(dtp site directory)"};
		// Each assignment inside the initializer also stores the field in its member, so the loop
		// and doNext see the same objects; the port starts at 21 and the directory at /.
		JTextField []fields = { hostFld = manager.createTextField("", 30),
				 portFld = manager.createTextField("21", 30),
				 userFld = manager.createTextField("", 30),
				 passwdFld = manager.createPasswordField("", 30),
				 dirFld = manager.createTextField("/", 30)};
		
		JPanel pnl = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);
		c.weighty = 0f;c.insets.right = 5;
		c.insets.bottom = 2;
		c.anchor = GridBagConstraints.NORTHWEST;
		JLabel lbl;
		// gridy is set to i on each pass and is left at 4 after the loop, so the gridy++ below
		// puts the description on row 5.
		for(int i =0; i<names.length; ++i)
		{
			c.gridy = i;c.gridx = 0;c.weightx = 0f;
			lbl = manager.createLabel(names[i]);
			gb.setConstraints(lbl, c);
			pnl.add(lbl);
			
			c.gridx = 1;
			gb.setConstraints(fields[i], c);
			pnl.add(fields[i]);
			
			lbl = manager.createLabel(desc[i]);
			lbl.setFont(ZalmerioUIManager.mediumFont);
			// The hint column takes the extra width; weightx goes back to 0 at the start of the
			// next pass.
			c.gridx = 2;c.weightx = 1f;
			gb.setConstraints(lbl, c);
			pnl.add(lbl);
		}
		JLabel descLbl = manager.createDescriptionLabel("Zalmerio will zip the log and copy it to FTP location.");
		c.gridy++;c.gridx = 0;c.gridwidth = 3;
		c.insets.right = 0;c.insets.top = 10;c.weighty = 1f;
		gb.setConstraints(descLbl, c);
		pnl.add(descLbl);
		
        return  ViewsCreator.createTitlePanel("FTP details", pnl, 
        		                            10, BorderFactory.createEmptyBorder(10, 20, 10, 20));
	}

	
	public void doNext()
	{
		 String ftp_url = hostFld.getText().trim();
		 String ftp_usr = userFld.getText().trim();
		 String ftp_port_str = portFld.getText().trim();
		 String ftp_dir = dirFld.getText().trim();
		 // The password comes straight from the char array without trimming, so any spaces in it
		 // are kept.
		 char []passwdChars = passwdFld.getPassword(); 
		 String ftp_pwd = String.valueOf(passwdChars);
			
		if (ftp_url.length() == 0)
			addError("FTP site address was not supplied.");
		if (ftp_usr.length() == 0)
			addError("User name was not supplied.");
		if (ftp_pwd.length() == 0)
			addError("Password was not supplied");	
		if (ftp_port_str.length() == 0)
			addError("FTP port was not supplied.");
		if (ftp_dir.length() == 0)
			addError("Directory was not supplied");	
		// The port is parsed even when earlier checks failed: a non-number such as "abc" throws
		// and adds the invalid-port error, -1 is refused, and 0 or higher passes. An empty port,
		// already reported above, also fails parsing and adds this message.
		int ftp_port = 21;
		try
		{
		    ftp_port = Integer.parseInt(ftp_port_str);
		    if (ftp_port < 0)
		        addError("Invalid ftp port was supplied - can not be negative.");
		}
		catch (Exception e)
		{
		    addError("Invalid ftp port was supplied");
		}
		
		// Every check runs before this test, so one pass reports all problems.
		if (isError())
		{
			redirectToError();
			return;
		}
		
		ExportFlow flow = (ExportFlow)getGlobalAttribute("EXPORT_FLOW");
		File zipFile = null;
		try
		{
			zipFile = flow.execute();
			
			FTPAccount ftpac = new FTPAccount();
			ftpac.setNetAddress(ftp_url);
			ftpac.setPassword(ftp_pwd);
			ftpac.setUserName(ftp_usr);
			ftpac.setPort(ftp_port);

			MediaManager medm = MediaManager.newInstace();
			FTPManager ftp = medm.getFTPManager();
			// The archive is sent as a one-element array into ftp_dir; a false return is handled
			// separately from thrown errors.
			boolean suc = ftp.send(ftpac, new File[]{zipFile}, ftp_dir);
        	
			if (!suc)
			{	
				addError("Ftp sending Failed. Please check your ftp account parameters");
				redirectToError();
				return;
			}
		} 
		catch (Throwable e)
		{
			// Throwable is caught, so errors as well as exceptions end on the error page with
			// their message.
			addError("The following error occured while sending the log:");
			addError(e.getMessage());
			redirectToError();
			return;
		}

		// Reached only when send returned true and nothing was thrown.
		redirectToMessage("The log was sent successfully.", "FTP status", "/logeye/loggers/logview.jsp", false);
	}
}
