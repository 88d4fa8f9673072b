/*
 * Builds and configures a realm that combines file-based users, groups and policies with
 * entitlement lookups and request-header user identification. setConfiguration reads one XML
 * element into the fields, updateConfiguration writes the same fields back as attributes and child
 * elements, and createRealm passes them to a new realm. setConfiguration must run before
 * createRealm: the three mapping paths start null and the entitlements client is created only
 * there. Fields inherited from the base class (usersFile, groupsFile, policiesFile,
 * passwordEncoder, ignoreCaseSensitive) are read by createRealm but set outside this class. The
 * initial values of the pattern, header and guest fields remain in force whenever the XML omits
 * them.
 */
package zalmerio.ext.citigroup.security.jaas;

import com.citi.cibtech.elf.elfentitlements.service.ELFEntitlementsImpl;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.ext.citigroup.security.thirdparty.CitiGroupEntitlement;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.jaas.Realm;
import zalmerio.eye.jaas.base.ZalmerioRealmFactory;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class CitiGroupRealmFactory extends ZalmerioRealmFactory {

	/**
	 * Element and attribute names shared by setConfiguration and updateConfiguration, so a saved
	 * element can be read back unchanged.
	 */
	protected static final String CITIGROUP_ENTITLEMENT_TAG = "CitigroupEntitlement";
	protected static final String ELF_ENTITLEMETNS_IMPL_CLIENT = "ELFEntitlementsImplClient";
	protected static final String ELF_CONFIG_FILE_ATT = "configFile";
	protected static final String ELF_ENT_POINT_ATT = "endPoint";
	protected static final String POLICY_MAPPING_FILE_ATT = "policyMappingFile";
	protected static final String ROLE_ADMIN_FILE_ATT = "roleAdminMappingFile";
	protected static final String ROLE_GROUP_FILE_ATT = "roleGroupMappingFile";
	
	protected static final String APP_PARAM_PATTERN_TAG = "AppParamPattern";
	protected static final String USER_HEADER_KEY_TAG = "UserHeaderKey";
	protected static final String USER_HEADER_KEY_ATT = "key";
	protected static final String USER_ID_PATTERN_TAG = "UserIdPattern";

	protected static final String GUEST_ACCOUNT_ATT = "guestAccount";
	protected static final String USE_GUEST_ACCOUNT_ATT = "useGuestAccount";
	
	public static final String GUEST_ACCOUNT = "guest";
	
	/**
	 * Entitlements client created with its no-argument constructor in setConfiguration and handed
	 * to each realm that createRealm builds.
	 */
	protected ELFEntitlementsImpl citigroupEntitlement;
	
	/**
	 * Optional pluggable entitlement object built from its child element; it stays null on a fresh
	 * factory when that element is absent.
	 */
	protected CitiGroupEntitlement cgEntitlement;

	protected String applicationIdToMetaDataMappingFile;
	/**
	 * Each path defaults to an empty string when its attribute is missing; createRealm passes them
	 * to the realm loaders as they are, without prefixing the root path.
	 */
	protected String roleToPolicyMappingFile;
	protected String roleToAdminMappingFile;
	protected String roleToGroupMappingFile;
	
	/**
	 * Regex with one digit capture group; for example Application~42 matches with 42 as the group.
	 * It is replaced only by non-empty element text.
	 */
	protected String applicationParameterPattern = "Application~(\\d+)";
	
	/**
	 * Header key and user id regex; both come from the header key element, and the regex is
	 * replaced only when its nested element has non-empty text.
	 */
	protected String userHeaderKey = "sm_userdn";
	protected String userIdPattern = "ritsid=(\\d+)";
	protected String guestAccount = GUEST_ACCOUNT;
	
	/**
	 * Guest fallback flag and name, read from attributes that default to true and to the guest
	 * constant.
	 */
	protected boolean useGuestAccount = true;
	
	private static Logger log = Logger.getLogger(CitiGroupRealmFactory.class);

	public CitiGroupRealmFactory() {
		super();
	}

	public void setConfiguration(Element elem) {
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "Realm factory, entering factory set configuration");
		// The base configuration is read first; every attribute and element below is read from the
		// same element.
		super.setConfiguration(elem);
		
		Element citigroupEntElem = XMLUtil.getFirstElementByTagName(elem, CITIGROUP_ENTITLEMENT_TAG);
		
		// Without this element cgEntitlement keeps whatever value it already had.
		if(citigroupEntElem != null){
			cgEntitlement = (CitiGroupEntitlement)Configurator.createInstance(citigroupEntElem);
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "Realm factory, cgEntitlement - " + cgEntitlement);
		}
		// Created on every call, so after configuration the null check in createRealm passes and
		// the realm always receives a client.
		citigroupEntitlement = new ELFEntitlementsImpl();
		
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "Realm factory, citigroupEntitlement - " + citigroupEntitlement);
		// Missing attributes become empty strings rather than null, so updateConfiguration writes
		// them back as empty attributes.
		roleToPolicyMappingFile = XMLUtil.getAttribute(elem, POLICY_MAPPING_FILE_ATT,"");
		roleToAdminMappingFile = XMLUtil.getAttribute(elem, ROLE_ADMIN_FILE_ATT,"");
		roleToGroupMappingFile = XMLUtil.getAttribute(elem, ROLE_GROUP_FILE_ATT,"");
		guestAccount = XMLUtil.getAttribute(elem, GUEST_ACCOUNT_ATT,GUEST_ACCOUNT);
		useGuestAccount = XMLUtil.getAttribute(elem, USE_GUEST_ACCOUNT_ATT,true);
		
		Element appParamElem = XMLUtil.getFirstElementByTagName(elem, APP_PARAM_PATTERN_TAG);
		String text = XMLUtil.getElementData(appParamElem);
		
		// Only non-empty text replaces the default application pattern.
		if(text != null && text.length() > 0)
			applicationParameterPattern = text;
		
		Element userHeaderKeyElem = XMLUtil.getFirstElementByTagName(elem, USER_HEADER_KEY_TAG);
		
		if(userHeaderKeyElem != null){
			// DOM getAttribute returns an empty string for a missing attribute, so the header key
			// can become empty here; createRealm then skips setUserHeaderKey.
			userHeaderKey = userHeaderKeyElem.getAttribute(USER_HEADER_KEY_ATT);

			// The user id pattern is nested inside the header key element and is read only when
			// that element exists.
			Element userIdPatternElem = XMLUtil.getFirstElementByTagName(userHeaderKeyElem, USER_ID_PATTERN_TAG);
			text = XMLUtil.getElementData(userIdPatternElem);
			if(text != null && text.length() > 0)
				userIdPattern = text;
		}
		
	}
	
	/**
	 * Creates an entitlements client by reflection through its two-String constructor, taking a
	 * config file and an endpoint.
	 */
	private ELFEntitlementsImpl createELFEntitlementsImplClient(String configFile, String endPoint) {
		
		Class[] paramTypes = new Class[] {String.class,String.class};
        Object[] initArgs = new Object[] {configFile,endPoint};
        
        return (ELFEntitlementsImpl)ClassResourceManager.createObject(ELFEntitlementsImpl.class.getName(),initArgs,paramTypes);
	}

	public void updateConfiguration(Document doc, Element elem){
		// Mirrors setConfiguration: null string fields are written as empty attributes, and each
		// child element is added only when its field is non-null.
		super.updateConfiguration(doc,elem);
		
		elem.setAttribute(POLICY_MAPPING_FILE_ATT, roleToPolicyMappingFile!= null ? roleToPolicyMappingFile : "");
		elem.setAttribute(ROLE_ADMIN_FILE_ATT, roleToAdminMappingFile!= null ? roleToAdminMappingFile : "");
		elem.setAttribute(ROLE_GROUP_FILE_ATT, roleToGroupMappingFile!= null ? roleToGroupMappingFile : "");
		elem.setAttribute(GUEST_ACCOUNT_ATT, guestAccount!= null ? guestAccount : "");
		elem.setAttribute(USE_GUEST_ACCOUNT_ATT, String.valueOf(useGuestAccount));

		elem.setAttribute("ignoreCaseSensitive", String.valueOf(this.ignoreCaseSensitive));
		
		if(cgEntitlement!= null){
			Element e = doc.createElement(CITIGROUP_ENTITLEMENT_TAG);
			// Only the class name is stored under classKey, so settings the entitlement object
			// read from its own element are not written back.
			e.setAttribute("classKey", cgEntitlement.getClass().getName());			
			elem.appendChild(e);
		}
		
		if(applicationParameterPattern!= null){
			Element e = doc.createElement(APP_PARAM_PATTERN_TAG);
			// CDATA keeps characters such as < and & in the pattern from being escaped.
			e.appendChild(doc.createCDATASection(applicationParameterPattern));
			elem.appendChild(e);
		}
		
		if(userHeaderKey!= null){
			Element e = doc.createElement(USER_HEADER_KEY_TAG);
			e.setAttribute(USER_HEADER_KEY_ATT, userHeaderKey);
			
			Element pe = doc.createElement(USER_ID_PATTERN_TAG);
			// The id pattern is written inside the header element, which is the same nesting
			// setConfiguration reads it from.
			pe.appendChild(doc.createCDATASection(userIdPattern));			
			e.appendChild(pe);
			
			elem.appendChild(e);
		}
	}
	
	public Realm createRealm() throws Exception {
		
		// Paths are joined by plain string concatenation, so the root path and relative names must
		// already fit: root /app/ plus conf/users.xml gives /app/conf/users.xml.
		CitiGroupRealm realm = new CitiGroupRealm(
				new File(Configuration.ZALMERIO_ROOT_PATH + usersFile), 
				new File(Configuration.ZALMERIO_ROOT_PATH + groupsFile), 
				new File(Configuration.ZALMERIO_ROOT_PATH + policiesFile));
		
		if(passwordEncoder != null){
			realm.setPasswordEncoder(passwordEncoder);
		}
		
		// The encoder and the case flag are set before load() so they are already in place when
		// the realm reads its files.
		realm.setIgnoreCaseSensitive(this.ignoreCaseSensitive);
		realm.load();
		
		// The mapping loaders run after load(); on a factory whose attributes were omitted they
		// receive empty strings, or null if setConfiguration never ran.
		realm.loadRoleToPolicy(roleToPolicyMappingFile);
		realm.loadRoleToAdminOrDev(roleToAdminMappingFile);
		realm.loadRoleToGroup(roleToGroupMappingFile);

		if(citigroupEntitlement != null){
			realm.setCitigroupEntitlement(citigroupEntitlement);
		}
		
		if(cgEntitlement != null){
			realm.setCgEntitlement(cgEntitlement);
		}
		
		// The application pattern is passed even if null, while an empty header key or id pattern
		// is skipped and the realm keeps whatever value it already holds.
		realm.setApplicationParameterPattern(applicationParameterPattern);
		
		if(userHeaderKey != null && userHeaderKey.length() > 0){
			realm.setUserHeaderKey(userHeaderKey);
		}
		
		if(userIdPattern != null && userIdPattern.length() > 0){
			realm.setUserIdPattern(userIdPattern);
		}
		realm.setUseGuestAccount(useGuestAccount);
		realm.setGuestAccount(guestAccount);

		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "Realm factory, return realm - " + realm);
		return realm;
	}

	
}
