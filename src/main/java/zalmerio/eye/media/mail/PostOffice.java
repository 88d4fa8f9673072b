/*
 * Sends mail over SMTP with Jakarta Mail, both as a configurable media object and through static
 * helpers. An instance holds from and to accounts, a subject and a message, saves and restores
 * them as an XML element, and its send(File) mails one file as an attachment. The static entry
 * points read the mail configuration and pick a path. The authenticated path opens its own
 * Transport; the unauthenticated path builds headers in prepareHeader and calls Transport.send. On
 * a SendFailedException with no delivered address, they retry once without authentication. HTML
 * bodies come from HTMLUtil, whose image map becomes Content-ID parts, and addEncodingToMimeType
 * adds the configured charset to text parts.
 */
package zalmerio.eye.media.mail;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.activation.FileDataSource;
import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.SendFailedException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.MailConfig;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioGroupMemberPrincipal;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.security.WebSecurityManager;
import zalmerio.eye.security.ZalmerioSecurityHelper;
import zalmerio.eye.util.HTMLParseResult;
import zalmerio.eye.util.HTMLUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * A Media that only sends mail. The from, to, subject and message fields are used by send(File)
 * and sendMail(), while the static methods work without an instance.
 */
public class PostOffice extends AbstractMedia implements Media{
	public static final String 	TEXT_HTML = "text/html";	
    public static final String 	TEXT_PLAIN = "text/plain";
	static Logger log = Logger.getLogger(PostOffice.class);
    
    public static final String MAIL_MEDIA_TYPE = "MailMedia";
	public static final String MESSAGE_ELE  = "Message";
	public static final String SUBJECT_ELE = "Subject";
	public static final String ACCOUNT_ELE = "Account";
	public static final String MAIL_ACCOUNT_TYPE_ATT = "MailAccountType";
	public static final String SMTP_HOST_ATT = "smtpHost";
	public static final String MEDIA_NAME_ATT = "MediaName";
	public static final String MEDIA_DESC_ATT = "MediaDescription";
	public static final String MEDIA_ID_ATT = "MediaId";
	public static final String FROM_TYPE = "From";
	public static final String TO_TYPE = "To";
	
	/**
	 * Token in a plain body that sendHTML turns into an HTML line break before placing the body in
	 * the url template; e.g. "a[LineBreak]b" becomes "a<br>b".
	 */
	public static final String LINE_BREAK = "[LineBreak]";
	
	protected static String 		SMTP_MAIL_HOST = "";
	/**
	 * Media id, written as the MediaId attribute and restored only from a non-blank value.
	 */
	protected String id = null;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * Host set from the smtpHost attribute and written back by getConfiguration; the static send
	 * methods take their host from the mail configuration instead.
	 */
	protected String		smtp_host;
	protected String		smtp;
	protected MailAccount 	from;
	protected MailAccount 	to;
	/**
	 * Subject and message start empty rather than null, so getConfiguration writes Subject and
	 * Message elements even when they were never set.
	 */
	protected String 		subject="";
	protected String 		message="";
	
	public PostOffice() {
		// The configured host is captured once here, while the static send methods reread the
		// configuration on each call.
		smtp =  Configuration.getInstance().getMailConfigurationManager().getSmtpHost();
	}
	
	@Override
	public String getType() {
		return MAIL_MEDIA_TYPE;
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		// The base class builds the element and this method only adds to it. Each attribute or
		// child is skipped when its value is null, and setConfiguration then leaves the matching
		// field unchanged on reload.
		Element elem = super.getConfiguration(doc);
		//	Add Media info
		if (mediaName!=null) {
			elem.setAttribute(MEDIA_NAME_ATT,mediaName);
		}
		if (description!=null) {
			elem.setAttribute(MEDIA_DESC_ATT,description);
		}
		if (this.id!=null) {
			elem.setAttribute(MEDIA_ID_ATT,id);
		}
		//	Add subject
		if (subject!=null) {
			// CDATA keeps markup and line breaks in the subject or body as literal text inside the
			// XML.
			Element subElem = doc.createElement(SUBJECT_ELE);
			subElem.appendChild(doc.createCDATASection(subject));
			elem.appendChild(subElem);
		}
		//	Add message
		if (message!=null) {
			Element msgElem = doc.createElement(MESSAGE_ELE);
			msgElem.appendChild(doc.createCDATASection(message));
			elem.appendChild(msgElem);
		}
		//	Add from
		if (from!=null) {
			Element fromElem = from.getConfiguration(doc);
			// The MailAccountType attribute is what lets setConfiguration tell the two Account
			// children apart, since both are produced by the same MailAccount.getConfiguration.
			fromElem.setAttribute(MAIL_ACCOUNT_TYPE_ATT,FROM_TYPE);
			elem.appendChild(fromElem);
		}
		//	Add to
		if (to!=null) {
			Element toElem = to.getConfiguration(doc);
			toElem.setAttribute(MAIL_ACCOUNT_TYPE_ATT,TO_TYPE);
			elem.appendChild(toElem);
		}
		//	Add host
		if (smtp_host!=null) {
			elem.setAttribute(SMTP_HOST_ATT,smtp_host);
		}
		return elem;
	}

