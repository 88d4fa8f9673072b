/*
 * Holds the display state of one search results view: the search type, the chart kind (line, bar,
 * pie, map), the grouping (summary, split, stack), which of these the view permits, its option
 * groups and two dashboard flags. setConfiguration fills this state from an XML element and
 * reflectively creates an optional chart model builder and view context builder. update then
 * merges another context into this one, but only within what this context's display flags permit,
 * so those flags must be set first. When isUser is true, view type, group type and option
 * selection changes notify the view context builder with this context. clone copies the context
 * and gives the copy its own cloned option groups.
 */
package zalmerio.eye.search.ui.views;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.search.SearchColorMarking;
import zalmerio.eye.search.ui.model.chartbuilders.SearchChartModelBuilder;
import zalmerio.eye.search.ui.views.builders.ComplexSearchViewContextBuilder;
import zalmerio.eye.search.ui.views.builders.SimpleSearchViewContextBuilder;
import zalmerio.eye.util.XMLUtil;

/**
 * Implements Cloneable so that super.clone() in clone() copies the fields instead of throwing.
 */
public class SearchViewContext implements Cloneable{
	
	/**
	 * Shared by all instances; errors from builder creation, option selection and cloning are
	 * logged here.
	 */
	protected static Logger log = Logger.getLogger(SearchViewContext.class);
	
	/**
	 * searchType values; updateOptionsGroupsVisible compares against them and reset falls back to
	 * the simple type.
	 */
	public static final String SEARCH_TYPE_SIMPLE = "SimpleSearch";
	public static final String SEARCH_TYPE_COMPLEX = "ComplexFunction";

	/**
	 * viewType values; update accepts another context's view type only when it equals one of these
	 * and the matching display flag is set.
	 */
	public static final String VIEW_TYPE_LINE = "line";
	public static final String VIEW_TYPE_BAR = "bar";
	public static final String VIEW_TYPE_PIE = "pie";
	public static final String VIEW_TYPE_MAP = "geomap";
	
	/**
	 * viewGroupType values; update accepts summary only under displaySummary, and both split and
	 * stack under displaySplit.
	 */
	public static final String VIEW_GROUP_TYPE_SUMMARY = "summary";
	public static final String VIEW_GROUP_TYPE_SPLIT = "split";
	public static final String VIEW_GROUP_TYPE_STACK = "stack"; //split and stack are the same but stack don't display split box and put results one on the other
	
	/**
	 * Attribute names read from the configuration element by setConfiguration.
	 */
	public static final String VIEW_TYPE_ATT = "viewType";
	public static final String VIEW_GROUP_TYPE_ATT = "viewGroupType";
	public static final String SEARCH_TYPE_ATT = "searchType";
	
	public static final String DISPLAY_LINE_ATT = "displayLine";
	public static final String DISPLAY_BAR_ATT = "displayBar";
	public static final String DISPLAY_PIE_ATT = "displayPie";
	public static final String DISPLAY_MAP_ATT = "displayMap";
	
	/**
	 * setConfiguration reads these four sub-flags directly and derives displaySummary,
	 * displaySplit and displayStack from them.
	 */
	public static final String DISPLAY_SUMMARY_LINE_ATT = "displaySummaryLine";
	public static final String DISPLAY_SUMMARY_BAR_ATT = "displaySummaryBar";
	public static final String DISPLAY_SPLIT_LINE_ATT = "displaySplitLine";
	public static final String DISPLAY_SPLIT_BAR_ATT = "displaySplitBar";
	
	/**
	 * Child elements whose "class" attribute names the builder class to instantiate.
	 */
	public static final String CHART_MODEL_BUILDER_ELE = "ChartModelBuilder";
	public static final String SEARCH_VIEW_BUILDER_ELE = "SearchViewBuilder";
	public static final String SEARCH_VIEW_ELE = "SearchView";
	
	/**
	 * Option group ids used by updateOptionsGroupsVisible for complex searches; only the functions
	 * and first/last groups get a visibility there, so the group-by and over-time groups keep
	 * whatever visibility they have.
	 */
	public static final String FUNCTION_OPTIONS_GROUP = "functionsGroup";
	public static final String GROUP_BY_OPTIONS_GROUP = "groupByGroup";
	public static final String FIRST_LAST_OPTIONS_GROUP = "firstLastGroup";
	public static final String OVER_TIME_OPTIONS_GROUP = "overtimeGroup";
		
