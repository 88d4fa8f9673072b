/*
 * Describes a monitored host: its address, display name, OS type and version, linked account ids,
 * dashboard flag, and measurement configurations keyed by measurement type. setConfiguration fills
 * it from a HostInfo element in a fixed order: attributes first, then accounts, then the nested
 * measurement configurations, whose runners are bound to this host. getConfiguration writes the
 * same shape back. Separately, it keeps the ids of logs assigned to the host and derives, through
 * the SiteManagment singleton, the modules that contain those logs and the metadata attached to
 * them.
 */
package zalmerio.eye.util.hosts;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.Module;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.hosts.measurements.HostMeasurementConfiguration;

public class HostInfo implements Serializable, Cloneable {
	private static final long serialVersionUID = 3293069071623023270L;

	/**
	 * Recognised values of type; the field starts as NA, and isUnknown also treats a null type as
	 * unknown.
	 */
	public static final String NA="na";
	public static final String WINDOWS="windows";
	public static final String UNIX="unix";
	
	public static final String HOST_INFO_TAG="HostInfo";
	
	public static final String ID_ATT="id";
	public static final String HOST_ATT="host";
	public static final String NAME_ATT="name";
	public static final String TYPE_ATT="type";
	public static final String OS_ATT="os";
	public static final String OS_VERSION_ATT="osVersion";
	public static final String ACCOUNTS_IDS_ATT="accounts";
	public static final String DEFAULT_ACCOUNT_ID_ATT="defaultAccount";
	public static final String COLLECT_MEASUREMENT_DATA_ATT="collectMeasurementData";
	public static final String USE_IN_DASHBOARD_ATT="useInDashboard";
	/**
	 * The attribute name is spelled exactly as in this constant for both reading and writing, so
	 * stored XML must use this spelling.
	 */
	public static final String NAME_IN_MEASUREMENT_LOG_ATT="nameInMeasuremntLog";
	
	protected String id;
	protected String host;
	protected String name;
	protected String type=NA;
	protected String os;
	protected String osVersion;
	/**
	 * Null until parsed, set or added to; entries keep their order, and setDefaultAccountId adds
	 * the default account into it.
	 */
	protected List accountsIds;
	protected String defaultAccountId;
	protected boolean useInDashboard=true;
	/**
	 * Maps measurement type to HostMeasurementConfiguration and is created lazily by
	 * addHostMeasurementConfiguration; null and empty both mean none.
	 */
	protected HashMap measurementConfigurations=null;
	protected String nameInMeasurementLog;
	/**
	 * True only when the loaded element carried useInDashboard explicitly; setConfiguration passes
	 * false as the default for an absent attribute, so the flag alone cannot tell absent from
	 * false.
	 */
	protected boolean useInDashboardSet=false;
	
	protected static final Logger log=Logger.getLogger(HostInfo.class);
	
	/**
	 * Ids of logs assigned to this host; addLog keeps them unique, but setLogIds stores whatever
	 * list it is given.
	 */
	protected ArrayList logIds;
	
	public HostInfo(){
		
	}
	
	public HostInfo(String host, String name, String type) {
		this();
		// Interning makes equal host strings share one String instance; setHost does the same, so
		// both entry points agree.
		if(host!=null){
			host=host.intern();
		}
		this.host=host;
		this.name=name;
		this.type=type;
	}
	
	public boolean isWindows(){
		return type!=null && type.equals(WINDOWS);
	}
	
	public boolean isUnix(){
		return type!=null && type.equals(UNIX);
	}
	
	public boolean isUnknown(){
		return type==null || type.equals(NA);
	}
	
