package zalmerio.middleware.bl.search.pojo.searchpanels;

import zalmerio.middleware.bl.commons.view.common.ZalmerioView;

/**
 * Contains ZalmeRio Grid View and actions for this component
 */
public class SearchZalmeRioViewPanel extends SearchPanel {

    /**
     * Null unless given by the constructor or setter.
     */
    protected ZalmerioView view = null;

    public SearchZalmeRioViewPanel() {

    }

    public SearchZalmeRioViewPanel(ZalmerioView view) {
        this.view = view;
    }

    /**
     * @see #view
     */
    public ZalmerioView getView() {
        return view;
    }

    /**
     * @see #view
     */
    public void setView(ZalmerioView view) {
        this.view = view;
    }
}
