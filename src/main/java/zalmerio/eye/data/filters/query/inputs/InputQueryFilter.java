/*
 * Wraps another query filter and forwards search terms, updates, record checks and query-filter
 * lists to it, optionally attaching input-query metadata that changes how it prints. With no
 * wrapped filter it yields no search term, rejects every record and adds nothing extra to
 * getQueryFilters. Callers set the wrapped filter and the info through setters before use.
 */
package zalmerio.eye.data.filters.query.inputs;

import java.util.List;

import zalmerio.eye.data.filters.query.AbstractQueryFilter;
import zalmerio.eye.util.search.SearchTerm;

public class InputQueryFilter extends AbstractQueryFilter{
	private static final long serialVersionUID = -14316258301036707L;
	protected AbstractQueryFilter filter=null;
	protected boolean isBlock=false;
	protected InputQueryInfo info=null;
	
	protected boolean isUpdated=false;
	public SearchTerm getFilterEntriesAsSearchTerm(){
		SearchTerm result=null;
		if(filter!=null){
			result=filter.getFilterEntriesAsSearchTerm();
		}
		return result;
	}
	public void update() {		
		if (filter!=null){
			// Column selection lives on this wrapper, so it is pushed down before the wrapped
			// filter's own update runs.
			filter.setFilterColumns(filterColumns);
			filter.update();
		}
	}
	public String toString(){
		if (info==null){
			return filter==null?"":filter.toString();
		}else{
			// Example: info named host, mandatory, and a wrapped filter printing abc give
			// ([XI:host,mandatory]{abc}).
			return "("+info.toQueryString()+(filter==null?"":"{"+filter.toString()+"})");
		}
		
	}
	public boolean isRecordAccepted(zalmerio.eye.data.Record rec){
		return filter==null?false:filter.isRecordAccepted(rec);
	}
	public AbstractQueryFilter getFilter() {
		return filter;
	}
	public void setFilter(AbstractQueryFilter filter ) {
		this.filter = filter;	
	}
	public Object clone() throws CloneNotSupportedException {
		// The wrapped filter, if any, is cloned so the copy does not share it.
		InputQueryFilter result= (InputQueryFilter)super.clone();
		result.filter= filter==null?null:(AbstractQueryFilter) filter.clone();
		// The info object is copied by reference, so the original and the copy share one
		// InputQueryInfo.
		return result;
	}
	public List getQueryFilters(){
		List result=super.getQueryFilters();
		// With no wrapped filter, only this filter's own query filters are returned.
		List filterResult=filter==null?null:filter.getQueryFilters();
		if (filterResult!=null)
			result.addAll(filterResult);
		return result;
	}
	public boolean isBlock() {
		return isBlock;
	}
	public void setBlock(boolean isBlock) {
		this.isBlock = isBlock;
	}
	public InputQueryInfo getInfo() {
		return info;
	}
	public void setInfo(InputQueryInfo info) {
		this.info = info;
	}
}
