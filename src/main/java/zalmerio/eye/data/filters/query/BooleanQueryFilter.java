/*
 * Combines child query filters under one AND or OR operator and presents them as a single filter.
 * Column settings and the op type flow down to the children, while mark filters, query filters,
 * record checks, query text and search terms are gathered back up from them. getSourcesQueries
 * merges each child's per-source queries and overall query into one response, joining the parts
 * with the operator. updateQueryFilter rewrites the children and can collapse this node to its
 * sole child or to null.
 */
package zalmerio.eye.data.filters.query;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zalmerio.eye.data.filters.AbstractFilter;
import zalmerio.eye.util.search.SearchTerm;

public class BooleanQueryFilter extends AbstractQueryFilter {

	private static final long serialVersionUID = -3551385272960240469L;
	
	/**
	 * Codes held in type; getStringType gives " OR " for any value other than AND.
	 */
	public static final int AND=1;
	public static final int OR=2;
	/**
	 * Children in insertion order; clone gives each copy its own cloned children.
	 */
	protected ArrayList<AbstractQueryFilter> list =new ArrayList<AbstractQueryFilter>();
	protected int type=AND;

	public BooleanQueryFilter() {
		super();
	}
	
	@Override
	public void update(){
		for(int i=0;i<list.size();i++){
			AbstractQueryFilter filter=list.get(i);
			filter.setFilterColumns(filterColumns);
			filter.update();
		}
	}
	
	/**
	 * Returns null, not an empty list, when no child yields any mark filters.
	 */
	public List<AbstractFilter> getMarkFilters(){
		ArrayList<AbstractFilter> result=null;
		if(list!=null){
			for(int i=0;i<list.size();i++){
				AbstractQueryFilter filter=list.get(i);
				List<AbstractFilter> tmp=filter.getMarkFilters();
				if(tmp!=null&&!tmp.isEmpty()){
					if(result==null){
						result=new ArrayList<AbstractFilter>();
					}
					result.addAll(tmp);
				}
			}
		}
		return result;
	}
	
	@JsonIgnore
	@Override
	public List<AbstractQueryFilter> getQueryFilters(){
		// Children's lists are appended to the list from super, so that list must be modifiable.
		List<AbstractQueryFilter> result=super.getQueryFilters();;
		if(list!=null){
			for(int i=0;i<list.size();i++){
				AbstractQueryFilter filter=list.get(i);
				List<AbstractQueryFilter> l=filter.getQueryFilters();
				if(l!=null&&!l.isEmpty()){
					result.addAll(l);
				}
			}
		}
		return result;
	}