	@Override
	public void setConfiguration(Element elem) {
		// The base class reads its part first. Subject and message are then replaced only when
		// their child elements exist, so an element without them keeps the current values.
		super.setConfiguration(elem);
		//	Load the subject
		Element subElem = XMLUtil.getFirstElementByTagName(elem, SUBJECT_ELE);
		if (subElem!=null) {
			subject = XMLUtil.getElementData(subElem);
		}
		//	Load the message
		Element msgElem = XMLUtil.getFirstElementByTagName(elem, MESSAGE_ELE);
		if (msgElem!=null) {
			message = XMLUtil.getElementData(msgElem);
		}
		Element e;
		//	Load from and to
		AddressBook adbook = AddressBook.getInstance();
		// Every Account child is examined. When two carry the same type the later one wins, and
		// children with any other type value are built but dropped.
		List list = XMLUtil.getChildsElementsByTagName(elem,ACCOUNT_ELE);
		for (int i=0; i<list.size(); i++) {
			e = (Element) list.get(i);
			String id = e.getAttribute("id");
			MailAccount account = null;
			if (id!=null) {
				// An account the address book already knows under the element's id is used in
				// place of the saved XML copy. The XML copy is read only when no such account is
				// found.
				account = (MailAccount) adbook.getAccountById(id);
			}
			if (account==null) {
				account = new MailAccount();
				account.setConfiguration(e);
			}
					
			String type = e.getAttribute(MAIL_ACCOUNT_TYPE_ATT);
			//	From
			if (FROM_TYPE.equals(type)) {
				from = account;
			}
			//	To
			else if (TO_TYPE.equals(type)) {
				to=account;
			}
		}
		// Host
		String str = elem.getAttribute(SMTP_HOST_ATT);
		// Blank attributes are skipped, so a missing smtpHost, name, description or id keeps
		// whatever value the object already had.
		if (str!=null && str.trim().length()>0) {
			setSMTPHost(str);
		}
		// name
		String name = elem.getAttribute(MEDIA_NAME_ATT);
		if (name!=null && name.trim().length()>0) {
			setMediaName(name);
		}
		//	description
		String desc = elem.getAttribute(MEDIA_DESC_ATT);
		if (desc!=null && desc.trim().length()>0) {
			setDescription(desc);
		}
		//	id
		String id = elem.getAttribute(MEDIA_ID_ATT);
		if (id!=null && id.trim().length()>0) {
			setId(id);
		}
	}
	
	/**
	 * Sets errorMessage and fails when either account is absent; send(File) calls it before
	 * building any message.
	 */
	protected boolean validateMedia() {
		//	From
		if (from==null) {
			errorMessage = "Missing from account";
			return false;
		}
		if (to==null) {
			errorMessage = "Missing to account";
			return false;
		}
		return true;
	}
	
	@Override
	public boolean send(File file) {
		if (!validateMedia()) {
			return false;
		}
		
		// The file is wrapped in a one-element Vector because the attachment helpers take a list
		// of File objects.
		Vector attach = new Vector();
		attach.add(file);
		try {
			// Goes through the configuration-driven static overload, so host, port, credentials
			// and TLS come from the mail configuration.
			sendWithAttachments(from,to,subject,message,attach);
			return true;
		} catch(Exception e) {
			// Any failure is logged and its message kept in errorMessage, including one rethrown
			// after the unauthenticated retry. The caller only sees false.
			log.error("Failed to send file - "+file, e);
			errorMessage = e.getMessage();
			return false;
		}
	}

	/**
	 * Mail only sends, so the connect, listing, fetch and close operations of the Media contract
	 * do nothing and report success or an empty list.
	 */
	@Override
	public boolean connect(Account account) {return true;}
	
	@Override
	public boolean verify(Account account) {
		return verify(account,false);
	}
	
	@Override
	public boolean verify(Account account, boolean debugMode) {
		// instanceof is already false for null, so both a null and a non-mail account fail with
		// the same fixed message.
		if (account==null || !(account instanceof MailAccount)) {
			errorMessage = "The account is not valid";
			return false;
		}
		try {
			// Only the exact string "true" turns on the test mail. Any other value, including
			// "TRUE", leaves verification to address parsing alone.
			boolean sendVerificationMail = Configuration.getInstance().getPropertiesManager().getProperty("mail.verification.sendMail","false").equals("true");
			
			MailAccount to = (MailAccount)account;
			if (sendVerificationMail) {	 
				// The sender is assembled from properties with built-in defaults, and sendMail
				// then applies the mail configuration's host and authentication settings.
				MailAccount from = new MailAccount();
				from.setAccountName(Configuration.getInstance().getPropertiesManager().getProperty("mail.account.name","ZalmeRio Center"));
				from.setMailAddress(Configuration.getInstance().getPropertiesManager().getProperty("mail.account.from","do-not-reply@mailer.example"));
				sendMail(from,to,
						Configuration.getInstance().getPropertiesManager().getProperty("mail.account.subject","ZalmeRio Center Test Message"),
						Configuration.getInstance().getPropertiesManager().getProperty("mail.account.message","This is a test message to verify ZalmeRio Center's mail settings."));	
			} else {
				// Without a test mail, verification only parses each address. A syntax error
				// throws AddressException, which the catch below turns into errorMessage, and
				// names are not resolved through the security manager here.
				InternetAddress[] addr = new InternetAddress[to.getMailAddressCount()];
				for (int i=0; i<addr.length; i++) {
					addr[i] = new InternetAddress(to.getMailAddressAt(i));
				}
			}
			return true;
		} catch(Exception e) {
			errorMessage = e.getMessage();
			return false;
		}	
	}
	
	@Override
	public XFileInfo[] getFileList(String source) { return new XFileInfo[0]; }

	@Override
	public boolean putFileAtLocation(String source, String fileName,File targetFile, FilterCollection filterCol, long dataToFetch) {
		return true;
	}
	
	@Override
	public boolean close() {return true;}
	
	/**
	 * Sets all four message fields at once. Nulls are stored as given, and getConfiguration then
	 * leaves out a null subject or message.
	 */
	public void setInfo(MailAccount from,MailAccount to, String subject, String message) {
		this.from = from; 
		this.to = to; 
		this.subject = subject;	
		this.message = message;	
	}
	
	public void setSMTPHost(String smtp_host) {
		this.smtp_host = smtp_host;
	}
	
