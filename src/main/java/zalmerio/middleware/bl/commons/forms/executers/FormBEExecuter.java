/*
 * Produces a view of a form filled with data: executeProcess loads the definition from path, wraps
 * it with its values in a DataForm and hands that to a DataFormViewRepresentation. Values come
 * from externalFormValues when set; otherwise they are read from a data object, which is either
 * the preset data or the result of running dataExecuter. While the security manager is disabled,
 * sections flagged showInSecurityOnly and fields whose showIfPropertyIsOn property reads false are
 * removed. The data executer must be set before init so that it receives the same request.
 */
package zalmerio.middleware.bl.commons.forms.executers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.config.Configuration;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditException;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.forms.pojo.DataForm;
import zalmerio.middleware.bl.commons.forms.pojo.Form;
import zalmerio.middleware.bl.commons.forms.pojo.FormField;
import zalmerio.middleware.bl.commons.forms.pojo.FormSection;
import zalmerio.middleware.bl.commons.forms.view.DataFormViewRepresentation;
import zalmerio.middleware.bl.commons.util.BEUtil;
import zalmerio.middleware.bl.commons.view.ViewRepresentation;

public class FormBEExecuter extends AbstractFormBEExecuter{
	
	//---------- internal data members
	
	protected String path=null;
	
	/**
	 * Optional source of the form data, run only when data is null.
	 */
	protected BEExecuter dataExecuter=null;
	
	/**
	 * When non-null it is returned as the form values as-is, and nothing is read from the data.
	 */
	protected Map<String,Object> externalFormValues=null;
	
	//---------- internal data
	
	protected Object data=null;
	
	/**
	 * Holds the data object fetched by the last getFormValues call, including null.
	 */
	protected Object formData=null;
	
	//---------- public methods
	
	@Override
	public void init(BERequest request) throws Exception
	{
		super.init(request);
		initExecuter(request);
	}
	
	@Override
	public AuditMessage getAuditMessage() throws AuditException
	{
		// getPath() reads the same field, so an empty path still yields "path: " in the message.
		return new AuditMessage("General Form message: "+(getPath()!=null? "path: "+path:""),AuditActionType.GENERAL, AuditActionContext.FORMS);
	}
	
	//---------------- protected methods
	
	protected void initExecuter(BERequest request) throws Exception 
	{
		if (getDataExecuter()!=null)
		{
			getDataExecuter().init(request);
		}
	}
	
	@Override
	public Object executeProcess() throws Exception
	{
		if ((path==null) || (path.length()==0))
		{
			throw new IllegalArgumentException("Missing form path");
		}
		Form form=getForm();
		if (form==null)
		{
			//no definition for form
			return null;
		}
		else
		{
			Object model=getFormModel(form);
			ViewRepresentation view=getViewRepresentation();
			if (view!=null)
				return view.buildViewFromModel(model, null);
			else
			{
				return null;
			}
		}
	}
	
	public Form getForm() throws Exception
	{
		Form form = loadFile(path, Form.class, isResourcePath);
		// Filtering happens only while the security manager is disabled; with it enabled the form
		// is returned exactly as loaded.
		if(!ZalmerioSecurityManager.getInstance().isEnabled()) {
			List<FormSection> filteredSections = new ArrayList<FormSection>();
			if(form != null) {
				for (FormSection formSection : form.getSections()) {
					if(!formSection.isShowInSecurityOnly()) {
						filteredSections.add(formSection);
						FormField[] fields = formSection.getFields();
						if(fields != null) {
							List<FormField> newFields = new ArrayList<FormField>();
							for(FormField field : fields) {
								if(StringUtil.isNotEmpty(field.getShowIfPropertyIsOn())) {
									// A field that names a property is kept only when that
									// property reads true; true is passed as the second argument.
									boolean property = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(field.getShowIfPropertyIsOn(),true);
									if(property) {
										newFields.add(field);
									}
								}
								else {
									newFields.add(field);
								}
							}
							// Fields are rewritten only in sections that are kept; a dropped
							// section is discarded whole.
							formSection.setFields(newFields.toArray(new FormField[0]));
						}
					}
				}
				form.setSections(filteredSections.toArray(new FormSection[filteredSections.size()]));
			}
		}
		return form;
	}
	
