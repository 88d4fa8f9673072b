/*
 * Turns JSON into typed assets and searches assets through the application-wide assets manager.
 * init() fetches that manager, and the no-argument constructor calls it. The UserData constructor
 * only records the user context, so init() must run before getAsset or createAssetsAPI on such an
 * instance. createAssetsAPI builds a fresh actions API bound to the manager, and
 * getCollectionOfAssets uses it to run a filtered search.
 */
package zalmerio.middleware.bl.manager.administration.assets;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetFilter;
import zalmerio.common.assets.definition.AssetDefinition;
import zalmerio.core.assets.AssetContext;
import zalmerio.core.assets.ZalmerioAssetsManager;
import zalmerio.core.assets.services.actions.AssetsActionsAPI;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.JSONUtil;
import zalmerio.middleware.bl.commons.UserData;

public class AssetsHandler {
    
    protected UserContext userContext;
    protected ZalmerioAssetsManager assetsManager = null;
    
    public AssetsHandler() {
        init();
    }
    
    /**
     * A null userData leaves userContext null. assetsManager also stays null here, because init()
     * is not called.
     */
    public AssetsHandler(UserData userData) {
        if (userData == null) {
            this.userContext = null;
        }
        else {
            this.userContext = userData.getUserContext();
        }
    }
    
    public void init() {
        assetsManager = ZalmerioAssetsManager.getInstance(ZalmerioAssetsManager.CONTEXT_ALL);
    }
    
    public Asset<?> getAsset(JsonNode assetNode,String assetType) throws Exception {
        
        String assetAsStr = JSONUtil.stringify(assetNode);
        // getBytes() with no argument encodes the JSON text with the platform default charset.
        InputStream inputStream = new ByteArrayInputStream(assetAsStr.getBytes());

        AssetDefinition<? extends Asset<?>> assetDefinition = assetsManager.getAssetDefinitionByType(assetType);        
        return assetDefinition.assetFactory().createAsset(inputStream);
    }
    
    public Collection<? extends Asset<?> > getCollectionOfAssets (AssetFilter filter){
        
        AssetsActionsAPI<Asset<?>> assetsAPI = createAssetsAPI();
        
        Collection<Asset<?>> assets = assetsAPI.assetSearch(filter);
        
        // A null search result becomes an immutable empty list, so callers can iterate without a
        // null check but cannot add to the result.
        if(assets == null){
            assets = Collections.emptyList();
        }
       
        return assets;
    }
    
    public <A extends Asset<?>> AssetsActionsAPI<A> createAssetsAPI(){
        // Each call gets its own new context and API object; nothing is cached between calls.
        AssetContext context = new AssetContext();
        AssetsActionsAPI<A> result = new AssetsActionsAPI<A>(context);
        result.setAssetsManager(assetsManager);
        return result;
    }

    public UserContext getUserContext() {
        return userContext;
    }

    public ZalmerioAssetsManager getAssetsManager() {
        return assetsManager;
    }
}
