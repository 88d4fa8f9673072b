/*
 * Holds the optional events limitation for one search execution. reset sets it back to null, and
 * clone gives the copy its own cloned limitation rather than a shared reference.
 */
package zalmerio.eye.search.context;

import org.apache.log4j.Logger;

/**
 * Context related to search execution
 */
public class SearchExecutionContext implements Cloneable {
    /**
     * class logger
     */
    protected static final Logger log = Logger.getLogger(SearchExecutionContext.class);

    /**
     * Events limitation context
     */
    protected EventsLimitationContext eventsLimitation = null;

    /**
     * Resets the search context to default values
     */
    public void reset() {
        this.eventsLimitation = null;
    }

    /**
     * Clone method
     */
    public Object clone() {
        SearchExecutionContext result = null;
        try {
            result = (SearchExecutionContext) super.clone();
            // super.clone copies only the reference, so the limitation is cloned separately; null
            // stays null.
            result.eventsLimitation = (this.eventsLimitation == null ? null : (EventsLimitationContext) this.eventsLimitation.clone());
        } catch (CloneNotSupportedException e) {
            // The error is only logged, and whatever was already assigned to result is returned,
            // possibly null.
            log.error("Failed to clone execution context", e);
        }
        return result;
    }

    public EventsLimitationContext getEventsLimitation() {
        return eventsLimitation;
    }

    public void setEventsLimitation(EventsLimitationContext eventsLimitation) {
        this.eventsLimitation = eventsLimitation;
    }
}
