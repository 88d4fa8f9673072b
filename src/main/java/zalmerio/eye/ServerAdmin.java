/*
 * Keeps the server's HTTP port, HTTPS port and base URL, stored as one ServerAdmin element in an
 * XML file under the root path. One shared instance is created on first use and reads that file in
 * its constructor. save writes the current values back, taking a file lock first in cluster mode.
 * When Zalmerio.getExecuter() returns an executer, port reads and changes go to it; otherwise the
 * stored fields are used, with defaults when a port is -1.
 */
package zalmerio.eye;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.exe.ZalmerioExecuter;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioFileLock;

public class ServerAdmin {

	public int DEF_HPORT		= 30303;
	public int DEF_SPORT		= 30344;
	
	// current http port.
	protected int port = -1;
	/**
	 * -1 means unset; getHttpPort and getSslPort then return DEF_HPORT or DEF_SPORT.
	 */
	protected int securedPort = -1;
	protected String baseUrl = null;
	
	public final String	SERVER_ADMIN_FILE	= Configuration.ZALMERIO_ROOT_PATH+"conf/general/serverAdmin.xml";
	public final String	SERVER_ADMIN_LOCK_FILE 	= Configuration.ZALMERIO_ROOT_PATH+"conf/general/serverAdmin.lock";
	public final String	SERVER_ADMIN_TAG			= "ServerAdmin";
	public final String	PORT_ATT			= "port";
	public final String	SECURED_PORT_ATT	= "securedPort";
	public final String	BASE_URL_ATT	= "baseUrl";
	
	protected static final Logger log = Logger.getLogger(ServerAdmin.class);
	
	static ServerAdmin current;
	/**
	 * The instance is built, and the file loaded, on the first call; later calls return the same
	 * object.
	 */
	public static ServerAdmin getInstance(){
		if ( current == null ) {
			synchronized(ServerAdmin.class) {
				if ( current == null )
					current = new ServerAdmin();
			}
		}
		return current;
	}
	
	public ServerAdmin() {
		load();
	}
	
	/**
	 * A missing file leaves the ports at -1 and baseUrl null; parse errors are logged and
	 * swallowed. Only the first ServerAdmin element is read.
	 */
	protected void load(){
		File f = new File(SERVER_ADMIN_FILE);
		if ( f.exists() ){
			NodeList nl;
			Document doc;
			try {
				doc = XMLUtil.parseXML(f.getAbsolutePath());
				nl = doc.getElementsByTagName(SERVER_ADMIN_TAG);
				setConfiguration((Element)nl.item(0));
			} catch (Exception e) {
				log.error("Failed to load server admin configuration from "+f, e);
			}
		}
	}
	
	/**
	 * Absent attributes take defaults, e.g. no port attribute gives 30303 and no baseUrl gives
	 * null.
	 */
	public void setConfiguration(Element elem) {
		setPort( XMLUtil.getAttribute(elem, PORT_ATT, DEF_HPORT) );
		setSecuredPort( XMLUtil.getAttribute(elem, SECURED_PORT_ATT, DEF_SPORT) );
		setBaseUrl( XMLUtil.getAttribute(elem, BASE_URL_ATT, null) );
	}
	
	/**
	 * Outside cluster mode no lock is taken; in cluster mode, if the lock is not acquired nothing
	 * is written and nothing is logged.
	 */
	public void save() {
		ZalmerioFileLock fileLock = new ZalmerioFileLock(SERVER_ADMIN_LOCK_FILE);
		File f = new File(SERVER_ADMIN_FILE);
		boolean locked = false;
		try {
				boolean acquired = true;
			 	if (Configuration.getInstance().isCluster()) {
			 		acquired = fileLock.createFileLock();
			 		locked = acquired;
			 	}
			 	if(acquired){
					Document doc = XMLUtil.buildXml();
					Element elem = getConfiguration(doc);
					doc.appendChild(elem);
					XMLUtil.saveXml(doc, f);
			 	}
		} catch (Exception e) {
			log.error("Failed to save server admin file "+f, e);
		}finally{
			// The lock file is deleted only when this call acquired the lock, so another holder's
			// lock file is left in place.
			if(Configuration.getInstance().isCluster() && fileLock != null){
				fileLock.releaseFileLock();
				File lockFile = new File(SERVER_ADMIN_LOCK_FILE);
				if (locked && !lockFile.delete()) {
					log.error("Failed to delete server admin lock file "+lockFile);
				}
			}
		}
	}
	
