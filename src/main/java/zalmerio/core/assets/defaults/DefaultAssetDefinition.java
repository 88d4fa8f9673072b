/*
 * Turns AssetDefinitionData into a working asset definition. init() resolves the implementation
 * class, first from implClass by class loading, then from implName via the global registry or
 * Asset's @JsonSubTypes annotation, and registers it under a name. The asset factory and service
 * factory are built lazily once and cached. The cruder factory is looked up anew on each call. A
 * configured service is preferred, with default implementations as the fallback. Most getters
 * return null when data is missing.
 */
package zalmerio.core.assets.defaults;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetException;
import zalmerio.common.assets.AssetRef;
import zalmerio.common.assets.AssetSystemType;
import zalmerio.common.assets.config.AssetMetadata;
import zalmerio.common.assets.definition.AssetCruderFactory;
import zalmerio.common.assets.definition.AssetDefinition;
import zalmerio.common.assets.definition.AssetFactory;
import zalmerio.common.assets.definition.AssetServiceFactory;
import zalmerio.core.assets.cruder.DefaultAssetCruderService;
import zalmerio.core.assets.services.creator.AssetServiceCreator;
import zalmerio.core.assets.util.AssetsLoaderHelper;

public class DefaultAssetDefinition<A extends Asset<?>> implements AssetDefinition<A>{
	public static final String ASSET_DEFINITION_TYPE = "assetDefinition";
	protected AssetDefinitionData data = null;
	/**
	 * Stays null until init() or verifyImplName() sets it, and factories built earlier would carry
	 * that null.
	 */
	protected Class<A> clazz = null;
	protected AssetFactory<A> assetFactory = null;
	protected AssetServiceFactory<A> assetServiceFactory = null;
	/**
	 * Metadata of the definition record itself, kept apart from data.getMeta(), which gives the
	 * asset type.
	 */
	protected AssetMetadata meta = null;
	

	public DefaultAssetDefinition() {
	}

	public DefaultAssetDefinition(AssetDefinitionData data) {
		this.data = data;
	}

	public DefaultAssetDefinition(AssetDefinitionData data, AssetMetadata meta) {
		this.data = data;
		this.meta = meta;
	}
	
	/**
	 * Returns true once clazz is set. For example, implClass set with meta type "x" loads the
	 * class and registers it under "x". Only implName set defers to verifyImplName. Neither set
	 * throws AssetException.
	 */
	public boolean init() throws Exception {
		String implClass = null; 
		if(data != null) {
			implClass = data.getImplClass();
		}
		if(implClass == null && data.getImplName() == null)
			throw new AssetException("No implClass or implNames was defined for type " + data.getMeta().getType());
		else if(implClass != null) {
			clazz = (Class<A>)Thread.currentThread().getContextClassLoader().loadClass(implClass);
			if(clazz == null) {
				throw new AssetException("Unable to load class asset class " + implClass);
			}
			if(data.getMeta() != null && data.getMeta().getType() != null)
				registerLocally(data.getMeta().getType(), clazz);
			return true;
		}else if(data.getImplName() != null) {
			// In this branch clazz is the class registered or annotated under the name.
			return verifyImplName();
		}
		return false;
	}
	
	@SuppressWarnings("unchecked")
	protected boolean verifyImplName() throws Exception {
		String implName = data.getImplName();
		// The global registry is checked first; annotation lookup is the fallback.
		if(AssetsLoaderHelper.getInstance().isRegisteredAssetClass(implName)) {
			clazz = (Class<A>) AssetsLoaderHelper.getInstance().getGlobalClasses().get(implName).getType();
			return true;
		}
		JsonSubTypes subTypes = Asset.class.getAnnotation(JsonSubTypes.class);
		JsonSubTypes.Type[] values = subTypes.value();
		
		// Takes the first @JsonSubTypes entry whose name equals implName exactly.
		Optional<JsonSubTypes.Type> first = Arrays.stream(values).filter( (val) -> val.name().equals(implName) ).findFirst();
		if(first == null || first.isEmpty())
			throw new AssetException("Unable to find asset implement name in annotations " + implName);
		else {
			clazz = (Class<A>) first.get().value();
			// Registering the match lets later lookups for the same name hit the registry
			// directly.
			registerLocally(implName, first.get().value());
		}
		return first != null && !first.isEmpty();
	}

