/*
 * Client communication that handles messages in-process: each executer it creates is an
 * AppZalmeRioMessageExecuter bound to this object's session id, and its connection handler key is
 * fixed.
 */
package zalmerio.eye.messaging.server.app;

import java.util.Properties;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;

public class AppZalmeRioClientCommunication extends ZalmeRioClientCommunication {
	
	public AppZalmeRioClientCommunication() {

	}
	
	public AppZalmeRioClientCommunication(Properties prop) {
		super(prop);
		// Log4J is configured and the SiteManagment singleton obtained before any executer is
		// created; the singleton's return value is discarded.
		Configuration.configureLog4J();
		SiteManagment.getInstance();
	}

	@Override
	public ZalmeRioMessageExecuter createZalmeRioMessageExecuter() {
		return new AppZalmeRioMessageExecuter(this.getSessionId());
	}

	@Override
	protected String getConnHandlerKey() {
		return "createAppConnection";
	}

}
