/*
 * Rebuilds a search view context from the output columns of the last computation query in a
 * request. It makes one option per function column, and one per group column when there is a
 * group-by. It puts these into the context's function, group-by and over-time groups. Settings
 * from the named views SimpleFunction, GroupFunction, OverTimeFunction and GeoIpFunction are
 * merged in along the way. A new builder, whose flags record which kinds of grouping were found,
 * is then installed on the context, and onSetViewType later reads those flags when the chart type
 * changes.
 */
package zalmerio.eye.search.ui.views.builders;

import java.util.ArrayList;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.search.query.operation.predefined.geoip.GeoIPGroupBySearchComputationOperation;
import zalmerio.eye.search.ui.SearchContextConfigurationRequest;
import zalmerio.eye.search.ui.views.SearchViewContext;
import zalmerio.eye.search.ui.views.SearchViewContextBuilder;
import zalmerio.eye.search.ui.views.SearchViewOption;
import zalmerio.eye.search.ui.views.SearchViewOptionsGroup;
import zalmerio.eye.search.ui.views.SearchViewsConfiguration;
import zalmerio.eye.search.ui.views.triggers.SearchViewOptionGroupKeyTrigger;

public class ComplexSearchViewContextBuilder extends SearchViewContextBuilder
{
	protected boolean complexFunctions;
	protected boolean complexGroups;
	protected boolean complexOverTime;
	
	/**
	 * One trigger instance is shared by every function option that this class creates.
	 */
	private static SearchViewOptionGroupKeyTrigger groupKeyTrigger = new SearchViewOptionGroupKeyTrigger();
	
