/*
 * Filters application tags down to the descendants of configured parent tags. init reads options
 * from the arguments. The first call to format resolves the semicolon-separated tag names in
 * argument 0 into a set of descendant names by walking the metadata tree. That set is kept in
 * filtersApps and reused by every later call. Each call keeps only the entries of a list or
 * comma-separated string that are found in the set, and returns them as a list or as a joined
 * string.
 */
package zalmerio.eye.search.data.format;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.search.data.SearchDataModelEvent;

public class ApptagSearchDataFormat extends SearchDataFormat {

	private static final long serialVersionUID = -2875175240654324132L;

	public static final String LIST_RETURN_TYPE = "list";
	public static final String STRING_RETURN_TYPE = "string";
	public static final String SHOULD_INCLUDE_PARENT = "includeParent";
	public static final String FORMAT = "format";

	/**
	 * Parent tag names from argument 0; filled once, on the first format call.
	 */
	protected Set<String> apptagIds = new HashSet<String>();
	/**
	 * Null until the first format call builds it, so null means the tags have not been resolved
	 * yet.
	 */
	protected Set<String> filtersApps = null;
	protected String returnValueType = STRING_RETURN_TYPE;
	protected boolean shouldIncludeParent = false;

	public ApptagSearchDataFormat() {
	}

	public ApptagSearchDataFormat(String format) {
		super(format);
	}

	@Override
	public void init() throws Exception {
		parseArgs();
		if (getArgsCount() < 1) {
			throw new RuntimeException("not enough parameters for apptag format");
		}
		// Only arguments holding '=' are options; others, such as the tag list at index 0, are
		// skipped here.
		for (String arg : args) {
			if (!arg.contains("=")) {
				continue;
			}

			String[] keyVal = arg.split("=");
			String key = keyVal[0].trim();
			String value = keyVal[1].trim();

			if (SHOULD_INCLUDE_PARENT.equalsIgnoreCase(key)) {
				shouldIncludeParent = Boolean.TRUE.toString().equalsIgnoreCase(value);
			} else if (FORMAT.equalsIgnoreCase(key)) {
				// Any value other than "string", in any letter case, selects list output.
				returnValueType = STRING_RETURN_TYPE.equalsIgnoreCase(value) ? STRING_RETURN_TYPE : LIST_RETURN_TYPE;
			} else {
				throw new Exception("Unknown parameter " + key);
			}
		}
	}

	@Override
	public Object format(Object data, SearchDataModelEvent event) {
		// Example: argument 0 "A;B", where A has child C and C has child D, gives {C, D}; with
		// includeParent=true it gives {A, B, C, D}.
		if (filtersApps == null) {
			apptagIds.addAll(Arrays.asList(getArgAt(0).split(";")));

			filtersApps = new HashSet<String>();
			MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
			for (String apptagId : apptagIds) {
				MetaData meta = metaDataMgr.getMetaDataByName(apptagId);
				addAllApptagIdsRecursive(meta.getId(), filtersApps);
			}
			// The parents themselves are removed first, so they appear only when includeParent
			// adds them back.
			filtersApps.removeAll(apptagIds);
			if (shouldIncludeParent) {
				filtersApps.addAll(apptagIds);
			}
		}

		List<String> ret = new ArrayList<String>();
		if (data instanceof List) {
			List list = (List) data;
			for (Object o : list) {
				if (o != null && filtersApps.contains(o.toString())) {
					ret.add((String) o);
				}
			}
		} else if (data instanceof String) {
			// With the set {C, D}, "C,X,A" yields ["C"]; entries are compared without trimming.
			String[] arr = ((String) data).split(",");
			if (arr != null && arr.length > 0) {
				for (String s : arr) {
					if (filtersApps.contains(s)) {
						ret.add(s);
					}
				}
			}
		} else {
			// Values that are neither a list nor a string pass through unformatted.
			return data;
		}

		if (LIST_RETURN_TYPE.equalsIgnoreCase(returnValueType)) {
			return ret;
		} else {
			return String.join(",", ret);
		}
	}

	/**
	 * Walks the metadata tree depth first, adding each descendant's name while recursing by its
	 * id, so the set holds names rather than ids.
	 */
	public void addAllApptagIdsRecursive(String metaId, Set<String> metaChildren) {
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		Set childMetas = metaDataMgr.getMetaDataChildren(metaId);
		for (Object childMeta : childMetas) {
			metaChildren.add(((MetaData) childMeta).getName());
			addAllApptagIdsRecursive(((MetaData) childMeta).getId(), metaChildren);
		}
	}
}
