/*
 * Flattens a LogInfoWrapper into string properties of an "updateLogInfo" message. The lbm id and
 * the three flags are always sent, followed by state, verify and job status. When reload is false,
 * the descriptive LogInfo fields are added as well. Null is returned when there is no wrapper or
 * no LogInfo, and the reply goes to updateError.
 */
package zalmerio.eye.util.cluster.com.client.producers.data;

import zalmerio.common.messaging.MessageProducerHandler;
import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.LogInfo;
import zalmerio.eye.common.JobStatus;

public class UpdateLogInfoProducerHandler extends MessageProducerHandler {

	protected LogInfoWrapper logInfoWrapper;
	
	public UpdateLogInfoProducerHandler(LogInfoWrapper logInfoWrapper) {
		this.logInfoWrapper = logInfoWrapper;
	}
	
	@Override
	protected ZalmeRioMessage getRequest() {
		if (logInfoWrapper == null || logInfoWrapper.getLogInfo() == null) {
			return null;
		}
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey("updateLogInfo");
		
		LogInfo logInfo = logInfoWrapper.getLogInfo();
		String lbmId = logInfo.getLbmId();
		
		msg.setProperty("lbmId", lbmId);
		msg.setProperty("reload", String.valueOf(logInfoWrapper.isReload()));
		msg.setProperty("collect", String.valueOf(logInfoWrapper.isCollect()));
		msg.setProperty("delete", String.valueOf(logInfoWrapper.isDelete()));
		
		// A data state of -1 means no state, and the property is left out.
		if (logInfo.getDataState() != -1) {
			msg.setProperty("state", String.valueOf(logInfo.getDataState()));
		}
		msg.setProperty("verify", String.valueOf(logInfo.isNeedToVerifyData()));

		JobStatus jobStatus = logInfo.getJobStatus();
		if (jobStatus != null) {
			String status = jobStatus.getCurrentStatus();
			// The percent is sent only together with a non-empty status, so a job with no status
			// sends neither property.
			if (status != null && status.length() > 0) {
				msg.setProperty("status", status);
				msg.setProperty("percent", String.valueOf(jobStatus.getCurrentPercent()));
			}
		}
		
		// With reload true, only the identifying, flag and state properties are sent. With reload
		// false, the receiver also gets the name, modification time, time zone, folders,
		// collection policy and feature switches. Example: a freshly built LogInfoWrapper has
		// reload true and omits all of these.
		if (!logInfoWrapper.isReload()) {
			String lbmName = logInfo.getLbmName();
			long lastModified = logInfo.getLastModified();
			String timeZone = logInfo.getTimeZone();
			String parentFolder = logInfo.getParentFolder();
			String pathToRoot = logInfo.getPathToRoot();
			String logCollectionPolicyId = logInfo.getLogCollectionPolicyId();
			
			// String.valueOf of a boolean never returns null, so the three use properties are
			// always sent when reload is false.
			String useIndexing = String.valueOf(logInfo.isUseIndexing());
			String useAnalytics = String.valueOf(logInfo.isUseAnalytics());
			String useDataConsumer = String.valueOf(logInfo.isUseDataConsumer());

			if (lbmName != null) {
				msg.setProperty("lbmName", lbmName);
			}
			// A lastModified of -1 means the time is unknown, and the property is left out.
			if (lastModified != -1) {
				msg.setProperty("lastModified", String.valueOf(lastModified));
			}
			if (timeZone != null) {
				msg.setProperty("timeZone", timeZone);
			}
			if (parentFolder != null) {
				msg.setProperty("parentFolder", parentFolder);
			}
			if (pathToRoot != null) {
				msg.setProperty("pathToRoot", pathToRoot);
			}
			if (logCollectionPolicyId != null) {
				msg.setProperty("logCollectionPolicyId", logCollectionPolicyId);
			}
			if (useIndexing != null) {
				msg.setProperty("useIndexing", useIndexing);
			}
			if (useAnalytics != null) {
				msg.setProperty("useAnalytics", useAnalytics);
			}
			if (useDataConsumer != null) {
				msg.setProperty("useDataConsumer", useDataConsumer);
			}
		}

		return msg;
	}

	@Override
	protected void responseArrived(ZalmeRioMessage response) {
		updateError(response);
	}
}