	//prepare email header
	protected static Message prepareHeader(String smtp_host,int smtp_port, MailAccount from,MailAccount to, String subject) 
			throws 	IOException, AddressException, MessagingException{
		// A fresh Session is built per message from these properties, so no connection settings
		// are shared between sends.
		Properties props = new Properties();
		props.put("mail.smtp.host", smtp_host);
		// A port of zero or less leaves mail.smtp.port unset, so the provider's default port
		// applies.
		if (smtp_port>0) {
			props.put("mail.smtp.port", String.valueOf(smtp_port)); //set the out-going SMTP port
		}
		// sendpartial makes the transport deliver to the accepted recipients and report the
		// rejected ones in a SendFailedException, instead of refusing the whole message.
		props.put("mail.smtp.sendpartial", "true");
		Session session   = Session.getInstance(props, null);
			
		Message msg = new MimeMessage(session);
		// Recipients go through getAddress, so group and user names in the to account are expanded
		// to their members' mail addresses.
		InternetAddress[] addr = getAddress(to);
		
		msg.setRecipients(Message.RecipientType.TO,addr);
		
		// For the sender, display names are added and only the first resolved address is kept;
		// e.g. a group name yields its first member that has a mail address.
		addr = getAddress(from,true);
		
		// from_addr is null when the from account resolved to nothing.
		InternetAddress from_addr = (addr!=null && addr.length>0 ? addr[0] : null);
		
		msg.setFrom(from_addr);
		msg.setSubject(subject);
			  
		return msg;
	}
	
	
	protected static InternetAddress[] getAddress(MailAccount acc) throws IOException, AddressException, MessagingException{
		return getAddress(acc,false);
	}
	

	/**
	 * Expands each configured entry into addresses. Entries containing "@" are used as is; other
	 * entries are resolved as a security group (every member that is an ZalmerioUser with a
	 * non-empty mail address) or else as a single user. Non-address entries are dropped when
	 * security is disabled, and unknown names are dropped silently. Returns null, not an empty
	 * array, when nothing resolved.
	 */
	protected static InternetAddress[] getAddress(MailAccount acc,boolean addPersonal) throws IOException, AddressException, MessagingException{
		List<InternetAddress> list = new ArrayList<InternetAddress>();
		WebSecurityManager manager = WebSecurityManager.getInstance();
		int n = acc.getMailAddressCount();
		for (int i=0; i<n; i++) {
			String mailAddress = acc.getMailAddressAt(i);
			if (mailAddress==null) {
				continue;
			}
			InternetAddress address = null;
			if (mailAddress.indexOf("@")==-1) {
				if (manager.isSecurityEnabled()) {
					// A group match takes precedence over a user of the same name, because the
					// user lookup runs only when no group is found.
					ZalmerioGroup group = manager.getGroup(null, mailAddress);
					if (group!=null) {	
						Collection members = 
							ZalmerioSecurityHelper.getUsersCollectionFromGroup(group);
						if (members!=null) {
							for (Iterator it=members.iterator(); it.hasNext(); ) {
								ZalmerioGroupMemberPrincipal p = (ZalmerioGroupMemberPrincipal)it.next();
								// Only user principals carry a mail address, so any other member
								// type is skipped.
								if (!(p instanceof ZalmerioUser)) {
									continue;
								}
								ZalmerioUser zalmerioUser = (ZalmerioUser)p;
								String userMailAddress = zalmerioUser.getMailAddress();
								if (userMailAddress==null || userMailAddress.length()<=0) {
									continue;
								}
								// With addPersonal, the user's name becomes the display name. The
								// two-argument InternetAddress constructor can then throw
								// UnsupportedEncodingException, which is one reason the method
								// declares IOException.
								if (addPersonal) {	
									address = new InternetAddress(userMailAddress,zalmerioUser.getName());
								} else {
									address = new InternetAddress(userMailAddress);
								}
								list.add(address);	
							}
						}
					} else {
						ZalmerioUser zalmerioUser = manager.getUser(null, mailAddress);
						if (zalmerioUser!=null) {
							String userMailAddress = zalmerioUser.getMailAddress();
							if (userMailAddress!=null && userMailAddress.length()>0) {									
								if (userMailAddress==null || userMailAddress.length()<=0) {
									continue;
								}
								if (addPersonal) {	
									address = new InternetAddress(userMailAddress,zalmerioUser.getName());
								} else {
									address = new InternetAddress(userMailAddress);
								}
								list.add(address);	
							}
						}
					}	
				}
			} else {
				list.add(new InternetAddress(mailAddress));
			}
		}
		if (list.size()>0) {
			return list.toArray(new InternetAddress[list.size()]);
		}
		return null;
	}
	

	/**
	 * Unauthenticated send with a plain-text body.
	 */
	public static void sendMail(String smtp_host,int smtp_port,MailAccount from,MailAccount to, String subject, String message) 
	throws 	IOException, AddressException, MessagingException{
		sendMail(smtp_host, smtp_port, from, to, subject, message,false);
	}
	
	public static void sendMail(String smtp_host,int smtp_port,MailAccount from,MailAccount to, 
			String subject, String message,boolean sendBodyAsHtml) 
	throws 	IOException, AddressException, MessagingException{
		Message msg;
		// The parsed HTML becomes the first part and each entry of the image map follows as its
		// own part. When parsing yields null, the raw message is used as the HTML.
		if(sendBodyAsHtml){
			 HTMLUtil htmlUtil = new HTMLUtil();
			 String html = "";
			 Map cidMap = new HashMap();
			 // When parsing returns null the raw message is sent as HTML with no embedded images.
			 HTMLParseResult result = htmlUtil.createStringFromBody(message);
			 if (result != null) {
				 html = result.getHtml();
				 cidMap = result.getCidMap() ;
			 }else{
				 html = message;
			 }
			 MimeMultipart mp = new MimeMultipart();
			  
			 //adding the message text in html format
				
			 MimeBodyPart msgBodyPart = new MimeBodyPart();
			 
			 String mimeType = addEncodingToMimeType(TEXT_HTML);
			 msgBodyPart.setContent(html, mimeType);
			 mp.addBodyPart(msgBodyPart);
			
			 
			 //Adding attachments to support embedded images in html 
			 Iterator it = cidMap.keySet().iterator();
			 while(it.hasNext()){
				 msgBodyPart= new MimeBodyPart();
				 Integer cid  = (Integer)it.next();
				 String file = (String)cidMap.get(cid);
						
				 DataSource ds = new FileDataSource(file); 
			     String cidStr = "<" + cid.toString() + ">";
			     msgBodyPart.setDataHandler(new DataHandler(ds));
			     msgBodyPart.setHeader("Content-ID", cidStr);
			     mp.addBodyPart(msgBodyPart);
			 }
			 
			 // The header and session are built only after the body parts, but the message is
			 // attached and sent in one step here.
			 msg = prepareHeader(smtp_host,smtp_port, from,to, subject);
			 msg.setContent(mp);
			 Transport.send(msg);
		}else{
			msg = prepareHeader(smtp_host,smtp_port, from,to, subject);
			// Plain text is sent as text/plain without the configured charset, unlike the HTML
			// parts.
			msg.setContent(message, TEXT_PLAIN);
			Transport.send(msg);
		}
	}
	
