/*
 * Produces the analytics view of a search through the flow inherited from SearchMetaBEExecuter,
 * with executeSearchProcessWithState as the entry point. createView returns the next batch of
 * analytic items when loadMore is set. Otherwise it builds the full analytics from the model's
 * current UI state.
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

public class SearchAnalyticsBEExecuter extends SearchMetaBEExecuter {

	/**
	 * Defaults to false; when set, createView returns load-more items instead of the full
	 * analytics.
	 */
	protected boolean loadMore = false;

	public SearchAnalyticsBEExecuter(HttpServletRequest request, GetMetaParams params) {
		super(request, params, "search-analytics", "search-analytics");
	}
	
	@Override
	protected Object executeSearchProcess() throws Exception {
		return executeSearchProcessWithState();
	}

	@Override
	protected ZalmerioView createView(UIDataModel uiDataModel) {

		if (loadMore) {
			LoadMoreItem loadMoreItem = new LoadMoreItem();
			// The load-more item carries this request's config and the ANALYTIC type. The model is
			// updated with the item before the items are read back.
			loadMoreItem.setConfig(getMetaParams.getConfig());
			loadMoreItem.setItem(LoadMoreType.ANALYTIC);

			handler.updateModelWithLoadMoreItem(loadMoreItem);
			return new DataView<>(handler.getLoadMoreItems(loadMoreItem));
		}

		SearchModel model = handler.getModel();
		// The UI state comes from the current search-plus model. It is passed along with an empty
		// UISearchModel, which getSearchAnalytics fills; the analytics are then wrapped in a
		// DataView.
		SearchUIPlusState searchUIPlusState = SearchUpdateStateHelper.getSearchUIPlusState(model.getSearchPlusModel(), false, false, true, false);
		UISearchModel uiSearchModel = new UISearchModel();
		handler.getSearchAnalytics(searchUIPlusState, uiSearchModel);
		return new DataView<>(uiSearchModel.getAnalytics());
	}

	public void setLoadMore(boolean loadMore) {
		this.loadMore = loadMore;
	}
}
