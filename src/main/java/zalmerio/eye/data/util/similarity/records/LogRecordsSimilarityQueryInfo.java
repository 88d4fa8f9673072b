/*
 * Carries the settings a log-record similarity query reads: the LogBrowsingManager that records
 * come from and the sets of columns to include or exclude. Both sets start empty rather than null,
 * though the setters accept null.
 */
package zalmerio.eye.data.util.similarity.records;

import java.util.HashSet;
import java.util.Set;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.util.similarity.admin.SimilarityQueryInfo;

public class LogRecordsSimilarityQueryInfo extends SimilarityQueryInfo {

	protected LogBrowsingManager lbm;
	
	protected Set includeColumns = new HashSet();
	protected Set excludeColumns = new HashSet();
	public LogBrowsingManager getLbm() {
		return lbm;
	}
	public void setLbm(LogBrowsingManager lbm) {
		this.lbm = lbm;
	}

	public Set getIncludeColumns() {
		return includeColumns;
	}
	public void setIncludeColumns(Set includeColumns) {
		this.includeColumns = includeColumns;
	}
	
	public Set getExcludeColumns() {
		return excludeColumns;
	}
	public void setExcludeColumns(Set excludeColumns) {
		this.excludeColumns = excludeColumns;
	}
	
	
}
