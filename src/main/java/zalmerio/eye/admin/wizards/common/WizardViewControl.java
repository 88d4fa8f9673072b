/*
 * Represents one step of a wizard. It reads its page URLs, boolean flags and key/value properties
 * from an XML element, and can write them back as an equivalent element. Steps form a doubly
 * linked chain: setPrev gives each step a 1-based position, and that position is appended to the
 * step's URLs so a posted page can be matched to its step. It also offers helpers that list remote
 * files through the account held in wizardInfo, and an in-place sort for wizard node trees. Call
 * setConfiguration(elem, wizardInfo) rather than the protected overload, so that URL rewriting
 * uses the right base directory.
 */
package zalmerio.eye.admin.wizards.common;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.admin.wizards.common.app.ApplicationWizardExecutionQuery;
import zalmerio.eye.admin.wizards.common.nodes.WizardLogNode;
import zalmerio.eye.admin.wizards.common.nodes.WizardModuleNode;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.dfs.hdfs.AbstractHDFSMedia;
import zalmerio.eye.media.dfs.hdfs.HDFSAccount;
import zalmerio.eye.media.ext.AbstractExternalMedia;
import zalmerio.eye.media.ext.ExternalAccount;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;

public class WizardViewControl implements Cloneable {
	
	/**
	 * Each value is an XML attribute name. setConfiguration reads these names and getConfiguration
	 * writes the same ones, so a configuration survives a round trip.
	 */
	public static final String URL_ATT = "url";
	public static final String ACTION_ATT = "actionUrl";
	public static final String ERROR_ATT = "errorURL";
	public static final String USE_ACCOUNT_ATT = "useAccount";
	public static final String DISPLAY_WHEN_IMPORTED = "dispalyWhenImported";
	public static final String AUTO_RUN = "autoRun";
	
	/**
	 * Child elements named Property carry one key and one value each; see setProperty for which
	 * ones are kept.
	 */
	public static final String PROPERTY_ELE = "Property";
	public static final String PROPERTY_KEY_ATT = "key";
	public static final String PROPERTY_VALUE_ATT = "value";
	
	/**
	 * Links to the neighbouring steps of the chain. A null next marks the last step (see isLast).
	 */
	protected WizardViewControl next;
	protected WizardViewControl prev;
	protected WizardNode data;
	protected String viewURL;
	protected String actionURL;
	protected String errorURL;
	protected int position;
	protected ErrorModel errorModel;
	/**
	 * properties may gain entries merged in by addProperties, while localProperties holds only
	 * pairs read from this step's own element; only localProperties is written back by
	 * getConfiguration.
	 */
	protected Properties properties;
	protected WizardInfo wizardInfo;
	protected Properties localProperties;
	protected Account account;
	/**
	 * Stays null until getVersion resolves it lazily from the wizard metadata, unless setVersion
	 * or updateFromQuery sets it first.
	 */
	protected String version;
	protected boolean useAccount = false;
	protected boolean imported = false;
	
	/**
	 * Together with imported, these flags let getNext(true) run and skip steps without showing
	 * them.
	 */
	protected boolean displayWhenImported = false;
	protected boolean autoRun = false;
	protected UserContext userContext;
	protected JobStatus status = new JobStatus();
	protected boolean stop = false;
	protected String locationType;
	
	protected Logger extLog = null;
	protected List messages = new LinkedList();
	
	/**
	 * One comparator instance shared by every step; it holds no state.
	 */
	public static WizardNodeComparator comp = new WizardNodeComparator();
	
	protected static Logger log = Logger.getLogger(WizardViewControl.class);
	

	/**
	 * Gives a bare instance a WizardInfo and empty property maps, so lookups work before any
	 * configuration is loaded.
	 */
	public WizardViewControl() {
		this.wizardInfo = new WizardInfo();
		this.errorModel = new ErrorModel();
		setProperties(new Properties());
		this.localProperties = new Properties();
	}
	
	public void setProperties(Properties prop) {
		this.properties = prop;
	}
	
	/**
	 * wizardInfo must be assigned before the overload runs, because replaceWizardsURL reads its
	 * base directory.
	 */
	public void setConfiguration(Element elem, WizardInfo wizardInfo) {
		this.wizardInfo = wizardInfo;
		setConfiguration(elem);
	}
	
