/*
 * TCP client that takes host and port from its properties and opens a plain socket whose input and
 * output streams go to the parent's createStream.
 */
package zalmerio.eye.messaging.tcp;

import java.net.Socket;
import java.util.Properties;

public class ZalmerioTcpSocketMessageClient extends ZalmerioTcpMessageClient {
	protected int socketPort = -1;
	protected String host = "";
	public ZalmerioTcpSocketMessageClient() {
		
	}
	
	public ZalmerioTcpSocketMessageClient(Properties prop) {
		super(prop);
	}
	
	@Override
	public void initilizeProperties() {
		super.initilizeProperties();
		String port =prop.getProperty("port");
		// The port stays -1 when the property is missing or empty; a non-numeric value throws
		// NumberFormatException.
		if (port != null && port.length() > 0) {
			socketPort = Integer.parseInt(port);
		}
		host = prop.getProperty("host");
	}
	
	@Override
	public void createStream() throws Exception {
		socket = new Socket(host,socketPort);
		if (socket != null) {
			createStream(socket.getInputStream(),socket.getOutputStream());
		}
	}

}
