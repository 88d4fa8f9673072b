/*
 * Holds the inputs and output shared by search-based model builders. A response type, UI
 * preference JSON and a user context go in, and the finished data model comes out, each through a
 * plain getter and setter. The list-wrapping helper below is the only method that builds anything.
 */
package zalmerio.eye.site.ui.general.models;

import java.util.List;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.general.ZalmeRioDataModel;
import zalmerio.eye.site.ui.general.ZalmeRioMultiDataModel;

/**
 * Builds the ZalmeRioDataModel a view will render; subclasses fill dataModel in their own init step.
 */
public class SearchDataModel
{
	/**
	 * Built per instance from getClass(), so messages are logged under the concrete subclass's
	 * name.
	 */
	protected Logger log = Logger.getLogger(getClass());
	
	protected ZalmeRioDataModel dataModel;
	protected String responseType;
	protected JSONObject uiPrefsJson = null;
	protected UserContext  userContext;
	
	public ZalmeRioDataModel getDataModel()
	{
		return dataModel;
	}


	public void setDataModel(ZalmeRioDataModel dataModel)
	{
		this.dataModel = dataModel;
	}


	/**
	 * Returns a new group whose array holds the list's models in order. A null list leaves the
	 * array null, while an empty list gives a zero-length array, so readers of getModels must
	 * handle both.
	 */
	protected ZalmeRioMultiDataModel createMultiDataModel(List<ZalmeRioDataModel> list)
	{
		ZalmeRioMultiDataModel multiDataModel = new ZalmeRioMultiDataModel();
		if(list!=null){
			multiDataModel.setModels(list.toArray(new ZalmeRioDataModel[list.size()]));
		}
		
		return multiDataModel;
	}

	
	public JSONObject getUiPrefsJson()
	{
		return uiPrefsJson;
	}

	public void setUiPrefsJson(JSONObject uiPrefsJson)
	{
		this.uiPrefsJson = uiPrefsJson;
	}


	public String getResponseType(){
		return responseType;
	}
	
	public void setResponseType(String responseType){
		this.responseType = responseType;
	}
	
	public UserContext getUserContext(){
		return userContext;
	}
	
	public void setUserContext(UserContext userContext){
		this.userContext = userContext;
	}
	
	
}
