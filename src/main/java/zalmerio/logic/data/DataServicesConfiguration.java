/*
 * Loads, holds and saves the logic data configuration file: the database account used by the data
 * services and one DataService per DataService element, keyed by its type attribute. The single
 * instance is built eagerly and reads the account at construction. Services are read only when
 * loadConfiguration runs, which main, reload in cluster mode and checkForFileChanged do.
 * getConfiguration and saveDataServicesConfiguration write the account and every service back to
 * the same file.
 */
package zalmerio.logic.data;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

/**
 * <xmp>
	<LogicData>
	  <DataService active="true" type="org.aggregation" classKey="zalmerio.logic.data.server.AggregationDataServer" name="aggregationService" description="aggregation Server">
		<Server classKey="zalmerio.logic.data.impl.aggregation.AggregationServer" name="aggregationServer"/>
			<JobInfo name="HourItemsSweeper" id="HourItemsSweeper" sqlModule="xpologic/sql/aggregationClean.xml">
				<IntegrityQuery queryId= "HourItemsSweeper"/>
			</JobInfo>
		<Runner classKey="zalmerio.logic.data.impl.aggregation.HourItemsSweeperOp" name="HourItemsSweeperRunner" id="HourItemsSweeperOp"  jobInfoId="HourItemsSweeper" cron="0 0 0/1 1/1 * ? *"/>
	</DataService>
</xmp>
 * 
 */
public class DataServicesConfiguration {
	public static final String LOGIC_DATA_ELE = "LogicData";
	public final String LOGIC_DATA_SERVICES_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/logic/logicDataConf.xml";
	public static final String AGGREGATION_CONF_ELE = "AggregationConfiguration";
	public static final String CLEANER_CONF_ELE = "CleanerConfiguration";
	public static final String SQLSCRIPT_CONF_ELE = "IntegrityConfiguration";
		

	private static final DataServicesConfiguration current = new DataServicesConfiguration();

	//******************************************************//
	//					    Main Members					//
	//******************************************************//
	private HashMap services = new HashMap();
	protected DBAccount dbDataAccount = null;
	
	
	//******************************************************//
	//					   End Main Members					//
	//******************************************************//
	
	protected FileWatcher fileWatcher = new FileWatcher(LOGIC_DATA_SERVICES_FILE);
	
	private boolean isSweeerActive = true;
	private boolean isIntegrityActive = true;
	private boolean isAggregeationActive = true;

	
	private DataServicesConfiguration(){
		initLog4J();
		loadDBAccountInformation();
	}
	private void initLog4J(){
		// Called only to make sure the shared Configuration instance exists before the account is
		// loaded.
		Configuration.getInstance();
		
	}
	
	public static synchronized DataServicesConfiguration getInstance(){
		return current;
	}
	
	public Element getLogicConfiguration(){
		//Simple parse the file and return its element
		Document doc = XMLUtil.parseXML(LOGIC_DATA_SERVICES_FILE);
		return doc.getDocumentElement();
	}
	
	protected void loadDBAccountInformation(){
		Element elem = getLogicConfiguration();
		DBAccount account = new DBAccount();
		Element e = XMLUtil.getFirstElementByTagName(elem, "Account");
		// Only the first Account element counts. Without one that carries an id attribute, the new
		// empty DBAccount is kept, and the name lookup below is reached only when an id attribute
		// is present.
		if(e != null && e.hasAttribute(DataService.ID_ATT)){
			AddressBook book = AddressBook.getInstance();
			String id = XMLUtil.getAttribute(e,DataService.ID_ATT,null);
			 if(id != null){
				 account = (DBAccount)book.getAccountById(id);
			 }
			 // Reached when the id matches no account; if the name then matches none either,
			 // account stays null and null is stored.
			 if(account == null){
				 String name = XMLUtil.getAttribute(e,DataService.NAME_ATT,null); 
				 if(name != null){
					 List list = book.getAllAccountList();
					 Account acc = null;
					 for(int i=0;i<list.size();i++){
						 acc = (Account)list.get(i);
						 // Names are compared ignoring case, so MainDB matches maindb, and only
						 // DBAccount entries qualify.
						 if(name.equalsIgnoreCase(acc.getAccountName()) && acc instanceof DBAccount){
							 account = (DBAccount)acc;
							 break;
						 }
					 }
				 }
			 }
			
		}
		setDbDataAccount(account);
	}
	
