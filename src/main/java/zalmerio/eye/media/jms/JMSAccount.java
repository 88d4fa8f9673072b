/*
 * Holds the settings of a JMS connection account: the JNDI provider url, context factory, user,
 * password and credentials, the queue and topic connection factory names, and a separate JMS user
 * and password. setConfiguration reads them from an XML element's attributes, decrypting both
 * passwords from hex when useEncrypt is "true". getConfiguration writes them back, using the
 * inherited mode to blank, keep or encrypt the passwords and recording the matching useEncrypt
 * flag.
 */
package zalmerio.eye.media.jms;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.crypto.CryptoUtil;

/**
 *	Credentials sample: java.naming.security.credentials=guest
 */

public class JMSAccount extends Account
{
	static Logger log = Logger.getLogger(JMSAccount.class);

	public final static String TYPE_JMS = "jms";
	
	public static final String ATT_JNDI_URL = "jndiURL";
	public static final String ATT_JNDI_CTX_FAC = "jndiContextFactory";
	public static final String ATT_JNDI_USER = "jndiUser";
	public static final String ATT_JNDI_PWD = "jndiPassword";
	public static final String ATT_JNDI_CRED = "jndiCredentials";
	public static final String ATT_JMS_Q_KEY = "queueConnectionFactory";
	public static final String ATT_JMS_TOPIC_KEY = "topicConnectionFactory";
	public static final String ATT_JMS_PWD = "jmsPassword";
	public static final String ATT_JMS_USR = "jmsUser";
	public static final String USE_ENCRYPT_PWD = "useEncrypt";
	public static final String JNDI_DEF_CONTEXT = "org.exolab.jms.jndi.InitialContextFactory";
	public static final String JNDI_DEF_PROVIDER_URL = "tcp://localhost:3035";
	public static final String JNDI_DEF_TOPIC_FACTORY = "JmsTopicConnectionFactory";
	public static final String JNDI_DEF_QUEUE_FACTORY = "JmsQueueConnectionFactory";

	protected String jndiProviderUrl = null;
	protected String jndiContextFactory = null;
	protected String conectionFactoryKey = null;
	protected String topicConectionFactoryKey = null;
	protected String queueConectionFactoryKey = null;
	protected String userName = "";
	protected String password = "";
	protected String securityType = null;
	protected String credentials = ""; 
	protected String jmsUserName = "";
	protected String jmsPassword = "";
	/**
	 * Overwritten by every setConfiguration call, which sets it to false unless the attribute says
	 * "true".
	 */
	protected boolean useEncrypt = true;
	
	
	@Override
	public String getType()
	{
		return TYPE_JMS;
	}

	
	@Override
	public String getTypeForDisplay()
	{
		return "JMS";
	}

	
	public String getConectionFactoryKey()
	{
		return conectionFactoryKey;
	}

	
	public void setConectionFactoryKey(String conectionFactoryKey)
	{
		this.conectionFactoryKey = conectionFactoryKey;
	}

	
	public String getJndiContextFactory()
	{
		return jndiContextFactory;
	}

	
	public void setJndiContextFactory(String jndiContextFactory)
	{
		this.jndiContextFactory = jndiContextFactory;
	}

	
	public String getJndiProviderUrl()
	{
		return jndiProviderUrl;
	}

	
	public void setJndiProviderUrl(String jndiProviderUrl)
	{
		this.jndiProviderUrl = jndiProviderUrl;
	}

	
	@Override
	public String getPassword()
	{
		return password;
	}

	
	@Override
	public void setPassword(String password)
	{
		this.password = password;
	}

	
	public String getSecurityType()
	{
		return securityType;
	}

	
	public void setSecurityType(String securityType)
	{
		this.securityType = securityType;
	}

	
	public String getUserName()
	{
		return userName;
	}

	
	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	
	public String getTopicConectionFactoryKey()
	{
		return topicConectionFactoryKey;
	}

	
	public void setTopicConectionFactoryKey(String topicConectionKey)
	{
		this.topicConectionFactoryKey = topicConectionKey;
	}

	
	public String getQueueConectionFactoryKey()
	{
		return queueConectionFactoryKey;
	}

	
	public void setQueueConectionFactoryKey(String queueConectionKey)
	{
		this.queueConectionFactoryKey = queueConectionKey;
	}

	
	public String getCredentials()
	{
		return credentials;
	}

	
	public void setCredentials(String credentials)
	{
		this.credentials = credentials;
	}

	
	
	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		
		String useEncryptStr = elem.getAttribute(USE_ENCRYPT_PWD);
		if( useEncryptStr != null && useEncryptStr.trim().length() > 0 )
		{
			// Only the exact text "true" enables decryption; "TRUE" or "yes" disable it.
			useEncrypt = useEncryptStr.equals("true");
		}
		else
		{
			useEncrypt = false;
		}
		
