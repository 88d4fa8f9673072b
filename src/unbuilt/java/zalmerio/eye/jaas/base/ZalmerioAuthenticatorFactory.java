/*
 * Builds the login authenticator from a set of configured validator factories. setConfiguration
 * reads ValidatorFactory elements, from the security config file when it exists and otherwise from
 * the given element, loads and configures each one, indexes them by id, then turns the selectedID
 * list into selectedIndexes and reads two boolean flags. createLogin later uses those indexes to
 * pick one factory or to wrap several in a MultiValdiatorsFactory, and passes the resulting
 * validator and the flags to a new ZalmerioLogin. setConfiguration must run before the selection
 * methods, which read validatorsFactory.
 */
package zalmerio.eye.jaas.base;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.jaas.Authenticator;
import zalmerio.eye.jaas.AuthenticatorFactory;
import zalmerio.eye.jaas.SecurityInfo;
import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.ValidatorFactory;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.util.XMLUtil;

/**
 * 
 * The factory configures, creates and holds a collection of validators
 *
 */

public class ZalmerioAuthenticatorFactory implements AuthenticatorFactory {
	protected static Logger log = Logger.getLogger(ZalmerioAuthenticatorFactory.class);
	
	protected static final String SELECTED_ID_ATT = "selectedID";
	protected static final String EXT_USERS_TEMP_ATT = "externalUsersTemp";
	protected static final String AUTO_CONNECT_APP_ATT = "autoConnectApp";


	protected ValidatorFactory[] validatorsFactory;
	
	/**
	 * Positions in validatorsFactory chosen for login, kept in the order the ids were listed; null
	 * until a selection is set.
	 */
	int[] selectedIndexes;
	
	protected boolean externalUsersTemp = true;// Users that are not in DB will become temporary user;
	
	protected boolean autoConnectApp = false;// Users that successfully logged in , will be connected to all applications (this will avoid the need to do connection again)

	/**
	 * If two loaded factories share an id, the later one replaces the earlier one here.
	 */
	protected HashMap validatorsFactoryMap = new HashMap();// Map of validator id to validator factory

	/**
	 * Set only when a factory in the external group is also among the selected ids.
	 */
	protected String externalValidatorId = null;
	
	public ZalmerioAuthenticatorFactory() {
		super();
	}

	/**
	 * Configure the factory with instances of verifiers
	 */
	public void setConfiguration(Element elem) {
		// Stays null if the config file exists but cannot be parsed or lacks an
		// AuthenticatorFactory element, in which case the given element is used.
		List childs = null;
		
		
		// Use the security config file if it exists, otherwise the given element
		File config = new File(ZalmerioSecurityManager.AUTHENTICATOR_FACTORY_CONFIG_PATH);
		
		boolean useConfig = false;
		if(config.exists())
			useConfig = true;
		
		if(useConfig){
			FileInputStream fis = null;
			try{
				fis = new FileInputStream(config);
				Document doc = XMLUtil.parseXML(fis);
				if(doc != null){
					NodeList nl = doc.getElementsByTagName("AuthenticatorFactory");
					// Only the first AuthenticatorFactory element in the file is used.
					if( nl != null && nl.getLength()> 0 ){
						Element authenticator = (Element) nl.item(0);
						if(authenticator != null){
							childs =  XMLUtil.getChildsElementsByTagName(authenticator,"ValidatorFactory");
						}
					}
				}
			}catch (Exception e) {
				// A read or parse failure is only logged; childs stays null, so the given element
				// is used instead.
				log.error(e);
			}finally{
				try {
					if(fis != null)
						fis.close();
				}catch (Exception e) {}
			}
			
		}
		if(childs == null){
			childs =  XMLUtil.getChildsElementsByTagName(elem,"ValidatorFactory");
		}
		
		ArrayList factories = new ArrayList();

		for (int i = 0; i < childs.size(); i++) {
			Element vElem = (Element) childs.get(i);
			if(vElem == null)
				continue;
			
			ValidatorFactory validator = null;
			
			try {
				// Elements whose class cannot be created, or whose configuration throws, are
				// skipped, so the array holds only loaded factories and its indexes need not match
				// element positions.
				validator = (ValidatorFactory) ClassResourceManager.createObject(vElem.getAttribute("class"));

				if(validator == null)
					continue;
				
				validator.setConfiguration(vElem);	
				factories.add(validator);
			}
			catch (Exception e) {
				log.error("Failed to load validator"+vElem.getAttribute("class"),e);
			}
		}
		
		validatorsFactory = (ValidatorFactory[]) factories.toArray(new ValidatorFactory[factories.size()]);
        
        // create mapping between the validator id and the validator factory
		for(int i = 0; i < this.validatorsFactory.length; i++){
			validatorsFactoryMap.put(validatorsFactory[i].getId(), validatorsFactory[i]);

		}

		// Configure the selected verifiers for user login
		String selectedId = elem.getAttribute(SELECTED_ID_ATT);
		// The selection is resolved after the array is built because setSelectedIDs maps ids to
		// positions in that array.
		setSelectedID(selectedId);
		
		//default is true
		externalUsersTemp = XMLUtil.getAttribute(elem,EXT_USERS_TEMP_ATT,true);
		// When the attributes are absent, externalUsersTemp defaults to true and autoConnectApp to
		// false.
		autoConnectApp = XMLUtil.getAttribute(elem,AUTO_CONNECT_APP_ATT,false);
	}
	
