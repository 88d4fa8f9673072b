/*
 * Gathers ZalmerioLogInfo objects in a raw HashMap keyed by log id. getAsXml writes each entry's
 * element as a child of one logsIds element, and toHtml joins each entry's toString into a
 * "<br>"-separated fragment.
 */
package zalmerio.support.basic;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportResultData;

/**
 * Collection of ZalmerioLogInfo entries keyed by log id and written under one logsIds element.
 */
public class ZalmerioLogResultData implements SupportResultData{

	public final static String LOGS_IDS_TAG = "logsIds";
	private static final long serialVersionUID = 6934374374482438132L;
	/**
	 * Keys are cast to String and values to ZalmerioLogInfo when read, so any other type placed
	 * through the constructor or setter fails with ClassCastException.
	 */
	HashMap logsData = new HashMap();
	
	public ZalmerioLogResultData(){
		
	}
	
	public ZalmerioLogResultData(HashMap systemLogsData){
		this.logsData = systemLogsData;
	}
	
	public void addSystemLogInfo(ZalmerioLogInfo info){
		// A second info with the same log id replaces the earlier one. A null id is stored under
		// HashMap's null key.
		logsData.put(info.getLogId(), info);
	}
	
	public Element getAsXml(Document doc) {
		// A null map yields a null element rather than an empty logsIds element.
		if(logsData == null){
			return null;
		}
		Element elem = doc.createElement(LOGS_IDS_TAG);
		// HashMap iteration order is unspecified, so the children do not follow the order in which
		// entries were added.
		Iterator it = logsData.keySet().iterator();
		while(it.hasNext()){
			String id = (String)it.next();
			ZalmerioLogInfo info = (ZalmerioLogInfo)logsData.get(id);
			
			Element e =	info.getAsXml(doc);
			if(e != null){
				elem.appendChild(e);
			}
		}
		return elem;
	}

	@Override
	public String toString() {
		if(logsData == null){
			return null;
		}
		return logsData.toString();
	}

	public String toHtml() {
		// A null map gives null here, not an empty string.
		if(logsData == null){
			return null;
		}
		
		StringBuffer sb = new StringBuffer();
		
		sb.append("Logs:");
		
		Iterator it = logsData.values().iterator();
		while(it.hasNext()){
			ZalmerioLogInfo info = (ZalmerioLogInfo)it.next();
			// The "Logs:" header makes the length test always true, so each entry is preceded by
			// "<br>", as in "Logs:<br>logId: a DOES NOT EXIST".
			if(sb.length() > 0){
				sb.append("<br>");
			}
			sb.append(info.toString());
		}
		
		return sb.toString();
	}

	public HashMap getLogsData() {
		return logsData;
	}

	public void setLogsData(HashMap logsData) {
		this.logsData = logsData;
	}

}
