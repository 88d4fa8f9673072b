/*
 * Turns WebSeal header or cookie tokens into a user name, using WebSeal settings held as the base
 * class's SSO configuration. Header and cookie tokens both pass through decryptToken, which
 * decrypts them with the configured LTPA key, password and cipher only when the configuration
 * marks tokens as encrypted, and otherwise returns them unchanged. Cookie tokens then have the
 * user name extracted by parsing them against the cookie user key pattern.
 */
package zalmerio.eye.jaas.webseal;

import java.text.MessageFormat;

import zalmerio.eye.jaas.sso.SSOConfiguration;
import zalmerio.eye.jaas.sso.SSOValidator;
import zalmerio.eye.jaas.webseal.LTPAUtils.LtpaTokenResult;
import zalmerio.eye.jaas.webseal.LTPAUtils.LtpaUtils;

public class WebSealValidator extends SSOValidator {

	@Override
	protected SSOConfiguration createDefaultConf() {
		
		// A null path makes createWebSealConf load the default configuration file.
		return WebSealConfiguration.createWebSealConf(null);
	}

	/**
	 * Returns the websealConf.
	 * @return WebSealConfiguration
	 */
	public WebSealConfiguration getWebSealConf() {
		// The cast fails with ClassCastException if the stored SSO configuration is not a
		// WebSealConfiguration.
		return (WebSealConfiguration)getSSOConf();
	}

	/**
	 * Sets the websealConf.
	 * @param websealConf The websealConf to set
	 */
	public void setWebSealConf(WebSealConfiguration websealConf) {
		setSSOConf(websealConf);
	}
	
	protected String decryptToken(String token)
	{
		String tmpToken = token;
		if(ssoConf != null && ssoConf instanceof WebSealConfiguration)
		{
			WebSealConfiguration websealConf = (WebSealConfiguration)ssoConf;
			if(websealConf.isEncryptedToken())
			{
				String key      = websealConf.getLtpa3DESKey();
				String password = websealConf.getLtpaPassword(); 
				String cipher   = websealConf.getLtpaCipher();  
				// Once tokens are marked encrypted, the result starts as null, so a failed
				// decryption or empty user info yields null rather than the raw token.
				tmpToken = null;
				try{
					LtpaTokenResult result = LtpaUtils.decryptToken(token, key, password, cipher);
					if(result != null && result.getUserInfo() != null && result.getUserInfo().length() > 0)
					{
						tmpToken = result.getUserInfo();
					}
				}catch(Exception e)
				{
					log.error("Failed to decrypt token");
				}
			}
		}
		return tmpToken;
	}
	
	
	
	@Override
	protected String decryptHeaderToken(String token) {
		
		return decryptToken(token);
	}


	@Override
	protected String decryptCookieToken(String token) {
		String tmpToken = token;
		// A null result from decryptToken skips pattern parsing and is returned as null.
		tmpToken = decryptToken(tmpToken);

		if(tmpToken != null && ssoConf != null && ssoConf instanceof WebSealConfiguration)
		{
			WebSealConfiguration websealConf = (WebSealConfiguration)ssoConf;
			// the cookie user key is a MessageFormat pattern; its first argument is the user name
			if(websealConf.getCookieUserKey() != null && websealConf.getCookieUserKey().length() > 0)
			{
				try
				{
					MessageFormat format = new MessageFormat(websealConf.getCookieUserKey());

					// For example, pattern "u:{0}" with token "u:jdoe" gives data[0] = "jdoe"; a
					// token that does not match throws ParseException, which is logged, and the
					// decrypted token is kept.
					Object[] data = format.parse(tmpToken);

					if(data != null && data.length > 0)
					{
						tmpToken = (String)data[0];
					}
				}catch(Exception e)
				{
					log.error("Failed to parse cookie with format " + websealConf.getCookieUserKey(),e);
				}
			}
		}

		return tmpToken;
	}

	/**
	 * Standalone check that parses a sample cookie value with a fixed pattern and prints the first
	 * argument; no validator method calls it.
	 */
	public static void main(String[] args) throws Exception {
		String tst = "u:user\\:ldap.example\\:389/uid=jdoe,cn=people,dc=organizationName,dc=com%1219361179281%dI8CxUr7Xc4O2bPp57g0KMbRgQQs00IcJf+EoQUcaZuz8i7SOp08Uq4tikwcJ5xIgwhSeWLFIuW9VAjZe2Ux5FIU+znrQxkXZKrD3IdwLyMcJ/K1chog7YqqExQm4M0n3j6p+SYysBIKCmx545p4Q5TLI+VMbBXtvFLnO+DY2qg=";
		MessageFormat format = new MessageFormat("u:{0}\\{1}");
		Object[] data = format.parse(tst);
		if(data != null && data.length > 0)
		{
			tst = (String)data[0];
		}
		System.out.println("tst = " + tst);


	}

}
