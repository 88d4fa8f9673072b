/*
 * Turns the trend data model, after the base builder has updated the view, into a TrendViewData
 * holding its label, value and color. It adds one TrendCompareViewData per compare model, in the
 * same order, and sets the result as the view's data.
 */
package zalmerio.eye.site.ui.general.models.trend;

import zalmerio.eye.site.ui.general.view.DefaultZalmeRioGeneralViewBuilder;
import zalmerio.eye.site.ui.general.view.ZalmeRioGeneralViewQuery;
import zalmerio.eye.site.ui.general.view.pojo.DefaultZalmeRioView;

public class TrendZalmeRioGeneralViewBuilder extends DefaultZalmeRioGeneralViewBuilder
{
		
	@Override
	protected void updateData(ZalmeRioGeneralViewQuery query, DefaultZalmeRioView defView) {
		super.updateData(query, defView);
		
		// The cast requires the builder's model to be a TrendDataModel. With no model, the view
		// keeps only what the base update did.
		TrendDataModel model = (TrendDataModel) this.getModel();
		if (model == null) return;
		
		TrendViewData data = new TrendViewData();
		
		data.setLabel(model.getLabel());
		data.setValue(model.getValue());
		
		data.setColor(model.getColor());
		
		TrendCompareDataModel[] compareModels = model.getCompareModels();
		if (compareModels != null) {
			TrendCompareViewData[] viewCompareArr = new TrendCompareViewData[compareModels.length];
			
			for (int i=0; i< compareModels.length; i++) {				
				TrendCompareDataModel compareModel = compareModels[i];
				TrendCompareViewData compareView = new TrendCompareViewData();
				
				compareView.setTimeKey(compareModel.getTimeKey());
				compareView.setTimeText(compareModel.getTimeText());
				compareView.setTimeDesc(compareModel.getTimeDesc());
				
				compareView.setPercent(compareModel.getPercent());
				compareView.setPercentValue(compareModel.getPercentValue());
				
				compareView.setValue(compareModel.getValue());
				compareView.setValueText(compareModel.getValueText());
				
				compareView.setDiff(compareModel.getDiff());
				compareView.setDiffText(compareModel.getDiffText());
				
				compareView.setGroup(compareModel.getGroup());
				compareView.setFilters(compareModel.getFilters());
				
				compareView.setSelectedTimeText(compareModel.getSelectedTimeText());
				
				viewCompareArr[i] = compareView;
			}
			
			data.setCompareViews(viewCompareArr);
			
		} else {
			// A null compare array becomes an empty one, so the view always receives an array.
			data.setCompareViews(new TrendCompareViewData[0]);
		}
		
		defView.setData(data);
	}
}
