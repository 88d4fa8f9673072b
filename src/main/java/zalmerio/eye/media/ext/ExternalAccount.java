/*
 * An Account for external media that is saved to and loaded from an XML Element.
 * setConfiguration(Element) reads the address, user, password, encryption flag, port, a parameters
 * string and an optional nested Configuration element holding a JSON object, then runs the init
 * hook. getConfiguration(Document) writes the same data back, and the inherited mode decides how
 * the password is written. The getJsonConfigurationValue overloads read typed values from that
 * JSON with fallbacks. setConfiguration(JSONObject) also reruns init, so subclasses can derive
 * settings in init either way.
 */
package zalmerio.eye.media.ext;

import java.io.Serializable;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.media.Account;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.crypto.CryptoUtil;

public class ExternalAccount extends Account implements Serializable {

	private static final long serialVersionUID = 3706729860793367507L;

	static Logger log = Logger.getLogger(ExternalAccount.class);

	protected String netaddress = null;
	/**
	 * Default only until setConfiguration runs, which replaces it with the Port attribute, passing
	 * -1 as the fallback to XMLUtil.
	 */
	protected int port = 21;
	protected String user = null;
	protected String password = null;
	/**
	 * Starts true, but setConfiguration sets it false whenever the useEncrypt attribute is missing
	 * or blank.
	 */
	protected boolean useEncrypt = true;
	protected Properties parameters = null;
	/**
	 * Read once per instance from the media.external.connectionTimeout property, 15000 if absent;
	 * neither XML method reads or writes it.
	 */
	protected long connectionTimeOut = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("media.external.connectionTimeout", 15000);

	protected String externalAccountType;
	protected JSONObject configuration;

	public static final String ATT_NET_ADD = "NetAddress";
	public static final String ATT_PORT = "Port";
	public static final String ATT_USER_NAME = "UserName";
	public static final String ATT_PWD = "Password";
	public static final String USE_ENCRYPT_PWD = "useEncrypt";
	public static final String PARAMETERS_ATT = "parameters";
	public static final String ATT_EXTERNAL = "isExternal";
	public static final String CONFIGURATION_TAG = "Configuration";

	public static final String TYPE_EXTERNAL_ACCOUNT="external";

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setNetAddress(elem.getAttribute(ATT_NET_ADD));
		setUserName(elem.getAttribute(ATT_USER_NAME));
		String useEncryptStr = elem.getAttribute(USE_ENCRYPT_PWD);

		if (useEncryptStr != null && useEncryptStr.trim().length() > 0) {
			// Only the exact text true enables decryption: True, or a padded value such as '
			// true', gives false, since trim is used only for the blank test.
			useEncrypt = useEncryptStr.equals("true");
		} else {
			useEncrypt = false;
		}
		String passwd = elem.getAttribute(ATT_PWD);
		if (useEncrypt) {
			// If decryption throws, the error is logged and the attribute text is kept as the
			// password.
			try {
				passwd = CryptoUtil.decryptFromHex(passwd);
			} catch (Exception e) {
				log.error("Failed to decrypt password - ", e);
			}
		}
		setPassword(passwd);
		setPort(XMLUtil.getAttribute(elem, ATT_PORT, -1));
		String paramString = XMLUtil.getAttribute(elem, PARAMETERS_ATT, null);
		// When the attribute is absent or empty, parameters keeps whatever value it already had;
		// configuration is likewise kept when the element is missing or its JSON does not parse.
		if (paramString != null && paramString.length() > 0) {
			parameters = ZalmerioUtil.getPropertiesFromString(paramString);
		}

		Element e = XMLUtil.getFirstElementByTagName(elem, CONFIGURATION_TAG);
		if (e != null)
		{
			String jsonInitStr = XMLUtil.getElementData(e);
			if (jsonInitStr != null)
			{

				JSONParser jsonParser = new JSONParser();
				try
				{
					Object obj = jsonParser.parse(jsonInitStr);
					// Valid JSON that is not an object, such as an array, is dropped without a log
					// entry.
					if (obj instanceof JSONObject)
					{
						configuration = (JSONObject)obj;
					}
				}
				catch (Exception e1) {
					log.error("Failed to parse json string " + jsonInitStr + " for external account " + getExternalAccountType(), e1);
				}
			}
		}

