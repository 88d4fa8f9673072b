/*
 * Aggregates values from many rows into one collection whose concrete type each subclass picks,
 * and reports it as a single comma-joined string column. processData creates the collection
 * lazily. It adds the members of collection inputs, or the text of other non-empty values, and
 * stops taking input once a positive size limit has been passed. Partial results from separate
 * instances can be merged into one, and clone gives the copy its own collection so the two objects
 * no longer share elements.
 */
package zalmerio.eye.search.computation.function.collections;

import java.util.Collection;

import zalmerio.eye.search.computation.function.SearchDataComputationColumnFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.util.StringUtil;

public abstract class SearchDataComputationCollectionFunction extends SearchDataComputationColumnFunction {

	private static final long serialVersionUID = -1781782010180899543L;

	
	protected Collection collection = null;
	
	protected int maxCollectionSize = 0;

	
	@Override
	protected Object getColumnDataResult()
	{
		// When no data has been seen, the result is an empty string rather than null.
		if (collection == null)
		{
			return "";
		}

		StringBuilder builder = new StringBuilder();
		for (Object t : collection)
		{
			if (builder.length() > 0)
			{
				builder.append(",");
			}

			// Elements are joined in the collection's iteration order, e.g. a and b give "a,b".
			builder.append(t.toString());
		}


		return builder.toString();
	}

	@Override
	protected SearchDataMetaColumnInfo getMetaColumnInfo()
	{
		return new SearchDataMetaColumnInfo("List Unique Values","string","");
	}

	@Override
	public void processData(Object data)
	{
		if (collection == null)
		{
			collection = createCollection();
		}
		// The limit is read through the getter so an override can change it.
		int maxCollectionSize = getMaxCollectionSize();
		// A limit of zero or less means no limit; the test runs before adding, so input is refused
		// only once the size already exceeds the limit.
		if (maxCollectionSize > 0 && collection.size() >  maxCollectionSize) {

			return;
		}

			if (data != null)
			{
				if (data instanceof Collection)
				{
					collection.addAll((Collection) data);
				}
				else
				{
					// Non-collection values are stored by their text, and empty text is skipped.
					String s = data.toString();
					if (StringUtil.isNotEmpty(s))
					{
						collection.add(s);
					}
				}
			}

	}

	
	protected abstract Collection createCollection();

	

	@Override
	public boolean isMergeFunction()
	{
		return true;
	}

	@Override
	public void mergeFunction(SearchDataComputationFunction func) throws Exception
	{
		// The superclass merge runs first, and elements are merged only when the other function is
		// also a collection function.
		super.mergeFunction(func);

		if (func instanceof SearchDataComputationCollectionFunction)
		{
			mergeCollectionFunction((SearchDataComputationCollectionFunction) func);
		}
	}

	protected void mergeCollectionFunction(SearchDataComputationCollectionFunction collectionFunc) throws Exception
	{
		if (collection == null)
		{
			collection = createCollection();
		}
		int maxCollectionSize = getMaxCollectionSize();
		// Same limit rule as in processData.
		if (maxCollectionSize > 0 && collection.size() > maxCollectionSize) {

			return;
		}

		if (collectionFunc.collection != null)
		{
			collection.addAll(collectionFunc.collection);
		}

	}

	@Override
	public long getMemorySize()
	{
		long result = super.getMemorySize();

		if (collection != null)
		{
			for (Object t : collection)
			{
				// Only String elements add to the estimate, one unit per character.
				if (t instanceof String)
				{
					result += t.toString().length();
				}
			}
		}

		return result;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		SearchDataComputationCollectionFunction result = (SearchDataComputationCollectionFunction) super.clone();

		if (result.collection != null)
		{
			// super.clone copied the reference, so a fresh collection of the same kind receives
			// the elements and the two objects stop sharing state.
			result.collection = result.createCollection();
			result.collection.addAll(collection);

		}

		return result;
	}

	public Collection getCollection() {
		return collection;
	}

	public void setCollection(Collection collection) {
		this.collection = collection;
	}

	public int getMaxCollectionSize() {
		return maxCollectionSize;
	}

	public void setMaxCollectionSize(int maxCollectionSize) {
		this.maxCollectionSize = maxCollectionSize;
	}
}
