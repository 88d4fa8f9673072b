/*
 * Keeps an ordered list of expression entries read from the child elements of an XML element, and
 * writes them back as children of another element. It also holds a map of external variables,
 * which neither XML method reads or writes. setConfiguration appends to the list already held
 * instead of replacing it, so parsing twice into one object duplicates the entries.
 */
package zalmerio.eye.data.aggregate.admin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class ExpressionAggConf implements Serializable{

	private static final long serialVersionUID = -3956540901021868237L;
	protected ArrayList expressionsConf = new ArrayList();
	
	protected HashMap externalVariables = new HashMap();
	
	public void setConfiguration(Element elem){
		// Every child element becomes one DataExpressionAggConf, whatever its tag name; a null
		// result adds nothing.
		List list = XMLUtil.getChildsElements(elem);
		if (list != null){
			for (int i=0;i<list.size();i++){
				Element e = (Element)list.get(i);
				DataExpressionAggConf conf = new DataExpressionAggConf();
				conf.setConfiguration(e);
				addDataExpressionConf(conf);
			}
		}
	}
	
	public void updateConfiguration(Document doc,Element elem){
		DataExpressionAggConf[] arr = getExpressionsConf();
		for (int i=0;i<arr.length;i++){
			Element e = arr[i].getConfiguration(doc);
			// An entry whose getConfiguration returns null is skipped, so fewer children can be
			// written than entries held.
			if (e != null){
				elem.appendChild(e);
			}
		}
	}

	/**
	 * Returns the field itself, so a caller's edits change this object; getExpressionsConf instead
	 * returns a new array each time.
	 */
	public ArrayList getExpressionsConfList() {
		return expressionsConf;
	}

	public void setExpressionsConf(ArrayList expressionsConf) {
		this.expressionsConf = expressionsConf;
	}
	
	
	public void addDataExpressionConf(DataExpressionAggConf conf){
		expressionsConf.add(conf);
	}
	
	public DataExpressionAggConf[] getExpressionsConf(){
		return (DataExpressionAggConf[])expressionsConf.toArray(new DataExpressionAggConf[expressionsConf.size()]);
	}

	public HashMap getExternalVariables() {
		return externalVariables;
	}

	public void setExternalVariables(HashMap externalVariables) {
		this.externalVariables = externalVariables;
	}
	
	
}