	/**
	 * Null until setConfiguration or reset runs; updateOptionsGroupsVisible calls equals on it and
	 * on viewType, so both must be set first.
	 */
	protected String searchType;
	/**
	 * Empty string when the attribute is missing; getViewType replaces only null with line, so an
	 * empty value is returned unchanged.
	 */
	protected String viewType;
	/**
	 * These four flags say which chart kinds the view permits; update never switches to a kind
	 * whose flag is false.
	 */
	protected boolean displayLine;
	protected boolean displayBar;
	protected boolean displayPie;
	protected boolean displayMap;
	
	protected String viewGroupType;	
	/**
	 * Derived as displaySummaryLine OR displaySummaryBar in setConfiguration; the setters do not
	 * recompute it.
	 */
	protected boolean displaySummary;
	protected boolean displaySummaryLine;
	protected boolean displaySummaryBar;
	protected boolean displaySplit;
	protected boolean displaySplitLine;
	protected boolean displaySplitBar;
	/**
	 * Set equal to displaySplitBar on configuration, so a split bar view is shown stacked.
	 */
	protected boolean displayStack;
	
	/**
	 * True when the XML had at least one group element, even if every group was then filtered out.
	 */
	protected boolean displayOptionsGroups;
	/**
	 * Null before configuration and after reset, a new list after each setConfiguration call;
	 * every reader checks for null.
	 */
	protected List<SearchViewOptionsGroup> optionsGroups = null;

	/**
	 * Both start true, reset restores true and update copies them from the other context.
	 */
	protected boolean dashboardAnalysisActive = true;
	protected boolean eventsCollapsed = true;
	
	/**
	 * Created reflectively from configuration; stays null if the element is missing or creation
	 * fails.
	 */
	protected SearchChartModelBuilder chartModelBuilder;
	/**
	 * Called back by setViewType, setViewGroupType and setOptionSelection when they are passed
	 * isUser true.
	 */
	protected SearchViewContextBuilder viewContextBuilder = null;
	
