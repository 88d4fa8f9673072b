/*
 * Holds the HTTP connection settings of a client communicator and passes itself to each new
 * ZalmeRioHttpMessageExecuter, which reads them. Values come either from the hard-coded defaults
 * of the no-argument constructor or from a Properties object. The initilizeProperties override
 * reads that object key by key through the setters, so a missing or empty value falls back to a
 * default.
 */
package zalmerio.common.messaging.http;

import java.util.Properties;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;

/**
 * Client communication over http
 *
 *
 */
public class ZalmeRioHttpClientCommunication extends ZalmeRioClientCommunication {
	
	protected String host;
	
	protected int port;
	
	protected String context;
	
	protected String protocol;
	
	protected String zalmerioUrl;
	
	protected int connectionTimeout;
	
	protected int readTimeout;
	
	protected boolean compressTraffic;
	
	protected boolean writeErrors;
	
	/**
	 * Creates new http communicator
	 * Used to create communicator from configuration managed propeties
	 */
	public ZalmeRioHttpClientCommunication(){
		host = "localhost";
		port = 30303;
		context = "logeye";
		protocol = "http";
		connectionTimeout = -1;
		readTimeout = -1;
		compressTraffic = true;
		writeErrors = false;
	} 
	
	/**
	 * Creates new http communicator, using the given properties
	 * @param prop
	 */
	public ZalmeRioHttpClientCommunication(final Properties prop){
		super(prop);
	}
	
	@Override
	public ZalmeRioMessageExecuter createZalmeRioMessageExecuter(){
		return new ZalmeRioHttpMessageExecuter(this);
	}
	
	@Override
	protected void initilizeProperties(){
		super.initilizeProperties();
		
		setHost(prop.getProperty("host"));
		
		// A missing key gives 30303, but a non-numeric value throws NumberFormatException out of
		// this method, since there is no catch here.
		setPort(Integer.parseInt(prop.getProperty("port", "30303")));
		
		setContext(prop.getProperty("context"));
		
		setProtocol(prop.getProperty("protocol"));
		
		setZalmerioUrl(prop.getProperty("zalmerioURL"));
		
		String compressTrafficStr = prop.getProperty("compressTraffic");
		// Only the exact string "false" turns compression off, so an absent key, "FALSE" or "no"
		// all leave it on.
		setCompressTraffic(compressTrafficStr == null || !compressTrafficStr.equals("false"));
		
		try {
			// The key is read as spelled here. If it fails to parse, the field keeps whatever
			// value it held before.
			setConnectionTimeout(Integer.parseInt(prop.getProperty("connectionTimeoout", "-1")));			
		} catch (Exception ex){
			// do nothing
		}
		
		try {
			setReadTimeout(Integer.parseInt(prop.getProperty("readTimeoout", "-1")));			
		} catch (Exception ex){
			// do nothing
		}		
		
		String writeErrors = prop.getProperty("writeErrors");
		// As with compressTraffic, an absent key gives true here, while the no-argument
		// constructor sets false.
		setWriteErrors(writeErrors == null || !writeErrors.equals("false"));
	}

	public String getContext() {
		return context;
	}


	public void setContext(String context) {
		// A null or empty value is replaced with a default. The other string setters with defaults
		// work the same way.
		if (context == null || context.equals("")) context = "logeye";
		this.context = context;
	}


	public String getHost() {
		return host;
	}


	public void setHost(String host) {
		if (host == null || host.equals("")) host = "127.0.0.1";
		this.host = host;
	}


	public int getPort() {
		return port;
	}


	public void setPort(int port) {
		// Zero or negative ports are replaced, so setPort(-5) stores 30303.
		if (port <= 0) port = 30303;
		this.port = port;
	}


	public String getProtocol() {
		return protocol;
	}


	public void setProtocol(String protocol) {
		if (protocol == null || protocol.equals("")) protocol = "http";
		this.protocol = protocol;
	}


	public String getZalmerioUrl() {
		return zalmerioUrl;
	}


	/**
	 * There is no default here, so a missing zalmerioURL property stays null.
	 */
	public void setZalmerioUrl(String zalmerioUrl) {
		this.zalmerioUrl = zalmerioUrl;
	}



	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public boolean isCompressTraffic() {
		return compressTraffic;
	}

	public void setCompressTraffic(boolean compressTraffic) {
		this.compressTraffic = compressTraffic;
	}

	public boolean isWriteErrors() {
		return writeErrors;
	}

	public void setWriteErrors(boolean writeErrors) {
		this.writeErrors = writeErrors;
	}
	
		
	
}
