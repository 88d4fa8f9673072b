/*
 * Builds the JSON metadata and events that feed data flows from log records, and walks data flow
 * trees. createRecordDataFlowMeta resolves the browsing manager, mask and customization of one
 * log. createDataFlowMeta turns these into "columns", "ftypes" and "exts" JSON.
 * createDataFlowEvent then reads each listed column's index from a LogRecord to fill "eventData".
 * The tree helpers recurse from each root component to attach forwarders to leaves, fill in empty
 * ids, and detect mask or customization components by name.
 */
package zalmerio.eye.data.dataflow.util;

import com.zalmerio.plugins.common.interfaces.dataflow.DataFlow;
import com.zalmerio.plugins.common.interfaces.dataflow.DataFlowComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.DataFlowComponentType;
import com.zalmerio.plugins.common.interfaces.dataflow.apply.DataFlowApplyRequest;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DataFlowEventDataExtractor;
import com.zalmerio.plugins.common.interfaces.dataflow.context.DefaultDataFlowTriggerContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.sandbox.DefaultDataFlowSandBoxContext;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DefaultDataFlowEvent;
import com.zalmerio.plugins.common.interfaces.dataflow.tree.DataFlowTreeComponent;
import com.zalmerio.plugins.common.interfaces.dataflow.tree.DefaultDataFlowTreeComponent;
import com.zalmerio.plugins.common.interfaces.forwarders.DataForwarder;
import com.zalmerio.plugins.common.interfaces.forwarders.DataMessage;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.config.Configuration;
import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.dataflow.DataFlowManager;
import zalmerio.eye.data.dataflow.impl.forwarders.DataFlowDataForwardComponent;
import zalmerio.eye.data.forwarders.LogRecordDataMessage;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;

public class DataFlowUtil {
	protected static Logger log = Logger.getLogger(DataFlowUtil.class);

