package zalmerio.middleware.bl.manager.addata.executers.pattern;

/**
 * Add log pattern view object.<br>
 * <br>
 * Consists of :<br>
 * + field mapping
 * + pattern recognition suggestions
 * + log parsing errors
 *
 */
public class AddLogPatternView {
	
	protected PatternsView patternsView;
	protected PatternSuggestionsView suggestionsView;
	protected PatternEventsView eventsView;
	
	public PatternEventsView getEventsView() {
		return eventsView;
	}
	public void setEventsView(PatternEventsView eventsView) {
		this.eventsView = eventsView;
	}
	public PatternSuggestionsView getSuggestionsView() {
		return suggestionsView;
	}
	public void setSuggestionsView(PatternSuggestionsView suggestionsView) {
		this.suggestionsView = suggestionsView;
	}
	public PatternsView getPatternsView() {
		return patternsView;
	}
	public void setPatternsView(PatternsView patternsView) {
		this.patternsView = patternsView;
	}
	
	
	

}
