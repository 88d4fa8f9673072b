package zalmerio.eye.site.ui.general.models.dummy;

import zalmerio.eye.site.ui.general.ZalmeRioDataModel;
import zalmerio.eye.site.ui.general.view.ZalmeRioGeneralViewBuilder;

/**
 * Data model of a view whose content is given as ready json.
 */
public class DummyDataModel extends ZalmeRioDataModel
{
	protected String json;

	public DummyDataModel()
	{
		this.type = "dummy";
		this.setResponseType(this.type);
	}

	public String getJson()
	{
		return json;
	}

	public void setJson(String json)
	{
		this.json = json;
	}

	@Override
	public ZalmeRioGeneralViewBuilder createViewBuilder()
	{
		DummyZalmeRioGeneralViewBuilder result = new DummyZalmeRioGeneralViewBuilder();
		result.setModels(new ZalmeRioDataModel[] {this});
		return result;
	}
}
