/*
 * Collects the search UI display settings from the properties manager into a SearchInfo for the
 * client. Each setting is read under its own property key with a default that applies when the
 * property is unset: strings for view modes, booleans for toggles, an int for the default result
 * limit and a string array for the selectable limits.
 */
package zalmerio.middleware.bl.search.executers;

import zalmerio.config.Configuration;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.search.pojo.SearchInfo;

public class SearchInfoBEExecuter extends BEExecuter {

    @Override
    protected Object executeProcess() throws Exception {
        SearchInfo searchInfo = new SearchInfo();
        // Configuration.getInstance() is fetched again for every property, so each read goes
        // through the current singleton.
        searchInfo.setDefaultDataViewMode(Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.search.ui.defaultDataViewMode", "parsed"));
        searchInfo.setEventDensity(Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.search.ui.eventDensity", "comfortable"));
        searchInfo.setHideSources(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.hideSources", false));
        searchInfo.setIncludeFtypes(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.includeFtypes", true));
        searchInfo.setIncludeColumnName(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.includeColumnName", true));
        searchInfo.setMinimizedMode(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.minimizedMode", false));
        searchInfo.setDefaultDetailedView(Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.search.ui.detailedView.defaultView", "vertical"));
        // The default limit of 3000 matches the first entry of the default filter limits below.
        searchInfo.setDefaultLimitOfResult(Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.defaultLimitTheNumberOfResult", 3000));
        // The default is a single comma-separated string, converted by getPropertyAsStringArray
        // into the array of choices.
        searchInfo.setFilterLimitsOfResult(Configuration.getInstance().getPropertiesManager().getPropertyAsStringArray("zalmerio.eye.search.filterLimitsTheNumberOfResult", "3000,4000,5000,6000"));
        searchInfo.setSourceInfoOpened(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.detailedView.sourceInfoOpened", false));

        return searchInfo;
    }
}
