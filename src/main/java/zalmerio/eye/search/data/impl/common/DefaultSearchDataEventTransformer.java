/*
 * Passes events through unchanged and gives subclasses a test for total rows. An event counts as a
 * total when its value in the configured total column is a String that starts with totalPrefix.
 * The result meta and the total column are set from outside through the setters.
 */
package zalmerio.eye.search.data.impl.common;

import org.apache.log4j.Logger;

import zalmerio.eye.search.data.SearchDataEventTransformer;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;

public class DefaultSearchDataEventTransformer extends SearchDataEventTransformer
{
	private static final long serialVersionUID = 8814112604737694764L;
	
	protected Logger log = Logger.getLogger(getClass());
	
	protected SearchDataModelMeta resultMeta = null;
	protected SearchDataMetaColumnInfo totalColumn = null;
	/**
	 * With this default, a column value such as "total_hosts" marks a total row.
	 */
	protected String totalPrefix = "total_";
	
	@Override
	public SearchDataModelEvent transform(SearchDataModelEvent event) 
	{
		return event;
	}

	public SearchDataModelMeta getResultMeta() {
		return resultMeta;
	}

	public void setResultMeta(SearchDataModelMeta resultMeta) {
		this.resultMeta = resultMeta;
	}

	public SearchDataMetaColumnInfo getTotalColumn() {
		return totalColumn;
	}

	public void setTotalColumn(SearchDataMetaColumnInfo totalColumn) {
		this.totalColumn = totalColumn;
	}

	public String getTotalPrefix() {
		return totalPrefix;
	}

	public void setTotalPrefix(String totalPrefix) {
		this.totalPrefix = totalPrefix;
	}
	
	protected boolean isTotalEvent(SearchDataModelEvent event) 
	{
		// Without a total column no event counts as a total; non-String values, including null,
		// also give false.
		if ( totalColumn != null )
		{
			SearchDataMetaQuery metaQuery = totalColumn.getMetaQuery();			
			Object dataByMeta = event.getDataByMeta(metaQuery);
			
			if ( dataByMeta instanceof String )
			{
				String str = dataByMeta.toString();
				if ( str != null && str.startsWith(totalPrefix) )
				{
					return true;
				}
			}
		}
		return false;						
	}

}
