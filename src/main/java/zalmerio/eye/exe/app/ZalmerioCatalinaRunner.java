/*
 * Runs an embedded Tomcat (Catalina) server: it sets the system properties Catalina and JUL
 * logging read, then parses and edits conf/server.xml to read or change the HTTP and SSL connector
 * ports. startZalmerioServletContainer fixes the order: properties first, then setThePortsElement
 * parses the file into doc and picks the http and ssl elements, then setPortsValue caches their
 * ports and notifies listeners, then Bootstrap starts. updateConfig edits that same doc and those
 * elements in place and rewrites the file, so it needs setThePortsElement to have run first.
 * Listeners registered through addPortListener hear every port change.
 */
package zalmerio.eye.exe.app;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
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

public class ZalmerioCatalinaRunner implements ZalmerioServletContainerRunner{

	private String sep = "/";
	private final String CATALINA_BASE = "ServletContainer" ;
	private final String CATALINA_HOME = "ServletContainer" ;
	private final String CATALINA_TMPDIR = "ServletContainer"+sep+"temp" ;
	private final String JAVA_HOME = System.getProperty("java.home");
		 
	/**
	 * Parsed server.xml, filled by setThePortsElement and edited in place by updateConfig and read
	 * by getUseHttp.
	 */
	Document doc = null;
	Element http = null;
	Element ssl = null;
	/**
	 * Both stay -1 until setPortsValue or a successful setPorts runs.
	 */
	int hport = -1;
	int sport = -1;
	boolean isUsingHttp;

	public static final String CONNECTOR_TAG = "Connector";
	/**
	 * Renaming the HTTP Connector to this tag is how updateConfig turns it off; getUseHttp reports
	 * false while any such element exists.
	 */
	public static final String CONNECTOR_CONTAINER_TAG = "ConnectorContainer";
	public static final String PORT_ATT = "port";
	public static final String REDIRECT_PORT = "redirectPort";

	
	/**
	 * The system property zalmerio.catalina.base wins when set and non-empty; otherwise the relative
	 * directory ServletContainer is used.
	 */
	protected String getCatalinaBaseDirectory(){
	    String base = System.getProperty("zalmerio.catalina.base", null);
	    if (base == null || base.length() == 0){
	        base = CATALINA_BASE;
	    }
	    return base;
	}
	
	/**
	 * catalina.base, catalina.home and java.io.tmpdir all get the same base directory, so Catalina
	 * finds conf, logs and temp under one root.
	 */
	public void prepareEnviromentVariables() {
		
	    String base = getCatalinaBaseDirectory();
	    System.setProperty("catalina.base", base);
	    System.setProperty("catalina.home", base);
	    System.setProperty("java.io.tmpdir", base);
	    System.setProperty("java.io.tmpdir", base);

		
		try{
			File f = new File(base+ sep +"conf");
			if(f.exists()){
				try{
					// The class is loaded before the logging property is set, trying the system
					// loader as well. If neither loader finds it, the outer catch swallows the
					// error and the zalmerioInit.prop and root-path steps that follow are skipped.
					getClass().getClassLoader().loadClass("org.apache.juli.ClassLoaderLogManager");
				}catch(Exception e){
					ClassLoader.getSystemClassLoader().loadClass("org.apache.juli.ClassLoaderLogManager");
				}
				System.setProperty("java.util.logging.manager", "org.apache.juli.ClassLoaderLogManager");
				System.setProperty("java.util.logging.config.file", base+ sep +"conf"+sep+"logging.properties");
			}
			
			// Each entry of zalmerioInit.prop, read from the working directory, becomes a system
			// property and overrides any value with the same name.
			f = new File("zalmerioInit.prop");
			if(f.exists()){
				FileInputStream in = null;
				try{
					in = new FileInputStream(f);
					Properties prop = new Properties();
					prop.load(in);
					for(Map.Entry<Object,Object> entry : prop.entrySet()){
						System.setProperty(entry.getKey().toString(), entry.getValue().toString());
					}
				} finally{
					if(in != null){
						try{
							in.close();
						}catch(Exception e){}
					}
				}
			}

			// A set zalmerio.dev.root.path replaces zalmerio.home.root.path, so it must be read after
			// zalmerioInit.prop has been applied.
			String property = System.getProperty("zalmerio.dev.root.path");
			if(property != null){
				System.setProperty("zalmerio.home.root.path",property);
			}
			
			property = System.getProperty("zalmerio.home.root.path");
			if(property != null && property.length() != 0){
				// A relative path is resolved against the working directory, e.g. "data" run from
				// /opt/app becomes /opt/app/data.
				File rootDir = new File(property);
				if(!rootDir.isAbsolute()){
					property = rootDir.getAbsolutePath();
					System.setProperty("zalmerio.home.root.path",property);
				}
			}else{
				// With no root path, or an empty one, the working directory itself becomes the
				// root.
				property = new File("").getAbsolutePath();
				if(property.endsWith("/")|| property.endsWith("\\")){
					property = property.substring(0,property.length());
				}
				System.setProperty("zalmerio.home.root.path",property);
			}
		}  catch (Throwable e) {}		
	}

	@Override
	public void startZalmerioServletContainer() {		
		 // The properties go first because getCatalinaBaseDirectory and Bootstrap read them;
		 // setPortsValue reads the elements that setThePortsElement picks.
		 prepareEnviromentVariables();

		 setThePortsElement();
		 setPortsValue();
		 
		 Bootstrap.main(new String[]{"start"});
		 
	}

	@Override
	public void stopZalmerioServletContainer() {
		// The properties are applied again so the stop command reads the same base directory and
		// server.xml as the running instance.
		prepareEnviromentVariables();
		Bootstrap.main(new String[]{"stop"});		
	}

