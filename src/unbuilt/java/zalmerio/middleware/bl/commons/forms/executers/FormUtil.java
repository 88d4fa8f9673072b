/*
 * Copies submitted form values onto a data object: updateFormValues can first fill in field
 * defaults and check mandatory fields across all sections, then hands the values to BEUtil to set
 * by field name. handlePlugin also stores the raw values as user data on a PluginAccount.
 */
package zalmerio.middleware.bl.commons.forms.executers;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

import zalmerio.eye.plugin.PluginSubtypes;
import zalmerio.middleware.bl.commons.forms.pojo.Form;
import zalmerio.middleware.bl.commons.forms.pojo.FormField;
import zalmerio.middleware.bl.commons.forms.pojo.FormSection;
import zalmerio.middleware.bl.commons.util.BEUtil;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.manager.administration.accounts.pojo.PluginAccount;

public class FormUtil 
{
	public static void handlePlugin(Object result,Map<String,Object> values)
	{
		//special handling for plugins
		if (result instanceof PluginAccount) {
			JSONObject userData = new JSONObject();
			// Every submitted value is copied, not only those tied to form fields, and the type is
			// always set to DataSource.
			userData.putAll(values);
			PluginAccount pluginResult = (PluginAccount) result;
			pluginResult.setPluginType(PluginSubtypes.DataSource);
			pluginResult.setUserData(userData);
		}
	}
	
	public static void updateFormValues(Form form,Map<String,Object> values,Object obj) throws Exception
	{
		// Checks mandatory fields and applies no defaults.
		updateFormValues(form, values, obj,true,false);
	}
	
	public static void updateFormValues(Form form,Map<String,Object> values,Object obj,boolean checkMandatory,boolean useDefaults) throws Exception
	{
		//get the values model
		if (obj!=null)
		{
			if (form!=null)
			{
				Map<String, FormField> map=form.getAllFormFields();
				if (map!=null)
				{
					//get the field names
					Map<String,String> idsToFieldsNames=new HashMap<String,String>();
					for (FormField field:map.values())
					{
						if ((field.getFieldName()!=null) && (field.getFieldName().length()>0))
						{
							idsToFieldsNames.put(field.getId(),field.getFieldName());
							//use defaults
							if ((useDefaults) && (field.getValue()!=null) && (!isEmpty(field.getValue())) && (!values.containsKey(field.getId())))
							{
								values.put(field.getId(), field.getValue());
							}
						}
					}
					if (checkMandatory)
					{
						// Runs after defaults are filled in, so a default can satisfy a mandatory
						// field.
						checkMandatories(form,values);
					}
					//set the values using the field names
					BEUtil.setValuesForFieldsNames(values, obj,form.getAllFormFields());
				}
			}
		}
	}
	
	/**
	 * Treats null, an empty string and Integer 0 as empty; unlike checkMandatories, it counts a
	 * Long 0 as set.
	 */
	private static boolean isEmpty(Object value) 
	{
		if (value==null)
			return true;
		if (value instanceof String strVal)
		{
			if (strVal.length()==0)
				return true;
		}
		else if (value instanceof Integer nVal)
		{
			if (nVal.intValue()==0)
				return true;
		}
		return false;
	}
	
	protected static void checkMandatories(Form form,Map<String,Object> values) throws MiddlewareException
	{
		boolean result=false;
		StringBuilder sb=new StringBuilder();
		sb.append("These fields are mandatory and must be initialized:");
		for (FormSection section:form.getSections())
		{
			for (FormField field:section.getFields())
			{
				// Only a Boolean true under "mandatory" makes a field required; a missing key
				// leaves it optional.
				Object mandObj=(Boolean)field.getObjByKey("mandatory");
				boolean isMand=false;
				if ((mandObj!=null) && (mandObj instanceof Boolean))
				{
					isMand=(Boolean)mandObj;
				}
				if (isMand)
				{
					// Looked up by field name first, falling back to the field id.
					Object objVal=values.get(field.getFieldName());
					if (objVal==null)
					{
						objVal=values.get(field.getId());
					}
					if (objVal == null) {
						// Messages are appended with no separator, and every failure is collected
						// before a single exception is thrown; two empty fields labelled Name and
						// Port give "...initialized:Field [Name] can not be emptyField [Port] can
						// not be empty".
						sb.append("Field ["+getFieldDisplayName(field)+"] can not be empty");
						result=true;
					}
					else if (objVal instanceof String strVal)
					{
						if (strVal.length() == 0) {
							sb.append("Field ["+getFieldDisplayName(field)+"] can not be empty");
							result=true;
						}
					}
					else if (objVal instanceof Integer nVal)
					{
						if (nVal.intValue() == 0) {
							sb.append("Field ["+getFieldDisplayName(field)+"] can not be empty");
							result=true;
						}
					}
					else if (objVal instanceof Long lVal)
					{
						if (lVal.longValue()==0)
						{
							sb.append("Field ["+getFieldDisplayName(field)+"] can not be empty");
							result=true;
						}
					}					
				}
			}
		}
		if (result)
		{
			throw new MiddlewareException(sb.toString());
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static String getFieldDisplayName(FormField formField)
	{
		// Prefers the label inside the "uiprefs" map of prefs, and falls back to the field name
		// when any step is missing or the label is not a string.
		String result=formField.getFieldName();
		Map<String,Object> prefs=formField.getPrefs();
		if (prefs!=null)
		{
			Object uiPrefsObj=prefs.get("uiprefs");
			if (uiPrefsObj!=null)
			{
				Object labelObj=((Map)uiPrefsObj).get("label");
				if (labelObj instanceof String)
				{
					result=(String)labelObj;
				}
			}
		}
		return result;
	}

	
}
