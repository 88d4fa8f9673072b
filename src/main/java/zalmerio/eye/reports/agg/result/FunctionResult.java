/*
 * Holds a function key and its result data as two strings, and converts them to and from a
 * FunctionResult XML element with one attribute each, so getConfiguration and setConfiguration
 * form a round trip.
 */
package zalmerio.eye.reports.agg.result;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class FunctionResult {
	
	public static final String  FUNCTION_RESULT_TAG 	= "FunctionResult";
	public static final String  DATA_ATT 				= "data";
	public static final String  FUNCTION_KEY_ATT 		= "functionKey";

	
	/**
	 * Both fields start as empty strings, and setConfiguration passes empty strings as its
	 * fallbacks, so a result that was never set is written with empty attributes.
	 */
	protected String functionKey	= "";
	protected String data 			= "";
	
	public FunctionResult(){
		
	}

	public FunctionResult(String functionKey, String data){
		this.functionKey 	= functionKey;
		this.data 			= data;
	}
		
	public void setConfiguration(Element elem){
		// A null element leaves the current key and data unchanged.
		if (elem == null)
			return;
		setFunctionKey(XMLUtil.getAttribute(elem, FUNCTION_KEY_ATT, ""));
		setData(XMLUtil.getAttribute(elem, DATA_ATT, ""));
	}


	public Element getConfiguration(Document doc) {
		Element e = doc.createElement(FUNCTION_RESULT_TAG);
		e.setAttribute(FUNCTION_KEY_ATT, getFunctionKey());
		e.setAttribute(DATA_ATT, getData());
		return e;
	}
	
	/**
	 * Returns the runtime class name, so each subclass yields its own key.
	 */
	protected String getInstanceKey(){
		return this.getClass().getName();
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getFunctionKey() {
		return functionKey;
	}

	public void setFunctionKey(String functionKey) {
		this.functionKey = functionKey;
	}
}