	protected void setConfiguration(Element elem) {
		// With standard DOM, an absent attribute comes back as an empty string rather than null,
		// and that string is passed through the URL rewrite.
		viewURL = replaceWizardsURL(elem.getAttribute(URL_ATT));
		actionURL = replaceWizardsURL(elem.getAttribute(ACTION_ATT));
		errorURL = replaceWizardsURL(elem.getAttribute(ERROR_ATT));
		// Boolean flags default to false when the attribute is missing.
		useAccount = XMLUtil.getAttribute(elem, USE_ACCOUNT_ATT, false);
		displayWhenImported = XMLUtil.getAttribute(elem, DISPLAY_WHEN_IMPORTED, false);
		autoRun = XMLUtil.getAttribute(elem, AUTO_RUN, false);
		setProperties(elem);
	}
	
	protected void setProperties(Element elem) {
		// getElementsByTagName matches Property elements at any depth, not only direct children.
		// The loop walks backwards, so for a duplicate key the first element in document order
		// wins: values "1" then "2" for key "a" are put as "2" and then "1", leaving "1".
		NodeList list = elem.getElementsByTagName(PROPERTY_ELE);
		int i = list.getLength();
		while(--i >= 0) {
			setProperty((Element)list.item(i));
		}
	}
	
	protected void setProperty(Element elem) {
		String key = elem.getAttribute(PROPERTY_KEY_ATT);
		String value = elem.getAttribute(PROPERTY_VALUE_ATT);
		// A pair with an empty key or an empty value is dropped. A kept pair goes into both maps,
		// so it is visible to getProperty and is also written back.
		if(key != null && key.length() > 0 && value != null && value.length() > 0) {
			properties.put(key, value);
			localProperties.put(key, value);
		}
	}
	
	public String getProperty(String key) {
		return properties.getProperty(key);
	}
	
	/**
	 * Merged entries overwrite keys with the same name but never reach localProperties, so
	 * getConfiguration does not write them out.
	 */
	public void addProperties(Properties prop){
		properties.putAll(prop);
	}
	
	public String getProperty(String key, String defaultValue) {
		String result = getProperty(key);
		if(result == null) result = defaultValue;
		return result;
	}
	
	/**
	 * The class attribute records the concrete runtime class. Flags are written only when true,
	 * because reading treats a missing flag as false. URLs are turned back into their
	 * base-relative form.
	 */
	public Element getConfiguration(Document doc) {
		Element elem =  doc.createElement("WizardViewControl");
		elem.setAttribute("class", getClass().getName());
		if(viewURL != null) elem.setAttribute(URL_ATT, unreplaceWizardsURL(viewURL));
		if(actionURL != null) elem.setAttribute(ACTION_ATT, unreplaceWizardsURL(actionURL));
		if(errorURL != null) elem.setAttribute(ERROR_ATT, unreplaceWizardsURL(errorURL));
		if(useAccount) elem.setAttribute(USE_ACCOUNT_ATT, String.valueOf(useAccount));
		if(displayWhenImported) elem.setAttribute(DISPLAY_WHEN_IMPORTED, String.valueOf(displayWhenImported));
		if(autoRun) elem.setAttribute(AUTO_RUN, String.valueOf(autoRun));
		addPropetyElements(doc, elem);
		return elem;
	}

	/**
	 * Writes one Property child per localProperties entry. The order follows the hash iteration of
	 * Properties, not the order of the source document.
	 */
	protected void addPropetyElements(Document doc, Element elem) {
		if(localProperties != null) {
			Iterator it = localProperties.keySet().iterator();
			String key;
			String value;
			Element e = null;
			
			while(it.hasNext()) {
				key = (String)it.next();
				value = localProperties.getProperty(key);
				if(key == null || value == null) continue;
				
				e = doc.createElement(PROPERTY_ELE);
				e.setAttribute(PROPERTY_KEY_ATT, key);
				e.setAttribute(PROPERTY_VALUE_ATT, value);
				elem.appendChild(e);
			}
		}
	}

	public void setData(WizardNode data) {
		this.data = data;
	}
	
	protected String replaceWizardsURL(String str) {
		return WizardUtil.replaceWizardsURL(wizardInfo.getBaseDirectory(), str);
	}

	protected String unreplaceWizardsURL(String str) {
		return WizardUtil.unreplaceWizardsURL(wizardInfo.getBaseDirectory(), str);
	}
	
	/**
	 * Object.clone copies fields by reference, so the clone shares properties, localProperties,
	 * wizardInfo, errorModel, messages and status with this step.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	/**
	 * Only the immediate successor is cloned, and it is cloned with clone, not cloneToLast. The
	 * copied next therefore still points at the original step after it, and its prev still points
	 * at this original step.
	 */
	public Object cloneToLast() throws CloneNotSupportedException {
		WizardViewControl cloneObj = (WizardViewControl)clone();
		if(next != null) {
			cloneObj.setNext((WizardViewControl)next.clone());
		}
		return cloneObj;
	}