	/**
	 * baseUrl is written only when non-null, so a later load reads it back as null.
	 */
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(SERVER_ADMIN_TAG);
		
		elem.setAttribute(PORT_ATT, String.valueOf(getPort()));
		elem.setAttribute(SECURED_PORT_ATT, String.valueOf( getSecuredPort() ));
		String baseUrl = getBaseUrl();
		if (baseUrl != null) {
			elem.setAttribute(BASE_URL_ATT, baseUrl);
		}
		
		return elem;
	}
	
	/**
	 * The executer's port wins over the stored one; with no executer and port -1 the result is
	 * 30303.
	 */
	public int getHttpPort(){
		ZalmerioExecuter exe  = Zalmerio.getExecuter();
		if (exe == null) {
			int port = getPort();
			if (port == -1) return DEF_HPORT;
			
			return port;
			
		} else
			return exe.getHttpPort();
	}
	
	public int getSslPort(){
		ZalmerioExecuter exe  = Zalmerio.getExecuter();
		if (exe == null) {
			int securedPort = getSecuredPort();
			if (securedPort == -1) return DEF_SPORT;
			return securedPort;
		} else
			return exe.getSslPort();
	}
	
	public boolean getUseHttp(){
		ZalmerioExecuter exe = Zalmerio.getExecuter();
		if (exe == null) return true;
		return exe.getUseHttp();
	}
	
	/**
	 * Without an executer this returns at once and changes nothing. Otherwise the new ports are
	 * applied before the page is rewritten, so the redirect uses the new HTTP port.
	 */
	public void setPorts(int httpPort, int sslPort) throws Exception {
		ZalmerioExecuter exe = Zalmerio.getExecuter();
		if (exe == null) return;
		exe.setPort(httpPort, sslPort);
		setFirstPage();
		
		// reset the base url.
		Configuration.getInstance().setBaseURL(null);
	}
	
    private void setFirstPage() throws Exception{
    	
    	// Overwrites ZalmerioEye.html in the site root with a no-cache page whose script sends the
    	// browser to localhost on getHttpPort().
    	PrintWriter out = new PrintWriter(new FileOutputStream(Configuration.ZALMERIO_SITE_ROOT+"ZalmerioEye.html"));
    	out.println("<html>");
    	out.println("<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">");
    	out.println("<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">");
    	out.println("<script>");
    	out.println("document.location = \"http://localhost:"+getHttpPort()+"/\";");
    	out.println("</script>");
    	out.println("</body>");
    	out.println("</html>");
    	
  
    	out.flush();
    	out.close();
    }
    
    /**
     * Only used without an executer: the request's local port goes into securedPort for secure
     * requests, else into port. The file is not written until save() is called.
     */
    public void updatePort(HttpServletRequest request) {
		ZalmerioExecuter exe = Zalmerio.getExecuter();
		if (exe == null) {
			int port = request.getLocalPort();
			if (request.isSecure()) {
				setSecuredPort(port);
			} else {
				setPort(port);
			}
		}
    }


	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @param port the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @return the securedPort
	 */
	public int getSecuredPort() {
		return securedPort;
	}

	/**
	 * @param securedPort the securedPort to set
	 */
	public void setSecuredPort(int securedPort) {
		this.securedPort = securedPort;
	}

	/**
	 * @return the baseUrl
	 */
	public String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * @param baseUrl the baseUrl to set
	 */
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
}
