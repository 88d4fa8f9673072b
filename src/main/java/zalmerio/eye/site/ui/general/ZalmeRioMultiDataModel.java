/*
 * Data model that groups other data models in an array, which is null until setModels runs.
 */
package zalmerio.eye.site.ui.general;

public class ZalmeRioMultiDataModel extends ZalmeRioDataModel
{
	protected ZalmeRioDataModel[] models;
	
	
	
	public ZalmeRioDataModel[] getModels()
	{
		return models;
	}
	public void setModels(ZalmeRioDataModel[] models)
	{
		this.models = models;
	};
	
	
}
