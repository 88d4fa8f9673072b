/*
 * Builds the email export screen and, on Next, validates sender, recipient and subject, runs the
 * shared ExportFlow to produce the archive, and mails it as an attachment. createExportView must
 * run before doNext, because it creates the text fields that doNext reads. If the SMTP host still
 * holds its default value, the form is skipped and the user is sent to the error page. Outcomes
 * are reported through the inherited error and message redirects.
 */
package zalmerio.app.views.tools.export.email;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.views.tools.export.ExportGeneralView;
import zalmerio.app.views.widgets.ViewsCreator;
import zalmerio.config.Configuration;
import zalmerio.config.MailConfig;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.mail.MailAccount;
import zalmerio.eye.media.mail.PostOffice;
import zalmerio.eye.pack.ExportFlow;

public class ExportLogMailView extends ExportGeneralView
{
	/**
	 * Created by createExportView and read by doNext; they stay null when the mail check fails.
	 */
	protected JTextField fromFld;
	protected JTextField toFld;
	protected JTextField subjectFld;
	protected JTextArea txtArea;

	
	protected JPanel createExportView() 
	{
		boolean mailEnabled = true;
		Configuration conf = Configuration.getInstance();
		MailConfig mail = conf.getMailConfigurationManager();
		String smtp = mail.getSmtpHost();
		// the default SMTP host means mail was never configured
		if (smtp.equals("my.domain.com"))
	    	mailEnabled = false;
        // Returning an empty panel still gives the caller a non-null view while the error redirect
        // takes over.
        if (!mailEnabled)
	    {
	    	addError("You must set the mail configuration in the general settings screen");
	    	sendRedirectToError();
	    	return new JPanel();
	    }
		
		ZalmerioUIManager manager = ZalmerioUIManager.getInstance(); 
		setHeaderTitle("Email log");
				
		JLabel fromLbl = manager.createLabel("From");
		fromFld = manager.createTextField("", 30);
		
		JLabel fromLbl2 = manager.createLabel("(sender email)");
		fromLbl2.setFont(ZalmerioUIManager.mediumFont);
		
		JLabel toLbl = manager.createLabel("To");
		toFld = manager.createTextField("", 30);
		
		JLabel toLbl2 = manager.createLabel("(recipient {s} email)");
		toLbl2.setFont(ZalmerioUIManager.mediumFont);
		
		JLabel subjectLbl = manager.createLabel("Subject");
		subjectFld = manager.createTextField("", 30);
		
		JLabel txtLbl = manager.createLabel("Text");
		txtArea = manager.createTextArea("", 8, 40);
		JScrollPane scroll = new JScrollPane(txtArea);
		
		JLabel descLbl = manager.createDescriptionLabel("Zalmerio will send the messaage with the zipped log attach to it.");
		
		JPanel pnl = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);
		
		// One GridBagConstraints is reused for every cell, so each setting carries over until
		// changed; that is why insets.right flips between 30 for labels and 5 for fields on every
		// row.
		c.weightx = 0f;
		c.gridy = 0;c.weighty = 0f;
		c.insets.right = 30;
		c.anchor = GridBagConstraints.NORTHWEST;
		gb.setConstraints(fromLbl, c);
		pnl.add(fromLbl);
		
		c.gridx = 1;
		c.insets.right = 5;
		gb.setConstraints(fromFld, c);
		pnl.add(fromFld);
		
		// weightx 1 on the hint column lets it take all extra width, keeping the label and field
		// columns at their preferred size.
		c.gridx = 2;c.weightx = 1f;
		gb.setConstraints(fromLbl2, c);
		pnl.add(fromLbl2);
		
		c.gridy = 1;c.gridx = 0;
		c.insets.right = 30;
		// The top inset of 2 set here also carries through the subject row.
		c.weightx = 0f;c.insets.top = 2;
		gb.setConstraints(toLbl, c);
		pnl.add(toLbl);
		
		c.gridx = 1;
		c.insets.right = 5;
		gb.setConstraints(toFld, c);
		pnl.add(toFld);
		
		c.gridx = 2;c.weightx = 1f;
		gb.setConstraints(toLbl2, c);
		pnl.add(toLbl2);
		
		c.gridy = 2;c.gridx = 0;
		c.insets.right = 30;
		c.weightx = 0f;
		gb.setConstraints(subjectLbl, c);
		pnl.add(subjectLbl);
		
		c.gridx = 1;
		c.insets.right = 5;
		gb.setConstraints(subjectFld, c);
		pnl.add(subjectFld);
		
		// weightx is still 0 from the subject row, so the Text label stays narrow; the top inset
		// grows to 10 to set the message area apart.
		c.gridy = 3;c.gridx = 0;
		c.insets.right = 30;c.insets.top = 10;
		gb.setConstraints(txtLbl, c);
		pnl.add(txtLbl);
		
		// gridwidth 2 lets the scroll pane span both the field column and the hint column.
		c.gridx = 1;c.weightx = 1f;
		c.gridwidth = 2;
		c.insets.right = 5;
		gb.setConstraints(scroll, c);
		pnl.add(scroll);
		
		// weighty 1 on the last row soaks up leftover height so the form rows stay at the top;
		// gridwidth 3 spans all columns.
		c.gridy = 4;c.gridx = 0;c.gridwidth = 3;
		c.insets.right = 0;c.weighty = 1f;
		gb.setConstraints(descLbl, c);
		pnl.add(descLbl);
		
        pnl = ViewsCreator.createTitlePanel("Mail message", pnl, 
        		                            10, BorderFactory.createEmptyBorder(10, 20, 10, 20));
		return  pnl;
	}

	
	public void doNext()
	{
		// Values are trimmed, so whitespace-only input counts as empty; the message body is not
		// checked and may be empty.
		String from = this.fromFld.getText().trim(); 
		String to = this.toFld.getText().trim(); 
		String subject = this.subjectFld.getText().trim();	
		String text = this.txtArea.getText().trim();
		
		if (from.length() == 0)
			addError("From email was not supplied.");
		if (to.length() == 0)
			addError("To email(s) were not supplied.");
		if (subject.length() == 0)
			addError("Subject was not supplied");	
		
		// All three checks run before this test, so a single pass reports every missing field.
		if (isError())
		{
			redirectToError();
			return;
		}
		
		ExportFlow flow = (ExportFlow)getGlobalAttribute("EXPORT_FLOW");
		File zipFile = null;
		try
		{
			// The archive is produced only after validation passes, so an incomplete form never
			// triggers the export.
			zipFile = flow.execute();
			
		    Vector v = new Vector();
		    v.add(zipFile);
		    
            MailAccount mafrom = new MailAccount();
            mafrom.setMailAddress(from);
            // The whole To text goes into one MailAccount, so whatever list the user typed is
            // passed on as a single string.
            MailAccount mato = new MailAccount();
            mato.setMailAddress(to);
            
            MediaManager medm = MediaManager.newInstace();
        	medm.getPostOffice();
        	PostOffice.sendWithAttachments(mafrom, mato, subject, text, v);
		} 
		catch (Exception e)
		{
			// Any exception from building the archive or sending ends here; its message is shown
			// under a fixed heading, and the return skips the success message.
			addError("The following error occured while sending the log:");
			addError(e.getMessage());
			redirectToError();
			return;
		}

		redirectToMessage("The log was sent successfully.", "email log status", "/logeye/loggers/logview.jsp", false);
	}
}
