/*
 * Wrapper whose entries carry times, merged as two lists sorted by ascending time so that entries
 * sharing a time are combined into one.
 */
package zalmerio.eye.data.common.prepared;

import io.jsonwebtoken.lang.Collections;

import java.util.ArrayList;
import java.util.List;

public class TimePreparedDataWrapper<E extends PreparedTimeDataResult> extends PreparedDataWrapper<E> {
	private static final long serialVersionUID = 3774516965431341992L;
	
	public TimePreparedDataWrapper() {
	}

	public TimePreparedDataWrapper(String logId, String type, long createdTime) {
		super(logId, type, createdTime);
	}
	
	/**
	 * This overloads rather than overrides the parent merge, so a call through a
	 * PreparedDataWrapper reference gets plain appending instead; if this list is empty, the other
	 * list object is adopted as is.
	 */
	public void merge(TimePreparedDataWrapper<E> wrapper) {
		if (Collections.isEmpty(this.preparedDataResults)) {
			if (wrapper.getPreparedDataResults() != null) {
				this.preparedDataResults = wrapper.getPreparedDataResults();
			}
		} else {
			if (Collections.isEmpty(wrapper.getPreparedDataResults())) {
				return ;
			}
			
			boolean mergeLists = true;
			List<E> wrapperPreparedDataResults = wrapper.getPreparedDataResults();
			// Fast path for a single incoming entry: the same time as the last entry merges into
			// it, a later time appends it, and an earlier time falls through to the full merge.
			if (wrapperPreparedDataResults.size() == 1) {
				E dataResult = preparedDataResults.get(this.preparedDataResults.size() - 1);
				E wrapperDataResult = wrapperPreparedDataResults.get(0);
				if (dataResult.getTime() == wrapperDataResult.getTime()) {
					dataResult.merge(wrapperDataResult);
					mergeLists = false;
				} else if (dataResult.getTime() < wrapperDataResult.getTime()) {
					preparedDataResults.add(wrapperDataResult);
					mergeLists = false;
				}
			}
			
			// Two-pointer merge that assumes both lists are sorted by time; on equal times this
			// list's entry absorbs the other and is kept. E.g. times [10, 20] and [20, 30] give
			// [10, 20, 30], with both 20 entries merged.
			if (mergeLists) {
				final ArrayList<E> currentStreamList = new ArrayList<E>();
				int i = 0, j = 0;
				while (i < preparedDataResults.size() || j < wrapperPreparedDataResults.size()) {
					E logDataStream = i == preparedDataResults.size() ? null : preparedDataResults.get(i);
					E wrapperLogDataStream = j == wrapperPreparedDataResults.size() ? null : wrapperPreparedDataResults.get(j);
					if (logDataStream != null && wrapperLogDataStream != null) {
						if (logDataStream.getTime() == wrapperLogDataStream.getTime()) {
							logDataStream.merge(wrapperLogDataStream);
							i++;
							j++;
							currentStreamList.add(logDataStream);
						} else {
							if (logDataStream.getTime() < wrapperLogDataStream.getTime()) {
								currentStreamList.add(logDataStream);
								i++;
							} else {
								currentStreamList.add(wrapperLogDataStream);
								j++;
							}
						}
					} else if (logDataStream != null) {
						currentStreamList.add(logDataStream);
						i++;
					} else {
						if (wrapperLogDataStream != null) {
							currentStreamList.add(wrapperLogDataStream);
							j++;
						}
					}
				}
				setPreparedDataResults(currentStreamList);
			}
		}
	}
	
	@Override
	public TimePreparedDataWrapper<E> clone() throws CloneNotSupportedException {
		return (TimePreparedDataWrapper<E>)super.clone();
	}
}