	/**
	 * Created on first use by the color marking mutators; the getters return null until then.
	 */
	protected SearchColorMarking colorMarking;
	
	
	public void setConfiguration(Element elem)
	{
		// String attributes default to an empty string and boolean attributes to false, so a
		// missing attribute never leaves a field null.
		searchType = XMLUtil.getAttribute(elem,SEARCH_TYPE_ATT,"");
		viewType = XMLUtil.getAttribute(elem,VIEW_TYPE_ATT,"");
		viewGroupType = XMLUtil.getAttribute(elem,VIEW_GROUP_TYPE_ATT,"");		
		displayLine = XMLUtil.getAttribute(elem,DISPLAY_LINE_ATT,false);
		displayBar = XMLUtil.getAttribute(elem,DISPLAY_BAR_ATT,false);
		displayPie = XMLUtil.getAttribute(elem,DISPLAY_PIE_ATT,false);
		displayMap = XMLUtil.getAttribute(elem,DISPLAY_MAP_ATT,false);		
		
		displaySummaryLine = XMLUtil.getAttribute(elem,DISPLAY_SUMMARY_LINE_ATT,false);
		displaySummaryBar = XMLUtil.getAttribute(elem,DISPLAY_SUMMARY_BAR_ATT,false);
		displaySplitLine = XMLUtil.getAttribute(elem,DISPLAY_SPLIT_LINE_ATT,false);
		displaySplitBar = XMLUtil.getAttribute(elem,DISPLAY_SPLIT_BAR_ATT,false);
		
		// Example: summaryLine false and summaryBar true give displaySummary true; splitBar true
		// alone gives both displaySplit and displayStack true.
		displaySummary = displaySummaryLine || displaySummaryBar;
		displaySplit = displaySplitLine || displaySplitBar;
		displayStack = displaySplitBar;
		
		// The list is replaced on every call, so groups from a previous configuration are dropped.
		optionsGroups = new ArrayList<SearchViewOptionsGroup>();
		
		List<Element> list = XMLUtil.getChildsElementsByTagName(elem,"SearchViewOptionsGroup");
		// A null or empty child list makes this false and the list stays empty.
		displayOptionsGroups = list != null && list.size() > 0;
		if(displayOptionsGroups)
		{
			// Looked up once before the loop, since the answer is the same for every group.
			boolean isDashboardValid = SiteManagment.getInstance().getZalmerioManagment().isDashboardValidAndComponentExists();
			for(int i=0;list != null && i<list.size();i++)
			{
				Element ele = list.get(i);
				// Each group reads its own element before its id is compared with equals, so every
				// configured group needs a non-null id.
				SearchViewOptionsGroup optionsGroup = new SearchViewOptionsGroup();				
				optionsGroup.setConfiguration(ele);
				//in case of it's search layer, and dashboard is not valid, we don't add it (it's relevant for dashboard only)
				if(isDashboardValid || !optionsGroup.getId().equals("simpleSearchLayer"))
				{
					optionsGroups.add(optionsGroup);
				}
			}
		}
		
		// Only the first matching child element is used; without it the current chart model
		// builder is kept as it was.
		Element chartBuilderElem = XMLUtil.getFirstElementByTagName(elem, CHART_MODEL_BUILDER_ELE);
		if(chartBuilderElem != null)
		{
			String chartBuilderClass = XMLUtil.getAttribute(chartBuilderElem, "class", null);
			if(chartBuilderClass != null && chartBuilderClass.length() > 0)
			{
				if(chartBuilderClass != null && chartBuilderClass.length() > 0)
				{ 
					// The created object is cast, so a class that is not a SearchChartModelBuilder
					// fails here with a ClassCastException.
					chartModelBuilder = (SearchChartModelBuilder)ClassResourceManager.createObject(chartBuilderClass);
					if(chartModelBuilder != null) chartModelBuilder.setConfiguration(chartBuilderElem);
					else 
					{
						log.error("Unable to create chart builder for class name " + chartBuilderClass);
					}
				}
				else
				{
					log.error("No class name for chart builder in view " + getSearchType());
				}
			}
		}
		
		// Same steps as the chart builder: the first element, its class attribute, reflective
		// creation, then the builder configures itself from that element.
		Element searchViewBuilderElem = XMLUtil.getFirstElementByTagName(elem, SEARCH_VIEW_BUILDER_ELE);
		if(searchViewBuilderElem != null)
		{
			String searchBuilderClass = XMLUtil.getAttribute(searchViewBuilderElem, "class", null);
			if(searchBuilderClass != null && searchBuilderClass.length() > 0)
			{
				if(searchBuilderClass != null && searchBuilderClass.length() > 0)
				{ 
					viewContextBuilder = (SearchViewContextBuilder)ClassResourceManager.createObject(searchBuilderClass);
					if(viewContextBuilder != null) viewContextBuilder.setConfiguration(searchViewBuilderElem);
					else 
					{
						log.error("Unable to create search view context builder for class name " + searchBuilderClass);
					}
				}
				else
				{
					log.error("No class name for search view context builder in view " + getSearchType());
				}
			}
		}
		
	}
	
	// sets everything to false ... because configuration xml can be different
	public void reset()
	{
		// Strings get their default values rather than false; the builders and the color marking
		// are not touched.
		searchType = SEARCH_TYPE_SIMPLE;
		viewType = VIEW_TYPE_LINE;
		displayLine = false;
		displayBar = false;
		displayPie = false;
		displayMap = false;

		viewGroupType = VIEW_GROUP_TYPE_SUMMARY;		
		displaySummary = false;
		displaySummaryLine = false;
		displaySummaryBar = false;
		displaySplit = false;
		displaySplitLine = false;
		displaySplitBar = false;
		displayStack = false;

		displayOptionsGroups = false;
		// With the list null, update skips all option reconciliation and getOptionsGroupById
		// returns null.
		optionsGroups = null;

		dashboardAnalysisActive = true;
		eventsCollapsed = true;
	}
	
	public void updateFromConfiguration(SearchViewContext other)
	{
		// Strings take the other value only when it is non-empty; the flags below are ORed, so
		// they can be switched on here but never off. Example: displayBar false and
		// other.displayBar true give true, while true and false stay true.
		viewType = other.viewType != null && other.viewType.length() != 0?other.viewType:viewType;
		viewGroupType = other.viewGroupType != null &&  other.viewGroupType.length() != 0? other.viewGroupType: viewGroupType;
		displayLine = displayLine || other.displayLine;
		displayBar = displayBar || other.displayBar;
		displayPie = displayPie || other.displayPie;
		displayMap = displayMap || other.displayMap;
		displaySummary = displaySummary || other.displaySummary;
		displaySummaryLine = displaySummaryLine || other.displaySummaryLine;
		displaySummaryBar = displaySummaryBar || other.displaySummaryBar;
		displaySplit = displaySplit || other.displaySplit;
		displaySplitLine = displaySplitLine || other.displaySplitLine;
		displaySplitBar = displaySplitBar || other.displaySplitBar;
		displayStack = displayStack || other.displayStack;
	}
	
