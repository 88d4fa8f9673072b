/*
 * Holds the application's service registry. The shared instance is built when the class loads: it
 * parses the services XML file, creates an XplgService from each child element, then runs init on
 * every service and start on the active ones. Services are kept both in a map keyed by id for
 * lookup and in a list that fixes the order for start and save. The activate, suspend and stop
 * methods call the service's lifecycle action and then record the new state, and saveServices
 * writes the current set and their states back to the same file.
 */
package zalmerio.eye.services;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.XmlCofingFile;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class XplgServiceManager implements XmlCofingFile{
    
    protected static Logger log = Logger.getLogger( XplgServiceManager.class );
	
	/**
	 * Created eagerly, so the file is read and services are started the first time the class is
	 * used; getInstance just returns this object.
	 */
	private static XplgServiceManager current = new XplgServiceManager();
	
	/**
	 * Both collections must change together, and addXplgService and removeXplService keep them in
	 * step.
	 */
	protected HashMap services = new HashMap();
	protected List servicesList = new ArrayList();
	
	public final String SERVICES_TAG = "Services";
	public final String SERVICES_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/general/services.xml";
	
	/**
	 * Loading must come before start, since start only walks services already added.
	 */
	public XplgServiceManager () {
		loadServices();
		start();
	}
	
	public static synchronized XplgServiceManager getInstance(){
		return current;
	}

    protected void loadServices(){
        Document doc = XMLUtil.parseXML( SERVICES_FILE );
        // If the file cannot be parsed, the registry stays empty and start does nothing.
        if( doc != null ){
        	setConfiguration(doc.getDocumentElement());
        }
   }
    
    public synchronized void saveServices(){
		try {
			Document doc = XMLUtil.buildXml();
			Element e = getConfiguration(doc);
		    if(e != null){
		       doc.appendChild(e);
		       XMLUtil.saveXml(doc,new File(SERVICES_FILE));
		    }
		}
		catch (Exception e) {
			log.error("Failed to save services");
			e.printStackTrace();
		} 
	}

	@Override
	public void setConfiguration(Element elem) {
		List list = XMLUtil.getChildsElementsByTagName(elem, XplgService.XPLG_SERVICE_TAG);
    	for(int i=0;i<list.size();i++){
    		Element e = (Element)list.get(i);
    		// Configurator.createInstance builds the concrete service object from the element.
    		// Elements it cannot turn into a service are logged and skipped.
    		XplgService service = (XplgService)Configurator.createInstance(e);
    		if(service != null){
    			service.setConfiguration(e);
    			addXplgService(service);
    		}else{
    			log.error("No service found for "+e);
    		}
    	}	
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element e = doc.createElement(SERVICES_TAG);
		// Services are written in list order, which matches the order they were loaded or added.
		XplgService[] servicesArr = getXplgServices();
		for(int i=0;i< servicesArr.length;i++){
			 Element elem = servicesArr[i].getConfiguration(doc);
			 if(elem != null){
		       e.appendChild(elem);
			 }
		}		
		return e;
	}
	
	protected void start(){
		XplgService[] servicesArr = getXplgServices();
		for(int i=0;i< servicesArr.length;i++){
			// init runs for every service whatever its state. A service loaded as suspended,
			// stopped or unknown is prepared but not started.
			servicesArr[i].init();
			if(servicesArr[i].isActive()){
			    servicesArr[i].start();
			}
		}
	}
    
	public XplgService[] getXplgServices(){	
		// Returns a fresh array, so callers can iterate while services are added or removed.
		return (XplgService[])servicesList.toArray(new XplgService[servicesList.size()]);
	}
	
	public void addXplgService(XplgService service){
		// A duplicate id replaces the map entry but leaves both services in the list, so both are
		// still started and saved.
		services.put(service.getId(),service);
		servicesList.add(service);
	}
	
	public XplgService getXplgService(String id){
		return (XplgService)services.get(id);
	}
	
	public void removeXplService(String id){
		removeXplService(getXplgService(id));
	}
	
	public void removeXplService(XplgService service){
		if(service == null){
			return;
		}
		// The service is stopped before it is dropped from both collections, and its state field
		// is not changed.
		service.stop();
		services.remove(service.getId());
		servicesList.remove(service);
	}
	
	public synchronized void activateXplgService(XplgService service){
		if(service == null){
			return;
		}
		// An already active service is suspended first and then started again, so activating acts
		// as a restart. A stopped or suspended service is just started.
		if(service.isActive()){
		   service.suspend();
		   service.setSuspend();
		}
		service.start();
		service.setActive();
	}
	
	public synchronized void suspendXplgService(XplgService service){
		if(service == null){
			return;
		}
		if(service.isActive()){
		   service.suspend();
		   service.setSuspend();
		}
	}
	
	public synchronized void stopXplgService(XplgService service){
		if(service == null){
			return;
		}
		// Only active or suspended services are stopped; stopped or unknown ones are left alone.
		if(service.isActive() || service.isSuspended()){
		   service.stop();
		   service.setStopped();
		}		
	}

}
