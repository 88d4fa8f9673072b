/*
 * Groups the data streams of one log with its id, type, creation time, first and last reference
 * keys and an aggregate unit. merge combines another wrapper's stream list into this one by time.
 * clone makes a copy whose list holds cloned streams.
 */
package zalmerio.eye.data.consumers.impl.datastreams.pojo;

import io.jsonwebtoken.lang.Collections;

import java.util.ArrayList;
import java.util.List;

public class LogDataStreamWrapper implements Cloneable {
	
	protected String logId;
	
	protected String type = null;
	
	protected long createdTime = 0;
	
	protected String startRefKey = null;
	
	protected String endRefKey = null;
	
	protected long aggregateUnit = -1;
	
	/**
	 * Null until the first addLogDataStream or setLogDataStreamList. merge expects the entries in
	 * ascending time order.
	 */
	protected List<LogDataStream> logDataStreamList = null;

	public LogDataStreamWrapper() {
	}
	
	public LogDataStreamWrapper(String logId, String type, long createdTime) {
		this.logId = logId;
		this.type = type;
		this.createdTime = createdTime;
	}
	
	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public String getStartRefKey() {
		return startRefKey;
	}

	public void setStartRefKey(String startRefKey) {
		this.startRefKey = startRefKey;
	}

	public String getEndRefKey() {
		return endRefKey;
	}

	public void setEndRefKey(String endRefKey) {
		this.endRefKey = endRefKey;
	}

	public long getAggregateUnit() {
		return aggregateUnit;
	}

	public void setAggregateUnit(long aggregateUnit) {
		this.aggregateUnit = aggregateUnit;
	}

	public List<LogDataStream> getLogDataStreamList() {
		return logDataStreamList;
	}

	public void setLogDataStreamList(List<LogDataStream> logDataStreamList) {
		this.logDataStreamList = logDataStreamList;
	}

	/**
	 * Creates the list lazily and appends without sorting, so callers must add streams in time
	 * order to keep merge correct.
	 */
	public void addLogDataStream(LogDataStream lds) {
		if (this.logDataStreamList == null) {
			this.logDataStreamList = new ArrayList<LogDataStream>();
		}
		
		this.logDataStreamList.add(lds);
	}
	
	/**
	 * Only the stream lists are combined: id, type, keys and times of the other wrapper are
	 * ignored. Collections.isEmpty treats null and empty alike. If this list is empty, the other
	 * wrapper's list object is adopted as is and is then shared with it.
	 */
	public void merge(LogDataStreamWrapper wrapper) {
		
		if (Collections.isEmpty(logDataStreamList)) {
			if (wrapper.getLogDataStreamList() != null) {
				this.logDataStreamList = wrapper.getLogDataStreamList();
			}
		} else if (Collections.isEmpty(wrapper.getLogDataStreamList())) {
			return;
		} else {
			boolean mergeLists=true;
			
			List<LogDataStream> wrapperLogDataStreamList = wrapper.getLogDataStreamList();
			
			// Fast path for a single incoming stream, checked against this list's last entry. An
			// equal time merges into that entry, and a later time appends the incoming object. An
			// earlier time falls through to the full merge.
			if (wrapperLogDataStreamList.size() == 1) {
				LogDataStream logDataStream = logDataStreamList.get(logDataStreamList.size() - 1);
				LogDataStream wrapperLogDataStream = wrapperLogDataStreamList.get(0);
				
				if (logDataStream.getTime() == wrapperLogDataStream.getTime()) {
					logDataStream.merge(wrapperLogDataStream);
					
					mergeLists = false;
				}else if (logDataStream.getTime() < wrapperLogDataStream.getTime()) {
					logDataStreamList.add(wrapperLogDataStream);
					mergeLists = false;
				}
			} 
			
			if (mergeLists) {
			
				ArrayList<LogDataStream> currentStreamList = new ArrayList<LogDataStream>();
				
				// Two-pointer merge of two time-sorted lists into a new list. Each pass advances
				// i, j or both, so the loop ends after at most the sum of both sizes. For example,
				// times [1,3] and [2,3] give [1, 2, 3], where the 3 is this list's entry with the
				// other's merged into it.
				for (int i = 0, j = 0;
					i < logDataStreamList.size() || j < wrapperLogDataStreamList.size();
					) {
					
					// A null marks an exhausted list. The remaining entries of the other list are
					// then copied in order.
					LogDataStream logDataStream = (i == logDataStreamList.size() ? null : logDataStreamList.get(i));
					LogDataStream wrapperLogDataStream = (j == wrapperLogDataStreamList.size() ? null : wrapperLogDataStreamList.get(j));
					
					
					if (logDataStream != null && wrapperLogDataStream != null) {
						if (logDataStream.getTime() == wrapperLogDataStream.getTime()) {
							logDataStream.merge(wrapperLogDataStream);
							
							i++;j++;
							
							currentStreamList.add(logDataStream);
							
						} else {
							if (logDataStream.getTime() < wrapperLogDataStream.getTime()) {
								currentStreamList.add(logDataStream);
								
								i ++;
								
							} else {
								// The other wrapper's stream object itself goes into the result,
								// not a copy, so both wrappers then share it.
								currentStreamList.add(wrapperLogDataStream);
								
								j ++;
							}
						}
					} else {
						if (logDataStream != null) {
							currentStreamList.add(logDataStream);
							i++;
						} else if (wrapperLogDataStream != null) {
							currentStreamList.add(wrapperLogDataStream);
							j++;
						}
					}
				}
				
				this.setLogDataStreamList(currentStreamList);
			}
		}
	}
	
	
	/**
	 * super.clone copies the list reference, so it is nulled first. addLogDataStream then builds a
	 * fresh list of cloned streams instead of appending to the original's list.
	 */
	@Override
	public LogDataStreamWrapper clone() throws CloneNotSupportedException {
		LogDataStreamWrapper result =  (LogDataStreamWrapper)super.clone();
	
		if (logDataStreamList != null) {
			result.logDataStreamList = null;
			for (LogDataStream logDataStream : logDataStreamList) {
				result.addLogDataStream(logDataStream.clone())  ;
			}
		}
		
		return result;
	}
	
	@Override
	public String toString() {
		// A null logId or type prints as the text null, while null ref keys print as empty
		// strings. The list prints through each stream's own toString.
		return "{\"logId\":\""+logId+"\", \"type\":\""+type+"\", \"createdTime\":"+createdTime+", \"startRefKey\":\""+(startRefKey==null?"":startRefKey)
				+"\", \"endRefKey\":\""+(endRefKey==null?"":endRefKey)+"\", \"aggregateUnit\":"+aggregateUnit+", \"logDataStreamList\":"+logDataStreamList+"}";
	}
}
