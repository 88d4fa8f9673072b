/*
 * Holds the external-check settings: URLs, a debug level, an ignore flag, a per-role switch map
 * and the ticket validator instance. createCGValidatorConf parses an XML file whose root element
 * may name a subclass to instantiate, and setConfiguration then fills the fields;
 * updateConfiguration and saveCitigroupConf write them back out. rolesUseValidator and
 * roleUsesValidator decide, by role name, whether the check applies, and unknown roles count as
 * requiring it. The roles map is keyed by role name, so a later Role element with the same name
 * replaces an earlier one.
 */
package zalmerio.ext.citigroup.security.validator;

import java.io.File;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.ext.citigroup.security.thirdparty.CitiGroupTicketValidation;
import zalmerio.eye.jaas.SecurityFactoryConfiguration;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class CitigroupValidatorConfiguration implements SecurityFactoryConfiguration {

	/**
	 * Debug level values; this class stores and saves the level but never interprets it.
	 */
	public final static int NONE_LEVEL = 0;
	public final static int BASIC_LEVEL = 1;
	public final static int DETAILS_LEVEL = 2;
	
	protected static Logger log = Logger.getLogger(CitigroupValidatorConfiguration.class);
	
	/**
	 * Root element name used when saving; loading accepts whatever the document's first child is.
	 */
	public final static String CITIGROUP_VALIDATOR_CONF_ELE = "CitigroupValidatorConf";
	
	public final static String DEBUG_LEVEL_ATT = "debugLevel";
	public final static String VALIDATION_URL_ATT = "validationUrl";
	public final static String VALIDATION_URL_ACTION_ATT = "validationUrlAction";
	public final static String REDIRECT_URL_ATT = "redirectUrl";

	public final static String ROLES_ELE = "Roles";
	public final static String ROLE_ELE = "Role";
	public final static String ROLE_NAME_ATT = "name";
	public final static String USE_VALIDATOR_ATT = "useValidator";
	
	public final static String IGNORE_TICKET_VALIDATION_ATT = "ignoreTicketValidation";
	
	public static final String CITIGROUP_TICKET_VALIDATION_ELE = "CitigroupTicketValidation";
	
	protected int debugLevel = NONE_LEVEL;
	protected String validationUrl = "";
	protected String validationUrlAction = "";
	protected String redirectUrl = "";
	/**
	 * Maps role name to Role; while it is null, lookups find no role and every role requires
	 * validation.
	 */
	protected HashMap roles;
	
	protected CitiGroupTicketValidation cgTicketValidation;
	/**
	 * Class name of the ticket validator, kept so it can be written back as classKey.
	 */
	protected String cgTicketValidationClass;
	
	protected boolean ignoreTicketValidation = false;
	
	public void setConfiguration(Element elem){
		setDebugLevel(XMLUtil.getAttribute(elem, DEBUG_LEVEL_ATT, NONE_LEVEL));
		setValidationUrl(XMLUtil.getAttribute(elem, VALIDATION_URL_ATT, ""));
		setValidationUrlAction(XMLUtil.getAttribute(elem, VALIDATION_URL_ACTION_ATT, ""));
		setRedirectUrl(XMLUtil.getAttribute(elem, REDIRECT_URL_ATT, ""));
		setIgnoreTicketValidation(XMLUtil.getAttribute(elem, IGNORE_TICKET_VALIDATION_ATT, false));
		
		// The map is created only when missing; an existing map is cleared only when the Roles
		// element has at least one child, so an empty or absent Roles element keeps earlier
		// entries.
		if(roles == null)
			roles = new HashMap();
		
		Element rolesElem = XMLUtil.getElementByTagName(elem, ROLES_ELE);
		
		if(rolesElem != null){
			List list = XMLUtil.getChildsElements(rolesElem);
			
			if(list != null && list.size() > 0){
				roles.clear();
				
				Element e = null;
				
				Role r = null;
				
				for(int i=0; i < list.size(); i++){
					e = (Element)list.get(i);
					
					if(e != null){
						r = new Role();
						r.setConfiguration(e);
						
						// The key is the name attribute, which is null when missing; HashMap
						// allows one null key, and a duplicate name replaces the earlier Role.
						roles.put(r.getRole(), r);
					}
				}
				
			}
		}
		
		Element ticketValidationElem = XMLUtil.getFirstElementByTagName(elem, CITIGROUP_TICKET_VALIDATION_ELE);
		// Without this element the validator and its class name keep their values; if creation
		// returns null, the validator becomes null while the old class name remains.
		if(ticketValidationElem != null){
			cgTicketValidation = (CitiGroupTicketValidation)Configurator.createInstance(ticketValidationElem);
			if(cgTicketValidation != null){
				setCgTicketValidationClass(cgTicketValidation.getClass().getName());
			}
		}
	}
	
	public void updateConfiguration(Document doc, Element elem){
		elem.setAttribute(DEBUG_LEVEL_ATT, String.valueOf(getDebugLevel()));
		elem.setAttribute(VALIDATION_URL_ATT, getValidationUrl());
		elem.setAttribute(VALIDATION_URL_ACTION_ATT, getValidationUrlAction());
		elem.setAttribute(REDIRECT_URL_ATT, getRedirectUrl());
		elem.setAttribute(IGNORE_TICKET_VALIDATION_ATT, String.valueOf(isIgnoreTicketValidation()));
		
		// A Roles element is always appended, even when empty, and roles come out in HashMap order
		// rather than file order.
		Element rolesElem = doc.createElement(ROLES_ELE);
		
		if(roles != null){
			Iterator it = roles.values().iterator();
			
			Role r;
			
			while(it.hasNext()){
				r = (Role)it.next();
				
				if(r != null){
					Element e = r.getConfiguration(doc);
					
					// Roles with a null or empty name produce no element and are left out of the
					// saved file.
					if(e != null)
						rolesElem.appendChild(e);
				}
			}
		}
		
		elem.appendChild(rolesElem);
		
		// Only the class name is saved, not the validator's own settings.
		if(getCgTicketValidationClass() != null){
			Element ticketValidationElem = doc.createElement(CITIGROUP_TICKET_VALIDATION_ELE);
			ticketValidationElem.setAttribute("classKey", getCgTicketValidationClass());
			elem.appendChild(ticketValidationElem);
		}
	}
	
	public static CitigroupValidatorConfiguration createCGValidatorConf(String cgValidatorConfPath){
		// A null or empty path falls back to the default relative path, which is then appended to
		// the root path.
		if(cgValidatorConfPath == null || cgValidatorConfPath.length() == 0)
			cgValidatorConfPath = "conf/general/security/cgValidatorConf.xml";
		
		CitigroupValidatorConfiguration result = new CitigroupValidatorConfiguration();
		Document doc = XMLUtil.parseXML(Configuration.ZALMERIO_ROOT_PATH + cgValidatorConfPath);
		
		// When parsing gives no document, the result is a fresh instance with default values and a
		// null roles map.
		if(doc != null){
			// The first child node is cast to Element, so the file must begin with its root
			// element rather than a comment or any other node.
			Element e = (Element)doc.getFirstChild();
			
			if(e != null){

				// A class attribute selects a subclass by name; if creation returns null, the base
				// class is used instead.
				if(e.hasAttribute("class")){
					result = (CitigroupValidatorConfiguration)ClassResourceManager.createObject(e.getAttribute("class"));
					
					if(result == null)
						result = new CitigroupValidatorConfiguration();
				}
				
				result.setConfiguration(e);
			}
		}
		
		return result;
	}
	
	/**
	 * Writes the settings into a new document under the fixed root name, at the given path below
	 * the root path; any exception is logged and swallowed.
	 */
	public void saveCitigroupConf(String cgValidatorConfPath){
		try{
			
			Document doc = XMLUtil.buildXml();
			Element elem = doc.createElement(CITIGROUP_VALIDATOR_CONF_ELE);

			updateConfiguration(doc, elem);
			doc.appendChild(elem);
			XMLUtil.saveXml(doc, new File(Configuration.ZALMERIO_ROOT_PATH + cgValidatorConfPath));			
			
		}catch(Exception e){
			log.error("Failed to save siteminder conf",e);
		}
	}
	
	/**
	 * True only if every non-null role uses the validator: [a, b] with b mapped false returns
	 * false at b, [c] with c unmapped returns true. A null or empty collection gives true.
	 */
	public boolean rolesUseValidator(Collection roles){
		if(roles == null)
			return true;
		
		Iterator it = roles.iterator();
		
		String role;
		
		while(it.hasNext()){
			role = (String)it.next();
			
			if(role != null && !roleUsesValidator(role))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Unknown or null names give true, which matches Role's default for a missing useValidator
	 * attribute.
	 */
	public boolean roleUsesValidator(String roleName){
		Role r = getRoleByName(roleName);
		
		if(r == null)
			return true;
		
		return r.useValidator;
	}

	public Role getRoleByName(String roleName){
		if(roles != null && roleName != null)
			return (Role)roles.get(roleName);
		
		return null;
	}
	
	/**
	 * One configured role and its switch; clone uses Object.clone, which copies the name reference
	 * and the flag.
	 */
	public static class Role implements Cloneable{
		
		protected String role;
		protected boolean useValidator;

		public Role(){
			
		}
		
		public Role(String role, boolean useValidator){
			this.role = role;
			this.useValidator = useValidator;
		}

		
		public void setConfiguration(Element elem){
			
			// The name has no default, so a missing name attribute leaves role null; useValidator
			// defaults to true.
			setRole(XMLUtil.getAttribute(elem, ROLE_NAME_ATT, (String)null));
			setUseValidator(XMLUtil.getAttribute(elem, USE_VALIDATOR_ATT, true));
			
		}
		
		/**
		 * Returns null for a role without a name, and updateConfiguration skips such roles.
		 */
		public Element getConfiguration(Document doc){
			Element elem = doc.createElement(ROLE_ELE);
			
			if(role != null && role.length() > 0){
				elem.setAttribute(ROLE_NAME_ATT, getRole());
				elem.setAttribute(USE_VALIDATOR_ATT, String.valueOf(isUseValidator()));

				return elem;
			}
			
			return null;
		}

		public Object clone(){
			Role r = null;
			try{
				r = (Role)super.clone();
			}catch(Exception e){
				log.error("Failed to cloe role " + r.getRole(),e);
			}
			
			return r;
		}
		
		public String getRole() {
			return role;
		}

		public void setRole(String role) {
			this.role = role;
		}

		public boolean isUseValidator() {
			return useValidator;
		}

		public void setUseValidator(boolean useValidator) {
			this.useValidator = useValidator;
		}
		
		
		
	}

	/**
	 * Orders Role objects by name using String's natural order, with a null object placed first.
	 */
	protected class RoleComparator implements Comparator {

		public RoleComparator(){
			
		}

		
		public int compare(Object o1, Object o2) {

			if(o1 == o2)
				return 0;
			
			if(o1 == null)
				return -1;
			
			if(o2 == null)
				return 1;
			
			Role r1 = (Role)o1;
			Role r2 = (Role)o2;
			
			return r1.getRole().compareTo(r2.getRole());
		}
		
	}

	public int getDebugLevel() {
		return debugLevel;
	}

	public void setDebugLevel(int debugLevel) {
		this.debugLevel = debugLevel;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	public String getValidationUrl() {
		return validationUrl;
	}

	public void setValidationUrl(String validationUrl) {
		this.validationUrl = validationUrl;
	}

	public String getValidationUrlAction() {
		return validationUrlAction;
	}

	public void setValidationUrlAction(String validationUrlAction) {
		this.validationUrlAction = validationUrlAction;
	}

	public boolean isIgnoreTicketValidation() {
		return ignoreTicketValidation;
	}

	public void setIgnoreTicketValidation(boolean ignoreTicketValidation) {
		this.ignoreTicketValidation = ignoreTicketValidation;
	}

	public CitiGroupTicketValidation getCgTicketValidation() {
		return cgTicketValidation;
	}

	public void setCgTicketValidation(CitiGroupTicketValidation cgTicketValidation) {
		this.cgTicketValidation = cgTicketValidation;
	}

	public String getCgTicketValidationClass() {
		return cgTicketValidationClass;
	}

	public void setCgTicketValidationClass(String cgTicketValidationClass) {
		this.cgTicketValidationClass = cgTicketValidationClass;
	}

	/**
	 * Returns the map itself rather than a copy, so changes made by the caller affect lookups.
	 */
	public HashMap getRoles() {
		return roles;
	}

	/**
	 * setConfiguration later reuses this map and clears it only when new roles are listed.
	 */
	public void setRoles(HashMap roles) {
		this.roles = roles;
	}
	
}
