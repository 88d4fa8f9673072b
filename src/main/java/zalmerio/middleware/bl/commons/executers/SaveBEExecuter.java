/*
 * Runs a subclass save on the form executer base, then converts the saved result into a view when
 * a view builder is available.
 */
package zalmerio.middleware.bl.commons.executers;

import java.util.Set;

import zalmerio.middleware.bl.commons.forms.executers.AbstractFormBEExecuter;
import zalmerio.middleware.bl.commons.view.ViewRepresentation;
import zalmerio.middleware.bl.commons.view.ViewRepresentationHelper;

public abstract class SaveBEExecuter extends AbstractFormBEExecuter {

	@Override
	protected Object executeProcess() throws Exception {
		Object result = saveData();
		result = executeView(result);
		return result;
	}

	protected abstract Object saveData() throws Exception;

	/**
	 * Returns the raw save result when no view builder is set or the helper builds no model for
	 * the view type.
	 */
	protected Object executeView(Object obj) throws Exception {
		ViewRepresentation viewBuilder = getViewBuilder();
		if (viewBuilder != null) {
			Object dataModel = ViewRepresentationHelper.getViewModelByType(getViewType(), obj, getSelectedIds(obj));
			if (dataModel != null) {
				return viewBuilder.buildViewFromModel(dataModel, null);
			}
		}
		return obj;
	}

	protected Set<String> getSelectedIds(Object obj) {
		return null;
	}
}
