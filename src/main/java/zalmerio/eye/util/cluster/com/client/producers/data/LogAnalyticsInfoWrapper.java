/*
 * Serializable carrier that pairs an lbm id with its LogAnalyticsInfo so both travel together as
 * message data; UpdateLogAnalyticsInfoProducerHandler sends it that way through setData. Start
 * time, end time and a heavy flag ride along and are set after construction.
 */
package zalmerio.eye.util.cluster.com.client.producers.data;

import java.io.Serializable;

import zalmerio.eye.data.log.info.LogAnalyticsInfo;

public class LogAnalyticsInfoWrapper implements Serializable {

	/**
	 * Fixed so that the sending and receiving sides agree on the class version when this object is
	 * serialized as message data.
	 */
	private static final long serialVersionUID = 6085054823382786523L;
	protected String lbmId;
	protected LogAnalyticsInfo logAnalyticsInfo;
	/**
	 * -1 marks a time that was never set; the constructor leaves both times at -1.
	 */
	protected long startTime = -1;
	protected long endTime = -1;
	protected boolean isHeavy = false;
	
	
	public LogAnalyticsInfoWrapper(String lbmId,
			LogAnalyticsInfo logAnalyticsInfo) {
		super();
		this.lbmId = lbmId;
		this.logAnalyticsInfo = logAnalyticsInfo;
	}
	public String getLbmId() {
		return lbmId;
	}
	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}
	public LogAnalyticsInfo getLogAnalyticsInfo() {
		return logAnalyticsInfo;
	}
	public void setLogAnalyticsInfo(LogAnalyticsInfo logAnalyticsInfo) {
		this.logAnalyticsInfo = logAnalyticsInfo;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public long getEndTime() {
		return endTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public boolean isHeavy() {
		return isHeavy;
	}
	public void setHeavy(boolean isHeavy) {
		this.isHeavy = isHeavy;
	}
}
