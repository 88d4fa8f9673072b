/*
 * Returns the column list of a search, or a further batch of columns when loadMore is set.
 * createView takes one of two paths. It either registers a COLUMN load-more item built from the
 * request config with the handler and returns the handler's load-more items. Or it derives a plus
 * state from the model's plus model and has the handler fill a UISearchModel whose columns become
 * the view.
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

public class SearchColumnsBEExecuter extends SearchMetaBEExecuter {
	
	/**
	 * False by default, so the full column list is returned unless a caller sets it before the
	 * view is built.
	 */
	protected boolean loadMore = false;

    public SearchColumnsBEExecuter(HttpServletRequest request, GetMetaParams getMetaParams) {
        super(request, getMetaParams, "search-columns", "search-columns");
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
			loadMoreItem.setItem(LoadMoreType.COLUMN);

			// The model is updated with the item first, then the same item is used to fetch the
			// batch.
			handler.updateModelWithLoadMoreItem(loadMoreItem);
			return new DataView<>(handler.getLoadMoreItems(loadMoreItem));
		}

		SearchModel model = handler.getModel();
		SearchUIPlusState searchUIPlusState = SearchUpdateStateHelper.getSearchUIPlusState(model.getSearchPlusModel(),
				false, false, false, true);
		UISearchModel uiSearchModel = new UISearchModel();
		handler.getSearchColumns(searchUIPlusState, uiSearchModel);
		return new DataView<>(uiSearchModel.getColumns());
	}
	
    public void setLoadMore(boolean loadMore) {
        this.loadMore = loadMore;
    }
}