		// DOM getAttribute returns "" for a missing attribute, so absent settings are stored as
		// empty strings, not null.
		setJndiProviderUrl(elem.getAttribute(JMSAccount.ATT_JNDI_URL));
		setJndiContextFactory(elem.getAttribute(JMSAccount.ATT_JNDI_CTX_FAC));
		setUserName(elem.getAttribute(JMSAccount.ATT_JNDI_USER));

		String password = XMLUtil.getAttribute(elem, ATT_JNDI_PWD, "");
		if(useEncrypt)
		{
			try
			{
				// If decryption fails, the stored text is kept as the password and the error is
				// only logged.
				password = CryptoUtil.decryptFromHex(password);
			}
			catch(Exception e)
			{
				log.error("Failed to decrypt password - ", e);
			}
		}
		
		setPassword(password);
		
		setCredentials(elem.getAttribute(JMSAccount.ATT_JNDI_CRED));
		setQueueConectionFactoryKey( elem.getAttribute(JMSAccount.ATT_JMS_Q_KEY));
		setTopicConectionFactoryKey(elem.getAttribute(JMSAccount.ATT_JMS_TOPIC_KEY));

		String jmsPassword = XMLUtil.getAttribute(elem, ATT_JMS_PWD, "");
		if(useEncrypt)
		{
			try
			{
				jmsPassword = CryptoUtil.decryptFromHex(jmsPassword);
			}
			catch(Exception e)
			{
				log.error("Failed to decrypt password - ", e);
			}
		}
		setJmsPassword(jmsPassword);
		
		setJmsUserName(elem.getAttribute(JMSAccount.ATT_JMS_USR));
	}


	@Override
	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		// Names this class so the element can be matched back to JMSAccount when it is read.
		elem.setAttribute("classKey", "zalmerio.eye.media.jms.JMSAccount");
		
		elem.setAttribute(JMSAccount.ATT_JNDI_URL, getJndiProviderUrl());
		elem.setAttribute(JMSAccount.ATT_JNDI_CTX_FAC, getJndiContextFactory());
		elem.setAttribute(JMSAccount.ATT_JMS_Q_KEY, getQueueConectionFactoryKey());
		elem.setAttribute(JMSAccount.ATT_JMS_TOPIC_KEY, getTopicConectionFactoryKey());
		elem.setAttribute(JMSAccount.ATT_JNDI_USER, getUserName() == null ? "": getUserName());
		
		String password;
		// Mode 2 writes empty passwords, mode 1 writes them as plain text, and any other mode
		// hex-encrypts them. An encryption failure falls back to writing the plain value.
		if(mode == 2)
			password = "";
		else
		{
			password = getPassword();
			if( password != null && mode != 1 )
			{
				try
				{
					password = CryptoUtil.encryptToHex(password);
				}
				catch(Exception e)
				{
					log.error("failed to encrypt pwd for jms account", e);
				}
			}
			if( password == null )
				password = "";
		}
		if( password != null )
			elem.setAttribute(JMSAccount.ATT_JNDI_PWD, password);
		else
			elem.setAttribute(JMSAccount.ATT_JNDI_PWD, "");

		elem.setAttribute(JMSAccount.ATT_JNDI_CRED, getCredentials() == null ? "" : getCredentials());

		String jmsPassword;
		if(mode == 2)
			jmsPassword = "";
		else
		{
			jmsPassword = getJmsPassword();
			if( jmsPassword != null && mode != 1 )
			{
				try
				{
					jmsPassword = CryptoUtil.encryptToHex(jmsPassword);
				}
				catch(Exception e)
				{
					log.error("failed to encrypt pwd for jms account", e);
				}
			}
			if( jmsPassword == null )
				jmsPassword = "";
		}
		
		if( jmsPassword != null )
			elem.setAttribute(JMSAccount.ATT_JMS_PWD, jmsPassword);	
		else
			elem.setAttribute(JMSAccount.ATT_JMS_PWD, "");
		
		elem.setAttribute(JMSAccount.ATT_JMS_USR, getJmsUserName() == null ? "" : getJmsUserName());
		// True only when the passwords above were encrypted, so setConfiguration decrypts exactly
		// what was written here.
		elem.setAttribute(USE_ENCRYPT_PWD, String.valueOf(mode != 2 && mode != 1));
		return elem;
	}


	
	public String getJmsPassword()
	{
		return jmsPassword;
	}


	
	public void setJmsPassword(String jmsPassword)
	{
		this.jmsPassword = jmsPassword;
	}


	
	public String getJmsUserName()
	{
		return jmsUserName;
	}


	
	public void setJmsUserName(String jmsUserName)
	{
		this.jmsUserName = jmsUserName;
	}
	
	
	/**
	 * Always reports that the account can be verified.
	 */
	@Override
	public boolean isVerifiable()
	{
		return true;
	}


	
	public boolean isUseEncrypt()
	{
		return useEncrypt;
	}


	
	public void setUseEncrypt(boolean useEncrypt)
	{
		this.useEncrypt = useEncrypt;
	}
}
