/*
 * Pairs the metadata of one data source with a map of metadata per writer, while acting as a
 * DataSourceMetaData itself. Each standard getter and setter forwards to the wrapped dsMetaData.
 * When nothing is wrapped, getters return null (0 for size) and setters do nothing, so values set
 * before a wrapped object exists are lost. toString lists the wrapped metadata and then each
 * writer entry.
 */
package zalmerio.eye.logcollection.datasources;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import zalmerio.eye.data.source.meta.DataSourceMetaData;

public class ZalmerioCollectionDSMetaData extends DataSourceMetaData {

    /**
     * Fixed serialization version, so serialized instances stay compatible while it is unchanged.
     */
    private static final long serialVersionUID = -5662579117710101611L;

    protected DataSourceMetaData dsMetaData;
    /**
     * Raw map read by toString as writer key to writer metadata; it is held by reference exactly
     * as passed in.
     */
    protected HashMap writersMetaData;

    public ZalmerioCollectionDSMetaData() {

    }

    /**
     * Both arguments are stored as given, without copying, and either may be null.
     */
    public ZalmerioCollectionDSMetaData(DataSourceMetaData dsMetaData, HashMap writersMetaData) {
        this.dsMetaData = dsMetaData;
        this.writersMetaData = writersMetaData;
    }

    public String getDsName() {
        if (dsMetaData != null) {
            return dsMetaData.getDsName();
        }
        return null;
    }

    public String getEndRefKey() {
        if (dsMetaData != null) {
            return dsMetaData.getEndRefKey();
        }

        return null;
    }

    public long getSize() {
        if (dsMetaData != null) {
            return dsMetaData.getSize();
        }

        // Returns 0 with no wrapped metadata, so a missing source looks the same as an empty one.
        return 0;
    }

    public String getStartRefKey() {
        if (dsMetaData != null) {
            return dsMetaData.getStartRefKey();
        }

        return null;
    }

    public String getType() {
        if (dsMetaData != null) {
            return dsMetaData.getType();
        }

        return null;
    }

    public void setDsName(String dsName) {
        // Does nothing when no metadata is wrapped; the same holds for the other setters.
        if (dsMetaData != null) {
            dsMetaData.setDsName(dsName);
        }
    }

    public void setEndRefKey(String endRefKey) {
        if (dsMetaData != null) {
            dsMetaData.setEndRefKey(endRefKey);
        }
    }

    public void setSize(long size) {
        if (dsMetaData != null) {
            dsMetaData.setSize(size);
        }
    }

    public void setStartRefKey(String startRefKey) {
        if (dsMetaData != null) {
            dsMetaData.setStartRefKey(startRefKey);
        }
    }

    public void setType(String type) {
        if (dsMetaData != null) {
            dsMetaData.setType(type);
        }
    }

    public DataSourceMetaData getDsMetaData() {
        return dsMetaData;
    }

    public void setDsMetaData(DataSourceMetaData dsMetaData) {
        this.dsMetaData = dsMetaData;
    }

    public HashMap getWritersMetaData() {
        return writersMetaData;
    }

    public void setWritersMetaData(HashMap writersMetaData) {
        this.writersMetaData = writersMetaData;
    }

    public String toString() {
        // With nothing wrapped and no writers the result is "dsMetaData = NA"; each writer "w1"
        // appends ", writer: w1, writer md: " and its value, in HashMap iteration order, which is
        // not fixed.
        StringBuffer sb = new StringBuffer("dsMetaData = " + (dsMetaData != null ? dsMetaData.toString() : "NA"));
        if (writersMetaData != null) {
            Iterator it = writersMetaData.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                sb.append(", writer: " + entry.getKey() + ", writer md: " + entry.getValue().toString());
            }
        }

        return sb.toString();
    }
}
