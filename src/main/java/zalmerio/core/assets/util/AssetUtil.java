/*
 * Turns an asset definition into a stream loader or into values for text placeholders. Both accept
 * a null definition: the loader then accepts any asset through the global mapper, and the text is
 * substituted with a null map.
 */
package zalmerio.core.assets.util;

import java.util.HashMap;
import java.util.Map;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetSystemType;
import zalmerio.common.assets.definition.AssetDefinition;
import zalmerio.eye.util.ZalmerioUtil;

public class AssetUtil {

	/**
	 * With a definition, the loader keeps only the basic asset class and binds it under the asset
	 * type as its subtype id.
	 */
	public static <A extends Asset<?>> AssetsStreamLoader<A> createStreamLoader(AssetDefinition<A> assetDefinition) {
		if (assetDefinition != null) {
			Class<A> clazz = assetDefinition.getBasicAssetClass();
			String assetType = assetDefinition.getAssetType();
			
	    	return new AssetsStreamLoader<A>(clazz, assetType);
        } else {
        	return new AssetsStreamLoader<A>();
        }
	}
	
	/**
	 * For a non-null definition, the map always holds systemType. With no system type set, it
	 * becomes "component".
	 */
	public static <A extends Asset<?> > String updateTextPlaceholders(String text, AssetDefinition<A> assetDefinition) {
		Map<String, String> map = null;
		if (assetDefinition != null) {
			String assetType = assetDefinition.getAssetType();
			if (assetType != null) {
				map = new HashMap<String, String>();
				map.put("assetType", assetType);
			} 
			
			AssetSystemType systemType = assetDefinition.getSystemType();
			if (systemType == null) {
				systemType = AssetSystemType.COMPONENT;
			}
			if (systemType != null) {
				if (map == null) {
					map = new HashMap<String, String>();
				}
				map.put("systemType", systemType.toString().toLowerCase());
			}
			
			Map<String, String> info = assetDefinition.getInfo();
			if (info != null) {
				if (map == null) {
					map = new HashMap<String, String>();
				}
				// Info entries are added last, so info keys named assetType or systemType override
				// the derived values.
				map.putAll(info);
			}
		}
		
		return ZalmerioUtil.replaceWithSystemPlaceholders(text, map);
	}
}
