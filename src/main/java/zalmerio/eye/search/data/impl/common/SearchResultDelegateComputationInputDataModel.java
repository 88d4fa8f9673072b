/*
 * Wraps a delegate model with a creation timestamp and a cache flag. Refs handed out carry that
 * timestamp, and goToRef moves the delegate only for refs whose timestamp matches this model's.
 */
package zalmerio.eye.search.data.impl.common;

import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.SearchResultDataModel;

public class SearchResultDelegateComputationInputDataModel extends SearchResultDelegateDataModel 
{
	private static final long serialVersionUID = 5888635933910033401L;

	/**
	 * Reported by allowCached; stays false unless set.
	 */
	protected boolean allowedCached = false;	
	protected long timestamp = System.currentTimeMillis();
	
	public SearchResultDelegateComputationInputDataModel()
	{
	}
	
	public SearchResultDelegateComputationInputDataModel(SearchResultDataModel delegateModel) 
	{
		super(delegateModel);
	}
	
	@Override
	public boolean allowCached() 
	{
		return isAllowedCached();
	}

	public boolean isAllowedCached() 
	{
		return allowedCached;
	}

	public void setAllowedCached(boolean allowedCached) 
	{
		this.allowedCached = allowedCached;
	}

	@Override
	public boolean goToRef( SearchDataModelRef ref ) 
	{
		if ( ref instanceof SearchResultDelegateComputationInputlRef)
		{
			SearchResultDelegateComputationInputlRef inputRef = (SearchResultDelegateComputationInputlRef)ref;
			// A ref with another timestamp, or a ref of another type, is answered with true, but
			// the delegate position does not move.
			if ( inputRef.getTimestamp() == getTimestamp() )
			{
				return super.goToRef(inputRef.getDelegateRef());
			}
			else
			{
				return true;
			}
		}
		else
		{
			return true;
		}
	}

	@Override
	public SearchDataModelRef getRef() 
	{
		SearchDataModelRef delegateRef = super.getRef();
		// With no delegate position there is no ref; otherwise the delegate's ref is wrapped with
		// this model's timestamp.
		if ( delegateRef == null )
		{
			return null;
		}
		return new SearchResultDelegateComputationInputlRef(getTimestamp(), delegateRef);
	}

	public long getTimestamp() 
	{
		return timestamp;
	}

	public void setTimestamp(long timestamp) 
	{
		this.timestamp = timestamp;
	}
}
