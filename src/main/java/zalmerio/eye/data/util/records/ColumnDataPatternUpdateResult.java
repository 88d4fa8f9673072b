/*
 * Base for the keys one column yields: results can be merged and rendered as a pattern diff
 * string.
 */
package zalmerio.eye.data.util.records;

public abstract class ColumnDataPatternUpdateResult {
	public abstract void merge(ColumnDataPatternUpdateResult result);
	public abstract String getPatternDiff();
}