	public void update(SearchViewContext other)
	{
		// getViewType never returns null, so equals is safe; example: other view is pie but
		// displayPie is false, so newViewType stays null and the view type is unchanged.
		String otherViewType = other.getViewType();
		String newViewType = null;
		if(otherViewType.equals(VIEW_TYPE_LINE) && displayLine) newViewType = VIEW_TYPE_LINE;
		else if(otherViewType.equals(VIEW_TYPE_BAR) && displayBar) newViewType = VIEW_TYPE_BAR;
		else if(otherViewType.equals(VIEW_TYPE_PIE) && displayPie) newViewType = VIEW_TYPE_PIE;
		else if(otherViewType.equals(VIEW_TYPE_MAP) && displayMap) newViewType = VIEW_TYPE_MAP;
		
		// isUser true, so the builder is notified of the change.
		if(newViewType != null) setViewType(newViewType,true);

		// Stack is accepted under displaySplit, not displayStack, because the group type only
		// decides between summary and split forms.
		String otherViewGroupType = other.getViewGroupType();
		String newViewGroupType = null;
		// when building via builder we have to call both set 
		if(otherViewGroupType.equals(VIEW_GROUP_TYPE_SUMMARY) && displaySummary) newViewGroupType = VIEW_GROUP_TYPE_SUMMARY;
		else if(otherViewGroupType.equals(VIEW_GROUP_TYPE_SPLIT) && displaySplit) newViewGroupType = VIEW_GROUP_TYPE_SPLIT;
		else if(otherViewGroupType.equals(VIEW_GROUP_TYPE_STACK) && displaySplit) newViewGroupType = VIEW_GROUP_TYPE_STACK;

		// if view group type isn't set yet and other (server state) view doesn't have view builder or it's simple not complex builder... 
		// and this (client ui state) view has complex builder then we set view group type to split
		if(newViewGroupType == null && (other.viewContextBuilder == null || other.viewContextBuilder instanceof SimpleSearchViewContextBuilder ) && viewContextBuilder instanceof ComplexSearchViewContextBuilder)
		{
			// Forced to split only when no match was found above, the other side has no builder or
			// a simple one, and this side's builder is a complex one.
			newViewGroupType = VIEW_GROUP_TYPE_SPLIT;
		}
		
		// Runs after setViewType, so the builder's group type callback already sees the new view
		// type on this context.
		if(newViewGroupType != null) setViewGroupType(newViewGroupType,true);
		
		if(optionsGroups != null)
		{
			// The property defaults to true; when false, any group with id simpleSearchLayer is
			// removed from this context.
			boolean includeAnalyticsLayer = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.includeAnalyticsLayer",true);
			// Walks backwards so that remove(i) does not shift entries that are still to be
			// visited.
			for(int i=optionsGroups.size()-1;i>=0;i--)
			{
				SearchViewOptionsGroup optionsGroup = optionsGroups.get(i);
				if(!includeAnalyticsLayer && optionsGroup.getId().equals("simpleSearchLayer")) optionsGroups.remove(i);
				else
				{
					// if group has only one option we force single selection
					if(optionsGroup.getNumberOfOptions() == 1 && optionsGroup.isAllowMultipleSelection()) optionsGroup.setAllowMultipleSelection(false);
					
					// Ends up as the group key of the last selected option in the other group that
					// has a non-empty key; later matches overwrite earlier ones.
					String selectedGroupKey = null;
					// Groups are matched by id; a group with no counterpart, or whose counterpart
					// has no options, keeps its state and gets no default selection below.
					SearchViewOptionsGroup otherOptionsGroup = other.getOptionsGroupById(optionsGroup.getId());
					if(otherOptionsGroup != null)
					{
						List<SearchViewOption> otherOptions = otherOptionsGroup.getOptions();
						if(otherOptions != null) //in case options uninitialized (other dashboard view) we don't anything
						{
							for(int j=0;j<otherOptions.size();j++)
							{
								SearchViewOption otherOption = otherOptions.get(j);
								// Options present only in the other group are ignored.
								SearchViewOption option = optionsGroup.getOptionById(otherOption.getId());
								if(option != null)
								{
									option.update(otherOption);
									if(otherOption.isSelected())
									{
										String groupKey = option.getGroupKey();
										if(groupKey != null && groupKey.length() > 0) selectedGroupKey = groupKey;										
									}
								}
							}
						
							// remove selection if the selected option is part of different group key
							if(selectedGroupKey != null)
							{
								List<SearchViewOption> options = optionsGroup.getOptions();
								if(options != null)
								{
									for(int j=0;j<options.size();j++)
									{
										SearchViewOption option = options.get(j);
										String groupKey = option.getGroupKey();
										// Example: with selectedGroupKey "A", a selected option
										// keyed "B" is cleared, while selected options keyed "A"
										// or with no key stay selected.
										if(option.isSelected() && 
												groupKey != null && groupKey.length() > 0 && !groupKey.equals(selectedGroupKey)
										) option.setSelected(false);
									}
								}
							}
							
							// Fallback when nothing is selected: the loop leaves option on the
							// last entry, which is selected unless its type is analytics, along
							// with every option sharing its group key. Example: options x, y, z
							// with none selected and y, z keyed "K" end with y and z selected. An
							// empty list leaves option null, so nothing changes.
							List<SearchViewOption> options = optionsGroup.getOptions();
							if(options != null)
							{
								boolean foundSelected = false;
								SearchViewOption option= null;
								for(int j=0;j<options.size();j++)
								{
									option = options.get(j);
									if(option.isSelected()) foundSelected = true;
								}
								if(!foundSelected && option != null && !option.getType().equals("analytics"))
								{
									option.setSelected(true);
									String groupKey = option.getGroupKey();
									if(groupKey != null && groupKey.length() > 0)
									{
										for(int j=0;j<options.size();j++)
										{
											SearchViewOption tmp = options.get(j);
											if(groupKey.equals(tmp.getGroupKey())) tmp.setSelected(true);
										}
									}
								}
							}
						}						
					}
				}
			}
		}
		
		// Copied unconditionally, whether or not any option groups were reconciled.
		setDashboardAnalysisActive(other.dashboardAnalysisActive);
		setEventsCollapsed(other.eventsCollapsed);
	}
	
