/*
 * Combines an online and a store record builder behind one LinearRecordBuilder. Two flags choose
 * which are active: calls that read or build records go to the store builder when it is enabled
 * and present, otherwise to the online one, and return null or false if neither applies. Calls
 * that change settings or reset go to every enabled, present builder. Configuration export, the
 * log info cache and cloning use the online builder whenever it exists, whatever the flags.
 */
package zalmerio.eye.data.linear;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.util.logcache.LogManagerInfoCache;

public class MultiLinearRecordBuilder extends LinearRecordBuilder {

	/**
	 * Used only at construction to look up log info.
	 */
	protected String lbmId;
	protected LinearRecordBuilder onlineRecordBuilder;
	protected LinearRecordBuilder storeRecordBuilder;
	protected boolean useOnlineRecordBuilder = false;
	protected boolean useStoreRecordBuilder = true;

	public MultiLinearRecordBuilder(String lbmId,
			LinearRecordBuilder onlineRecordBuilder,
			LinearRecordBuilder storeRecordBuilder,
			boolean useOnlineRecordBuilder, boolean useStoreRecordBuilder) {
		this.lbmId = lbmId;
		this.onlineRecordBuilder = onlineRecordBuilder;
		this.storeRecordBuilder = storeRecordBuilder;
		this.useOnlineRecordBuilder = useOnlineRecordBuilder;
		this.useStoreRecordBuilder = useStoreRecordBuilder;

		// The check runs once here; flags set later through the setters skip it. For example,
		// online and store both requested on a log without data commit leaves only online active;
		// if no log info is found for lbmId, both flags stay as given.
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		if (logInfo != null && !logInfo.hasDataCommit() && useOnlineRecordBuilder) {
			this.useStoreRecordBuilder = false;
		}
	}

	/**
	 * Store wins when both are enabled; the online source is reached only with store disabled or
	 * null.
	 */
	@Override
	public LinearDataSource getLinearDataSource() {
		if (useStoreRecordBuilder && storeRecordBuilder != null) {
			return storeRecordBuilder.getLinearDataSource();
		} else if (useOnlineRecordBuilder && onlineRecordBuilder != null) {
			return onlineRecordBuilder.getLinearDataSource();
		}
		return null;
	}

	@Override
	public Element getConfiguration(Document doc) {
		if (onlineRecordBuilder != null) {
			return onlineRecordBuilder.getConfiguration(doc);
		}
		return null;
	}

	@Override
	public void setConfiguration(Element element, LbmRequest request) {
		// Both enabled builders receive the same element and request, store first.
		if (useStoreRecordBuilder && storeRecordBuilder != null) {
			storeRecordBuilder.setConfiguration(element, request);
		}
		if (useOnlineRecordBuilder && onlineRecordBuilder != null) {
			onlineRecordBuilder.setConfiguration(element, request);
		}
	}

	@Override
	public Record buildRecordFromStringData(String strData) {
		if (useStoreRecordBuilder && storeRecordBuilder != null) {
			return storeRecordBuilder.buildRecordFromStringData(strData);
		} else if (useOnlineRecordBuilder && onlineRecordBuilder != null) {
			return onlineRecordBuilder.buildRecordFromStringData(strData);
		}
		return null;
	}

	@Override
	public Record buildNextRecord() {
		if (useStoreRecordBuilder && storeRecordBuilder != null) {
			return storeRecordBuilder.buildNextRecord();
		} else if (useOnlineRecordBuilder && onlineRecordBuilder != null) {
			return onlineRecordBuilder.buildNextRecord();
		}
		return null;
	}

	@Override
	public Record buildPrevRecord() {
		if (useStoreRecordBuilder && storeRecordBuilder != null) {
			return storeRecordBuilder.buildPrevRecord();
		} else if (useOnlineRecordBuilder && onlineRecordBuilder != null) {
			return onlineRecordBuilder.buildPrevRecord();
		}
		return null;
	}

	@Override
	public void reset() throws Exception {
		if (useStoreRecordBuilder && storeRecordBuilder != null) {
			storeRecordBuilder.reset();
		}
		if (useOnlineRecordBuilder && onlineRecordBuilder != null) {
			onlineRecordBuilder.reset();
		}
	}

	@Override
	public DataReference getCurrentReference() throws Exception {
		if (useStoreRecordBuilder && storeRecordBuilder != null) {
			return storeRecordBuilder.getCurrentReference();
		} else if (useOnlineRecordBuilder && onlineRecordBuilder != null) {
			return onlineRecordBuilder.getCurrentReference();
		}
		return null;
	}

	@Override
	public DataReference getLimitReference() throws Exception {
		if (useStoreRecordBuilder && storeRecordBuilder != null) {
			return storeRecordBuilder.getLimitReference();
		} else if (useOnlineRecordBuilder && onlineRecordBuilder != null) {
			return onlineRecordBuilder.getLimitReference();
		}
		return null;
	}

