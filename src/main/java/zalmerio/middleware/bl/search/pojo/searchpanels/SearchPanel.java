package zalmerio.middleware.bl.search.pojo.searchpanels;

/**
 * Basic MVC panel which is a set of Model + Actions.
 * This panel contains description of search surface like Views or Chart.
 */
public class SearchPanel {

    /**
     * @see #showLoadMore
     */
    public boolean isShowLoadMore() {
        return showLoadMore;
    }

    /**
     * @see #showLoadMore
     */
    public void setShowLoadMore(boolean showLoadMore) {
        this.showLoadMore = showLoadMore;
    }

    /**
     * Flag indicates whether additional data is available (data which is not returned to front-end due to paging or load time restrictions)
     */
    protected boolean showLoadMore = false;
}