	public String getSearchType() {
		return searchType;
	}

	public void setSearchType(String searchType) {
		this.searchType = searchType;
	}

	public String getViewType() {
		// A null type reads as line; an empty string is returned as it is.
		return viewType == null?VIEW_TYPE_LINE:viewType;
	}

	public void setViewType(String viewType,boolean isUser) {
		// The previous value is kept so the builder receives both the old and the new type.
		String prevType = this.viewType;
		this.viewType = viewType;
		
		if(isUser && viewContextBuilder != null) viewContextBuilder.onSetViewType(this, viewType, prevType);
	}

	/**
	 * Sub-flags change only in the section whose aggregate flag is already true, and the
	 * aggregates are not recomputed. Example: with displaySummary false, the summary line and bar
	 * arguments are ignored.
	 */
	public void updateViewGroupTypeDisplay(boolean isDisplaySummaryLine,boolean isDisplaySummaryBar,boolean isDisplaySplitLine,boolean isDisplaySplitBar,boolean isDisplayStack)
	{
		if(isDisplaySummary())
		{
			setDisplaySummaryLine(isDisplaySummaryLine);
			setDisplaySummaryBar(isDisplaySummaryBar);
		}
		
		if(isDisplaySplit())
		{
			setDisplaySplitLine(isDisplaySplitLine);
			setDisplaySplitBar(isDisplaySplitBar);
			setDisplayStack(isDisplayStack);
		}
	}
	
	
	public boolean isDisplayLine() {
		return displayLine;
	}

	public void setDisplayLine(boolean displayLine) {
		this.displayLine = displayLine;
	}

	public boolean isDisplayBar() {
		return displayBar;
	}

	public void setDisplayBar(boolean displayBar) {
		this.displayBar = displayBar;
	}

	public boolean isDisplayPie() {
		return displayPie;
	}

	public void setDisplayPie(boolean displayPie) {
		this.displayPie = displayPie;
	}
	
	public boolean isDisplayMap() { return displayMap; }
	
	public void setDisplayMap(boolean displayMap) { this.displayMap = displayMap; }

	public String getViewGroupType() {
		// A null group type reads as summary; an empty string is returned as it is.
		return viewGroupType == null?VIEW_GROUP_TYPE_SUMMARY:viewGroupType;
	}