	public void reload(){
		// Refreshes the account object by its id from the address book, keeping the old one when
		// the id is no longer found.
		if(dbDataAccount != null && dbDataAccount.getId() != null){
			DBAccount account = (DBAccount)AddressBook.getInstance().getAccountById(dbDataAccount.getId());
			if(account != null){
				setDbDataAccount(account);
			}
		}
		// Services are re-read only in cluster mode.
		if(Configuration.getInstance().isCluster()){
			loadConfiguration();
		}
	}
	
	public void loadConfiguration(){
		Element elem = getLogicConfiguration();
		NodeList nl = elem.getElementsByTagName(DataService.DATA_SERVICE_ELE);
		Element el = null;
		Object obj = null;
		DataService ds = null;
		for(int i=0;i<nl.getLength();i++){
			el = (Element)nl.item(i);
			String elType = el.getAttribute(DataService.TYPE_ATT);
			// createSingletonInstance is tried first, and createInstance only when it returns
			// null.
			obj = Configurator.createSingletonInstance(el);
			if(obj == null){
				obj = Configurator.createInstance(el);	
			}
			if(obj == null){
				continue;
			}
			ds = (DataService)obj;
			ds.setConfiguration(el);
			// Keyed by type, so of two elements with the same type only the last is kept; the map
			// is not cleared, so services removed from the file stay after a reload.
			services.put(elType,ds);
		}
		
	}
	
	
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(LOGIC_DATA_ELE);
		// Expects a non-null account; its element goes first, before the services are appended.
		Element e = dbDataAccount.getConfiguration(doc);
		elem.appendChild(e);
		
		DataService ds = null;
		Iterator it = services.keySet().iterator();
		while(it.hasNext()){
			ds = (DataService)services.get((String)it.next());
			e = ds.getConfiguration(doc);
			elem.appendChild(e);
		}
		return elem;
	}


	public void saveDataServicesConfiguration(){
		try {
			Document doc = XMLUtil.buildXml();
			Element elem = getConfiguration(doc);
			doc.appendChild(elem);
			// Overwrites the configuration file; any failure is rethrown unchecked with the file
			// path.
			XMLUtil.saveXml(doc,new File(LOGIC_DATA_SERVICES_FILE));
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Could not save " + LOGIC_DATA_SERVICES_FILE, e);
		}
		
	}

	public HashMap getServices() {
		// Returns the live map, so changes made by callers affect this configuration.
		return services;
	}
	
	public DataService[] getServicesArray(){
		Iterator it = services.keySet().iterator();
		DataService ds = null;
		List list = new LinkedList();
		while(it.hasNext()){
			ds = (DataService)services.get((String)it.next());
			list.add(ds);
		}
		// Sorts by name with String.compareTo, which is case-sensitive, so Zeta sorts before
		// alpha.
		Collections.sort(list,new Comparator(){
			public int compare(Object o1, Object o2) {
				String s1 = ((DataService)o1).getName();
				String s2 = ((DataService)o2).getName();
				return s1.compareTo(s2);
			}
		});
		return (DataService[])list.toArray(new DataService[list.size()]);
	}
	
	/**
	 * The map is keyed by type, so this lookup takes a service type.
	 */
	public DataService getDataService(String dsType){
		DataService result = null;
		if(dsType != null){
			result = (DataService)services.get(dsType);	
		}
		
		return result;
	}
	
	/**
	 * Same as DataService.getMedia but for this shared account: null when no account is set or the
	 * connection fails.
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
	


	/**
	 * Synchronized, so two threads cannot run the reload at the same time; the account is reloaded
	 * before the services.
	 */
	public synchronized void checkForFileChanged(){
		if(fileWatcher.isFileChanged(true)){
			loadDBAccountInformation();
			loadConfiguration();
		}
	}

	public boolean isAggregeationActive() {
		return isAggregeationActive;
	}

	public void setAggregeationActive(boolean isAggregeationActive) {
		this.isAggregeationActive = isAggregeationActive;
	}

	public boolean isIntegrityActive() {
		return isIntegrityActive;
	}

	public void setIntegrityActive(boolean isIntegrityActive) {
		this.isIntegrityActive = isIntegrityActive;
	}

	public boolean isSweeerActive() {
		return isSweeerActive;
	}

	public void setSweeerActive(boolean isSweeerActive) {
		this.isSweeerActive = isSweeerActive;
	}

	public DBAccount getDbDataAccount() {
		return dbDataAccount;
	}

	public void setDbDataAccount(DBAccount dbDataAccount) {
		this.dbDataAccount = dbDataAccount;
	}




}
