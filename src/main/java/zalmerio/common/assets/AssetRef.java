/*
 * Wraps an asset by its id so it can be held and serialized as a bare id and resolved only on
 * demand. The transient asset field is filled on the first asset() call by ensureLoaded, which
 * parses the id and searches the shared assets manager. Equality and hash code use only the id, so
 * a loaded and an unloaded reference to the same id are equal.
 */
package zalmerio.common.assets;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Collection;
import java.util.Objects;

import org.apache.log4j.Logger;

import zalmerio.common.assets.services.basic.AssetDefinitionServiceData;
import zalmerio.common.assets.services.basic.AssetService;
import zalmerio.core.assets.ZalmerioAssetsManager;
import zalmerio.eye.profile.core.Profile;
import zalmerio.eye.profile.core.ProfileData;

/**
 * 
 * A reference wrapper for asset, only holding the asset id and is lazy loaded
 * 
 *
 * @param <A>
 */
@JsonDeserialize(using = AssetRefDeserializer.class)
@JsonSerialize(using = AssetRefSerializer.class)
public class AssetRef<A extends Asset<?>> {

	private static final Logger log = Logger.getLogger(AssetRef.class);

	protected String id = null;
	protected transient A asset = null;

	public AssetRef() {
	}

	public AssetRef(String id) {
		this.id = id;
	}

	public AssetRef(A asset) {
		this.asset = asset;
		this.id = asset.id();
	}

	/**
	 * The outer null test skips the lock once loaded; the inner one keeps a second waiting thread
	 * from searching again. Failures are only logged, so asset() can return null.
	 */
	protected void ensureLoaded() {
		if (this.asset == null) {
			synchronized (this) {
				if (id == null) {
					log.error("No id provided for an IdBasedAsset");
				} else if (this.asset == null) {
					try {
						AssetIdParser.AssetIdParseResponse idParseResponse = AssetIdParser.DEFAULT_PARSER.parse(id);
						if (idParseResponse != null) {
							// The parser keeps the whole id as the id, so "profile--default" gives
							// id "profile--default" and type "profile"; without the separator the
							// type is NO_TYPE.
							AssetFilter filter = AssetFilter.builder().assetId(idParseResponse.id())
									.assetType(idParseResponse.type()).build();
							Collection<? extends Asset<?>> assets = ZalmerioAssetsManager.getInstance()
									.assetsSearch(filter);
							// Exactly one match loads the asset; an empty or larger result leaves
							// it null.
							if (assets != null && assets.size() == 1) {
								asset = (A) assets.iterator().next();
							} else if (assets == null) {
								log.error("Could not find any asset to create IdBasedAsset from id = " + id);
							} else {
								log.error("Did not find exactly 1 asset to create an IdBasedAsset, from id = " + id
										+ ", found " + assets.size() + " assets");
							}
						}
					} catch (Throwable t) {
						log.error("Could not load an IdBasedAsset with id = " + id, t);
					}
				}
			}
		}
	}

	public String id() {
		return this.id;
	}

	public A asset() {
		ensureLoaded();
		return this.asset;
	}

	@Override
	protected AssetRef<A> clone() throws CloneNotSupportedException {
		return (AssetRef<A>) super.clone();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if ((o instanceof String) == false && (o instanceof AssetRef) == false) {
			return false;
		}

		// A String argument is compared as an id, so a ref with id "x" equals "x".
		return Objects.equals(this.id, o.toString());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	@Override
	public String toString() {
		return id;
	}

	public static void main(String[] args) {
		AssetRef<AssetService<Asset<?>, AssetDefinitionServiceData>> assetServiceAssetRef = new AssetRef<>(
				new AssetService<Asset<?>, AssetDefinitionServiceData>());
		AssetService<Asset<?>, AssetDefinitionServiceData> asset1 = assetServiceAssetRef.asset();
		AssetDefinitionServiceData data1 = asset1.data();
		
		AssetRef<Profile> profileAssetRef = new AssetRef<>(new Profile());
		Profile asset2 = profileAssetRef.asset();
		ProfileData data = asset2.data();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
