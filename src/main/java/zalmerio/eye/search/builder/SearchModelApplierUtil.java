/*
 * Works out the default events limit for a complex query type and keeps it in the search context
 * under the "events-limit-context" key. Limit entries come from a system and a user JSON file read
 * through the files cache and merged by type, with user entries replacing system ones. When no
 * entry gives a value, a configured property is used, but only if SearchEventLimiter treats it as
 * a real limit; otherwise the result is null, meaning no limit.
 */
package zalmerio.eye.search.builder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.cache.handlers.files.FilesCacheHandlerUtil;
import zalmerio.eye.search.SearchContext;
import zalmerio.eye.search.common.eventlimit.EventLimitation;
import zalmerio.eye.search.common.eventlimit.EventLimitationMenuItemDefaults;
import zalmerio.eye.search.common.eventlimit.EventLimitations;
import zalmerio.eye.search.common.eventlimit.LimitItem;
import zalmerio.eye.search.common.eventlimit.SearchEventLimiter;
import zalmerio.eye.search.context.SearchUIInputContext;

/**
 * Util class for {@linkplain SearchModelApplier}
 */
public class SearchModelApplierUtil {

    public static final String EVENTS_LIMIT_INPUTS_FILENAME = "eventsLimitInputs.json";
    /**
     * The system and user files share one file name under separate subfolders of this directory,
     * and both are cached under SEARCH_LIMITATION_CONFIG_CACHE_NAME.
     */
    public static final String EVENTS_LIMITS_DIR = Configuration.ZALMERIO_ROOT_PATH + "conf/resources/search/configs/";
    public static final String PATH_TO_SYSTEM_EVENTS_LIMIT_INPUTS = EVENTS_LIMITS_DIR + "system/" + EVENTS_LIMIT_INPUTS_FILENAME;
    public static final String PATH_TO_USER_EVENTS_LIMIT_INPUTS = EVENTS_LIMITS_DIR + "user/" + EVENTS_LIMIT_INPUTS_FILENAME;
    public static final String SEARCH_LIMITATION_CONFIG_CACHE_NAME = "searchLimitationConfig";

    /**
     * Update the limit events with new default value
     * @param searchContext - updated with new limit 
     * @return the updated limit events context
     */
    @SuppressWarnings("unchecked")
    public static SearchUIInputContext<Long> getAndUpdateContextWithEventsLimit(SearchContext searchContext, String queryType) {

        // Without a context or a query type nothing is read or changed and null is returned.
        if (searchContext == null || queryType == null) {
            return null;
        }

        SearchUIInputContext<Long> eventsLimitSearchUIContext = (SearchUIInputContext<Long>) searchContext.getComponentContext("events-limit-context");
        // An existing context for the same query type is returned as is, so a limit already held
        // there survives repeated calls; only a missing one or one for another type is replaced.
        if (eventsLimitSearchUIContext == null || !queryType.equals(eventsLimitSearchUIContext.getQueryType())) {
            Long eventsLimitDefaultValue = SearchModelApplierUtil.getEventsLimitDefaultValueByType(queryType);
            if (eventsLimitDefaultValue == null) {
                // With no default limit for this type, the old context is dropped so a limit set
                // for an earlier query type does not carry over.
                searchContext.removeComponentContext("events-limit-context");
                return null;
            }
            // The limit is passed both as text and as a number, along with the query type that the
            // check above compares on later calls.
            eventsLimitSearchUIContext = new SearchUIInputContext<>(String.valueOf(eventsLimitDefaultValue), eventsLimitDefaultValue, queryType);
            searchContext.addComponentContext("events-limit-context", eventsLimitSearchUIContext);
        }
        return eventsLimitSearchUIContext;
    }

    /**
     * Retrieves the default events limit based on the complex query type
     *
     * @param queryType - the complex query type
     * @return null if there is no limitation by default
     */
    public static Long getEventsLimitDefaultValueByType(String queryType) {
        return getEventsLimitDefaultValueByType(queryType, null);
    }
    /**
     * Retrieves the default events limit based on the complex query type
     *
     * @param queryType - the complex query type
     * @param limitsInputsArray - if not null, filled with the limit items of the matching limitation
     * @return null if there is no limitation by default
     */
    public static Long getEventsLimitDefaultValueByType(String queryType, List<LimitItem> limitsInputsArray) {

        Long eventsLimitDefaultValue = null;
        Map<String, EventLimitation> eventLimitationsMap = getEventsLimitationsMap();
        if (!eventLimitationsMap.isEmpty()) {
            EventLimitation relevantLimitation = eventLimitationsMap.get(queryType);
            if (relevantLimitation != null) {
                if (limitsInputsArray != null) {
                    // Items are appended, so anything already in the caller's list stays in front
                    // of them.
                    limitsInputsArray.addAll(relevantLimitation.limits());
                }
                // The entry's default may itself be null, in which case the property fallback
                // below still runs.
                eventsLimitDefaultValue = relevantLimitation.defaultValue();
            }
        }
        if (eventsLimitDefaultValue == null) {
            long eventsLimitDefaultValueTmp = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("zalmerio.eye.search.event.limitation.key.default", SearchEventLimiter.NO_EVENTS_LIMIT.longValue(), false);
            // With the property unset the fallback is NO_EVENTS_LIMIT, and the result stays null
            // whenever shouldLimitEvents rejects the value.
            if (SearchEventLimiter.shouldLimitEvents(eventsLimitDefaultValueTmp)) {
                eventsLimitDefaultValue = eventsLimitDefaultValueTmp;
            }
        }

        return eventsLimitDefaultValue;
    }

    /**
     * The map is rebuilt on every call from the cached file contents; system entries go in first
     * so a user entry of the same type overwrites them, e.g. system type A with default 100 and
     * user type A with default 50 gives 50.
     */
    private static Map<String, EventLimitation> getEventsLimitationsMap() {
        EventLimitations systemEventLimitations = FilesCacheHandlerUtil.getContentFromCache(PATH_TO_SYSTEM_EVENTS_LIMIT_INPUTS, false, EventLimitations.class, SEARCH_LIMITATION_CONFIG_CACHE_NAME);
        EventLimitations userEventLimitations = FilesCacheHandlerUtil.getContentFromCache(PATH_TO_USER_EVENTS_LIMIT_INPUTS, false, EventLimitations.class, SEARCH_LIMITATION_CONFIG_CACHE_NAME);

        Map<String, EventLimitation> eventLimitationsMap = new HashMap<>();
        updateMapFromArray(systemEventLimitations, eventLimitationsMap);
        updateMapFromArray(userEventLimitations, eventLimitationsMap);
        return eventLimitationsMap;
    }

    /**
     * Null content or a null list is skipped; within one file a later entry of a repeated type
     * wins.
     */
    private static void updateMapFromArray(EventLimitations eventLimitations, Map<String, EventLimitation> eventLimitationsMap) {
        if (eventLimitations != null && eventLimitations.eventLimitations() != null) {
            for (EventLimitation eventLimitation : eventLimitations.eventLimitations()) {
                eventLimitationsMap.put(eventLimitation.type(), eventLimitation);
            }
        }
    }


    /**
     * Reads only the system file, so list entry templates from the user file are not used.
     */
    public static EventLimitationMenuItemDefaults getLimitListDefaultTemplates() {
        return FilesCacheHandlerUtil.getContentFromCache(PATH_TO_SYSTEM_EVENTS_LIMIT_INPUTS, false, EventLimitations.class, SEARCH_LIMITATION_CONFIG_CACHE_NAME).listEntryTemplates();
    }

}
