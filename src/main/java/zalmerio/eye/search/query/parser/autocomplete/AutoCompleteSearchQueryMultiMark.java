package zalmerio.eye.search.query.parser.autocomplete;

import java.util.ArrayList;
import java.util.List;

/**
 * A span of the query text where marks overlap: it carries every type and every error message of
 * the marks it stands for. The first error added is also the mark's own error.
 */
public class AutoCompleteSearchQueryMultiMark extends AutoCompleteSearchQueryMark {

	protected List<Integer> types = new ArrayList<Integer>();
	protected List<String> errors = new ArrayList<String>();

	public AutoCompleteSearchQueryMultiMark() {
	}

	public List<Integer> getTypes() {
		return types;
	}

	public void addType(int type) {
		if (types.isEmpty()) {
			setType(type);
		}
		types.add(type);
	}

	public List<String> getErrors() {
		return errors;
	}

	/**
	 * Null or empty messages are not errors and are skipped.
	 */
	public void addError(String error) {
		if (error == null || error.length() == 0) {
			return;
		}
		if (!isError()) {
			setError(error);
		}
		errors.add(error);
	}
}
