/*
 * Base for query filters: it keeps the query text a filter came from, plus a record mask, filter
 * columns, user context, an op type and an opt flag, and leaves record matching to subclasses
 * through isRecordAccepted. Its main logic is updateQueryFilter, which joins this filter with
 * another into a new BooleanQueryFilter or NotQueryFilter built from clones. The new filter's text
 * is the two texts joined with AND, OR or AND NOT, with brackets where needed. The one-argument
 * form runs that join and then, for a where-to-simple conversion, parses an extra ext query and
 * ANDs it on.
 */
package zalmerio.eye.data.filters.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.search.SearchTerm;

public abstract class AbstractQueryFilter implements Serializable, Cloneable {

	private static final long serialVersionUID = -6602250874875678552L;

	protected transient static Logger log = Logger.getLogger(AbstractQueryFilter.class);

	/**
	 * Read once when the class loads, default false; BooleanQueryFilter uses it to decide whether
	 * AND joins drop sources that are missing from a later child.
	 */
	protected static final boolean ignoreEmptyColumns = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.filter.ignoreEmptyColumns", false);

	/**
	 * Starts empty; when its trimmed value is "*", the AND, OR and NOT joins below return the
	 * other filter alone.
	 */
	protected String query = ""; 
 
	protected RecordMask mask = null; 

	protected int[] filterColumns = null;

	protected transient UserContext userContext = null;

	/**
	 * Zero means not set: BooleanQueryFilter passes its own op type only to children still at
	 * zero.
	 */
	protected int opType = 0;

	/**
	 * When true, BooleanQueryFilter.getSourcesQueries uses toString() rather than the query field
	 * as this filter's text.
	 */
	protected boolean isOpt = false;

	public void update() {}

	public List getMarkFilters() {
		return null;
	}

	/**
	 * A new list holding just this filter; BooleanQueryFilter appends its children's lists after
	 * itself.
	 */
	public List getQueryFilters() {
		List result = new ArrayList();
		result.add(this);
		return result;
	}

	public SearchTerm getFilterEntriesAsSearchTerm() {
		return null;
	}

	public String getQuery() {
		return query;
		
	}

	public void setQuery(String query) {
		this.query = query;
	}
	
	public abstract boolean isRecordAccepted(zalmerio.eye.data.Record rec);

	public int[] getFilterColumns() {
		return filterColumns;
	}

	public void setFilterColumns(int[] filterColumns) {
		this.filterColumns = filterColumns;
	}

	public RecordMask getMask() {
		return mask;
	}

	public void setMask(RecordMask mask) {
		this.mask = mask;
	}

	/**
	 * Null means no per-source queries; BooleanQueryFilter then uses this filter's text as part of
	 * the shared all-sources query.
	 */
	public QueryFilterSourcesResponse getSourcesQueries(QueryFilterSourcesRequest request) throws Exception {
		return null;
	}


