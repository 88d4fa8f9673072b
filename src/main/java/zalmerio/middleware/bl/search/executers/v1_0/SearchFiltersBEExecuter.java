/*
 * Returns the filter list of a search, or a further batch of filters when loadMore is set, in the
 * same shape as the columns executer. createView takes one of two paths. It either registers a
 * FILTER load-more item built from the request config with the handler and returns the handler's
 * load-more items. Or it derives a plus state from the model's plus model and has the handler fill
 * a UISearchModel whose filters become the view.
 */
package zalmerio.middleware.bl.search.executers.v1_0;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.ui.helper.SearchUpdateStateHelper;
import zalmerio.eye.search.ui.model.data.UIDataModel;
import zalmerio.eye.search.ui.state.SearchUIPlusState;
import zalmerio.middleware.bl.commons.view.common.DataView;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.search.pojo.GetMetaParams;
import zalmerio.middleware.bl.search.pojo.LoadMoreItem;
import zalmerio.middleware.bl.search.pojo.UISearchModel;
import zalmerio.middleware.bl.search.pojo.enums.LoadMoreType;

public class SearchFiltersBEExecuter extends SearchMetaBEExecuter {
	
	/**
	 * False by default; set it before the view is built to switch to the load-more path.
	 */
	protected boolean loadMore = false;

	public SearchFiltersBEExecuter(HttpServletRequest request, GetMetaParams getMetaParams) {
		super(request, getMetaParams, "search-filters", "search-filters");
	}
	
	@Override
	protected Object executeSearchProcess() throws Exception {
		return executeSearchProcessWithState();
	}

	@Override
	protected ZalmerioView createView(UIDataModel uiDataModel) {

		if (loadMore) {
			LoadMoreItem loadMoreItem = new LoadMoreItem();
			loadMoreItem.setConfig(getMetaParams.getConfig());
			loadMoreItem.setItem(LoadMoreType.FILTER);

			// The model is updated with the item first, then the same item is used to fetch the
			// batch.
			handler.updateModelWithLoadMoreItem(loadMoreItem);
			return new DataView<>(handler.getLoadMoreItems(loadMoreItem));
		}

		SearchModel model = handler.getModel();
		// Of the four flags only the first is true, where the columns executer sets only the last.
		SearchUIPlusState searchUIPlusState = SearchUpdateStateHelper.getSearchUIPlusState(model.getSearchPlusModel(), true, false, false, false);
		UISearchModel uiSearchModel = new UISearchModel();
		handler.getSearchFilters(searchUIPlusState, uiSearchModel);
		return new DataView<>(uiSearchModel.getFilters());
	}

	public void setLoadMore(boolean loadMore) {
		this.loadMore = loadMore;
	}
}
