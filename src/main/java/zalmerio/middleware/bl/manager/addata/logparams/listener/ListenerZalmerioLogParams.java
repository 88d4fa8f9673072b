package zalmerio.middleware.bl.manager.addata.logparams.listener;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zalmerio.eye.admin.builders.ListenerLogBuilder;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.middleware.bl.manager.addata.logic.LogParamsSection;

/**
 <p>Class store specific logs parameters for creation listener log browser
 build.</p>
 */
public class ListenerZalmerioLogParams implements LogParamsSection, Serializable {
    private static final long serialVersionUID = 3006471888602936796L;

    /**
     * Stored with a "Log-" prefix, for example builder id "abc" is kept as "Log-abc".
     */
    protected String[] listenersIds;

    /**
     * Method detects is changed members ids in builder from local store.
     * @param builder log browser builder
     * @return result this is optimization parameter, if true then local store
     * should renew first log for zalmerio listener build, otherwise same as to false.
     */
    public boolean isChanged(SimpleLogBrowserBuilder builder) {
        // Only a ListenerLogBuilder can report a change; any other builder gives false. If exactly
        // one side is null, the result is true.
        boolean result = false;

        if (builder instanceof ListenerLogBuilder) {
            ListenerLogBuilder b = (ListenerLogBuilder)builder;
            String[] ids = getMembersIds(b);
            if (ids != listenersIds) {
                if (ids != null && listenersIds != null) {
                    result = !Arrays.equals(listenersIds, ids);
                } else {
                    result = true;
                }
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * Method retrieves members ids from log browser builder.
     * @param builder listener log builder
     * @return array of founded ids
     */
    protected String[] getMembersIds(ListenerLogBuilder builder) {
        // Explicit listener ids take priority. The builder's own ID is used only when the listener
        // ids are null, and an empty ID gives an empty array.
        ArrayList<String> list = new ArrayList<>();

        String[] ids = builder.getListenersIds();
        if (ids != null) {
            for (String id : ids) {
                list.add("Log-" + id);
            }
        }
        if (ids == null) {
            if (builder.getID() != null && builder.getID().length() > 0) {
                list.add("Log-" + builder.getID());
            }
        }

        return list.toArray(new String[list.size()]);
    }

    /**
     * Removes the stored prefix before writing: "Log-abc" becomes "abc", because the skipped
     * length is "Log" plus the dash. A null array clears the ids on the builder.
     */
    @Override
    public void updateBuilder(SimpleLogBrowserBuilder builder) throws Exception {
        if (builder instanceof ListenerLogBuilder) {
            ListenerLogBuilder b = (ListenerLogBuilder)builder;

            if (getListenersIds() != null) {
                List<String> list = new ArrayList<>();
                for (String id : getListenersIds()) {
                    if (id.startsWith("Log")) {
                        id = id.substring(("Log").length() + 1);
                    }
                    list.add(id);
                }
                b.setListenersIds(list.toArray(new String[list.size()]));
            } else {
                b.setListenersIds(null);
            }
        }
    }

    /**
     * Null builder ids stay null rather than becoming an empty array, so isChanged can tell the
     * two states apart.
     */
    @Override
    public void updateFromBuilder(SimpleLogBrowserBuilder builder) throws Exception {
        if (builder instanceof ListenerLogBuilder) {
            ListenerLogBuilder b = (ListenerLogBuilder)builder;

            String[] ids = b.getListenersIds();
            if (ids == null) {
                listenersIds = null;
            } else {
                listenersIds = getMembersIds(b);
            }
        }
    }

    /**
     * Method returns logs ids array.
     * @return ids
     */
    public String[] getListenersIds() {
        return listenersIds;
    }

    /**
     * Method returns true whether  {@link #getListenersIds()} size bigger than 1,
     * otherwise false,
     * @return result
     */
    @JsonIgnore
    public boolean isMultiLog() {
        // One id, no ids, or a null array all count as a single log.
        return getListenersIds() != null && getListenersIds().length > 1;
    }

    /**
     * Method set members ids array
     * @param listenersIds ids
     */
    public void setListenersIds(String[] listenersIds) {
        this.listenersIds = listenersIds;
    }
}
