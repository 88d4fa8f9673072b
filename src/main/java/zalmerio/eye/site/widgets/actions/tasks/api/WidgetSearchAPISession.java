/*
 * Holds the search model, transformer and transformer type for one search API session, and
 * disposes the search data on a background thread.
 */
package zalmerio.eye.site.widgets.actions.tasks.api;

import zalmerio.config.Configuration;
import zalmerio.eye.data.transform.TextTransformer;
import zalmerio.eye.search.SearchModel;

public class WidgetSearchAPISession 
{
	protected SearchModel model = null;
	protected TextTransformer transformer = null;
	protected Integer type = null;

	public TextTransformer getTransformer() 
	{
		return transformer;
	}
	public void setTransformer(TextTransformer transformer) 
	{
		this.transformer = transformer;
	}
	public Integer getType() 
	{
		return type;
	}
	public void setType(Integer type) 
	{
		this.type = type;
	}
	/**
	 * The fields are cleared before the task is queued, so a second call, such as the one from
	 * finalize, finds no transformer and does nothing. When there is no transformer or no result
	 * data model, the model is not disposed either.
	 */
	public void dispose()
	{
		if(transformer != null && transformer.getSearchResultDataModel() != null)
		{
			final TextTransformer t = transformer;
			final SearchModel m = model;
			transformer = null;
			model = null;
			Configuration.generalCacheThreadPool.submit(new Runnable(){
				@Override
				public void run() 
				{
					t.getSearchResultDataModel().dispose();
					if(m != null)
						m.dispose();
				}
			});
			
		}
	}
	@Override
	public void finalize() throws Throwable 
	{
		super.finalize();
		dispose();
	}
	
	public SearchModel getModel() 
	{
		return model;
	}
	public void setModel(SearchModel model) 
	{
		this.model = model;
	}
	
	
}
