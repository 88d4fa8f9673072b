/*
 * Changes which option is selected in the simple search group when the view's group type changes.
 * "split" and "stack" select the Log option, and any other group type selects the total option.
 * Both cases build the key from the group type, the separator and the option id.
 */
package zalmerio.eye.search.ui.views.builders;

import zalmerio.eye.search.ui.views.SearchViewContext;
import zalmerio.eye.search.ui.views.SearchViewContextBuilder;
import zalmerio.eye.search.ui.views.SearchViewOption;
import zalmerio.eye.search.ui.views.SearchViewOptionsGroup;
import zalmerio.eye.search.ui.views.SearchViewsConfiguration;

public class SimpleSearchViewContextBuilder extends SearchViewContextBuilder
{
	@Override
	public void onSetViewGroupType(SearchViewContext context, String viewGroupType, String prevViewGroupType)
	{
		if(viewGroupType.equals("split") || viewGroupType.equals("stack"))
		{
			// The group-type constant is used here as the id to look up.
			SearchViewOptionsGroup optionsGroup = context.getOptionsGroupById(SearchViewsConfiguration.OPTIONS_GROUP_TYPE_SIMPLE_SEARCH_GROUP);
			String optionKey = null;
			if(optionsGroup != null)
			{
				SearchViewOption selectedOption = optionsGroup.getFirstSelectedOption();
				if(selectedOption != null && selectedOption.getId() != null
					&& selectedOption.getId().equals("total"))
				{
					// The key has the form group type, ";", option id, giving
					// "simpleSearchGroup;Log".
					optionKey = SearchViewsConfiguration.OPTIONS_GROUP_TYPE_SIMPLE_SEARCH_GROUP + SearchViewOptionsGroup.OPTION_KEY_SEPARATOR + "Log";
				}
			}
			
			if(optionKey == null)
			{
				optionKey = SearchViewsConfiguration.OPTIONS_GROUP_TYPE_SIMPLE_SEARCH_GROUP + SearchViewOptionsGroup.OPTION_KEY_SEPARATOR + "Log";
			}
			
			if(optionKey != null)
				context.setOptionSelection(optionKey, true, false);
		}
		else
		{
			// Every group type other than "split" or "stack" selects "simpleSearchGroup;total".
			String optionKey = SearchViewsConfiguration.OPTIONS_GROUP_TYPE_SIMPLE_SEARCH_GROUP + SearchViewOptionsGroup.OPTION_KEY_SEPARATOR + "total";
			context.setOptionSelection(optionKey, true, false);
		}
	}
}
