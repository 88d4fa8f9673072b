/*
 * View builder that answers an update with the JSON text held by its DummyDataModel, parsed into a
 * JSONObject. The generated view serves only as a null check.
 */
package zalmerio.eye.site.ui.general.models.dummy;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.eye.site.ui.general.view.DefaultZalmeRioGeneralViewBuilder;
import zalmerio.eye.site.ui.general.view.ZalmeRioGeneralViewQuery;
import zalmerio.eye.site.ui.general.view.pojo.ZalmeRioView;

public class DummyZalmeRioGeneralViewBuilder extends DefaultZalmeRioGeneralViewBuilder
{
	
	
	/**
	 * A null generated view yields an empty object. Null comes back when the text is null or
	 * empty, and also when the model cast or the parse throws, after logging the error.
	 */
	@Override
	protected JSONObject update(ZalmeRioGeneralViewQuery query) {
		ZalmeRioView view = generateView(query);
		if(view!=null){
			ObjectMapper mapper = new ObjectMapper();
			try {
				String str = ((DummyDataModel)getModel()).getJson();
				if(str!=null && str.length()>0){
					JSONParser parser = new JSONParser();
					return (JSONObject)parser.parse(str);
				}
				
			} catch (Exception e) {
				log.error("Failed to convert General View to json " + this, e);
			}
		}
		else{
			return new JSONObject();
		}
		return null;
	 }
	
	
}