	/**
	 * Returns null when no browsing manager is found for lbmId or when any step throws; the
	 * exception is logged rather than passed on.
	 */
	public static RecordDataFlowEventMeta createRecordDataFlowMeta(String lbmId) {
		try {
			// The lbmId must be set on the load-info-only request before it is handed to
			// getLogBrowserManager.
			LbmRequest lbmRequest = LogsManager.getInstance().getLoadInfoOnlyLbmRequest();
			lbmRequest.setLbmId(lbmId);
			LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId, lbmRequest);
			if (lbm == null) {
				return null;
			}

			RecordMask recordMask = lbm.getRecordMask();
			CustomizationManager customizationManager = lbm.getCustomizationManager();

			RecordDataFlowEventMeta meta = new RecordDataFlowEventMeta();
			meta.setCustomizationMgr(customizationManager);
			meta.setRecordMask(recordMask);
			meta.setLbm(lbm);
			return meta;
		} catch (Exception e) {
			log.error("Could not create record meta for lbmId = " + lbmId, e);
			return null;
		}
	}

	/**
	 * Passing null record meta makes the two-argument form build the record meta itself.
	 */
	public static JSONObject createDataFlowMeta(String lbmId) {
		return createDataFlowMeta(lbmId, null);
	}

	@SuppressWarnings("unchecked")
	public static JSONObject createDataFlowMeta(String lbmId, RecordDataFlowEventMeta recordMeta) {
		JSONObject meta = new JSONObject();
		meta.put("lbmId", lbmId);

		try {
			if (recordMeta == null) {
				recordMeta = createRecordDataFlowMeta(lbmId);
			}
			if (recordMeta == null) {
				return meta;
			}
			LogBrowsingManager lbm = recordMeta.getLbm();
			RecordMask recordMask = recordMeta.getRecordMask();

			// Without a mask, "columns" and "ftypes" are never put; createDataFlowEvent treats a
			// missing "columns" as empty.
			if (recordMask != null) {
				CustomizationManager customizationManager = recordMeta.getCustomizationMgr();
				JSONArray columns = new JSONArray();
				JSONObject ftypes = new JSONObject();

				// First pass, in customized display order: each visible position is mapped to its
				// mask index, and positions that map to -1 are skipped.
				int totalVisibleCols = customizationManager.getTotalVisibleCols();
				for (int i = 0; i < totalVisibleCols; i++) {
					int columnIndex = customizationManager.getIndexFromCustomizedCol(i);
					if (columnIndex == -1) {
						continue;
					}
					MaskColumn maskColumn = recordMask.getMaskColumn(columnIndex);
					if (maskColumn == null || !maskColumn.isVisible()) {
						continue;
					}
					String colName = maskColumn.getName();
					String ftype = maskColumn.getFieldTypes();
					if (StringUtil.isNotEmpty(ftype)) {
						// A later column with the same field type overwrites the earlier one. For
						// example, two columns with ftype "date" both use key "ftype.date", so the
						// last name wins.
						ftypes.put(getFtypeKey(ftype), colName);
					}
					// The stored index is the mask index, not the display position, because
					// createDataFlowEvent reads record fields by it.
					columns.add(createOneColumn(colName, maskColumn.getType(), ftype, columnIndex));
				}

				// Second pass, only when the mask has more columns than are customized as visible.
				// It appends visible mask columns that have no customized position
				// (getCustomizedColFromIndex returns -1) in mask order, so no visible column is
				// listed twice.
				int total = recordMask.getCulomnsNumber();
				if (total > totalVisibleCols) {
					MaskColumn[] maskColumns = recordMask.getMaskColumns();
					for (int i = 0; i < maskColumns.length; i++) {
						MaskColumn maskColumn = maskColumns[i];
						if (maskColumn == null || !maskColumn.isVisible()) {
							continue;
						}
						int index = customizationManager.getCustomizedColFromIndex(i);
						if (index != -1) {
							continue;
						}

						String colName = maskColumn.getName();
						String ftype = maskColumn.getFieldTypes();
						if (StringUtil.isNotEmpty(ftype)) {
							ftypes.put(getFtypeKey(ftype), colName);
						}
						columns.add(createOneColumn(colName, maskColumn.getType(), ftype, i));
					}
				}

				meta.put("ftypes", ftypes);
				meta.put("columns", columns);
			}

			// Each ext value is stored under every alias given, and null values are skipped.
			JSONObject exts = new JSONObject();
			updateExts(exts, lbmId, "log id");
			updateExts(exts, lbm.getName(), "log");
			updateExts(exts, lbm.getSourceTypes(), "logtype");

			// application tags
			MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
			// Tags are the names of metadata attached to this log, parents included. They are
			// joined with the configured delimiter (default ",") and stored under apptag, app and
			// apps. They stay null, and so are skipped, when there is none.
			HashSet<MetaData> metaDatasSet = metaDataMgr.getMetaDatasByXplgObjectAndTypeWithParents("Log", lbm.getId(),
					true);

			String appTags = null;
			if (CollectionUtils.isNotEmpty(metaDatasSet)) {
				List<String> metaDataNamesList = metaDatasSet.stream().map(MetaData::getName).collect(Collectors.toList());
				String delimiter = Configuration.getInstance().getPropertiesManager()
						.getProperty("dataflow.exts.apptags.delimiter", ",");
				appTags = StringUtil.getDelimitedListFromCollection(metaDataNamesList, null, null, delimiter);
			}
			updateExts(exts, appTags, "apptag", "app", "apps");

			// host
			String cachedHost = HostsManager.getInstance().getCachedHostForLog(lbm.getId(), false);
			if (cachedHost != null) {
				HostInfo hostInfo = HostsManager.getInstance().getHostInfo(cachedHost);
				if (hostInfo != null) {
					String hostName = hostInfo.getName();
					updateExts(exts, hostName, "host", "server");
				}
			}

			// log path
			String logPath;
			String parentFolder;
			// Without LogInfo, the path is just the log name and the folder is the parent module's
			// name, or "" when there is none.
			LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
			if (logInfo == null) {
				logPath = lbm.getName();
				zalmerio.eye.Module parentModule = SiteManagment.getInstance().getParentModule(lbmId);
				parentFolder = parentModule == null ? "" : parentModule.getName();
			} else {
				// With defaults, a path to root of "A,B" becomes "A->B", then "Root->A->B" once
				// the prefix is added.
				logPath = logInfo.getPathToRoot();
				String pathSeparator = Configuration.getInstance().getPropertiesManager()
						.getProperty("dataflow.path.separator", "->");
				// A separator of "," needs no replacement, since the path is already
				// comma-separated.
				if (! ",".equals(pathSeparator)) {
					logPath = logPath.replace(",", pathSeparator);
				}

				if (Configuration.getInstance().getPropertiesManager()
						.getPropertyAsBoolean("dataflow.path.prefix.enabled", true)) {
					String pathPrefix = Configuration.getInstance().getPropertiesManager()
							.getProperty("dataflow.path.prefix", "Root");
					// A null prefix becomes "", so the path then starts with the separator.
					logPath = (pathPrefix == null ? "" : pathPrefix) + pathSeparator + logPath;
				}
				parentFolder = logInfo.getParentFolder();
			}
			updateExts(exts, logPath, "logpath");
			updateExts(exts, parentFolder, "folder");

			meta.put("exts", exts);
		} catch (Exception e) {
			log.error("Could not create meta for lbmId = " + lbmId, e);
		}
		return meta;
	}

	public static DataFlowEvent createDataFlowEvent(DataMessage dataMessage, JSONObject dataFlowEventMeta) {
		return createDataFlowEvent(dataMessage, dataFlowEventMeta, null);
	}

	/**
	 * A LogRecordDataMessage gets a RecordDataFlowEvent carrying the record and recordMeta; any
	 * other message gets a default event whose "eventData" stays empty. In both cases
	 * "origData.origMessage" and the result hold the raw message, and the given JSON becomes the
	 * event's meta.
	 */
	@SuppressWarnings("unchecked")
	public static DataFlowEvent createDataFlowEvent(DataMessage dataMessage, JSONObject dataFlowEventMeta,
			RecordDataFlowEventMeta recordMeta) {

		RecordDataFlowEvent recordEvent = null;
		if (dataMessage instanceof LogRecordDataMessage) {
			recordEvent = getRecordDataFlowEvent();
		}
		DataFlowEvent defaultDataFlowEvent = recordEvent != null ? recordEvent : getDefaultDataFlowEvent();

		JSONObject data = defaultDataFlowEvent.getData();
		String message = dataMessage.getMessage();

		JSONObject origData = new JSONObject();
		origData.put("origMessage", message);
		// origData is put before it is filled; the later origDate, origHost and origRef puts still
		// reach the event because data holds this same object.
		data.put("origData", origData);

		JSONObject eventData = new JSONObject();

		if (dataMessage instanceof LogRecordDataMessage) {
			LogRecordDataMessage logRecordDataMessage = (LogRecordDataMessage) dataMessage;
			LogRecord logRecord = logRecordDataMessage.getRecord();
			recordEvent.setLogRecord(logRecord);
			recordEvent.setRecordMeta(recordMeta);

			long recordDate = logRecord.getRecordDate();
			origData.put("origDate", recordDate);

			// origHost is set only when virtual hosts are enabled, recordMeta is given, its mask
			// has the virtual column, and the field there is a String. addMetaDataToInitRequest
			// later reads it back.
			if (HostsManager.isVirtualHostEnabled()) {
				String colName = HostsManager.getVirtualColumnName();
				Integer virtualHostColumnIndex = recordMeta != null ? recordMeta.getRecordMask().getColumnIndex(colName) : null;
				if (virtualHostColumnIndex != null && virtualHostColumnIndex > -1) {
					Object virtualHost = logRecord.getFieldAt(virtualHostColumnIndex);
					if (virtualHost instanceof String) {
						origData.put("origHost", virtualHost);
					}
				}
			}

			DataReference dataReference = logRecord.getDataReference();
			if (dataReference != null) {
				origData.put("origRef", dataReference.getKey());
			}

			RecordMask mask = recordMeta != null ? recordMeta.getRecordMask() : null;

			// These column entries come from createDataFlowMeta, where createOneColumn boxes each
			// index as an Integer, which is what the cast here expects.
			JSONArray columns = (JSONArray) dataFlowEventMeta.get("columns");
			if (columns == null) { columns = new JSONArray(); }
			for (Object columnObj : columns) {
				JSONObject column = (JSONObject) columnObj;
				Integer index = (Integer) column.get("index");
				if (index == null) {
					continue;
				}
				String colName = (String) column.get("name");
				if (colName == null) {
					continue;
				}
				// Null field values, and values that the mask column formats to null, are left out
				// of eventData rather than stored as null.
				Object colValue = logRecord.getFieldAt(index);
				if (colValue == null) {
					continue;
				}
				// Formatting applies only when recordMeta with a mask was given; otherwise the raw
				// field value is stored.
				if (mask != null) {
					MaskColumn maskColumn = mask.getMaskColumn(index);
					if (maskColumn != null) {
						colValue = maskColumn.format(colValue);
						if (colValue == null) {
							continue;
						}
					}
				}
				eventData.put(colName, colValue);
			}
		}
		defaultDataFlowEvent.setResult(message);
		data.put("eventData", eventData);

		defaultDataFlowEvent.setMeta(dataFlowEventMeta);
		return defaultDataFlowEvent;
	}

	private static MaskColumn getVirtualColumnMaskColumn() {
		if (!HostsManager.isVirtualHostEnabled()) {
			return null;
		}
		MaskColumn virtualHostMaskColumn = new MaskColumn();
		virtualHostMaskColumn.setFieldTypes(HostsManager.getVirtualColumnName());
		return virtualHostMaskColumn;
	}

	public static DataFlowEvent getDefaultDataFlowEvent() {
		return new DefaultDataFlowEvent();
	}

	public static RecordDataFlowEvent getRecordDataFlowEvent() {
		return new RecordDataFlowEvent();
	}

	public static DataFlowApplyRequest createApplyRequest(DataFlowEvent dataFlowEvent, DataFlowContext context) {
		DataFlowApplyRequest applyRequest = new DataFlowApplyRequest();
		applyRequest.setEvent(dataFlowEvent);
		applyRequest.setContext(context);
		return applyRequest;
	}

	/**
	 * Each call makes a new context with a fresh trigger context and sandbox. The data extractor,
	 * logging context and event cloner are taken from the DataFlowManager singleton.
	 */
	public static DataFlowContext createDataFlowContext() {
		DataFlowContext context = new DataFlowContext();
		context.setDataExtractor(DataFlowManager.getInstance().getDataFlowEventDataExtractor());
		context.setTriggerContext(new DefaultDataFlowTriggerContext());
		context.setSandBox(new DefaultDataFlowSandBoxContext());
		context.setLoggingContext(DataFlowManager.getInstance().getDataFlowLoggingContext());
		context.setEventCloner(DataFlowManager.getInstance().getDataFlowEventCloner());

		return context;
	}

	/**
	 * ftype is put even when null or empty, unlike the "ftypes" map, which createDataFlowMeta
	 * fills only for non-empty ones.
	 */
	public static JSONObject createOneColumn(String name, String type, String ftype, int index) {
		JSONObject column = createOneColumn(name, type, index);
		column.put("ftype", ftype);
		return column;
	}

	/**
	 * As createOneColumn(name, type, index), and when the column has a format with a pattern
	 * (such as a date pattern) that pattern is stored as "format".
	 */
	public static JSONObject createOneColumn(String name, String type, int index, SearchDataFormat format) {
		JSONObject column = createOneColumn(name, type, index);
		if (format != null && format.getFormat() != null && format.getFormat().length() > 0) {
			column.put("format", format.getFormat());
		}
		return column;
	}

	/**
	 * For example, "date" gives "ftype.date".
	 */
	public static String getFtypeKey(String ftype) {
		return "ftype." + ftype;
	}

	@SuppressWarnings("unchecked")
	public static JSONObject createOneColumn(String name, int index) {
		return createOneColumn(name, "string", index);
	}

	@SuppressWarnings("unchecked")
	public static JSONObject createOneColumn(String name, String type, int index) {
		JSONObject column = new JSONObject();
		column.put("name", name);
		column.put("type", type);
		column.put("index", index);
		return column;
	}

	/**
	 * An empty string is still stored, because only null is skipped. Each alias is lower-cased
	 * before getExtDataKey turns it into the key.
	 */
	private static void updateExts(JSONObject exts, String extValue, String... extNames) {
		if (extValue == null || extNames == null) {
			return;
		}

		for (String extName : extNames) {
			exts.put(SearchConstants.getExtDataKey(extName.toLowerCase()), extValue);
		}
	}

	/**
	 * Puts "XPLG_META" with lbmId and host into the request. Any null argument leaves the request
	 * unchanged. The host comes from the event's origHost when virtual hosts are enabled,
	 * otherwise from the log's cached host; a null host is stored as null.
	 */
	public static void addMetaDataToInitRequest(JSONObject initRequest, DataFlowEventDataExtractor dataExtractor, DataFlowEvent event) {
		if (initRequest == null || dataExtractor == null || event == null) {
			return;
		}
		JSONObject metaObj = new JSONObject();

		String lbmId = dataExtractor.getLbmId(event);
		metaObj.put("lbmId", lbmId);

		String host;
		if (HostsManager.isVirtualHostEnabled()) {
			host = (String) dataExtractor.getOrigData(event).get("origHost");
		} else {
			host = HostsManager.getInstance().getCachedHostForLog(lbmId, false);
		}
		metaObj.put("host", host);

		initRequest.put("XPLG_META", metaObj);
	}

	/**
	 * Same "XPLG_META" shape, but the host always comes from the log's cached host.
	 */
	public static void addMetaDataToInitRequest(JSONObject initRequest, String lbmId) {
		if (initRequest == null) {
			return;
		}
		JSONObject metaObj = new JSONObject();
		metaObj.put("lbmId", lbmId);
		metaObj.put("host", HostsManager.getInstance().getCachedHostForLog(lbmId, false));
		initRequest.put("XPLG_META", metaObj);
	}

	/**
	 * Gives every leaf that is not a send component, across all root components, a child list of
	 * new forwarding components, one per protocol in collection order. Nothing changes for a null
	 * flow, an empty protocol collection, or a tree with no such leaves.
	 */
	public static void attachedProtocols(DataFlow dataFlow, Collection<DataForwarder> protocols) {
		if (dataFlow == null || CollectionUtils.isEmpty(protocols)) {
			return;
		}
		List<DataFlowTreeComponent> flowComponents = dataFlow.getFlowTreeComponents();
		if (flowComponents == null) {
			return;
		}

		Collection<DataFlowTreeComponent> terminatingFlowComponents = new HashSet<>();
		for (DataFlowTreeComponent flowComponent : flowComponents) {
			getNonSendingTerminatingComponents(flowComponent, terminatingFlowComponents);
		}

		if (terminatingFlowComponents.isEmpty()) {
			return;
		}

		List<DataFlowTreeComponent> protocolFlowComponents = protocols.stream()
				.map(protocol -> new DefaultDataFlowTreeComponent(new DataFlowDataForwardComponent(protocol.getName(), protocol)))
				.collect(Collectors.toList());

		for (DataFlowTreeComponent terminatingFlowComponent : terminatingFlowComponents) {
			// The same list object is passed to every leaf.
			terminatingFlowComponent.setChildDataFlowTreeComponents(protocolFlowComponents);
		}
	}

	/**
	 * A leaf is a node whose child list is null or empty, and only non-sender leaves are
	 * collected. Inner nodes are never collected, whatever their type; their children are visited
	 * instead.
	 */
	private static void getNonSendingTerminatingComponents(DataFlowTreeComponent flowTreeComponent, Collection<DataFlowTreeComponent> terminatingFlowTreeComponents) {
		if (flowTreeComponent == null) {
			return;
		}
		boolean isSender = DataFlowComponentType.send.equals(flowTreeComponent.getDataFlowComponent().getType());
		List<DataFlowTreeComponent> childDataFlowTreeComponents = flowTreeComponent.getChildDataFlowTreeComponents();
		if (CollectionUtils.isEmpty(childDataFlowTreeComponents)) {
			if (!isSender) {
				terminatingFlowTreeComponents.add(flowTreeComponent);
			}
		} else {
			for (DataFlowTreeComponent childDataFlowTreeComponent : childDataFlowTreeComponents) {
				getNonSendingTerminatingComponents(childDataFlowTreeComponent, terminatingFlowTreeComponents);
			}
		}
	}

	/**
	 * An empty flow id becomes "dataFlow_" plus the current milliseconds. Then each root component
	 * is walked so every component gets an id where it has none.
	 */
	public static void generateIdsIfNeeded(DataFlow dataFlow) {
		if (dataFlow == null) {
			return;
		}

		if (StringUtil.isEmpty(dataFlow.getId())) {
			dataFlow.setId("dataFlow_" + System.currentTimeMillis());
		}


		List<DataFlowTreeComponent> flowComponents = dataFlow.getFlowTreeComponents();
		if (flowComponents == null) {
			return;
		}

		for (DataFlowTreeComponent flowComponent : flowComponents) {
			generateIdsIfNeeded(flowComponent);
		}
	}

	/**
	 * An empty id becomes type_name_millis; for example, type send, name "out" at 1000 ms gives
	 * "send_out_1000". Existing ids are kept. A node without a component stops the walk, so its
	 * children are not visited.
	 */
	public static void generateIdsIfNeeded(DataFlowTreeComponent flowTreeComponent) {
		if (flowTreeComponent == null) {
			return;
		}
		DataFlowComponent dataFlowComponent = flowTreeComponent.getDataFlowComponent();
		if (dataFlowComponent == null) {
			return;
		}

		if (StringUtil.isEmpty(dataFlowComponent.getId())) {
			dataFlowComponent.setId(dataFlowComponent.getType()
					+ "_" + dataFlowComponent.getName()
					+ "_" + System.currentTimeMillis());
		}

		List<DataFlowTreeComponent> childDataFlowTreeComponents = flowTreeComponent.getChildDataFlowTreeComponents();
		if (childDataFlowTreeComponents == null) {
			return;
		}

		for (DataFlowTreeComponent childDataFlowTreeComponent : childDataFlowTreeComponents) {
			generateIdsIfNeeded(childDataFlowTreeComponent);
		}
	}

	/**
	 * Returns a new instance with flags OR-ed over every reachable node. A null flow or component
	 * list yields the shared all-false instance instead.
	 */
	public static DataFlowComponentInfo getDataFlowComponentInfo(DataFlow dataFlow) {
		if (dataFlow == null) {
			return DataFlowComponentInfo.NO_SPECIAL_COMPONENTS;
		}

		List<DataFlowTreeComponent> flowComponents = dataFlow.getFlowTreeComponents();
		if (flowComponents == null) {
			return DataFlowComponentInfo.NO_SPECIAL_COMPONENTS;
		}

		DataFlowComponentInfo dataFlowComponentInfo = new DataFlowComponentInfo();
		for (DataFlowTreeComponent flowComponent : flowComponents) {
			getDataFlowComponentInfo(flowComponent, dataFlowComponentInfo);
		}
		return dataFlowComponentInfo;
	}

	/**
	 * Flags are set by exact component name: "columnsCustomizations" for customization and
	 * "recordMask" for mask. A node without a component ends the walk below it.
	 */
	private static void getDataFlowComponentInfo(DataFlowTreeComponent flowTreeComponent, DataFlowComponentInfo dataFlowComponentInfo) {
		DataFlowComponent dataFlowComponent = flowTreeComponent.getDataFlowComponent();
		if (dataFlowComponent == null) {
			return;
		}

		boolean hasCustomize = "columnsCustomizations".equals(dataFlowComponent.getName());
		boolean hasMask = "recordMask".equals(dataFlowComponent.getName());

		dataFlowComponentInfo.setHasCustomization(dataFlowComponentInfo.isHasCustomization() || hasCustomize);
		dataFlowComponentInfo.setHasMask(dataFlowComponentInfo.isHasMask() || hasMask);

		List<DataFlowTreeComponent> childDataFlowTreeComponents = flowTreeComponent.getChildDataFlowTreeComponents();
		if (CollectionUtils.isEmpty(childDataFlowTreeComponents)) {
			return;
		}

		for (DataFlowTreeComponent childDataFlowTreeComponent : childDataFlowTreeComponents) {
			getDataFlowComponentInfo(childDataFlowTreeComponent, dataFlowComponentInfo);
		}
	}
}
