/*
 * Event row for bridge results that resolves a column by name. Keys starting with "ext." go to the
 * extended event data, and all other keys go to an overridable hook that returns null here. The
 * group representative is also exposed under the extended key "Representative".
 */
package zalmerio.eye.search.data.impl.enhancements.bridge;

import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.util.StringUtil;

public class SearchDataModelBridgeEvent extends SearchDataModelEvent {

	private static final long serialVersionUID = -7617784116377342131L;

	@Override
	public Object getDataBySimpleMeta(SearchDataMetaQuery metaQuery) {
		String key = metaQuery == null ? null : metaQuery.getColumnName();
		if (StringUtil.isEmpty(key)) {
			return null;
		}
		// Lookups use the lower-cased key, but the meta fallback gets the original column name:
		// "Ext.Host" tries "ext.host" first, then "Ext.Host".
		key = key.toLowerCase();

		if (key.startsWith("ext.")) {
			Object result = getExtEventData(key);
			if (result == null) {
				if (meta != null) {
					result = meta.getExtraInfoValue(metaQuery.getColumnName());
				}
			}
			return result;
		}
		return getBridgeData(key);
	}

	/**
	 * Hook for subclasses to supply non-"ext." columns; the base returns null, so such columns
	 * read as empty.
	 */
	protected Object getBridgeData(String key) {
		return null;
	}

	@Override
	public Object getExtEventData0(String key) {
		Object extEventData = super.getExtEventData0(key);
		if (extEventData == null) {
			if (groupRepresentative != null && "Representative".equalsIgnoreCase(key)) {
				extEventData = groupRepresentative.getAsString();
			}
		}
		return extEventData;
	}

	@Override
	public boolean isContainsExtEventData0(String key) {
		boolean result = super.isContainsExtEventData0(key);
		if (!result) {
			// Reports the key as present whether or not groupRepresentative is set.
			if( "Representative".equalsIgnoreCase(key)) {
				result = true;
			}
		}
		return result;
	}
}
