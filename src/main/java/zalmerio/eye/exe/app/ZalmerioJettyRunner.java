/*
 * Reads the HTTP and SSL listener ports from ServletContainer/etc/zalmerio.xml, keeps the parsed
 * document and the port text nodes, and notifies registered PortListeners of the values.
 * startZalmerioServletContainer sets jetty.home, locates the nodes, then parses them. updateConfig
 * edits those same nodes and rewrites the file, so it only works after a start has found both.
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zalmerio.eye.exe.PortListener;
import zalmerio.eye.exe.ZalmerioServletContainerRunner;

public class ZalmerioJettyRunner implements ZalmerioServletContainerRunner {
	
	Document doc = null;
    Node http = null;
    Node ssl = null;
    int hport = -1;
    int sport = -1;
	
    public static final String CALL_TAG = "Call";

	public static void main(String[] args) {
		new ZalmerioJettyRunner();
	}

	
	public void startZalmerioServletContainer() {
		try
		{
			System.setProperty("jetty.home","ServletContainer");
			String[] args = new String[1];
			args[0] = "ServletContainer/etc/zalmerio.xml";
			this.setThePortsElement();
			this.setPortsValue();
				
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void stopZalmerioServletContainer() {
	}

	public void setPorts(int httpPort, int sslPort) {
	}
	
	Vector portListeners = new Vector();
	public void addPortListener(PortListener listener){
		if(listener == null){
			return;
		}
		portListeners.add(listener);
	}
	
	/**
	 * Calls each listener synchronously in registration order, HTTP port first, then SSL port.
	 */
	public void firePortsChanged(){
		PortListener listener = null;
		for(int i=0; i < portListeners.size(); i++){
			listener = (PortListener)portListeners.get(i);
			listener.httpPortChanged(getHttpPort());
			listener.sslPortChanged(getSslPort());
		}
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
	
	
	private void startRestartSequense()
	{
		stopZalmerioServletContainer();
		startZalmerioServletContainer();
	}
	
    public void setThePortsElement()
    {
    	FileInputStream input = null;
    	try
    	{
    		input = new FileInputStream("ServletContainer/etc/zalmerio.xml");
    		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    		doc = builder.parse(input);
    		if (doc != null)
    		{
    			NodeList list = doc.getElementsByTagName(CALL_TAG );
    			
    			// Only Call elements named addListener are considered. The first New element
    			// inside gives the listener class, which decides whether its Port setting is the
    			// HTTP or the SSL port. A later match overwrites an earlier one.
    			for(int i=0; i< list.getLength(); i++)
    			{
    				Element e = (Element)list.item(i);
    				if (e.getAttribute("name")!= null && e.getAttribute("name").equals("addListener"))
    				{
    					NodeList nlist = e.getElementsByTagName("New");
    					Element en = (Element)nlist.item(0);
    					String type = en.getAttribute("class");
    					NodeList slist = en.getElementsByTagName("Set");
    					for (int z=0; z< slist.getLength(); z++)
    					{
    						Element es = (Element)slist.item(z);
    						if (es.getAttribute("name") != null && es.getAttribute("name").equals("Port"))
    						{
    							// The first child of the Set element is kept, which is its text
    							// node when the port is written as plain text, so edits to it
    							// change doc directly.
    							if (type.equals("org.mortbay.http.SocketListener"))
    								http = es.getFirstChild();
    							else if (type.equals("org.mortbay.http.SunJsseListener"))
    								ssl = es.getFirstChild();
    						}
    					}
    				}
    			}
    			
    		}
    	}
    	
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	finally
    	{
    		// Runs even when opening the file failed; input is then null, and the resulting
    		// exception is swallowed along with any close error.
    		try
    		{
    			input.close();
    		}catch(Exception e){}
    	}
    	    }
    
    public void  setPortsValue ()
	{
		// Parses the stored text, falling back to 30303 for HTTP and 30344 for SSL when no node
		// was found. For example, <Set name="Port">8080</Set> gives hport 8080, and no SSL
		// listener gives sport 30344. Non-numeric text throws NumberFormatException.
		if(http != null)
		{
			String port = http.getNodeValue();
			hport = Integer.parseInt(port);
		}
		else
			hport = 30303;
		
		if (ssl != null)
		{
			String port =  ssl.getNodeValue();
			sport = Integer.parseInt(port);
		}
		else
			sport = 30344;
		
		firePortsChanged();
	}
    
	/**
	 * Writes both ports into the stored text nodes and saves the file; any exception, including a
	 * missing node before a start, is printed and reported as false.
	 */
	public boolean updateConfig(int hp,int sp)
	{
		try
		{
			http.setNodeValue(String.valueOf(hp));
			ssl.setNodeValue(String.valueOf(sp));
			saveXml(doc,"ServletContainer/etc/zalmerio.xml");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public String getZalmerioServletContainerStatus() {
		return "";
	}

	public void saveXml(Document doc, String name)throws Exception
	{
		String file = name;
		TransformerFactory tFactory =
		TransformerFactory.newInstance();
		Transformer transformer = tFactory.newTransformer();
		// Declares the Jetty configuration DTD as the system doctype so the rewritten file keeps a
		// DOCTYPE; the output is indented.
		transformer.setOutputProperty("doctype-system", "file:ServletContainer/etc/dtd/configure_1_2.dtd");
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(new File(file));
		transformer.setOutputProperty("indent","yes");
		transformer.transform(source, result);
		
	}
	
}
