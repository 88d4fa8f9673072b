/*
 * Builds the list of distinct app contexts found across all saved searches, for a selection view.
 * Each non-empty context name becomes an entry whose id and label are both that name. An empty
 * name is dropped, unless the boolean property savedSearches.enableEmptyAppContextFilter is true;
 * then it becomes an entry with a fixed id and the label "No App Context". The entries are
 * gathered in a HashSet, so the order of the returned list is not fixed.
 */
package zalmerio.middleware.bl.manager.administration.savedsearches.executers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.search.savedsearch.SavedSearchManager;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.PlainModel;
import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;

public class SavedSearchAppContextsViewBEExecuter extends ListViewBEExecuter {
    /**
     * Minimal PlainModel subtype carrying only the id and the display name passed to its
     * constructor.
     */
    protected class SavedSearchAppContext extends PlainModel {
        public SavedSearchAppContext(String id, String name) {
            super(id, name);
        }
    }

    @Override
    protected List<Object> getListModel() throws Exception {
        Set<Object> savedSearchAppContexts = new HashSet<>();
        Set<String> allAppContextsStrs = SavedSearchManager.getInstance().getAllAppContexts();
        PropertyManager propertiesManager = Configuration.getInstance().getPropertiesManager();
        // The property defaults to false, so empty contexts are left out unless configuration
        // turns this on.
        boolean enableEmptyAppContextFilter = propertiesManager.getPropertyAsBoolean("savedSearches.enableEmptyAppContextFilter", false);

        // A null set from the manager gives an empty list rather than an error.
        if (allAppContextsStrs != null) {
            for (String appContextStr : allAppContextsStrs) {
                SavedSearchAppContext savedSearchAppContext;
                // For example, with the property off, a context of "" is skipped; with it on, it
                // maps to the fixed no-context entry.
                if (StringUtil.isEmpty(appContextStr)) {
                    if (enableEmptyAppContextFilter) {
                        savedSearchAppContext = new SavedSearchAppContext("XPLG_NO_APP_CONTEXT", "No App Context");
                    } else {
                        continue;
                    }
                } else {
                    savedSearchAppContext = new SavedSearchAppContext(appContextStr, appContextStr);
                }
                savedSearchAppContexts.add(savedSearchAppContext);
            }
        }

        // The set is copied into a list before convert builds the view model from it.
        return convert(savedSearchAppContexts.stream().toList(), new Object());
    }
}
