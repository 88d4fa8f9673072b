/*
 * Holds a tracker's default login and moves it to and from an IssueTrackingConfig XML element. The
 * password is kept decrypted in memory and written as hex through CryptoUtil.
 */
package zalmerio.eye.issuetracking;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.crypto.CryptoUtil;

public class IssueTrackingConfiguration implements Cloneable
{
	//	 Logger
	protected Logger log = Logger.getLogger( IssueTrackingConfiguration.class );
	
	//----------------------------------------
	// >>> Issue tracking configuration XML configuration tags
	public static final String ISSUE_TRACKING_CONFIG_ELE = "IssueTrackingConfig";
	protected static final String DEFAULT_USERNAME_ATT = "defaultUsername";
	protected static final String DEFAULT_PASSWORD_ATT = "defaultPassword";

	protected String defaultUsername;
	protected String defaultPassword;
	
	/**
	 * 
	 * @param configuration
	 */
	public void setConfiguration( Element configuration )
	{
		if ( configuration != null )
		{
			// DOM getAttribute yields an empty string for a missing attribute, so the username
			// becomes "" rather than null when absent.
			setDefaultUsername( configuration.getAttribute( DEFAULT_USERNAME_ATT ) );
			
			String password = configuration.getAttribute( DEFAULT_PASSWORD_ATT );
			
			// Only a non-empty attribute is decrypted. If decryption throws, the error is logged
			// and the previous password is kept.
			if ( password != null && password.length() > 0 )
			{
				try
				{
					password = CryptoUtil.decryptFromHex( password );
					setDefaultPassword( password );
				}
				catch ( Exception e )
				{
					log.error( "Failed to decrypt password", e );
				}
			}
		}
	}

	public Element getConfiguration( Document doc )
	{
		Element elem = doc.createElement( ISSUE_TRACKING_CONFIG_ELE );
		
		// The username is written whenever it is non-null, even if it is empty.
		if ( getDefaultUsername() != null )
		{
			elem.setAttribute( DEFAULT_USERNAME_ATT, getDefaultUsername() );
		}
		
		// The password is saved only alongside a non-empty username. An empty password still
		// qualifies, since hasDefaultPassword only checks for null.
		if ( hasDefaultUsername() && hasDefaultPassword() )
		{
			String encriptedPassword = getDefaultPassword();
			
			try
			{
				String result = CryptoUtil.encryptToHex( encriptedPassword );
				
				// A null encryption result or an exception leaves the password attribute out of
				// the element.
				if ( result != null )
				{
					encriptedPassword = result;
					elem.setAttribute( DEFAULT_PASSWORD_ATT, encriptedPassword );
				}
			}
			catch ( Exception e )
			{
				log.error( "Failed to encrypt password", e );
			}
		}	
		
		return elem;
	}

	/**
	 * @return the defaultUsername
	 */
	public String getDefaultUsername()
	{
		return defaultUsername;
	}

	/**
	 * @param defaultUsername the defaultUsername to set
	 */
	public void setDefaultUsername( String defaultUsername )
	{
		this.defaultUsername = defaultUsername;
	}
	
	public boolean hasDefaultUsername()
	{
		return defaultUsername != null && defaultUsername.length() > 0;
	}

	/**
	 * @return the defaultPassword
	 */
	public String getDefaultPassword()
	{
		return defaultPassword;
	}

	/**
	 * @param defaultPassword the defaultPassword to set
	 */
	public void setDefaultPassword( String defaultPassword )
	{
		this.defaultPassword = defaultPassword;
	}
	
	public boolean hasDefaultPassword()
	{
		return defaultPassword != null ;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// A shallow copy is enough here because both fields are immutable Strings.
		return super.clone();
	}
}