	/**
	 * map maps a source key to its combined query, and allBuffer collects the overall query; both
	 * are joined with the operator child by child, in list order.
	 */
	public QueryFilterSourcesResponse getSourcesQueries(QueryFilterSourcesRequest request)
			throws Exception {
		
		StringBuffer allBuffer=new StringBuffer();
		HashMap map=new HashMap();
		boolean haveResult=false;
		boolean multiAll=false;
		HashSet ignoreSources=new HashSet();
		HashSet emptySources=new HashSet();
		Set<String> savedSearchSet=null;
		boolean sourcesOnly=false;
		if(list.size()>0){
			boolean isUseSource=false;
			for(int i=0;i<list.size();i++){
				AbstractQueryFilter filter=list.get(i);
				QueryFilterSourcesResponse res=filter.getSourcesQueries(request);
				// A single child's response is returned unchanged, before any merging.
				if(list.size()==1){
					return res;
				}
				String prevAll=allBuffer.toString();
				// A child with no response still adds its own text (toString when isOpt, else
				// query) to the overall query.
				String filterAllQuery=res!=null?res.getAllQuery():(filter.isOpt?filter.toString():filter.query);
				if(filterAllQuery!=null){
					if(allBuffer.length()>0){
						allBuffer.append(isAndType()?" AND ":" OR ");
						multiAll=true;
					}
					allBuffer.append(filterAllQuery);
				}
				if(res!=null){
					// Set once any child's response has no overall query; under AND this drops the
					// merged overall query at the end.
					sourcesOnly=sourcesOnly||res.getAllQuery()==null;
					haveResult=true;
					if(res.getIgnoreSources()!=null){
						ignoreSources.addAll(res.getIgnoreSources());
					}
					if(res.getEmptySources()!=null){
						emptySources.addAll(res.getEmptySources());
					}
					if(res.getSavedSearches()!=null){
						if(savedSearchSet==null) savedSearchSet=new HashSet<>();
						savedSearchSet.addAll(res.getSavedSearches());
					}
					HashMap filterMap=res.getSourcesToQueries();
					HashMap tmpMap=new HashMap();
					// sources new to this filter are combined with the query collected so far
					for(Iterator iterator=filterMap.entrySet().iterator();iterator.hasNext();){
						Map.Entry entry=(Map.Entry) iterator.next();
						Object key=entry.getKey();
						// Example: if the first child gave overall query "a" and the second brings
						// new source s2 with query "y", s2 becomes "(a AND y)", with y bracketed
						// if needToAddBrackets says so. This step also overwrites this.query.
						if(prevAll.length()>0&&!map.containsKey(key)){
							String val=(String) entry.getValue();
							if(needToAddBrackets(val))val="("+val+")";
							this.query="("+prevAll+getStringType()+val+")";
							tmpMap.put(key, this.query);
						}else{
							String val=(String) entry.getValue();
							val="("+val+")";
							tmpMap.put(key, val);
						}
					}
					for(Iterator iterator=tmpMap.entrySet().iterator();iterator.hasNext();){
						Map.Entry entry=(Map.Entry) iterator.next();
						Object key=entry.getKey();
						String query=(String) map.get(key);
						if(query!=null){
							String val=(String) entry.getValue();
							if(needToAddBrackets(val))val="("+val+")";
							query+=getStringType()+val;
							map.put(key, query);
						}else{
							// Under AND, once an earlier child has supplied sources, a source
							// first seen now is dropped instead of added.
							if(isAndType()&&isUseSource){
								continue;
							}
							String val=(String) entry.getValue();
							if(needToAddBrackets(val))val="("+val+")";
							map.put(key, val);
						}
					}
					// with AND only sources known to every filter remain
					if(isAndType()&&!ignoreEmptyColumns){
						Iterator iterator=map.keySet().iterator();
						for(;iterator.hasNext();){
							String key=(String) iterator.next();
							if(!filterMap.containsKey(key)){
								iterator.remove();
							}
						}
					}
					isUseSource=!ignoreEmptyColumns;
				}else{
					// A child with text but no response is joined with the operator onto every
					// source query gathered so far.
					if(filterAllQuery!=null){
						HashMap allMap=new HashMap();
						for(Iterator iterator=map.entrySet().iterator();iterator.hasNext();){
							Map.Entry entry=(Map.Entry) iterator.next();
							Object key=entry.getKey();
							String query="("+filterAllQuery+getStringType()+entry.getValue()+")";
							allMap.put(key, query);
						}
						map=allMap;
					}
				}
			}
		}
		if(haveResult){
			QueryFilterSourcesResponse res=new QueryFilterSourcesResponse();
			res.addIgnoreSources(ignoreSources);
			res.addEmptySources(emptySources);
			res.setSavedSearches(savedSearchSet);
			// Brackets the overall query only when more than one part was joined.
			if(multiAll) allBuffer=new StringBuffer("("+allBuffer.toString()+")");
			String allQuery=allBuffer.toString();
			if(allQuery.length()>0){
				if(isAndType()&&sourcesOnly){
					res.setAllQuery(null);
				}else{
					res.setAllQuery(allQuery);
				}
			}
			res.setSourcesToQueries(map);
			return res;
		}
		// Null when no child returned a response, including when the list is empty.
		return null;
	}

	protected String getStringType() {
		return isAndType()?" AND ":" OR ";
	}

	public String toString(){
		StringBuffer buffer=new StringBuffer();
		buffer.append("(");
		for(int i=0;i<list.size();i++){
			AbstractQueryFilter filter=list.get(i);
			if(i>0){
				buffer.append(isAndType()?" AND ":" OR ");
			}
			buffer.append(filter.toString());
		}
		buffer.append(")");
		return buffer.toString();
	}

	/**
	 * Op codes 1 and 2 follow AND and OR. Children returning null are skipped, and an empty list
	 * gives null.
	 */
	public SearchTerm getFilterEntriesAsSearchTerm() {
		SearchTerm result=null;
		if(!isEmpty()){
			result=new SearchTerm();
			int op=isAndType()?1:2;
			for(int i=0;i<list.size();i++){
				AbstractQueryFilter filter=list.get(i);
				SearchTerm childTerm=filter.getFilterEntriesAsSearchTerm(); 
				if(childTerm!=null){
					result.addSearchTerm(childTerm, op);
				}
			}
		}
		return result;
	}

	public boolean isEmpty(){
		return list.isEmpty();
	}
	
