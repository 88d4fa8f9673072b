/*
 * Holds the FTP connection timeout and serializes it as a connectionTimeout attribute on a
 * FtpConfiguration element. It is 20000 unless that element supplies another value.
 */
package zalmerio.config;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FtpConfig implements XmlCofingFile  {
	
	public static final String FTP_CONF_TAG = "FtpConfiguration";
	
	public static final  String  CONNECTION_TIMEOUT_ATT = "connectionTimeout";
	
	public static final long DEFAULT_TIMEOUT = 20000;
	
	public long connectionTimeout = DEFAULT_TIMEOUT;
	
	Logger log = Logger.getLogger(FtpConfig.class);
	
	public FtpConfig(){
	}
	
	@Override
	public void setConfiguration(Element elem){
		NodeList list = elem.getElementsByTagName(FTP_CONF_TAG);
		// With no FtpConfiguration element, the current timeout is kept.
		if (list != null && list.getLength() > 0){
			Element cone = (Element)list.item(0);
			
			String time =  cone.getAttribute(CONNECTION_TIMEOUT_ATT);
			
			try {
				// A missing attribute comes back from DOM as an empty string, which fails parsing.
				// The failure is logged and the previous timeout is kept.
				setConnectionTimeout(Long.parseLong(time));
			} catch (Exception ex){
				log.error("Couldnt parse time conneciton attribute - check general.xml file");
			}
		}
	}
	
	@Override
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(FTP_CONF_TAG);
		elem.setAttribute(CONNECTION_TIMEOUT_ATT, String.valueOf(getConnectionTimeout()));
		return elem;
	}

	public long getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(long _timeout) {
		this.connectionTimeout = _timeout;
	}

}