	public static void sendMail(MailAccount from,MailAccount to, String subject, String message) 
	throws 	IOException, AddressException, MessagingException{
		sendMail(from, to, subject, message, false);
	}
	
	public static void sendMail(MailAccount from,MailAccount to, String subject, String message,boolean sendBodyAsHtml) 
	throws 	IOException, AddressException, MessagingException{
		// The shared mail configuration is read on every call, so configuration changes apply to
		// the next message.
		MailConfig mailConfig = Configuration.getInstance().getMailConfigurationManager();
		sendMail(from, to, subject, message, sendBodyAsHtml, mailConfig);
	}
	
	public static void sendMail(MailAccount from,MailAccount to, String subject, String message,boolean sendBodyAsHtml,MailConfig mailConfig) 
	throws 	IOException, AddressException, MessagingException{
		// A null configuration falls back to the global one, so callers pass a config only when
		// they need a different one.
		if (mailConfig==null) {
			mailConfig = Configuration.getInstance().getMailConfigurationManager();
		}
		
		try {
			// The authenticated path opens its own Transport with the configured user and
			// password. The other path builds headers through prepareHeader, which also expands
			// group and user names.
			if (mailConfig.isAtuhenticate()) {
				sendMailAuthSmtp(mailConfig.getSmtpHost(), mailConfig.getSmtpPort(), 
						mailConfig.getUser(), mailConfig.getPassword(), from, to, subject, message,mailConfig.isTLS(),sendBodyAsHtml);
			} else {
				sendMail(mailConfig.getSmtpHost(),mailConfig.getSmtpPort(),from,to,subject,message,sendBodyAsHtml);
			}
		} catch(Exception e) {
			SendFailedException sendException=null;
			// The log names the rejected addresses when the exception lists any, and otherwise the
			// raw to address.
			String  failSent = to.getMailAddress();
			if(e instanceof SendFailedException){
				sendException=(SendFailedException)e;
				String failMsg = getFailSentAddress(sendException);
				if(failMsg!=null){
					failSent=failMsg;
				}
			}
			log.error("Failed to send mail from "+from.getMailAddress()+" to "+failSent+", isAtuhenticate="+mailConfig.isAtuhenticate()+", isTLS="+mailConfig.isTLS(), e);
			
			// A retry happens only for a SendFailedException in which no address was delivered, so
			// partial deliveries are not sent twice. The retry is unauthenticated and runs once,
			// and an exception from it goes straight to the caller. Every other exception leaves
			// through rethrow.
			if(sendException!=null && (sendException.getValidSentAddresses()==null || sendException.getValidSentAddresses().length==0)){
				//try again without authentication
				sendMail(mailConfig.getSmtpHost(),mailConfig.getSmtpPort(),from,to,subject,message,sendBodyAsHtml);
			} else {
				rethrow(e);
			}
		}
	}

	public static void sendMailAuthSmtp(String smtp_host, int smtp_port, String user,String pwd,
			MailAccount from,MailAccount to, String subject, String message, boolean isTLS)
	throws 	IOException, AddressException, MessagingException {
		
		sendMailAuthSmtp(smtp_host, smtp_port, user, pwd, from, to, subject, message, isTLS, false);
	}
	
	/**
	 * Every setting lives in a per-call Session. Authentication is switched on and the port is
	 * always set here, even when it is zero or negative.
	 */
	public static void sendMailAuthSmtp(String smtp_host, int smtp_port, String user,String pwd,
			MailAccount from,MailAccount to, String subject, String message, boolean isTLS, boolean sendBodyAsHtml)
	throws 	IOException, AddressException, MessagingException {	
		
		Properties props = new Properties();
		props.put("mail.smtp.host", smtp_host);
		props.put("mail.smtp.sendpartial", "true");
		props.put("mail.smtp.port", String.valueOf(smtp_port)); //set the out-going SMTP port
		props.put("mail.smtp.auth", "true");
		// With TLS, STARTTLS is enabled. Unless the host is on the skip list, the connection also
		// goes through an SSL socket factory on the same port with no plain fallback.
		if (isTLS) {
			props.put("mail.smtp.starttls.enable", "true");
			// hosts on the skip list use plain STARTTLS without the SSL socket factory
			boolean isSkipSmtpHost = isSkipSSLForSmtpHost(smtp_host);
			if (!isSkipSmtpHost) {
				props.put("mail.smtp.socketFactory.port", String.valueOf(smtp_port));
			    props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			    props.put("mail.smtp.socketFactory.fallback", "false");
			}
		}
		Session session = Session.getInstance(props, null);
		Message msg = new MimeMessage(session);
		// Unlike prepareHeader, recipients and sender are parsed straight from their strings, so a
		// group or user name is not expanded here; bad syntax throws before anything is sent.
		InternetAddress[] addr = new InternetAddress[to.getMailAddressCount()];
		for (int i=0; i<addr.length; i++) {
			addr[i] = new InternetAddress(to.getMailAddressAt(i));
		}
		msg.setRecipients(Message.RecipientType.TO, addr);
		InternetAddress from_addr = new InternetAddress(from.getMailAddress());
		msg.setFrom(from_addr);
		msg.setSubject(subject);
		// HTML is built as in the unauthenticated overload: the parsed body first, then one
		// Content-ID part per embedded image.
		if(sendBodyAsHtml){
			HTMLUtil htmlUtil = new HTMLUtil();
			String html = "";
			Map cidMap = new HashMap();
			HTMLParseResult result= htmlUtil.createStringFromBody(message);
	         if (result != null) {
		        	 html = result.getHtml();
		        	 cidMap = result.getCidMap() ;
	         }else{
	        	 html = message;
	         }
          
          MimeMultipart mp = new MimeMultipart();
           
          // create the message part    
          MimeBodyPart msgBodyPart  = new MimeBodyPart();

          String mimeType = addEncodingToMimeType(TEXT_HTML);
          msgBodyPart.setContent(html, mimeType);
          mp.addBodyPart(msgBodyPart);
				
          Iterator it = cidMap.keySet().iterator();
          while(it.hasNext()){
          	  msgBodyPart= new MimeBodyPart();
          	  Integer cid  = (Integer)it.next();
          	  String file = (String)cidMap.get(cid);
          	  
          	  DataSource ds = new FileDataSource(file); 
              String cidStr = "<" + cid.toString() + ">";
              msgBodyPart.setDataHandler(new DataHandler(ds));
              msgBodyPart.setHeader("Content-ID", cidStr);
              mp.addBodyPart(msgBodyPart);
          }
          
          msg.setContent(mp);	
		}else{
			 msg.setContent(message, TEXT_PLAIN);
		}
		// An explicit connect is needed because the user and password go to this transport, not to
		// the Session. sendMessage then addresses everyone set as a recipient.
		Transport transport = session.getTransport("smtp");
		transport.connect(smtp_host, smtp_port, user, pwd);
		transport.sendMessage(msg, msg.getAllRecipients());
		transport.close();
	}

