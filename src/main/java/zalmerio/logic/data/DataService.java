/*
 * Holds one data service's settings, read from a DataService XML element and written back to one:
 * its name, type, active flag, server class and server name, plus maps of job infos and runners
 * keyed by their id attributes. setConfiguration fills these maps by creating an object for each
 * JobInfo and Runner element and letting it read its own element, and getConfiguration walks the
 * same maps to rebuild the XML. DataServices uses the server class and active flag to create a
 * DataServer, which then schedules the runners returned by getRunners.
 */
package zalmerio.logic.data;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.Configurator;

/**
 * A data service is the core object of the logic data set of packages. 
 * A data service is mapped 1:1 with a data server class. 
 * A data service is activated by a server and reads its configuration . 
 * Each activated data service can have several data service jobs as specified in its configuration.
 */
public class DataService {
	
	public static final String DATA_SERVICE_ELE = "DataService";
	/****** Data Server Attributes *****/
	
	public static final String DATA_SERVER_ELE = "Server";
	public static final String NAME_ATT = "name";
	public static final String ID_ATT = "id";
	public static final String DESC_ATT = "description";
	public static final String CLASS_ATT = "classKey";
	public static final String ACTIVE_ATT = "active";
	public static final String TYPE_ATT = "type";
	public static final String CRON_ATT = "cron";

	/****** End Data Server Attributes *****/
	private String name;
	private String type;
	private String desc;
	private String serverClass;
	private String serverName;
	private boolean active;
	
	private DBAccount dbDataAccount = null;
	
	protected String sqlModule = "";
	
	protected String className = DataService.class.getName();
	
	//Map<String<jobInfoId>,DataServiceJobInfo>
	protected HashMap jobInfos = new HashMap();
	
	//Map<String<runnerId>,DataServiceRunner>
	protected HashMap runners = new HashMap(); 	
	
	public void setConfiguration(Element elem){
		
		//Get the name and type of the Data Service
		name = elem.getAttribute(NAME_ATT);
		type = elem.getAttribute(TYPE_ATT);
		desc = elem.getAttribute(DESC_ATT);
		
		String active = elem.getAttribute(ACTIVE_ATT);
		// Only the exact lowercase value true activates the service; True, yes or any other value
		// leaves it inactive.
		if(active.equals("true")){
			setActive(true);
		}
		else{
			setActive(false);
		}
		
		//Get Server for this data service
		NodeList nl = elem.getElementsByTagName(DATA_SERVER_ELE);
		if(nl == null){
			return;
		}
		// Only the first Server element found is used.
		Element el = (Element)nl.item(0);
		serverClass = el.getAttribute(CLASS_ATT);
		serverName = el.getAttribute(NAME_ATT);
		
		//Get ALL Job Infos for this data service
		nl = elem.getElementsByTagName(DataServiceJobInfo.JOB_INFO_ELE);
		el  = null;
		Object obj = null;
		DataServiceJobInfo jobInfo = null;
		for(int i=0;i<nl.getLength();i++){
			el = (Element)nl.item(i);
			String elId = el.getAttribute(ID_ATT);
			obj = Configurator.createInstance(el);
			// Elements for which Configurator.createInstance returns null are skipped instead of
			// failing the whole load.
			if(obj == null){
				continue;
			}
			jobInfo = (DataServiceJobInfo)obj;
			jobInfo.setConfiguration(el);
			// A repeated id replaces the earlier entry, and the map is not cleared first, so
			// entries from an earlier call on the same object stay unless the same id is read
			// again.
			jobInfos.put(elId,jobInfo);	
		}
		
		//Get ALL Runners for this data service
		nl = elem.getElementsByTagName(DataServiceRunner.RUNNER_ELE);
		el = null;
		obj = null;
		DataServiceRunner runner = null;
		for(int i=0;i<nl.getLength();i++){
			el = (Element)nl.item(i);
			String elId = el.getAttribute(ID_ATT);
			obj = Configurator.createInstance(el);
			if(obj == null){
				continue;
			}
			runner = (DataServiceRunner)obj;
			runner.setConfiguration(el);
			runners.put(elId,runner);
		}
		
	}
		
