/*
 * Creates an asset cruder from a JSON config by having Jackson deserialise it as an
 * AbstractAssetCruder, then binding the stored definition and initialising the result; the
 * concrete class is whatever Jackson resolves for AbstractAssetCruder.
 */
package zalmerio.core.assets.defaults;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.json.JsonMapper;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetCruder;
import zalmerio.common.assets.definition.AssetCruderFactory;
import zalmerio.common.assets.definition.AssetDefinition;
import zalmerio.core.assets.cruder.AbstractAssetCruder;

/**
 * 
 * Simple Factory that delegate real creation to the json mapper
 *
 */
public class SimpleAssetCruderFactory <A extends Asset<?>> implements AssetCruderFactory<A>
{
	
	protected JsonNode config = null;
	
	protected AssetDefinition<A> assetDefinition = null;
	
	public SimpleAssetCruderFactory(JsonNode config, AssetDefinition<A> assetDefinition)
	{
		this.config = config;
		this.assetDefinition = assetDefinition;
	}
	
	public JsonNode getConfig()
	{
		return config;
	}

	public void setConfig(JsonNode config)
	{
		this.config = config;
	}

	@Override
	public AssetCruder<A> createAssetCruder()
	{
		JsonMapper mapper = new JsonMapper();
		try
		{
			// The config node is turned back into text and read again, so each call builds a new
			// cruder from the current config.
			AbstractAssetCruder readValue = mapper.readValue(config.toString(), AbstractAssetCruder.class);
			if(readValue == null)
			{
				return null;
			}
			// The definition is set before init runs, so init can rely on it.
			readValue.setAssetDefinition(this.assetDefinition);
			readValue.init();
			return (AssetCruder<A>) readValue;
			
		} catch (JsonProcessingException e) 
		{
			// JSON errors reach the caller as an unchecked RuntimeException.
			throw new RuntimeException(e);
		} 
	}
	

}
