/*
 * Service configuration payload carrying a type name, an implementation class name and a raw JSON
 * node. All three are null after construction and change only through their setters.
 */
package zalmerio.common.assets.definition.config;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.codehaus.jackson.JsonNode;

import zalmerio.common.assets.config.BasicAssetData;

/**
 * Jackson reads a "type" property to choose the subclass by its registered name, and falls back to
 * this class when that property is missing. Because visible is false, the property is used up for
 * type selection and is not passed into the type field.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property = "type",
        visible = false,
        defaultImpl = AssetDefinitionServiceData.class
)
public class AssetDefinitionServiceData extends BasicAssetData {
    private static final long serialVersionUID = 3185632124841421839L;

    // Asset type used for mapping
    protected String type;
    protected String implClass;
    protected JsonNode node;

    public AssetDefinitionServiceData() {
        super();
        type = null;
        implClass = null;
        node = null;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setImplClass(String implClass) {
        this.implClass = implClass;
    }

    public void setNode(JsonNode node) {
        this.node = node;
    }

    public String getType() {
        return type;
    }

    public String getImplClass() {
        return implClass;
    }

    public JsonNode getNode() {
        return node;
    }
}
