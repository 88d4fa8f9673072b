package zalmerio.middleware.bl.manager.addata.executers.pattern;

/**
 * One pattern recognition suggestion of a PatternSuggestionsView. It holds no data read by the
 * server yet.
 */
public class PatternSuggestion {

}
