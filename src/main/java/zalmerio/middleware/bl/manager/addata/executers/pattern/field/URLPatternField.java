/*
 * Adds three string properties, parameter names, parameter field types and a reference name, all
 * kept in the inherited extra map.
 */
package zalmerio.middleware.bl.manager.addata.executers.pattern.field;

public class URLPatternField extends SimplePatternField {

	
	private final static String  PARAMS_NAME_KEY = "paramsName";
	private final static String  PARAMS_FTYPE_KEY = "paramsFtype";
	
	public String getParamsName() {
		// A missing or empty value gives "". Each setter ignores null or empty input, so a value
		// once set is never cleared here.
		return getExtra(PARAMS_NAME_KEY, "", true);
	}
	
	public void setParamsName(String paramsName) {
		if(paramsName != null && paramsName.length() > 0) {
			extra.put(PARAMS_NAME_KEY,paramsName);
		}
	}
	
	public String getParamsFtype() {
		return getExtra(PARAMS_FTYPE_KEY, "", true);
	}
	
	public void setParamsFtype(String paramsFtype) {
		if(paramsFtype != null && paramsFtype.length() > 0) {
			extra.put(PARAMS_FTYPE_KEY,paramsFtype);
		}
	}
	
	public String getRefName() {
		return getExtra("refName", "", true);
	}
	
	public void setRefName(String refName) {
		if(refName != null && refName.length() > 0) {
			extra.put("refName",refName);
		}
	}
}