	public Element getConfiguration(Document doc) {
        Element elem=doc.createElement(HOST_INFO_TAG);
        elem.setAttribute(ID_ATT, getId()==null ? getHost() : getId());
        elem.setAttribute(HOST_ATT, getHost());
        elem.setAttribute(NAME_ATT, getName());
        elem.setAttribute(TYPE_ATT, getType());
        if(getOs()!=null){
        	elem.setAttribute(OS_ATT, getOs());
        }
        if(getOsVersion()!=null){
        	elem.setAttribute(OS_VERSION_ATT, getOsVersion());
        }
        // Always written, so an element produced here reloads with useInDashboardSet true.
        elem.setAttribute(USE_IN_DASHBOARD_ATT, String.valueOf(isUseInDashboard()));
        if(getNameInMeasurementLog()!=null){
        	elem.setAttribute(NAME_IN_MEASUREMENT_LOG_ATT, getNameInMeasurementLog());
        }
        // Despite its name, getAccounts writes the accounts and default account attributes onto
        // elem.
        getAccounts(elem);
        // The wrapper element is emitted only when at least one configuration exists; children
        // follow HashMap order, and any configuration that yields a null element is left out.
        if(measurementConfigurations!=null && !measurementConfigurations.isEmpty()){
        	Element measurementConfigurationsElem=doc.createElement("HostMeasurementConfigurations");
        	Iterator it=measurementConfigurations.values().iterator();
        	HostMeasurementConfiguration measurementConfiguration=null;
        	Element measurementConfigurationElem=null;
        	while(it.hasNext()){
        		measurementConfiguration=(HostMeasurementConfiguration)it.next();
        		measurementConfigurationElem=measurementConfiguration.getConfiguration(doc);
        		if(measurementConfigurationElem!=null){
        			measurementConfigurationsElem.appendChild(measurementConfigurationElem);
        		}
        	}
        	elem.appendChild(measurementConfigurationsElem);
        }
        return elem;
    }
	
	protected void getAccounts(Element elem){
		StringBuffer accounts=new StringBuffer();
        // Joins ids with commas, so [a, b] becomes "a,b"; a null or empty list writes no accounts
        // attribute.
        if(accountsIds!=null && accountsIds.size()>0){
        	for(int i=0;i<accountsIds.size();i++){
        		if(i>0){
        			accounts.append(",");
        		}
        		accounts.append((String)accountsIds.get(i));
        	}
        }
        if(accounts.length()>0){
        	elem.setAttribute(ACCOUNTS_IDS_ATT, accounts.toString());
        }
        if(getDefaultAccountId()!=null){
        	elem.setAttribute(DEFAULT_ACCOUNT_ID_ATT, getDefaultAccountId());
        }
	}
	
	public void setConfiguration(Element elem){
		setId(XMLUtil.getAttribute(elem, ID_ATT, null));
		setHost(XMLUtil.getAttribute(elem, HOST_ATT, null));
		setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
		setType(XMLUtil.getAttribute(elem, TYPE_ATT, null));
		setOs(XMLUtil.getAttribute(elem, OS_ATT, null));
		setOsVersion(XMLUtil.getAttribute(elem, OS_VERSION_ATT, null));
		// Host must be read before this fallback, so an element without an id gets its host as id.
		if(getId()==null){
			setId(getHost());
		}
		if(elem.hasAttribute(USE_IN_DASHBOARD_ATT)){
			setUseInDashboardSet(true);
		}
		// An absent attribute yields false here, unlike the field's initial true.
		setUseInDashboard(XMLUtil.getAttribute(elem, USE_IN_DASHBOARD_ATT, false));
		setNameInMeasurementLog(XMLUtil.getAttribute(elem, NAME_IN_MEASUREMENT_LOG_ATT, null));
		
		setAccounts(elem);
		
		List list=XMLUtil.getChildsElementsByTagName(elem, "HostMeasurementConfigurations");
        // Only the first HostMeasurementConfigurations child is read; any further ones are
        // ignored.
        Element measurementConfigurationsElem=list!=null && list.size()>0 ? (Element)list.get(0) : null;
        list=measurementConfigurationsElem!=null ? XMLUtil.getChildsElementsByTagName(measurementConfigurationsElem, "HostMeasurementConfiguration") : null;
        Element e=null;
        HostMeasurementConfiguration measurementConfiguration=null;
        if(list!=null && list.size()>0){
        	for(int i=0;i<list.size();i++){
        		e=(Element)list.get(i);
        		measurementConfiguration=new HostMeasurementConfiguration();
        		measurementConfiguration.setConfiguration(e);
        		if(measurementConfiguration.getMeasurementRunner()!=null){
        			// Binds the runner to this host only; this relies on host having already been
        			// set above.
        			measurementConfiguration.getMeasurementRunner().setHosts(new String[]{getHost()});
        		}
        		// Configurations without a measurement type are dropped, and a later one with the
        		// same type replaces an earlier one.
        		addHostMeasurementConfiguration(measurementConfiguration);
        	}
        }
	}
	
