package zalmerio.middleware.bl.manager.addata.executers.pattern;

/**
 * Error part of the pattern view objects (PatternEventsView, PatternSuggestionsView); null means no
 * error. It holds no data read by the server yet.
 */
public class PatternViewErrors {

}
