/*
 * Service payload holding a JSON configuration node and a list of implementation registrations;
 * AssetService walks that list to register each implementation. Jackson leaves out null fields
 * when writing it.
 */
package zalmerio.common.assets.services.basic;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import zalmerio.common.assets.config.BasicAssetData;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AssetDefinitionServiceData extends BasicAssetData {
    private static final long serialVersionUID = 3185632124841421839L;

    protected JsonNode config;
    /**
     * Starts null, which AssetService treats as nothing to register.
     */
    protected List<AssetImplRegistration> registrationRefs;

    public AssetDefinitionServiceData() {
        super();
        config = null;
    }

    public void setConfig(JsonNode config) {
        this.config = config;
    }

    public void setRegistrationRefs(List<AssetImplRegistration> ref) {
        this.registrationRefs = ref;
    }

    public JsonNode getConfig() {
        return config;
    }

    public List<AssetImplRegistration> getRegistrationRefs() {
        return registrationRefs;
    }
}
