/*
 * Serves as the shared entry point for asset lookups. getInstance lazily builds one manager,
 * unless a manager was registered through registerExternalManager, and context views share that
 * manager's internal manager. Searches work out which asset types a filter needs, load each type's
 * cruder from its definition on first use, and then hand the query to the shared MultiAssetCruder.
 * Builder reads a system JSON config, overlays an optional user config, and gives the result to
 * the internal manager, whose init must run before any lookup.
 */
package zalmerio.core.assets;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetCruder;
import zalmerio.common.assets.AssetFilter;
import zalmerio.common.assets.AssetIdParser;
import zalmerio.common.assets.definition.AssetDefinition;
import zalmerio.config.Configuration;
import zalmerio.core.assets.config.ZalmerioAssetsManagerConfig;
import zalmerio.core.assets.cruder.AssetDefinitionManager;
import zalmerio.core.assets.cruder.MultiAssetCruder;
import zalmerio.core.assets.defaults.AssetDefinitionAsset;
import zalmerio.core.util.LockByTypeManager;

public class ZalmerioAssetsManager {

	private static volatile ZalmerioAssetsManager current = null;
	private static ZalmerioAssetsManager external = null;
	private static volatile boolean inInitProcess = false;
	public static final AssetContext CONTEXT_ALL = new AssetContext();

	protected ZalmerioInternalAssetManager zalmerioInternalAssetManager = null;
	protected AssetContext context = null;

	protected LockByTypeManager lockByTypeManager = new LockByTypeManager();

	private ZalmerioAssetsManager() {

	}

	public static void registerExternalManager(ZalmerioAssetsManager register) {
		external = register;
	}

	public static void unregisterExternalManager() {
		external = null;
	}

	public static ZalmerioAssetsManager getInstance() {
		if (external != null) {
			return external;
		}
		// While inInitProcess is true, current is already assigned but not yet initialized. Other
		// callers therefore enter the synchronized block and wait there for the initializing
		// thread instead of returning a half-built manager.
		if (current == null || inInitProcess) {
			synchronized (ZalmerioAssetsManager.class) {
				if (current == null) {
					try {
						inInitProcess = true;
						current = ZalmerioAssetsManager.builder().build();
						current.zalmerioInternalAssetManager.init();
					} finally {
						inInitProcess = false;
					}
				}
			}
		}
		return current;
	}

	public static ZalmerioAssetsManager getInstance(AssetContext context) {
		ZalmerioAssetsManager instance = ZalmerioAssetsManager.getInstance();
		if (context == CONTEXT_ALL) {
			return instance;
		}
		// Only the CONTEXT_ALL object itself, matched by reference, gets the shared manager back.
		// Any other context, including null or another empty AssetContext, gets a new wrapper that
		// shares the singleton's internal manager, so definitions and loaded cruders are common to
		// all views.
		ZalmerioAssetsManager result = new ZalmerioAssetsManager();
		result.context = context;
		result.zalmerioInternalAssetManager = instance.zalmerioInternalAssetManager;
		return result;
	}

	public AssetDefinitionManager getDefinitionManager() {
		return zalmerioInternalAssetManager.getDefinitionManager();
	}

	public <A extends Asset<?>> AssetDefinition<A> getAssetDefinitionByType(String type) {
		return getDefinitionManager().getAssetDefinitionByType(type);
	}

	public Collection<AssetDefinitionAsset> getAssetDefinitions(AssetFilter filter) {
		return getDefinitionManager().getAssetCruder().assetsSearch(filter);
	}

	private MultiAssetCruder getMultiAssetCruder() {
		return zalmerioInternalAssetManager.getMultiAssetCruder();
	}

	public <A extends Asset<?>> AssetCruder<A> getAssetCruderByType(String type) {
		// The first lookup takes no lock. On a miss, the load runs through lockByTypeManager keyed
		// by the type, and loadAssetCruder checks the registry again before creating anything.
		AssetCruder<A> assetCruder = (AssetCruder<A>) getMultiAssetCruder().getAssetCruder(type);
		if (assetCruder == null) {
			assetCruder = (AssetCruder<A>) lockByTypeManager.lock(type, (lock) -> loadAssetCruder(type));
		}
		return assetCruder;
	}

	private <A extends Asset<?>> AssetCruder<A> loadAssetCruder(String type) {
		// Creates and registers a cruder only when none is registered yet and a definition exists
		// for the type; in every other case it returns null.
		AssetCruder<Asset<?>> assetCruder = getMultiAssetCruder().getAssetCruder(type);
		if (assetCruder == null) {
			AssetDefinition<A> assetDefinition = getAssetDefinitionByType(type);
			if (assetDefinition != null) {
				AssetCruder<A> tmpAssetCruder = assetDefinition.assetCruderFactory().createAssetCruder();
				getMultiAssetCruder().addAssetCruder(type, tmpAssetCruder);
				return tmpAssetCruder;
			}
		}

		return null;
	}