	/**
	 * IOException, MessagingException and runtime exceptions pass through unchanged. Anything else
	 * is wrapped in a MessagingException that keeps the original as its cause, so callers only see
	 * the declared types.
	 */
	private static void rethrow(Exception e) throws IOException, MessagingException {
		if (e instanceof IOException) {
			throw (IOException)e;
		}
		if (e instanceof MessagingException) {
			throw (MessagingException)e;
		}
		if (e instanceof RuntimeException) {
			throw (RuntimeException)e;
		}
		throw new MessagingException(e.getMessage(), e);
	}

	/**
	 * Checks if skip SSL for given smtpHost based property mail.smtp.host.skipSSLList or a globally property mail.smtp.isOffice365 
	 * @param smtp_host
	 * @return
	 */
	private static boolean isSkipSSLForSmtpHost(String smtp_host) {
		
		// Starts from a global boolean property that, when true, forces the skip for every host.
		// It then scans a comma-separated host list whose default holds one host.
		boolean isSkipSmtpHost = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("mail.smtp.isOffice365", false);
		String smtpHostsToSkipSSLStr = Configuration.getInstance().getPropertiesManager().getProperty("mail.smtp.host.skipSSLList", "smtp.office365.com");
		
		if(StringUtil.isNotEmpty(smtpHostsToSkipSSLStr) ){
			// Entries are compared ignoring case but without trimming. In "a.example, b.example"
			// the second entry keeps its leading space and never equals a host name.
			String[] smtpHostsToSkipSSL = smtpHostsToSkipSSLStr.split(",");
			for (String smtpHostToSkipSSL: smtpHostsToSkipSSL) {
				if(smtp_host.equalsIgnoreCase(smtpHostToSkipSSL)){
					isSkipSmtpHost = true;
					break;
				}
			}
		}
		
		return isSkipSmtpHost;
	}
	
	
	public boolean sendMail() throws IOException, AddressException, MessagingException{
		// Host and port are read from the mail configuration on each call, and this path never
		// authenticates. It returns false without sending when either account is missing.
		String smtp =  Configuration.getInstance().getMailConfigurationManager().getSmtpHost();
		if (from!=null && to!=null) {
			sendMail(smtp,
					Configuration.getInstance().getMailConfigurationManager().getSmtpPort(),from,to,subject,message);
			return true;
		} 
		return false;
	}
	

	public static void sendWithAttachments(MailAccount from,MailAccount to, 
			String subject,String message, Vector attach) 
	throws 	IOException, AddressException, MessagingException{
		sendWithAttachments(from, to, subject, message, attach, false);
	}
		
	public static void sendWithAttachments(MailAccount from,MailAccount to, 
			String subject,String message, Vector attach,boolean sendBodyAsHtml) 
	throws 	IOException, AddressException, MessagingException{
		
		// Same routing as the configuration-driven sendMail: authenticated or plain, chosen by the
		// configuration.
		MailConfig mailConfig  = Configuration.getInstance().getMailConfigurationManager();
		try {
			if (mailConfig.isAtuhenticate()) {
				sendWithAttachmentsAuthSmtp(mailConfig.getSmtpHost(), mailConfig.getSmtpPort(), 
						mailConfig.getUser(), mailConfig.getPassword(), from, to, subject, message, attach,mailConfig.isTLS(),sendBodyAsHtml);
			} else {
				sendWithAttachments(mailConfig.getSmtpHost(), mailConfig.getSmtpPort(), from, to, subject, message, attach,sendBodyAsHtml);
			}
		} catch(Exception e) {
			
			SendFailedException sendException=null;
			String  failSent = to.getMailAddress();
			if(e instanceof SendFailedException){
				sendException=(SendFailedException)e;
				String failMsg = getFailSentAddress(sendException);
				if(failMsg!=null){
					failSent=failMsg;
				}
			}
			
			log.error("Failed to send mail with attachments from "+from.getMailAddress()+" to "+failSent+", isAtuhenticate="+mailConfig.isAtuhenticate()+", isTLS="+mailConfig.isTLS(), e);
			
			// Same retry rule as sendMail: one unauthenticated resend only when the failure
			// delivered to nobody.
			if(sendException!=null && (sendException.getValidSentAddresses()==null || sendException.getValidSentAddresses().length==0)){
				//try again without authentication
				sendWithAttachments(mailConfig.getSmtpHost(), mailConfig.getSmtpPort(), from, to, subject, message, attach,sendBodyAsHtml);
			} else {
				rethrow(e);
			}
		}
	}
	
