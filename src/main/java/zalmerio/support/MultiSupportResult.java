/*
 * Collects the results of several support handlers under their keys and presents them together as
 * XML, plain text or HTML, while its own health state tracks the highest state among the results
 * added.
 */
package zalmerio.support;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MultiSupportResult extends SupportResult implements Serializable {

	public static final String SUPPORT_RESULTS_TAG = "SupportResults";
	private static final long serialVersionUID = -8217359709690278923L;
	
	protected HashMap results = new HashMap();
	
	public void addResult(SupportResult result) {
		if(result!= null)
			this.addResult(result.getKey(), result);
	}
	
	/**
	 * Adding only raises the health state: results with states 1 then 3 leave 3, and replacing a
	 * key with a lower state keeps 3. A null result is stored but leaves the state alone.
	 */
	public void addResult(String key, SupportResult result){
		if(key == null)
			return;
		results.put(key, result);
		if(result != null && result.getHealthState()> healthState){
			healthState = result.getHealthState();
		}
	}
	
	public SupportResult getResultByKey(String key){
		return (SupportResult)results.get(key);
	}
	
	public SupportResult[] getAllResults(){
		if(results == null)
			return null;
		List list = new LinkedList(results.values());
		return (SupportResult[])list.toArray(new SupportResult[list.size()]);
	}
	
	/**
	 * With no results the element is empty; children whose XML is null are skipped, and any
	 * exception gives null.
	 */
	public Element getAsXML(Document doc){
		try{
			Element elem = doc.createElement(SUPPORT_RESULTS_TAG);
			SupportResult rs[] = null;
			if((rs = getAllResults()) != null)
				for(int i=0;i<rs.length;i++){
					Element e = rs[i].getAsXML(doc);
					if(e != null)
						elem.appendChild(e);
				}
			return elem;
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * Entries are joined by newlines in HashMap order; an empty map gives an empty string.
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		if(results == null)
			return null;
		Iterator it = results.values().iterator();
		boolean start = true;
		while(it.hasNext()){
			SupportResult result = (SupportResult)it.next();
			if(!start)
				sb.append("\n");
			sb.append(result.toString());
			if(start)
				start = false;
			
		}
		return sb.toString();
	}
	
	/**
	 * Works like toString but separates entries with <br>; each entry is the result's plain
	 * toString text.
	 */
	public String toHtml(){
		StringBuffer sb = new StringBuffer();
		if(results == null)
			return null;
		Iterator it = results.values().iterator();
		boolean start = true;
		while(it.hasNext()){
			SupportResult result = (SupportResult)it.next();
			if(!start)
				sb.append("<br>");
			sb.append(result.toString());
			if(start)
				start = false;
			
		}
		return sb.toString();
	}
	
}
