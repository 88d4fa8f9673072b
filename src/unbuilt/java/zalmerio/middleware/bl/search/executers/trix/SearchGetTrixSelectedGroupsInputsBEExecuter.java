/*
 * Groups variant of the selected-inputs filter. Its values come from the "groups" meta key, its
 * query function targets the CEP-prefixed "groups" column, and its list context is stored under
 * "cep-selected-groups-filter-context".
 */
package zalmerio.middleware.bl.search.executers.trix;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.middleware.bl.search.pojo.GetMetaParams;

public class SearchGetTrixSelectedGroupsInputsBEExecuter extends SearchGetTrixSelectedInputsBEExecuter
{
	public SearchGetTrixSelectedGroupsInputsBEExecuter(HttpServletRequest request, GetMetaParams params)
	{
		super(request, params);
	}

	@Override
	protected String getExtColumnName()
	{
		// The column name is CEP_PREFIX_NAME_WITH_SEPARATOR followed by "groups".
		return SearchDataModelComplexEvent.CEP_PREFIX_NAME_WITH_SEPARATOR + "groups";
	}

	@Override
	protected String getContextKey()
	{
		return "cep-selected-groups-filter-context";
	}

	@Override
	protected String getMetaKey()
	{
		return "groups";
	}
}