	 private static String getFailSentAddress(SendFailedException sendException){
    	StringBuilder failsListText =new StringBuilder(); 
    	if (sendException.getInvalidAddresses() != null) {
    		for(int i=0;i<sendException.getInvalidAddresses().length;i++){
    			failsListText.append(sendException.getInvalidAddresses()[i].toString());
    			failsListText.append(";");
    		}
    	  }
    	 if (sendException.getValidUnsentAddresses() != null) {
		    	for(int i=0;i<sendException.getValidUnsentAddresses().length;i++){
    				failsListText.append(sendException.getValidUnsentAddresses()[i].toString());
    				failsListText.append(";");
    			}
	      }
    	 
    	 if(failsListText.length()>0){
    		return failsListText.toString(); 
    	 }
    	 
    	return null;
    }
	
	public static void sendWithAttachmentsAuthSmtp(String smtp_host, int smtp_port, String user,String pwd,
			MailAccount from,MailAccount to, String subject, 
			String message, Vector attach, boolean isTLS)
	throws 	IOException, AddressException, MessagingException {
		sendWithAttachmentsAuthSmtp(smtp_host, smtp_port, user, pwd, from, to, subject, 
				message, attach, isTLS, false);
	}
	
	public static void sendWithAttachmentsAuthSmtp(String smtp_host, int smtp_port, String user,String pwd,
			MailAccount from,MailAccount to, String subject, 
			String message, Vector attach, boolean isTLS, boolean sendBodyAsHtml)
	throws 	IOException, AddressException, MessagingException {
		
		Properties props = new Properties();
		props.put("mail.smtp.host", smtp_host);
		props.put("mail.smtp.sendpartial", "true");
		props.put("mail.smtp.port", String.valueOf(smtp_port)); //set the out-going SMTP port
		props.put("mail.smtp.auth", "true");
		if (isTLS) {
			props.put("mail.smtp.starttls.enable", "true");
			// hosts on the skip list use plain STARTTLS without the SSL socket factory
			boolean isSkipSmtpHost = isSkipSSLForSmtpHost(smtp_host);
			if (!isSkipSmtpHost) {
				props.put("mail.smtp.socketFactory.port", String.valueOf(smtp_port));
			    props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			    props.put("mail.smtp.socketFactory.fallback", "false");
			}
		}
		Session session = Session.getInstance(props, null);
		Message msg = new MimeMessage(session);
		InternetAddress[] addr = new InternetAddress[to.getMailAddressCount()];
		for (int i=0; i<addr.length; i++) {
			addr[i] = new InternetAddress(to.getMailAddressAt(i));
		}
		msg.setRecipients(Message.RecipientType.TO, addr);
		
		InternetAddress from_addr = new InternetAddress(from.getMailAddress());
		msg.setFrom(from_addr);
		msg.setSubject(subject);
		
		// The text part is marked inline and gets the configured charset. An HTML body is sent as
		// it is, without image extraction.
		MimeMultipart mp = new MimeMultipart();
		//create the message part
		MimeBodyPart text = new MimeBodyPart();
		
		text.setDisposition(MimeBodyPart.INLINE);
		
		String mimeType = null;
		if (sendBodyAsHtml) {mimeType = addEncodingToMimeType(TEXT_HTML);}
		else                {mimeType = addEncodingToMimeType(TEXT_PLAIN);}
		
		text.setContent(message, mimeType);

		mp.addBodyPart(text);

		
		// Each attachment part carries the file's name as file name and description. The data
		// source reads the file only when the message is written, so an unreadable file shows up
		// while sending.
		for (int i=0; i<attach.size(); i++) {
			//attach files		
			MimeBodyPart file = new MimeBodyPart();
			// The Vector must hold File objects; any other element type fails this cast with
			// ClassCastException.
			File f = (File)attach.elementAt(i); 
			FileDataSource fds = new FileDataSource(f);
			DataHandler dh = new DataHandler(fds);
			file.setFileName(f.getName());
			file.setDisposition(MimeBodyPart.ATTACHMENT);		
			file.setDescription("Attached file: "+f.getName());				
			file.setDataHandler(dh);
			mp.addBodyPart(file);
		}
		
		msg.setContent(mp);
		
		
		

		Transport transport = session.getTransport("smtp");
		transport.connect(smtp_host, smtp_port, user, pwd);
		transport.sendMessage(msg, msg.getAllRecipients());
		transport.close();
	}
	
	public static void sendWithAttachments(String smtp_host,int smtp_port,MailAccount from,MailAccount to,
			String subject, String message, Vector attach) 
	throws 	IOException, AddressException, MessagingException{
		
		sendWithAttachments(from, to, subject, message, attach, false);
	}
	
	public static void sendWithAttachments(String smtp_host,int smtp_port,MailAccount from,MailAccount to,
			String subject, String message, Vector attach,boolean sendBodyAsHtml) 
	throws 	IOException, AddressException, MessagingException{
		
		// Headers come from prepareHeader, so names are expanded to addresses and the port is set
		// only when positive.
		Message msg = prepareHeader(smtp_host, smtp_port, from, to, subject);
		MimeMultipart mp = new MimeMultipart();
		if(sendBodyAsHtml){
			HTMLUtil htmlUtil = new HTMLUtil();
			String html = "";
			Map cidMap = new HashMap();
			HTMLParseResult result= htmlUtil.createStringFromBody(message);
	         if (result != null) {
		        	 html = result.getHtml();
		        	 cidMap = result.getCidMap() ;
	         }else{
	        	 html = message;
	         }
	         
	          
	         // create the message part    
	         MimeBodyPart msgBodyPart  = new MimeBodyPart();

	         String mimeType = addEncodingToMimeType(TEXT_HTML);
	         msgBodyPart.setContent(html, mimeType);
	         mp.addBodyPart(msgBodyPart);
	         Iterator it = cidMap.keySet().iterator();
	         while(it.hasNext()){
	        	  msgBodyPart= new MimeBodyPart();
	        	  Integer cid  = (Integer)it.next();
	        	  String file = (String)cidMap.get(cid);
	        	  
	        	  DataSource ds = new FileDataSource(file); 
	            String cidStr = "<" + cid.toString() + ">";
	            msgBodyPart.setDataHandler(new DataHandler(ds));
	            msgBodyPart.setHeader("Content-ID", cidStr);
	            mp.addBodyPart(msgBodyPart);
	         }
		}else{
			// Plain bodies get text/plain without the configured charset, unlike the authenticated
			// overload.
			MimeBodyPart text = new MimeBodyPart();
			text.setDisposition(MimeBodyPart.INLINE);
			text.setContent(message, TEXT_PLAIN);
			mp.addBodyPart(text);
		}
		
		// Attachments always follow the body and any embedded images, in Vector order.
		for (int i=0; i<attach.size(); i++) {
			//attach files
			
			MimeBodyPart file = new MimeBodyPart();
			File f = (File)attach.elementAt(i); 
			FileDataSource fds = new FileDataSource(f);
			DataHandler dh = new DataHandler(fds);
			file.setFileName(f.getName());
			file.setDisposition(MimeBodyPart.ATTACHMENT);		
			file.setDescription("Attached file: "+f.getName());				
			file.setDataHandler(dh);						
			mp.addBodyPart(file);
		}
		
		msg.setContent(mp);
		Transport.send(msg);
	}
	
