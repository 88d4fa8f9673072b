/*
 * Runs Tomcat through Catalina's Bootstrap from a base directory and manages the HTTP and SSL
 * connector ports in its conf/server.xml. Each start sets the catalina and logging properties,
 * parses server.xml for Connector elements tagged with a zalmerio attribute, reads their ports,
 * notifies PortListeners, and then runs Bootstrap "start". setPorts edits that parsed document, so
 * it needs a prior start.
 */
package zalmerio.eye.exe.app;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.catalina.startup.Bootstrap;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.exe.PortListener;
import zalmerio.eye.exe.ZalmerioServletContainerRunner;

public class ZalmerioCatalinaRunner implements ZalmerioServletContainerRunner {
	private String sep = "/";
	
	private final String CATALINA_BASE = "ServletContainer";
	private final String CATALINA_HOME = "ServletContainer";
	private final String CATALINA_TMPDIR = "ServletContainer" + sep + "temp";
	
	private final String JAVA_HOME = System.getProperty("java.home"); 
	Document doc = null;
    Element http = null;
    Element ssl = null;
    int hport = -1;
    int sport = -1;
    boolean isUsingHttp;

    public static final String CONNECTOR_TAG = "Connector";
    public static final String CONNECTOR_CONTAINER_TAG = "ConnectorContainer";
    
    public static final String PORT_ATT = "port";
    public static final String REDIRECT_PORT = "redirectPort";
    
    protected String getCatalinaBaseDirectory(){
    	// The zalmerio.catalina.base property overrides the default directory when set to a
    	// non-empty value.
    	String base = System.getProperty("zalmerio.catalina.base", null);
    	if(base == null || base.length() == 0){
    		base = CATALINA_BASE;
    	}
    	return base;
    }
    	
	public void prepareEnviromentVariables()
	{
		//env and property configuration needed by catalina
		String base = getCatalinaBaseDirectory();
		System.setProperty("catalina.base", base);
		System.setProperty("catalina.home",base);
		System.setProperty("java.io.tmpdir",base);
		System.setProperty("java.io.tmpdir",base);
		
		// JULI logging is only configured when base/conf exists and the class loads through this
		// class's loader or the system loader; any failure is swallowed and leaves the logging
		// properties unset. java.util.logging reads the manager property when LogManager first
		// initializes.
		try{
			File f = new File(base + sep + "conf");
			if(f.exists()){
				//make sure the JULI log manager class can be loaded before setting it
				try{
					ClassLoader cl = this.getClass().getClassLoader();
					cl.loadClass("org.apache.juli.ClassLoaderLogManager");
				}catch(Exception e){
					ClassLoader cl = ClassLoader.getSystemClassLoader();
					cl.loadClass("org.apache.juli.ClassLoaderLogManager");
				}
			
				System.setProperty("java.util.logging.manager","org.apache.juli.ClassLoaderLogManager");
				System.setProperty("java.util.logging.config.file",base + sep + "conf"+sep+"logging.properties");
			}
		}catch(Throwable e){
			//ignore
		}
	}
	
	/**
	 * The order matters: setThePortsElement fills doc, http and ssl, which setPortsValue reads,
	 * before Bootstrap starts the container with that server.xml.
	 */
	public void startZalmerioServletContainer() {
		prepareEnviromentVariables();
		//read the connector elements from server.xml
		setThePortsElement();
		//set the ports value
		setPortsValue();
		
		Bootstrap.main(new String[]{"start"});
	}

	public void stopZalmerioServletContainer() {
		// Sets the same system properties so that Bootstrap "stop" acts on the same base directory
		// as start.
		prepareEnviromentVariables();
		Bootstrap.main(new String[]{"stop"});
	}
	
	
	public String getZalmerioServletContainerStatus() {
		return "started";
	}
	
	/**
	 * updateConfig either returns true or throws, so the cached ports change and listeners fire
	 * only after the file was saved; an exception reaches the caller unchanged.
	 */
	public void setPorts(int httpPort, int sslPort) throws Exception{
		if(updateConfig(httpPort,sslPort)){
			hport = httpPort;
			sport = sslPort;
			firePortsChanged();
		}
	}
	
	private void startRestartSequense()
	{
		stopZalmerioServletContainer();
	}
	
	/**
	 * gets the HTTP port
	 */
	public int getHttpPort() {
		return hport;
	}
	/**
	 * gets the SSL port
	 */
	public int getSslPort() {
		return sport;
	}

	public void setUsingHttp(boolean isUsingHttp) {
		this.isUsingHttp = isUsingHttp;	
	}
	
	
	
	
	
