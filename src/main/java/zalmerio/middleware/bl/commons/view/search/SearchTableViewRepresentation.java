/*
 * Treats the model as an already built TableView and returns it as the view.
 */
package zalmerio.middleware.bl.commons.view.search;

import zalmerio.middleware.bl.commons.LoadingQuery;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.commons.view.table.TableView;
import zalmerio.middleware.bl.commons.view.table.TableViewRepresentation;

public class SearchTableViewRepresentation extends TableViewRepresentation {

	/**
	 * Unlike the parent, this does no header, action or row building and catches nothing. A model
	 * that is not a TableView throws ClassCastException to the caller, and a null model gives
	 * null.
	 */
	@Override
	public ZalmerioView buildViewFromModel(Object model, LoadingQuery query) {
		TableView tableView = (TableView) model;
		return tableView;
	}
	
}