	public void setViewGroupType(String viewGroupType,boolean isUser) {
		// The previous value is kept so the builder receives both the old and the new group type.
		String prevViewGroupType = this.viewGroupType;
		this.viewGroupType = viewGroupType;
		
		if(isUser && viewContextBuilder != null) viewContextBuilder.onSetViewGroupType(this, viewGroupType, prevViewGroupType);
	}

	//set option selection from view option key e.g. '{optionGroupId};{optionId}'
	public void setOptionSelection(String optionKey, boolean isSelected,boolean isUser)
	{
		// option key should be in format '{optionsGroupId};{optionId}'
		String[] optionKeys = optionKey.split(";");
		// Any other part count only logs, with a Throwable for the stack trace. Example: "g;o;x"
		// gives three parts, and "g;" gives one because split drops trailing empty strings.
		if(optionKeys.length == 2)
		{
			String optionGroupId = optionKeys[0];
			String optionId = optionKeys[1];
			
			SearchViewOptionsGroup optionsGroup = getOptionsGroupById(optionGroupId);
			if(optionsGroup == null)
			{
				log.error("Failed to set option selection for key "+optionKey+", options group "+optionGroupId+" doesn't exist",new Throwable());
			}
			else
			{
				SearchViewOption option = optionsGroup.getOptionById(optionId);
				if(option == null)
				{
					log.error("Failed to set option selection for key "+optionKey+", options "+optionId+" doesn't exist",new Throwable());
				}
				else
				{ 
					boolean previousSelected = option.isSelected();
					
					// In single selection groups, selecting first clears the others so at most one
					// stays selected; deselecting never clears anything else.
					if(isSelected && !optionsGroup.isAllowMultipleSelection())
					{
						optionsGroup.clearAllSelectedOptions(); //work only for one selection
					}
					option.setSelected(isSelected);
														
					// The menu flag is raised even when the selection did not change; the label
					// flag only for single selection groups.
					optionsGroup.setUpdateMenu(true);
					if(!optionsGroup.isAllowMultipleSelection()) optionsGroup.setUpdateLabel(true);
					
					// the builder is notified on selection only, not on unselection
					if(isSelected && isUser && viewContextBuilder != null)
					{
						// calls onSetOptionSelection for complex views
						viewContextBuilder.onSetOptionSelection(this, optionsGroup, option, isSelected, previousSelected);
					}
				}
			}
		}
		else log.error("Failed to set option selection for key "+optionKey,new Throwable());
	}

	
	public boolean isDisplaySummary() {
		return displaySummary;
	}

	public void setDisplaySummary(boolean displaySummary) {
		this.displaySummary = displaySummary;
	}

	public boolean isDisplaySummaryLine() {
		return displaySummaryLine;
	}

	public void setDisplaySummaryLine(boolean displaySummaryLine) {
		this.displaySummaryLine = displaySummaryLine;
	}

	public boolean isDisplaySummaryBar() {
		return displaySummaryBar;
	}

	public void setDisplaySummaryBar(boolean displaySummaryBar) {
		this.displaySummaryBar = displaySummaryBar;
	}

	public boolean isDisplaySplit() {
		return displaySplit;
	}

	public void setDisplaySplit(boolean displaySplit) {
		this.displaySplit = displaySplit;
	}

	public boolean isDisplaySplitLine() {
		return displaySplitLine;
	}

	public void setDisplaySplitLine(boolean displaySplitLine) {
		this.displaySplitLine = displaySplitLine;
	}

	public boolean isDisplaySplitBar() {
		return displaySplitBar;
	}

	public void setDisplaySplitBar(boolean displaySplitBar) {
		this.displaySplitBar = displaySplitBar;
	}

	public boolean isDisplayStack() {
		return displayStack;
	}
	
	
	public void setDisplayStack(boolean displayStack) {
		this.displayStack = displayStack;
	}

	public boolean isDisplayOptionsGroups() {
		return displayOptionsGroups;
	}

	public void setDisplayOptionsGroups(boolean displayOptionsGroups) {
		this.displayOptionsGroups = displayOptionsGroups;
	}

	public List<SearchViewOptionsGroup> getOptionsGroups() {
		return optionsGroups;
	}

	public SearchViewOptionsGroup getOptionsGroup(String id) {
		return getOptionsGroupById(id);
	}

