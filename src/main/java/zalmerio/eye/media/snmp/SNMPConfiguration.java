/*
 * Holds one SNMP trap configuration (type, OID, community and predefined task variables) and moves
 * it to and from XML. Values read through the one-argument setConfiguration are flagged as system.
 * getConfiguration and getPredefinedSNMPTaskVariablesConfiguration write only non-system values,
 * so a saved document holds just user overrides. mergeUserConfigutaion then overlays such a user
 * configuration onto the one held by this object, and the predefined variables can also be loaded
 * from and saved to a fixed file under the root path.
 */
package zalmerio.eye.media.snmp;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.automation.tasks.snmp.SNMPTaskVariable;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class SNMPConfiguration implements XmlCofingFile {

	static Logger log = Logger.getLogger(SNMPConfiguration.class);
	
	/**
	 * An instance constant built from the root path; both load and save use it.
	 */
	public final String XPO_SNMP_TASK_PREDEFINED_VARIABLES_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/general/snmp/xposnmptaskpredefinedvariables.xml";
	
	public static final String SNMP_CONFIGURATION_TAG = "SNMPConfiguration";
	public static final String TYPE_ATT = "type";
	public static final String OID_ATT = "oid";
	public static final String COMMUNITY_ATT = "community";
	
	public static final String SNMP_TASK_VARIABLES_TAG = "SNMPTaskVariables";
	
	 protected String type;
	 
	 protected String oid;
	 /**
	  * True when the OID came from a system source; such values are left out of getConfiguration's
	  * output.
	  */
	 protected boolean oidIsSystem = false;
	 protected String community;
	 protected boolean communityIsSystem = false;
	 
	 protected SNMPTaskVariable[] predefinedSnmpTaskVariables = null;
	
	 
	 /**
	  * A missing file returns silently and leaves the current variables as they are. Only the
	  * first SNMPTaskVariables element is applied, flagged as system; a file without one passes
	  * null to setConfiguration and ends in the logged error path.
	  */
	 public void loadPredefinedSnmpTaskVariables() {
		 
		 	File file = new File(XPO_SNMP_TASK_PREDEFINED_VARIABLES_FILE);
			
			if (!file.exists()) {
				return;
			}
			
			try {
				Document doc = XMLUtil.parseXML(file.getAbsolutePath());
			    NodeList list = doc.getElementsByTagName("SNMPTaskVariables");
			    setConfiguration((Element)list.item(0));
			    
			} catch (Exception e) {
				log.error("Failed to load predefined SNMP trap variables tasks from " + file, e);
			}
	}
	
	 /**
	  * Replaces the file with a new document whose root is the SNMPTaskVariables element.
	  * Variables flagged system are skipped, so those read back by loadPredefinedSnmpTaskVariables
	  * are not written. Errors are logged, not thrown.
	  */
	 public void savePredefinedSnmpTaskVariables(SNMPTaskVariable[] predefinedSnmpTaskVariables) {
		 
		 	File file = new File(XPO_SNMP_TASK_PREDEFINED_VARIABLES_FILE);
			
			try {
				Document doc = XMLUtil.buildXml();
				 Element elem = getPredefinedSNMPTaskVariablesConfiguration(doc, predefinedSnmpTaskVariables);
				 doc.appendChild(elem);
		         XMLUtil.saveXml(doc, file);
				    
			} catch (Exception e) {
				log.error("Failed to save predefined SNMP trap variables tasks to " + file, e);
			}
	}
	 
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getOid() {
		return oid;
	}
	public void setOid(String oid) {
		this.oid = oid;
	}
	
	public boolean isOidIsSystem() {
		return oidIsSystem;
	}
	public void setOidIsSystem(boolean oidIsSystem) {
		this.oidIsSystem = oidIsSystem;
	}
	public String getCommunity() {
		return community;
	}
	public void setCommunity(String community) {
		this.community = community;
	}
	public boolean isCommunityIsSystem() {
		return communityIsSystem;
	}
	public void setCommunityIsSystem(boolean communityIsSystem) {
		this.communityIsSystem = communityIsSystem;
	}
	
	public SNMPTaskVariable[] getPredefinedSnmpTaskVariables() {
		return predefinedSnmpTaskVariables;
	}

	public void setPredefinedSnmpTaskVariables(SNMPTaskVariable[] snmpTaskVariables) {
		this.predefinedSnmpTaskVariables = snmpTaskVariables;
	}

	/* (non-Javadoc)
	 * @see zalmerio.config.XmlCofingFile#getConfiguration(org.w3c.dom.Document)
	 */
	@Override
	public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(SNMP_CONFIGURATION_TAG);
        
        if (type != null) {
            elem.setAttribute(TYPE_ATT, type);
        }
    	// System values are omitted so that the output carries only user overrides.
    	if (oid != null && !oidIsSystem) { // SYSTEM oid should not be saved 
             elem.setAttribute(OID_ATT, oid);
         }
       	if (community != null && !communityIsSystem) { // SYSTEM community should not be saved 
             elem.setAttribute(COMMUNITY_ATT, community);
         }
       	// The variables element is appended whenever the array is non-null, even when every entry
       	// is system and the element ends up empty.
       	if (predefinedSnmpTaskVariables != null) {
    		Element e = getPredefinedSNMPTaskVariablesConfiguration(doc, predefinedSnmpTaskVariables);
	         if (e != null) {
	            elem.appendChild(e);
	         }
    	}
        return elem;
     }
	
	/**
	 * Always returns an element, which is empty when the array is null or holds only system
	 * variables.
	 */
	public Element getPredefinedSNMPTaskVariablesConfiguration(Document doc, SNMPTaskVariable[] predefinedSnmpTaskVariables) { 
        Element elem = doc.createElement(SNMP_TASK_VARIABLES_TAG);
        
       	for (int i = 0; predefinedSnmpTaskVariables != null && i < predefinedSnmpTaskVariables.length; i++) {
       		if (!predefinedSnmpTaskVariables[i].isSystem()) { // SYSTEM snmp task variables should not be saved
				Element e = predefinedSnmpTaskVariables[i].getConfiguration(doc);
				elem.appendChild(e);
       		}
    	}
        
        return elem;
     }

	/* (non-Javadoc)
	 * @see zalmerio.config.XmlCofingFile#setConfiguration(org.w3c.dom.Element)
	 */
	@Override
	public void setConfiguration(Element elem) {
		// The default load treats every value read as system.
		setConfiguration(elem, true);
	}
	
	/**
	 * Fields change only when the element supplies them. DOM getAttribute returns an empty string
	 * for an absent attribute, which the length checks skip, so earlier values survive. Each value
	 * set is tagged with isSystem.
	 */
	public void setConfiguration(Element elem, boolean isSystem) {
		String type = elem.getAttribute(TYPE_ATT);
        if (type != null && type.length() > 0) {
            setType(type);
        }
        
        String oid = elem.getAttribute(OID_ATT);
        if (oid != null && oid.length() > 0) {
            setOid(oid);
            setOidIsSystem(isSystem);
        }
        
		String community = elem.getAttribute(COMMUNITY_ATT);
        if (community != null && community.length() > 0) {
            setCommunity(community);
            setCommunityIsSystem(isSystem);
        }
     
        NodeList variablesList = null;
        Element element = null;
        Object obj = null;
        SNMPTaskVariable snmpTaskVariable = null;
        
        // Matches SNMPTaskVariable elements at any depth below elem, not just direct children.
        variablesList = elem.getElementsByTagName("SNMPTaskVariable");
        int count = variablesList.getLength();
        int index = 0;
        
        // With no variable elements, the existing array is kept unchanged.
        if (count > 0) {
        	// The array is sized by the element count, then trimmed to the elements that
        	// Configurator could instantiate.
        	predefinedSnmpTaskVariables = new SNMPTaskVariable[count];
        	for( int i=0; i<count; i++ ) {
        		element = (Element)variablesList.item(i);
        		// Configurator builds the variable object from the element; a null result means it
        		// could not, and that element is skipped.
        		obj = Configurator.createInstance(element);
        		if (obj != null) {
        			snmpTaskVariable = (SNMPTaskVariable)obj;
        			snmpTaskVariable.setConfiguration(element);
        			snmpTaskVariable.setSystem(isSystem);
        			predefinedSnmpTaskVariables[index++] = snmpTaskVariable;
        		}
	        }
        	// E.g. three elements with one failing leave two entries, so the array is cut to
        	// length 2 with no null tail.
        	if (index < count) {
        		predefinedSnmpTaskVariables = Arrays.copyOf(predefinedSnmpTaskVariables, index);
        	}
        }
	}
	
	/**
	 * Overlays userConfiguration onto this one. A non-empty user OID or community replaces the
	 * current one together with the user's system flag, and type is not touched. The variable
	 * array is replaced by a newly built one made of clones and merge results.
	 */
	public void mergeUserConfigutaion(SNMPConfiguration userConfiguration) {
		
		String userOid = userConfiguration.getOid();
		boolean userOidIsSystem = userConfiguration.isOidIsSystem();
        if (userOid != null && userOid.length() > 0) {
        	setOid(userOid);
        	setOidIsSystem(userOidIsSystem);
        }
        
        String userCommunity = userConfiguration.getCommunity();
        boolean userCommunityIsSystem = userConfiguration.isCommunityIsSystem();
        if (userCommunity != null && userCommunity.length() > 0) {
        	setCommunity(userCommunity);
        	setCommunityIsSystem(userCommunityIsSystem);
        }
      
        List<SNMPTaskVariable> mergedVariablesList = new ArrayList<SNMPTaskVariable>();
        SNMPTaskVariable[] userPredefinedSnmpTaskVariables = userConfiguration.getPredefinedSnmpTaskVariables();
        
        // With nothing to merge into, every user variable is cloned in order; a clone failure
        // drops that variable silently.
        if (predefinedSnmpTaskVariables == null) {
        	if (userPredefinedSnmpTaskVariables != null) {
        		for (int i = 0; i < userPredefinedSnmpTaskVariables.length; i++) {
        			try {
						SNMPTaskVariable variable = (SNMPTaskVariable)userPredefinedSnmpTaskVariables[i].clone();
						mergedVariablesList.add(variable);
						
					} catch (CloneNotSupportedException e) {
					}
            	}
        	}
        	
        } else {
        	
        	// Holds the indexes of this object's variables that some user variable merged with;
        	// used afterwards to append the unmatched ones.
        	HashSet<Integer> existingVariablesThatWereMerged = new HashSet<Integer>();
        	
        	// some predefined variables exist
        	if (userPredefinedSnmpTaskVariables != null) {
        		for (int i = 0; i < userPredefinedSnmpTaskVariables.length; i++) {
        			
        			SNMPTaskVariable userPredefinedSnmpTaskVariable = userPredefinedSnmpTaskVariables[i];
        			boolean merged = false;
        			
              		// The first system variable whose merge returns non-null takes the user
              		// variable; null means the two do not correspond. A system variable matched by
              		// several user variables gives one merged entry per user variable but is
              		// recorded once.
              		for (int j = 0; j < predefinedSnmpTaskVariables.length; j++) {
             			
              			SNMPTaskVariable predefinedSnmpTaskVariable = predefinedSnmpTaskVariables[j];
                    
	                 	SNMPTaskVariable mergedVariable = predefinedSnmpTaskVariable.merge(userPredefinedSnmpTaskVariable);
	                 	
	                 	if (mergedVariable == null) {
	                 		continue;
	                 	}
	                 	
						merged = true;
						existingVariablesThatWereMerged.add(j);
						
						SNMPTaskVariable variable = mergedVariable;
						mergedVariablesList.add(variable);
	                    break;
	              	}
              		
              		// A user variable with no counterpart is kept as a clone.
              		if (!merged) {
              			
              			try {
							SNMPTaskVariable variable = (SNMPTaskVariable)userPredefinedSnmpTaskVariable.clone();
							mergedVariablesList.add(variable);
							
						} catch (CloneNotSupportedException e) {
						}
             		}
        		}
     		}
        	
        	// add system predefined variables that were not found among user predefined variables 
   
       		if (existingVariablesThatWereMerged.size() < predefinedSnmpTaskVariables.length) {
       			// Unmatched system variables are cloned and appended after the user-ordered
       			// entries, e.g. system [A,B,C] and user [b,X], where b matches B, give [merge of B
       			// and b, X, A, C].
       			for (int i = 0; i < predefinedSnmpTaskVariables.length; i++) {
           			if (!existingVariablesThatWereMerged.contains(i)) {
           				try {
							SNMPTaskVariable variable = (SNMPTaskVariable)predefinedSnmpTaskVariables[i].clone();
							mergedVariablesList.add(variable);
							
						} catch (CloneNotSupportedException e) {
						}
           			}
           		}
       		}
        }
 
        // The merged array replaces the current one even when it is empty.
        SNMPTaskVariable[] mergedVariables = mergedVariablesList.toArray(new SNMPTaskVariable[mergedVariablesList.size()]);
        setPredefinedSnmpTaskVariables(mergedVariables);
	}
}
