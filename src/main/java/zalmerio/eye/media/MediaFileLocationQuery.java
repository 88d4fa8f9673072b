/*
 * Mutable bundle of inputs for Media.putFileAtLocation: a source, a file name, a target file, a
 * filter collection, an amount of data to fetch, and properties from a previous transfer. There is
 * only the implicit no-argument constructor, so each field starts null or zero until set.
 */
package zalmerio.eye.media;

import java.io.File;
import java.util.Properties;

import zalmerio.eye.data.filters.FilterCollection;

public class MediaFileLocationQuery {
    protected String source;    
    protected String fileName;
    protected File targetFile;
    protected FilterCollection filterCol;
    protected long dataToFetch;
    /**
     * Mirrors the lastDataProp field of MediaFileLocationResult, the type that putFileAtLocation
     * returns for this query.
     */
    protected Properties lastDataProp = null;

    public long getDataToFetch() {
        return dataToFetch;
    }

    public void setDataToFetch(long dataToFetch) {
        this.dataToFetch = dataToFetch;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public FilterCollection getFilterCol() {
        return filterCol;
    }

    public void setFilterCol(FilterCollection filterCol) {
        this.filterCol = filterCol;
    }

    public Properties getLastDataProp() {
        return lastDataProp;
    }

    public void setLastDataProp(Properties lastDataProp) {
        this.lastDataProp = lastDataProp;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public File getTargetFile() {
        return targetFile;
    }

    public void setTargetFile(File targetFile) {
        this.targetFile = targetFile;
    }
}
