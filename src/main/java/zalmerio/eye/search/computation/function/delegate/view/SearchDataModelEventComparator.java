/*
 * Orders search result events by the value each holds for one column, used as a view sort
 * comparator alone or combined with others. Nulls sort after all values, and Double NaN after
 * other doubles, in either direction. Comparable values of the same class use their natural order.
 * Anything else, strings included, is compared as lowercased text by an alphanumeric comparator.
 * The forward flag reverses only that value comparison.
 */
package zalmerio.eye.search.computation.function.delegate.view;

import java.util.Comparator;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.util.comparators.AlphabeticWithNumComparator;

public class SearchDataModelEventComparator 
	implements Comparator<Object>
{
	
	/**
	 * One instance shared by every comparator of this class.
	 */
	protected static AlphabeticWithNumComparator alphabeticWithNumComparator=new AlphabeticWithNumComparator();
	
	/**
	 * Must be set before compare receives an event, because its meta query is read without a null
	 * check.
	 */
	protected SearchComputationColumnInfo column=null;
	protected boolean forward=true;

	public SearchDataModelEventComparator() {
		super();
	}

	
	
	public SearchDataModelEventComparator(SearchComputationColumnInfo column,
			boolean forward) {
		super();
		this.column = column;
		this.forward = forward;
	}



	@Override
	public int compare(Object o0,Object o1) {

		// Null items go last whatever the direction, because these returns come before the
		// reversal at the end.
		if (o0==o1)
			return 0;
		
		if (o0==null)
			return 1;
		if (o1==null)
			return -1;
		
		
			Object obj0=o0;
			Object obj1=o1;
			
			// Objects that are not events are compared as they are, so plain values can be mixed
			// with events.
			if (o0 instanceof SearchDataModelEvent)
				obj0=((SearchDataModelEvent)o0).getDataByMeta(column.getMetaQuery());
			
			if (o1 instanceof SearchDataModelEvent)
				obj1=((SearchDataModelEvent)o1).getDataByMeta(column.getMetaQuery());
			
			if (obj0==obj1)
				return 0;
			
			if (obj0==null)
				return 1;
			if (obj1==null)
				return -1;
			
			// NaN goes after every other double, again independent of direction; two NaNs compare
			// equal.
			if ((obj0 instanceof Double)&&(obj1 instanceof Double))
			{
				boolean isNan0=Double.isNaN((Double)obj0);
				boolean isNan1=Double.isNaN((Double)obj1);
				if (isNan0&&isNan1)
					return 0;
				if (isNan0)
					return 1;
				if (isNan1)
					return -1;
			}
			
			int result=-1;
			// Strings skip natural ordering so text always compares case-insensitively. Values of
			// different classes, e.g. Integer 5 and Long 10, are compared as the texts "5" and
			// "10".
			if ((obj0 instanceof Comparable)&&(!(obj0 instanceof String)))
			{
				if (obj0.getClass().equals(obj1.getClass()))
				{
					result=((Comparable)obj0).compareTo(obj1);
				}else
				{
					result=alphabeticWithNumComparator.compare(obj0.toString().toLowerCase(), obj1.toString().toLowerCase());
				}
			}else
			{
				result=alphabeticWithNumComparator.compare(obj0.toString().toLowerCase(), obj1.toString().toLowerCase());
			}
			
			// Only the value result is reversed; null and NaN placement stays fixed.
			if (!isForward())
				result=-result;
			
			return result;
	}



	public SearchComputationColumnInfo getColumn() {
		return column;
	}



	public void setColumn(SearchComputationColumnInfo column) {
		this.column = column;
	}



	public boolean isForward() {
		return forward;
	}



	public void setForward(boolean forward) {
		this.forward = forward;
	}
	
	
	
}
