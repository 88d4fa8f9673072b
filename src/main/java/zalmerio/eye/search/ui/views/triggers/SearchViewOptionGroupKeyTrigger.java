/*
 * Deselects every option in the event's list whose group key differs from the triggering option's
 * group key. Nothing changes when the option, the list or that group key is null.
 */
package zalmerio.eye.search.ui.views.triggers;

import java.util.List;

import zalmerio.eye.search.ui.views.SearchViewOption;

public class SearchViewOptionGroupKeyTrigger extends SearchViewOptionTrigger {

    @Override
    public void run(SearchViewOptionTriggerEvent event) {
        SearchViewOption option = event.getOption();
        List<SearchViewOption> options = event.getOptions();

        if (option != null && options != null) {
            String groupKey = option.getGroupKey();
            if (groupKey != null) {
                for (int i = 0; i < options.size(); i++) {
                    SearchViewOption tmpOption = options.get(i);
                    // An option in the same group keeps its selection, so the triggering option
                    // keeps its own if it is in the list.
                    if (!groupKey.equals(tmpOption.getGroupKey())) {
                        tmpOption.setSelected(false);
                    }
                }
            }
        }
    }
}