	public static void sendHtml(MailAccount from,MailAccount to, 
			String subject,String message, String url) 
	throws 	IOException, AddressException, MessagingException{
		sendHtml(from, to, subject, message, url, false);
	}
	
	/**
	 * The body is sent as HTML only when sendBodyAsHtml is set; otherwise the HTML is built from
	 * the url, as sendHTML and sendHtmlAuthSmtp show.
	 */
	public static void sendHtml(MailAccount from,MailAccount to, 
			String subject,String message, String url, boolean sendBodyAsHtml) 
	throws 	IOException, AddressException, MessagingException{
		
		MailConfig mailConfig = Configuration.getInstance().getMailConfigurationManager();
		try {
			if (mailConfig.isAtuhenticate()) {
				sendHtmlAuthSmtp(mailConfig.getSmtpHost(), mailConfig.getSmtpPort(), 
						mailConfig.getUser(), mailConfig.getPassword(), from, to, subject, message, url,mailConfig.isTLS(),sendBodyAsHtml);
			} else {
				sendHTML(mailConfig.getSmtpHost(), mailConfig.getSmtpPort(), from, to, subject, message, url,sendBodyAsHtml);
			}
		} catch(Exception e) {
			
			SendFailedException sendException= null;
			String  failSent =to.getMailAddress();
			if(e instanceof SendFailedException){
				 sendException=(SendFailedException)e;
				 String failMsg = getFailSentAddress(sendException);
				 if(failMsg!=null){
						failSent=failMsg;
				 }
			}
			
			log.error("Failed to send HTML mail from "+from.getMailAddress()+" to "+failSent+", isAtuhenticate="+mailConfig.isAtuhenticate()+", isTLS="+mailConfig.isTLS(), e);
			
			// Same retry rule as sendMail: one unauthenticated resend only when no address was
			// delivered.
			if(sendException!=null && (sendException.getValidSentAddresses()==null || sendException.getValidSentAddresses().length==0)){
				//try again without authentication
				sendHTML(mailConfig.getSmtpHost(), mailConfig.getSmtpPort(), from, to, subject, message, url,sendBodyAsHtml);
			} else {
				rethrow(e);
			}
		}
	}
	
	public static void sendHtmlAuthSmtp(String smtp_host, int smtp_port, String user,String pwd,
			MailAccount from,MailAccount to, String subject, String body, String url, boolean isTLS)
	throws 	IOException, AddressException, MessagingException {
		sendHtmlAuthSmtp(smtp_host, smtp_port, user, pwd, from, to, subject, body, url, isTLS, false);
	}
	
	public static void sendHtmlAuthSmtp(String smtp_host, int smtp_port, String user,String pwd,
			MailAccount from,MailAccount to, String subject, String body, String url, boolean isTLS, boolean sendBodyAsHtml)
	throws 	IOException, AddressException, MessagingException {	
		
		Properties props = new Properties();
		props.put("mail.smtp.host", smtp_host);
		props.put("mail.smtp.sendpartial", "true");
		props.put("mail.smtp.port", String.valueOf(smtp_port)); //set the out-going SMTP port
		props.put("mail.smtp.auth", "true");
		if (isTLS) {
			props.put("mail.smtp.starttls.enable", "true");
			// hosts on the skip list use plain STARTTLS without the SSL socket factory
			boolean isSkipSmtpHost = isSkipSSLForSmtpHost(smtp_host);
			if (!isSkipSmtpHost) {				
				props.put("mail.smtp.socketFactory.port", String.valueOf(smtp_port));
			    props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			    props.put("mail.smtp.socketFactory.fallback", "false");
			}
		}
		Session session = Session.getInstance(props, null);
		Message msg = new MimeMessage(session);
		InternetAddress[] addr = new InternetAddress[to.getMailAddressCount()];
		for (int i=0; i<addr.length; i++) {
			addr[i] = new InternetAddress(to.getMailAddressAt(i));
		}
		msg.setRecipients(Message.RecipientType.TO, addr);
		InternetAddress from_addr = new InternetAddress(from.getMailAddress());
		msg.setFrom(from_addr);
		msg.setSubject(subject);
	
		MimeMultipart mp = new MimeMultipart();
		// create the message part    
        BodyPart msgBodyPart  = new MimeBodyPart();
        HTMLUtil htmlUtil = new HTMLUtil();
        String html = "";
        Map cidMap = new HashMap();
        
        // The body text is used only when sendBodyAsHtml is true; otherwise the HTML comes only
        // from the url, labelled "Go to view". A null parse result leaves the HTML part empty and
        // adds no images.
        HTMLParseResult result = null;
        if(sendBodyAsHtml){
        	result = htmlUtil.createStringFromBody(body);
        }
        else{
        	result = htmlUtil.createStringFromUrl(url, "Go to view"); 
        }
        if (result != null) {
        	html = result.getHtml();
        	cidMap = result.getCidMap() ;
         }
        
        msgBodyPart  = new MimeBodyPart();
        String mimeType = addEncodingToMimeType(TEXT_HTML);
        msgBodyPart.setContent(html, mimeType);
        mp.addBodyPart(msgBodyPart);
        
		Iterator it = cidMap.keySet().iterator();
		 while(it.hasNext()){
        	  msgBodyPart= new MimeBodyPart();
        	  Integer cid  = (Integer)it.next();
        	  String file = (String)cidMap.get(cid);
        	  
        	  DataSource ds = new FileDataSource(file); 
              String cidStr = "<" + cid.toString() + ">";
              msgBodyPart.setDataHandler(new DataHandler(ds));
              msgBodyPart.setHeader("Content-ID", cidStr);
              mp.addBodyPart(msgBodyPart);
         }
		
        msg.setContent(mp);
		Transport transport = session.getTransport("smtp");
		transport.connect(smtp_host, smtp_port, user, pwd);
		transport.sendMessage(msg, msg.getAllRecipients());
		transport.close();
	}
	
	
	public static void sendHTML(String smtp_host,int smtp_port,MailAccount from,MailAccount to, String subject, String body, String url) 
	throws 	IOException, AddressException, MessagingException, MalformedURLException {
		sendHTML(smtp_host, smtp_port, from, to, subject, body, url,false);
	}
	
