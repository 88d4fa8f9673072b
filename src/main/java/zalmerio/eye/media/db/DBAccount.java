/*
 * Holds database connection settings (JDBC driver, user, password, connection string and data
 * source names) and round-trips them through the attributes of an XML element. setConfiguration
 * reads the attributes and decrypts the password with CryptoUtil when useEncrypt is "true".
 * getConfiguration writes them back, and the inherited mode decides whether the password is
 * encrypted, left plain or omitted. getDatabaseType falls back to the driver type when no database
 * type was given.
 */
package zalmerio.eye.media.db;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.media.Account;
import zalmerio.eye.util.crypto.CryptoUtil;

public class DBAccount extends Account {
	static Logger log = Logger.getLogger(DBAccount.class);
	public final String USE_ENCRYPT_PWD = "useEncrypt";
	public String driverName = null;
	public String userName = null;
	public String password = null;
	public String connectionString = null;
	public String driverType = null;
	/**
	 * Overwritten both when reading, from the useEncrypt attribute, and when writing, from the
	 * mode.
	 */
	protected boolean useEncrypt = true;
	protected String jdbcType = null;

	protected String databaseType = null;
	protected String dataSourceName = null;
	protected String dataSourceEnvPath = null;

	protected String jndiContext = null;
	protected String jndiProviderUrl = null;

	public static final String TYPE_DB = "db";
	public final String ATT_DRIVER_NAME = "DriverName";
	public final String ATT_USER_NAME = "UserName";
	public final String ATT_PASSWORD = "Password";
	public final String ATT_CONNECTION_STRING = "ConnectionString";
	public final String ATT_DRIVER_TYPE = "DriverType";
	public final String ATT_JDBC_TYPE = "JdbcType";
	public final String ATT_DATABASE_TYPE = "databaseType";

	public final String DATA_SOURCE_NAME = "dsName";
	public final String DATA_SOURCE_ENV_PATH = "dsEnvPath";
	public final String JNDI_CONTEXT = "jndiContext";
	public final String JNDI_PROVIDER_URL = "jndiProviderUrl";

	public String getType() {
		return TYPE_DB;
	}

	public String getTypeForDisplay() {
		return "Database";
	}

	public void setDriverName(String _driverName) {
		driverName = _driverName;
	}

	public String getDriverName() {
		return driverName;
	}

	public void setUserName(String _userName) {
		userName = _userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setPassword(String _password) {
		password = _password;
	}

	public String getPassword() {
		return password;
	}

	public void setDriverType(String _driverType) {
		driverType = _driverType;
	}

	public String getDriverType() {
		return driverType;
	}

	public void setConnectionString(String _connectionString) {
		connectionString = _connectionString;
	}

	public String getConnectionString() {
		return connectionString;
	}

	public void setJdbcType(String _jdbcType) {
		jdbcType = _jdbcType;
	}

	public String getJdbcType() {
		return jdbcType;
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setDriverName(elem.getAttribute(ATT_DRIVER_NAME));
		try {
			// If reading throws, the exception is dropped and the previous user name is kept.
			setUserName(elem.getAttribute(ATT_USER_NAME));
		} catch (Exception ce) {
		}

		String useEncryptStr = elem.getAttribute(USE_ENCRYPT_PWD);
		if (useEncryptStr != null && useEncryptStr.trim().length() > 0) {
			// Only the exact text "true" enables decryption, and a missing or blank attribute
			// means the password is plain text.
			useEncrypt = useEncryptStr.equals("true");
		} else {
			useEncrypt = false;
		}

		String passwd = null;
		try {
			passwd = elem.getAttribute(ATT_PASSWORD);
		} catch (Exception ce) {
		}

		if (useEncrypt && passwd != null) {
			try {
				passwd = CryptoUtil.decryptFromHex(passwd);
			} catch (Exception e) {
				log.error("Failed to decrypt password - ", e);
			}
		}

		setPassword(passwd);
		setConnectionString(elem.getAttribute(ATT_CONNECTION_STRING));
		setDriverType(elem.getAttribute(ATT_DRIVER_TYPE));
		setJdbcType(elem.getAttribute(ATT_JDBC_TYPE));
		setDataSourceName(elem.getAttribute(DATA_SOURCE_NAME));
		setDataSourceEnvPath(elem.getAttribute(DATA_SOURCE_ENV_PATH));
		setDatabaseType(elem.getAttribute(ATT_DATABASE_TYPE));
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		// Records the runtime class name, so a subclass is written under its own name.
		elem.setAttribute("classKey", this.getClass().getName());
		elem.setAttribute(ATT_DRIVER_NAME, getDriverName());
		if (userName != null)
			elem.setAttribute(ATT_USER_NAME, getUserName());
		// mode 2 leaves the password out, mode 1 keeps it in plain text
		useEncrypt = mode != 2;
		// Mode 2 writes neither the Password nor the useEncrypt attribute, so a password "abc" is
		// simply absent from the element.
		if (mode == 2) {
			String passwd = "";
		} else {
			String passwd = getPassword();
			// Mode 1 writes the plain password and marks it useEncrypt="false".
			if (passwd != null && mode != 1) {
				String result = null;
				try {
					result = CryptoUtil.encryptToHex(passwd);
					if (result != null)
						passwd = result;
				} catch (Exception e) {
					log.error("Failed to encrypt password", e);
				}
			}
			// Any mode other than 1 or 2 writes useEncrypt="true" with the hex text, while mode 1
			// writes "false" with the plain text. If encryption fails, the plain password is
			// written but still marked "true".
			elem.setAttribute(USE_ENCRYPT_PWD, String.valueOf(mode != 1));
			elem.setAttribute(ATT_PASSWORD, passwd);
		}
		elem.setAttribute(ATT_CONNECTION_STRING, getConnectionString());
		elem.setAttribute(ATT_DRIVER_TYPE, getDriverType());
		// These optional attributes are written only when non-null. Values loaded from absent
		// attributes come back from getAttribute as empty text, so they are written back as empty
		// attributes.
		if (jdbcType != null)
			elem.setAttribute(ATT_JDBC_TYPE, getJdbcType());
		if (dataSourceName != null)
			elem.setAttribute(DATA_SOURCE_NAME, getDataSourceName());
		if (dataSourceEnvPath != null)
			elem.setAttribute(DATA_SOURCE_ENV_PATH, getDataSourceEnvPath());
		if (databaseType != null)
			elem.setAttribute(ATT_DATABASE_TYPE, databaseType);

		return elem;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	public String getDataSourceEnvPath() {
		return dataSourceEnvPath;
	}

	public void setDataSourceEnvPath(String dataSourceEnvPath) {
		this.dataSourceEnvPath = dataSourceEnvPath;
	}

	public String getDatabaseType() {
		// A null or empty databaseType yields the driver type; for example, databaseType "" with
		// driverType "t1" returns "t1".
		return (databaseType == null || databaseType.length() == 0) ? getDriverType()
				: databaseType;
	}

	public void setDatabaseType(String databaseType) {
		this.databaseType = databaseType;
	}

	public boolean isVerifiable() {
		return true;
	}
}