	private <A extends Asset<?>> Collection<A> assetsSearchForAssetIds(AssetFilter filter) {
		// no matter what the parameter are except asset ids, go for Searchs on ids
		List<A> assets = new ArrayList<>();
		// Each id becomes its own single-id search. Results are concatenated in id order,
		// duplicates are kept, and every other filter field is ignored.
		for (String assetId : filter.getAssetIds()) {
			AssetFilter assetFilter = new AssetFilter(assetId);
			assets.addAll(assetsSearch(assetFilter));
		}
		return assets;
	}

	public <A extends Asset<?>> Collection<A> assetsSearch(AssetFilter filter) {
		if (CollectionUtils.isNotEmpty(filter.getAssetIds())) {
			return assetsSearchForAssetIds(filter);
		}
		String type = filter.getAssetType();
		if (type == null && filter.getAssetId() != null) {
			AssetIdParser.AssetIdParseResponse idParseResponse = AssetIdParser.DEFAULT_PARSER.parse(filter.getAssetId());
			if (idParseResponse != null) {
				type = idParseResponse.type();
			}
		}
		if (type != null) {
			// Called only so that the type's cruder is loaded before MultiAssetCruder searches;
			// the returned cruder is not used.
			getAssetCruderByType(type);
		} 
		if(filter.getAssetTypes() != null) {
			for(String assetType : filter.getAssetTypes()) {
				getAssetCruderByType(assetType);
			}
		}
		// Because assetTypes must be null here, this branch runs only when no type was given or
		// derived from the id, no type list was given, and a system type is set.
		if(type == null && filter.getAssetTypes() == null && (filter.getSystemType() != null || filter.getAssetTypes() != null)) {
			AssetFilter defFilter = AssetFilter.builder().systemType(filter.getSystemType()).assetTypes(filter.getAssetTypes()).build();
			Collection<AssetDefinitionAsset> assetDefinitions = getAssetDefinitions(defFilter);
			if(!assetDefinitions.isEmpty()) {
				Set<String> types = new HashSet<>();
				for(AssetDefinitionAsset assetDefinition : assetDefinitions) {
					getAssetCruderByType(assetDefinition.getAssetType());
					types.add(assetDefinition.getAssetDefinition().getAssetType());
				}
				// Writes the resolved types into the caller's filter, so the same filter object
				// still carries them after the call.
				filter.setAssetTypes(types);
			}
		}
		Collection<A> result = getMultiAssetCruder().assetsSearch(filter);
		// A null result from the registry becomes an empty list.
		if (result == null) {
			result = Collections.emptyList();
		}
		return result;
	}

	public <A extends Asset<?>> Collection<A> assetsSearchByType(AssetFilter filter) {
		String type = filter.getAssetType();
		Collection<A> assets = null;
		if (type != null) {
			getAssetCruderByType(type);

			assets = getMultiAssetCruder().assetsSearchByType(filter);
			if (assets == null) {
				assets = Collections.emptyList();
			}
		}

		// Returns null when the filter has no asset type, and an empty list when a typed search
		// gets null from the registry.
		return assets;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {

		protected String path = null;
		protected boolean temp = false;

		public Builder() {

		}

		public Builder setPath(String path) {
			this.path = path;
			return this;
		}

		/**
		 * When true, build runs initBasic on the new internal manager; otherwise the caller must
		 * call init on it, as getInstance does.
		 */
		public Builder temp(boolean ignoreInit) {
			this.temp = ignoreInit;
			return this;
		}

		public ZalmerioAssetsManager build() {
			if (path == null) {
				// The path is joined to file names by plain string concatenation, so it must end
				// with a separator. The default does, so the system file is read from the root
				// path plus conf/assets/system/core/manager.json.
				path = Configuration.ZALMERIO_ROOT_PATH + "conf/assets/";
			}
			ZalmerioAssetsManager result = new ZalmerioAssetsManager();
			ZalmerioInternalAssetManager internalAssetManager = new ZalmerioInternalAssetManager();
			ObjectMapper objectMapper = new ObjectMapper();
			ZalmerioAssetsManagerConfig config = new ZalmerioAssetsManagerConfig();
			File f = new File(path + "system/core/manager.json");
			if (f.exists()) {
				try {
					config = objectMapper.readValue(f, ZalmerioAssetsManagerConfig.class);
					// The user file is read only when the system file exists. readerForUpdating
					// overlays its values onto the system config, so user settings override the
					// matching system ones.
					f = new File(path + "user/core/manager.json");
					if (f.exists()) {

						ObjectReader updater = objectMapper.readerForUpdating(config);
						config = updater.readValue(f);
					}
				} catch (Exception e) {
					// If the system file fails to read, the default-constructed config is used; if
					// only the user file fails, the system config is kept.
					e.printStackTrace();
				}
			}
			internalAssetManager.setConfig(config);
			if (temp) {
				internalAssetManager.initBasic();
			}
			result.zalmerioInternalAssetManager = internalAssetManager;

			return result;
		}
	}

	public void setContext(AssetContext context) {
		this.context = context;
	}
}
