/*
 * Single-store reader for HTTP listener logs: it keeps the given multi-file data source and
 * creates no file lock.
 */
package zalmerio.eye.data.store.collection.listeners;

import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.store.collection.StoreDataSourceReader;

public class HttpListenerStoreDataSourceReader extends StoreDataSourceReader {

    protected MultiFilesDataSource mdfs = null;

    public HttpListenerStoreDataSourceReader(MultiFilesDataSource mdfs) {
        super();
        this.mdfs = mdfs;
        // File lock creation is turned off before any initDs call.
        this.setCreateFileLock(false);
    }

    @Override
    protected String getReaderType(){
        return "listener";
    }

    @Override
    public int initDs(){
        return super.initDs();
    }
}
