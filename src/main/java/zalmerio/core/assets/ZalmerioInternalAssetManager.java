/*
 * Builds and fills the two registries behind the asset manager: a definition manager created from
 * the config, and a MultiAssetCruder that maps asset types to cruders. init registers the
 * definitions and loads cruders for the configured init services. Unless the run is basic, it then
 * loads cruders for all services and infra definitions, and finally feeds externally loaded
 * component assets into cruders that are already registered. Loading a type twice keeps the first
 * cruder, because a type that already has one is skipped.
 */
package zalmerio.core.assets;

import java.util.Collection;
import java.util.List;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetCruder;
import zalmerio.common.assets.AssetFilter;
import zalmerio.common.assets.AssetFilters;
import zalmerio.common.assets.AssetSystemType;
import zalmerio.common.assets.definition.AssetDefinition;
import zalmerio.core.assets.config.ZalmerioAssetsManagerConfig;
import zalmerio.core.assets.config.ZalmerioAssetsManagerInitConfig;
import zalmerio.core.assets.cruder.AssetDefinitionManager;
import zalmerio.core.assets.cruder.DefaultAssetCruderService;
import zalmerio.core.assets.cruder.MultiAssetCruder;
import zalmerio.core.assets.defaults.AssetDefinitionAsset;
import zalmerio.core.assets.defaults.AssetDefinitionData;
import zalmerio.core.assets.services.loader.AssetServiceLoader;

public class ZalmerioInternalAssetManager {

    protected ZalmerioAssetsManagerConfig config = null;
    protected AssetDefinitionManager definitionManager = null;
    protected MultiAssetCruder multiAssetCruder = null;

    public ZalmerioInternalAssetManager() {

    }

    public void initBasic() {
	init(true);
    }

    public void init() {
	init(false);
    }

    protected void init(boolean isBasic) {
	// config must be non-null before init, because its definitions config is read first. Each call
	// replaces both registries, so cruders loaded by an earlier call are dropped.
	definitionManager = AssetDefinitionManager.builder().setConfig(config.getDefinitionsConfig()).build();
	multiAssetCruder = new MultiAssetCruder();
	if (config != null && config.getInitConfig() != null) {
	    ZalmerioAssetsManagerInitConfig initConfig = config.getInitConfig();
	    // Unless the init config enables loading all services, init only creates the two empty
	    // registries.
	    if (initConfig.isLoadAllServices()) {
		registerAll();
		loadInitServices();
		if (!isBasic) {
		    loadAllServices();
		    loadAssets(AssetFilters.infraFilter());
		    // Runs last because external assets are added only to cruders already registered by
		    // the steps above.
		    loadExternalAssets(AssetFilters.componentFilter());
		}
	    }
	}
    }

    public void loadInitServices() {
	List<String> initServices = config.getInitConfig().getInitServices();
	if (initServices != null) {
	    for (String initService : initServices) {
		// Each configured init service string is looked up in the definition registry, and unknown
		// entries are skipped without notice.
		AssetDefinitionAsset assetDefinitionAsset = definitionManager.getAssetCruder().assetSearch(initService);
		if (assetDefinitionAsset != null) {
		    loadService(assetDefinitionAsset);
		}
	    }
	}
    }

    public void loadExternalAssets(AssetFilter filter) {
	Collection<AssetDefinitionAsset> assetDefinitionAssets = definitionManager.getAssetCruder().assetsSearch(filter);
	if (assetDefinitionAssets != null) {
	    for (AssetDefinitionAsset assetDefinitionAsset : assetDefinitionAssets) {
		loadExternalAsset(assetDefinitionAsset);
	    }
	}
    }

    public void loadExternalAsset(AssetDefinitionAsset assetDefinitionAsset) {
	if (multiAssetCruder == null)
	    return;
	AssetDefinition<Asset<?>> assetDefinition = assetDefinitionAsset.getAssetDefinition();
	// The definition's loaderService supplies assets from outside; a definition without one adds
	// nothing.
	AssetServiceLoader<Asset<?>> assetsLoaderService = (AssetServiceLoader<Asset<?>>) assetDefinition.assetServiceFactory().createAssetService("loaderService");
	if (assetsLoaderService != null) {
	    Collection<Asset<?>> assets = assetsLoaderService.loadExternalAssets();
	    for (Asset<?> asset : assets) {
		String type = asset.type();
		AssetDefinition<Asset<?>> assetDefinitionByType = definitionManager.getAssetDefinitionByType(type);
		if (assetDefinitionByType != null) {
		    AssetCruder<Asset<?>> assetCruder = multiAssetCruder.getAssetCruder(type);
		    if (assetCruder != null) {
			// An asset is added only when its type has a definition and a registered cruder, and
			// its id is not already present. The first copy of an id wins and later ones are
			// dropped.
			if (assetCruder.getAsset(asset.id()) == null) {
			    assetCruder.addAsset(asset);
			}
		    }
		}
	    }
	}
    }

