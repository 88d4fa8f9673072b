/*
 * Base data model carrying a type string and a response type. createViewBuilder returns null here,
 * so a caller gets a builder only from a subclass that overrides it.
 */
package zalmerio.eye.site.ui.general;

import zalmerio.eye.site.ui.general.view.ZalmeRioGeneralViewBuilder;

public class ZalmeRioDataModel
{
	protected String type = null;
	protected String responseType;
	
	
	
	public String getType()
	{
		return type;
	}



	public void setType(String type)
	{
		this.type = type;
	}



	public ZalmeRioGeneralViewBuilder createViewBuilder(){
		return null;
	}

	
	public String getResponseType(){
		return responseType;
	}
	
	public void setResponseType(String responseType){
		this.responseType = responseType;
	}


}