	public void setSelectedID(String selectedId) {
		if(selectedId != null && selectedId.length() > 0){
			// For example, "ldap,local" becomes ["ldap","local"]; parts are not trimmed, so "ldap,
			// local" yields " local", which matches no id.
			String[] indexes = selectedId.split(",");
			setSelectedIDs(indexes);
		}
	}
	
	public void setSelectedIDs(String selectedIds[]) {
		
		// With no loaded factories the current selection and external id are left as they were.
		if(validatorsFactory.length > 0){
			HashMap map = new HashMap();
			String extId = null;
			// Cleared first, so an earlier external id is dropped unless it is selected again.
			setExternalValidatorId(extId);
			for(int i = 0; i < validatorsFactory.length; i++){
				map.put(validatorsFactory[i].getId(), new Integer(i));
				
				// set the external validator if exists
				if(validatorsFactory[i].getGroup() != null && validatorsFactory[i].getGroup().equals("external")){
					// If several factories are in the external group, the last one in the array is
					// kept.
					extId = validatorsFactory[i].getId();
				}
		
			}
			
			ArrayList indexes = new ArrayList();
			
			for( int i = 0; i < selectedIds.length; i++){
				// Unknown ids are skipped; for factories a, b, c and the list "c,a,x" the result
				// is [2,0].
				if(map.containsKey(selectedIds[i])){
					indexes.add(map.get(selectedIds[i]));
					
					// check if extenal validator
					if(extId != null && selectedIds[i].equals(extId)){
						setExternalValidatorId(extId);
					}
				}
			}
			
			selectedIndexes = new int[indexes.size()];
	        for(int i = 0; i < indexes.size(); i++){
	        	Integer verIndex = (Integer) indexes.get(i);
	        	selectedIndexes[i] = verIndex.intValue();
	        }	
	        
		}
		
	}
	/**
	 * Create element that represent the change in the configuration of this factory
	 */
	public void updateConfiguration(Document doc, Element elem) {
		// Add the verifiers configuration
		if(validatorsFactory != null){
			for (int i = 0; i < validatorsFactory.length; i++) {
				Element e = doc.createElement("ValidatorFactory");
				e.setAttribute("class",validatorsFactory[i].getClass().getName());
				validatorsFactory[i].updateConfiguration(doc,e);
				elem.appendChild(e);			
			}
		}
		// Writes the selection back as ids, the reverse of setSelectedIDs; an empty selection
		// gives an empty attribute.
		if(selectedIndexes != null && selectedIndexes.length >= 0){
			StringBuffer buffer = new StringBuffer();
			
			for(int i=0; i < selectedIndexes.length; i++){
				if(i > 0)
					buffer.append(",");
				buffer.append(this.validatorsFactory[selectedIndexes[i]].getId());
			}
			
			elem.setAttribute(SELECTED_ID_ATT,buffer.toString());
		}
		elem.setAttribute(EXT_USERS_TEMP_ATT,String.valueOf(this.externalUsersTemp));
		elem.setAttribute(AUTO_CONNECT_APP_ATT,String.valueOf(this.autoConnectApp));
		
	}
	
