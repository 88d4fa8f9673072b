/*
 * Emails the current log view: createView checks that mail is configured and a log with an id is
 * selected, builds a form with sender, recipients, subject, a free text area and a log text area,
 * and fills the log area from the log's current entries. The "send" link calls doSend, which
 * validates the fields, sends one message through PostOffice and redirects to an error or a status
 * message.
 */
package zalmerio.app.views.tools.export;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import omega.ui.models.OTableModel;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.app.ui.LinkLabel;
import zalmerio.app.views.ZalmerioDefaultView;
import zalmerio.config.Configuration;
import zalmerio.config.MailConfig;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.media.mail.MailAccount;
import zalmerio.eye.media.mail.PostOffice;

public class SendCurrentTextView extends ZalmerioDefaultView {

	/**
	 * These fields are created in createView and read by doSend, so doSend relies on createView
	 * having completed.
	 */
	protected JTextField fromFld;
	protected JTextField toFld;
	protected JTextField subjectFld;
	protected JTextArea txtArea;
	protected JTextArea logArea;
	protected LogBrowsingManager lbm;
	
	
	protected LinkLabel[] createLinks() {
		String[] names = new String[] {"cancel", "send"};
		String[] links = new String[] {"javascript:history.go(-1)", null};
		LinkLabel[] result = createLinks(names, links);
		result[1].addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doSend();
			}
		});

		return result;
	}

	
	@Override
	protected JPanel createView() {

		ZalmerioUIManager manager = ZalmerioUIManager.getInstance();
		setHeaderTitle("Email current text");
		boolean mailEnabled = true;
		
		Configuration conf = Configuration.getInstance();
		MailConfig mail = conf.getMailConfigurationManager();
		String smtp = mail.getSmtpHost();
		// A configured SMTP host equal to this fixed string counts as unconfigured, and the view
		// redirects to an error instead of building the form.
		if (smtp.equals("my.domain.com")) {
			mailEnabled = false;
		}
		
		if (!mailEnabled) {
			addError("You must set the mail configuration in the general settings</a> screen");
			sendRedirectToError();
			return new JPanel();
		}
		
		lbm = (LogBrowsingManager) getGlobalAttribute("CURRENT_LOG");
		if ((lbm == null) || (lbm.getId() == null)) {
			addError("You must select a log first.");
			sendRedirectToError();
			return new JPanel();
		}
		
		JLabel fromLbl = manager.createLabel("From");
		fromFld = manager.createTextField("", 30);
		JLabel fromLbl2 = manager.createLabel("(sender email)");
		fromLbl2.setFont(ZalmerioUIManager.mediumFont);

		JLabel toLbl = manager.createLabel("To");
		toFld = manager.createTextField("", 30);
		JLabel toLbl2 = manager.createLabel("(recipient {s} email)");
		toLbl2.setFont(ZalmerioUIManager.mediumFont);
		
		JLabel subjectLbl = manager.createLabel("Subject");
		// The subject is prefilled with the log name, so it is non-empty unless the user clears
		// it.
		subjectFld = manager.createTextField("ZalmeRio mail - " + lbm.getName(), 30);

		JLabel txtLbl = manager.createLabel("Text");
		txtArea = manager.createTextArea("", 4, 40);
		JScrollPane scroll = new JScrollPane(txtArea);
		
		JLabel logTxtLbl = manager.createLabel("Log Text");
		logArea = manager.createTextArea("", 10, 40);
		JScrollPane logScroll = new JScrollPane(logArea);

		JLabel descLbl = manager.createDescriptionLabel("Only the text will be added to the message. New text in the log field will be ignored.");
		
		JPanel pnl = new JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		pnl.setLayout(gb);
		
		// Rows 0 to 2 are label, field and hint in columns 0 to 2, with the hint column taking
		// spare width; rows 3 and 4 put each text area across columns 1 and 2.
		c.weightx = 0.0;
		c.gridy = 0;
		c.weighty = 0.0;
		c.insets.right = 10;
		c.anchor = GridBagConstraints.NORTHWEST;
		gb.setConstraints(fromLbl, c);
		pnl.add(fromLbl);
		
		c.gridx = 1;
		c.insets.right = 5;
		gb.setConstraints(fromFld, c);
		pnl.add(fromFld);
		
		c.gridx = 2;
		c.weightx = 1.0;
		gb.setConstraints(fromLbl2, c);
		pnl.add(fromLbl2);
		

		c.gridy = 1;
		c.gridx = 0;
		c.insets.right = 10;
		c.weightx = 0.0;
		c.insets.top = 2;
		gb.setConstraints(toLbl, c);
		pnl.add(toLbl);
		
		c.gridx = 1;
		c.insets.right = 5;
		gb.setConstraints(toFld, c);
		pnl.add(toFld);
		
		c.gridx = 2;
		c.weightx = 1.0;
		gb.setConstraints(toLbl2, c);
		pnl.add(toLbl2);

		c.gridy = 2;
		c.gridx = 0;
		c.insets.right = 10;
		c.weightx = 0.0;
		gb.setConstraints(subjectLbl, c);
		pnl.add(subjectLbl);
		
		c.gridx = 1;
		c.insets.right = 5;
		gb.setConstraints(subjectFld, c);
		pnl.add(subjectFld);
		
		c.gridy = 3;
		c.gridx = 0;
		c.insets.right = 10;
		c.insets.top = 10;
		gb.setConstraints(txtLbl, c);
		pnl.add(txtLbl);
		
		c.gridx = 1;
		c.weightx = 1.0;
		c.gridwidth = 2;
		c.insets.right = 5;
		gb.setConstraints(scroll, c);
		pnl.add(scroll);


		c.gridy = 4;
		c.gridx = 0;		
		c.weightx = 0.0;
		c.insets.right = 10;
		c.insets.top = 10;
		c.gridwidth = 1;
		gb.setConstraints(logTxtLbl, c);
		pnl.add(logTxtLbl);
		
		c.gridx = 1;
		c.weightx = 1.0;
		c.gridwidth = 2;
		c.insets.right = 5;
		gb.setConstraints(logScroll, c);
		pnl.add(logScroll);		

		
		// The description row spans all three columns and takes all extra vertical space, pushing
		// the form to the top.
		c.gridy = 5;
		c.gridx = 0;
		c.gridwidth = 3;
		c.insets.right = 0;		
		c.weighty = 1.0;
		gb.setConstraints(descLbl, c);
		pnl.add(descLbl);		
		

    	// Needs logArea and lbm set above; the log area starts with the current entries followed
    	// by a closing line.
    	updateBodyWithText();

		pnl = createViewPanelWithLinks(pnl, createLinks());
		pnl.setBorder(getDefaultMainViewBorder());
		return pnl;
	}

	protected void updateBodyWithText() {
	    // Only the rows returned for the log's default leap are written, one line per row.
	    RecordsMaskTableModel currentEntries = lbm.getCurrentEntries(lbm.getDefaultLeap());
		String linesepw = System.getProperty("line.separator");
    	StringBuffer line = new StringBuffer();
    	Object[] row = null;
    	String cell = "";
    	for (int i = 0; i < ((OTableModel) currentEntries).getRowCount(); i++) {
    		row = ((OTableModel) currentEntries).getRowColumns(i);
    		line = new StringBuffer();
    		// Cells are joined with a space after each, including the last, so a row {"10:01",
    		// "INFO", "start"} becomes "10:01 INFO start " plus the line separator; every cell
    		// must be non-null.
    		for (int column = 0; column < row.length; column++) {
    			cell = row[column].toString();
    			line.append(cell);
    			line.append(' ');
    		}
    		line.append(linesepw);
    		logArea.append(line.toString());
    	}
		// The closing line comes after all rows, on its own line when there was at least one row.
		final String message = "This mail was created by ZalmeRio.";
    	logArea.append(message);
		
	}
	
	public void doSend() {
		String from = fromFld.getText().trim();
		String to = toFld.getText().trim();
		String subject = subjectFld.getText().trim();
		String text = txtArea.getText().trim();
		String freeText = logArea.getText().trim();
		
		// All three checks run before redirecting so every missing field is reported together.
		if (from.length() == 0) {
			addError("From email was not supplied.");
		}

		if (to.length() == 0) {
			addError("To email(s) were not supplied.");
		}

		if (subject.length() == 0) {
			addError("Subject was not supplied");
		}
		
		if (isError()) {
			redirectToError();
			return;
		}

		// The body is the log area text, a line separator if that text is not empty, then the free
		// text area; log text "A" and text "B" send "A", a newline, then "B".
		if (freeText.length() > 0) {
			freeText += System.getProperty("line.separator");
		}
		try {
			MailAccount fromAccount = new MailAccount();
			fromAccount.setMailAddress(from);
			// The whole trimmed "to" string becomes a single account address.
			MailAccount toAccount = new MailAccount();
			toAccount.setMailAddress(to);
			PostOffice.sendMail(fromAccount, toAccount, subject, freeText + text);
		} catch (Exception e) {
			addError("The following error occured while sending the log:");
			addError(e.getMessage());
			redirectToError();
			return;
		}
		redirectToMessage("The log was sent successfully.", "Email log status", "/logeye/loggers/logview.jsp", false);
	}

}