	public void setPosition(int position) {
		this.position = position;
	}
	
	public int getPosition() {
		return position;
	}
	
	public void setNext(WizardViewControl control) {
		this.next = control;
	}

	/**
	 * The position is derived from the predecessor: a prev at position 3 gives 4, and a null prev
	 * gives 1. setNext does not set positions, so steps must be linked with setPrev in order from
	 * the head for the numbers to be right.
	 */
	public void setPrev(WizardViewControl control) {
		this.prev = control;
		if(control != null)
			setPosition(control.getPosition()+1);
		else
			setPosition(1);
	}
	
	public WizardViewControl getNext() {
		return getNext(false);
	}
	
	/**
	 * With skipAutoRun, each following step that is both imported and autoRun has doNext called on
	 * it and is passed over. For A→B(imported, autoRun)→C, A.getNext(true) runs B.doNext() and
	 * returns C. The result of doNext is not checked, and null is returned when every remaining
	 * step is skipped.
	 */
	public WizardViewControl getNext(boolean skipAutoRun) {
		WizardViewControl tmp = next;
		if(skipAutoRun) {
			while(tmp != null && tmp.isImported() && tmp.isAutoRun()) {
				tmp.doNext();
				tmp = tmp.next;
			}
		}
		return tmp;
	}
	
	public WizardViewControl getPrev() {
		return prev;
	}
	
	public boolean isLast() {
		return next == null;
	}

	public String getViewURL() {
		return getViewURL(true);
	}

	public String getViewURL(boolean addPosition) {
		if(addPosition)
			return addPositionToURL(viewURL);
		else
			return viewURL;
	}
	
	public String getActionURL() {
		return getActionURL(true);
	}

	public String getActionURL(boolean addPosition) {
		if(addPosition)
			return addPositionToURL(actionURL);
		else
			return actionURL;
	}
	
	/**
	 * Uses the same parameter name and value that addPositionToURL puts in URLs, for pages that
	 * send the position as a form field.
	 */
	public Properties getFormProperties() {
		Properties prop = new Properties();
		prop.setProperty("viewControlPosition", String.valueOf(getPosition()));
		return prop;
	}
	
	/**
	 * A null or empty configured error URL falls back to defaultURL.
	 */
	public String getErrorURL(String defaultURL) {
		String result = getErrorURL();
		if(result == null || result.length() == 0) {
			result = defaultURL;
		}
		return result;
	}
	
	public String getErrorURL(boolean useDefault) {
		// Falls back to the shared wizard error page under the wizard's base directory.
		return getErrorURL(wizardInfo.getBaseDirectory() + "wizards/common/wizardErrorpage.jsp");
	}
	
	public String getErrorURL() {
		return errorURL;
	}
	
	public WizardNode getData() {
		return data;
	}
	
	public ErrorModel getErrorModel() {
		return errorModel;
	}
	
	public void clearErrorModel() {
		errorModel = new ErrorModel();
	}
	
	/**
	 * Moving forward is allowed exactly when doValidation passes. The base doValidation always
	 * returns true, so subclasses override it to block the step.
	 */
	public boolean doNext() {
		return doValidation();
	}
	
	protected String addPositionToURL(String url) {
		// A null url makes the StringBuffer constructor throw a NullPointerException. For
		// "page.jsp" at position 2 the result is "page.jsp?viewControlPosition=2"; for
		// "page.jsp?a=1" it is "page.jsp?a=1&viewControlPosition=2".
		StringBuffer result = new StringBuffer(url);
		if(url.indexOf("?") == -1) result.append("?");
		else result.append("&");
		result.append("viewControlPosition").append("=");
		result.append(getPosition());
		return result.toString();
	}
	
	protected boolean doValidation() {
		return true;
	}

	/**
	 * Default hook that reports success; subclasses may override it.
	 */
	protected boolean prepareExportData() {
		return true;
	}

	public WizardInfo getWizardInfo() {
		return wizardInfo;
	}

	public void setWizardInfo(WizardInfo wizardInfo) {
		this.wizardInfo = wizardInfo;
	}

	public Properties getProperties() {
		return properties;
	}
	
	public void setActionURL(String actionURL) {
		this.actionURL = actionURL;
	}
	
	public void setErrorURL(String errorURL) {
		this.errorURL = errorURL;
	}
	
