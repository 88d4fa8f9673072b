/*
 * Plain bean pairing a pattern string with a DataPatternTransformer, with no logic beyond its
 * accessors; DataPatternUpdateExtractor declares a field of this type.
 */
package zalmerio.eye.data.store.collection.pattern;

import zalmerio.eye.data.util.DataPatternTransformer;

public class DataPatternUpdateInfo {

    protected DataPatternTransformer transformer = null;
    protected String zalmerioPattern;

    public DataPatternTransformer getTransformer() {
        return transformer;
    }

    public void setTransformer(DataPatternTransformer transformer) {
        this.transformer = transformer;
    }

    public String getZalmerioPattern() {
        return zalmerioPattern;
    }

    public void setZalmerioPattern(String zalmerioPattern) {
        this.zalmerioPattern = zalmerioPattern;
    }
}
