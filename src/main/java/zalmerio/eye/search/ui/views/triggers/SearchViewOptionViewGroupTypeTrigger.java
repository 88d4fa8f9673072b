/*
 * Sets the view context's group type to the trigger's value. When a condition is set, this happens
 * only if the current group type is one of its semicolon-separated entries. Nothing happens
 * without a context or a value.
 */
package zalmerio.eye.search.ui.views.triggers;

import java.util.HashSet;

import zalmerio.eye.search.ui.views.SearchViewContext;

public class SearchViewOptionViewGroupTypeTrigger extends SearchViewOptionTrigger {

    @Override
    public void run(SearchViewOptionTriggerEvent event) {
        SearchViewContext context = event.getContext();
        if (context != null && value != null) {
            HashSet<String> conditions = null;
            if (condition != null) {
                String[] tmp = condition.split(CONDITIONS_SEPARATOR);
                for (int j = 0; j < tmp.length; j++) {
                    if (conditions == null) {
                        conditions = new HashSet<>();
                    }
                    conditions.add(tmp[j]);
                }
            }

            // A null condition means the change is unconditional. For example, condition "a;b"
            // with a current type "b" sets the type to value, while a current type "c" leaves it
            // unchanged.
            if (conditions == null || conditions.contains(context.getViewGroupType())) {
                context.setViewGroupType(value, false);
            }
        }
    }
}