	protected void setAccounts(Element elem){
		String accountsIdsStr=XMLUtil.getAttribute(elem, ACCOUNTS_IDS_ATT, null);
		if(accountsIdsStr!=null){
			// Splits on bare commas without trimming, so "a, b" yields a and " b", and split drops
			// trailing empty pieces; when the attribute is absent the existing list is kept.
			String[] ids=accountsIdsStr.split(",");
			List list=new LinkedList();
			for(int i=0;i<ids.length;i++){
				list.add(ids[i]);
			}
			accountsIds=list;
		}
		// The default account is appended if missing: accounts "a,b" with default c gives [a, b,
		// c].
		setDefaultAccountId(XMLUtil.getAttribute(elem, DEFAULT_ACCOUNT_ID_ATT, null));
	}
	
	/**
	 * Shows only the host and log ids, for example "h1 logIds=[L1, L2], " including the trailing
	 * separator.
	 */
	public String toString(){
	    StringBuffer buffer=new StringBuffer();
	    buffer.append(host);
	    buffer.append(" ");
	    if (logIds!=null) {
	        buffer.append("logIds=[");
	        Iterator it=logIds.iterator();
	        String logId=null;
	        int index=0;
	        while(it.hasNext()){
	            logId=(String)it.next();
	            if(index>0){
	                buffer.append(", ");
	            }
	            buffer.append(logId);
	            index++;
	        }
	        buffer.append("]");
	    } else {
	        buffer.append("logsIds is null");
	    }
	    buffer.append(", ");
	    return buffer.toString();
	}
	
	public boolean containsLog(String lbmId) {
	    return logIds!=null && logIds.contains(lbmId);
	}
	public void addLog(String lbmId) {
	    if (logIds==null) {
	        logIds=new ArrayList();
	    }
	    // Creates the list on first use and skips ids already present, so repeated adds leave one
	    // entry.
	    if (!containsLog(lbmId)) {
	        logIds.add(lbmId);
	    }
	}
	
	public void removeLog(String lbmId) {
	    if (logIds==null) return;
	    logIds.remove(lbmId);
	}
	
	public ArrayList getModuleIds() {
	    return getModuleIds(false);
	}
	
	/**
	 * For each log, walks parent modules upward until none is left or the module with id
	 * rootModule is reached, collecting unique ids in discovery order. Example: log L in module B
	 * inside A under rootModule gives [B, A], or [h^B, h^A] with addHostName and host h. A log
	 * whose lookup throws IOException is skipped, keeping any ids already gathered from it; null
	 * logIds gives null.
	 */
	public ArrayList getModuleIds(boolean addHostName) {
	    ArrayList logIds=getLogIds();
	    if (logIds!=null) {
	        ArrayList moduleIds=new ArrayList();
	        Module module;
	        int i;
	        String logId, modId;
	        SiteManagment mgmt=SiteManagment.getInstance();
	        for (i=0; i<logIds.size(); i++) {
	            logId=(String)logIds.get(i);
	            try {
	                // walk up the parent modules of the log until the root module
	                module=SiteManagment.getInstance().getParentModule(logId);
	                while ((module!=null) && (!module.getId().equals("rootModule"))) {
	                    modId=(addHostName ? getHost()+"^" : "")+module.getId();
	                    if (!moduleIds.contains(modId)) {
	                        moduleIds.add(modId);
	                    }
	                    module=SiteManagment.getInstance().getParentModule(module.getId());
	                }
	                module=mgmt.getParentModule(logId);
	            } catch (IOException e) {
	                continue;
	            }
	        }
	        return moduleIds;
	    } else {
	        return null;
	    }
	}
	
