/*
 * Saves form values into an object that a subclass supplies: the definition is loaded from path,
 * the values are checked and copied onto the object through FormUtil, and the subclass persists
 * it.
 */
package zalmerio.middleware.bl.commons.forms.executers;

import java.util.Map;

import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditWriter;
import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.executers.SaveBEExecuter;
import zalmerio.middleware.bl.commons.forms.pojo.Form;

public abstract class SaveFormBEExecuter extends SaveBEExecuter{
		
	//------------- internal data members
	
	protected String path=null;
	
	protected Map<String,Object> values=null;
	
	//------------- public methods
	
	@Override
	public void init(BERequest request) throws Exception
	{
		super.init(request);
	}
	
	@Override
	protected Object saveData() throws Exception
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
			Object result=saveData(form,getValues());
			// Written whenever a form definition exists, even when getResultObject gave null and
			// nothing was saved.
			AuditWriter.audit(getUserContext(), "Save form: "+path, AuditActionType.CHANGE);
			return result;
		}
		
	}
	
	//------------- protected methods
	
	protected Form getForm() throws Exception
	{
		return loadFile(path, Form.class, isResourcePath);
	}
	
	protected Object saveData(Form form,Map<String,Object> values) throws Exception
	{
		Object result=getResultObject();
		if (result!=null)
		{
			// Mandatory fields are checked here, so a missing value throws MiddlewareException
			// before saveResult runs; handlePlugin then copies the raw values onto a PluginAccount
			// result.
			FormUtil.updateFormValues(form, values, result);
			FormUtil.handlePlugin(result, values);
			result=saveResult(result);				
		}
		// Null when the subclass supplies no object to save.
		return result;
	}
	
	protected abstract Object saveResult(Object result) throws Exception;
	
	protected abstract Object getResultObject();
	
	//-------------- getters/setters
	
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public void setValues(Map<String, Object> values) {
		this.values = values;
	}
	
	
}
