/*
 * One time bucket holding a list of issue counts kept in issue order. Merging another bucket first
 * applies the parent's earliest-time rule, then combines the two issue lists by a sorted merge
 * that sums the counts of matching issues. clone rebuilds the issue list from clones of each
 * issue, and getMemorySize adds a per-issue overhead to each issue's own estimate.
 */
package zalmerio.eye.data.common.prepared.types;

import io.jsonwebtoken.lang.Collections;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.data.common.prepared.PreparedDataResult;
import zalmerio.eye.data.common.prepared.PreparedTimeDataResult;
import zalmerio.eye.util.DateUtil;

public class AnalyticsPreparedDataResult extends PreparedTimeDataResult {
	private static final long serialVersionUID = -517652850116748681L;

	protected List<AnalyticsIssuePreparedDataResult> preparedIssueDataResults = null;

	public AnalyticsPreparedDataResult() {
	}

	public List<AnalyticsIssuePreparedDataResult> getPreparedIssueDataResults() {
		return preparedIssueDataResults;
	}

	/**
	 * Stores the given list itself; merge expects it sorted in the issues' compareTo order.
	 */
	public void setPreparedIssueDataResults(List<AnalyticsIssuePreparedDataResult> preparedDataResults) {
		this.preparedIssueDataResults = preparedDataResults;
	}

	/**
	 * Creates the list on first use and appends without sorting, so issues must arrive in
	 * compareTo order for merge to pair them.
	 */
	public void addPreparedIssueDataResult(AnalyticsIssuePreparedDataResult result) {
		if (this.preparedIssueDataResults == null) {
			this.preparedIssueDataResults = new ArrayList<AnalyticsIssuePreparedDataResult>();
		}		
		this.preparedIssueDataResults.add(result);
	}
	
	@Override
	public AnalyticsPreparedDataResult clone() throws CloneNotSupportedException {
		// super.clone shares the issue list, so a new list is built from clones of each issue;
		// those go through the base field-by-field clone, so each info object stays shared.
		AnalyticsPreparedDataResult result = (AnalyticsPreparedDataResult)super.clone();
		if (result != null && this.preparedIssueDataResults != null) {
			result.preparedIssueDataResults = new ArrayList<AnalyticsIssuePreparedDataResult>();
			for (AnalyticsIssuePreparedDataResult preparedIssueDataResult: this.preparedIssueDataResults) {
				result.addPreparedIssueDataResult((AnalyticsIssuePreparedDataResult)preparedIssueDataResult.clone());	
			}
		}
		return result;
	}
	
	@Override
	public void merge(PreparedDataResult result) {
		super.merge(result);
		if (result instanceof AnalyticsPreparedDataResult) {
			final AnalyticsPreparedDataResult analyticsResult = (AnalyticsPreparedDataResult)result;
			// With no issues here, the other bucket's list object is adopted as is, so both
			// buckets then share it.
			if (Collections.isEmpty(this.preparedIssueDataResults)) {
				if (analyticsResult.getPreparedIssueDataResults() != null) {
					this.preparedIssueDataResults = analyticsResult.getPreparedIssueDataResults();
				}
			} else if (!Collections.isEmpty(analyticsResult.getPreparedIssueDataResults())) {
				final List<AnalyticsIssuePreparedDataResult> otherPreparedIssueDataResults = analyticsResult.getPreparedIssueDataResults();
				final ArrayList<AnalyticsIssuePreparedDataResult> currentIssueDataResultsList = new ArrayList<>();
				int i = 0, j = 0;
				// Walks both lists in compareTo order; equal issues add their counts into this
				// bucket's issue, and whatever remains in either list is appended. E.g. [A:2, C:1]
				// and [A:3, B:4] give [A:5, B:4, C:1].
				while (i < preparedIssueDataResults.size() || j < otherPreparedIssueDataResults.size()) {
					final AnalyticsIssuePreparedDataResult issue = i == preparedIssueDataResults.size() ? null : preparedIssueDataResults.get(i);
					final AnalyticsIssuePreparedDataResult ottherIssue = j == otherPreparedIssueDataResults.size() ? null : otherPreparedIssueDataResults.get(j);			
					if (issue != null && ottherIssue != null) {
						int compare = issue.compareTo(ottherIssue);
						if (compare == 0) {
							issue.merge(ottherIssue);
							i++;
							j++;
							currentIssueDataResultsList.add(issue);
						} else if (compare < 0) {
							currentIssueDataResultsList.add(issue);
							i++;
						} else {
							currentIssueDataResultsList.add(ottherIssue);
							j++;
						}
					} else if (issue != null) {
						currentIssueDataResultsList.add(issue);
						i++;
					} else if (ottherIssue != null) {
						currentIssueDataResultsList.add(ottherIssue);
						j++;
					}
				}				
				this.setPreparedIssueDataResults(currentIssueDataResultsList);
			}
		}
	}

	@Override
	public String toString() {
		return "{\"time\":" + (this.time > 0 ? "\"" + DateUtil.formatDate(this.time) + "\"" : "") 
				+ ", \"preparedIssueDataResults\":" + this.preparedIssueDataResults + "}";
	}
	
	@Override
	public long getMemorySize() {
		// The parent's 12 plus 4 for the list, then 4 plus the issue's 28 for each issue; two
		// issues give 16 + 64 = 80.
		long size = super.getMemorySize() + 4 /* preparedIssueDataResults */ ;
		if (this.preparedIssueDataResults != null) {
			for (AnalyticsIssuePreparedDataResult preparedIssueDataResult: this.preparedIssueDataResults) {
				size += 4 + preparedIssueDataResult.getMemorySize();
			}
		}
		return size;
	}
}
