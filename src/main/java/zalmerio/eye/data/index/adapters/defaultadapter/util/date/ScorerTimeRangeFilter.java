/*
 * Decides whether a millisecond time passes a tree of time-range filters. A node with its own
 * CalendarRangeFilter list accepts a time when any one of those filters accepts it, and its
 * children are then ignored. A node with no filters combines its children's results with AND or
 * OR, as chosen by childrenOperator. A node with neither filters nor children accepts every time.
 * clone copies the whole tree, so a copy can be changed without touching the source.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.util.date;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.data.filters.CalendarRangeFilter;

public class ScorerTimeRangeFilter implements Cloneable{
	protected List<CalendarRangeFilter> filters = null;
	protected List<ScorerTimeRangeFilter> children= null;
	
	/**
	 * 1 means AND and 2 means OR. The default of 1 makes a new node combine its children with AND.
	 */
	protected int childrenOperator = 1;

	public ScorerTimeRangeFilter() {
		
	}
	
	public boolean isTimeValid(long d) {
		if (filters == null || filters.size() == 0) {
			//no filter we assume time valid
			
			if (children != null && children.size() > 0) {
				
				boolean result = false;
				for (int i = 0; i < children.size(); i++) {
					ScorerTimeRangeFilter filter = children.get(i);
					boolean filterResult = filter.isTimeValid(d);
					
					// The first child only seeds the result, so a node with a single child returns
					// that child's answer unchanged.
					if (i == 0) {
						result = filterResult;
					} else if (isAndType()) {
						result = result && filterResult;
						// AND stops at the first failing child. With children returning true,
						// false, true, the method returns false after the second child.
						if (!result) {
							return result;
						}
					} else if (isOrType()) {
						// OR does not stop early, so every child is evaluated.
						result = result || filterResult;
					}				
				}
				
				return result;
			} else {
				return true;
			}
		} else {
			// The node's own filters are ORed, so one match is enough and an empty match list
			// gives false.
			for (int i = 0; i < filters.size(); i++) {
				if (filters.get(i).isTimeValid(d)) {
					return true;
				}
			}
			
			return false;
		} 
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
	    // super.clone copies childrenOperator and the list references. The two blocks below then
	    // replace those lists with new ones holding cloned elements.
	    ScorerTimeRangeFilter result = (ScorerTimeRangeFilter) super.clone();
	    
	    if (filters != null) {
	    	ArrayList l = new ArrayList();
	    	
	    	for (int i = 0; i < filters.size(); i++) {
	    		CalendarRangeFilter filter = filters.get(i);
	    		filter = (CalendarRangeFilter)filter.clone();
	    		
	    		l.add(filter);
	    	}
	    	
	    	result.filters = l;
	    }
	    
	    if (children != null) {
	    	ArrayList l = new ArrayList();
	    	
	    	for (int i = 0; i < children.size(); i++) {
	    		ScorerTimeRangeFilter filter = children.get(i);
	    		// The recursive clone copies every level of the subtree.
	    		filter = (ScorerTimeRangeFilter)filter.clone();
	    		
	    		l.add(filter);
	    	}
	    	
	    	result.children = l;
	    }
	    
	    
	    return result;
	}

	public void setAndType() {
		childrenOperator = 1;
	}
	
	public void setOrType() {
		childrenOperator = 2;
	}
	
	public boolean isAndType() {
		return childrenOperator == 1;
	}
	
	public boolean isOrType() {
		return childrenOperator == 2;
	}

	public void addChild(ScorerTimeRangeFilter child) {
		if (children == null) {
			children = new ArrayList<ScorerTimeRangeFilter>();
		}
		
		children.add(child);
	}
	
	public List<CalendarRangeFilter> getFilters() {
		return filters;
	}

	public void setFilters(List<CalendarRangeFilter> filters) {
		this.filters = filters;
	}

	public List<ScorerTimeRangeFilter> getChildren() {
		return children;
	}

	public void setChildren(List<ScorerTimeRangeFilter> children) {
		this.children = children;
	}

	public int getChildrenOperator() {
		return childrenOperator;
	}

	public void setChildrenOperator(int childrenOperator) {
		this.childrenOperator = childrenOperator;
	}
}
