/*
 * Creates asset instances by deserializing JSON into a given class with a mapper that knows that
 * class under the asset type name. The mapper is built lazily once and shared by both create
 * methods.
 */
package zalmerio.core.assets.defaults;

import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.jsontype.NamedType;

import java.io.InputStream;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetException;
import zalmerio.common.assets.AssetIdBuilder;
import zalmerio.common.assets.AssetUpdater;
import zalmerio.common.assets.definition.AssetFactory;
import zalmerio.core.assets.util.AssetsLoaderHelper;

public class DefaultAssetFactory<A extends Asset<?>> implements AssetFactory<A>{
	protected JsonMapper mapper = null;
	protected Class<A> clazz = null;
	protected String assetType = null;
	
	public DefaultAssetFactory(Class<A> clazz) {
		this.clazz = clazz;
		
	}
	
	public DefaultAssetFactory(Class<A> clazz, String assetType) {
		this.clazz = clazz;
		this.assetType = assetType;
		
	}

	@Override
	public A createAsset() throws Exception {
		JsonMapper mapper = getJsonMapper();
		try{
			// Builds a blank asset from minimal JSON; with assetType "x" the input is
			// {"implName":"x"}. Assets that implement AssetUpdater then get a fresh id built from
			// the type.
			A asset = mapper.readValue("{\"implName\":\"" + assetType + "\"}", clazz);
			if(asset instanceof AssetUpdater) {
				AssetUpdater assetUpdater = (AssetUpdater)asset;
				assetUpdater.updateId(AssetIdBuilder.newBuilder().type(assetType).build());
			}
			return asset;

		} catch (Exception e) {
			// Every failure, including JSON parse errors, surfaces as AssetException.
			throw new AssetException(e);
		}	
	}

	

	@Override
	public A createAsset(InputStream inputStream) throws Exception {
		JsonMapper mapper = getJsonMapper();
		try{
			return mapper.readValue(inputStream, clazz);

		} catch (Exception e) {
			throw new AssetException(e);
		}finally{
			// The stream is closed here on both success and failure, so callers must not reuse it.
			inputStream.close();
		}
	}
	
	private JsonMapper getJsonMapper() {
		if(mapper == null) {
			synchronized(this) {
				if(mapper == null) {
					// The NamedType ties clazz to assetType, so JSON naming that type deserializes
					// to clazz.
					mapper = AssetsLoaderHelper.getInstance().createJsonMapper(new NamedType(clazz, assetType));
				}
			}
		}
		return mapper;
	}
	
}