	/**
	 * Joins the ids of the selected options with commas, e.g. "a,b". Returns null when the group
	 * is missing or has no selected option list, and an empty string for an empty list.
	 */
	public String getOptionsGroupSelectedOptions(String id)
	{
		StringBuffer selectedOptionsStr = null;
		SearchViewOptionsGroup optionsGroup = getOptionsGroup(id);
		if(optionsGroup != null)
		{
			List<SearchViewOption> selectedOptions = optionsGroup.getSelectedOptions();
			if(selectedOptions != null)
			{
				selectedOptionsStr = new StringBuffer();
				for(int i=0;i<selectedOptions.size();i++)
				{
					if(i>0) selectedOptionsStr.append(",");
					selectedOptionsStr.append(selectedOptions.get(i).getId());
				}
			}			
		}
		
		return selectedOptionsStr == null? null: selectedOptionsStr.toString();
	}
	
	public void setOptionsGroups(List<SearchViewOptionsGroup> optionsGroups) {
		this.optionsGroups = optionsGroups;
	}

	/**
	 * Null groups are ignored, and the list is created on first use, which clone relies on after
	 * clearing the copy's list.
	 */
	public void addOptionsGroup(SearchViewOptionsGroup optionsGroup)
	{
		if(optionsGroup != null)
		{
			if(optionsGroups == null) optionsGroups = new ArrayList<SearchViewOptionsGroup>();
			optionsGroups.add(optionsGroup);
		}
	}
	
	/**
	 * Counts groups whose isVisible is true; 0 when there is no list.
	 */
	public int getNumberOfVisibleOptionsGroups()
	{
		int numberOfVisibleOptionsGroups = 0;
		if(optionsGroups != null)
		{
			for(int i=0;i<optionsGroups.size();i++)
			{
				if(optionsGroups.get(i).isVisible()) ++numberOfVisibleOptionsGroups;
			}
		}
		return numberOfVisibleOptionsGroups;
	}
	
	public void updateOptionsGroupsVisible()
	{
		if(optionsGroups != null)
		{
			// Simple search: line and bar show both simple groups, pie hides the layer and map
			// hides both; any other view type leaves the map empty, so nothing changes.
			if(searchType.equals(SEARCH_TYPE_SIMPLE))
			{
				HashMap<String,Boolean> optionsGroupsVisible = new HashMap<String,Boolean>();
				if(viewType.equals(VIEW_TYPE_LINE))
				{
					optionsGroupsVisible.put("simpleSearchGroup", new Boolean(true));
					optionsGroupsVisible.put("simpleSearchLayer", new Boolean(true));
				}
				else if(viewType.equals(VIEW_TYPE_BAR))
				{
					optionsGroupsVisible.put("simpleSearchGroup", new Boolean(true));
					optionsGroupsVisible.put("simpleSearchLayer", new Boolean(true));
				}
				else if(viewType.equals(VIEW_TYPE_PIE))
				{
					optionsGroupsVisible.put("simpleSearchGroup", new Boolean(true));
					optionsGroupsVisible.put("simpleSearchLayer", new Boolean(false));
				}
				else if(viewType.equals(VIEW_TYPE_MAP))
				{
					optionsGroupsVisible.put("simpleSearchGroup", new Boolean(false));
					optionsGroupsVisible.put("simpleSearchLayer", new Boolean(false));
				}
					
				updateOptionsGroupsVisible(optionsGroupsVisible);
			}
			else if(searchType.equals(SEARCH_TYPE_COMPLEX))
			{
				HashMap<String,Boolean> optionsGroupsVisible = new HashMap<String,Boolean>();
				// Complex search: map hides the functions and first/last groups, and every other
				// view type shows them.
				if(viewType.equals(VIEW_TYPE_MAP))
				{
					optionsGroupsVisible.put(FUNCTION_OPTIONS_GROUP, new Boolean(false));
					optionsGroupsVisible.put(FIRST_LAST_OPTIONS_GROUP, new Boolean(false));
				}
				else
				{
					optionsGroupsVisible.put(FUNCTION_OPTIONS_GROUP, new Boolean(true));
					optionsGroupsVisible.put(FIRST_LAST_OPTIONS_GROUP, new Boolean(true));
				}
					
				updateOptionsGroupsVisible(optionsGroupsVisible);
			}
		}
		
	}
	
	/**
	 * Only groups whose id is a key in the map are changed, and each of them is flagged so the
	 * visibility change is picked up.
	 */
	private void updateOptionsGroupsVisible(HashMap<String,Boolean> optionsGroupsVisible)
	{
		if(optionsGroups != null)
		{
			for(int i=0;i<optionsGroups.size();i++)
			{
				SearchViewOptionsGroup optionsGroup = optionsGroups.get(i);
				if(optionsGroupsVisible.containsKey(optionsGroup.getId()))
				{
					optionsGroup.setVisible(optionsGroupsVisible.get(optionsGroup.getId()).booleanValue());
					optionsGroup.setUpdateVisible(true);
				}
			}
		}
	}
	