	/**
	 * Child elements follow HashMap iteration order, so the written XML may list job infos and
	 * runners in a different order than they were read.
	 */
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(DATA_SERVICE_ELE);
		elem.setAttribute(NAME_ATT, getName());
		elem.setAttribute(CLASS_ATT, className);
		elem.setAttribute(DESC_ATT,getDesc());
		elem.setAttribute(ACTIVE_ATT,active?"true":"false");
		elem.setAttribute(TYPE_ATT,getType());
		Element e = doc.createElement(DATA_SERVER_ELE);
		e.setAttribute(NAME_ATT, serverName);
		e.setAttribute(CLASS_ATT, serverClass);
		elem.appendChild(e);
		Iterator it = jobInfos.keySet().iterator();
		DataServiceJobInfo jobInfo = null;
		while(it.hasNext()){
			jobInfo = (DataServiceJobInfo)jobInfos.get((String)it.next());
			e = jobInfo.getConfiguration(doc);
			elem.appendChild(e);
		}
		DataServiceRunner runner;
		it = runners.keySet().iterator();
		while(it.hasNext()){
			runner = (DataServiceRunner)runners.get((String)it.next());
			e = runner.getConfiguraton(doc);
			elem.appendChild(e);
		}
		return elem;
	}
	
	
	
	/**
	 * Connects with this service's own account; the result is null when no account is set or the
	 * connection fails, so callers must check for null.
	 */
	public DBMedia getMedia(){
		DBMedia result = null;
		DBAccount account = getDbDataAccount();
		if(account != null){
			result = new DBMedia();
			if(!result.connect(account)){
				result = null;
			}
		}
		
		return result;
	}
	
	public DataServiceJobInfo[] getJobInfos(){
		DataServiceJobInfo[] result = new DataServiceJobInfo[jobInfos.size()];
		Iterator it = jobInfos.keySet().iterator();
		int i = 0;
		while(it.hasNext()){
			result[i++] = (SqlScript)jobInfos.get((String)it.next());
		}
		return result;
	}
	
	
	/**
	 * The order follows the HashMap keys, not the configuration file, and DataServer schedules the
	 * runners in this order.
	 */
	public DataServiceRunner[] getRunners(){
		DataServiceRunner[] result = new DataServiceRunner[runners.size()];
		Iterator it = runners.keySet().iterator();
		int i = 0;
		while(it.hasNext()){
			result[i++] = (DataServiceRunner)runners.get((String)it.next());
		}
		return result;
	}
	
	
	/**
	 * A null or unknown id both give null.
	 */
	public DataServiceJobInfo getJobInfo(String jobInfoId){
		if(jobInfoId == null){
			return null;
		}
		return (DataServiceJobInfo)jobInfos.get(jobInfoId);
	}
	
	public DataServiceRunner getRunner(String runnerId){
		DataServiceRunner result = null;
		if(runnerId != null){
			result = (DataServiceRunner)runners.get(runnerId);	
		}
		return result;
	}
	
	public boolean isActive() {
		return active;
	}


	public void setActive(boolean active) {
		this.active = active;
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


	public String getServerClass() {
		return serverClass;
	}


	public void setServerClass(String serverClass) {
		this.serverClass = serverClass;
	}


	public DBAccount getDbDataAccount() {
		return dbDataAccount;
	}


	public void setDbDataAccount(DBAccount dbDataAccount) {
		this.dbDataAccount = dbDataAccount;
	}


	public String getDesc() {
		return desc;
	}


	public void setDesc(String desc) {
		this.desc = desc;
	}


	public String getSqlModule() {
		return sqlModule;
	}


	public void setSqlModule(String sqlModule) {
		this.sqlModule = sqlModule;
	}


}