    public void loadAssets(AssetFilter filter) {
	// Unlike loadService, this loads any definition the filter lets through, whatever its system
	// type.
	Collection<AssetDefinitionAsset> assetDefinitionAssets = definitionManager.getAssetCruder().assetsSearch(filter);
	if (assetDefinitionAssets != null) {
	    for (AssetDefinitionAsset assetDefinitionAsset : assetDefinitionAssets) {
		loadAsset(assetDefinitionAsset);
	    }
	}
    }

    public void loadAsset(AssetDefinitionAsset assetDefinitionAsset) {
	AssetDefinitionData data = assetDefinitionAsset.data();
	String assetType = assetDefinitionAsset.getAssetType();
	if (assetType == null || multiAssetCruder == null)
	    return;
	// Returns early when the type already has a cruder, so repeated loads leave the first cruder
	// in place.
	if (multiAssetCruder.getAssetCruder(assetType) != null)
	    return; // already loaded
	AssetDefinition<Asset<?>> assetDefinition = assetDefinitionAsset.getAssetDefinition();
	// Any failure, including a service that is null or not a DefaultAssetCruderService, is printed
	// and swallowed, so the calling loop moves on to the next definition.
	try {
	    DefaultAssetCruderService<Asset<?>> assetCruderService = (DefaultAssetCruderService<Asset<?>>) assetDefinition.assetServiceFactory()
		    .createAssetService("cruderService");
	    AssetCruder<Asset<?>> assetCruder = assetCruderService.createAssetCruder();
	    // A null cruder leaves the type unregistered, so a later call tries again.
	    if (assetCruder != null) {
		getMultiAssetCruder().addAssetCruder(assetType, assetCruder);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public void loadAllServices() {
	Collection<AssetDefinitionAsset> assetDefinitionAssets = definitionManager.getAssetCruder().assetsSearch(AssetFilters.serviceFilter());
	if (assetDefinitionAssets != null) {
	    for (AssetDefinitionAsset assetDefinitionAsset : assetDefinitionAssets) {
		loadService(assetDefinitionAsset);
	    }
	}
    }

    public void loadService(AssetDefinitionAsset assetDefinitionAsset) {
	AssetDefinitionData data = assetDefinitionAsset.data();
	// Only SERVICE definitions are loaded here; otherwise this follows the same steps as
	// loadAsset.
	if (data.getSystemType() != AssetSystemType.SERVICE) {
	    return;
	}
	String assetType = assetDefinitionAsset.getAssetType();
	if (assetType == null || multiAssetCruder == null)
	    return;
	if (multiAssetCruder.getAssetCruder(assetType) != null)
	    return; // already loaded
	AssetDefinition<Asset<?>> assetDefinition = assetDefinitionAsset.getAssetDefinition();
	try {
	    DefaultAssetCruderService<Asset<?>> assetCruderService = (DefaultAssetCruderService<Asset<?>>) assetDefinition.assetServiceFactory()
		    .createAssetService("cruderService");
	    AssetCruder<Asset<?>> assetCruder = assetCruderService.createAssetCruder();
	    if (assetCruder != null) {
		getMultiAssetCruder().addAssetCruder(assetType, assetCruder);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    protected void registerAllServices() {
	registerAssets(AssetFilters.serviceFilter());
    }

    protected void registerAll() {
	// Passes every definition matched by allFilter through registerDefinition.
	registerAssets(AssetFilters.allFilter());
    }

    protected void registerAssets(AssetFilter filter) {
	Collection<AssetDefinitionAsset> assetDefinitionAssets = definitionManager.getAssetCruder().assetsSearch(filter);
	if (assetDefinitionAssets != null) {
	    for (AssetDefinitionAsset assetDefinitionAsset : assetDefinitionAssets) {
		registerDefinition(assetDefinitionAsset);
	    }
	}
    }

    protected void registerDefinition(AssetDefinitionAsset assetDefinition) {
	assetDefinition.getAssetDefinition();
    }

    public ZalmerioAssetsManagerConfig getConfig() {
	return config;
    }

    public void setConfig(ZalmerioAssetsManagerConfig config) {
	this.config = config;
    }

    public AssetDefinitionManager getDefinitionManager() {
	return definitionManager;
    }

    public void setDefinitionManager(AssetDefinitionManager definitionManager) {
	this.definitionManager = definitionManager;
    }

    public MultiAssetCruder getMultiAssetCruder() {
	return multiAssetCruder;
    }

    public void setMultiAssetManager(MultiAssetCruder multiAssetCruder) {
	this.multiAssetCruder = multiAssetCruder;
    }


}
