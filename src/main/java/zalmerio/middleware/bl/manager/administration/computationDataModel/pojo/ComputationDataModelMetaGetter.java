/*
 * Mutable bean that holds a single model key string, unvalidated and null until set.
 */
package zalmerio.middleware.bl.manager.administration.computationDataModel.pojo;

public class ComputationDataModelMetaGetter {

    protected String modelKey;

    public String getModelKey() {
        return modelKey;
    }

    public void setModelKey(String modelKey) {
        this.modelKey = modelKey;
    }
}
