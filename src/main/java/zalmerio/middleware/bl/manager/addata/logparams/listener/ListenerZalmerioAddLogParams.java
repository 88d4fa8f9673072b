package zalmerio.middleware.bl.manager.addata.logparams.listener;

import zalmerio.eye.admin.builders.ListenerLogBuilder;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.middleware.bl.manager.addata.logparams.AddLogParams;

/**
 <p>Class stores add log parameters for creating listener log builder.</p>
 */
public class ListenerZalmerioAddLogParams extends AddLogParams {
    /**
     * Shares its value with ImportLogZalmerioAddLogParams; each class has its own serialization
     * stream, so the two do not conflict.
     */
    private static final long serialVersionUID = -2854634687955949078L;

    protected ListenerZalmerioLogParams listenerParams;

    @Override
    public void initDefaults() {
        super.initDefaults();

        listenerParams = createListenerLogParams();
    }

    /**
     * Method creates instance of {@link ListenerZalmerioLogParams}.
     * @return instance of {@link ListenerZalmerioLogParams}
     */
    public ListenerZalmerioLogParams createListenerLogParams() {
        return new ListenerZalmerioLogParams();
    }

    /**
     * The change check must run before updateBuilder overwrites the ids on the builder. Otherwise
     * the comparison would always see equal ids.
     */
    @Override
    public void updateBuilder(SimpleLogBrowserBuilder builder) throws Exception {
        super.updateBuilder(builder);

        if (listenerParams != null) {
            boolean isChanged = listenerParams.isChanged(builder);
            listenerParams.updateBuilder(builder);
            if (isChanged) {
                // The first log is renewed only for listener builders, and only when the member
                // ids differ.
                if (builder instanceof ListenerLogBuilder) {
                    ((ListenerLogBuilder)builder).updateFirstLog();
                }
            }
        }
    }

    @Override
    public void updateFromBuilder(SimpleLogBrowserBuilder builder) throws Exception {
        super.updateFromBuilder(builder);

        if (listenerParams != null) {
            listenerParams.updateFromBuilder(builder);
        }

        // Runs after the section has been read, so the multi-log flag reflects the ids just
        // loaded.
        updateMultiLogs(builder);
    }

    /**
     * Method returns zalmerio listener part
     * @return params
     */
    public ListenerZalmerioLogParams getListenerParams() {
        return listenerParams;
    }

    /**
     * Method sets zalmerio listener part
     * @param listenerParams params
     */
    public void setListenerParams(ListenerZalmerioLogParams listenerParams) {
        this.listenerParams = listenerParams;
    }

    /**
     * With no listener section, the log is treated as a single log.
     */
    @Override
    protected void updateMultiLogs(SimpleLogBrowserBuilder builder) {
        if (listenerParams != null) {
            setMultiLogs(listenerParams.isMultiLog());
        } else {
            setMultiLogs(false);
        }
    }
}
