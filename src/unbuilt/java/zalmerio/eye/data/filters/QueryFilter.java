/*
 * Wraps a text query as a record filter, parsing it lazily with QueryFilterParser into an
 * AbstractQueryFilter tree on first use. Record acceptance, mark filters, sub-filters and search
 * terms are all delegated to that tree after updateFilter has run. The query and regExp flag
 * round-trip through an XML Filter element, and equality and hashing depend on the query text
 * alone.
 */
package zalmerio.eye.data.filters;

import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.query.AbstractQueryFilter;
import zalmerio.eye.data.filters.query.QueryFilterParser;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.search.SearchTerm;

public class QueryFilter extends AbstractFilter implements Cloneable {

	private static final long serialVersionUID = -6358857506263066887L;

	protected final static Logger log = Logger.getLogger(QueryFilter.class);

	public static final String QUERY_FILTER_ELE = "QueryFilter";

	public static final String QUERY_ATT = "query";

	public static final String REG_EXP_ATT = "regExp";

	protected String query = "";

	protected AbstractQueryFilter filter = null;

	/**
	 * Set before parsing starts, so a query that fails to parse is not retried until
	 * resetFilterParsed clears it.
	 */
	protected boolean filterParsed = false;

	protected boolean regExp = false;

	/**
	 * Handed to the parser; being transient, it is null after deserialization.
	 */
	protected transient UserContext userContext = null;

	public QueryFilter() {
		this.colInd = -1;
	}

	public QueryFilter(Indexing mask, int colInd) {
		super(mask, colInd);
	}

	public QueryFilter(String query, Indexing mask) {
		super(mask, -1);
		setQuery(query);
	}

	/**
	 * Parses on demand and returns null when the query is empty or did not parse.
	 */
	public List getMarkFilters() {
		updateFilter();
		if (this.filter != null) {
			return this.filter.getMarkFilters();
		}
		return null;
	}

	public List<AbstractQueryFilter> getQueryFilters() {
		updateFilter();
		if (this.filter != null) {
			return this.filter.getQueryFilters();
		}
		return null;
	}

	public String getName() {
		return "QueryFilter";
	}

	public String[] forMaskType() {
		return new String[] { "string", "date", "priority", "number", "choice", "ip" };
	}

	/**
	 * Writes the same attributes that setConfiguration reads back, with the regExp flag stored as
	 * "true" or "false".
	 */
	public Element getConfiguration(Document doc) {
		Element e = doc.createElement("Filter");
		e.setAttribute("class", getName());
		e.setAttribute(QueryFilter.QUERY_ATT, getQuery());
		e.setAttribute(QueryFilter.REG_EXP_ATT, String.valueOf(isRegExp()));
		return e;
	}

	public void setConfiguration(Element elem, Indexing mask, FilterManager fman) {
		setIndexing(mask);
		setQuery(XMLUtil.getAttribute(elem, QueryFilter.QUERY_ATT, ""));
		setRegExp(XMLUtil.getAttribute(elem, QueryFilter.REG_EXP_ATT, false));
	}

	/**
	 * setQuery does not clear the parsed tree, so calling this after changing the query or user
	 * context is what makes the next use reparse.
	 */
	public void resetFilterParsed() {
		this.filterParsed = false;
		this.filter = null;
	}

	public void updateFilter() {
		// The unlocked check skips all work once parsing has been done, and the null check inside
		// the lock stops two threads from both parsing. A null or empty query is never parsed and
		// leaves filter null.
		if (!this.filterParsed && query != null && query.length() > 0) {
			synchronized (this) {
				if (this.filter == null) {
					this.filterParsed = true;
					QueryFilterParser parser = new QueryFilterParser();
					try {
						// The parser is given a mask only when the indexing is a RecordMask.
						if (this.indexing instanceof RecordMask) {
							parser.setMask((RecordMask) this.indexing);
						}
						parser.setUserContext(getUserContext());
						this.filter = parser.parseQuery(query);
						this.filter.update();
					} catch (Exception e) {
						log.error("Failed to parse query " + query, e);
					}
				}
			}
		}
	}

	/**
	 * Rejects every record while no parsed filter exists, for example when the query is empty or
	 * could not be parsed.
	 */
	@Override
	public boolean isRecordAccepted(zalmerio.eye.data.Record rec) {
		updateFilter();
		if (this.filter != null) {
			return this.filter.isRecordAccepted(rec);
		}
		return false;
	}

	@Override
	public SearchTerm getFilterEntriesAsSearchTerm() {
		updateFilter();
		if (this.filter != null) {
			return this.filter.getFilterEntriesAsSearchTerm();
		}
		return null;
	}

	public String toString() {
		StringBuffer stbf = new StringBuffer();
		stbf.append("super " + super.toString());
		stbf.append(" query " + query);
		return stbf.toString();
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	/**
	 * Compares only the query text, and the identity test also covers both queries being null.
	 * hashCode matches this by hashing the query alone.
	 */
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof QueryFilter) {
			QueryFilter f = (QueryFilter) obj;
			return f.getQuery() == query || f.getQuery().equals(query);
		}
		return false;
	}

	public AbstractQueryFilter getFilter() {
		return this.filter;
	}

	public void setFilter(AbstractQueryFilter filter) {
		this.filter = filter;
	}

	public boolean isRegExp() {
		return regExp;
	}

	public void setRegExp(boolean regExp) {
		this.regExp = regExp;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	/**
	 * Also copies the parsed tree, so the clone's tree can be changed without touching this
	 * filter's tree. Returns null if that tree cannot be cloned.
	 */
	public Object clone() {
		QueryFilter result = null;
		{
			result = (QueryFilter) super.clone();
			try {
				if (filter != null) {
					result.filter = (AbstractQueryFilter) this.filter.clone();
				}
				return result;
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}
	}

	@Override
	public String toDisplayString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(query);
		return buffer.toString();
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(query);
	}
}
