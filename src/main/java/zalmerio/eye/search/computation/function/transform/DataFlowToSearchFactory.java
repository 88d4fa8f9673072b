/*
 * Maps a transform target to an adapter: TABLE gets a table adapter, and TRANSACTION and RECORD
 * get null.
 */
package zalmerio.eye.search.computation.function.transform;

public class DataFlowToSearchFactory {

	public static DataFlowToSearchAdapter getDataFlowToSearchAdapter(TransformTo transformTo) {
		if (transformTo == TransformTo.TABLE) {
			return new DataFlowToSearchTableAdapter();
		}
		return null;
	}
}