	public boolean updateConfig(int hp,int sp)throws Exception
	{
		try{
		boolean isContainerExist = false;
		NodeList nodes  = doc.getElementsByTagName(CONNECTOR_CONTAINER_TAG);
		isContainerExist = nodes.getLength() > 0;
	
		//-2 disables the HTTP connector by renaming it to a container tag
		if(hp != -2){
			// When a disabled connector exists, the first ConnectorContainer is renamed back to
			// Connector and becomes http. With ports 8080 and 8443 it then gets port 8080 and
			// redirectPort 8443, and the SSL connector gets port 8443.
			if(isContainerExist){
				http = (Element)nodes.item(0);
				doc.renameNode(http, null, CONNECTOR_TAG);
			}
			http.setAttribute(PORT_ATT,String.valueOf(hp));
			http.setAttribute(REDIRECT_PORT,String.valueOf(sp));
		} else {
			// Renaming only happens when no ConnectorContainer exists yet, so disabling twice
			// changes nothing for HTTP. http is cleared, so a later setPortsValue uses the 30303
			// default.
			if(!isContainerExist){
				doc.renameNode(http,null,CONNECTOR_CONTAINER_TAG);
				http = null;
			}
		}
		// The SSL connector is always updated and must have been found; otherwise the exception is
		// printed and rethrown. The whole document is written back over base/conf/server.xml.
		ssl.setAttribute(PORT_ATT,String.valueOf(sp));	
		saveXml(doc,getCatalinaBaseDirectory() + "/conf/server.xml");
		return true;
		}catch(Exception e){
			System.out.println(String.format("unable to save config file %s", e.getMessage()));
			throw e;
		}
	}

	Vector portListeners = new Vector();
	public void addPortListener(PortListener listener){
		if(listener == null){
			return;
		}
		portListeners.add(listener);
	}
	
	public void firePortsChanged(){
		PortListener listener = null;
		for(int i=0; i < portListeners.size(); i++){
			listener = (PortListener)portListeners.get(i);
			listener.httpPortChanged(getHttpPort());
			listener.sslPortChanged(getSslPort());
		}
	}
	
	public void  setPortsValue ()
	{
		// Defaults are 30303 for HTTP and 30345 for SSL when no matching connector was found, as
		// when HTTP is disabled. A missing or non-numeric port attribute throws
		// NumberFormatException out of start.
		if(http != null)
		{
			String port = http.getAttribute(PORT_ATT);
			hport = Integer.parseInt(port);
		}
		else
			hport = 30303;
		
		if (ssl != null)
		{
			String port =  ssl.getAttribute(PORT_ATT);
			sport = Integer.parseInt(port);
		}
		else
			sport = 30345;
		
		firePortsChanged();
	}
	
	
	public void saveXml(Document doc, String name)throws Exception
	{
		String file = name;
		TransformerFactory tFactory =
		TransformerFactory.newInstance();
		Transformer transformer = tFactory.newTransformer();
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(new File(file));
		transformer.setOutputProperty("indent","yes");
		transformer.transform(source, result);
		
	}
	
    public void setThePortsElement()
    {
    	FileInputStream input = null;
    	
    	try
    	{
    		input = new FileInputStream(getCatalinaBaseDirectory() + "/conf/server.xml");
	    	
    		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    		// The parsed document is kept for updateConfig and getUseHttp, and http and ssl stay
    		// references into it, so attribute edits change doc directly.
    		doc = builder.parse(input);
    		if (doc != null)
    		{
    			
    			NodeList list = doc.getElementsByTagName(CONNECTOR_TAG );
    			
    			for(int i=0; i< list.getLength(); i++)
    			{

    				Element e = (Element)list.item(i);
    				
    				// Connectors are picked by their zalmerio attribute, "http" or "ssl"; with
    				// several matches the last one wins.
    				if (e.getAttribute("zalmerio")!= null && e.getAttribute("zalmerio").equals("http"))
    					http = e;
    				else if ( e.getAttribute("zalmerio")!= null && e.getAttribute("zalmerio").equals("ssl"))
    					ssl = e;
    
    			}
    			
    		}
    	}
    	
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	finally
    	{
    		try
    		{
    			input.close();
    		}catch(Exception e){}
    	}
    }
    
   

	/**
	 * True while no ConnectorContainer element exists, meaning HTTP has not been disabled; this
	 * needs doc from a prior start.
	 */
	public boolean getUseHttp() {
		return doc.getElementsByTagName(CONNECTOR_CONTAINER_TAG).getLength() == 0;
	}
}