	public static void sendHTML(String smtp_host,int smtp_port,MailAccount from,MailAccount to, String subject, String body, String url, boolean sendBodyAsHtml) 
	throws 	IOException, AddressException, MessagingException, MalformedURLException {

		// Headers first, through prepareHeader with name expansion.
		Message message = prepareHeader(smtp_host, smtp_port, from,to, subject);
		
		
		Properties props = new Properties();
//		Setup mail server
		props.setProperty("mail.transport.protocol", "smtp");
		props.setProperty("mail.host", "mail.example");
		// The "related" subtype marks the images as resources of the HTML part. The other builders
		// here use the default mixed subtype.
		MimeMultipart mp = new MimeMultipart("related");
		
		 
		// create the message part    
         BodyPart msgBodyPart  = new MimeBodyPart();
         HTMLUtil htmlUtil = new HTMLUtil();
         String html = "";
         Map cidMap = new HashMap();
         
         HTMLParseResult result = null;
         // replaceBody decides whether the body is substituted into a url template. A body already
         // rendered as HTML is sent as it is.
         boolean replaceBody = true;
         
         
         if(sendBodyAsHtml){
        	 result = htmlUtil.createStringFromBody(body);
        	 if (result != null) {
             	html = result.getHtml();
             	cidMap = result.getCidMap() ;
              }
        	 replaceBody = false;
         }else{
        	 // Without a url, nothing is fetched and html stays empty, so the body has no template
        	 // to go into.
        	 if (url != null) {
             	result = htmlUtil.createStringFromUrl(url, "Go to view");
             	if (result != null) {
                 	html = result.getHtml();
                 	cidMap = result.getCidMap() ;
                  }
        	 } 
             // A null body becomes empty so the substitution below always receives a string;
             // otherwise each LINE_BREAK token becomes "<br>".
             if(body == null){
            	 body = "";
             }else{
            	 body = ZalmerioUtil.replaceAll(body,LINE_BREAK,"<br>");
             }
         }
         
         if(html!=null){
        	 if(replaceBody){
	        	 // Substitutes the body into the template at the [ZALMERIO_TEXT] placeholder.
	        	 html = ZalmerioUtil.replaceAll(html, "[ZALMERIO_TEXT]"	, body);
        	 }
        	 
             msgBodyPart  = new MimeBodyPart();
             String mimeType = addEncodingToMimeType(TEXT_HTML);
             msgBodyPart.setContent(html, mimeType);
             mp.addBodyPart(msgBodyPart);
         }
		
         // Image parts are added only when a parse result exists, one per map entry, with the same
         // Content-ID form as the other builders.
         if(result != null){
	        Iterator it = result.getCidMap().keySet().iterator();
			 while(it.hasNext()){
	        	  msgBodyPart= new MimeBodyPart();
	        	  Integer cid  = (Integer)it.next();
	        	  String file = (String)cidMap.get(cid);
	        	  
	        	  DataSource ds = new FileDataSource(file); 
	              String cidStr = "<" + cid.toString() + ">";
	              msgBodyPart.setDataHandler(new DataHandler(ds));
	              msgBodyPart.setHeader("Content-ID", cidStr);
	              mp.addBodyPart(msgBodyPart);
	         }
         }
			
		
		message.setContent(mp);
		Transport.send(message);
	}

	
	public static void main(String[] args) throws Exception {
		MailAccount from = new MailAccount();
		from.setMailAddress("someone@mailbox.example");
		
		MailAccount to = new MailAccount();
		to.setMailAddress("someone@mailbox.example");
		
		File f = new File("defaultroot/logeye/images/ui/lock.jpg");
		
		Vector v = new Vector();
		v.add(f);
		sendHTML("mail.example",25,from,to,"test","", "I II III");
	}

	@Override
	public JobStatus getJobStatus() {
		return null;
	}
	public Account getFrom() {
		return from;
	}
	public Account getTo() {
		return to;
	}
	public String getSubject() {
		return subject;
	}
	public String getMessage() {
		return message;
	}
	public void setFrom(MailAccount from) {
		this.from = from;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public void setTo(MailAccount to) {
		this.to = to;
	}
	
	/**
	 * Adds Mime-Type encoding
	 * @param mimeType
	 * @return
	 */
	protected static String addEncodingToMimeType(String mimeType) {
		
		// The property is read on each call. For example, "UTF-8" turns "text/html" into
		// "text/html; charset=UTF-8", while a missing or empty value returns the type unchanged.
		String mimeTypeEncoding = Configuration.getInstance().getPropertiesManager().getProperty("mail.html.encoding",null);
		
		if(StringUtil.isNotEmpty(mimeTypeEncoding)) {					
			mimeType = mimeType + "; charset=" + mimeTypeEncoding;
		}
		
		return mimeType;
	}
	
}
