/*
 * Forwards navigation, metadata and lifecycle calls to the delegateDataModel field inherited from
 * the base class, which the one-argument constructor sets. Each overridden method first checks for
 * a missing delegate and then does nothing or returns null, 0 or false.
 */
package zalmerio.eye.search.data.impl.common;

import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.SearchResultDataModel;

public class SearchResultDelegateDataModel extends SearchResultDataModel 
{
	private static final long serialVersionUID = 1243332528051498455L;
	
	/**
	 * Leaves the delegate unset, so every call behaves as on an empty model until a delegate is
	 * set.
	 */
	public SearchResultDelegateDataModel()
	{
	}
	
	public SearchResultDelegateDataModel(SearchResultDataModel delegateModel)
	{
		setDelegateDataModel(delegateModel);
	}

	@Override
	public SearchDataModelMeta getMetaData() 
	{
		if ( delegateDataModel != null )
		{
			return delegateDataModel.getMetaData();
		}
		return null;
	}

	@Override
	public long eventsCount() 
	{
		if ( delegateDataModel != null )
		{
			return delegateDataModel.eventsCount();
		}
		return 0;
	}

	@Override
	public void goStart() 
	{
		if ( delegateDataModel != null )
		{
			delegateDataModel.goStart();
		}	
	}

	@Override
	public void goEnd() 
	{
		if ( delegateDataModel != null )
		{
			delegateDataModel.goEnd();
		}
	}

	@Override
	public SearchDataModelOperationResponse next(
			SearchDataModelOperationRequest request) 
	{
		if ( delegateDataModel != null )
		{
			// The inherited transformResult hook runs on each response before it is returned; prev
			// does the same.
			SearchDataModelOperationResponse response = delegateDataModel.next(request);
			transformResult( response );
			return response;
		}
		return null;
	}

	@Override
	public SearchDataModelOperationResponse prev(
			SearchDataModelOperationRequest request) 
	{
		if ( delegateDataModel != null )
		{
			SearchDataModelOperationResponse response = delegateDataModel.prev(request);
			transformResult( response );
			return response;
		}
		return null;
	}

	@Override
	public SearchDataModelRef getRef() 
	{
		if ( delegateDataModel != null )
		{
			return delegateDataModel.getRef();
		}
		return null;
	}

	@Override
	public boolean goToRef(SearchDataModelRef ref) 
	{
		// Gives false when there is no delegate, while the computation-input subclass gives true
		// for refs it does not follow.
		if ( delegateDataModel != null )
		{
			return delegateDataModel.goToRef(ref);
		}
		return false;
	}

	@Override
	public void close() 
	{
		if ( delegateDataModel != null )
		{
			delegateDataModel.close();
		}
	}

	@Override
	public void dispose() 
	{
		if ( delegateDataModel != null )
		{
			delegateDataModel.dispose();
		}
	}

	@Override
	public void cancel() 
	{
		if ( delegateDataModel != null )
		{
			delegateDataModel.cancel();
		}
	}
	
	@Override
	public String getType() 
	{
		if ( delegateDataModel != null )
		{
			return delegateDataModel.getType();
		}
		return null;
	}
}
