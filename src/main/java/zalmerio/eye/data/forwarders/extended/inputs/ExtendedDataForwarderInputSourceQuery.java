/*
 * Describes a forwarder input as a single source query string and resolves it to log ids with the
 * search utilities. The query is read from and written to the sourceQuery attribute of the
 * configuration element. getLogIds parses the query and returns the keys of the parsed response's
 * source-to-query map.
 */
package zalmerio.eye.data.forwarders.extended.inputs;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.search.SearchQueryParseRequest;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;

public class ExtendedDataForwarderInputSourceQuery extends ExtendedDataForwarderInput
{
	public static final String SOURCE_QUERY_ATT = "sourceQuery";

	protected String sourceQuery;

	public ExtendedDataForwarderInputSourceQuery()
	{
	}

	public ExtendedDataForwarderInputSourceQuery(String id, String sourceQuery)
	{
		this.id = id;
		this.sourceQuery = sourceQuery;
	}
	
	public String getSourceQuery()
	{
		return sourceQuery;
	}

	public void setSourceQuery(String sourceQuery)
	{
		this.sourceQuery = sourceQuery;
	}

	@Override
	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		// A missing attribute leaves sourceQuery null, which getLogIds treats as no sources and
		// answers with an empty set.
		sourceQuery = XMLUtil.getAttribute(elem, SOURCE_QUERY_ATT, null);
	}

	@Override
	public Element getConfiguration(Document doc)
	{
		Element inputSourceQueryElem = super.getConfiguration(doc);
		inputSourceQueryElem.setAttribute(SOURCE_QUERY_ATT, sourceQuery);
		return inputSourceQueryElem;
	}

	@Override
	public Collection<String> getLogIds()
	{
		Collection<String> result = new HashSet<>();
		
		if(StringUtil.isNotEmpty(sourceQuery))
		{
			// This local shadows the field and holds the trimmed, prefixed query, which is what
			// gets parsed and also what appears in the error log.
			String sourceQuery = SearchUtil.appendSourcesQueryPrefix(this.sourceQuery.trim(), true);
			SearchQueryParseRequest req = new SearchQueryParseRequest(null, sourceQuery);
			req.setAddSourcesFolders(false);
			SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(req);
			// A non-empty error message means the query did not parse; the error is logged and the
			// empty result set is returned.
			if(response.getErrorMessage() != null && response.getErrorMessage().length() > 0)
			{
				log.error("Could not parse forwarder input source query=" + sourceQuery + ", error=" + String.join(",", response.getErrorMessage()));
			}
			else
			{
				Map<String, String> sourcesToQueries = response.getSourcesToQueries();
				if(sourcesToQueries != null)
					result.addAll(sourcesToQueries.keySet());
			}
		}

		return result;
	}

	@Override
	public boolean equals(Object o)
	{
		if(this == o)
			return true;
		if(o == null || getClass() != o.getClass())
			return false;
		ExtendedDataForwarderInputSourceQuery that = (ExtendedDataForwarderInputSourceQuery) o;
		// Equality and hashCode depend only on the query text, so two inputs with different ids
		// but the same query compare equal.
		return Objects.equals(sourceQuery, that.sourceQuery);
	}

	@Override
	public int hashCode()
	{
		return (sourceQuery != null ? sourceQuery.hashCode() : 0);
	}
}
