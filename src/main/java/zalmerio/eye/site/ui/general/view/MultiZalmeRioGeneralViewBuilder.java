/*
 * Builds a combined view by replacing the default view with a MultiZalmeRioView that holds one
 * child view per data model, each made by that model's own builder.
 */
package zalmerio.eye.site.ui.general.view;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.site.ui.general.ZalmeRioDataModel;
import zalmerio.eye.site.ui.general.view.pojo.DefaultZalmeRioView;
import zalmerio.eye.site.ui.general.view.pojo.MultiZalmeRioView;
import zalmerio.eye.site.ui.general.view.pojo.ZalmeRioView;

public class MultiZalmeRioGeneralViewBuilder extends DefaultZalmeRioGeneralViewBuilder {

	
	protected void updateData(ZalmeRioGeneralViewQuery query, DefaultZalmeRioView defView) {
		super.updateData(query, defView);
		
		
	}
	
	/**
	 * Models whose builder or view is null are skipped, so the child array may be shorter than the
	 * models array; with no models set, the views field stays unset.
	 */
	protected DefaultZalmeRioView createDefaultView(ZalmeRioGeneralViewQuery query) {
		 MultiZalmeRioView result = new MultiZalmeRioView();
		 if (this.getModels()!=null) {
			 List<ZalmeRioView> views = new ArrayList<>();
			 for (ZalmeRioDataModel model : getModels()) {
				 ZalmeRioGeneralViewBuilder builder = model.createViewBuilder();
				 if (builder!=null) {
					 ZalmeRioView view =builder.generateView(query);
					 if (view !=null) {
						 views.add(view);
					 }
				 }
			 }
			 result.setViews(views.toArray(new ZalmeRioView[views.size()]));
		 }
		 return result;
	}
}
