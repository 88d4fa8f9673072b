/*
 * Loads a form definition from the file at path into a Form model, and passes the held model
 * through a chain of filters on request.
 */
package zalmerio.middleware.bl.commons.forms;

import java.util.List;

import zalmerio.middleware.bl.commons.LoadingQuery;
import zalmerio.middleware.bl.commons.ModelRepository;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.forms.pojo.Form;
import zalmerio.middleware.bl.commons.modelFilters.ModelFilter;
import zalmerio.middleware.common.ZalmeRioResponse;

public class FormRepository extends ModelRepository<Form>{

	//---------- internal data members
	
	protected String path=null;
	
	//---------- public methods
	
	public FormRepository(UserData userData,String path)
	{
		super(userData,null);		
		this.path=path;
	}
	
	@Override
	public Form buildModel() throws Exception
	{
		return loadFile(path, Form.class);
	}
	
	
//	------------- protected methods
	
	protected Form getForm() throws Exception
	{
		return loadFile(path, Form.class);
	}
	
	@Override
	public Object filter(List<ModelFilter> filters, ZalmeRioResponse response, LoadingQuery query)
	{
		// Starts from the inherited model and gives each filter the previous filter's output, so
		// list order matters; a null list returns the model unchanged, and the response and query
		// are not consulted.
		Object result=model;
		if (filters!=null)
		{
			for (ModelFilter filter:filters)
			{
				result=filter.filter(result);
			}
		}
		return result;
	}
	
}