	/**
	 * An empty list gives false. The fold runs left to right without short-circuiting, so every
	 * child is evaluated; with a type that is neither AND nor OR, the first child's result stands.
	 */
	public boolean isRecordAccepted(zalmerio.eye.data.Record rec){
		boolean result=false;
		for(int i=0;i<list.size();i++){
			AbstractQueryFilter filter=list.get(i);
			boolean filterResult=filter.isRecordAccepted(rec);
			if(i==0){
				result=filterResult;
			}else if(isAndType()){
				result=result&&filterResult;
			}else if(isOrType()){
				result=result||filterResult;
			}
		}
		return result;
	}
	
	/**
	 * The new child also takes this node's opType through updateOpType.
	 */
	public void addFilter(AbstractQueryFilter filter){
		list.add(filter);
		updateOpType(filter);
	}

	public void setAndType() {
		this.type = AND;
	}

	public void setOrType() {
		this.type = OR;
	}

	public void setType(int type){
		this.type = type;
	}

	public boolean isAndType(){
		return this.type == AND;
	}

	public boolean isOrType(){
		return this.type == OR;
	}

	public int getType(){
		return this.type;
	}

	public Object clone() throws CloneNotSupportedException {
		BooleanQueryFilter result=(BooleanQueryFilter)super.clone();
		ArrayList l = new ArrayList();
		for(int i=0;i<list.size();i++){
			AbstractQueryFilter filter=list.get(i);
			filter=(AbstractQueryFilter)filter.clone();
			l.add(filter);
		}
		result.list=l;
		return result;
	}
	
	public AbstractQueryFilter updateQueryFilter(UpdateQueryFilter updateQuery,boolean doUpdate){
		if(doUpdate&&updateQuery!=null){
			// Text of the children before the update, compared afterwards to detect a change.
			String beforeQuery=list.toString();

			ArrayList newList=new ArrayList();
			// converter action: collect the children's external query parts
			if(updateQuery.getActionType()==UpdateQueryFilter.CONVERT_WHERE_TO_SIMPLE_ACTION_TYPE){
				WhereConverterUpdateQueryFilter whereConverterUpdateQueryFilter=(WhereConverterUpdateQueryFilter) updateQuery;
				for(int i=0;i<list.size();i++){
					String extQuery=whereConverterUpdateQueryFilter.getExtQuery();
					whereConverterUpdateQueryFilter.setExtQuery("");						
					AbstractQueryFilter filter=list.get(i);
					filter=filter.updateQueryFilter(updateQuery,doUpdate);
					if(filter!=null){
						newList.add(filter);
					}
					if(extQuery.length()>0&&whereConverterUpdateQueryFilter.getExtQuery().length()>0){
						extQuery+=(getType()==OR?",":" IN ")+whereConverterUpdateQueryFilter.getExtQuery(); 
					}
					if(extQuery.length()==0&&whereConverterUpdateQueryFilter.getExtQuery().length()>0){
						extQuery=whereConverterUpdateQueryFilter.getExtQuery();
					}
					whereConverterUpdateQueryFilter.setExtQuery(extQuery);
				}
				this.list=newList;
				// Null when every child dropped out; a lone remaining child replaces this node;
				// otherwise query is rebuilt from the new list.
				if(this.list.isEmpty()){
					return null;
				}else if(this.list.size()==1){
					return list.get(0);
				}else{
					this.query=toString();
					return this;
				}
			}
			// Other actions call the children with doUpdate false. The list is swapped only for
			// REPLACE, but query is rebuilt whenever the text changed.
			for(int i=0;i<list.size();i++){
				AbstractQueryFilter filter=list.get(i);
				filter=filter.updateQueryFilter(updateQuery,false);
				if(filter!=null){
					newList.add(filter);
				}
			}
			String afterQuery=newList.toString();
			if(!beforeQuery.equalsIgnoreCase(afterQuery)){
				if(updateQuery.getActionType()==UpdateQueryFilter.REPLACE_ACTION_TYPE){
					this.list=newList;
				}
				this.query=toString();
				return this;
			}
		}
		// Reached when doUpdate is false, updateQuery is null, or nothing changed.
		return super.updateQueryFilter(updateQuery, doUpdate);
	}

	@Override
	public void setOpType(int opType){
		// Re-applies the new opType to every existing child.
		this.opType=opType;
		for(int i=0;i<list.size();i++){
			AbstractQueryFilter filter=list.get(i);
			updateOpType(filter);
		}
	}

	protected void updateOpType(AbstractQueryFilter filter){
		// Copies opType to the child only when this node's value is not 2 and the child's is still
		// 0.
		if(opType!=2&&filter.getOpType()==0){
			filter.setOpType(opType);
		}
	}
	
}
