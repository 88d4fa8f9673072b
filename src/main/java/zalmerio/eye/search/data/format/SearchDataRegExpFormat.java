/*
 * Formats a value with the regular expression given as argument 0, through a RegExpDataTransformer
 * set to multi-line mode. When the transformer leaves a list, the first element is returned, or
 * the empty list itself. The transformer is transient, so a deserialized instance calls init
 * lazily on its first formatted value.
 */
package zalmerio.eye.search.data.format;

import java.util.List;

import zalmerio.eye.data.util.transformers.RegExpDataTransformer;
import zalmerio.eye.search.data.SearchDataModelEvent;

public class SearchDataRegExpFormat extends SearchDataFormat {
	private static final long serialVersionUID = 7891585277764077591L;
	protected transient RegExpDataTransformer regExpTrans;
	/**
	 * Allows a single lazy init attempt; after a failure, values pass through unchanged.
	 */
	protected transient boolean isSerInitalized = false;

	public SearchDataRegExpFormat() {
	}

	public SearchDataRegExpFormat(String format) {
		super(format);
	}

	@Override
	public void init() throws Exception {
		parseArgs();
		if (getArgsCount() == 0)
			throw new Exception("No argument was supplied to regexp format");

		regExpTrans = new RegExpDataTransformer(getArgAt(0), 0, -1);
		regExpTrans.setUseMultiLine(true);
	}

	@Override
	public Object format(Object data, SearchDataModelEvent event) {
		if (data == null)
			return null;
		if (regExpTrans == null) {
			if (isSerInitalized) {
				return data;
			} else {
				try {
					// Set before init so a failing init is not retried for every value.
					isSerInitalized = true;
					init();
				} catch (Exception e) {
					log.error("Failed to initialize with format " + format, e);
					return data;
				}
			}
		}
        if (regExpTrans == null)
            return data;
        // The transformer works on the array in place, so the result is read back from slot 0.
        Object[] arr = new Object[] { data };
		regExpTrans.transformDataPattern(arr);
		Object result = arr[0];
		if (result instanceof List) {
			List list = (List)result;
			result = list.size() > 0 ? list.get(0) : list;
		}
		return result;
	}

}
