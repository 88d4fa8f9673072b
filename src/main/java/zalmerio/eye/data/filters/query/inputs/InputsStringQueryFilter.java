/*
 * Builds one string filter from several filters added in order. It concatenates their query text
 * into query and their unwrapped query text into entry, and keeps the list of added filters.
 */
package zalmerio.eye.data.filters.query.inputs;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.data.filters.query.AbstractQueryFilter;
import zalmerio.eye.data.filters.query.StringQueryFilter;

public class InputsStringQueryFilter extends StringQueryFilter{

	private static final long serialVersionUID = -80249365189258198L;
	protected List<AbstractQueryFilter> stringsQueries=new ArrayList<AbstractQueryFilter>();
	protected boolean isInit=false;
	public InputsStringQueryFilter(){
		
	}
	public List<AbstractQueryFilter> getStringsQueries() {
		return stringsQueries;
	}

	public void setStringsQueries(List<AbstractQueryFilter> stringsQueries) {
		this.stringsQueries = stringsQueries;
	}
	public void addStringQueryFilter(AbstractQueryFilter filter){
		// Only the first StringQueryFilter added sets isEquals. InputQueryFilter is not a
		// StringQueryFilter, so it never sets it.
		if (!isInit && filter instanceof StringQueryFilter){
			StringQueryFilter stringFilter=(StringQueryFilter)filter;
			this.isEquals=stringFilter.isEquals();
			isInit=true;
		}
		String filterEntry = filter.getQuery();
		if(filter instanceof InputQueryFilter){
			// For a wrapper, entry takes the wrapped filter's query while query keeps the
			// wrapper's own.
			filterEntry = ((InputQueryFilter)filter).getFilter().getQuery();
		}
		this.query+=filter.getQuery();
		this.entry+=filterEntry;
		stringsQueries.add(filter);
	}
}
