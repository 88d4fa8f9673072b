/*
 * Runs a subclass edit, then turns its result into a view when a view builder is available.
 */
package zalmerio.middleware.bl.commons.executers;

import java.util.Set;

import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.commons.view.ViewRepresentation;
import zalmerio.middleware.bl.commons.view.ViewRepresentationHelper;

public abstract class EditBEExecuter extends BEExecuter {

	@Override
	protected Object executeProcess() throws Exception {
		Object result = editData();
		result = executeView(result);
		return result;
	}

	protected abstract Object editData() throws Exception;

	/**
	 * Returns the raw edit result when no view builder is set or the helper yields no model for
	 * the current view type.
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

	/**
	 * The default selects nothing; subclasses override this to mark ids in the built view.
	 */
	protected Set<String> getSelectedIds(Object obj) {
		return null;
	}
}
