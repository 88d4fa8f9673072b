package zalmerio.core.assets.cruder;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetCruder;
import zalmerio.common.assets.definition.AssetDefinition;
import zalmerio.core.assets.config.AssetDefinitionManagerConfig;
import zalmerio.core.assets.defaults.AssetDefinitionAsset;
import zalmerio.core.assets.defaults.RootDefaultAssetDefinition;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Manages asset definitions.
 */
public class AssetDefinitionManager {

    /**
     * Static and unset here; it stays null until something assigns it.
     */
    public static AssetDefinitionManager current = null;

    //The asset cruder that manages the assets.
    protected AssetCruder<AssetDefinitionAsset> assetCruder = null;

    //Maps a type to a definition.
    protected Map<String, AssetDefinitionAsset> typesToDefinition = new HashMap<>();

    protected RootDefaultAssetDefinition defaultDefinition = new RootDefaultAssetDefinition();

    protected static String ASSET_DEFINITION_BASE_DIR = "zalmerio.asset.definition.dir";

    /**
     * Creates an asset definition manager with a new asset cruder.
     */
    public AssetDefinitionManager(){
        assetCruder = new CacheAssetCruder<>();
    }
    /**
     * Creates  an asset definition manager with a provided asset cruder.
     */
    public AssetDefinitionManager(AssetCruder<AssetDefinitionAsset> assetCruder){
        this.assetCruder = assetCruder;
    }

    /**
     * Returns the associated asset cruder.
     * @return the associated asset cruder.
     */
    public AssetCruder<AssetDefinitionAsset> getAssetCruder(){
        return assetCruder;
    }

    /**
     * Assigns the asset cruder to manage asset definitions.
     * @param assetCruder the asset cruder to manage asset definitions.
     */
    public void setAssetManager(AssetCruder<AssetDefinitionAsset> assetCruder){
        this.assetCruder = assetCruder;
    }

    /**
     * Return the default asset definition.
     * @return the default asset definition.
     */
    public RootDefaultAssetDefinition getDefaultDefinition() {
        return defaultDefinition;
    }

    /**
     * Assigns the default asset definition.
     * @param defaultDefinition the default asset definition.
     */
    public void setDefaultDefinition(RootDefaultAssetDefinition defaultDefinition) {
        this.defaultDefinition = defaultDefinition;
    }

    /**
     * Adds an asset definition.
     * @param inputStream The input stream corresponding to the asset definition.
     */
    public void addAssetDefinition(InputStream inputStream) throws Exception{
        // Creation failures propagate as an exception; a null result adds nothing.
        Collection<AssetDefinitionAsset> assets = defaultDefinition.createAsset(inputStream);
        if(assets != null){
            for (AssetDefinitionAsset asset : assets) {
                addAssetDefinition(asset);
            }
        }
    }

    /**
     * Adds an asset definition.
     * @param asset the asset that corresponds to the asset definition.
     */
    public void addAssetDefinition(AssetDefinitionAsset asset){
        // Definitions with a null asset, null meta or null type are silently ignored.
        if(asset != null) {
            if (asset.data().getMeta() != null) {
                String type = asset.data().getMeta().getType();
                if (type != null) {
                    assetCruder.addAsset(asset);
                    // A second definition of the same type replaces the earlier one in the type
                    // map, though both are added to the cruder.
                    typesToDefinition.put(type, asset);
                }
            }
        }
    }


    /**
     * Returns an asset definition corresponding to the given type.
     * @param type the asset definition registered type.
     * @return an asset definition corresponding to the given type.
     */
    @SuppressWarnings("unchecked")
    public <A extends Asset<?>> AssetDefinition<A> getAssetDefinitionByType(String type){
        AssetDefinitionAsset assetDefinitionAsset = typesToDefinition.get(type);
        // Returns null for an unknown or null type rather than falling back to the default
        // definition.
        return assetDefinitionAsset == null ? null : assetDefinitionAsset.getAssetDefinition();
    }

    /**
     * Builds an asset definition manger.
     * @return an asset definition manager builder object.
     */
    public static Builder builder(){
        return new Builder();
    }

    public static class Builder {

        //The asset definition manager configuration.
        protected AssetDefinitionManagerConfig config = null;

        public Builder(){

        }

        public Builder setConfig(AssetDefinitionManagerConfig config){
            this.config = config;
            return this;
        }

        public AssetDefinitionManager build(){
            // Every built manager gets its own cache cruder, so definitions are never shared
            // between managers.
            AssetCruder<AssetDefinitionAsset> cacheAssetCruder = new CacheAssetCruder<>();
            AssetDefinitionManager result = new AssetDefinitionManager(cacheAssetCruder);
            if(config != null){
                List<String> definitionPaths = config.getDefinitionPaths();

                if(definitionPaths != null){
                    for(String definitionPath : definitionPaths) {
                        // System placeholders are expanded before the path is used.
                        String path = ZalmerioUtil.replaceWithSystemPlaceholders(definitionPath);
                        Collection<AssetDefinitionAsset> assets = result.defaultDefinition.createAsset(path);
                        if (assets != null) {
                            for (AssetDefinitionAsset asset : assets) {
                                result.addAssetDefinition(asset);
                            }
                        }
                    }
                }

                List<String> pluginsDefinitionPaths = config.getPluginsDefinitionPaths();
                if(pluginsDefinitionPaths != null){
                    for(String definitionPath : pluginsDefinitionPaths) {
                        String path = ZalmerioUtil.replaceWithSystemPlaceholders(definitionPath);
                        // Plugin paths are resolved on the file system only; nonexistent paths are
                        // skipped silently.
                        File f = new File(path);
                        if (f.exists()) {
                            updatePluginsDirectoryPath(result, f);
                        }
                    }
                }

            }
            return result;
        }

        /**
         * Recurses until it reaches a directory holding definition.json; it does not go deeper
         * below such a directory. Plain files are ignored.
         */
        protected void updatePluginsDirectoryPath(AssetDefinitionManager result, File f){
            if (f.isDirectory()) {
                //If the directory contains the definition file look for main definition
                //else look for definitions in all subdirectories.
                File defFile = new File(f, "definition.json");
                if (defFile.exists()) {
                    Collection<AssetDefinitionAsset> assets = result.defaultDefinition.createAsset(f.getAbsolutePath());
                    if (assets != null) {
                        for (AssetDefinitionAsset asset : assets) {
                            // Records the plugin directory on each definition so later lookups can
                            // resolve files relative to it.
                            asset.getAssetDefinition().addInfo(ASSET_DEFINITION_BASE_DIR, f.getAbsolutePath());
                            result.addAssetDefinition(asset);
                        }
                    }
                } else {
                    // listFiles returns null on an I/O error, which is treated as empty.
                    File[] files = f.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            updatePluginsDirectoryPath(result, file);
                        }
                    }
                }
            }
        }
    }
}
