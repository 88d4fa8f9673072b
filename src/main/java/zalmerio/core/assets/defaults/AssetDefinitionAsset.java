/*
 * Wraps a stored asset-definition record as an asset and lazily builds the runtime AssetDefinition
 * from its data. It also widens filter matching by system type when the base filter rejects.
 */
package zalmerio.core.assets.defaults;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.apache.log4j.Logger;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetFilter;
import zalmerio.common.assets.AssetSystemType;
import zalmerio.common.assets.BasicAsset;
import zalmerio.common.assets.definition.AssetDefinition;

public class AssetDefinitionAsset extends BasicAsset<AssetDefinitionData>{
	private static final Logger log = Logger.getLogger(AssetDefinitionAsset.class);
	public static final String ASSET_DEFINITION_TYPE = "assetDefinition";
	
	private static final long serialVersionUID = -4756061501074084430L;
	
	protected AssetDefinition<? extends Asset<?>> assetDefinition = null;

	
	@JsonIgnore
	public <A extends Asset<?>> AssetDefinition<A> getAssetDefinition() {
		// Double-checked under the instance lock, so concurrent callers share one
		// DefaultAssetDefinition.
		if(assetDefinition == null) {
			synchronized(this) {
				if(assetDefinition == null) {
					DefaultAssetDefinition<A> assetDefinitionNew = new DefaultAssetDefinition<A>(data(), meta());
					try {
						// An init failure is only logged; the definition is cached anyway, so init
						// is never retried for this asset.
						if(!assetDefinitionNew.init()) {
							log.error("Unable to load asset definition " + type() + "(" + id() + ")");
						}
					} catch (Exception e) {
						log.error("Unable to load asset definition " + type() + "(" + id() + ")");
					}
					assetDefinition = assetDefinitionNew;
					
				}
			}
		}
		return assetDefinition.getClass() == null? null : (AssetDefinition<A>)(AssetDefinition<?>) assetDefinition;
	}
	
	@JsonIgnore
	public String getAssetType() {
		return data == null || data.getMeta() == null? null : data.getMeta().getType();
	}
	
	
	@Override
	public boolean accept(AssetFilter filter) {
		boolean result = super.accept(filter);
		// Extra rules apply only when the base check failed and the filter names system types.
		// DEFINITION data is always rejected. Data with no system type passes a filter naming
		// COMPONENT. Otherwise, the data passes if its own system type is in the filter.
		if(!result && data != null && (filter.getSystemType() != null || filter.getSystemTypes() != null) ) {
			if(data.getSystemType() == AssetSystemType.DEFINITION) {
				return false;
			}
			
			if(data.getSystemType() == null && filter.containsSystemType(AssetSystemType.COMPONENT, false)) {
				result = true;
			}
			
			if(!result && filter.containsSystemType(data.getSystemType(), false))
				result = true;
		}
		return result;
	}
}
