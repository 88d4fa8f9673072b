/*
 * Base for the nodes of a parsed query tree. Each node keeps its query text, the record mask and
 * columns it filters on, and leaves record acceptance to subclasses; the default hooks return
 * either this node alone or nothing. updateQueryFilter combines a node with another filter by AND,
 * OR, NOT or replacement, building BooleanQueryFilter or NotQueryFilter nodes whose query text is
 * rebuilt from both sides. It can also append a parsed extended-fields query.
 */
package zalmerio.eye.data.filters.query;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.AbstractFilter;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.search.SearchTerm;

public abstract class AbstractQueryFilter implements java.io.Serializable, Cloneable {

	private static final long serialVersionUID = -6602250874875678552L;

	protected static transient Logger log = Logger.getLogger(AbstractQueryFilter.class);
	/**
	 * Read once, when the class loads, from the configuration, defaulting to false.
	 */
	protected static final boolean ignoreEmptyColumns = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("zalmerio.eye.search.filter.ignoreEmptyColumns", false);

	protected String query = "";
	protected RecordMask mask = null;
	/**
	 * Column indexes this node filters on; null until set.
	 */
	protected int[] filterColumns = null;
	protected transient UserContext userContext = null;

	protected int opType = 0;
	protected boolean isOpt = false;

	/**
	 * No-op hook that QueryFilter calls right after parsing a query into this node.
	 */
	public void update() {

	}

	public List<AbstractFilter> getMarkFilters() {
		return null;
	}

