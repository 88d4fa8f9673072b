/*
 * Holds the settings a converter reads during convert: the originating search data request and
 * whether the run is local.
 */
package zalmerio.eye.search.shredder.models.converters;

import zalmerio.eye.search.shredder.ShredderSearchDataRequest;

public class ShredderSearchInitConverterRequest {
    protected ShredderSearchDataRequest shredderDataRequest = null;
    /**
     * When true, the complex converter keeps the computation function object instead of its
     * serialized form.
     */
    protected boolean localRun = false;

    public ShredderSearchDataRequest getShredderDataRequest() {
        return shredderDataRequest;
    }

    public void setShredderDataRequest(ShredderSearchDataRequest shredderDataRequest) {
        this.shredderDataRequest = shredderDataRequest;
    }

    public boolean isLocalRun() {
        return localRun;
    }

    public void setLocalRun(boolean localRun) {
        this.localRun = localRun;
    }
}
