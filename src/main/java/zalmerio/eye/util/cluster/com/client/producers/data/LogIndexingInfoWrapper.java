/*
 * Serializable pair of an lbm id and its LogIndexingInfo. UpdateLogIndexingInfoProducerHandler
 * sends it whole as message data and uses the lbm id in the message summary.
 */
package zalmerio.eye.util.cluster.com.client.producers.data;

import java.io.Serializable;

import zalmerio.eye.data.log.info.LogIndexingInfo;

public class LogIndexingInfoWrapper implements Serializable {

	/**
	 * Fixed so that both ends of the message agree on the class version.
	 */
	private static final long serialVersionUID = -1034075872225457183L;
	protected String lbmId;
	protected LogIndexingInfo logIndexingInfo;

	public LogIndexingInfoWrapper(String lbmId,
			LogIndexingInfo logIndexingInfo) {
		super();
		this.lbmId = lbmId;
		this.logIndexingInfo = logIndexingInfo;
	}

	public String getLbmId() {
		return lbmId;
	}

	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}

	public LogIndexingInfo getLogIndexingInfo() {
		return logIndexingInfo;
	}

	public void setLogIndexingInfo(LogIndexingInfo logIndexingInfo) {
		this.logIndexingInfo = logIndexingInfo;
	}
}
