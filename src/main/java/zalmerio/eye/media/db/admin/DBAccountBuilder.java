/*
 * Abstract base for turning a database account into editable fields and back. updateFromAccount
 * copies a stored DBAccount into the fields and hands its connection string to the subclass parser
 * together with the formats from the driver info. updateDbAccount goes the other way, creating an
 * account through the subclass if none is held and filling it, with the connection string built by
 * createConnectionString. verifyAccount and saveAccount both run updateDbAccount first, so they
 * act on the current field values. Subclasses supply the parsing, the building and the account
 * creation, and override initDefaults for per-database defaults.
 */
package zalmerio.eye.media.db.admin;

import org.apache.log4j.Logger;

import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.media.db.XpoDriverInfo;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.ZalmerioUtil;

public abstract class DBAccountBuilder {
    
    protected Logger log = Logger.getLogger(getClass());

    public static final int FORMAT_HOST_COLUMN = 0;
    public static final int FORMAT_PORT_COLUMN = 1;
    public static final int FORMAT_DBNAME_COLUMN = 2;
    public static final int FORMAT_EXTRA_COLUMN = 3;

    /**
     * Driver description that the connection-string formats and default names come from; several
     * methods do nothing or fall back to empty values while it is null.
     */
    protected XpoDriverInfo driverInfo;
    protected String host;
    protected String port;
    protected String dbName;
    protected String charset;
    protected String extraInfo;
    /**
     * Account being edited; set from outside through setDbAccount or created on demand by
     * updateDbAccount.
     */
    protected DBAccount dbAccount;

    /**
     * These start empty rather than null, while the fields further down start null;
     * updateDbAccountData turns null name, driver and credential values into empty strings anyway.
     */
    protected String xpoName = ""; 
	protected String xpoDesc = ""; 
	protected String dbDriverName = "";
	protected String dbDriverType = "";
	protected String connectionString = "";
	protected String userName = "";
	protected String password = "";
	protected String id; 
	protected String databaseType = null; 
	protected String dataSourceName = null; 
	protected String dataSourceEnvPath = null;
	protected String driverName = null;
    protected String forwardUrl;
    /**
     * When false, saveAccount still refreshes the account object but does not write it to the
     * address book.
     */
    protected boolean enableSave = true;
    protected boolean isTxExpoAccount = false;
    protected boolean isTxExpoOnlineAccount = false;
    protected boolean defaultAccount = false;
    protected boolean enabled = true;


    public DBAccountBuilder() {
        super();
    }
    
