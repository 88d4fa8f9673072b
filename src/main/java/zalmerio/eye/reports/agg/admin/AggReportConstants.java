/*
 * Holds the string keys that name each kind of aggregation case, the same values AggReportBuilder
 * declares, plus sort keys for five of those kinds.
 */
package zalmerio.eye.reports.agg.admin;

public class AggReportConstants {
	// define report aggregation case types
	public static final String LOG_MULTI_TYPE              = "logMulti";
	public static final String LOG_CASE_TYPE               = "logAgg";
	public static final String TRAN_CASE_TYPE              = "tranAgg";
	public static final String LOG_DIMS_CASE_TYPE          = "logDimsAgg";
	public static final String LOG_KNOWLEDGE_CASE_TYPE     = "logKnowledgeAgg";
	public static final String LOG_FUNCTION_CASE_TYPE      = "logFunctionAgg";
	public static final String TRAN_FUNCTION_TYPE          = "tranFunctionAgg";
	public static final String LOG_SIMILARITY_CASE_TYPE     = "logSimilarityAgg";
	
	
	/**
	 * Single-digit strings compare the same as their numbers, so sorting by these keys orders log
	 * cases, then dims, knowledge, similarity and function cases.
	 */
	public static final String LOG_CASE_TYPE_SORT              = "0";
		public static final String LOG_DIMS_CASE_TYPE_SORT          = "1";
		public static final String LOG_KNOWLEDGE_CASE_TYPE_SORT     = "2";
		public static final String LOG_SIMILARITY_CASE_TYPE_SORT    = "3";
		public static final String LOG_FUNCTION_CASE_TYPE_SORT      = "4";
		
}
