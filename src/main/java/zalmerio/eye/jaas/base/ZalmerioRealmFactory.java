/*
 * Reads three file paths, an optional password encoder and a case-sensitivity flag from a
 * configuration element, and writes the same settings back. createRealm builds and loads the realm
 * from them. setConfiguration must run first, since the paths it stores feed the File objects.
 */
package zalmerio.eye.jaas.base;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.jaas.Realm;
import zalmerio.eye.jaas.RealmFactory;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * Creates an in-memory realm from users, groups and policies files whose paths are resolved
 * against the ZalmeRio root path.
 */
public class ZalmerioRealmFactory implements RealmFactory {

	protected static final String USERS_FILE_ATT = "usersFile";

	protected static final String GROUPS_FILE_ATT = "groupsFile";

	protected static final String POLICIES_FILE_ATT = "policiesFile";

	protected static final String IGNORE_CASE_SENS_ATT = "ignoreCaseSensitive";

	protected String usersFile;
	
	protected String groupsFile; 
	
	protected String policiesFile;
	
	protected PasswordEncoder passwordEncoder;
	
	protected boolean ignoreCaseSensitive = true;

	@Override
	public void setConfiguration(Element elem) {
		
		// DOM getAttribute returns an empty string, not null, for a missing attribute, so an
		// absent path resolves to the root path itself.
		usersFile = elem.getAttribute(USERS_FILE_ATT);
		groupsFile = elem.getAttribute(GROUPS_FILE_ATT);
		policiesFile = elem.getAttribute(POLICIES_FILE_ATT);
		
        Element encoderElem = XMLUtil.getFirstElementByTagName(elem, "PasswordEncoder");
		
        if (encoderElem != null) {
        	// Configurator builds the encoder from the element, which is then passed again as the
        	// encoder's own configuration. Only the first PasswordEncoder child is used.
        	passwordEncoder = (PasswordEncoder) Configurator.createInstance(encoderElem);
        	passwordEncoder.setConfiguration(encoderElem);
        }
        
        ignoreCaseSensitive = XMLUtil.getAttribute(elem, IGNORE_CASE_SENS_ATT, true);
	}

	@Override
	public void updateConfiguration(Document doc, Element elem) {
		
		elem.setAttribute(USERS_FILE_ATT, usersFile);
		elem.setAttribute(GROUPS_FILE_ATT, groupsFile);
		elem.setAttribute(POLICIES_FILE_ATT, policiesFile);
		
		if (passwordEncoder != null) {
			Element e = passwordEncoder.getConfiguration(doc);
			if (e != null) {
				elem.appendChild(e);
			}
		}
		
		elem.setAttribute(IGNORE_CASE_SENS_ATT, String.valueOf(ignoreCaseSensitive));
	}

	@Override
	public Realm createRealm() throws Exception  {
		
		// Each configured path is joined to the root path by plain string concatenation, with no
		// separator added between them.
		ZalmerioMemoryRealm realm = new ZalmerioMemoryRealm(new File(Configuration.ZALMERIO_ROOT_PATH + usersFile),
														new File(Configuration.ZALMERIO_ROOT_PATH + groupsFile), 
														new File(Configuration.ZALMERIO_ROOT_PATH + policiesFile));
		if (passwordEncoder != null) {
			realm.setPasswordEncoder(passwordEncoder);
		}
		
		realm.setIgnoreCaseSensitive(ignoreCaseSensitive);
		
		// load runs only after the encoder and case flag are set, so the caller always receives an
		// already loaded realm.
		realm.load();
		
		return realm;
	}

}
