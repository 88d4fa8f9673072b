/*
 * Extends the simple query result with a map from log source to a per-source result, so one result
 * can carry a separate answer for each source. Results are added and looked up by source string.
 * clone gives the copy its own map so entries can be added or removed without touching the
 * original.
 */
package zalmerio.eye.shredder.impl.handler.models.simple;

import java.util.HashMap;

public class ShredderDataSimpleQueryMultiResult extends ShredderDataSimpleQueryResult {

    private static final long serialVersionUID = 3546636652730202815L;

    /**
     * log source -&gt; result
     */
    protected java.util.HashMap<String, ShredderDataSimpleQueryResult> sourcesToSimple = new java.util.HashMap<String, zalmerio.eye.shredder.impl.handler.models.simple.ShredderDataSimpleQueryResult>();

    public java.util.HashMap<String, zalmerio.eye.shredder.impl.handler.models.simple.ShredderDataSimpleQueryResult> getSourcesToSimple() {
        return sourcesToSimple;
    }

    public void setSourcesToSimple(HashMap<String, ShredderDataSimpleQueryResult> sourcesToSimple) {
        this.sourcesToSimple = sourcesToSimple;
    }

    /**
     * A second add for the same source replaces the earlier result, because the map keeps one
     * entry per key.
     */
    public void addSourceToSimple(String source, ShredderDataSimpleQueryResult simpleResult) {
        sourcesToSimple.put(source, simpleResult);
    }

    public ShredderDataSimpleQueryResult getSimpleResultBySource(String source) {
        return sourcesToSimple.get(source);
    }

    @Override
    protected ShredderDataSimpleQueryMultiResult clone() throws CloneNotSupportedException {
        ShredderDataSimpleQueryMultiResult result = (ShredderDataSimpleQueryMultiResult) super.clone();
        if (result != null && this.sourcesToSimple != null) {
            // HashMap.clone is shallow, so the copied map still points at the same per-source
            // result objects as the original.
            result.sourcesToSimple = (HashMap<String, ShredderDataSimpleQueryResult>) this.sourcesToSimple.clone();
        }
        return result;
    }

    /**
     * This is false both when the map was set to null and when it has no entries.
     */
    protected boolean hasLogsSources() {
        return this.sourcesToSimple != null && !this.sourcesToSimple.isEmpty();
    }
}