		// init runs after every field above is set, so overrides see the loaded values.
		init();
	}

	protected void init() {

	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("classKey", this.getClass().getName());
		elem.setAttribute(ATT_NET_ADD, getNetAddress());
		elem.setAttribute(ATT_PORT, String.valueOf(getPort()));
		elem.setAttribute(ATT_USER_NAME, getUserName());
		elem.setAttribute(ATT_EXTERNAL, "true");
		// Mode 2 writes an empty password and ignores useEncrypt for this call only.
		boolean useEncrypt = mode == 2 ? false : this.useEncrypt;

		String passwd =null;
		// Traced by mode: mode 2 writes an empty password; mode 1 writes the stored password as
		// plain text; any other mode with useEncrypt on and a non-null password writes the hex
		// form from CryptoUtil.encryptToHex, and an encryption failure is logged.
		if (mode == 2) {
			passwd = "";
		} else {
			passwd = getPassword();
			if (passwd != null && useEncrypt && mode != 1) {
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
		// A null password, possible only outside mode 2, leaves out both the password and
		// useEncrypt attributes, so a later load reads useEncrypt as blank and therefore false.
		if (passwd != null) {
			// useEncrypt is written as true only when the password was encrypted above (not in mode
			// 1 or mode 2).
			elem.setAttribute(USE_ENCRYPT_PWD, String.valueOf(useEncrypt && mode != 1));
			elem.setAttribute(ATT_PWD, passwd);
		}
		Properties params = getParameters();
		// Empty properties add no attribute, which on load leaves parameters untouched.
		if (params != null && params.size() > 0) {
			String parametersString = ZalmerioUtil.getStringFromProperties(params);
			if (parametersString != null && parametersString.length() > 0 ) {
				elem.setAttribute(PARAMETERS_ATT, parametersString);
			}
		}
		if (configuration != null)
		{
			String jsonInitStr = configuration.toJSONString();

			Element e = doc.createElement(CONFIGURATION_TAG);
			// The JSON text goes into a CDATA section so it is not escaped; setConfiguration reads
			// it back through XMLUtil.getElementData.
			e.appendChild(doc.createCDATASection(jsonInitStr));
			elem.appendChild(e);
		}
		return elem;
	}

	public String getJsonConfigurationValue(JSONObject configuration, String key, String defaultValue) {
		// A value that is present but not a String fails the cast with ClassCastException;
		// defaultValue is used only when the key is missing or maps to null.
		String result = (String)configuration.get(key);
		if (result == null && defaultValue != null) {
			result = defaultValue;
		}
		return result;
	}

	public long getJsonConfigurationValue(JSONObject configuration, String key, long defaultValue) throws Exception {
		Object result = configuration.get(key);
		if (result == null) {
			return defaultValue;
		}
		else
		{
			// json-simple parses whole numbers as Long, so 42 comes back directly. The string 42
			// goes through Long.parseLong, which throws NumberFormatException on bad text. Any
			// other type, such as 4.2 parsed as Double, raises the Exception below.
			if (result instanceof Long) {
				return (Long)result;
			}
			else if (result instanceof String) {
				return Long.parseLong((String)result);
			}
			else {
				throw new Exception("Value of " + key + " is not of type long");
			}
		}
	}

	public double getJsonConfigurationValue(JSONObject configuration, String key, double defaultValue) throws Exception {
		Object result = configuration.get(key);
		if (result == null) {
			return defaultValue;
		}
		else
		{
			// Only a Double or numeric text succeeds: 2.5 and the string 3 give 2.5 and 3.0, but
			// an integer such as 3 arrives from json-simple as a Long and raises the Exception.
			if (result instanceof Double) {
				return (Double)result;
			}
			else if (result instanceof String) {
				return Double.parseDouble((String)result);
			}
			else {
				throw new Exception("Value of " + key + " is not of type double");
			}
		}
	}

	@Override
	public String getTypeForDisplay() {
		// A null externalAccountType shows as External Account null through string concatenation.
		return "External Account " + getExternalAccountType();
	}

	@Override
	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String getPassword() {
		return password;
	}

	public void setUserName(String user) {
		this.user = user;
	}

	public String getUserName() {
		return user;
	}

	public void setNetAddress(String netaddress) {
		this.netaddress = netaddress;
	}

	public String getNetAddress() {
		return netaddress;
	}

	@Override
	public String getHost() {
		return getNetAddress();
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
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

	public Properties getParameters() {
		return parameters;
	}

	public void setParameters(Properties parameters) {
		this.parameters = parameters;
	}

	public long getConnectionTimeOut() {
		return connectionTimeOut;
	}

	public void setConnectionTimeOut(long connectionTimeOut) {
		this.connectionTimeOut = connectionTimeOut;
	}

	 @Override
	 public String getType() {
	 	return TYPE_EXTERNAL_ACCOUNT;
	 }

	 @Override
	 public String getSubType() {
	 	return getExternalAccountType();
	 }

	public String getExternalAccountType() {
		return externalAccountType;
	}

	public void setExternalAccountType(String externalAccountType) {
		this.externalAccountType = externalAccountType;
	}

	public JSONObject getConfiguration() {
		return configuration;
	}

	public void setConfiguration(JSONObject configuration) {
		// Reruns init so subclasses can rebuild anything they derive from the JSON.
		this.configuration = configuration;
		init();
	}
}
