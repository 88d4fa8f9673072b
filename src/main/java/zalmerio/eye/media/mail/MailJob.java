/*
 * Scheduled job that reads every message in a mailbox folder and hands each one to a listener.
 * execute(context) reconfigures the job from the "JobTag" element in the job's data map and takes
 * the listener from that same map. It then runs checkForMail, which connects the store the
 * subclass supplies, opens the subclass's folder read-write, fires one event per message and
 * closes the folder with expunge. An "Error" entry in the data map marks a failing run so that a
 * series of failures is logged once.
 */
package zalmerio.eye.media.mail;

import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Store;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.MailConfig;
import zalmerio.eye.scheduler.XpoJob;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.XpoJobExecutionContext;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.crypto.CryptoUtil;

public abstract class MailJob extends XpoJob
{	
	protected Logger log = Logger.getLogger(getClass());
	
	protected String mailServer = null;
	protected String userName = null;
	protected String password = null;
	/**
	 * Starts true, but each setConfiguration call overwrites it, to false unless the attribute
	 * reads exactly "true".
	 */
	protected boolean useEncrypt = true;
	
	protected MailEventListener listener;

	public static final String MAIL_SERVER_ATT = "mailServer";
	public static final String USERNAME_ATT = "username";
	public static final String PASSWORD_ATT = "password";
	public static final String USE_ENCRYPT_PWD = "useEncrypt";
	public static final String MAIL_LISTENER = "mailListener";
	
	@Override
	public void setConfiguration(Element elem)
	{
		MailConfig mailConfig = Configuration.getInstance().getMailConfigurationManager();
		
		// Each attribute falls back to the shared mail configuration: the user, the password, and
		// the SMTP host for the server.
		setUserName(XMLUtil.getAttribute(elem, USERNAME_ATT, mailConfig.getUser()));

		String useEncryptStr = elem.getAttribute(USE_ENCRYPT_PWD);
		if(useEncryptStr != null && useEncryptStr.trim().length() > 0) {
			useEncrypt = useEncryptStr.equals("true");
		} else {
			useEncrypt = false;
		}
		String passwd = null;
		passwd = XMLUtil.getAttribute(elem, PASSWORD_ATT, mailConfig.getPassword());
		// The password is hex-decrypted only when useEncrypt holds. If that throws, the error is
		// logged and the value is stored as read.
		if(useEncrypt && passwd != null) {
			try {
				passwd = CryptoUtil.decryptFromHex(passwd);
			} catch(Exception e) {
				log.error("Failed to decrypt password - ", e);
			}
		}
		setPassword(passwd);
		setMailServer(XMLUtil.getAttribute(elem, MAIL_SERVER_ATT, mailConfig.getSmtpHost()));
		
	}

	public void resetJobDetails(XpoJobDetails details)
	{
		if(details != null) 
			details.getXpoJobDataMap().remove("Error");
	}
	
	@Override
	public void execute(XpoJobExecutionContext context)
	{		
		XpoJobDetails details = context.getXpoJobDetails();
		try
		{
			Element e = (Element)details.getXpoJobDataMap().get("JobTag");
			this.setConfiguration(e);
			
			this.listener = (MailEventListener)details.getXpoJobDataMap().get(MailJob.MAIL_LISTENER);
					
			this.checkForMail();
			// Clearing the flag after a good run lets the next failure be logged again.
			details.getXpoJobDataMap().remove("Error");
		}
		catch (Exception e)
		{
			if(details == null) {
				log.error("Failed to get mail ",e);
			} else if(!details.getXpoJobDataMap().containsKey("Error")) {
				log.error("Failed to get mail ",e);
				details.getXpoJobDataMap().put("Error", "true");
			}
		}
		System.out.println("finish execute mail job");
	}
	
	public void checkForMail() throws Exception
	{
		Store store = null;
		try {
			Session session = createSession();
			
			store = createStore(session);
		
			store.connect(getMailServer(), getUserName(), getPassword());
			
			Folder folder = getFolder(store);
			// Opened read-write so that flag changes made by listeners, such as deletion, can be
			// expunged on close.
			folder.open(Folder.READ_WRITE);
			
			Message[] messages = folder.getMessages();
		
			for (int i=0; i<messages.length; i++) 
			{
				fireMailArrived(messages[i]);
			}
			// close the folder with the parameter true which expunges deleted messages
			folder.close(true);
		} finally {
			// Close failures are swallowed so they never replace an exception thrown in the try
			// block.
			if(store != null) {
				try {
					store.close();
				} catch(Exception e) {}
			}
		}
	}

	protected Session createSession()
	{
		// The store's settings, such as mail.pop3.port, come from the system properties.
		return Session.getInstance(System.getProperties(), null);
	}
	
	/**
	 * returns the mail store to read from
	 */
	protected abstract Store createStore(Session session) throws Exception;
	
	protected abstract Folder getFolder(Store store) throws Exception;
	
	public String getPassword()
	{
		return password;
	}


	public void setPassword(String password)
	{
		this.password = password;
	}


	public String getUserName()
	{
		return userName;
	}


	public void setUserName(String userName)
	{
		this.userName = userName;
	}


	public String getMailServer()
	{
		return mailServer;
	}


	public void setMailServer(String mailServer)
	{
		this.mailServer = mailServer;
	}


	protected void fireMailArrived(Message message)
	{
		// Without a listener the messages are still read, but nothing is fired.
		if(listener != null)
			listener.mailArrived(new XplgMailEvent(this, message));
	}

	@Override
	public void execute() 
	{
		// Runs with whatever configuration and listener were set earlier. Unlike the context form,
		// it neither reconfigures nor touches the Error flag, and it prints failures to standard
		// error.
		try
		{
			checkForMail();
		}
		catch (Exception e)
		{			
			e.printStackTrace();
		}
	}
}
