/*
 * Combines child filters with AND or OR: children are kept in insertion order, a record is
 * accepted by folding their results, and the text form joins and brackets their texts.
 * getSourcesQueries merges each child's map from source to query text into one map, keeps a shared
 * all-sources query beside it and prunes sources for AND. updateQueryFilter first offers an update
 * to the children and falls back to the base join of the whole group. Clones copy the child list,
 * so a copy can be changed apart from the original.
 */
package zalmerio.eye.data.filters.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.eye.util.search.SearchTerm;

public class BooleanQueryFilter extends AbstractQueryFilter {

	private static final long serialVersionUID = -3551385272960240469L;

	public static final int AND = 1;
	public static final int OR = 2;
 
	protected ArrayList list = new ArrayList();
	/**
	 * AND (1) or OR (2); setType takes any int, and any other value makes isRecordAccepted keep
	 * only the first child's result and getStringType use " OR ".
	 */
	protected int type = AND;

	/**
	 * Pushes this filter's columns into each child before that child updates, so all children
	 * share the same array.
	 */
	public void update() {
		for (int i = 0; i < list.size(); i++) {
			AbstractQueryFilter filter = (AbstractQueryFilter) list.get(i);
			filter.setFilterColumns(filterColumns);
			filter.update();
		}
	}

