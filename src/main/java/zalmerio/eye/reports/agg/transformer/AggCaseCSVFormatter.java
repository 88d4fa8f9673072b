/*
 * Sets up comma-delimited, double-quoted fields with a .csv suffix and a quote-doubling
 * replacement entry.
 */
package zalmerio.eye.reports.agg.transformer;

public class AggCaseCSVFormatter extends AggCaseFormatter {

	public AggCaseCSVFormatter() {
		setFilePostFix(".csv");
		setDelim(",");
		strReplacments.put("\"", "\"\"");
		setPreVal("\"");
		setPostVal("\"");

	}

}