	/**
	 * Shallow copy from Object.clone: the mask, the filterColumns array and the user context are
	 * shared with the copy.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();  
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}
	
	public int getOpType() {
		return opType;
	}
	
	public void setOpType(int opType) {
		this.opType = opType;
	}
	
	public AbstractQueryFilter updateQueryFilter(UpdateQueryFilter updateQuery) {
		// The two-argument form is virtual, so subclasses decide the join; only the ext query of a
		// where-to-simple conversion is handled here.
		AbstractQueryFilter abstractQueryFilter = updateQueryFilter(updateQuery, true);
		if (abstractQueryFilter != null && updateQuery != null && updateQuery.getActionType() == UpdateQueryFilter.CONVERT_WHERE_TO_SIMPLE_ACTION_TYPE) {
			if (updateQuery instanceof WhereConverterUpdateQueryFilter) {
				WhereConverterUpdateQueryFilter whereConverterUpdateQueryFilter = (WhereConverterUpdateQueryFilter) updateQuery;
				if (whereConverterUpdateQueryFilter.getExtQuery().length() > 0) {
					try {
						QueryFilterParser extParser = new QueryFilterParser();
						// The ext query is prefixed with "* in " before parsing, and the parsed
						// filter is joined onto the result with action type 1, an AND.
						AbstractQueryFilter extFilter = extParser.parseQuery("* in " + whereConverterUpdateQueryFilter.getExtQuery());
						if (extFilter != null) {
							abstractQueryFilter = abstractQueryFilter.updateQueryFilter(new UpdateQueryFilter(extFilter, 1));
							if (abstractQueryFilter != null) {
								// The joined text is parsed again, so the result is a tree rebuilt
								// from that text rather than the joined BooleanQueryFilter.
								abstractQueryFilter = extParser.parseQuery(abstractQueryFilter.getQuery());
							}
						}
					} catch (Exception e) {
						log.error("Failed to update ext fields query.");
					}
				}
			}
		} else if (abstractQueryFilter == null && updateQuery instanceof WhereConverterUpdateQueryFilter && updateQuery.getActionType() == UpdateQueryFilter.CONVERT_WHERE_TO_SIMPLE_ACTION_TYPE) {
			// When the two-argument form gave null, as the base does for this action, the parsed
			// ext query alone becomes the result; a parse failure leaves null.
			WhereConverterUpdateQueryFilter whereConverterUpdateQueryFilter = (WhereConverterUpdateQueryFilter) updateQuery;
			if (whereConverterUpdateQueryFilter.getExtQuery().length() > 0) {
				try {
					QueryFilterParser extParser = new QueryFilterParser();
					abstractQueryFilter = extParser.parseQuery("* in " + whereConverterUpdateQueryFilter.getExtQuery());
				} catch (Exception e) {
					log.error("Failed to update ext fields query.");
				}
			}
		}
		return abstractQueryFilter;
	}

	public AbstractQueryFilter updateQueryFilter(UpdateQueryFilter updateQuery, boolean doUpdate) {
		// Nothing changes unless doUpdate is true and there is an update filter or a
		// where-to-simple action; otherwise this is returned.
		if (doUpdate && updateQuery != null && (updateQuery.getUpdateQueryFilter() != null || updateQuery.getActionType() == UpdateQueryFilter.CONVERT_WHERE_TO_SIMPLE_ACTION_TYPE)) {
			try {
				if (updateQuery.getActionType() == UpdateQueryFilter.REPLACE_ACTION_TYPE) {
					return (AbstractQueryFilter) updateQuery.getUpdateQueryFilter().clone();
				}
				// Action type 1 builds an AND whose children are a clone of the update filter,
				// then a clone of this one.
				if (updateQuery.getActionType() == 1) {
					if (getQuery() != null && getQuery().trim().equals("*")) return (AbstractQueryFilter) updateQuery.getUpdateQueryFilter().clone();
					BooleanQueryFilter filter = new BooleanQueryFilter();
					filter.setMask(mask);
					filter.setAndType();
					AbstractQueryFilter updateFilter = (AbstractQueryFilter)updateQuery.getUpdateQueryFilter().clone();
					if (updateFilter != null) {
						filter.addFilter(updateFilter);
						filter.addFilter((AbstractQueryFilter) this.clone());
						// A query that is one group closed by its outer brackets is appended to as
						// is; otherwise it is wrapped so the joined text keeps its grouping, e.g.
						// "a OR b" plus "c" gives "(a OR b) AND c".
						if (!needToAddBrackets(getQuery())) {
							// An update text starting with "* " loses the star and is appended
							// with no " AND ", e.g. "a" and "* in x" give "a in x", and "a OR b"
							// gives "(a OR b) in x".
							if (updateFilter.getQuery().startsWith("* ")) {
								String updateFilterWithoutStar = updateFilter.getQuery().substring(1);
								filter.setQuery(getQuery() + updateFilterWithoutStar);
							} else {
								filter.setQuery(getQuery() + " AND " + updateFilter.getQuery());
							}
						} else {
							if (updateFilter.getQuery().startsWith("* ")) {
								String updateFilterWithoutStar = updateFilter.getQuery().substring(1);
								filter.setQuery("(" + getQuery() + ")" + updateFilterWithoutStar);
							} else {
								filter.setQuery("(" + getQuery() + ") AND " + updateFilter.getQuery());
							}
						}
					}
					return filter;
				} else if (updateQuery.getActionType() == 2) {
					if (getQuery() != null && getQuery().trim().equals("*")) return (AbstractQueryFilter) updateQuery.getUpdateQueryFilter().clone();
					BooleanQueryFilter filter = new BooleanQueryFilter();
					filter.setMask(mask);
					filter.setOrType();
					AbstractQueryFilter updateFilter = (AbstractQueryFilter)updateQuery.getUpdateQueryFilter().clone();
					if (updateFilter != null) {
						filter.addFilter(updateFilter);
						filter.addFilter((AbstractQueryFilter) this.clone());
						if (!needToAddBrackets(getQuery())) {
							filter.setQuery(getQuery() + " OR " + updateFilter.getQuery());
						} else {
							filter.setQuery("(" + getQuery() + ") OR " + updateFilter.getQuery());
						}
					}
					return filter;
				} else if (updateQuery.getActionType() == UpdateQueryFilter.APPEND_NOT_ACTION_TYPE) {
					NotQueryFilter notFilter = new NotQueryFilter();
					notFilter.setMask(mask);
					AbstractQueryFilter updateFilter = (AbstractQueryFilter)updateQuery.getUpdateQueryFilter().clone();
					if (updateFilter != null) {
						notFilter.setFilter(updateFilter);
						notFilter.setQuery("NOT " + (needToAddBrackets(updateFilter.getQuery()) ? "(" + updateFilter.getQuery() + ")" : updateFilter.getQuery()));
					}
					if (getQuery() != null && getQuery().trim().equals("*")) return notFilter;
					BooleanQueryFilter filter = new BooleanQueryFilter();
					filter.setMask(mask);
					filter.setAndType();
					if (updateFilter != null) {
						filter.addFilter(notFilter);
						filter.addFilter((AbstractQueryFilter) this.clone());
						if (!needToAddBrackets(getQuery())) {
							filter.setQuery(getQuery() + " AND " + notFilter.getQuery());
						} else {
							filter.setQuery("(" + getQuery() + ") AND " + notFilter.getQuery());
						}
					}
					return filter;
				} else if (updateQuery.getActionType() == UpdateQueryFilter.CONVERT_WHERE_TO_SIMPLE_ACTION_TYPE) {
					return null;
				}
			} catch (Exception e) {
				// Any exception, such as a failed clone, is logged and this filter is returned
				// unchanged.
				log.error("Failed to updateQueryFilter " + toString() + " for updateFilter " + updateQuery.getUpdateQueryFilter()+ " , action type " + updateQuery.getActionType());
			}
		}
		return this;
	}

	/**
	 * Returns false only when text is one group closed by its outer brackets, that is, the depth
	 * between the first and last characters never drops below zero. "(a OR b)" gives false; "(a)
	 * OR (b)" gives true, because the ')' after a takes the depth to -1. text must not be null.
	 */
	protected boolean needToAddBrackets(String text) {
		if (text.startsWith("(") && text.endsWith(")")) {
			int count = 0;
			for (int i = 1; i < text.length() - 1; i++) {
				char c = text.charAt(i);
				if (c == '(') {
					count++;
				} else if (c == ')') {
					count--;
					if (count < 0) {
						return true;
					}
				}
			}
			return false;
		}  
		return true;
	}

	public boolean isOpt() {
		return isOpt;
	}

	public void setOpt(boolean isOpt) {
		this.isOpt = isOpt;
	}

	public boolean isAllColumnsFilter() {
		return false;
	}
}
