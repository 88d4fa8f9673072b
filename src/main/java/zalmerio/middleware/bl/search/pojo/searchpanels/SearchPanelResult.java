/*
 * Wraps one SearchPanel; because the field is typed as the base class it can hold any subclass,
 * such as the view or analytics panels, and it is null by default.
 */
package zalmerio.middleware.bl.search.pojo.searchpanels;

public class SearchPanelResult {
    protected SearchPanel result = null;

    public SearchPanelResult() {

    }

    public SearchPanelResult(SearchPanel searchPanel) {
        this.result = searchPanel;
    }

    /**
     * @see #result
     */
    public SearchPanel getResult() {
        return result;
    }

    /**
     * @see #result
     */
    public void setResult(SearchPanel result) {
        this.result = result;
    }
}