	protected void registerLocally(String implName, Class<?> implClass) {
		AssetsLoaderHelper.getInstance().registerAssetClass(implName, implClass);
	}

	@Override
	public AssetFactory<A> assetFactory() {
		// Built once under the lock; later calls reuse the same factory.
		if(assetFactory == null) {
			synchronized(this) {
				if(assetFactory == null) {
					assetFactory = createAssetFactory();
				}
			}
		}
		return assetFactory;
	}

	/**
	 * Returns the JSON config for one service name, or null when data or the services map is
	 * absent.
	 */
	protected JsonNode getServiceConfig(String type) {
		if(data != null && data.getServices() != null)
			return data.getServices().get(type);
		return null;
	}

	protected AssetFactory<A> createAssetFactory() {
		try {
			// A configured "creatorService" wins. Any exception here is printed, and creation
			// falls back to DefaultAssetFactory with clazz and the meta type.
			AssetServiceCreator<A> assetService = (AssetServiceCreator<A>) assetServiceFactory().createAssetService("creatorService");
			if(assetService != null) {
				return assetService;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String assetType = data.getMeta().getType();
		return new DefaultAssetFactory<A>(clazz, assetType);
	}
	
	protected AssetCruderFactory<A> createManagerFactory() {
		DefaultAssetCruderService<A> result = new DefaultAssetCruderService<A>();
		
		return result;
	}

	@Override
	public AssetCruderFactory<A> assetCruderFactory() {
		try {
			// Not cached: every call asks the service factory again, and falls back to a new
			// DefaultAssetCruderService if none is found or creation fails.
			DefaultAssetCruderService<A> assetService = (DefaultAssetCruderService<A>) assetServiceFactory().createAssetService("cruderService");
			if(assetService != null) {
				return assetService;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return createManagerFactory();
	}

	protected AssetServiceFactory<A> createAssetServiceFactory() {
		// Gets the services map, the resolved class and a back-reference to this definition, so
		// clazz should be resolved first.
		DefaultAssetServiceFactory<A> factory = new DefaultAssetServiceFactory<A>(data.getServices(), clazz);
		factory.setDefinition(this);
		return factory;
	}
	
	@Override
	public AssetServiceFactory<A> assetServiceFactory() {
		if(assetServiceFactory == null) {
			synchronized(this) {
				if(assetServiceFactory == null) {
					assetServiceFactory = createAssetServiceFactory();
				}
			}
		}
		return assetServiceFactory;
	}
	
	@Override
	public Class<A> getBasicAssetClass() {
		return clazz;
	}

	@Override
	public String getAssetType() {
		return data != null && data.getMeta() != null? data.getMeta().getType() : null;
	}

	@Override
	public AssetSystemType getSystemType() {
		return data != null? data.getSystemType() : null;
	}

	@Override
	public AssetRef<?> getParentGroup() {
		return data != null? data.getParentGroup() : null;
	}
	
	public AssetDefinitionData getData() {
		return data;
	}

	public void setData(AssetDefinitionData data) {
		this.data = data;
	}

	public AssetMetadata getMeta() {
		return meta;
	}

	public void setMeta(AssetMetadata meta) {
		this.meta = meta;
	}

	@Override
	public AssetMetadata getDefinitionMeta() {
		return getMeta();
	}

	@Override
	public Map<String, String> getInfo() {
		if(data != null && data.getInfo() != null) {
			return data.getInfo();
		}
		// Falls back to the interface default when there is no info map.
		return AssetDefinition.super.getInfo();
	}

	@Override
	public void addInfo(String key, String value) {
		// Does nothing when data is null; otherwise the info map is created on first use.
		if(data != null) {
			if(data.getInfo() == null) {
				data.setInfo(new HashMap<String, String>());
			}
			data.getInfo().put(key, value);
		}
	}
	
}
