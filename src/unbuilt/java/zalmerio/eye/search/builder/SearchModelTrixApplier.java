/*
 * Prepares a search model for Trix complex-event searches. Layout copies a registered default
 * layout and fills in the search id, and the updater step installs three Trix updaters. Execution
 * splices a row limit into the runner query's search term and builds a result filter from the
 * context's count, duration, group and type selections, joined with AND in that order. It also
 * makes the model's records per page match the Trix events table configuration. runnerQuery must
 * be set before applyExecutionContext is called.
 */
package zalmerio.eye.search.builder;

import org.apache.commons.lang3.StringUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchContext;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.context.SearchComponentContext;
import zalmerio.eye.search.context.SearchUIInputLazyLoadingValueQueryReplaceContext;
import zalmerio.eye.search.context.SearchUIInputQueryReplaceContext;
import zalmerio.eye.search.context.SearchUIInputSelectedRangeContext;
import zalmerio.eye.search.context.SelectedRange;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.ui.layout.SearchLayoutContext;
import zalmerio.eye.search.ui.model.MultiSearchModelDataUpdater;
import zalmerio.eye.search.ui.model.plus.SearchPlusModel;
import zalmerio.eye.search.ui.updaters.SearchUIUpatersHelper;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.configuration.Config;
import zalmerio.middleware.bl.commons.configuration.TableConfig;
import zalmerio.middleware.bl.commons.layout.LayoutsManager;
import zalmerio.middleware.bl.commons.layout.pojo.Layout;
import zalmerio.middleware.bl.commons.layout.pojo.StructureLayout;
import zalmerio.middleware.bl.commons.view.table.TableView;

public class SearchModelTrixApplier extends SearchModelApplier
{
	/**
	 * Table definition read at the end of applyExecutionContext to take the page size.
	 */
	protected final String tableConfigPath = Configuration.ZALMERIO_ROOT_PATH
			+ "conf/resources/search/views/system/trix/trixEventsTableDetails.json";

	/**
	 * Id of the registered layout that applyLayout copies.
	 */
	public static final String DEFAULT_TRIX_SEARCH_LAYOUT = "defaultTrixSearchLayout";

	public static final String DEFAULT_EVENTS_LIMIT_INPUTS_WIDGET_ID =
			"DEFAULT_EVENTS_LIMIT_INPUTS_WIDGET_ID";
	public static final String DEFAULT_EVENTS_COUNT_INPUTS_WIDGET_ID =
			"DEFAULT_EVENTS_COUNT_INPUTS_WIDGET_ID";
	public static final String DEFAULT_DURATION_INPUTS_WIDGET_ID =
			"DEFAULT_DURATION_INPUTS_WIDGET_ID";

	public SearchModelTrixApplier()
	{
		super();
	}

	@Override
	protected void applyLayout(ComplexSearchQuery complexSearchQuery, SearchContext context)
	{
		Layout defaultTrixLayout = LayoutsManager.getInstance()
				.getLayoutById(DEFAULT_TRIX_SEARCH_LAYOUT);
		// Works on a clone, so the {searchId} replacement below changes this search's copy rather
		// than the layout object the manager returned.
		StructureLayout trixLayout = (StructureLayout) defaultTrixLayout.clone();

		SearchLayoutContext layoutContext = new SearchLayoutContext();
		layoutContext.setLayout(trixLayout);
		// Without a search id, no replacement is registered for the {searchId} placeholder before
		// the layout is updated.
		if (StringUtils.isNotEmpty(this.searchModel.getSearchId()))
		{
			layoutContext.addPropForReplacment("{searchId}", this.searchModel.getSearchId());
		}
		layoutContext.updateLayoutWithProps();
		context.setLayoutContext(layoutContext);
	}

