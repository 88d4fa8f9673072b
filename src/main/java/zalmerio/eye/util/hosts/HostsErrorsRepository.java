/*
 * Loads host error entries from the child HostErrorInfo elements of an XML element and writes them
 * back under one root element. Entries are kept both in XML order in an array and in a map by key.
 * A raw message is matched against the array to get a key, and that key then looks up a
 * description or display name. Each lookup returns its input unchanged when nothing matches or
 * setConfiguration has not run.
 */
package zalmerio.eye.util.hosts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class HostsErrorsRepository {
	/**
	 * Used as the root element name on output only; setConfiguration does not check the name of
	 * the element it reads.
	 */
	public final static String HOST_ERROR_INFO_TAG="HostsErrorsRepository";
	
	protected HostErrorInfo[] errorsInfo;
	/**
	 * With duplicate keys, the map holds the last entry read while the array keeps both.
	 */
	protected HashMap errorsMap=new HashMap();
	
	
	public void setConfiguration(Element elem) {
		List list=XMLUtil.getChildsElementsByTagName(elem, "HostErrorInfo");
		ArrayList errorsList=new ArrayList();
		if (list!=null) {
			for(int i=0;i<list.size();i++) {
				Element e=(Element)list.get(i);
				HostErrorInfo info=new HostErrorInfo();
				info.setConfiguration(e);
				errorsList.add(info);
				//populate errors map by key
				errorsMap.put(info.getKey(), info);
			}
		}
		// The array follows XML order, which decides precedence in getErrorMessageKey when several
		// entries match one message.
		errorsInfo=(HostErrorInfo[])errorsList.toArray(new HostErrorInfo[errorsList.size()]); 
	}
	
	public Element getConfiguration(Document doc) {
		Element elem=doc.createElement(HOST_ERROR_INFO_TAG);
		if (errorsInfo!=null) {
			for(int i=0;i<errorsInfo.length;i++) {
				HostErrorInfo info=errorsInfo[i];
				Element e=info.getConfiguration(doc);
				if (e!=null) elem.appendChild(e);
			}
		}
		return elem;
	}
	
	/**
	 * return the key of the error info that match the message
	 * @param message 
	 * @return key of the HostErrorInfo that match the message, if none then return the message itself
	 */
	public String getErrorMessageKey(String message) {
		if (errorsInfo!=null) {
			for(int i=0;i<errorsInfo.length;i++) {
				// The first matching entry in XML order wins, so earlier, more specific entries
				// shadow later ones.
				if (errorsInfo[i].match(message)) return errorsInfo[i].getKey();
			}
		}
		return message;
	}
	
	public String getErrorDescription(String errorKey) {
		HostErrorInfo info=(HostErrorInfo)errorsMap.get(errorKey);
		return (info!=null)?info.getDesc():errorKey;
	}
	
	public String getErrorDisplayName(String errorKey) {
		HostErrorInfo info=(HostErrorInfo)errorsMap.get(errorKey);
		return (info!=null)?info.getDisplayName():errorKey;
	}
}