	/**
	 * Resets the pending update flags on every group.
	 */
	public void clearOptionsGroupsUpdates()
	{
		if(optionsGroups != null)
		{
			for(int i=0;i<optionsGroups.size();i++)
			{
				optionsGroups.get(i).clearUpdates();
			}
		}
	}
	
	/**
	 * Linear search returning the first group with that id, so with duplicate ids the later ones
	 * are never found; null list or null id gives null.
	 */
	public SearchViewOptionsGroup getOptionsGroupById(String id)
	{
		if(optionsGroups != null && id != null)
		{
			for(int i=0;i<optionsGroups.size();i++)
			{
				SearchViewOptionsGroup optionsGroup = optionsGroups.get(i); 
				if(optionsGroup.getId().equals(id)) return optionsGroup;
			}	
		}
		
		return null;
	}

	public boolean isDashboardAnalysisActive() {
		return dashboardAnalysisActive;
	}

	public void setDashboardAnalysisActive(boolean dashboardAnalysisActive) {
		this.dashboardAnalysisActive = dashboardAnalysisActive;
	}

	public boolean isEventsCollapsed() {
		return eventsCollapsed;
	}

	public void setEventsCollapsed(boolean eventsCollapsed) {
		this.eventsCollapsed = eventsCollapsed;
	}

	public SearchChartModelBuilder getChartModelBuilder() {
		return chartModelBuilder;
	}

	public void setChartModelBuilder(SearchChartModelBuilder chartModelBuilder) {
		this.chartModelBuilder = chartModelBuilder;
	}

	public SearchViewContextBuilder getViewContextBuilder() {
		return viewContextBuilder;
	}

	public void setViewContextBuilder(SearchViewContextBuilder viewContextBuilder) {
		this.viewContextBuilder = viewContextBuilder;
	}
	
	/**
	 * Null until one of the color marking mutators below has created the marking.
	 */
	public HashMap<String, FilterCollection> getColorMarkingFilters() {
		if (colorMarking != null) return colorMarking.getColorMarkingFilters();
			else 
		return null;
	}

	public void setColorMarkingFilters(HashMap<String, FilterCollection> colorMarkingFilters) {
		if (colorMarking == null) colorMarking = new SearchColorMarking();
		colorMarking.setColorMarkingFilters(colorMarkingFilters);
	}
	
	public void addColorMarkingFilter(String color, String textToMark) {
		if (colorMarking == null) colorMarking = new SearchColorMarking();
		colorMarking.addColorMarkingFilter(color, textToMark);
	}
	
	public void addColorMarkingFilter(String color, String textToMark, int colInd) {
		if (colorMarking == null) colorMarking = new SearchColorMarking();
		colorMarking.addColorMarkingFilter(color, textToMark, colInd);
	}
	
	public void removeColorMarkingFilter(String color) {
		// Creates the marking even for a removal, so color marking is never null after this call.
		if (colorMarking == null) colorMarking = new SearchColorMarking();
		colorMarking.removeColorMarkingFilter(color);
	}
	
	public SearchColorMarking getColorMarking() {
		return colorMarking;
	}

	public void setColorMarking(SearchColorMarking colorMarking) {
		this.colorMarking = colorMarking;
	}
	
	@Override
	public SearchViewContext clone()
	{
		SearchViewContext result = null;
		try
		{
			// super.clone copies the fields as they are, so the builders and the color marking are
			// shared with the copy; only the option groups are copied one by one below.
			result = (SearchViewContext)super.clone();
			if(optionsGroups != null)
			{
				// The copied list reference is cleared and refilled with each group's own clone; a
				// list that started empty therefore ends up null in the copy.
				result.optionsGroups = null;
				for(int i=0;i<optionsGroups.size();i++)
				{
					SearchViewOptionsGroup group = optionsGroups.get(i);
					result.addOptionsGroup((SearchViewOptionsGroup)group.clone());
				}
			}
		}
		catch(CloneNotSupportedException e)
		{
			log.error("Failed to clone Search view context",e);
		}
		
		// Null only if the clone call threw and the error was logged.
		return result;
	}

	
}
