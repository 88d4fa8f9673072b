package zalmerio.eye.data.comparators;

/**
 * Priority comparator - critical first .....info last
 * inverse of {@link PriorityComparatorGreatLast} 
 *
 */
public class PriorityComparatorGreatFirst extends ChoiceComparatorGreatFirst {

	/**
	 * The priorities array sets the ranking and is passed through unchanged.
	 */
	public PriorityComparatorGreatFirst(String[] _priorities) {
		super(_priorities);
	}
}
