/*
 * Holds FTP connection settings (host, port, user name and password) and converts them to and from
 * XML attributes, encrypting the password as hex through CryptoUtil when enabled. The inherited
 * mode field controls how the password is written. hasSameSettings compares two FTP accounts by
 * port, host, user name and password, and uses the base check for other account types.
 */
package zalmerio.eye.media.ftp;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.util.crypto.CryptoUtil;

public class FTPAccount extends Account{

	static Logger log = Logger.getLogger(FTPAccount.class);
	
	public final String ATT_NET_ADD = "NetAddress";
    public final String ATT_PORT = "Port";
    public final String ATT_USER_NAME = "UserName";
    public final String ATT_PWD = "Password";
    public final String USE_ENCRYPT_PWD = "useEncrypt";
    
    public static final String TYPE_FTP = "ftp";
    
    protected String netaddress = null;
    /**
     * Defaults to 21, the standard FTP control port, until it is set or read from configuration.
     */
    protected int port = 21;
    protected String user = null;
    protected String password = null;
    /**
     * True for new accounts, but setConfiguration makes it false when the attribute is missing or
     * blank.
     */
    protected boolean  useEncrypt = true;
   
    public void setPassword(String _password) {
        password = _password;
    }

    public String getPassword() {
        return password;
    }

    public void setUserName(String _user) {
        user = _user;
    }

    public String getUserName() {
        return user;
    }

    public void setNetAddress(String _address) {
        netaddress = _address;
    }

    public String getNetAddress() {
        return netaddress;
    }
    
    public String getHost() {
    	return getNetAddress();
    }
    
    public void setPort(int _port) {
        port = _port;
    }

    public int getPort() {
        return port;
    }
    
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        setNetAddress(elem.getAttribute(ATT_NET_ADD));
        setUserName(elem.getAttribute(ATT_USER_NAME));
        String useEncryptStr = elem.getAttribute(USE_ENCRYPT_PWD);
        if(useEncryptStr != null && useEncryptStr.trim().length() > 0){
            useEncrypt = useEncryptStr.equals("true");
        }else{
            // Configurations without the flag are read as holding a plain password.
            useEncrypt = false;
        }
        String passwd = elem.getAttribute(ATT_PWD);
        if(useEncrypt){
            try {
                passwd = CryptoUtil.decryptFromHex(passwd);
            } catch (Exception e) {
                // If decryption throws, passwd still holds the stored text, and that text becomes
                // the password.
                log.error("Failed to decrypt password - ",e);
            }
        }
        setPassword(passwd);
        
        // An absent Port attribute gives an empty string, which makes parseInt throw
        // NumberFormatException after the other fields are already set.
        setPort(Integer.parseInt(elem.getAttribute(ATT_PORT)));
    }
    
    public Element getConfiguration(Document doc){
        Element elem = super.getConfiguration(doc);
        elem.setAttribute("classKey","zalmerio.eye.media.ftp.FTPAccount");
        elem.setAttribute(ATT_NET_ADD,getNetAddress());
        elem.setAttribute(ATT_PORT, String.valueOf(getPort()));
        elem.setAttribute(ATT_USER_NAME ,getUserName());
        
        // Mode 2 disables encryption for this write only.
        boolean encrypt = mode == 2 ? false : useEncrypt;
        // For example, with useEncrypt true, mode 2 writes an empty password with useEncrypt
        // "false", mode 1 writes the plain password with "false", and any other mode writes the
        // hex ciphertext with "true".
        String passwd;
        if(mode == 2) {
    		passwd = "";
    	} else { 
    		passwd = getPassword();
    		// Mode 1 writes the plain password, flagged as not encrypted.
    		if(encrypt && mode != 1){			
				try {
					String result = CryptoUtil.encryptToHex(passwd);
					if(result != null){
						passwd = result;
					}
				} catch (Exception e) {
					log.error("Failed to encrypt password", e);
				}
			}
    	}
        
        // True only when the password was encrypted above, so readers decrypt only then.
        elem.setAttribute(USE_ENCRYPT_PWD,String.valueOf(encrypt && mode != 1));
        elem.setAttribute(ATT_PWD, passwd);
        
        return elem;
    }

	public String getType() {
		return TYPE_FTP;
	}
	
	public String getTypeForDisplay() {
		return "FTP";
	}

	public boolean isUseEncrypt() {
		return useEncrypt;
	}

	public void setUseEncrypt(boolean useEncrypt) {
		this.useEncrypt = useEncrypt;
	}
	
	public boolean isVerifiable() {
		return true;
	}

	public boolean hasSameSettings(Account acc) {
		if(acc instanceof FTPAccount) {
			return hasSameConnectionSettings((FTPAccount)acc);
		}
		return super.hasSameSettings(acc);
	}
	
	/**
	 * Checks port first, then host, user name and password, each null-aware: two nulls match, null
	 * against a value does not, and otherwise equals decides. A null argument counts as matching.
	 */
	public boolean hasSameConnectionSettings(FTPAccount acc) {
		boolean result = true;
		if(acc != null) {
			result = getPort() == acc.getPort();
			if(result) {
				if((getNetAddress() == null && acc.getNetAddress() != null)
				 ||(getNetAddress() != null && acc.getNetAddress() == null)
				 ||(getNetAddress() != null && !getNetAddress().equals(acc.getNetAddress()))) {
					result = false;
				}
				if(result) {
					if((getUserName() == null && acc.getUserName()!= null)
					 ||(getUserName()!= null && acc.getUserName()== null)
					 ||(getUserName() != null && !getUserName().equals(acc.getUserName()))) {
						result = false;
					}			
					if(result) {
						if((getPassword() == null && acc.getPassword()!= null)
						 ||(getPassword()!= null && acc.getPassword()== null)
						 ||(getPassword() != null && !getPassword().equals(acc.getPassword()))) {
							result = false;
						}
					}
				}
			}
		}
		return result;
	}
}