	/**
	 * Null, not an empty list, when no child yields mark filters.
	 */
	public List getMarkFilters() {
		ArrayList result = null;
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				AbstractQueryFilter filter = (AbstractQueryFilter) list.get(i);
				List tmp = filter.getMarkFilters();
				if (tmp != null && tmp.size() > 0) {
					if (result == null) {
						result = new ArrayList();
					}
					result.addAll(tmp);
				}
			}
		}
		return result;
	}

	public List getQueryFilters() {
		// This filter comes first, then each child's filters, depth-first.
		List result = super.getQueryFilters();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				AbstractQueryFilter filter = (AbstractQueryFilter) list.get(i);
				List l = filter.getQueryFilters();
				if (l != null && l.size() > 0) {
					result.addAll(l);
				}
			}
		}
		return result;
	}

	public QueryFilterSourcesResponse getSourcesQueries(QueryFilterSourcesRequest request) throws Exception {
		StringBuffer allBuffer = new StringBuffer();
		HashMap map = new HashMap();
		boolean haveResult = false;
		boolean multiAll = false;
		HashSet ignoreSources = new HashSet();
		HashSet emptySources = new HashSet();
		boolean sourcesOnly = false;
		if (list.size() > 0) {
			boolean isUseSource = false;
			for (int i = 0; i < list.size(); i++) {
				AbstractQueryFilter filter = (AbstractQueryFilter) list.get(i);
				QueryFilterSourcesResponse res = filter.getSourcesQueries(request);
				// With exactly one child, that child's response is passed straight through, null
				// included.
				if (list.size() == 1) {
					return res;
				}

				String prevAll = allBuffer.toString();
				// A child without a per-source response adds its own text to the all-sources
				// query.
				String filterAllQuery = res != null ? res.getAllQuery() : (filter.isOpt ? filter.toString() : filter.query);
				if (filterAllQuery != null) {
					if (allBuffer.length() > 0) {
						allBuffer.append(isAndType() ? " AND " : " OR ");
						multiAll = true;
					}
					allBuffer.append(filterAllQuery);
				}
				if (res != null) {
					// Once any child has no all-sources query, an AND result drops its own.
					sourcesOnly = sourcesOnly || res.getAllQuery() == null;
					haveResult = true;
					if (res.getIgnoreSources() != null) {
						ignoreSources.addAll(res.getIgnoreSources());
					}
					if (res.getEmptySources() != null) {
						emptySources.addAll(res.getEmptySources());
					}
					HashMap filterMap = res.getSourcesToQueries();
					// replace filter result of prev values by all
					HashMap tmpMap = new HashMap();
					Iterator iterator = filterMap.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry entry = (Map.Entry) iterator.next();
						Object key = entry.getKey();
						// A source first seen in a later child gets the earlier children's
						// all-sources text joined in front, e.g. prevAll "p" and value "z" give
						// "(p AND (z))"; this also overwrites this filter's query field with that
						// string.
						if (prevAll.length() > 0 && !map.containsKey(key)) {
							String val = (String) entry.getValue();
							if (needToAddBrackets(val)) {
								val = "(" + val + ")";
							}
							this.query = "(" + prevAll + getStringType() + val + ")";
							tmpMap.put(key, this.query); 
						} else {
							String val = (String) entry.getValue();
							val = "(" + val + ")";
							tmpMap.put(key, val); 
						}
					}
					// merge with the results of the previous filters
					Iterator iterator1 = tmpMap.entrySet().iterator();
					while (iterator1.hasNext()) {
						Map.Entry entry = (Map.Entry) iterator1.next();
						Object key = entry.getKey();
						String query = (String) map.get(key);
						if (query != null) {
							String val = (String) entry.getValue();
							if (needToAddBrackets(val)) {
								val = "(" + val + ")";
							}
							query += getStringType() + val;
							map.put(key, query);
						} else {
							// For AND, once an earlier child has supplied sources, a source that
							// child did not have is not added.
							if (isAndType() && isUseSource) {
								// source not in previous results; skip it.
							} else {
								String val = (String) entry.getValue();
								if (needToAddBrackets(val)) {
									val = "(" + val + ")";
								}
								map.put(key, val);
							}
						}
					}
					// remove sources that are not present in the current filter.
					if (isAndType() && !ignoreEmptyColumns) {
						Iterator iterator2 = map.keySet().iterator();
						while (iterator2.hasNext()) {
							String key = (String) iterator2.next();
							if (!filterMap.containsKey(key)) {
								iterator2.remove();
							}
						}
					}
					// The skip above starts from the second child that has a response, and never
					// applies when ignoreEmptyColumns is set.
					isUseSource = !ignoreEmptyColumns;
				} else if (filterAllQuery != null) {
					HashMap allMap = new HashMap();
					Iterator iterator = map.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry entry = (Map.Entry) iterator.next();
						Object key = entry.getKey();
						String query = "(" + filterAllQuery + getStringType() + entry.getValue() + ")";
						allMap.put(key, query);
					}
					map = allMap;
				}
			}
		}
		// E.g. AND of children with map {A:"x"}, all-sources query "p" and map {A:"y", B:"z"},
		// all-sources query "q" gives {A:"(x) AND (y)"}: B is skipped as a new source, and the
		// all-sources query is "(p AND q)". Null when no child had a response.
		if (haveResult) {
			QueryFilterSourcesResponse res = new QueryFilterSourcesResponse();
			res.addIgnoreSources(ignoreSources);
			res.addEmptySources(emptySources);
			if (multiAll) {
				allBuffer = new StringBuffer("(" + allBuffer.toString() + ")");
			}
			String allQuery = allBuffer.toString();
			// An empty all-sources text leaves the response's all-sources query unset.
			if (allQuery.length() > 0) {
				if (isAndType() && sourcesOnly) {
					res.setAllQuery(null);
				} else {
					res.setAllQuery(allQuery);
				}
			}
			res.setSourcesToQueries(map);
			return res;
		} else {
			return null;
		}
	}

	protected String getStringType() {
		return isAndType() ? " AND " : " OR ";
	}

	/**
	 * Always bracketed, even for one child; an empty list gives "()".
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("(");
		for (int i = 0; i < list.size(); i++) {
			AbstractQueryFilter filter = (AbstractQueryFilter) list.get(i);
			if (i > 0) {
				buffer.append(isAndType() ? " AND " : " OR ");
			}
			buffer.append(filter.toString());
		}
		buffer.append(")");
		return buffer.toString();
	}

	public SearchTerm getFilterEntriesAsSearchTerm() {
		SearchTerm result = null;
		if (!isEmpty()) {
			result = new SearchTerm();
			// 1 and 2 stand for AND and OR here; children with no term are skipped, so the result
			// can be an empty SearchTerm, and is null only when there are no children.
			int op = isAndType() ? 1 : 2;
			for (int i = 0; i < list.size(); i++) {
				AbstractQueryFilter filter = (AbstractQueryFilter) list.get(i);
				SearchTerm childTerm = filter.getFilterEntriesAsSearchTerm();
				if (childTerm != null) {
					result.addSearchTerm(childTerm, op);
				}
			}
		}
		return result;
	}

	public boolean isEmpty() {
		return list.isEmpty();
	}

	public boolean isRecordAccepted(zalmerio.eye.data.Record rec) {
		// Every child is evaluated, with no short-circuit; the first child seeds the result, and
		// an empty list rejects every record.
		boolean result = false; 
		for (int i = 0; i < list.size(); i++) {
			AbstractQueryFilter filter = (AbstractQueryFilter) list.get(i);
			boolean filterResult = filter.isRecordAccepted(rec);
			if (i == 0) {
				result = filterResult;
			} else if (isAndType()) {
				result = result && filterResult; 
			} else if (isOrType()) { 
				result = result || filterResult;
			}
		}
		return result;
	}

	public void addFilter(AbstractQueryFilter filter) {
		// The new child takes this filter's op type if its own is still zero.
		list.add(filter);
		updateOpType(filter);
	}

	public void setAndType() {
		type = AND;
	}

	public void setOrType() {
		type = OR;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isAndType() {
		return type == AND;
	}

	public boolean isOrType() {
		return type == OR;
	}

	public int getType() {
		return type;
	}
	 
	public Object clone() throws CloneNotSupportedException {
		// Unlike the base clone, the child list is rebuilt from clones of each child, so the copy
		// does not share this filter's children.
		BooleanQueryFilter result = (BooleanQueryFilter) super.clone();
		ArrayList l = new ArrayList();
		for (int i = 0; i < list.size(); i++) {
			AbstractQueryFilter filter = (AbstractQueryFilter) list.get(i);
			filter = (AbstractQueryFilter) filter.clone();
			l.add(filter);
		}
		result.list = l;
		return result;
	}

	public AbstractQueryFilter updateQueryFilter(UpdateQueryFilter updateQuery, boolean doUpdate) {
		if (doUpdate && updateQuery != null) {
			// The children's text before the update, compared below to see whether any child
			// changed.
			String beforeQuery = list.toString();

			ArrayList newList = new ArrayList();
			// Action type 7 casts the update to WhereConverterUpdateQueryFilter; each child starts
			// with an empty ext query, and whatever the child leaves there is merged into the
			// running one.
			if (updateQuery.getActionType() == 7) {
				WhereConverterUpdateQueryFilter whereConverterUpdateQueryFilter = (WhereConverterUpdateQueryFilter) updateQuery;
				for (int i = 0; i < list.size(); i++) {
					String extQuery = whereConverterUpdateQueryFilter.getExtQuery();
					whereConverterUpdateQueryFilter.setExtQuery("");
					AbstractQueryFilter filter = (AbstractQueryFilter) list.get(i);
					filter = filter.updateQueryFilter(updateQuery, doUpdate);
					if (filter != null) {
						newList.add(filter);
					}
					if (extQuery.length() > 0 && whereConverterUpdateQueryFilter.getExtQuery().length() > 0) {
						// Joined with "," for OR and " IN " otherwise, e.g. "a" and then "b" under
						// OR give "a,b".
						extQuery += (getType() == OR ? "," : " IN ") + whereConverterUpdateQueryFilter.getExtQuery();
					}
					if (extQuery.length() == 0 && whereConverterUpdateQueryFilter.getExtQuery().length() > 0) {
						extQuery = whereConverterUpdateQueryFilter.getExtQuery();
					}
					whereConverterUpdateQueryFilter.setExtQuery(extQuery);
				}
				list = newList;
				// Children that return null are dropped; none left gives null, and a single one
				// left replaces this group.
				if (list.isEmpty()) return null;
				if (list.size() == 1) return (AbstractQueryFilter) list.get(0);
				query = toString();
				return this;
			} else {
				for (int i = 0; i < list.size(); i++) {
					AbstractQueryFilter filter = (AbstractQueryFilter) list.get(i);
					// Children get doUpdate false, so the base form returns each of them
					// unchanged; only overrides that act on false change the list.
					filter = filter.updateQueryFilter(updateQuery, false);
					if (filter != null) {
						newList.add(filter);
					}
				}
				String afterQuery = newList.toString();
				// Case is ignored. Only action type 4 swaps in the new children, but any change
				// rebuilds the text and returns here, skipping the base join.
				if (!beforeQuery.equalsIgnoreCase(afterQuery)) {
					if (updateQuery.getActionType() == 4) {
						list = newList;
					}
					query = toString();
					return this;
				}
			}	
		}	
		// Unchanged children, or doUpdate false, fall back to joining this whole group with the
		// update filter.
		return super.updateQueryFilter(updateQuery, doUpdate);
	}

	public void setOpType(int opType) {
		// Also pushes the new op type to children still at zero.
		this.opType = opType;
		for (int i = 0; i < list.size(); i++) {
			AbstractQueryFilter filter = (AbstractQueryFilter) list.get(i);
			updateOpType(filter);
		}
	}

	protected void updateOpType(AbstractQueryFilter filter) {
		// When this filter's op type is 2 nothing is pushed, and a child's own non-zero op type is
		// never overwritten here.
		if (opType != 2 &&
				filter.getOpType() == 0) {
			filter.setOpType(opType);
		}
	}
}