	@Override
	public boolean isAddOrigDataToResult() {
		if (useStoreRecordBuilder && storeRecordBuilder != null) {
			return storeRecordBuilder.isAddOrigDataToResult();
		} else if (useOnlineRecordBuilder && onlineRecordBuilder != null) {
			return onlineRecordBuilder.isAddOrigDataToResult();
		}
		return false;
	}

	@Override
	public void setAddOrigDataToResult(boolean addOrigDataToResult) {
		if (useStoreRecordBuilder && storeRecordBuilder != null) {
			storeRecordBuilder.setAddOrigDataToResult(addOrigDataToResult);
		}
		if (useOnlineRecordBuilder && onlineRecordBuilder != null) {
			onlineRecordBuilder.setAddOrigDataToResult(addOrigDataToResult);
		}
	}

	@Override
	public Record buildRecordFromData(Object data) {
		if (useStoreRecordBuilder && storeRecordBuilder != null) {
			return storeRecordBuilder.buildRecordFromData(data);
		} else if (useOnlineRecordBuilder && onlineRecordBuilder != null) {
			return onlineRecordBuilder.buildRecordFromData(data);
		}
		return null;
	}

	@Override
	public Record buildRecordFromStringData(String strData,
			DataReference dataRef) {
		if (useStoreRecordBuilder && storeRecordBuilder != null) {
			return storeRecordBuilder.buildRecordFromStringData(strData,dataRef);
		} else if (useOnlineRecordBuilder && onlineRecordBuilder != null) {
			return onlineRecordBuilder.buildRecordFromStringData(strData,dataRef);
		}
		return null;
	}

	@Override
	public boolean isMaskData() {
		if (useStoreRecordBuilder && storeRecordBuilder != null) {
			return storeRecordBuilder.isMaskData();
		}
		else if (useOnlineRecordBuilder && onlineRecordBuilder != null) {
			return onlineRecordBuilder.isMaskData();
		}
		return false;
	}

	@Override
	public void setMaskData(boolean maskData) {
		if (useStoreRecordBuilder && storeRecordBuilder != null) {
			storeRecordBuilder.setMaskData(maskData);
		}
		if (useOnlineRecordBuilder && onlineRecordBuilder != null) {
			onlineRecordBuilder.setMaskData(maskData);
		}
	}


	@Override
	public Object getSource() {
		if (useStoreRecordBuilder && storeRecordBuilder != null) {
			return storeRecordBuilder.getSource();
		}
		else if (useOnlineRecordBuilder && onlineRecordBuilder != null) {
			return onlineRecordBuilder.getSource();
		}
		return null;
	}

	@Override
	public void setSource(Object source) {
		if (useStoreRecordBuilder && storeRecordBuilder != null) {
			storeRecordBuilder.setSource(source);
		}
		if (useOnlineRecordBuilder && onlineRecordBuilder != null) {
			onlineRecordBuilder.setSource(source);
		}
	}

	public LinearRecordBuilder getOnlineRecordBuilder() {
		return onlineRecordBuilder;
	}

	public void setOnlineRecordBuilder(LinearRecordBuilder onlineRecordBuilder) {
		this.onlineRecordBuilder = onlineRecordBuilder;
	}

	public LinearRecordBuilder getStoreRecordBuilder() {
		return storeRecordBuilder;
	}

	public void setStoreRecordBuilder(LinearRecordBuilder storeRecordBuilder) {
		this.storeRecordBuilder = storeRecordBuilder;
	}

	public boolean isUseOnlineRecordBuilder() {
		return useOnlineRecordBuilder;
	}

	/**
	 * Changing flags here does not rerun the constructor's data-commit check, and store still
	 * takes precedence on reads.
	 */
	public void setUseOnlineRecordBuilder(boolean useOnlineRecordBuilder) {
		this.useOnlineRecordBuilder = useOnlineRecordBuilder;
	}

	public boolean isUseStoreRecordBuilder() {
		return useStoreRecordBuilder;
	}

	public void setUseStoreRecordBuilder(boolean useStoreRecordBuilder) {
		this.useStoreRecordBuilder = useStoreRecordBuilder;
	}

	@Override
	public void getLogInfoCache(LogManagerInfoCache logInfo,StringBuffer info) {
		if (onlineRecordBuilder != null) {
			onlineRecordBuilder.getLogInfoCache(logInfo,info);
		}
		else {
			super.getLogInfoCache(logInfo,info);
		}
	}

	@Override
	public LinearRecordBuilder cloneFromInfoCache(LogManagerInfoCache infoCache) {
		// Returns a clone of the online builder itself, not of this combined builder; only without
		// an online builder is this object cloned.
		if (onlineRecordBuilder != null) {
			return onlineRecordBuilder.cloneFromInfoCache(infoCache);
		}
		else {
			return super.cloneFromInfoCache(infoCache);
		}
	}


}
