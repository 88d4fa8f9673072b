/*
 * Configures and builds a realm with role mapping files and an optional entitlement service.
 * setConfiguration reads the entitlement child and three mapping file attributes after the
 * parent's settings. updateConfiguration writes the file attributes back, and createRealm passes
 * the encoder, case setting, role mapping files and entitlement to a newly loaded realm.
 */
package zalmerio.ext.citigroup.security.jaas;

import com.citi.cibtech.elf.elfentitlements.service.ELFEntitlementsImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.jaas.Realm;
import zalmerio.eye.jaas.db.ZalmerioDBRealmFactory;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class CitiGroupDBRealmFactory extends ZalmerioDBRealmFactory {

	protected static final String CITIGROUP_ENTITLEMENT_TAG = "CitigroupEntitlement";
	protected static final String APPLICATION_MAPPING_FILE_ATT = "applicationMappingFile";
	protected static final String POLICY_MAPPING_FILE_ATT = "policyMappingFile";
	protected static final String ROLE_ADMIN_FILE_ATT = "roleAdminMappingFile"; 

	protected String applicationIdToMetaDataMappingFile;
	protected String roleToPolicyMappingFile;
	protected String roleToAdminMappingFile; 

	/**
	 * This stays null when the configuration has no entitlement element, and the realm is then
	 * left without one.
	 */
	protected ELFEntitlementsImpl citigroupEntitlement;
	
	
	public Realm createRealm() throws Exception {

		CitiGroupRealm realm = new CitiGroupRealm();
		if (passwordEncoder != null) {
			realm.setPasswordEncoder(passwordEncoder);
		}
		realm.setIgnoreCaseSensitive(ignoreCaseSensitive);
		// The realm is loaded before its role mapping files are read.
		realm.load();
		realm.loadRoleToPolicy(roleToPolicyMappingFile);
		realm.loadRoleToAdminOrDev(roleToAdminMappingFile);
		// Without an entitlement element, the realm's entitlement setter is never called.
		if (citigroupEntitlement != null){
			realm.setCitigroupEntitlement(citigroupEntitlement);
		}
		return realm;
	}
	
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		Element citigroupEntElem = XMLUtil.getFirstElementByTagName(elem, CITIGROUP_ENTITLEMENT_TAG);
	    if (citigroupEntElem != null) {
	    	// The instance is created by Configurator from the child element and cast, so a child
	    	// naming another type throws ClassCastException.
	    	citigroupEntitlement = (ELFEntitlementsImpl)Configurator.createInstance(citigroupEntElem);
	    }
	    // Each missing file attribute defaults to the empty string.
	    applicationIdToMetaDataMappingFile = XMLUtil.getAttribute(elem, APPLICATION_MAPPING_FILE_ATT, "");
	    roleToPolicyMappingFile = XMLUtil.getAttribute(elem, POLICY_MAPPING_FILE_ATT, "");
	    roleToAdminMappingFile = XMLUtil.getAttribute(elem, ROLE_ADMIN_FILE_ATT, "");

	}

	/**
	 * Only the three file attributes are written after the parent's output; the entitlement
	 * element is not written back.
	 */
	public void updateConfiguration(Document doc, Element elem) {
		super.updateConfiguration(doc, elem);
	    elem.setAttribute(APPLICATION_MAPPING_FILE_ATT, applicationIdToMetaDataMappingFile);
	    elem.setAttribute(POLICY_MAPPING_FILE_ATT, roleToPolicyMappingFile);
	    elem.setAttribute(ROLE_ADMIN_FILE_ATT, roleToAdminMappingFile);
	    
	}

	

}
