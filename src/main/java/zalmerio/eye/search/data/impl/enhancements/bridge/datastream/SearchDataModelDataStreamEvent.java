/*
 * Presents one data stream wrapper as a bridge event. Its values are looked up by the keys COUNT
 * and DATA_VOLUME through getBridgeData, and the event reads the wrapper it holds, not a copy.
 */
package zalmerio.eye.search.data.impl.enhancements.bridge.datastream;

import zalmerio.eye.search.data.impl.enhancements.bridge.SearchDataModelBridgeEvent;
import zalmerio.eye.util.DateUtil;

public class SearchDataModelDataStreamEvent extends SearchDataModelBridgeEvent {
    private static final long serialVersionUID = -1729250466584644703L;

    public static final String COUNT = "count";
    public static final String DATA_VOLUME = "data volume";

    protected DataStreamWrapper dataStreamWrapper;

    public SearchDataModelDataStreamEvent() {

    }

    public SearchDataModelDataStreamEvent(DataStreamWrapper dataStreamWrapper) {
        this.dataStreamWrapper = dataStreamWrapper;
    }

    public DataStreamWrapper getDataStreamWrapper() {
        return dataStreamWrapper;
    }

    public void setDataStreamWrapper(DataStreamWrapper dataStreamWrapper) {
        this.dataStreamWrapper = dataStreamWrapper;
    }


    @Override
    protected Object getBridgeData(String key) {
        // A switch on a null String key throws NullPointerException, and a null wrapper also fails
        // here. Any key other than the two constants returns null. The two long values come back
        // boxed as Long.
        switch (key) {
            case COUNT:
                return dataStreamWrapper.getCount();
            case DATA_VOLUME:
                return dataStreamWrapper.getDataVolume();
            default:
                return null;
        }
    }

    @Override
    public String toString() {

        // time and groupRepresentative are inherited; a missing representative prints as "null"
        // after the formatted date.
        return DateUtil.formatDate(time) + " " + (groupRepresentative == null ? null : groupRepresentative.getAsString());
    }
}
