package zalmerio.core.assets.config;

/**
 * The Zalmerio assets manager configuration class.
 */
public class ZalmerioAssetsManagerConfig {

    //Definitions manager configuration.
    protected AssetDefinitionManagerConfig definitionsConfig = null;

    //Assets manager initialization configuration.
    protected ZalmerioAssetsManagerInitConfig initConfig = null;

    /**
     * empty constructor.
     */
    public ZalmerioAssetsManagerConfig(){

    }

    /**
     * Assigns the assets definition manager configuration.
     * @param definitionsConfig the assets definition manager configuration.
     */
    public void setDefinitionsConfig(AssetDefinitionManagerConfig definitionsConfig){
        this.definitionsConfig = definitionsConfig;
    }

    /**
     * Assigns the assets manager initialization configuration.
     * @param initConfig the assets manager initialization configuration.
     */
    public void setInitConfig(ZalmerioAssetsManagerInitConfig initConfig){
        this.initConfig = initConfig;
    }

    /**
     * Null until assigned; the constructor sets nothing.
     */
    public AssetDefinitionManagerConfig getDefinitionsConfig(){
        return definitionsConfig;
    }

    /**
     * Null until assigned; callers must handle a missing initialization configuration.
     */
    public ZalmerioAssetsManagerInitConfig getInitConfig(){
        return initConfig;
    }
}
