package zalmerio.core.assets.config;

import java.util.List;

import zalmerio.common.assets.AssetFilter;

/**
 * Asset manager initialization configuration.
 */
public class ZalmerioAssetsManagerInitConfig {

    //True to load all services, false does not load.
    protected boolean loadAllServices = true;

    //The filter of the assets to load.
    protected AssetFilter filter;

    //The service asset identifiers that has to be loaded.
    protected List<String> initServices = null;

    /**
     * Default constructor
     */
    public ZalmerioAssetsManagerInitConfig(){

    }

    /**
     * Assigns the loadAllServices.
     * @param loadAllServices true instructing to load all services.
     */
    public void setLoadAllServices(boolean loadAllServices){
        this.loadAllServices = loadAllServices;
    }

    /**
     * Assigns the assets filter search to load.
     * @param filter the assets filter search to load.
     */
    public void setFilter(AssetFilter filter){
        this.filter = filter;
    }

    /**
     * Assigns the asset identities to load.
     * @param initServices the asset identities to load.
     */
    public void setInitServices(List<String> initServices){
        this.initServices = initServices;
    }


    /**
     * Defaults to true, so all services load unless this is set to false.
     */
    public boolean isLoadAllServices(){
        return loadAllServices;
    }

    /**
     * Null unless assigned; no default filter is created.
     */
    public AssetFilter getFilter(){
        return filter;
    }

    /**
     * Null unless assigned; the list is kept as given, without copying.
     */
    public List<String> getInitServices(){
        return initServices;
    }
}