	public void setViewURL(String viewURL) {
		this.viewURL = viewURL;
	}

	public Properties getLocalProperties() {
		return localProperties;
	}

	public void setLocalProperties(Properties localProperties) {
		this.localProperties = localProperties;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		// The account is also stored on wizardInfo, because the usingXxxAccount checks and the
		// file-list helpers read it from there, not from this field.
		wizardInfo.setAccount(account);
		this.account = account;
	}
	
	public boolean isUseAccount() {
		return useAccount;
	}
	
	/**
	 * returns the wizard version. It will check if a version was
	 * directly set using the setVersion method. If not, it will
	 * return the value from the metadata file.
	 */
	public String getVersion() {
		// Once resolved, the metadata version is cached. Later metadata changes are not seen
		// unless setVersion replaces the value.
		if(version == null) {
			version = wizardInfo.getMetaData().getVersion();
		}
		return version;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public void setUseAccount(boolean useAccount) {
		this.useAccount = useAccount;
	}

	public boolean isDisplayWhenImported() {
		return displayWhenImported;
	}

	public void setDisplayWhenImported(boolean displayWhenImported) {
		this.displayWhenImported = displayWhenImported;
	}

	public boolean isAutoRun() {
		return autoRun;
	}

	public void setAutoRun(boolean autoRun) {
		this.autoRun = autoRun;
	}


	public boolean isImported() {
		return imported;
	}


	public void setImported(boolean imported) {
		this.imported = imported;
	}

	public UserContext getUserContext() {
		return userContext;
	}
	

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}
	/**
	 * used to update the WizardViewControl with details from the ApplicationWizardExecutionQuery object
	 * sent when the page was posted to the server.
	 */
	public void updateFromQuery(ApplicationWizardExecutionQuery query) {
		if(query == null) return;
		else {
			// Only a non-null, non-empty version from the posted query replaces the current one;
			// other fields of the query are ignored here.
			if(query.getVersion()!= null && !query.getVersion().equals("")) {
				this.setVersion(query.getVersion());
			}
		}
	}
	
	/**
	 * This function will return true if the viewcontrol is
	 * configured to use an ssh account
	 */
	public boolean usingSshAccount() {
		// Checks the account type on wizardInfo. It is false when either wizardInfo or its account
		// is null.
		return wizardInfo != null 
		&& wizardInfo.getAccount() != null 
			&& wizardInfo.getAccount().getType().equals("ssh");
	}
	
	public boolean usingHdfsAccount() {
		return this.wizardInfo != null 
		&& wizardInfo.getAccount() != null 
			&& wizardInfo.getAccount().getType().equals("hdfs");
	}
	
	public boolean usingExternalAccount() {
		return this.wizardInfo != null 
		&& wizardInfo.getAccount() != null 
			&& wizardInfo.getAccount().getType().equals("external");
	}
	
	/**
	 * returns the list of files in a folder on the ssh location
	 */
	protected String[] getFileListOverSsh(String path) {
		String[] fileList = null;
		XFileInfo[] files = null;
	    // The cast to TelShManager happens before the try block, so callers should check
	    // usingSshAccount first. The method returns null if no media is found, if the connection
	    // fails, if the listing is empty, or if an exception is caught and logged; it never
	    // returns an empty array.
	    TelShManager media = (TelShManager)MediaManager
				.newInstace().getMediaByAccount(wizardInfo.getAccount());
		if(media != null) {
			media.setAccount((TelnetAccount)wizardInfo.getAccount());
	    	try {
	    		if(media.connect()) {
	    			files = media.getFileList(path);
	    			if(files != null && files.length > 0) {
	    				fileList = new String[files.length];
		    			for(int i = 0; i < files.length; i++) {
		    				fileList[i] = files[i].getName();
		    			}
	    			}
	    		}
	    	} catch (Exception e) {
	    		log.error("Failed to get file list from account " + wizardInfo.getAccount().getAccountName(), e);
	    	} finally {
	    		// Closes the connection whether the listing succeeded or threw.
	    		if(media.isConnected()) {
	    			media.close();
	    		}
	    	}
		}
		return fileList;
	}
	
