/*
 * Builds a DataForm that pairs the form definition loaded from path with the values a subclass
 * supplies through getFormData.
 */
package zalmerio.middleware.bl.commons.forms;

import java.util.Map;

import zalmerio.middleware.bl.commons.ModelRepository;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.forms.pojo.DataForm;
import zalmerio.middleware.bl.commons.forms.pojo.Form;

public abstract class DataFormRepository extends ModelRepository<DataForm>{
	
	//------------- internal data members
	
	protected String path=null;
	
	//---------- public methods
	
	public DataFormRepository(UserData userData,String path)
	{
		super(userData,null);		
		this.path=path;
	}
	
	@Override
	public DataForm buildModel() throws Exception
	{
		DataForm result=new DataForm();
		// A separate FormRepository loads the definition, and initialize must run on it before
		// buildModel; when the definition is null the result carries no form but still gets its
		// values.
		FormRepository formRep=new FormRepository(userData,path);
		formRep.initialize();
		Form form=formRep.buildModel();
		if (form!=null)
		{
			result.setForm(form);
		}
		result.setValues(getFormData());		
		return result;
	}
	
	//------------- protected methods
	
	protected abstract Map<String,Object> getFormData();
	
}
