/*
 * Treats its arguments as pattern and replacement pairs, one ReplaceAllDataTransformer per pair,
 * applied in argument order so each pair sees the previous pair's output. A resulting list yields
 * its first element, or the empty list itself. The transformers are transient and rebuilt lazily
 * on first use after deserialization.
 */
package zalmerio.eye.search.data.format;

import java.util.List;

import zalmerio.eye.data.util.transformers.ReplaceAllDataTransformer;
import zalmerio.eye.search.data.SearchDataModelEvent;

public class SearchDataReplaceFormat extends SearchDataFormat {
	private static final long serialVersionUID = -4074568119941655121L;
	protected transient ReplaceAllDataTransformer[] regExpTrans;
	protected transient boolean isSerInitalized = false;

	public SearchDataReplaceFormat() {
	}

	public SearchDataReplaceFormat(String format) {
		super(format);
	}

	@Override
	public void init() throws Exception {
		parseArgs();
		if (getArgsCount() == 0)
			throw new Exception("No argument was supplied to replace format");
		// An odd count leaves a pattern without a replacement, e.g. three arguments are rejected.
		if (getArgsCount() % 2 == 1)
			throw new Exception("Wrong number of arguments was supplied to replace format");

		// E.g. four arguments give two transformers: i=0 fills slot 0 from args 0 and 1, and i=2
		// fills slot 1 from args 2 and 3.
		regExpTrans = new ReplaceAllDataTransformer[getArgsCount() / 2];
		for (int i = 0; i < getArgsCount(); i+=2)
			regExpTrans[i / 2] = new ReplaceAllDataTransformer(getArgAt(i), getArgAt(i + 1), 0, -1);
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
					// Set before init so a failing init is tried once, and later values pass
					// through unchanged.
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
        Object[] arr = new Object[] { data };
        if (regExpTrans != null) {
            for (int i = 0; i < regExpTrans.length; i++)
                regExpTrans[i].transformDataPattern(arr);
        }
		Object result = arr[0];
		if (result instanceof List) {
			List list = (List)result;
			result = list.size() > 0 ? list.get(0) : list;
		}
		return result;
	}

}
