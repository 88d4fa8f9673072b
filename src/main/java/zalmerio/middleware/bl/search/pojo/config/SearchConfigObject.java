/*
 * Pairs one view configuration with one execution configuration in a mutable holder. Both start as
 * null and each setter replaces its part as a whole.
 */
package zalmerio.middleware.bl.search.pojo.config;

import zalmerio.middleware.bl.search.pojo.config.execution.SearchExecutionConfig;
import zalmerio.middleware.bl.search.pojo.config.view.SearchViewConfig;

public class SearchConfigObject {
    /**
     * The fields are protected, so subclasses and classes in this package can reach them without
     * going through the accessors.
     */
    protected SearchViewConfig view;
    protected SearchExecutionConfig execution;

    public SearchViewConfig getView() {
        return view;
    }

    public void setView(SearchViewConfig view) {
        this.view = view;
    }

    public SearchExecutionConfig getExecution() {
        return execution;
    }

    public void setExecution(SearchExecutionConfig execution) {
        this.execution = execution;
    }
}