	/**
	 * Merges the metadata of every log into one map keyed by metadata id, keeping the first
	 * MetaData seen for each id; null logIds gives null rather than an empty map.
	 */
	public HashMap getMetadatas() {
	    ArrayList logIds=getLogIds();
	    if (logIds!=null) {
	        HashMap metadatas=new HashMap();
	        int i;
	        SiteManagment mgmt=SiteManagment.getInstance();
	        MetaDataManager metaDataMgr=mgmt.getMetaDataMgr();
	        String logId=null;
	        HashSet mds;
	        Iterator itMds;
	        MetaData md=null;
	        for (i=0; i<logIds.size(); i++) {
	        	logId=(String)logIds.get(i);
	            mds=metaDataMgr.getMetaDatasByXplgObject("Log", logId, true);
	            if (mds!=null) {
	                itMds=mds.iterator();
	                while (itMds.hasNext()) {
	                    md=(MetaData)itMds.next();
	                    if (!metadatas.containsKey(md.getId())) {
	                        metadatas.put(md.getId(), md);
	                    }
	                }
	            }
	        }
	        return metadatas;
	    } else {
	        return null;
	    }
	}
	
	/**
	 * Object.clone copies fields by reference, so the clone shares logIds, accountsIds and the
	 * measurement map with the original, and mutating one changes the other.
	 */
	public Object clone(){
		HostInfo info=null;
		try{
			info=(HostInfo)super.clone();
		}catch(CloneNotSupportedException e){
			log.error("Failed to clone host info", e);
		}
		return info;
	}
	
	protected void addHostMeasurementConfiguration(HostMeasurementConfiguration measurementConfiguration){
		// Null configurations and those without a measurement type are ignored; the type is the
		// map key, so one configuration per type is kept.
		if(measurementConfiguration!=null && measurementConfiguration.getMeasurementType()!=null){
			if(measurementConfigurations==null){
				measurementConfigurations=new HashMap();
			}
			measurementConfigurations.put(measurementConfiguration.getMeasurementType(), measurementConfiguration);
		}
	}
	
	public HostMeasurementConfiguration getHostMeasurementConfiguration(String measurementType){
		if(measurementConfigurations!=null){
			return (HostMeasurementConfiguration)measurementConfigurations.get(measurementType);
		}
		return null;
	}
	
	public HashMap getHostMeasurementConfigurations(){
		// Returns the live map, or null when nothing was ever added, so callers see later changes.
		return measurementConfigurations;
	}
	
	public int getHostMeasurementConfigurationsCount(){
		return measurementConfigurations==null ? 0 : measurementConfigurations.size();
	}
	
	public void clearHostMeasurementConfigurations(){
		if(measurementConfigurations!=null){
			measurementConfigurations.clear();
		}
	}
	
	public void clearHostMeasurementConfiguration(String measurementType){
		if(measurementConfigurations!=null){
			measurementConfigurations.remove(measurementType);
		}
	}
	public String getId() {
		return id==null ? host : id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		if(host!=null){
			host=host.intern();
		}
		this.host = host;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setLogIds(ArrayList logIds) {
        this.logIds = logIds;
    }
    
    public ArrayList getLogIds() {
        return logIds;
    }

	public List getAccountsIds() {
		return accountsIds;
	}

	public void setAccountsIds(List accountsIds) {
		this.accountsIds = accountsIds;
	}
	
	/**
	 * Null ids are ignored and duplicates are found with equals, so each account id appears once.
	 */
	public void addAccountId(String accountId){
		if(accountId==null){
			return;
		}
		if(accountsIds==null){
			accountsIds=new ArrayList();
		}
		boolean found=false;
		for(int i=0;i<accountsIds.size();i++){
			if(accountId.equals(accountsIds.get(i))){
				found=true;
				break;
			}
		}
		if(!found){
			accountsIds.add(accountId);
		}
	}

	public String getDefaultAccountId() {
		return defaultAccountId;
	}

	public void setDefaultAccountId(String defaultAccountId) {
		this.defaultAccountId = defaultAccountId;
		// Also registers the id as an account; replacing the default leaves the previous one in
		// the list, and a null default changes nothing there.
		addAccountId(defaultAccountId);
	}

	public boolean isUseInDashboard() {
		return useInDashboard;
	}

	public void setUseInDashboard(boolean useInDashboard) {
		this.useInDashboard = useInDashboard;
	}

	public String getNameInMeasurementLog() {
		return nameInMeasurementLog;
	}

	public void setNameInMeasurementLog(String nameInMeasurementLog) {
		this.nameInMeasurementLog = nameInMeasurementLog;
	}

	public boolean isUseInDashboardSet() {
		return useInDashboardSet;
	}

	public void setUseInDashboardSet(boolean useInDashboardSet) {
		this.useInDashboardSet = useInDashboardSet;
	}
	
}
