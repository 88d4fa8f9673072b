/*
 * Holds Hadoop connection settings (address, port, user, password and extra parameters) and
 * converts them to and from XML element attributes. setConfiguration reads the attributes and
 * decrypts the password from hex when the stored flag says it is encrypted. getConfiguration
 * writes them back, using the inherited mode to choose an encrypted, plaintext or empty password.
 * hasSameConnectionSettings compares port, address, user and password.
 */
package zalmerio.eye.media.dfs.hdfs;

import java.io.Serializable;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.crypto.CryptoUtil;

public class HDFSAccount extends Account implements Serializable {

	private static final long serialVersionUID = -1847352017593006594L;
	
	static Logger log = Logger.getLogger(HDFSAccount.class);
	/**
	 * These attribute names are instance fields, not static, so they are reachable only through an
	 * instance.
	 */
	public final String ATT_NET_ADD = "NetAddress";
	public final String ATT_PORT = "Port";
	public final String ATT_USER_NAME = "UserName";
	public final String ATT_PWD = "Password";
	public final String USE_ENCRYPT_PWD = "useEncrypt";
	public final String PARAMETERS_ATT = "parameters";	
	public static final String TYPE_HDFS = "hdfs";
	protected String netaddress = null;
	/**
	 * Replaced whenever setConfiguration runs, because that method always parses the port
	 * attribute.
	 */
	protected int port = 21;
	protected String user = null;
	protected String password = null;
	protected boolean useEncrypt = true;
	protected Properties parameters = null;

	public HDFSAccount() {
		super();
	}

	@Override
	public void setPassword(String pass) {
		password = pass;
	}

	@Override
	public String getPassword() {
		return password;
	}

	public void setUserName(String u) {
		user = u;
	}

	public String getUserName() {
		return user;
	}

	public void setNetAddress(String a) {
		netaddress = a;
	}

	public String getNetAddress() {
		return netaddress;
	}

	@Override
	public String getHost() {
		return getNetAddress();
	}

	public void setPort(int prt) {
		port = prt;
	}

	public int getPort() {
		return port;
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setNetAddress(elem.getAttribute(ATT_NET_ADD));
		setUserName(elem.getAttribute(ATT_USER_NAME));
		String useEncryptStr = elem.getAttribute(USE_ENCRYPT_PWD);
		// A missing or blank flag means the password is stored as plaintext and is read without
		// decryption.
		if (useEncryptStr != null && useEncryptStr.trim().length() > 0) {
			useEncrypt = useEncryptStr.equals("true");
		} else {
			// old - unencrypted
			useEncrypt = false;
		}
		String passwd = elem.getAttribute(ATT_PWD);
		if (useEncrypt) {
			try {
				// If decryption fails, the error is logged and the hex text is kept as the
				// password.
				passwd = CryptoUtil.decryptFromHex(passwd);
			} catch (Exception e) {
				log.error("Failed to decrypt password - ", e);
			}
		}
		setPassword(passwd);

		// DOM returns an empty string for an absent attribute. An absent port therefore makes
		// parseInt throw NumberFormatException, and the parameters below are not read.
		setPort(Integer.parseInt(elem.getAttribute(ATT_PORT)));

		String paramString = XMLUtil.getAttribute(elem, PARAMETERS_ATT, null);
		// When the attribute is absent or empty, any parameters already set stay unchanged.
		if (paramString != null && paramString.length() > 0) {
			parameters = ZalmerioUtil.getPropertiesFromString(paramString);
		}
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey", "zalmerio.eye.media.dfs.hdfs.HDFSAccount");
		elem.setAttribute(ATT_NET_ADD, getNetAddress());
		elem.setAttribute(ATT_PORT, String.valueOf(getPort()));
		elem.setAttribute(ATT_USER_NAME, getUserName());
		// Mode 2 ignores useEncrypt for this call only.
		boolean useEncrypt = mode == 2 ? false : this.useEncrypt;

		String passwd = null;
		// Mode 2 writes an empty password flagged as unencrypted. Mode 1 writes the password as
		// plaintext. Other modes encrypt it when useEncrypt is set.
		if (mode == 2) {
			passwd = "";
		} else {
			passwd = getPassword();
			if (passwd != null && useEncrypt) {
				if (mode == 1) {
					// do nothing
				} else {
					try {
						String result = CryptoUtil.encryptToHex(passwd);
						if (result != null) {
							passwd = result;
						}
					} catch (Exception e) {
						log.error("Failed to encrypt password", e);
					}
				}
			}
		}
		// useEncrypt is written as true only when the password was encrypted above (not in modes 1
		// and 2).
		if (passwd != null) {
			// When the password is null, neither the flag nor the password attribute is written.
			elem.setAttribute(USE_ENCRYPT_PWD, String.valueOf(useEncrypt && mode != 1));
			elem.setAttribute(ATT_PWD, passwd);
		}

		Properties params = getParameters();
		// Parameters are written only when at least one is set.
		if (params != null && params.size() > 0) {
			String parametersString = ZalmerioUtil.getStringFromProperties(params);
			if (parametersString != null && parametersString.length() > 0) {
				elem.setAttribute(PARAMETERS_ATT, parametersString);
			}
		}
		return elem;
	}

	@Override
	public String getType() {
		return HDFSAccount.TYPE_HDFS;
	}

	@Override
	public String getTypeForDisplay() {
		return "Hadoop";
	}

	public boolean isUseEncrypt() {
		return useEncrypt;
	}

	public void setUseEncrypt(boolean useEncrypt) {
		this.useEncrypt = useEncrypt;
	}

	@Override
	public boolean isVerifiable() {
		return true;
	}

	@Override
	public boolean hasSameSettings(Account acc) {
		// Another HDFS account is compared field by field; any other account type falls back to
		// the parent comparison.
		if (acc instanceof HDFSAccount)
			return hasSameConnectionSettings((HDFSAccount) acc);
		return super.hasSameSettings(acc);
	}

	/**
	 * A null argument counts as equal. Port is compared first, then address, user and password,
	 * where two nulls match and one null does not. Parameters and useEncrypt take no part in the
	 * comparison.
	 */
	public boolean hasSameConnectionSettings(HDFSAccount acc) {
		boolean result = true;
		if (acc != null) {
			result = (getPort() == acc.getPort());
			if (result) {
				if ((getNetAddress() == null && acc.getNetAddress() != null) || (getNetAddress() != null && acc.getNetAddress() == null)
						|| (getNetAddress() != null && !getNetAddress().equals(acc.getNetAddress())))
					result = false;
				if (result) {
					if ((getUserName() == null && acc.getUserName() != null) || (getUserName() != null && acc.getUserName() == null)
							|| (getUserName() != null && !getUserName().equals(acc.getUserName())))
						result = false;
					if (result) {
						if ((getPassword() == null && acc.getPassword() != null) || (getPassword() != null && acc.getPassword() == null)
								|| (getPassword() != null && !getPassword().equals(acc.getPassword())))
							result = false;
					}
				}
			}
		}
		return result;
	}

	public Properties getParameters() {
		return parameters;
	}

	public void setParameters(Properties parameters) {
		this.parameters = parameters;
	}
}
