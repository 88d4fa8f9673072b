/*
 * Holds a search model, a runner query and an action type, and offers three public steps: layout,
 * updaters and execution context. Each step returns early when no model is set, then hands parts
 * of the model to a protected hook that subclasses override. The base updater and
 * execution-context hooks do nothing, and build is empty. applyUpdaters skips its hook when the
 * model has no plus model, but applyLayout and applyExecutionContext read the complex query from
 * it directly, so a plus model must be present before they are called.
 */
package zalmerio.eye.search.builder;

import zalmerio.eye.search.SearchContext;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchRunnerQuery;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.ui.layout.SearchLayoutContext;
import zalmerio.eye.search.ui.model.plus.SearchPlusModel;

public class SearchModelApplier
{
	protected SearchModel searchModel = null;

	protected SearchRunnerQuery runnerQuery = null;

	protected String actionType = null;

	public SearchModelApplier()
	{

	}

	public SearchModel getSearchModel()
	{
		return this.searchModel;
	}

	public void setSearchModel(SearchModel searchModel)
	{
		this.searchModel = searchModel;
	}

	public SearchRunnerQuery getRunnerQuery()
	{
		return this.runnerQuery;
	}

	public void setRunnerQuery(SearchRunnerQuery runnerQuery)
	{
		this.runnerQuery = runnerQuery;
	}

	public void build()
	{

	}

	public void applyLayout()
	{
		if (this.searchModel == null)
		{
			return;
		}
		SearchPlusModel searchPlusModel = this.searchModel.getSearchPlusModel();
		ComplexSearchQuery complexSearchQuery = searchPlusModel.getComplexSearchQuery();
		SearchContext context = this.searchModel.getContext();
		applyLayout(complexSearchQuery, context);
	}

	/**
	 * The base hook ignores the query and gives the context a new, empty layout context, which
	 * replaces any earlier one.
	 */
	protected void applyLayout(ComplexSearchQuery complexSearchQuery, SearchContext context)
	{
		context.setLayoutContext(new SearchLayoutContext());
	}

	public void applyUpdaters()
	{
		if (this.searchModel == null)
		{
			return;
		}
		SearchPlusModel searchPlusModel = this.searchModel.getSearchPlusModel();
		if (searchPlusModel != null)
		{
			applyUpdaters(searchPlusModel);
		}
	}

	protected void applyUpdaters(SearchPlusModel searchPlusModel)
	{

	}

	public void applyExecutionContext()
	{
		if (this.searchModel == null)
		{
			return;
		}
		SearchPlusModel searchPlusModel = this.searchModel.getSearchPlusModel();
		ComplexSearchQuery complexSearchQuery = searchPlusModel.getComplexSearchQuery();
		SearchContext context = this.searchModel.getContext();
		applyExecutionContext(complexSearchQuery, context);
	}

	protected void applyExecutionContext(ComplexSearchQuery complexSearchQuery, SearchContext context)
	{

	}

	public String getActionType()
	{
		return this.actionType;
	}

	public void setActionType(String actionType)
	{
		this.actionType = actionType;
	}
}
