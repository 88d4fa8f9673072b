/*
 * Wraps a sorted map of environment entries, supplied through setSysEnivMap, and renders each
 * entry as an attribute of a "SystemEnvironment" element or as "key : value" text. Because the map
 * is a TreeMap, entries come out in key order. A null map makes getAsXml return null and makes
 * toHtml and toString return "". Each key's string form becomes an XML attribute name, so it has
 * to be a legal XML name, or the DOM setAttribute call throws.
 */
package zalmerio.support.basic;

import java.util.Iterator;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.support.SupportResultData;

public class SystemEnvironment implements SupportResultData {

	private static final long serialVersionUID = 4594962577126859835L;
	public static final String SYSTEM_ENVIRONMENT_TAG = "SystemEnvironment";
	
	/**
	 * Null until setSysEnivMap is called, and the render methods check for that.
	 */
	protected TreeMap sysEnivMap = null;
	
	public SystemEnvironment() {
		
	}
		
	
	/* (non-Javadoc)
	 * @see zalmerio.support.SupportResultData#getAsXml(org.w3c.dom.Document)
	 */
	@Override
	public Element getAsXml(Document doc) {
		if(sysEnivMap != null){
			String key = null;
			String value = null;
			Element elem = doc.createElement(SYSTEM_ENVIRONMENT_TAG);
			
			for(Iterator iterator = sysEnivMap.keySet().iterator(); iterator.hasNext();){
				key = iterator.next().toString();
				// The lookup uses the key's string form, so the keys are expected to be Strings.
				value = sysEnivMap.get(key).toString();
				elem.setAttribute(key, value);
			}
			return elem;
		}
	    return null;
	}
	

	/* (non-Javadoc)
	 * @see zalmerio.support.SupportResultData#toHtml()
	 */
	@Override
	public String toHtml() {
		StringBuffer sb = new StringBuffer();
		String key = null;
		String value = null;
		if(sysEnivMap != null){
			for(Iterator iterator = sysEnivMap.keySet().iterator(); iterator.hasNext();){
				key = iterator.next().toString();
				value = sysEnivMap.get(key).toString();
				// Entries have no separator between them, e.g. "A : 1B : 2".
				sb.append(key + " : " + value);
			}
			return sb.toString();
		}
		
		return "";
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Produces the same text as toHtml.
		StringBuffer sb = new StringBuffer();
		String key = null;
		String value = null;
		if(sysEnivMap != null){
			for(Iterator iterator = sysEnivMap.keySet().iterator(); iterator.hasNext();){
				key = iterator.next().toString();
				value = sysEnivMap.get(key).toString();
				sb.append(key + " : " + value);
			}
			return sb.toString();
		}
		
		return "";
	}


	/**
	 * @return the sysEnivMap
	 */
	public TreeMap getSysEnivMap() {
		return sysEnivMap;
	}


	/**
	 * @param sysEnivMap the sysEnivMap to set
	 */
	public void setSysEnivMap(TreeMap sysEnivMap) {
		// Stores the caller's map reference, so later changes to that map show up in the output.
		this.sysEnivMap = sysEnivMap;
	}
	
}
