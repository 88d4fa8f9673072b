/*
 * Builds the app-tag table by passing a List model to AdministrationTable's own table building and
 * returning the result as a TableView; any other model gives null. The two-argument form drops the
 * query and calls the one-argument form, so nothing in the query changes the result.
 */
package zalmerio.middleware.bl.manager.administration.view;

import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.middleware.bl.commons.LoadingQuery;
import zalmerio.middleware.bl.commons.administration.AdministrationTable;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.commons.view.table.TableView;

/**
 * @category Presentation
 */

public class AppTagView extends AdministrationTable {
	private static final Logger log = Logger.getLogger(AppTagView.class);
	public static final String APP_TAG_MODEL_KEY="AppTags";
	
	@Override
	public ZalmerioView buildViewFromModel(Object model) {
		if (model instanceof  List) {
			TableView table = (TableView)super.buildViewFromModel(model);
			return table;
		}
		return null;

	}

	@Override
	public ViewType getViewType() {
		return null;
	}

	@Override
	public ZalmerioView buildViewFromModel(Object model, LoadingQuery query) {
		return buildViewFromModel(model);
	}
}
