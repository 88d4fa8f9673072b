/*
 * Copies submitted form values onto target objects. updateFormValues can fill defaults from the
 * form fields and can check mandatory fields across sections, then hands the values and field map
 * to BEUtil to set them on the object. handlePlugin marks a PluginAccount result as a data source
 * and attaches the values as JSON user data.
 */
package zalmerio.middleware.bl.commons.forms.executers;

import java.util.Collection;
import java.util.Map;

import org.json.simple.JSONObject;

import zalmerio.eye.plugin.PluginSubtypes;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.forms.pojo.Form;
import zalmerio.middleware.bl.commons.forms.pojo.FormField;
import zalmerio.middleware.bl.commons.forms.pojo.FormSection;
import zalmerio.middleware.bl.commons.util.BEUtil;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount;

public class FormUtil {

	/**
	 * Only PluginAccount results are changed; any other result is ignored.
	 */
	public static void handlePlugin(Object result, Map<String, Object> values){
		if (result instanceof PluginAccount) {
			JSONObject userData = new JSONObject();
			userData.putAll(values);
			PluginAccount pluginResult = (PluginAccount)result;
			pluginResult.setPluginType(PluginSubtypes.DataSource);
			pluginResult.setUserData(userData);
		}
	}
	
	/**
	 * Checks mandatory fields and applies no defaults.
	 */
	public static void updateFormValues(Form form,Map<String, Object> values, Object obj) throws Exception {
		updateFormValues(form, values, obj, true,false);
	}
	
	/**
	 * Each object gets the same values; a mandatory failure throws on the first object and stops
	 * the loop.
	 */
	public static void updateFormValues(Form form,Map<String, Object> values,  Collection<Object> objects) throws Exception {
		for(Object object: objects){
			updateFormValues(form, values, object, true,false);	
		}
	}
	
	/**
	 * Does nothing when obj or form is null or the form has no field map. Defaults are applied
	 * before the mandatory check, so a default can satisfy a mandatory field.
	 */
	public static void updateFormValues(Form form,Map<String, Object> values, Object obj, boolean checkMandatory,boolean useDefaults) throws Exception {
		if (obj != null && form != null) {
			Map<String, FormField> map = form.getAllFormFields();
			if (map != null) {
				if(useDefaults){
					setDefaults(values, map);	
				}
				if(checkMandatory){
					checkMandatories(form,values);	
				}				
				BEUtil.setValuesForFieldsNames(values, obj,map);
			}
		}
	}
	
	/**
	 * Mutates the caller's map, keying defaults by field id. A default is added only for a field
	 * with a non-empty name and non-empty value, and only when its id is not already a key.
	 */
	private static void setDefaults(Map<String, Object> values, Map<String, FormField> map) {
		for(FormField field : map.values()){
			if(StringUtil.isNotEmpty(field.getFieldName()) && !isEmpty(field.getValue()) && (!values.containsKey(field.getId()))){
				values.put(field.getId(), field.getValue());		
			}			
		}
	}
	
	/**
	 * Null, an empty String and Integer 0 count as empty, so an Integer 0 default is never
	 * applied; Long 0 is not treated as empty here.
	 */
	private static boolean isEmpty(Object value) {
		if(value == null){
			return true;
		}
		if(value instanceof String){
			if(((String)value).length()==0){
				return true;
			}
		}else {
			if(value instanceof Integer){
				int nVal = ((Integer)value).intValue();
				if(nVal == 0){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Collects every failing mandatory field into one message and throws once at the end. A field
	 * is mandatory only when its "mandatory" entry is Boolean true.
	 */
	protected static void checkMandatories(Form form, Map<String, Object> values) throws MiddlewareException {
		boolean result = false;
		StringBuilder sb = new StringBuilder();
		sb.append("These fields are mandatory and must be initialized:");
		for(FormSection section : form.getSections()){
			for(FormField field : section.getFields()){
				Object mandObj = (Boolean) field.getObjByKey("mandatory");
				boolean isMand = false;
				if(mandObj != null && mandObj instanceof Boolean){
					isMand = (boolean)mandObj;
				}
				if(isMand){
					// Values are looked up by field name, falling back to the field id.
					Object objVal = values.get(field.getFieldName());
					if(objVal == null){
						objVal = values.get(field.getId());
					}
					// A value fails when it is null, an empty String, Integer 0 or Long 0; a value
					// of any other type always passes.
					if(objVal == null){
						sb.append("Field ["+getFieldDisplayName(field)+"] can not be empty");
						result = true;
					}else{
						if(objVal instanceof String){
							if(((String)objVal).length()==0){
								sb.append("Field ["+getFieldDisplayName(field)+"] can not be empty");
								result = true;
							}
						}else {
							if(objVal instanceof Integer){
								int nVal = ((Integer)objVal).intValue();
								if(nVal == 0){
									sb.append("Field ["+getFieldDisplayName(field)+"] can not be empty");
									result = true;
								}
							}else{
								if(objVal instanceof Long){
									long lVal = ((Long)objVal).longValue();
									if(lVal == 0){
										sb.append("Field ["+getFieldDisplayName(field)+"] can not be empty");
										result = true;
									}
								}
							}
						}
					}
				}
			}
		}
		if(result){
			throw new MiddlewareException(sb.toString());
		}
	}

	/**
	 * Uses the String "label" from the field's "uiprefs" preferences when present, and otherwise
	 * the field name.
	 */
	private static String getFieldDisplayName(FormField formField) {
		String result = formField.getFieldName();
		Map<String, Object> prefs = formField.getPrefs();
		if(prefs != null){
			Object uiPrefsObj = prefs.get("uiprefs");
			if(uiPrefsObj != null){
				Object labelObj = ((Map)uiPrefsObj).get("label");
				if(labelObj instanceof String){
					result = (String)labelObj;
				}
			}
		}
		return result;
	}

}
