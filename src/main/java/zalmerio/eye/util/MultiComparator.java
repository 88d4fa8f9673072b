/*
 * Comparator that chains others: each pair goes to each comparator in turn and the first nonzero
 * result decides, so later ones only break ties; with no array set, every pair compares equal.
 */
package zalmerio.eye.util;

import java.util.Comparator;

public class MultiComparator implements Comparator{
	protected Comparator[] comparators = null;
	
	public MultiComparator() {		
	}
	
	public MultiComparator(Comparator[] comparators) {
		this.comparators = comparators;
	}
	
	public int compare(Object first, Object second) {
		if(comparators == null) {
			return 0;
		}
		
		int result = 0;
		for(int i = 0; result == 0 && i < comparators.length; i++) {
			Comparator comp = comparators[i];
			result = comp.compare(first, second);
		}				
		return result;
	}

	public Comparator[] getComparators() {
		return comparators;
	}

	public void setComparators(Comparator[] comparators) {
		this.comparators = comparators;
	}

}
