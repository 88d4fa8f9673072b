/*
 * Contract for building a ZalmerioView from a model object, optionally shaped by a LoadingQuery,
 * and for naming the ViewType an implementation produces.
 */
package zalmerio.middleware.bl.commons.view;

import zalmerio.middleware.bl.commons.LoadingQuery;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;

public interface ViewRepresentation {
	public ZalmerioView buildViewFromModel(Object model);
	public ZalmerioView buildViewFromModel(Object model, LoadingQuery loadingQuery);
	public ViewType getViewType();
}