	/**
	 * returns the list of files in a folder on the hdfs location
	 */
	protected String[] getFileListOverHdfs(String path) {
		String[] fileList = null;
		XFileInfo[] files = null;
	    // Works the same way as the ssh variant, but casts to the HDFS media and account types, so
	    // usingHdfsAccount should hold first.
	    AbstractHDFSMedia media = (AbstractHDFSMedia)MediaManager
				.newInstace().getMediaByAccount(wizardInfo.getAccount());
		if(media != null) {
			media.setAccount((HDFSAccount)wizardInfo.getAccount());
	    	try {
	    		if(media.connect()) {
	    			files = media.getFileList(path);
	    			if(files != null && files.length > 0) {
	    				fileList = new String[files.length];
		    			for(int i = 0; i < files.length; i++) {
		    				fileList[i] = files[i].getName();
		    			}
	    			}
	    		}
	    	} catch (Exception e) {
	    		log.error("Failed to get file list from account " + wizardInfo.getAccount().getAccountName(), e);
	    	} finally {
	    		if(media.isConnected()) {
	    			media.close();
	    		}
	    	}
		}
		return fileList;
	}

	/**
	 * returns the list of files in a folder on the external location
	 */
	protected String[] getExternalMediaFileList(String path) {
		String[] fileList = null;
		XFileInfo[] files = null;
	    // Works the same way as the ssh variant for external media, so usingExternalAccount should
	    // hold first.
	    AbstractExternalMedia  extMedia = (AbstractExternalMedia)MediaManager
				.newInstace().getMediaByAccount(wizardInfo.getAccount());
	    if(extMedia != null) {
	    	extMedia.setAccount((ExternalAccount)wizardInfo.getAccount());
	    	try {
	    		if(extMedia.connect()) {
	    			files = extMedia.getFileList(path);
	    			if(files != null && files.length > 0) {
	    				fileList = new String[files.length];
		    			for(int i = 0; i < files.length; i++) {
		    				fileList[i] = files[i].getName();
		    			}
	    			}
	    		}
	    	} catch (Exception e) {
	    		log.error("Failed to get file list from account " + wizardInfo.getAccount().getAccountName(), e);
	    	} finally {
	    		if(extMedia.isConnected()) {
	    			extMedia.close();
	    		}
	    	}
	    }
	    return fileList;
	}
	
	/**
	 * Messages collect in the list returned by getMessages until clearMessages is called; clones
	 * share this list.
	 */
	public void addMessage(String message){
		messages.add(message);
	}
	
	public void clearMessages(){
		messages.clear();
	}

	/**
	 * sorts the nodes in a wizard tree by always having the module nodes show up
	 * before the log nodes and otherwise sorted alphabetically by name.
	 * Please note that this does not return a new tree and the same tree is used during
	 * the sorting. If a new instance is required, then the tree should be cloned
	 * before the sort is performed.
	 */
	public void sortData(WizardNode node) {
		// Collections.sort reorders each child list in place, so every child list must be
		// modifiable. Nodes that are null or have no children end the recursion.
		if(node == null || node.getChilds() == null || node.getChilds().size() == 0) return;
		List childs = node.getChilds();
		Collections.sort(childs, comp);
		for(int i = 0; i < childs.size(); i++) {
			sortData((WizardNode)childs.get(i));
		}
	}
	
	private static class WizardNodeComparator implements Comparator{
		/**
		 * A null node sorts first. A module node comes before a log node; any other pair is
		 * ordered by lower-cased name. For example, log "Alpha" and module "beta" sort as beta,
		 * Alpha, while two module nodes "b" and "A" sort as A, b.
		 */
		public int compare(Object o1, Object o2) {
			if(o1 == o2) return 0;
			if(o1 == null) return -1;
			if(o2 == null) return 1;
			if((o1 instanceof WizardModuleNode) && (o2 instanceof WizardLogNode)) return -1;
			if((o2 instanceof WizardModuleNode) && (o1 instanceof WizardLogNode)) return 1;
			WizardNode h1 = (WizardNode)o1;
			WizardNode h2 = (WizardNode)o2;
			return h1.getName().toLowerCase().compareTo(h2.getName().toLowerCase());
		}
		
	}

	public JobStatus getStatus() {
		return status;
	}

	public void setStatus(JobStatus status) {
		this.status = status;
	}

	public boolean isStop() {
		return stop;
	}

	/**
	 * Only records the request; isStop reports it to code that checks it.
	 */
	public void stop(boolean stop) {
		this.stop = stop;
	}

	public String getLocationType() {
		return locationType;
	}

	public void setLocationType(String locationType) {
		this.locationType = locationType;
	}

	public Logger getExtLog() {
		return extLog;
	}

	public void setExtLog(Logger extLog) {
		this.extLog = extLog;
	}

	public List getMessages() {
		return messages;
	}

	public void setMessages(List messages) {
		this.messages = messages;
	}
}
