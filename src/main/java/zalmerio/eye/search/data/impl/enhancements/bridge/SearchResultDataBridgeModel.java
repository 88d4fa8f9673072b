/*
 * Abstract base for bridge search result models, where each subclass names its model type. That
 * name builds both the result type ("bridge" plus the type) and the property prefix
 * "bridge.<type>.model.", which every configuration lookup below uses. Log ids are filled lazily
 * from the index results by init. updateLoadMissingDataInfo tunes a TimeServiceBridgeRequest in
 * two steps: first it may turn off out-of-range cache loading, then it may set the
 * ignore-time-from-last-updated value. debugPrint sends messages to the debug log, the audit trail
 * and the console, as properties allow.
 */
package zalmerio.eye.search.data.impl.enhancements.bridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.enhancements.bridge.common.BridgeTimeFrames;
import zalmerio.eye.enhancements.bridge.services.TimeServiceBridgeRequest;
import zalmerio.eye.search.common.IndexSearchResults;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.site.SystemUserConext;

public abstract class SearchResultDataBridgeModel extends SearchResultDataModel {

	private static final long serialVersionUID = -3442235904125422856L;

	protected BridgeRef bridgeRef = null;
	/**
	 * Null means not yet initialized; isInitialized checks exactly this.
	 */
	protected List<String> logsIds = null;

	protected boolean isInitialized() {
		return logsIds != null;
	}

	protected void init() {
		if (isInitialized()) {
			return;
		}
		// Leaves logsIds null when there is nothing to read, so a later call tries again.
		if (dataResult == null || dataResult.getIndexResults() == null) {
			return;
		}

		logsIds = new ArrayList<>();
		IndexSearchResults indexResults = dataResult.getIndexResults();
		if (indexResults != null) {
			String[] logsIdsArr = indexResults.getLogsIds();
			if (logsIdsArr != null) {
				// Arrays.asList gives a fixed-size list backed by the array, so adding to logsIds
				// throws UnsupportedOperationException.
				logsIds = Arrays.asList(logsIdsArr);
			}
		}
	}

	@Override
	public boolean shouldAddLink() {
		return true;
	}

	@Override
	public SearchDataModelMeta getMetaData() {
		return null;
	}

	@Override
	public void cancel() {
		setCancel(true);
	}

	@Override
	public String getType() {
		return "bridge" + getBridgeModelType();
	}

	protected abstract String getBridgeModelType();

	@Override
	public boolean isSupportTimeFrames() {
		return true;
	}

	protected String getPropertyPrefixKey() {
		return "bridge." + getBridgeModelType() + ".model.";
	}

	/**
	 * Cache gating runs before the general information step; both only act on the passed request.
	 */
	protected void updateLoadMissingDataInfo(TimeServiceBridgeRequest request) {
		updateLoadOutOfRangeCache(request);
		updateRequestGeneralInformation(request);
	}

	/**
	 * Sets the ignore value only when every guard passes. With default properties,
	 * ignoreTimeFromLastUpdated.statistics is false, so it returns without change. When that
	 * property is on, the query must be a statistics query; by default it must also be an anomaly
	 * query (anomalyOnly defaults to true). The request must be a monitor request only when
	 * monitorOnly is set.
	 */
	protected void updateRequestGeneralInformation(TimeServiceBridgeRequest request) {
		SearchDataResult dataResult = getDataResult();
		if (dataResult == null) {
			return;
		}
		SearchDataRequest dataRequest = dataResult.getRequest();
		if (dataRequest == null) {
			return;
		}
		ComplexSearchQuery complexQuery = dataRequest.getComplexQuery();
		if (complexQuery == null) {
			return;
		}

		boolean ignoreStatistics = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean(getPropertyPrefixKey() + "ignoreTimeFromLastUpdated.statistics", false);
		if (!ignoreStatistics) {
			return;
		}
		if (!complexQuery.isStatisticsQuery()) {
			return;
		}

		boolean anomalyOnly = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
				getPropertyPrefixKey() + "ignoreTimeFromLastUpdated.statistics.anomalyOnly", true);
		if (anomalyOnly) {
			if (!complexQuery.isAnomalyQuery()) {
				return;
			}
		}

