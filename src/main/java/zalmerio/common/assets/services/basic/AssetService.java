/*
 * Base asset service: an asset whose data D lists implementation registrations, linked at runtime
 * to the AssetDefinition it serves. registerExternalAssetsImplementations reads that list from
 * data and hands each name and class to AssetsLoaderHelper.
 */
package zalmerio.common.assets.services.basic;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.BasicAsset;
import zalmerio.common.assets.definition.AssetDefinition;
import zalmerio.core.assets.util.AssetsLoaderHelper;

public class AssetService<A extends Asset<?>, D extends AssetDefinitionServiceData> extends BasicAsset<D> {
    private static final Logger log = Logger.getLogger(AssetService.class);

    /**
     * Transient and excluded from JSON, so the definition is lost on Java serialization and never
     * written or read by Jackson. After either of these, it has to be set again through
     * setDefinition.
     */
    protected transient AssetDefinition<A> definition;

    private static final long serialVersionUID = -4659988465333670184L;

    public AssetService() {
        super();
        definition = null;
    }

    @JsonIgnore
    public AssetDefinition<A> getDefinition() {
        return definition;
    }

    @JsonIgnore
    public void setDefinition(AssetDefinition<A> definition) {
        this.definition = definition;
    }

    @Override
    public AssetService<A, D> clone() throws CloneNotSupportedException {
        return (AssetService<A, D>) super.clone();
    }

    /**
     * Does nothing when data or its registration list is null. Otherwise it registers the entries
     * one at a time, in list order.
     */
    protected void registerExternalAssetsImplementations() {
        if (data != null) {
            List<AssetImplRegistration> registrationRefs = data.getRegistrationRefs();
            if (registrationRefs != null) {
                for (AssetImplRegistration registrationRef : registrationRefs) {
                    registerExternalAssetImplementation(registrationRef);
                }
            }
        }
    }

    protected void registerExternalAssetImplementation(AssetImplRegistration registrationRef) {
        // An exception for one entry is logged and swallowed, so the caller's loop goes on to
        // register the remaining entries.
        try {
            AssetsLoaderHelper.getInstance()
                    .registerClass(registrationRef.getImplName(), registrationRef.getImplClass());
        } catch (Exception e) {
            log.error("Failed to register asset implementation for "
                            + registrationRef.getImplName() + " - " + registrationRef.getImplClass(),
                    e);
        }
    }

}
