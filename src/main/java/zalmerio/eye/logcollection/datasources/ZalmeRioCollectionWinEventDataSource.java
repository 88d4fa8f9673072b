/*
 * Adapts a WinEventDataSource into collection packets whose data is the record's field array. Both
 * packet building and the inherited field-update hook pass that array through the
 * WinEventRecordBuilder and then replace a Date at index 1 with its epoch milliseconds as a Long,
 * so later code sees a number in that slot. The builder lives in the inherited recBuilder field,
 * and the accessor overrides accept only WinEventRecordBuilder instances; installing one also
 * copies its default pattern into logRecPattern. Connection state and the file name used for
 * location queries both come from the wrapped event source.
 */
package zalmerio.eye.logcollection.datasources;

import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;

import java.util.Date;

import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.winevent.WinEventDataSource;
import zalmerio.eye.data.log.winevent.WinEventRecordBuilder;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.logcollection.adapters.CollectionDataRef;
import zalmerio.eye.logcollection.data.ObjectArrDataPacket;

public class ZalmeRioCollectionWinEventDataSource extends ZalmeRioCollectionLinearDataSource {

    /**
     * Filled from the builder's default pattern whenever a WinEventRecordBuilder is installed, or
     * set directly through setLogRecPattern.
     */
    protected String logRecPattern = null;

    public ZalmeRioCollectionWinEventDataSource() {

    }

    public ZalmeRioCollectionWinEventDataSource(LinearDataSource lds) {
        super(lds);
    }

    /**
     * Returns null when no source is set or the wrapped source is not a WinEventDataSource.
     */
    public WinEventDataSource getWinEventDataSource() {
        LinearDataSource ds;
        if ((ds = getDataSource()) != null && ds instanceof WinEventDataSource) {
            return (WinEventDataSource) ds;
        }
        return null;
    }

    @Override
    public DataPacket getNextPacket(LinearDataSource ds, DataSourceResult dsr) {
        // A null result gives a null packet, not an empty one.
        if (dsr == null) {
            return null;
        }

        DataPacket dp = new ObjectArrDataPacket();

        // timestamp fix
        Object[] data = (Object[]) dsr.getValue();
        // Without a WinEvent builder the array is passed on unchanged, including any Date at index
        // 1.
        WinEventRecordBuilder winEventRecBuilder = getWinEventRecBuilder();
        if (winEventRecBuilder != null) {
            winEventRecBuilder.transformData(data);

            // Runs after transformData, so a Date the builder puts at index 1 is converted too; a
            // Date one second after the epoch becomes 1000L, and arrays shorter than two entries
            // are skipped.
            if (data != null && data.length > 1 && data[1] instanceof Date) {
                data[1] = new Long(((Date) data[1]).getTime());
            }
        }

        dp.setData(data);

        CollectionDataRef ref = new CollectionDataRef(dsr.getDataReference());
        dp.setRef(ref);
        dp.setPosition(getPosition(ds, dsr));
        dp.setSource(ds);
        dp.setLength(getLength(dsr));

        return dp;
    }

    @Override
    protected void updateFieldsValue(Object[] fieldsValue) {
        WinEventRecordBuilder winEventRecBuilder = getWinEventRecBuilder();
        if (winEventRecBuilder != null) {
            winEventRecBuilder.transformData(fieldsValue);

            if (fieldsValue != null && fieldsValue.length > 1 && fieldsValue[1] instanceof Date) {
                fieldsValue[1] = new Long(((Date) fieldsValue[1]).getTime());
            }
        }
    }

    @Override
    protected DataSourceResult updateDataSourceResult(DataSourceResult dsr) {
        // Replaces the default update with the inherited helper that rebuilds the result from
        // field values.
        return updateDataSourceResultFromFieldsValue(dsr);
    }

    @Override
    protected FileLocationInfoQuery createFileLocationInfoQuery() {
        FileLocationInfoQuery q = super.createFileLocationInfoQuery();
        WinEventDataSource weds = getWinEventDataSource();
        if (weds != null) {
            // Machine name and log name are joined with no separator and only the outer whitespace
            // is trimmed, so " host" and "System " give "hostSystem".
            String name = weds.getMachineName() + weds.getLogName();
            if (name != null) {
                name = name.trim();
            }

            q.setFileName(name);
        }

        return q;
    }

    public WinEventRecordBuilder getWinEventRecBuilder() {
        // Returns null when recBuilder holds any other kind of builder.
        if (recBuilder instanceof WinEventRecordBuilder) {
            return (WinEventRecordBuilder) recBuilder;
        }

        return null;
    }

    /**
     * Any other builder type is ignored, and recBuilder and logRecPattern keep their earlier
     * values.
     */
    public void setWinEventRecBuilder(LinearRecordBuilder recBuilder) {
        if (recBuilder instanceof WinEventRecordBuilder) {
            this.recBuilder = recBuilder;
            setLogRecPattern(((WinEventRecordBuilder) recBuilder).getDefaultPattern());
        }
    }

    @Override
    public LinearRecordBuilder getRecBuilder() {
        // Routed through the WinEvent accessors so that base-class callers are held to the same
        // type rule.
        return getWinEventRecBuilder();
    }

    @Override
    public void setRecBuilder(LinearRecordBuilder recBuilder) {
        setWinEventRecBuilder(recBuilder);
    }

    @Override
    public void updateLastModified() {

    }

    public String getLogRecPattern() {
        return logRecPattern;
    }

    public void setLogRecPattern(String logRecPattern) {
        this.logRecPattern = logRecPattern;
    }

    @Override
    public boolean isConnected() {
        // Connection state comes from the wrapped event source; with no such source the result is
        // false.
        WinEventDataSource weds = getWinEventDataSource();
        return (weds != null && weds.isConnected());
    }

}
