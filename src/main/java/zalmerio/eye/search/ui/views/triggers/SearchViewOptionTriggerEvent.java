/*
 * Carries the inputs of one trigger run: the view context, the option that fired and the full list
 * of options. It is a plain mutable holder whose fields all start null, so the triggers shown
 * check the fields they use before acting.
 */
package zalmerio.eye.search.ui.views.triggers;

import java.util.List;

import zalmerio.eye.search.ui.views.SearchViewContext;
import zalmerio.eye.search.ui.views.SearchViewOption;

public class SearchViewOptionTriggerEvent {

    private SearchViewContext context;
    private SearchViewOption option;
    private List<SearchViewOption> options;

    public SearchViewContext getContext() {
        return context;
    }

    public void setContext(SearchViewContext context) {
        this.context = context;
    }

    public SearchViewOption getOption() {
        return option;
    }

    public void setOption(SearchViewOption option) {
        this.option = option;
    }

    public List<SearchViewOption> getOptions() {
        return options;
    }

    public void setOptions(List<SearchViewOption> options) {
        this.options = options;
    }
}
