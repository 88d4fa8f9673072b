/*
 * Collects GroupVerifierVariable entries in an ordered list and mirrors the keyed ones into a
 * Properties map for substitution. setConfiguration builds one variable per child Variable element
 * and routes each through addVariable, which keeps the list and the map in step. Both collections
 * start null and are created lazily on first use.
 */
package zalmerio.eye.verifiers;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.collections.CollectionUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;

public class GroupVerifierVariables {
	public static final String VARIABLES_TAG = "Variables";
	protected Properties variablesProperties=null;
	protected List<GroupVerifierVariable> variables=null;
	
	public List<GroupVerifierVariable> getVariables() {
		return variables;
	}
	/**
	 * Every variable goes into the list, but only those with a non-empty key reach the Properties
	 * map. A duplicate key therefore appears twice in the list, while the map keeps only the later
	 * value.
	 */
	public void addVariable(GroupVerifierVariable variable){
		if (variables==null){
			variables=new ArrayList<GroupVerifierVariable>();
		}
		variables.add(variable);
		addVariableToProperties(variable);
	}
	
	/**
	 * Appends to any variables already held rather than replacing them, so calling it twice on the
	 * same element duplicates every entry.
	 */
	public void setConfiguration(Element elem){
		List list = XMLUtil.getChildsElementsByTagName(elem, GroupVerifierVariable.VARIABLE_TAG);
		if (list.size()>0){
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element)list.get(i); 
				GroupVerifierVariable variable = new GroupVerifierVariable();
				variable.setConfiguration(e);
				addVariable(variable);
			}
		}
	}

	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(VARIABLES_TAG);

			// A null or empty list yields an empty Variables element.
			if (CollectionUtils.isNotEmpty(variables)){
			for (GroupVerifierVariable variable : variables) {
				Element e = variable.getConfiguration(doc);
				if (e != null)
					elem.appendChild(e);
			}	
			}
		return elem;
	}
	public Properties getVariablesProperties(){
		return variablesProperties;
	}
	
	/**
	 * Keys are wrapped in brackets: key "host" with a null value is stored as "[host]" mapped to
	 * "". The null value is replaced because Properties, a Hashtable, rejects null values.
	 */
	private void addVariableToProperties(GroupVerifierVariable variable){
		if (variable !=null){
			String key = variable.getKey();
			if (StringUtil.isEmpty(key)){
				return;
			}
			String value = variable.getValue();
			if (value==null)
				value="";
			if (variablesProperties ==null){
				variablesProperties= new Properties();
			}
			
			variablesProperties.put("["+key+"]", value);
		}
	}
}