	/**
	 * Default for a leaf: a one-element list holding this node, kept out of JSON output.
	 */
	@JsonIgnore
	public List<AbstractQueryFilter> getQueryFilters() {
		List<AbstractQueryFilter> result = new ArrayList<AbstractQueryFilter>();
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

	public QueryFilterSourcesResponse getSourcesQueries(QueryFilterSourcesRequest request) throws Exception {
		return null;
	}

	/**
	 * Object.clone is shallow, so the copy shares the mask, the filterColumns array and the user
	 * context with this node.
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

	/**
	 * Runs the two-argument update with doUpdate true, then handles action 7. This class's
	 * two-argument version yields null for action 7, so the ext query is parsed on its own after
	 * SearchUtil.appendSourcesQueryPrefix adds its prefix. If an overriding version returns a
	 * filter instead, the ext filter is ANDed onto it, and the combined text is parsed again so
	 * the tree matches the text.
	 */
	public AbstractQueryFilter updateQueryFilter(UpdateQueryFilter updateQuery) {
		AbstractQueryFilter abstractQueryFilter = updateQueryFilter(updateQuery, true);
		// action type 7: add the extended fields query
		if (abstractQueryFilter != null && updateQuery != null
				&& updateQuery.getActionType() == 7) {
			if (updateQuery instanceof WhereConverterUpdateQueryFilter
					&& ((WhereConverterUpdateQueryFilter) updateQuery).getExtQuery().length() > 0) {
				try {
					WhereConverterUpdateQueryFilter whereConverterUpdateQueryFilter = (WhereConverterUpdateQueryFilter) updateQuery;
					final QueryFilterParser extParser = new QueryFilterParser();
					AbstractQueryFilter extFilter = extParser
							.parseQuery(SearchUtil.appendSourcesQueryPrefix(whereConverterUpdateQueryFilter.getExtQuery(), false));
					if (extFilter != null) {
						abstractQueryFilter = abstractQueryFilter
								.updateQueryFilter(new UpdateQueryFilter(extFilter, 1));
						if (abstractQueryFilter != null) {
							abstractQueryFilter = extParser.parseQuery(abstractQueryFilter.getQuery());
						}
					}
				} catch (Exception e) {
					// Whatever filter had been built before the failure is what gets returned.
					log.error("Failed to update ext fields query.");
				}
			}
		} else if (abstractQueryFilter == null && updateQuery instanceof WhereConverterUpdateQueryFilter
				&& updateQuery.getActionType() == 7) {
			WhereConverterUpdateQueryFilter whereConverterUpdateQueryFilter = (WhereConverterUpdateQueryFilter) updateQuery;
			if (whereConverterUpdateQueryFilter.getExtQuery().length() > 0) {
				try {
					final QueryFilterParser extParser = new QueryFilterParser();
					abstractQueryFilter = extParser
							.parseQuery(SearchUtil.appendSourcesQueryPrefix(whereConverterUpdateQueryFilter.getExtQuery(), false));
				} catch (Exception e) {
					log.error("Failed to update ext fields query.");
				}
			}
		}
		return abstractQueryFilter;
	}

	/**
	 * Returns this node unchanged in any of these cases: doUpdate is false, updateQuery is null,
	 * its filter is null for an action other than 7, or the action type is not handled. Any
	 * exception is logged and also yields this node.
	 */
	public AbstractQueryFilter updateQueryFilter(UpdateQueryFilter updateQuery, boolean doUpdate) {
		// action types: 1 and, 2 or, 3 not, 4 replace, 7 add extended fields
		if (doUpdate
				&& (updateQuery != null
						&& (updateQuery.getUpdateQueryFilter() != null
								|| updateQuery.getActionType() == 7))) {
			try {
				// Replace returns a clone of the update filter in place of this node.
				if (updateQuery.getActionType() == 4) {
					return (AbstractQueryFilter) updateQuery.getUpdateQueryFilter().clone();
				}
				if (updateQuery.getActionType() == 1) {
					// A query of "*" matches everything, so ANDing with it just yields the update
					// filter.
					if (getQuery() != null && getQuery().trim().equals("*")) {
						return (AbstractQueryFilter) updateQuery.getUpdateQueryFilter().clone();
					}
					BooleanQueryFilter filter = new BooleanQueryFilter();
					filter.setMask(mask);
					filter.setAndType();
					AbstractQueryFilter updateFilter = (AbstractQueryFilter) updateQuery.getUpdateQueryFilter().clone();
					// If the clone is null, the combined filter is returned with no children and
					// its default query text.
					if (updateFilter != null) {
						filter.addFilter(updateFilter);
						filter.addFilter((AbstractQueryFilter) this.clone());
						// For example, own query "a OR b" needs brackets, so the text becomes "(a
						// OR b) AND c", while "(a OR b)" is used as is.
						if (!needToAddBrackets(getQuery())) {
							if (updateFilter.getQuery().startsWith("* ")) {
								// An update query such as "* foo" drops the star but keeps the
								// space, giving "x foo" for own query "x" rather than "x AND *
								// foo".
								String updateFilterWithoutStar = updateFilter.getQuery().substring("*".length());
								filter.setQuery(getQuery() + updateFilterWithoutStar);
							} else {
								filter.setQuery(getQuery() + " AND " + updateFilter.getQuery());
							}
						} else {
							if (updateFilter.getQuery().startsWith("* ")) {
								String updateFilterWithoutStar = updateFilter.getQuery().substring("*".length());
								filter.setQuery("(" + getQuery() + ")" + updateFilterWithoutStar);
							} else
								filter.setQuery("(" + getQuery() + ") AND " + updateFilter.getQuery());
						}
					}
					return filter;
				}
				if (updateQuery.getActionType() == 2) {
					// OR with "*" also collapses to the update filter alone; no star-prefix
					// handling is done on this path.
					if (getQuery() != null && getQuery().trim().equals("*")) {
						return (AbstractQueryFilter) updateQuery.getUpdateQueryFilter().clone();
					}
					BooleanQueryFilter filter = new BooleanQueryFilter();
					filter.setMask(mask);
					filter.setOrType();
					AbstractQueryFilter updateFilter = (AbstractQueryFilter) updateQuery.getUpdateQueryFilter().clone();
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
				}
				if (updateQuery.getActionType() == 3) {
					NotQueryFilter notFilter = new NotQueryFilter();
					notFilter.setMask(mask);
					AbstractQueryFilter updateFilter = (AbstractQueryFilter) updateQuery.getUpdateQueryFilter().clone();
					if (updateFilter != null) {
						notFilter.setFilter(updateFilter);
						notFilter.setQuery("NOT " + updateFilter.getQuery());
					}
					// Against a match-all "*" query the NOT filter stands alone; otherwise it is
					// ANDed with a clone of this node.
					if (getQuery() != null && getQuery().trim().equals("*")) {
						return notFilter;
					}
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
				}
				if (updateQuery.getActionType() == 7) {
					return null;
				}
			} catch (Exception e) {
				log.error("Failed to updateQueryFilter " + this.toString() + " for updateFilter "
						+ updateQuery.getUpdateQueryFilter() + " , action type " + updateQuery.getActionType());
				return this;
			}
		}
		return this;
	}

	/**
	 * Returns false only when the string is wrapped in one pair of outer brackets. For example,
	 * "(a OR b)" gives false, while "(a) OR (b)" gives true because the count drops below zero at
	 * the first ')'. Both "a" and an empty string give true.
	 */
	protected boolean needToAddBrackets(String str) {
		if (str.startsWith("(") && str.endsWith(")")) {
			int count = 0;
			for (int i = 1; i < str.length() - 1; i++) {
				char c = str.charAt(i);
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

		} else {
			return true;
		}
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
