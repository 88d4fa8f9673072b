package zalmerio.eye.data.comparators;

import java.util.Comparator;

/**
 * Sorts values by their position in a list of choices: the first choice first, the last choice
 * last. A value matches a choice by its text, ignoring case when no exact match exists; values that
 * are no choice (and nulls) come before all choices.
 * inverse of {@link ChoiceComparatorGreatFirst}
 */
public class ChoiceComparatorGreatLast implements Comparator {

	protected String[] choices;

	public ChoiceComparatorGreatLast(String[] _choices) {
		this.choices = _choices != null ? _choices : new String[0];
	}

	@Override
	public int compare(Object obj1, Object obj2) {
		return Integer.compare(getChoiceIndex(obj1), getChoiceIndex(obj2));
	}

	/**
	 * The index of the value's choice, or -1 when it is none.
	 */
	protected int getChoiceIndex(Object obj) {
		if (obj == null) {
			return -1;
		}
		String str = obj.toString();
		for (int i = 0; i < choices.length; i++) {
			if (str.equals(choices[i])) {
				return i;
			}
		}
		for (int i = 0; i < choices.length; i++) {
			if (str.equalsIgnoreCase(choices[i])) {
				return i;
			}
		}
		return -1;
	}
}
