/*
 * Supplies the log-record similarity pair, creating a new LogRecordsSimilarityComputation and a
 * new LogRecordsSimilarityQuery on each call.
 */
package zalmerio.eye.data.util.similarity.records;

import zalmerio.eye.data.util.similarity.admin.SimilarityComputation;
import zalmerio.eye.data.util.similarity.admin.SimilarityFactory;
import zalmerio.eye.data.util.similarity.admin.SimilarityQuery;

public class LogRecordsSimilarityFactory extends SimilarityFactory {

	/**
	 * The type name that LogRecordsSimilarityComputation.getType() reports.
	 */
	public static final String LOG_RECORDS_SIMILARITY_TYPE ="LogRecords";
	
	
	@Override
	public SimilarityComputation getSimilarityComputation() {
		return new LogRecordsSimilarityComputation();
	}

	@Override
	public SimilarityQuery getSimilarityQuery() {
		return new LogRecordsSimilarityQuery();
	}

}
