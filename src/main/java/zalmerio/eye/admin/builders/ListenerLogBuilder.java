/*
 * Builds log browsers whose records come from a listener account. Setting the account id, directly
 * or through setBuilderAccount, runs initRecordPattern. Outside template mode, that method copies
 * the record pattern and source types from the account's system log into the builder, but only
 * where the builder has none yet. updateFromLogBrowserManager reads the account id, source key and
 * collection source id back from an existing manager's data source. A non-empty listenersIds array
 * switches on multi-log mode, in which saveLogs pushes this builder's pattern and types into each
 * listed log through a fresh builder per log.
 */
package zalmerio.eye.admin.builders;

import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.log.listeners.ListenerDataSource;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.media.listeners.ListenerAccountLogInfo;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;

public class ListenerLogBuilder extends SimpleLogBrowserBuilder {
    protected String listenerAccountInfoId;
    protected String sourceKey;
    protected String collectionSourceId;

    /**
     * Holds the pattern last read from the system log; it stays null if no lookup reached that
     * point or the log had no pattern.
     */
    protected String systemListenerRecordPattern = null;

    public static final String LISTENER_LOG_TYPE = "LISTENER_LOG_TYPE";

    public static final String SOURCE_TYPE_ATT = "sourceTypes";
    public static final String SOURCE_TYPE_IDS_TAG = "sourceTypesIds";

    /**
     * When non-empty, isMultiLogs returns true and saveLogs updates each log listed here.
     */
    protected String[] listenersIds;

    public ListenerLogBuilder() {
        super();
        setType(LISTENER_LOG_TYPE);
    }

    @Override
    protected void initLogBrowserManager() {
        // A non-empty host is marked custom before the superclass call, so the superclass
        // initialization already sees the flag.
        if (!customHost && StringUtil.isNotEmpty(host)) {
            customHost = true;
        }
        super.initLogBrowserManager();
    }

    @Override
    protected LogDataSource createLogDataSource() throws Exception {
        // Builds a new source on each call from the current field values, so set the account id,
        // source key and collection source id first.
        ListenerDataSource listenerDataSource = new ListenerDataSource();
        listenerDataSource.setListenerAccountInfoId(getListenerAccountInfoId());
        listenerDataSource.setSourceKey(getSourceKey());
        listenerDataSource.setCollectionSourceId(getCollectionSourceId());
        return listenerDataSource;
    }

    protected void initRecordPattern() {
        // Each guard below ends quietly when its condition fails, leaving the pattern and source
        // types unchanged. The guards cover template mode, a null account id, unknown account
        // info, a missing system log id and a missing element.
        if (!templateMode) {
            if (listenerAccountInfoId != null) {
                ListenersManager listenersManager = ListenersManager.getInstance();
                ListenerAccountLogInfo listenerAccountLogInfo = listenersManager.getListenerAccountLogInfo(listenerAccountInfoId);
                if (listenerAccountLogInfo != null) {
                    String systemListenerLbmId = listenerAccountLogInfo.getSystemLogId();
                    if (systemListenerLbmId != null) {
                        Element elem = LogsManager.getInstance().getLogManager(systemListenerLbmId).getLbmElement();
                        if (elem != null) {
                            // Filling only when the builder has no patterns keeps a pattern
                            // already chosen from being replaced; systemListenerRecordPattern is
                            // updated only on this path.
                            if (patterns == null || patterns.length == 0) {
                                String recordPattern = LogAdminHelper.getLogPattern(elem);
                                systemListenerRecordPattern = recordPattern;
                                if (recordPattern != null) {
                                    setRecordPattern(recordPattern);
                                }
                            }
                            // Types and type ids are copied together, and only when the types are
                            // empty; a missing attribute yields null.
                            if (getSourceTypes() == null || getSourceTypes().length() == 0) {
                                setSourceTypes(XMLUtil.getAttribute(elem, SOURCE_TYPE_ATT, null));
                                setSourceTypesIds(XMLUtil.getAttribute(elem, SOURCE_TYPE_IDS_TAG, null));
                            }
                        }
                    }
                }
            }
        }
    }

    public boolean isDisplaySuggestions() {
        return false;
    }

