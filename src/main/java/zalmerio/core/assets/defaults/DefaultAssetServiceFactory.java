/*
 * Builds asset service instances for one asset definition, by service type. createAssetService
 * first looks up the type's JSON config in servicesConfigs and parses it through
 * AssetsStreamLoader, keeping the first service parsed. If there is no config, or nothing parses,
 * it asks the singleton ZalmerioAssetsManager for the cruder of that type and clones the default
 * asset registered there. Whichever path yields a service, this factory's definition is attached
 * to it, so setDefinition must be called before services are created if they are to carry a
 * definition.
 */
package zalmerio.core.assets.defaults;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collection;
import java.util.Map;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetCruder;
import zalmerio.common.assets.AssetIdBuilder;
import zalmerio.common.assets.AssetRuntimeException;
import zalmerio.common.assets.definition.AssetDefinition;
import zalmerio.common.assets.definition.AssetServiceFactory;
import zalmerio.common.assets.services.basic.AssetDefinitionServiceData;
import zalmerio.common.assets.services.basic.AssetService;
import zalmerio.core.assets.ZalmerioAssetsManager;
import zalmerio.core.assets.util.AssetsStreamLoader;

public class DefaultAssetServiceFactory<A extends Asset<?>> implements AssetServiceFactory<A>
{
	/**
	 * Config per service type, keyed by the serviceType passed to createAssetService; may be null,
	 * in which case only the manager fallback is tried.
	 */
	protected Map<String, JsonNode> servicesConfigs;
	
	/**
	 * Attached to every service this factory returns; stays null until setDefinition is called.
	 */
	protected AssetDefinition<A> definition = null;
	
	protected Class<A> clazz = null;
	
	public DefaultAssetServiceFactory()
	{
		
	}
	
	public DefaultAssetServiceFactory(Map<String, JsonNode> services) 
	{
		this.servicesConfigs = services;
	}
	
	public DefaultAssetServiceFactory(Map<String, JsonNode> servicesConfigs, Class<A> clazz) 
	{
		this.servicesConfigs = servicesConfigs;
		this.clazz = clazz;
	}
	
	public AssetDefinition<A> getDefinition()
	{
		return definition;
	}

	public void setDefinition(AssetDefinition<A> definition) 
	{
		this.definition = definition;
	}
	
	
	public Map<String, JsonNode> getServicesConfigs() 
	{
		return servicesConfigs;
	}

	public void setServicesConfigs(Map<String, JsonNode> servicesConfigs)
	{
		this.servicesConfigs = servicesConfigs;
	}
	
	public Class<A> getClazz()
	{
		return clazz;
	}

	public void setClazz(Class<A> clazz)
	{
		this.clazz = clazz;
	}

	@Override
	public <AssetServiceImpl extends AssetService<A,? extends AssetDefinitionServiceData>> AssetServiceImpl createAssetService(String serviceType)
	{

		AssetServiceImpl assetService = null;
		if(this.servicesConfigs != null)
		{
			// Check if any config service	
			JsonNode jsonNode = this.servicesConfigs.get(serviceType);
			if(jsonNode != null)
			{
				// A config with no implName, or with a JSON null there, gets one equal to the
				// service type. Example: {"port":1} for type "loaderService" becomes
				// {"port":1,"implName":"loaderService"} before parsing. The put changes the node
				// held in servicesConfigs itself, so later calls for the same type see the added
				// field.
				JsonNode implName = jsonNode.get("implName");
				if(implName == null || implName.isNull())
				{
					// Only object nodes can take the field; an array or scalar config is parsed
					// unchanged.
					if(jsonNode.isObject()) //not array
					{
						if(jsonNode instanceof ObjectNode)
						{
							ObjectNode objectNode = (ObjectNode) jsonNode;
							// Force ImplName to be the service type
							objectNode.put("implName",serviceType);
						}
					}	
				}
				
				AssetsStreamLoader<AssetServiceImpl> loader = new AssetsStreamLoader<AssetServiceImpl>();
				Collection<AssetServiceImpl> assetServices = null;
				try 
				{
					// Any parsing or loading failure is wrapped in the unchecked
					// AssetRuntimeException.
					assetServices = loader.createAssetFromContent(jsonNode.toString());
				} catch (Exception e) 
				{
					throw new AssetRuntimeException(e);
				} 
				// Only the first loaded service is used; a null or empty result leaves
				// assetService null and falls through to the manager lookup below.
				assetService = (assetServices != null && !assetServices.isEmpty())?assetServices.stream().findFirst().get():null;
			}
		}
		
		// Fallback: the asset stored under the id AssetIdBuilder.defaultIdByType gives for this
		// type.
		if(assetService == null)
		{
			ZalmerioAssetsManager instance = ZalmerioAssetsManager.getInstance();
			if(instance != null)
			{
				AssetCruder<AssetServiceImpl> assetCruderByType = (AssetCruder<AssetServiceImpl>) (AssetCruder) ZalmerioAssetsManager.getInstance().getAssetCruderByType(serviceType);
				if(assetCruderByType != null)
				{
					
					assetService = assetCruderByType.getAsset(AssetIdBuilder.defaultIdByType(serviceType));
					if(assetService != null)
					{
						try 
						{
							
							// Cloned so that setDefinition below acts on a copy rather than on the
							// instance the cruder returned.
							assetService = (AssetServiceImpl) assetService.clone();
						} catch (CloneNotSupportedException e) 
						{
							throw new AssetRuntimeException(e);
						}
					}
				}
			}
		}
		
		
		if(assetService != null)
		{
			// Applied on both paths, replacing any definition the service already carried.
			assetService.setDefinition(getDefinition());
		}
		
		// Null when neither a config nor a registered default yields a service.
		return assetService;
	}

	


 }
