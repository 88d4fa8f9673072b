package zalmerio.eye.data.comparators;

/**
 * Priority comparator - info first ..... critical last
 * inverse of {@link PriorityComparatorGreatFirst} 
 *
 */
public class PriorityComparatorGreatLast extends ChoiceComparatorGreatLast {

	/**
	 * The priorities array sets the ranking and is passed through unchanged.
	 */
	public PriorityComparatorGreatLast(String[] _priorities) {
		super(_priorities);
	}

}