    public void updateFromLogBrowserManager() {
        super.updateFromLogBrowserManager();

        DataSource ds = logBrowser.getLinearDataBuilder().getDataSource();
        // A multi-log source is unwrapped to its online part, so the listener fields can still be
        // read when the log combines several sources.
        if (ds instanceof MultiLogDataSource) {
            ds = ((MultiLogDataSource) ds).getOnlineDataSource();
        }

        if (ds instanceof ListenerDataSource) {
            ListenerDataSource lds = (ListenerDataSource) ds;
            setListenerAccountInfoId(lds.getListenerAccountInfoId());
            setSourceKey(lds.getSourceKey());
            setCollectionSourceId(lds.getCollectionSourceId());
        }
        // Repeated here so that a host loaded from the manager by the superclass also counts as
        // custom.
        if (!customHost && StringUtil.isNotEmpty(host)) {
            customHost = true;
        }
    }

    public String getListenerAccountInfoId() {
        return listenerAccountInfoId;
    }

    /**
     * The lookup runs at the moment of the call and reads templateMode and patterns as they are
     * then. Set those first to get the intended defaults.
     */
    public void setListenerAccountInfoId(String listenerAccountInfoId) {
        this.listenerAccountInfoId = listenerAccountInfoId;
        initRecordPattern();
    }

    public String getSourceKey() {
        return sourceKey;
    }

    public void setSourceKey(String sourceKey) {
        this.sourceKey = sourceKey;
    }

    public String getSystemListenerRecordPattern() {
        return systemListenerRecordPattern;
    }

    @Override
    public String getBuilderAccountId() {
        return getListenerAccountInfoId();
    }

    @Override
    public void setBuilderAccount(String accountId) {
        setListenerAccountInfoId(accountId);
    }

    @Override
    public boolean hasDefaultPattern() {
        return true;
    }

    public String[] getListenersIds() {
        return listenersIds;
    }

    public void setListenersIds(String[] listenersIds) {
        this.listenersIds = listenersIds;
    }

    @Override
    public boolean isMultiLogs() {
        return getListenersIds() != null && getListenersIds().length > 0;
    }

    protected SaveBuilderResponse saveLogs() throws Exception {
        SaveBuilderResponse result = new SaveBuilderResponse();
        // With null or empty ids, an empty response is returned and no log is touched.
        if (getListenersIds() != null && getListenersIds().length > 0) {
            for (String listenerId : getListenersIds()) {
                try {
                    saveLogForMulti(result, listenerId);
                } catch (Exception ex) {
                    log.error("Failed to update listener log " + listenerId, ex);
                }
            }
        }
        return result;
    }

    protected void saveLogForMulti(SaveBuilderResponse result, String logId) throws Exception {
        LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(logId, LogsManager.getInstance().getLoadOnlineLbmRequest());
        // An id with no matching manager is skipped silently.
        if (lbm != null) {
            ListenerLogBuilder builder = new ListenerLogBuilder();
            builder.setLogBrowserManager(lbm);
            // Loading the existing log first and setting the pattern afterwards ensures this
            // builder's pattern wins over the one read from the log.
            builder.updateFromLogBrowserManager();

            String pattern = getRecordPattern();
            builder.setRecordPattern(pattern);

            updateBuilderLogTypes(builder);
            builder.updateParentFolderId();
            builder.save();
        }
    }

    protected void updateBuilderLogTypes(ListenerLogBuilder builder) {
        // Types are merged only when type ids are non-empty and types are non-null; otherwise the
        // target keeps its own.
        if (getSourceTypesIds() != null && getSourceTypesIds().length() > 0 && getSourceTypes() != null) {
            builder.mergeLogTypes(getSourceTypesIds(), getSourceTypes());
        }
    }

    /**
     * Loads the first listed log into this builder so that its settings, such as the pattern,
     * serve as defaults; a failure is logged and leaves the builder as it was.
     */
    public void updateFirstLog() {
        if (getListenersIds() != null && getListenersIds().length > 0) {
            try {
                LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(getListenersIds()[0], false, false);
                if (lbm != null) {
                    setLogBrowserManager(lbm);
                    updateFromLogBrowserManager();
                }
            } catch (Exception e) {
                log.error("Failed to get default pattern from log " + getListenersIds()[0], e);
            }
        }
    }

    public String getCollectionSourceId() {
        return collectionSourceId;
    }

    public void setCollectionSourceId(String collectionSourceId) {
        this.collectionSourceId = collectionSourceId;
    }
}
