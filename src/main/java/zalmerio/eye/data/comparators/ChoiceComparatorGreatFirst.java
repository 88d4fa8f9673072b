package zalmerio.eye.data.comparators;

/**
 * Sorts values by their position in a list of choices, the last choice first and the first choice
 * last; values that are no choice (and nulls) come after all choices.
 * inverse of {@link ChoiceComparatorGreatLast}
 */
public class ChoiceComparatorGreatFirst extends ChoiceComparatorGreatLast {

	public ChoiceComparatorGreatFirst(String[] _choices) {
		super(_choices);
	}

	@Override
	public int compare(Object obj1, Object obj2) {
		return super.compare(obj2, obj1);
	}
}
