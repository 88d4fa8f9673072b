/*
 * Carries autocomplete request data: the source and query text, two flags, a caret position and
 * the search configuration. Each value is stored as given with no validation, and the primitives
 * read false or 0 until set.
 */
package zalmerio.middleware.bl.search.pojo;

import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

public class AutoCompleteParams {
    private String source;
    private String query;
    private boolean doMarkQuery;
    private boolean selectItem;
    /**
     * Not checked against the query length, so any int is kept, a negative one included.
     */
    private int caretPosition;

    private SearchConfigWrapper config;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public boolean isDoMarkQuery() {
        return doMarkQuery;
    }

    public void setDoMarkQuery(boolean doMarkQuery) {
        this.doMarkQuery = doMarkQuery;
    }

    /**
     * This boolean getter uses the get prefix while isDoMarkQuery uses is; JavaBeans-style tools
     * accept both and name this property selectItem.
     */
    public boolean getSelectItem() {
        return selectItem;
    }

    public void setSelectItem(boolean isSelectItem) {
        this.selectItem = isSelectItem;
    }

    public int getCaretPosition() {
        return caretPosition;
    }

    public void setCaretPosition(int caretPosition) {
        this.caretPosition = caretPosition;
    }

    public SearchConfigWrapper getConfig() {
        return config;
    }

    public void setConfig(SearchConfigWrapper config) {
        this.config = config;
    }
}
