/*
 * Static helpers that turn restructure column infos into row positions and build string keys from
 * a row's values.
 */
package zalmerio.eye.search.computation.function.restructure;

import java.util.Arrays;
import java.util.stream.Collectors;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchDataModelMeta;

public class RestructureUtil {

	/**
	 * Joins the values at the given indices with "_". For example, indices {0,2} over row
	 * {"a",5,null} give "a_null", because String.valueOf turns null into "null".
	 */
	public static String getKey(int[] colIndices, Object[] oldData) {
		return Arrays.stream(colIndices).mapToObj(i->String.valueOf(oldData[i]))
				.collect(Collectors.joining("_"));
	}

	public static int[] getColumnIndices(SearchDataModelMeta metaData,
			SearchComputationColumnInfo[] restructureXColumnInfos) {
		// Slot i of the result belongs to column info i, and each index from getColumnIndexByMeta
		// is stored without a check.
		int[] colIndices = new int[restructureXColumnInfos.length];
		for(int i=0;i<restructureXColumnInfos.length;i++) {
			SearchComputationColumnInfo searchDataMetaColumnInfo = restructureXColumnInfos[i]; 
			int columnIndexByMeta = metaData.getColumnIndexByMeta(searchDataMetaColumnInfo.getMetaQuery());
			colIndices[i] = columnIndexByMeta;
		}
		return colIndices;
	}
}