		boolean monitorOnly = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
				getPropertyPrefixKey() + "ignoreTimeFromLastUpdated.statistics.monitorOnly", false);
		if (monitorOnly) {
			if (!dataRequest.isMonitor()) {
				return;
			}
		}
		request.setIgnoreTimeFromLastUpdated(TimeServiceBridgeRequest.SYSTEM_DEFAULT_TIME_TO_BE_CHECKED);
	}

	/**
	 * Only ever switches cache loading off, never on, and does nothing if the request already
	 * disallows it. It expects dataResult and its request to be set.
	 */
	protected void updateLoadOutOfRangeCache(TimeServiceBridgeRequest request) {
		boolean allowLoadOutOfRangeCache = request.isAllowLoadOutOfRangeCache();
		if (!allowLoadOutOfRangeCache) {
			return;
		}

		String prefixKey = getPropertyPrefixKey();
		PropertyManager propertiesManager = Configuration.getInstance().getPropertiesManager();
		String requesterType = String.valueOf(dataResult.getRequest().getRequesterType());
		// The default "1" accepts only a requester type whose string form is "1", while "all"
		// accepts any type. Other values are split on commas and matched exactly, so in "1, 2" the
		// entry " 2" matches nothing.
		String requestTypeProp = propertiesManager.getProperty(prefixKey + "allowLoadOutOfRangeCache.requestType",
				"1");
		boolean isRequesterTypeValid = "all".equalsIgnoreCase(requestTypeProp);
		if (!isRequesterTypeValid && requestTypeProp != null) {
			String[] requesterTypes = requestTypeProp.split(",");
			for (String requesterTypeStr : requesterTypes) {
				if (requesterType.equals(requesterTypeStr)) {
					isRequesterTypeValid = true;
					break;
				}
			}
		}
		if (!isRequesterTypeValid) {
			request.setAllowLoadOutOfRangeCache(false);
			return;
		}

		BridgeTimeFrames timeFrames = request.getTimeFrames();
		List<String> logsIds = request.getLogsIds();
		boolean hasTimeFrames = timeFrames != null && timeFrames.getTimeFrames() != null;

		// A negative limit turns the check off. With the default 3, two time frames keep the cache
		// allowed and three turn it off.
		int maxNumOfTimeFrames = propertiesManager
				.getPropertyAsInt(prefixKey + "allowLoadOutOfRangeCache.maxNumOfTimeFrames", 3);
		if (maxNumOfTimeFrames >= 0) {
			if (hasTimeFrames) {
				if (timeFrames.getTimeFrames().size() >= maxNumOfTimeFrames) {
					request.setAllowLoadOutOfRangeCache(false);
					return;
				}
			}
		}

		// Same rule for log ids from the request, not the field: with the default 1000, 999 ids
		// pass and 1000 turn the cache off.
		int maxLogs = propertiesManager.getPropertyAsInt(prefixKey + "allowLoadOutOfRangeCache.maxLogs", 1000);
		if (maxLogs >= 0) {
			if (logsIds != null) {
				if (logsIds.size() >= maxLogs) {
					request.setAllowLoadOutOfRangeCache(false);
					return;
				}
			}
		}
	}

	/**
	 * Builds the message at most once, and only when some output is enabled. Debug output needs
	 * both printToDebug and debug logging on. Any exception, including a bad format, is caught and
	 * ignored here.
	 */
	protected void debugPrint(String format, Object... args) {
		try {
			PropertyManager propertiesManager = Configuration.getInstance().getPropertiesManager();
			String msg = null;
			String type = getPropertyPrefixKey();
			if (propertiesManager.getPropertyAsBoolean(type + "printToDebug", false)) {
				if (log.isDebugEnabled()) {
					msg = getMsg(format, args);
					log.debug(msg);
				}
			}
			if (propertiesManager.getPropertyAsBoolean(type + "printToAudit", false)) {
				if (msg == null) {
					msg = getMsg(format, args);
				}

				AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL,
						SystemUserConext.getSystemUserContext(), "VIEW", type, "Bridge Service", msg));
			}
			if (propertiesManager.getPropertyAsBoolean(type + "printToConsole", false)) {
				if (msg == null) {
					msg = getMsg(format, args);
				}
				System.out.println(msg);
			}
		} catch (Exception e) {

		}
	}

	private String getMsg(String format, Object[] args) {
		String msg = null;
		// When the first argument is a Collection, only that collection is formatted, joined with
		// commas, and any other arguments are dropped: "ids=%s" with a list of 1 and 2 gives
		// "ids=1,2".
		if (args != null && args.length > 0 && args[0] instanceof Collection) {
			msg = String.format(format,
					((Collection<?>) args[0]).stream().map(String::valueOf).collect(Collectors.joining(",")));
		} else {
			msg = String.format(format, args);
		}
		return msg;
	}
}
