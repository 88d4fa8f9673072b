package zalmerio.middleware.bl.search.pojo;

import java.util.List;

/**
 * The columns of a log as shown in the events table, with the last-modified time of the log they
 * were read for (a scheme is rebuilt when the log changes) and the name of its virtual host column,
 * if any.
 */
public class SearchLogScheme {

    private final long lastModified;
    private final List<ColumnInfo> columnInfos;
    private String virtualHostColumnName;

    public SearchLogScheme(long lastModified, List<ColumnInfo> columnInfos) {
        this.lastModified = lastModified;
        this.columnInfos = columnInfos;
    }

    public long getLastModified() {
        return lastModified;
    }

    public List<ColumnInfo> getColumnInfos() {
        return columnInfos;
    }

    public String getVirtualHostColumnName() {
        return virtualHostColumnName;
    }

    public void setVirtualHostColumnName(String virtualHostColumnName) {
        this.virtualHostColumnName = virtualHostColumnName;
    }
}