	@Override
	public String getZalmerioServletContainerStatus() {
		// Gives "started" no matter what state the container is in.
		return "started";
	}


	@Override
	public void setPorts(int http, int ssl) throws Exception {
		// updateConfig either returns true or throws, so the cached ports and listeners change
		// only after the file has been saved.
		if (updateConfig(http, ssl)){
			hport = http;
			sport = ssl;
			firePortsChanged();
		}
	}
	

	private void startRestartSequense(){
		stopZalmerioServletContainer();
	}

	@Override
	public int getHttpPort() {
		return hport;
	}

	@Override
	public int getSslPort() {
		return sport;
	}

	public void setUsingHttp(boolean isUsingHttp) {
		this.isUsingHttp = isUsingHttp;
	}

	/**
	 * A hp of -2 turns HTTP off by renaming the Connector. Any other value turns it back on if a
	 * ConnectorContainer exists, then sets port=hp and redirectPort=sp. The SSL port is written
	 * every time. E.g. (8080, 8443) gives http port "8080", redirectPort "8443" and ssl port
	 * "8443", saved to base/conf/server.xml.
	 */
	public boolean updateConfig(int hp, int sp) throws Exception {

		boolean isContainerExist;

		try {

			NodeList nodes = doc.getElementsByTagName(ZalmerioCatalinaRunner.CONNECTOR_CONTAINER_TAG);

			if(nodes.getLength() > 0){
				isContainerExist = true;
			} else{
				isContainerExist = false;
			}

			if (hp != -2){

				if(isContainerExist){
					http = (Element) nodes.item(0);
					// The rename keeps the element's attributes, so old values survive an off/on
					// cycle until they are overwritten just below.
					doc.renameNode(http, null, CONNECTOR_TAG);
				}
				http.setAttribute(PORT_ATT, String.valueOf(hp));
				http.setAttribute(REDIRECT_PORT, String.valueOf(sp));
			}
			else{
				// If a ConnectorContainer already exists, a repeat disable leaves the document as
				// it is.
				if(!isContainerExist){
					doc.renameNode(http, null, CONNECTOR_CONTAINER_TAG);
					// With http null, a later setPortsValue falls back to 30303.
					http = null;
				}
			}

			ssl.setAttribute(PORT_ATT, String.valueOf(sp));

			saveXml(doc, getCatalinaBaseDirectory()+"/conf/server.xml");
			return true;
		}catch(Exception e) {
			System.out.println(String.format("unable to save config file %s",e.getMessage()));
			// Rethrown after printing, so the caller of setPorts sees the failure.
			throw e;
		}
	}

	@Override
	public void addPortListener(PortListener list) {
		if (list == null)
			return;
		portListeners.add(list );
	}
	/**
	 * Listeners are called in the order they were registered; null is never added.
	 */
	Vector portListeners = new Vector();
	/**
	 * Each listener gets both callbacks, even when only one port changed.
	 */
	public void firePortsChanged() {
		PortListener pl = null;
		for(int i =0 ; i< portListeners.size() ;i++) {
			pl= (PortListener)portListeners.get(i);
			pl.httpPortChanged(getHttpPort());
			pl.sslPortChanged(getSslPort());
		}
	}
	public void setPortsValue() {
		String port;
		if (http != null){
			// DOM getAttribute returns "" for a missing attribute, so parseInt throws
			// NumberFormatException when port is absent or not numeric.
			port = http.getAttribute(PORT_ATT);
			hport = Integer.parseInt(port);
		} else{
			// A missing element gives a default port: 30303 for HTTP, 30345 for SSL.
			hport = 30303;
		}
		
		if (ssl != null){
			port = ssl.getAttribute(PORT_ATT);
			sport = Integer.parseInt(port);
		} else{
			sport = 30345;
		}
		
		firePortsChanged();
		
	}
	/**
	 * An identity transform writes the DOM back with indentation, overwriting the file at name.
	 */
	public void saveXml(Document doc, String name) throws Exception {
		String file =name;
		TransformerFactory tFactory =
				TransformerFactory.newInstance();
		Transformer transformer =	tFactory.newTransformer();
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(new File(file));
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(source, result);
	}
	
	/**
	 * A Connector counts only if its zalmerio attribute is exactly "http" or "ssl". When several
	 * match, the last one in document order is kept. A ConnectorContainer element is never scanned
	 * here, so a disabled HTTP connector leaves http null.
	 */
	public void setThePortsElement() {
		// If the open fails, fi stays null, and the empty catch in finally takes the failed close
		// as well.
		FileInputStream fi = null;
    	try {
    		fi = new FileInputStream(getCatalinaBaseDirectory()+"/conf/server.xml");
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            doc = builder.parse(fi);
            if (doc != null){
            	NodeList list = doc.getElementsByTagName(ZalmerioCatalinaRunner.CONNECTOR_TAG);
            	for (int i =0; i< list.getLength();i++){
                	Element e = (Element)list.item(i);
                	if (e.getAttribute("zalmerio") != null && e.getAttribute("zalmerio").equals("http")){
                		http = e;
                	} else if (e.getAttribute("zalmerio") != null && e.getAttribute("zalmerio").equals("ssl")){
                		ssl = e;
                	}
                }
                
            }
    	} catch (Exception e){
    		// Parse or read errors are only printed, and doc keeps whatever value it had before.
    		e.printStackTrace();
    	}finally{
    		try{
    			fi.close();
			}catch (Exception e){
			}
    	}		
	}

	/**
	 * True while no ConnectorContainer element exists, meaning the HTTP connector is on.
	 */
	public boolean getUseHttp(){
		return doc.getElementsByTagName(ZalmerioCatalinaRunner.CONNECTOR_CONTAINER_TAG).getLength() == 0;
	}	
	
	
}
