package zalmerio.core.assets.config;

import java.util.List;

/**
 * A Zalmerio asset definition assets manager configuration.
 */
public class AssetDefinitionManagerConfig {

    //The primary asset definition search paths. It is a list of paths, inside files can be found
    //that define asset definitions.
    protected List<String> definitionPaths = null;

    //The plugins asset definition search paths. If such a path is a directory,
    //then Zalmerio searches it and its subdirectories for asset definition files.
    protected List<String> pluginsDefinitionPaths = null;


    /**
     * Empty constructor.
     */
    public AssetDefinitionManagerConfig(){

    }

    /**
     * Creates an asset definition management configuration with primary paths and plugins paths.
     * @param definitionPaths the primary paths.
     * @param pluginsDefinitionPaths the plugins paths.
     */
    public AssetDefinitionManagerConfig(List<String> definitionPaths, List<String> pluginsDefinitionPaths){
        // Both lists are stored as given, without copying, and either may be null; the builder
        // skips a null list.
        this.definitionPaths = definitionPaths;
        this.pluginsDefinitionPaths = pluginsDefinitionPaths;
    }


    /**
     * Assigns the asset definition search paths.
     * @param definitionPaths the asset definition search paths.
     */
    public void setDefinitionPaths(List<String> definitionPaths){
        this.definitionPaths = definitionPaths;

    }

    /**
     * Assigns the plugins paths.
     * @param pluginsDefinitionPaths the plugins paths.
     */
    public void setPluginsDefinitionPaths(List<String> pluginsDefinitionPaths){
        this.pluginsDefinitionPaths = pluginsDefinitionPaths;
    }

    /**
     * May return null when no primary paths were assigned.
     */
    public List<String> getDefinitionPaths(){
        return definitionPaths;
    }

    /**
     * May return null; each plugin path that does not exist on disk is skipped by the builder.
     */
    public List<String> getPluginsDefinitionPaths(){
        return pluginsDefinitionPaths;
    }

}
