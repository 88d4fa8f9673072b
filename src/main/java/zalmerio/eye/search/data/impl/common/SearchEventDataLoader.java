/*
 * Fills data into an event; implementations may also save and restore state as a string, which by
 * default is empty and ignored.
 */
package zalmerio.eye.search.data.impl.common;

import zalmerio.eye.search.data.SearchDataModelEvent;

public interface SearchEventDataLoader 
{
	public void fillEventData ( SearchDataModelEvent event ) throws Exception;
	
	default public String toPersistency ( SearchDataModelEvent nextEvent  )
	{
		return "";
	}
	
	default public void fromPersistency ( String persistency )
	{
		
	}
	
}