	/**
	 * Create the Authenticator - connect the selected validators to it
	 */
	public Authenticator createLogin(SecurityInfo info) throws Exception {
		ZalmerioLogin login = new ZalmerioLogin();
		login.setSecurityInfo(info);
		
		// Connect the validator to the authenticator
		ValidatorFactory validatorFactory = createValidator();
		// With no factory the login gets no validator.
		if(validatorFactory != null)
			login.setValidator(validatorFactory.createValidator(info));

		// externalUsersTemp for each authenticator
		login.setExternalUsersTemp(externalUsersTemp);
		login.setAutoConnectApp(autoConnectApp);
		
		return login;
	}
	
	protected ValidatorFactory createValidator() {
		ValidatorFactory validatorFactory = null;
		if(selectedIndexes != null && selectedIndexes.length >= 0){
			// Exactly one index uses that factory directly; any other count, including zero, gets
			// a MultiValdiatorsFactory holding the selected factories.
			if(selectedIndexes.length == 1) {
				validatorFactory = validatorsFactory[selectedIndexes[0]];
			}else{
				MultiValdiatorsFactory factory = new MultiValdiatorsFactory();
				ArrayList array = new ArrayList();
				for(int i=0; i< selectedIndexes.length; i++){
					array.add(validatorsFactory[selectedIndexes[i]]);
				}
				factory.setValidatorsFactory((ValidatorFactory[]) array.toArray(new ValidatorFactory[array.size()]));
				validatorFactory = factory;
			}
		}else if(validatorsFactory != null && validatorsFactory.length > 0){
			validatorFactory = validatorsFactory[0];
		}
		return validatorFactory;
	}

	/**
	 *  Get external validator 
	 */
	public ExternalValidator getExternalValidator(SecurityInfo info) {
		
		// Yields null when no external id was selected, its factory is missing, creation throws,
		// or the created validator is not an ExternalValidator.
		if(this.getExternalValidatorId() != null) {
			
			ValidatorFactory factory = this.getValidatorById(this.getExternalValidatorId());
			if(factory != null){
				try {
					Validator v = factory.createValidator(info);
					if (v != null && v instanceof ExternalValidator)
						return (ExternalValidator)v;
					else
						return null;
				}catch (Exception e) {
					return null;
				}
			}else
				return null;	
		}else
			return null;
	}
	
	public ValidatorFactory[] getValidatorsFactory() {
		return validatorsFactory;
	}
	public int[] getSelectedIndexes() {
		return selectedIndexes;
	}

	/**
	 * Sets the indexes without checking them against validatorsFactory and leaves
	 * externalValidatorId unchanged.
	 */
	public void setSelectedIndexes(int[] selectedIndexes) {
		this.selectedIndexes = selectedIndexes;
	}

	public ValidatorFactory getValidatorById(String id) {
		return (ValidatorFactory) validatorsFactoryMap.get(id);
	}

	public String getExternalValidatorId() {
		return externalValidatorId;
	}

	public void setExternalValidatorId(String externalValidatorId) {
		this.externalValidatorId = externalValidatorId;
	}

	
}