	@Override
	public SearchViewContext updateSearchViewContext(SearchContextConfigurationRequest request, SearchViewContext context)
	{
		List<ComputationComplexQuery> computationQueries = request.getComplexQuery().getComputationQueries();
		// Only the last computation query is used, and the request must contain at least one, or
		// get fails.
		ComputationComplexQuery comutationComplexQuery = computationQueries.get(computationQueries.size() - 1);
		SearchComputationOperation groupByOperation = comutationComplexQuery.getOperationByType("groupBy");
		SearchComputationOperation overTimeOperation = comutationComplexQuery.getOperationByType("overTime");
		comutationComplexQuery.getOperationByType("function");
		comutationComplexQuery.getOperationByType("list");
		SearchComputationOperation distByOperation = comutationComplexQuery.getOperationByType("distribution");
		
		// A worked case: with a groupBy and no distribution, isGroupBy is true unless the groupBy
		// is GeoIP and the view type is "map". With a distribution and a groupBy, isGroupBy is
		// false and isOverTime becomes true. A GeoIP groupBy on a "map" view gives isGroupBy false
		// and isGeoIp true.
		boolean isGroupBy = (groupByOperation != null && distByOperation == null
			&& !(groupByOperation instanceof GeoIPGroupBySearchComputationOperation && context.getViewType().equals("map")));
		boolean isGeoIp = groupByOperation != null && groupByOperation instanceof GeoIPGroupBySearchComputationOperation;
		boolean isOverTime = overTimeOperation != null || ( distByOperation != null && !isGroupBy);
		
		SearchDataMetaColumnInfo[] columns = comutationComplexQuery.getOutputColumnsInfo();
		
		SearchViewOptionsGroup functionGroup = null;
		
		if(columns != null && columns.length > 0)
		{
			// This defaults to true, in which case every function option gets the group key
			// "function". Otherwise each keeps its column's own group type key.
			boolean consolidateFunctionKeys = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.chart.consolidateFunctionKeys", true);
			List<SearchViewOption> options = new ArrayList<SearchViewOption>();
			SearchViewOption option = null;
			for (int i = 0; i < columns.length; i++)
			{
				SearchDataMetaColumnInfo searchDataMetaColumnInfo = columns[i];
				
				if(searchDataMetaColumnInfo.isFunctionColumn())
				{
					String key = searchDataMetaColumnInfo.getGroupTypeKey();
					// Function columns with no group type key get no option.
					if(key != null && key.length() > 0)
					{
						if(consolidateFunctionKeys)
						{
							key = "function";
						}
						
						option = new SearchViewOption("function", searchDataMetaColumnInfo.getColumnName(), searchDataMetaColumnInfo.getColumnName(), false);
						option.setGroupKey(key);
						option.addTrigger(groupKeyTrigger);
						options.add(option);
					}
				}
			}
			
			if(!options.isEmpty())
			{
				// select the last function option and every option sharing its group key
				if(option != null)
				{
					option.setSelected(true);
					String groupKey = option.getGroupKey();
					if(groupKey != null && groupKey.length() > 0)
					{
						for (int i = 0; i < options.size(); i++)
						{
							SearchViewOption tmp = options.get(i);
							if(groupKey.equals(tmp.getGroupKey()))
								tmp.setSelected(true);
							else
								tmp.setSelected(false);
						}
					}
				}
				
				SearchEngineConfiguration searchEngineConiguration = SearchEngineManager.getInstance().getConfiguration();
				SearchViewsConfiguration viewsConfiguration = searchEngineConiguration == null ? null : searchEngineConiguration.getViewsConfiguration();
				// The flags are set on this new builder, not on this one, and the new builder
				// replaces the context's builder at the end.
				ComplexSearchViewContextBuilder newBuilder = new ComplexSearchViewContextBuilder();
				List<SearchViewOptionsGroup> optionsGroups = new ArrayList<>();
				
				// If the context has no group with this id, the function options are built and
				// selected but not attached to any group.
				functionGroup = context.getOptionsGroupById("functionsGroup");
				if(functionGroup != null)
				{
					functionGroup.setOptions(options);
					optionsGroups.add(functionGroup);
				}
				newBuilder.complexFunctions = true;
				if(viewsConfiguration != null)
					updateContextWithConfig(context, viewsConfiguration.createSearchView(new SearchContextConfigurationRequest("SimpleFunction")));
				
				if(isGroupBy)
				{
					options = new ArrayList<SearchViewOption>();
					option = null;
					for (int i = 0; i < columns.length; i++)
					{
						SearchDataMetaColumnInfo searchDataMetaColumnInfo = columns[i];
						
						if(searchDataMetaColumnInfo.isGroupColumn())
						{
							option = new SearchViewOption("groupBy", searchDataMetaColumnInfo.getColumnName(), searchDataMetaColumnInfo.getColumnName(), false);
							// Every group column is selected, and the group-by group is hidden, so
							// the grouping comes from the query rather than from the user.
							option.setSelected(true);
							options.add(option);
						}
					}
					
					if(!options.isEmpty())
					{
						SearchViewOptionsGroup optionsGroup = context.getOptionsGroupById("groupByGroup");
						if(optionsGroup != null)
						{
							optionsGroup.setOptions(options);
							optionsGroup.setVisible(false);
							optionsGroups.add(optionsGroup);
						}
						SearchViewOptionsGroup firstLastGroup = context.getOptionsGroupById("firstLastGroup");
						if(firstLastGroup != null)
						{
							option.setSelected(true);
							optionsGroups.add(firstLastGroup);
						}
						
						newBuilder.complexGroups = true;
						if(viewsConfiguration != null)
							updateContextWithConfig(context, viewsConfiguration.createSearchView(new SearchContextConfigurationRequest("GroupFunction")));
					}
				}
				
				if(isOverTime)
				{
					// options here is the last list built: the group-column list when isGroupBy is
					// true, even if that list is empty, and otherwise the function options list.
					SearchViewOptionsGroup optionsGroup = context.getOptionsGroupById("overtimeGroup");
					if(optionsGroup != null)
					{
						optionsGroup.setOptions(options);
						optionsGroup.setVisible(false);
						optionsGroups.add(optionsGroup);
					}
					newBuilder.complexOverTime = true;
					if(viewsConfiguration != null)
						updateContextWithConfig(context, viewsConfiguration.createSearchView(new SearchContextConfigurationRequest("OverTimeFunction")));
					
					// Over-time views turn off the pie display.
					context.setDisplayPie(false);
				}
				
				if(isGeoIp)
				{
					// For a GeoIP group-by, every group collected so far is hidden.
					for (int i = 0; i < optionsGroups.size(); i++) 
					{
						optionsGroups.get(i).setVisible(false);
					}
					
					if(viewsConfiguration != null)
						updateContextWithConfig(context, viewsConfiguration.createSearchView(new SearchContextConfigurationRequest("GeoIpFunction")));
				}
				
				// Groups not added to optionsGroups above are dropped from the context.
				context.setOptionsGroups(optionsGroups);
				
				context.setViewContextBuilder(newBuilder);
			}
			else
			{
				// Function columns exist but none has a group key, so the context is left with no
				// options groups.
				context.setOptionsGroups(new ArrayList<SearchViewOptionsGroup>());
			}
			
		}
		
		// With neither group-by nor over-time, the context keeps only the function group, if one
		// was found; otherwise its groups are left unchanged.
		if(!isGroupBy && !isOverTime)
		{
			List<SearchViewOptionsGroup> optionsGroups = null;
			
			if(functionGroup != null)
			{
				if(optionsGroups == null)
					optionsGroups = new ArrayList<>();
				
				optionsGroups.add(functionGroup);
			}
			
			if(optionsGroups != null)
				context.setOptionsGroups(optionsGroups);
		}
		
		return context;
	}

	
	protected void updateContextWithConfig(SearchViewContext context, SearchViewContext configContext)
	{
		if(context != null && configContext != null)
		{
			context.updateFromConfiguration(configContext);
		}
	}
	
	
	@Override
	public void onSetViewType(SearchViewContext context, String viewType, String prevViewType)
	{
		if(viewType.equals("line"))
		{
			// The "line" view does not keep the "stack" group type; it is switched to "split".
			if(context.getViewGroupType().equals("stack"))
			{
				context.setViewGroupType("split", false);
			}
			
			context.updateViewGroupTypeDisplay(false, false, false, false, false);
			context.updateOptionsGroupsVisible();
		}
		else if(viewType.equals("bar"))
		{
			if(complexOverTime)
				context.updateViewGroupTypeDisplay(false, true, false, true, true);
			else
				context.updateViewGroupTypeDisplay(false, false, false, false, false);
			context.updateOptionsGroupsVisible();
		}
		else if(viewType.equals("pie"))
		{
			context.updateViewGroupTypeDisplay(false, false, false, false, false);
			context.updateOptionsGroupsVisible();
		}
		else if(viewType.equals("geomap"))
		{
			context.updateViewGroupTypeDisplay(false, false, false, false, false);
			context.updateOptionsGroupsVisible();
		}
	}


	public boolean isComplexFunctions()
	{
		return complexFunctions;
	}


	public void setComplexFunctions(boolean complexFunctions)
	{
		this.complexFunctions = complexFunctions;
	}


	public boolean isComplexGroups()
	{
		return complexGroups;
	}


	public void setComplexGroups(boolean complexGroups)
	{
		this.complexGroups = complexGroups;
	}


	public boolean isComplexOverTime()
	{
		return complexOverTime;
	}


	public void setComplexOverTime(boolean complexOverTime)
	{
		this.complexOverTime = complexOverTime;
	}
}
