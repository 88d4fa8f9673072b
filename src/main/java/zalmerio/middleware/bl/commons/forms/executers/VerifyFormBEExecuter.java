/*
 * Verifies submitted form values by loading the definition from path, copying the values through
 * FormUtil onto an object from the subclass, and letting the subclass judge that object. When
 * isOnSave is set and the values mark the account "disabled", verification is skipped and passes.
 */
package zalmerio.middleware.bl.commons.forms.executers;

import java.util.Map;

import zalmerio.middleware.bl.commons.core.BERequest;
import zalmerio.middleware.bl.commons.executers.VerifyBEExecuter;
import zalmerio.middleware.bl.commons.forms.pojo.Form;

public abstract class VerifyFormBEExecuter extends VerifyBEExecuter{
	
	//------------- internal data members
	
	protected String path=null;
	
	protected Map<String,Object> values=null;
	
	protected boolean isOnSave;
	
	//------------- public methods
	
	@Override
	public void init(BERequest request) throws Exception
	{
		super.init(request);
	}
	
	@Override
	protected boolean verifyData() throws Exception
	{
		
		if ((path==null) || (path.length()==0))
		{
			throw new IllegalArgumentException("No form was supplied");
		}		
		
		//a disabled account being saved is not verified
		if (!isOnSave || (isOnSave && (getValues().get("enabled") == null || !((String)getValues().get("enabled")).equals("disabled")))) {
			
			// For example, isOnSave true with enabled "disabled" returns true at once, while
			// enabled "enabled", a missing key or isOnSave false all go on to load and verify the
			// form.
			Form form=getForm();
			
			if (form==null)
			{
				//no definition for form
				throw new IllegalArgumentException("No form was supplied");
			}
			else
			{
				try {
					return verifyFormData(form,getValues());
				} catch (Exception e) {
					// Only an exception without a message is replaced; a disabled account being
					// saved skips verification, so this case arises only when isOnSave is false.
					if ((e.getMessage() == null || e.getMessage().length() == 0)&& getValues().get("enabled") != null && ((String)getValues().get("enabled")).equals("disabled")) {
						throw new Exception("Verification failed - account is disabled");
					}else {
						throw e;
					}
				}
				
			}
		}else {
			return true;
		}
		
	}
	
	//------------- protected methods
	
	protected Form getForm() throws Exception
	{
		return loadFile(path, Form.class, isResourcePath);
	}
	
	protected boolean verifyFormData(Form form,Map<String,Object> values) throws Exception
	{
		Object result=getResultObject();
		if (result!=null)
		{
			
			// The mandatory check inside updateFormValues can throw MiddlewareException here, and
			// it reaches the catch in verifyData.
			FormUtil.updateFormValues(form, values, result);
			FormUtil.handlePlugin(result, values);
			return verifyResult(result);
		}
		else
		{
			throw new IllegalArgumentException("No data was supplied");
		}
	}
	
	protected abstract boolean verifyResult(Object result) throws Exception;
	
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

	public boolean isOnSave() {
		return isOnSave;
	}

	public void setOnSave(boolean isOnSave) {
		this.isOnSave = isOnSave;
	}
	
	
}
