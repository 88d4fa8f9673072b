/*
 * Outcome of Media.putFileAtLocation for a MediaFileLocationQuery: a success flag, an append flag
 * and optional properties. The no-argument constructor yields a failed result with append false
 * and no properties.
 */
package zalmerio.eye.media;

import java.util.Properties;

public class MediaFileLocationResult {
    protected boolean succeeded = false;
    protected boolean append = false;
    protected Properties lastDataProp = null;

    public MediaFileLocationResult() {
    }

    public MediaFileLocationResult(boolean succeeded) {
        this.succeeded = succeeded;
    }

    /**
     * Leaves append false; a caller that needs it must call setAppend.
     */
    public MediaFileLocationResult(boolean succeeded, Properties lastDataProp) {
        this.succeeded = succeeded;
        this.lastDataProp = lastDataProp;
    }

    public Properties getLastDataProp() {
        return lastDataProp;
    }

    public void setLastDataProp(Properties lastDataProp) {
        this.lastDataProp = lastDataProp;
    }

    public boolean isSucceeded() {
        return succeeded;
    }

    public void setSucceeded(boolean succeeded) {
        this.succeeded = succeeded;
    }

    public boolean isAppend() {
        return append;
    }

    public void setAppend(boolean append) {
        this.append = append;
    }
}
