/*
 * Declares an empty metadata type that AnalyzerResult holds alongside its result data.
 */
package zalmerio.eye.analytics.analyzer;

public class AnalyzerResultMetaData {

}