    public String getCharset() {
		return charset;
	}
    public void setCharset(String charset) {
		this.charset = charset;
	}
    public String getDbName() {
        return dbName;
    }
    public void setDbName(String dbName) {
        this.dbName = dbName;
    }
    public XpoDriverInfo getDriverInfo() {
        return driverInfo;
    }
    /**
     * Also copies the driver's type into dbDriverType, so setting the driver overrides any type
     * set earlier.
     */
    public void setDriverInfo(XpoDriverInfo driverInfo) {
        this.driverInfo = driverInfo;
        setDbDriverType(driverInfo.getType());
    }
    public String getExtraInfo() {
        return extraInfo;
    }
    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }
    public String getHost() {
        return host;
    }
    public void setHost(String host) {
        this.host = host;
    }
    public String getPort() {
        return port;
    }
    public void setPort(String port) {
        this.port = port;
    }
    
    public String getXpoDesc() {
		return xpoDesc;
	}
	public void setXpoDesc(String xpoDesc) {
		this.xpoDesc = xpoDesc;
	}
	public String getXpoName() {
		return xpoName;
	}
	public void setXpoName(String xpoName) {
		this.xpoName = xpoName;
	}
	public String getDbDriverName() {
		return dbDriverName;
	}
	public void setDbDriverName(String dbDriverName) {
		this.dbDriverName = dbDriverName;
	}
	public String getDbDriverType() {
		return dbDriverType;
	}
	public void setDbDriverType(String dbDriverType) {
		this.dbDriverType = dbDriverType;
	}
	public String getConnectionString() {
		return connectionString;
	}
	public void setConnectionString(String connectionString) {
		this.connectionString = connectionString;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getForwardUrl() {
		return forwardUrl;
	}
	public void setForwardUrl(String forwardUrl) {
		this.forwardUrl = forwardUrl;
	}
	public boolean isEnableSave() {
		return enableSave;
	}
	public void setEnableSave(boolean enableSave) {
		this.enableSave = enableSave;
	}

	/**
	 * Does nothing without an account; otherwise copies the account fields first and then lets the
	 * subclass split the account's connection string into the builder's parts.
	 */
	public void updateFromAccount() {
        if (dbAccount == null) {
            return;
        }
        updateAccountInfo();
        updateDataFromConnStr(dbAccount.getConnectionString());
    }
    
    protected void updateAccountInfo() {
        setXpoName(dbAccount.getAccountName());
        setXpoDesc(dbAccount.getDescription());
        setDbDriverName(dbAccount.getDriverName());
        setDbDriverType(dbAccount.getDriverType());
        setConnectionString(dbAccount.getConnectionString());
        setUserName(dbAccount.getUserName());
        setPassword(dbAccount.getPassword());
        setId(dbAccount.getId());
        setDatabaseType(dbAccount.getDatabaseType());
        setDataSourceName(dbAccount.getDataSourceName());
        setDataSourceEnvPath(dbAccount.getDataSourceEnvPath());
        setEnabled(dbAccount.isEnabled());
    }
    
	/**
	 * Creates the account through the subclass on first use and reuses it afterwards, so repeated
	 * calls fill the same object.
	 */
	public DBAccount updateDbAccount() {
		if (dbAccount == null) {
			dbAccount = createDBAccount();
		}
		updateDbAccountData(dbAccount);
		return dbAccount;
		
	}
	
	/**
	 * Name, description, driver and credentials are always written, null becoming an empty string;
	 * database type, data source fields and id are written only when set, so an existing account
	 * keeps its own values for them.
	 */
	protected void updateDbAccountData(DBAccount acc) {
		acc.setAccountName(getXpoName() == null ? "" : getXpoName());
		acc.setDescription(getXpoDesc() == null ? "" : getXpoDesc());
		acc.setDriverName(getDbDriverName() == null ? "" : getDbDriverName());
		acc.setDriverType(getDbDriverType() == null ? "" : getDbDriverType());
		acc.setUserName(getUserName() == null ? "" : getUserName());
		acc.setPassword(getPassword() == null ? "" : getPassword());
		if (getDatabaseType() != null) {
			acc.setDatabaseType(getDatabaseType());
		}
		if (getDataSourceName() != null) {
			acc.setDataSourceName(getDataSourceName());
		}
		if (getDataSourceEnvPath() != null) {
			acc.setDataSourceEnvPath(getDataSourceEnvPath());
		}
		// The connection string is rebuilt from the fields each time rather than taken from the
		// connectionString field.
		String conStr = createConnectionString();
		acc.setConnectionString(conStr == null ? "" : conStr);
		acc.setEnabled(isEnabled());
		if (id != null) {
			acc.setId(id);
		}
	}
    
    /**
     * Stores a clone of the given account and then loads the fields from that clone.
     */
    public void updateFromAccount(DBAccount acc) {
    	setDbAccount(acc);
    	updateFromAccount();
    }
    
    /**
     * Returns null when the driver has no format. A single format comes back as a one-element
     * array; a bracketed list such as "[a],[b]" loses its outer brackets to become "a],[b", which
     * is then split on the "],[" separator.
     */
    protected String[] getConnFormats() {
    	String formatStr = driverInfo.getConnStringFormat();
    	if (formatStr == null || formatStr.length() == 0)
			return null;
		
		// several formats are written as "[f1],[f2],..."
		String[] result = new String[] { formatStr };
		if (formatStr.startsWith("[")) {
			formatStr = formatStr.substring(1, formatStr.length() - 1);
			result = ZalmerioUtil.split(formatStr, "],[");
		}
    	return result;
    }
    
    public void updateDataFromConnStr(String connString) {
        // getConnFormats reads driverInfo, so parsing is skipped while no driver is set.
        if (driverInfo == null) {
            return;
        }
        updateDataFromConnStr(connString, getConnFormats());
	}
    
    public abstract void updateDataFromConnStr(String connString, String[] connStringFormats);
    
    public abstract DBAccount createDBAccount();
    
    public abstract String createConnectionString();

    protected DBAccount createDBaccount() {
        return new DBAccount();
    }

    public DBAccount getDbAccount() {
        return dbAccount;
    }

    /**
     * If clone fails, the error is logged and the previously held account stays in place.
     */
    public void setDbAccount(DBAccount dbAccount) {
        try {
			this.dbAccount  = (DBAccount)dbAccount.clone();
		}
		catch (CloneNotSupportedException e) {
			log.error("Failed to clone account", e);
		}
    }
    
    /**
     * Subclasses call this first and then override port, user name or extra info; without driver
     * info the name fields become empty.
     */
    public void initDefaults() {
        setXpoName(driverInfo == null ? "" : driverInfo.getXpoDriverName());
        setDbDriverName(driverInfo == null ? "" : driverInfo.getDriverName());
        setHost("localhost");
        setDbName("");
    }
    
	/**
	 * Pushes the current fields into the account before verifying it; returns false when no
	 * DBMedia is found for the account, and true when no account exists.
	 */
	public boolean verifyAccount() {
        updateDbAccount();
		if (dbAccount != null) {
			DBMedia media = (DBMedia) MediaManager.newInstace().getMediaByAccount(dbAccount);
			return media == null ? false : media.verify(dbAccount);
		}
		return true;
	}
    
    /**
     * Saves with a null user context.
     */
    public void saveAccount() {
    	saveAccount(null);
    }
	
    /**
     * Refreshes the account even when saving is disabled. The account is added first, then its
     * default flag is set or cleared to match isDefaultAccount, and only then is the address book
     * persisted.
     */
    public void saveAccount(UserContext userContext) {
        updateDbAccount();
        if (isEnableSave()) {
            AddressBook adbok = AddressBook.getInstance();
            if (dbAccount != null) {
                adbok.addAccount(dbAccount, userContext);
				if (isDefaultAccount()) {
					adbok.setAsDefault(dbAccount);
				}
				else {
					adbok.removeAsDefault(dbAccount);
				}
                adbok.saveAddressBook();
            }
        }
    }
    
    /**
     * Description for the extra info field; the base returns null.
     */
    public String getExtraInfoDescription() {
        return null;
    }
   
    public String getDefaultDbName() {
        return "";
    }
    
	public boolean isTxExpoAccount() {
		return isTxExpoAccount;
	}
	
	public void setTxExpoAccount(boolean isTxExpoAccount) {
		this.isTxExpoAccount = isTxExpoAccount;
	}
	
	public boolean isTxExpoOnlineAccount() {
		return isTxExpoOnlineAccount;
	}
    
	public void setTxExpoOnlineAccount(boolean isTxExpoOnlineAccount) {
		this.isTxExpoOnlineAccount = isTxExpoOnlineAccount;
	}
	
	public String getDatabaseType() {
		return databaseType;
	}
	
	public void setDatabaseType(String databaseType) {
		this.databaseType = databaseType;
	}
	
	public String getDataSourceEnvPath() {
		return dataSourceEnvPath;
	}
	
	public void setDataSourceEnvPath(String dataSourceEnvPath) {
		this.dataSourceEnvPath = dataSourceEnvPath;
	}
	
	public String getDataSourceName() {
		return dataSourceName;
	}
	
	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}
	public boolean isDefaultAccount() {
		return defaultAccount;
	}
	public void setDefaultAccount(boolean defaultAccount) {
		this.defaultAccount = defaultAccount;
	}
	
	public String getDriverName() {
		return driverName;
	}
	
	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
