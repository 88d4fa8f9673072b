/*
 * Builds a cruder for a service from its AssetCruderServiceData, trying three sources in order:
 * the AssetCruderCreator asset named by the cruder reference, a cruder deserialized by Jackson
 * from the config JSON, and finally a SimpleAssetCruder over a new CacheAssetCruder. Cruders from
 * the first two sources get the service's definition and are initialized in updateCruder before
 * being returned. The JsonMapper is created on first use and kept, so a subtype registered during
 * one call stays registered for later calls.
 */
package zalmerio.core.assets.cruder;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.databind.node.ObjectNode;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetCruder;
import zalmerio.common.assets.definition.AssetCruderFactory;
import zalmerio.common.assets.services.basic.AssetService;

public class DefaultAssetCruderService<A extends Asset<?>> extends AssetService<A, AssetCruderServiceData> implements AssetCruderFactory<A> {

    private static final long serialVersionUID = 2823363330043678616L;

    protected JsonMapper mapper = null;

    protected Class<A> clazz = null;

    protected synchronized void createMapper(){
        mapper = new JsonMapper();
    }

    @Override
    public AssetCruder<A> createAssetCruder() {
        // Missing data is replaced by an empty instance so both helpers can read it; they then
        // return null and the fallback is used.
        if(data == null){
            data = new AssetCruderServiceData();
        }

        AssetCruder<A> result = createCruderFromRef();
        if(result == null){
            result = createCruderFromConf();
        }
        if(result == null){
            result = new SimpleAssetCruder<>(new CacheAssetCruder<A>());
        }
        return result;
    }

    protected AssetCruder<A> createCruderFromConf(){
        JsonNode config = data.getConfig();
        if(config != null){
            if(mapper == null) createMapper();
            try {
                // The config may hold a cruder node with the cruder's own JSON, whose type picks a
                // subtype listed on AbstractAssetCruder, for example confManager, and a
                // cruderClass loaded through the thread's context class loader.
                JsonNode  managerNode = config.get("cruder");
                String content = managerNode != null ? managerNode.toString() : null;
                String cruderClass = config.hasNonNull("cruderClass") ? config.get("cruderClass").asText() : null;
                String cruderType =  managerNode != null && managerNode.hasNonNull("type") ? managerNode.get("type").asText() : null;
                Class<? extends AbstractAssetCruder> cls = AbstractAssetCruder.class;
                if(cruderClass != null) {
                    try {

                        cls = (Class<? extends AbstractAssetCruder>) Thread.currentThread().getContextClassLoader().loadClass(cruderClass);
                        // With a class but no type, the class name becomes the type id and is
                        // written into an object cruder node; with no cruder node, an empty object
                        // is used so there is content to read.
                        if (cruderType == null) {
                            cruderType = cls.getName();
                            if (managerNode instanceof ObjectNode) {
                                ObjectNode obj = (ObjectNode) managerNode;
                                obj.put("type", cruderType);
                            }
                            if (managerNode == null) {
                                managerNode = mapper.createObjectNode();
                            }
                            content = managerNode.toString();
                        }

                        mapper.registerSubtypes(new NamedType(cls, cruderType));

                    } catch (ClassNotFoundException e) {
                        throw new RuntimeException(e);
                    }
                }

                String cruderRef = config.hasNonNull("cruderRef") ? config.get("cruderRef").asText() : null;
                if(content != null){
                    // Read as cls, which stays AbstractAssetCruder unless cruderClass named
                    // another class; without a cruder node or cruderClass nothing is read and null
                    // is returned.
                    AbstractAssetCruder<A> abstractAssetCruder = (AbstractAssetCruder<A>) mapper.readValue(content, cls);
                    updateCruder(abstractAssetCruder);
                    return abstractAssetCruder;
                }
            } catch (JsonProcessingException e) {
                // Mapping failures and unknown classes both surface as unchecked RuntimeExceptions
                // rather than falling through to the default cruder.
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    protected AssetCruder<A> createCruderFromRef(){
        if(data.getCruderRef() != null){
            AssetCruderCreator asset = data.getCruderRef().asset();
            // If the reference resolves to null, createAssetCruder goes on to the config path.
            if(asset != null){
                AssetCruder<A> assetCruder = asset.createAssetCruder();
                updateCruder(assetCruder);
                return assetCruder;
            }
        }
        return null;
    }

    protected void updateCruder(AssetCruder<A> assetCruder){
        // Only AbstractAssetCruder subclasses get the definition and init; other cruders, and the
        // final fallback in createAssetCruder which never reaches this method, are returned
        // without either.
        if(assetCruder instanceof AbstractAssetCruder){
            AbstractAssetCruder<A> abstractAssetCruder = (AbstractAssetCruder<A>) assetCruder;
            abstractAssetCruder.setAssetDefinition(getDefinition());
            abstractAssetCruder.init();
        }
    }
}