	protected Object getFormModel(Form form) throws Exception
	{
		Map<String,Object> map=getFormValues(form);
		DataForm dataForm=new DataForm();
		dataForm.setForm(form);
		dataForm.setValues(map);
		return dataForm;
	}
	
	protected ViewRepresentation getViewRepresentation()
	{
		return new DataFormViewRepresentation();
	}
	
	protected Map<String, Object> getFormValues(Form form) throws Exception
	{
		//return external form values if used
		if (externalFormValues!=null)
		{
			return externalFormValues;
		}
		//build the form values from the data
		Map<String,Object> formValues=new HashMap<String,Object>();
		Object result = getFormData();
		formData=result;
		if (result!=null)
		{
			// Each field goes one of three ways: a field with clazz is read directly from the
			// data; a named field that is not a constant is batched by name; an extra-data field
			// is batched by id, and the name of the first named extra-data field is passed along.
			Map<String, FormField> map=form.getAllFormFields();
			if (map!=null)
			{
				//get fields names->IDs
				Map<String,String> fieldsNamesToIds=new HashMap<String,String>();
				List<String> extraDataFieldsNames= new ArrayList<String>();
				String extraDataFieldName=null;
				List<String> fieldsNames=new ArrayList<String>();				
				for (FormField field:map.values())
				{
					if (field.getClazz()!= null && field.getClazz().isEmpty() == false) {
						Object value = getValueByClass(result, field);
						if (value != null) {
							// A null value is left out of the map rather than stored.
							formValues.put(field.getFieldName(), value);
						}
					}
					else if (!field.isExtraData())
					{
						if ((field.getFieldName()!=null) && (field.getFieldName().length()>0))
						{
							if (!field.isConstValue())
							{
								fieldsNames.add(field.getFieldName());
								fieldsNamesToIds.put(field.getFieldName(),field.getId());
							}
						}
					}
					else
					{
						if ((extraDataFieldName==null) && (field.getFieldName()!=null) && (field.getFieldName().length()>0))
							extraDataFieldName=field.getFieldName();
						extraDataFieldsNames.add(field.getId());						
					}
				}
				//get values from fields names
				if (fieldsNames.size()>0)
				{
					// Constant-value fields and fields without a name never reach this lookup.
					formValues.putAll(BEUtil.getValuesForFieldsNames(fieldsNames, result,fieldsNamesToIds));
				}
				//get values from extra data fields
				if (extraDataFieldsNames.size()>0)
				{
					formValues.putAll(BEUtil.getValuesForExtraDataFields(result, extraDataFieldsNames, extraDataFieldName));
				}
				
				return formValues;
			}
		}
		// Null, not an empty map, when there is no data or the form gives no field map; data that
		// produces no values gives an empty map instead.
		return null;
	}

	private Object getValueByClass(Object result, FormField field) throws Exception {
		// Class.toString gives "class " plus the fully qualified name, so clazz must hold, say,
		// "java.util.HashMap" to match a HashMap result; a match turns the whole object into a
		// JSONObject by writing it with Jackson and parsing it back with json-simple.
		if (result!= null && result.getClass().toString().equals("class "+field.getClazz())) {

			String strValue = new ObjectMapper().writeValueAsString(result);
			return (JSONObject) new JSONParser().parse(strValue);

		}else{
			// Otherwise only the property named by fieldName is read reflectively from the data
			// object.
			Method method = BEUtil.getMethodForFieldName(field.getFieldName(), result, true);
			return BEUtil.getObjectForMethod(result, method);
		}
	}

	protected Object getFormData() throws Exception
	{
		Object result = data;
		if (result==null)
		{
			if (dataExecuter!=null)
			{
				// Runs the data executer on every call while data is unset; the result is not
				// stored back into data.
				result=dataExecuter.execute(); 
			}
		}
		return result;
	}
	
	//-------------- getters/setters
	
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public BEExecuter getDataExecuter() {
		return dataExecuter;
	}

	public void setDataExecuter(BEExecuter dataExecuter) {
		this.dataExecuter = dataExecuter;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public Map<String, Object> getExternalFormValues() {
		return externalFormValues;
	}

	public void setExternalFormValues(Map<String, Object> externalFormValues) {
		this.externalFormValues = externalFormValues;
	}
	
}