	@Override
	protected void applyUpdaters(SearchPlusModel searchPlusModel)
	{
		// A new updater set always replaces the model's current one, so a non-Trix query leaves
		// the model with an empty set instead of its old updaters.
		MultiSearchModelDataUpdater newMultiUpdaters = new MultiSearchModelDataUpdater();

		ComplexSearchQuery complexSearchQuery = searchPlusModel.getComplexSearchQuery();
		if (complexSearchQuery.isTrix())
		{
			newMultiUpdaters.addUpdater(SearchUIUpatersHelper.createTrixSummeryUpdater(searchModel));
			newMultiUpdaters.addUpdater(SearchUIUpatersHelper.createTrixChartUpdater(searchModel));
			newMultiUpdaters.addUpdater(SearchUIUpatersHelper.createAllEventsUpdater(searchModel));
		}
		this.searchModel.setMultiUpdaters(newMultiUpdaters);
	}

	@Override
	protected void applyExecutionContext(ComplexSearchQuery complexSearchQuery,
			SearchContext context)
	{
		// Reuses a limit context already stored in the search context. Otherwise one is built from
		// a property whose value must split on '#' into exactly two parts, and it is stored back
		// so later runs find it.
		SearchUIInputQueryReplaceContext limitContext = context == null ? null
				: (SearchUIInputQueryReplaceContext) context.getComponentContext("events-limit-context");
		if (limitContext == null)
		{
			String key = Configuration.getInstance().getPropertiesManager().getProperty("trix.event.limitation.key.default",
					"first3000#first 3000");
			if (StringUtil.isNotEmpty(key))
			{
				String[] arr = key.split("#");
				if (arr.length == 2)
				{
					limitContext = new SearchUIInputQueryReplaceContext(arr[0], arr[1]);
					// With no search context, the limit still applies to this run but is not kept.
					if (context != null)
					{
						context.addComponentContext("events-limit-context", limitContext);
					}
				}
			}
		}
		if (limitContext != null && StringUtil.isNotEmpty(limitContext.getValue()))
		{
			// insert the limit as a new pipe command before the first pipe that follows the search string
			String searchTerm = this.runnerQuery.getSearchTerm();
			String searchString = complexSearchQuery.getSearchQuery().getSearchString();
			// Searching from the search string's length skips pipes inside the search string
			// itself, which assumes the term begins with it. For example, term "error | stats"
			// with search string "error" finds the pipe at 6, and with limit value V becomes
			// "error |V| stats". When no pipe follows, indexOf is -1 and the term stays unchanged.
			int indexOf = searchTerm.indexOf("|", searchString.length());
			if (indexOf > 0)
			{
				StringBuilder builder = new StringBuilder();
				builder.append(searchTerm.substring(0, indexOf));
				builder.append("|").append(limitContext.getValue());
				builder.append(searchTerm.substring(indexOf));
				this.runnerQuery.setSearchTerm(builder.toString());
			}
		}
		// Collects result-filter conditions. For example, a count range of 2 to 5 yields "
		// Peventscount >= 2 AND  Peventscount <= 5", where P is the complex-event prefix.
		StringBuilder whereQueryBuilder = new StringBuilder();
		if (context != null)
		{
			SearchUIInputSelectedRangeContext componentContext =
					(SearchUIInputSelectedRangeContext) context.getComponentContext("cep-events-count-filter-context");
			if (componentContext != null)
			{
				SelectedRange selectedRange = componentContext.getSelectedRange();
				if (selectedRange != null)
				{
					Number selectedMin = selectedRange.getSelectedMin();
					if (selectedMin != null)
					{
						whereQueryBuilder.append(" ")
								.append(SearchDataModelComplexEvent.CEP_PREFIX_NAME_WITH_SEPARATOR)
								.append("eventscount >= ")
								.append(selectedMin.intValue());
					}
					Number selectedMax = selectedRange.getSelectedMax();
					if (selectedMax != null)
					{
						// The count block comes first, so its max needs AND only when its own min
						// was written; the later blocks check the builder length instead.
						if (selectedMin != null)
						{
							whereQueryBuilder.append(" AND ");
						}
						whereQueryBuilder.append(" ")
								.append(SearchDataModelComplexEvent.CEP_PREFIX_NAME_WITH_SEPARATOR)
								.append("eventscount <= ")
								.append(selectedMax.intValue());
					}
				}
			}
			componentContext = (SearchUIInputSelectedRangeContext) context.getComponentContext("cep-events-duration-filter-context");
			if (componentContext != null)
			{
				SelectedRange selectedRange = componentContext.getSelectedRange();
				if (selectedRange != null)
				{
					Number selectedMin = selectedRange.getSelectedMin();
					if (selectedMin != null)
					{
						if (whereQueryBuilder.length() > 0)
						{
							whereQueryBuilder.append(" AND ");
						}
						whereQueryBuilder.append(" ")
								.append(SearchDataModelComplexEvent.CEP_PREFIX_NAME_WITH_SEPARATOR)
								.append("time >= ")
								.append(selectedMin.intValue());
					}
					Number selectedMax = selectedRange.getSelectedMax();
					if (selectedMax != null)
					{
						if (whereQueryBuilder.length() > 0)
						{
							whereQueryBuilder.append(" AND ");
						}
						whereQueryBuilder.append(" ")
								.append(SearchDataModelComplexEvent.CEP_PREFIX_NAME_WITH_SEPARATOR)
								.append("time <= ")
								.append(selectedMax.intValue());
					}
				}
			}
		}
		// Group and type selections are appended word for word as ready-made conditions, after the
		// range conditions.
		updateGroupsFilter(whereQueryBuilder, context, "cep-selected-groups-filter-context");
		updateGroupsFilter(whereQueryBuilder, context, "cep-selected-types-filter-context");

		// Only when no condition was collected and an action type is set is the configurable
		// catch-all filter used; an empty property value leaves the filter unset.
		if (whereQueryBuilder.isEmpty() && StringUtil.isNotEmpty(this.actionType))
		{
			String emptyFilterQuery = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex..trix.applier.emptyFilter", "cep.id contains *");
			if (!emptyFilterQuery.isEmpty())
			{
				//overide condition if no conditions set
				whereQueryBuilder.append(emptyFilterQuery);
			}
		}
		// An empty builder leaves whatever result filter the runner query already had.
		if (whereQueryBuilder.length() > 0)
		{
			this.runnerQuery.setSearchResultFilter(whereQueryBuilder.toString());
		}
		// Keeps the model's page size equal to the table configuration's result-per-page; a
		// missing table view or a non-table config leaves it unchanged.
		TableView tableView = SearchUtil.getTableView(this.tableConfigPath, false);
		if (tableView != null)
		{
			Config config = tableView.getConfig();
			if (config instanceof TableConfig)
			{
				int resultPerPage = ((TableConfig) config).getResultPerPage();
				if (resultPerPage != this.searchModel.getRecordsPerPage())
				{
					this.searchModel.setRecordsPerPage(resultPerPage);
				}
			}
		}
	}

	/**
	 * Appends one lazily loaded selection, found under contextKey, as an AND-joined condition;
	 * other context types, a null context or an empty value add nothing.
	 */
	protected void updateGroupsFilter(StringBuilder whereQueryBuilder,
			SearchContext context, String contextKey)
	{
		if (context == null)
		{
			return;
		}
		SearchComponentContext componentContext =
				context.getComponentContext(contextKey);
		if ((componentContext instanceof SearchUIInputLazyLoadingValueQueryReplaceContext))
		{
			SearchUIInputLazyLoadingValueQueryReplaceContext inputContext = (SearchUIInputLazyLoadingValueQueryReplaceContext) componentContext;
			String value = inputContext.getValue();
			if (StringUtil.isNotEmpty(value))
			{
				if (whereQueryBuilder.length() > 0)
				{
					whereQueryBuilder.append(" AND ");
				}
				whereQueryBuilder.append(value);
			}
		}

	}
}
