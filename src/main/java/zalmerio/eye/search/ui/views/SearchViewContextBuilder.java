/*
 * Reacts to changes in a search view context. When the view type changes, it sets which group-type
 * choices the context displays and refreshes option group visibility. Selecting an option runs
 * that option's triggers with an event carrying the context, the option and its group's options.
 * Configuration, context updates and group type changes are accepted but leave the context as it
 * is.
 */
package zalmerio.eye.search.ui.views;

import java.util.List;

import org.w3c.dom.Element;

import zalmerio.eye.search.ui.SearchContextConfigurationRequest;
import zalmerio.eye.search.ui.views.triggers.SearchViewOptionTrigger;
import zalmerio.eye.search.ui.views.triggers.SearchViewOptionTriggerEvent;

public class SearchViewContextBuilder {		

	public SearchViewContextBuilder() {
	}
	
	public void setConfiguration(Element elem) {

	}

	public SearchViewContext updateSearchViewContext(SearchContextConfigurationRequest request, 
			SearchViewContext context) {
		return context;
	}
	
	///PUBLIC SETS
	public void onSetViewType(SearchViewContext context, 
			String viewType, String prevViewType) {

		// A null view type throws here, and types other than line, bar, pie and geomap change
		// nothing. Pie and geomap pass false for all five display flags.
		if(viewType.equals("line")) {
			//Set group type=split 
			if(context.getViewGroupType().equals("stack")) {
				// A line view does not keep the stack grouping, so it is moved to split before the
				// display flags are set.
				context.setViewGroupType("split", false);
			}
			context.updateViewGroupTypeDisplay(
					true, false, 
					true, false, 
					false);
			context.updateOptionsGroupsVisible();

		} else if(viewType.equals("bar")) {
			context.updateViewGroupTypeDisplay(
					false, true, 
					false, true, 
					true);
			context.updateOptionsGroupsVisible();
		} else if(viewType.equals("pie")) {
			context.updateViewGroupTypeDisplay(
					false, false, 
					false, false, 
					false);
			context.updateOptionsGroupsVisible();
		} else if(viewType.equals("geomap")) {
			context.updateViewGroupTypeDisplay(
					false, false, 
					false, false, 
					false);
			context.updateOptionsGroupsVisible();
		}
	}

	public void onSetViewGroupType(SearchViewContext context, 
			String viewGroupType, String prevViewGroupType) {
	}
	
	public void onSetOptionSelection(SearchViewContext context,
			SearchViewOptionsGroup optionsGroup,
			SearchViewOption option, boolean isSelected, boolean previousSelected) {
		
		runSearchViewOptionTriggers(context, optionsGroup, option);
	}	
	
	private void runSearchViewOptionTriggers(SearchViewContext context, 
			SearchViewOptionsGroup optionsGgroup,SearchViewOption option) {
		List<SearchViewOptionTrigger> triggers = option.getTriggers();
		// Options without triggers are skipped; otherwise the triggers run in list order against
		// one shared event.
		if(triggers!=null) {						
			SearchViewOptionTriggerEvent event = new SearchViewOptionTriggerEvent();
			event.setContext(context);
			event.setOption(option);
			event.setOptions(optionsGgroup.getOptions());
			for (int i = 0; i < triggers.size(); i++) {
				SearchViewOptionTrigger trigger = triggers.get(i);
				trigger.run(event);
			}			
		}
	}
}
