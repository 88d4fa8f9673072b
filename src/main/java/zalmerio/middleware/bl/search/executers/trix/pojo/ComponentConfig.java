/*
 * Holds three string settings, each null until its setter runs, with plain accessors and no checks
 * on the values.
 */
package zalmerio.middleware.bl.search.executers.trix.pojo;

public class ComponentConfig {

    /**
     * The fields are protected, not private, so subclasses read and write them directly without
     * going through the setters.
     */
    protected String uiComponent;
    protected String modelName;
    protected String beExecuter;

    public String getUiComponent() {
        return uiComponent;
    }

    public void setUiComponent(String uiComponent) {
        this.uiComponent = uiComponent;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getBeExecuter() {
        return beExecuter;
    }

    public void setBeExecuter(String beExecuter) {
        this.beExecuter = beExecuter;
    }
}
