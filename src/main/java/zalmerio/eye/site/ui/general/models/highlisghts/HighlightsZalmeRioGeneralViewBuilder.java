/*
 * View builder that, after the default data update, copies the color, label and value of its
 * highlight model into a HighlightsViewData and sets it as the view's data.
 */
package zalmerio.eye.site.ui.general.models.highlisghts;

import zalmerio.eye.site.ui.general.view.DefaultZalmeRioGeneralViewBuilder;
import zalmerio.eye.site.ui.general.view.ZalmeRioGeneralViewQuery;
import zalmerio.eye.site.ui.general.view.pojo.DefaultZalmeRioView;

public class HighlightsZalmeRioGeneralViewBuilder extends DefaultZalmeRioGeneralViewBuilder
{
	
	@Override
	 protected void updateData(ZalmeRioGeneralViewQuery query, DefaultZalmeRioView defView) {
		super.updateData(query,defView);
		HighlightsDataModel model = (HighlightsDataModel)getModel();
		// With no model, the view keeps whatever the superclass update left.
		if(model==null){
			return ;
		}
		HighlightsViewData data = new HighlightsViewData();
		data.setColor(model.getColor());
		data.setLabel(model.getLabel());
		data.setValue(model.getValue());
		defView.setData(data);
	}
}
