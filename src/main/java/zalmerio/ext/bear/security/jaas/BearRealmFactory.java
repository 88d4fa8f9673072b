/*
 * Builds and configures BearRealm instances from an XML element. setConfiguration reads mapping
 * file paths, header keys, guest settings, query strings, a debug flag, a QA file name and a
 * database account into fields. updateConfiguration writes the same fields back onto an element,
 * and createRealm copies them into a freshly loaded realm. setConfiguration therefore has to run
 * before createRealm for configured values to take effect; otherwise the field defaults are used.
 */
package zalmerio.ext.bear.security.jaas;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.jaas.Realm;
import zalmerio.eye.jaas.base.ZalmerioRealmFactory;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class BearRealmFactory extends ZalmerioRealmFactory {
	protected static final String POLICY_MAPPING_FILE_ATT = "policyMappingFile";
	protected static final String ROLE_ADMIN_FILE_ATT = "roleAdminMappingFile"; 
	protected static final String ROLE_GROUP_FILE_ATT = "roleGroupMappingFile";
	protected static final String SNAC_HEADER_KEY_ATT = "snacHeaderKey";
	protected static final String USERNAME_HEADER_KEY_ATT = "usernameHeaderKey";
	protected static final String GUEST_ACCOUNT_ATT = "guestAccount";
	protected static final String USE_GUEST_ACCOUNT_ATT = "useGuestAccount";
	protected static final String ACCOUNT_TAG = "Account";
	protected static final String GET_SERVERS_STMT_ATT = "getServersQuery";
	protected static final String GET_USER_ROLE_STMT_ATT = "getUserRoleQuery";
	protected static final String GET_USER_AUTH_STMT_ATT = "getUserAuthQuery";
	protected static final String GET_USER_NAME_STMT_ATT = "getUserNameQuery";
	protected static final String DEBUG_ATT = "debug";
	protected static final String QA_FILE_ATT = "qaFile";
	public static final String GUEST_ACCOUNT = "guest";
	protected String roleToPolicyMappingFile;
	protected String roleToAdminMappingFile; 
	protected String roleToGroupMappingFile; 
	/**
	 * These defaults also serve as the fallbacks in setConfiguration, so a missing header
	 * attribute keeps them.
	 */
	protected String snacIdHeaderKey = "DID";
	protected String usernameHeaderKey = "SnacsName";
	protected String guestAccount = GUEST_ACCOUNT;
	/**
	 * The field starts false, but setConfiguration sets it to true when the useGuestAccount
	 * attribute is absent.
	 */
	protected boolean useGuestAccount = false;
	/**
	 * This is the database account handed to the realm; it stays null when the configuration has
	 * no Account child.
	 */
	protected DBAccount dbAuthAccount = null;
	/**
	 * The query strings stay null until setConfiguration fills them with either the configured
	 * text or its built-in defaults.
	 */
	protected String getServersStmt = null;
	protected String getUserAuthStmt = null;
	protected String getUserRoleStmt = null;
	protected String getUserNameStmt = null;
	protected boolean debug = false;
	protected String qaFile = null;
	
	private static Logger log = Logger.getLogger(BearRealmFactory.class);
	
	/**
	 * The parent reads its own attributes first, then this class reads its own; any missing
	 * attribute falls back to the default given here, and the mapping file paths default to the
	 * empty string.
	 */
	public void setConfiguration(Element elem) {
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "Realm factory, entering factory set configuration");
		super.setConfiguration(elem);
		roleToPolicyMappingFile = XMLUtil.getAttribute(elem, POLICY_MAPPING_FILE_ATT, "");
		roleToAdminMappingFile = XMLUtil.getAttribute(elem, ROLE_ADMIN_FILE_ATT, "");
		roleToGroupMappingFile = XMLUtil.getAttribute(elem, ROLE_GROUP_FILE_ATT, "");
		guestAccount = XMLUtil.getAttribute(elem, GUEST_ACCOUNT_ATT, GUEST_ACCOUNT);
		useGuestAccount = XMLUtil.getAttribute(elem, USE_GUEST_ACCOUNT_ATT, true);
		snacIdHeaderKey = XMLUtil.getAttribute(elem, SNAC_HEADER_KEY_ATT, snacIdHeaderKey);
		usernameHeaderKey = XMLUtil.getAttribute(elem, USERNAME_HEADER_KEY_ATT, usernameHeaderKey);
		// The Account child is first looked up in the shared AddressBook by its id attribute, so
		// an account already registered there is reused rather than added a second time.
		Element dbAuthAccountElem = XMLUtil.getFirstElementByTagName(elem, ACCOUNT_TAG);
	    if (dbAuthAccountElem != null) {
	    	String id = dbAuthAccountElem.getAttribute("id");
	    	if (id != null && id.length() > 0) {
	    		Account a = AddressBook.getInstance().getAccountById(id);
	    		if (a != null) {
	    			// A found account is cast to DBAccount, so an id naming another kind of
	    			// account throws ClassCastException.
	    			dbAuthAccount = (DBAccount)a;
	    		}
	    	}
	    	// With no id, or an id that is not found, a new account is created from the element
	    	// and configured from it. It is then added to the AddressBook and saved, so a later
	    	// configuration with the same id finds it.
	    	if (dbAuthAccount == null) {
	    		dbAuthAccount = (DBAccount)Configurator.createInstance(dbAuthAccountElem);
	    		dbAuthAccount.setConfiguration(dbAuthAccountElem);
	    		AddressBook.getInstance().addAccount(dbAuthAccount);
	    		AddressBook.getInstance().saveAddressBook();
	    	}
	    }
	    // Each default query except the server list takes the snacs id as its single parameter.
	    getServersStmt = XMLUtil.getAttribute(elem, GET_SERVERS_STMT_ATT, "select distinct SERVER from xplog_auth");
	    getUserRoleStmt = XMLUtil.getAttribute(elem, GET_USER_ROLE_STMT_ATT, "select ROLE from xplog_role where SNACS_ID=?");
	    getUserAuthStmt = XMLUtil.getAttribute(elem, GET_USER_AUTH_STMT_ATT, "select distinct SERVER from xplog_auth where SNACS_ID=?");
	    getUserNameStmt = XMLUtil.getAttribute(elem, GET_USER_NAME_STMT_ATT, "select distinct USER_NAME from xplog_auth where SNACS_ID=?");
	    debug = XMLUtil.getAttribute(elem, DEBUG_ATT, false);
	    qaFile = XMLUtil.getAttribute(elem, QA_FILE_ATT, "");
	}

	/**
	 * The parent writes its attributes first, then this method writes the fields back as
	 * attributes on elem; null file paths and a null guest name become empty strings.
	 */
	public void updateConfiguration(Document doc, Element elem) {
		super.updateConfiguration(doc, elem);
		elem.setAttribute(POLICY_MAPPING_FILE_ATT, (roleToPolicyMappingFile != null) ? roleToPolicyMappingFile : "");
		elem.setAttribute(ROLE_ADMIN_FILE_ATT, (roleToAdminMappingFile != null) ? roleToAdminMappingFile : "");
		elem.setAttribute(ROLE_GROUP_FILE_ATT, (roleToGroupMappingFile != null) ? roleToGroupMappingFile : "");
		elem.setAttribute(GUEST_ACCOUNT_ATT, (guestAccount != null) ? guestAccount : "");
		elem.setAttribute(USE_GUEST_ACCOUNT_ATT, String.valueOf(useGuestAccount));
		// The case setting comes from the parent's field and is written under this literal
		// attribute name.
		elem.setAttribute("ignoreCaseSensitive", String.valueOf(ignoreCaseSensitive));
	    elem.setAttribute(SNAC_HEADER_KEY_ATT, snacIdHeaderKey);
	    elem.setAttribute(USERNAME_HEADER_KEY_ATT, usernameHeaderKey);
	    // The account is written as a child element of elem rather than as an attribute; nothing
	    // is added when it yields no element.
	    if (dbAuthAccount != null) {
	    	Element e = dbAuthAccount.getConfiguration(doc);
	    	if (e != null) {
	    		elem.appendChild(e);
	    	}
	    }
	    elem.setAttribute(GET_SERVERS_STMT_ATT, getServersStmt);
	    elem.setAttribute(GET_USER_ROLE_STMT_ATT, getUserRoleStmt);
	    elem.setAttribute(GET_USER_AUTH_STMT_ATT, getUserAuthStmt);
	    elem.setAttribute(GET_USER_NAME_STMT_ATT, getUserNameStmt);
	    elem.setAttribute(DEBUG_ATT, String.valueOf(debug));
	    // qaFile is written only when it is set, so a null value leaves any existing attribute on
	    // elem as it is.
	    if (qaFile != null) {
	    	elem.setAttribute(QA_FILE_ATT, qaFile);
	    }
	}

	/**
	 * The users, groups and policies files are each resolved by prefixing
	 * Configuration.ZALMERIO_ROOT_PATH, and every configured value is then pushed onto the new
	 * realm.
	 */
	public Realm createRealm() throws Exception {
		
		BearRealm realm = new BearRealm(new File(Configuration.ZALMERIO_ROOT_PATH + usersFile),
				new File(Configuration.ZALMERIO_ROOT_PATH + groupsFile), 
				new File(Configuration.ZALMERIO_ROOT_PATH + policiesFile));
		// Without a configured encoder, setPasswordEncoder is not called on the realm.
		if (passwordEncoder != null) {
			realm.setPasswordEncoder(passwordEncoder);
		}
		realm.setIgnoreCaseSensitive(ignoreCaseSensitive);
		realm.load();
		// The three mapping file paths are passed as stored, without the root path prefix used for
		// the users, groups and policies files.
		realm.loadRoleToPolicy(roleToPolicyMappingFile);
		realm.loadRoleToAdminOrDev(roleToAdminMappingFile);
		realm.loadRoleToGroup(roleToGroupMappingFile);
		realm.setSnacIdHeader(snacIdHeaderKey);
		realm.setDisplayNameHeader(usernameHeaderKey);
		realm.setUseGuestAccount(useGuestAccount);
		realm.setGuestAccount(guestAccount);
		realm.setDbAuthAccount(dbAuthAccount);
		realm.setGetServersStmt(getServersStmt);
		realm.setGetUserRoleStmt(getUserRoleStmt);
		realm.setGetUserAuthStmt(getUserAuthStmt);
		realm.setGetUserNameStmt(getUserNameStmt);
		realm.setDebug(debug);
		// The QA file name is stored on the realm and then read immediately.
		realm.setQaFile(qaFile);
		realm.readQaFile(qaFile);
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "Realm factory, return realm - " + realm);
		return realm;
	}
}
