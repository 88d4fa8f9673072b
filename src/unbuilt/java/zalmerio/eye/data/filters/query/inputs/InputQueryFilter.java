/*
 * Wraps one inner AbstractQueryFilter and delegates search-term building, updating, record
 * acceptance, cloning and sub-filter listing to it, while InputQueryInfo supplies the query text
 * that toString shows. Without an inner filter it yields a null search term and accepts no record.
 */
package zalmerio.eye.data.filters.query.inputs;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import zalmerio.eye.data.filters.query.AbstractQueryFilter;
import zalmerio.eye.util.search.SearchTerm;

public class InputQueryFilter extends AbstractQueryFilter
{	
	private static final long	serialVersionUID	= -14316258301036707L;

	protected AbstractQueryFilter filter = null;
	
	protected boolean isBlock = false;
	
	protected InputQueryInfo info = null;
	
	protected boolean isUpdated = false;
	
	@Override
	public SearchTerm getFilterEntriesAsSearchTerm() 
	{
		SearchTerm result = null;
		
		if(filter!=null)
		{
			result = filter.getFilterEntriesAsSearchTerm();
		}
		
		return result;
	}

	@Override
	public void update() 
	{
		if(filter!=null)
		{
			// The inner filter receives this wrapper's filterColumns before updating, so both work
			// on the same columns.
			filter.setFilterColumns(filterColumns);
			filter.update();
		}
	}
	
	public String toString()
	{
		if(info==null)
		{
			return filter==null?"":filter.toString();
		}
		
		// For example, an info rendering as q with inner text f gives "(q{f})", and with no inner
		// filter just "(q)".
		return "(" + info.toQueryString() + (filter==null?"":"{" + filter.toString() + "}") + ")";
	}

	@Override
	public boolean isRecordAccepted(zalmerio.eye.data.Record rec) 
	{
		return filter==null?false:filter.isRecordAccepted(rec);
	}

	public AbstractQueryFilter getFilter()
	{
		return filter;
	}

	public void setFilter(AbstractQueryFilter filter)
	{
		this.filter = filter;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		InputQueryFilter result = (InputQueryFilter)super.clone();
		
		if(filter!=null)
		{
			// The inner filter is cloned too, so changes to the copy's filter do not reach the
			// original.
			result.filter = (AbstractQueryFilter)filter.clone();
		}
		
		return result;
	}

	@Override
	@JsonIgnore
	public List<AbstractQueryFilter> getQueryFilters()
	{
		List<AbstractQueryFilter> result = super.getQueryFilters();
		
		if(filter!=null)
		{
			List<AbstractQueryFilter> filterResult = filter.getQueryFilters();
			
			if(filterResult!=null)
			{
				// Inner sub-filters are appended to the list returned by super.
				result.addAll(filterResult);
			}
		}
		
		return result;
	}

	public boolean isBlock()
	{
		return isBlock;
	}

	public void setBlock(boolean isBlock)
	{
		this.isBlock = isBlock;
	}

	public InputQueryInfo getInfo()
	{
		return info;
	}

	public void setInfo(InputQueryInfo info)
	{
		this.info = info;
	}	
	
}
