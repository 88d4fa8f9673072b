/*
 * Decides whether search events, or single values, match a query string. On the first accept the
 * query is compiled into a QueryFilter, indexed by a record mask with one string column per
 * configured column, and that filter is then kept. Each object is copied into a Record whose
 * fields follow the column order, with numbers turned into strings, and tested by the QueryFilter.
 * Set filter, columns and user context before the first accept, since later changes never rebuild
 * the compiled filter.
 */
package zalmerio.eye.search.computation.function.delegate.view;

import java.util.ArrayList;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.search.data.SearchDataEventFilter;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.site.UserContext;

public class SimpleSearchDataEventFilter extends SearchDataEventFilter {

	private static final long serialVersionUID = 4763712498900895748L;

	protected QueryFilter queryFilter=null;
	protected String filter=null;
	
	/**
	 * One record refilled on every accept call instead of a new one per event.
	 */
	protected zalmerio.eye.data.Record reusableRecord=null;
	
	/**
	 * Transient, so it is not kept when the filter is serialized.
	 */
	protected transient UserContext userContext=null;
	protected boolean allowReuse=true;
	
	
	protected RecordMask createRecordMask()
	{
		// Returns null when there are no columns. Every mask column is typed as string, matching
		// the conversion of numbers to text in accept.
		RecordMask result=null;
		
		if ((columns!=null)&&(columns.length>0))
		{
			ArrayList list=new ArrayList();
			for (int i=0;i<columns.length;i++)
			{
				String name=columns[i].getColumnName();
				MaskColumn col=new MaskColumn("string");
				col.setName(name);
				list.add(col);
			}
			if (list.size()>0)
			{
				result=new RecordMask();
				result.setColumns((MaskColumn[])list.toArray(new MaskColumn[list.size()]));
			}
		}
		
		return result;
	}
	

	public void updateFilter()
	{
		// A null or empty filter leaves queryFilter null, so accept then rejects everything. The
		// null check inside the lock stops a second QueryFilter being built once one exists.
		if ((filter!=null)&&(filter.length()>0))
			synchronized(this)
			{
				if (queryFilter==null)
				{
					queryFilter=new QueryFilter();
					queryFilter.setIndexing(createRecordMask());
					queryFilter.setQuery(filter);
					queryFilter.setUserContext(getUserContext());
					queryFilter.updateFilter();
				}
			}
	}
	
	public boolean accept(Object obj)
	{
		if (obj==null)
			return false;
		
		if (queryFilter==null)
			updateFilter();

		if (queryFilter==null)
			return false;		
	
		// With allowReuse false every call gets a fresh record.
		if (allowReuse)
		{
			if (reusableRecord==null)
			{
				reusableRecord=new zalmerio.eye.data.Record();
			}
		}else
		{
			reusableRecord=new zalmerio.eye.data.Record();
		}

		// A number is tested as its text, e.g. 42 becomes "42", to match the string column types.
		if ( obj instanceof Number)
			obj=obj.toString();
		
		// The value fills one field, lining up with the first mask column.
		Object[] data=new Object[]{obj};
		reusableRecord.setAllFields(data);
		
		return queryFilter.isRecordAccepted(reusableRecord);
	}
	
	@Override
	public boolean accept(SearchDataModelEvent event) {
			
		if (queryFilter==null)
			updateFilter();
	
		if (queryFilter==null)
			return false;		
	
		// This overload keeps reusing the record regardless of allowReuse.
		if (reusableRecord==null)
		{
			reusableRecord=new zalmerio.eye.data.Record();
		}
		
		
		// Without columns all of the event's data is used as it is, with no number conversion; an
		// event with no meta or no data is rejected.
		if (columns==null)
		{
			if (event.getMeta()==null)
				return false;
			
			Object[] data=event.getAllColumnsData();
			if (data==null)
				return false;
			reusableRecord.setAllFields(data);
		}else
		{
			// Field i matches mask column i; a value missing from the event stays null.
			Object[] data=new Object[columns.length];
			for (int i=0;i<data.length;i++)
			{
				data[i] = event.getDataByMeta(columns[i].getMetaQuery());
				if ((data[i]!=null)&&(data[i] instanceof Number))
					data[i]=data[i].toString();					
			}
			reusableRecord.setAllFields(data);
		}
		// The event time is set as the record date before the record is tested.
		reusableRecord.setRecordDate(event.getTime());
		return queryFilter.isRecordAccepted(reusableRecord);
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public boolean isAllowReuse() {
		return allowReuse;
	}

	public void setAllowReuse(boolean allowReuse) {
		this.allowReuse = allowReuse;
	}
	
	

	
}
