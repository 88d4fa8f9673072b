/*
 * Serves the transactions view type by handing back the given model unchanged as the view.
 */
package zalmerio.middleware.bl.commons.view.search;

import zalmerio.middleware.bl.commons.LoadingQuery;
import zalmerio.middleware.bl.commons.view.ViewRepresentation;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;

/**
 * Passes the model through as the view; the model must already be an ZalmerioView.
 */
public class TransactionsViewRepresentation implements ViewRepresentation {
	
	public TransactionsViewRepresentation(){
		
	}

	/**
	 * Delegates with a null query, which the two-argument form does not read.
	 */
	@Override
	public ZalmerioView buildViewFromModel(Object model) {
		return buildViewFromModel(model, null);
	}

	/**
	 * A model that is not a ZalmerioView throws ClassCastException, which is caught so the caller
	 * receives null. A null model also yields null.
	 */
	@Override
	public ZalmerioView buildViewFromModel(Object model, LoadingQuery query) {
		try{
			return (ZalmerioView) model;
		}catch(Exception e){
			return null;
		}
	}
	
	@Override
	public ViewType getViewType() {
		return ViewType.Transactions;
	}
}
