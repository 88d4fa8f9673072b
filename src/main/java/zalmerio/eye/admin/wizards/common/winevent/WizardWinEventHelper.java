/*
 * Builds the wizard node tree for collecting Windows event logs from a set of hosts. A caller sets
 * the hosts, chooses the event types with the boolean setters and can set a root directory, then
 * calls configure. For each host, configure creates one selected module node that holds one
 * selected configure node per chosen event type, and getWizardNodes then returns that tree. The
 * WizardInfo passed to setConfiguration, or the empty one made by the constructor, is shared by
 * every node built, and its metadata is edited in place.
 */
package zalmerio.eye.admin.wizards.common.winevent;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.WizardException;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.nodes.WizardModuleNode;
import zalmerio.eye.meta.MetaData;

//======================================================================================================================================
public class WizardWinEventHelper { 
	
   	public static final String WIZARD_IMPORT_ELE = "WizardImport";
    public static final String CONFIGURATOR_ELE = "Configurator";
    public static final String PERFFIX_ATT = "perffix";
    public static final String WIZARD_CONF_PATH_ATT = "wizardConfigPath";
    
    /**
     * Must be set before configure runs; a null or empty entry is treated as localhost.
     */
    protected String[] hosts;   
	protected boolean applicationEvents;
    protected boolean systemEvents;
    protected boolean securityEvents;
    protected WizardInfo wizardInfo;	
    protected List nodes = null;
    protected boolean includeHostNameModule;
    protected String actualRootDir;
    
    //----------------------------------------------------------------------------------------------------------------------------------
	public WizardWinEventHelper() {
		wizardInfo = new WizardInfo();
		// Starting with an empty list lets getWizardNodes return an empty result before configure
		// has run.
		nodes = new ArrayList();
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------
	public void setConfiguration(Element elem, WizardInfo wizardInfo) {
		this.wizardInfo = wizardInfo;
		setConfiguration(elem);
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------
	protected void setConfiguration(Element elem) {		
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------
	public List getWizardNodes() {
		return nodes;
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------
	public void configure() throws WizardException {	
		// A fresh list replaces the old one, so a list handed out earlier by getWizardNodes keeps
		// the previous result, and repeated calls do not stack nodes.
		nodes = new ArrayList();
		for(int i=0; i < hosts.length; i++) {
			String host = hosts[i];
			if(host == null || host.length() == 0) host = "localhost";
			WizardModuleNode modNode = new WizardModuleNode();
			modNode.setSelected(true);
			zalmerio.eye.Module mod = new zalmerio.eye.Module();
			// Only a remote host gets its own module name when the flag is on; localhost,
			// including a blank host, always uses the fixed name.
			if (isIncludeHostNameModule() && ! host.equals("localhost")){
				mod.setName(host);
			} else {
				mod.setName("Windows Event Logs");
			}
			modNode.setValue(mod);
			// The same MetaData object is edited on every pass, so prefixes stack: with hosts "a"
			// then "b", an id "x" becomes "a_x" and then "b_a_x", while the name gains a host
			// prefix only for non-local hosts.
			MetaData md = wizardInfo.getMetaData();
			if(md != null) {
				if( ! md.getId().startsWith(host)) md.setId(host + "_" + md.getId());
				if( ! host.equals("localhost") && ! md.getName().startsWith(host)) md.setName(host + " " + md.getName());
				if (actualRootDir != null ) md.setProperty( "path" , actualRootDir );
				md.setProperty( "host", host );
			}
			modNode.setWizardInfo(wizardInfo);
			boolean atLeastOneEventType = false;
			// Children are added in the order Application, Security, System.
			if(applicationEvents) {
				atLeastOneEventType = true;
				WizardWinEventPatternInfo info = new WizardWinEventPatternInfo(host, "", "Application");
				info.setName("Application");
				info.setDescription("Windows application events for host " + host);
				WinEventWizardConfigureNode node = new WinEventWizardConfigureNode(info);
				node.setSelected(true);
				node.setWizardInfo(wizardInfo);
				modNode.addChild(node);
			}
			if(securityEvents) {
				atLeastOneEventType = true;
				WizardWinEventPatternInfo info = new WizardWinEventPatternInfo(host, "", "Security");
				info.setName("Security");
				info.setDescription("Windows security events for host " + host);
				WinEventWizardConfigureNode node = new WinEventWizardConfigureNode(info);
				node.setSelected(true);
				node.setWizardInfo(wizardInfo);
				modNode.addChild(node);
			}
			if(systemEvents) {
				atLeastOneEventType = true;
				WizardWinEventPatternInfo info = new WizardWinEventPatternInfo(host, "", "System");
				info.setName("System");
				info.setDescription("Windows system events for host " + host);
				WinEventWizardConfigureNode node = new WinEventWizardConfigureNode(info);
				node.setSelected(true);
				node.setWizardInfo(wizardInfo);
				modNode.addChild(node);
			}
			// A host with no event type chosen yields no module node, so all three flags false
			// leave nodes empty.
			if(atLeastOneEventType) {
				nodes.add(modNode);
			}
		}
	}
	
	public boolean isApplicationEvents() {
		return applicationEvents;
	}

	public void setApplicationEvents(boolean b) {
		applicationEvents = b;
	}

	public String[] getHosts() {
		return hosts;
	}

	public void setHosts(String[] strArr) {
		hosts = strArr;
	}

	public boolean isSecurityEvents() {
		return securityEvents;
	}

	public void setSecurityEvents(boolean b) {
		securityEvents = b;
	}

	public boolean isSystemEvents() {
		return systemEvents;
	}

	public void setSystemEvents(boolean b) {
		systemEvents = b;
	}

	/**
	 * @return Returns the includeHostNameModule.
	 */
	public boolean isIncludeHostNameModule() {
		return includeHostNameModule;
	}
	/**
	 * @param includeHostNameModule The includeHostNameModule to set.
	 */
	public void setIncludeHostNameModule(boolean includeHostNameModule) {
		this.includeHostNameModule = includeHostNameModule;
	}
    /**
     * @return Returns the actualRootDir.
     */
    public String getActualRootDir() {
        return actualRootDir;
    }
    /**
     * @param actualRootDir The actualRootDir to set.
     */
    public void setActualRootDir(String actualRootDir) {
        this.actualRootDir = actualRootDir;
    }
    /**
     * @return the wizardInfo
     */
    public WizardInfo getWizardInfo() {
        return wizardInfo;
    }
    
}
//======================================================================================================================================
