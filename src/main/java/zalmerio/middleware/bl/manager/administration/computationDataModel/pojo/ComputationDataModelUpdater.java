/*
 * Abstract base for updates that carry a model key plus model and meta payloads of any type, bound
 * from JSON by Jackson. The "type" property picks the subclass: "json" is the only registered
 * name, and input without a type property falls back to the JSON subclass.
 */
package zalmerio.middleware.bl.manager.administration.computationDataModel.pojo;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", visible = true, defaultImpl = ComputationJsonDataModelUpdater.class)
@JsonSubTypes({@JsonSubTypes.Type(value = ComputationJsonDataModelUpdater.class, name = ComputationJsonDataModelUpdater.TYPE)})
public abstract class ComputationDataModelUpdater {

    protected String modelKey;
    protected Object model;
    protected Object meta;

    public String getModelKey() {
        return modelKey;
    }

    public void setModelKey(String modelKey) {
        this.modelKey = modelKey;
    }

    public Object getModel() {
        return model;
    }

    public void setModel(Object model) {
        this.model = model;
    }

    public Object getMeta() {
        return meta;
    }

    public void setMeta(Object meta) {
        this.meta = meta;
    }

    abstract public String getType();

    // Because the type property is visible, Jackson also passes its value to the bean; this setter
    // accepts it and discards it, so getType stays fixed per subclass.
    public void setType(String type) {
        //empty - should not do anything unless overridden.
    }
}
