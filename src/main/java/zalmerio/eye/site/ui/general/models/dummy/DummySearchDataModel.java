/*
 * Builds a group model from a raw JSON string. init wraps one DummyDataModel that carries the
 * string, or none when the string is null or empty, and stores the group as the data model. Any
 * setJson call must come before init to take effect.
 */
package zalmerio.eye.site.ui.general.models.dummy;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.site.ui.general.ZalmeRioDataModel;
import zalmerio.eye.site.ui.general.models.SearchDataModel;

public class DummySearchDataModel extends SearchDataModel
{
	protected String json;
	
	public DummySearchDataModel(){
		
	}
	
	public DummySearchDataModel(String json){
		this.json = json;
	}
	
	public void init(){
		List<ZalmeRioDataModel> dataModelList = new ArrayList<ZalmeRioDataModel>();
		if(json!=null && json.length()>0){
			dataModelList.add(createDataModel());
		}
		
		this.setDataModel(createMultiDataModel(dataModelList));
	}
	
	protected DummyDataModel createDataModel(){
		DummyDataModel result = new DummyDataModel();
		result.setJson(json);
		// The child gets the response type only when one is set; otherwise it keeps its own
		// default.
		if(getResponseType()!=null){
			result.setResponseType(getResponseType());
		}
		return result;
	}

	public String getJson()
	{
		return json;
	}


	public void setJson(String json)
	{
		this.json = json;
	}
	
	
}
