/*
 * Stores and queries assets of one definition through a file-backed ConfManager chosen in init().
 * init() must run after setFilesHandlerConfs and setMaxItemsPerFile. It checks that file configs
 * and a definition exist, then builds a one-file-per-asset manager or a multi-item manager. If
 * that fails, the error is logged, not thrown, and confManager stays null. Add, update, remove and
 * search calls all go to that manager, keyed by asset id.
 */
package zalmerio.core.assets.cruder.confmanager;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetFilter;
import zalmerio.common.assets.AssetRuntimeException;
import zalmerio.common.assets.definition.AssetDefinition;
import zalmerio.config.Configuration;
import zalmerio.core.assets.cruder.AbstractAssetCruder;
import zalmerio.eye.common.confmanager.ConfManager;
import zalmerio.eye.common.confmanager.files.FilesHandlerConf;

public class ConfManagerBasedAssetCruder<A extends Asset<?>> extends AbstractAssetCruder<A>{

	private static final Logger log = Logger.getLogger(ConfManagerBasedAssetCruder.class);

	@JsonIgnore
	protected ConfManager<String, A> confManager = null;

	protected List<FilesHandlerConf> filesHandlerConfs = null;
	/**
	 * Read once per instance from the "assets.cruder.file.maxItemsPerFile" property, with 100 as
	 * the default; setMaxItemsPerFile can override it before init().
	 */
	protected int maxItemsPerFile = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("assets.cruder.file.maxItemsPerFile", 100); 
	
	@Override
	public void init() {
		super.init();
		AssetDefinition<A> assetDefinition = getAssetDefinition();
		try {
			if(CollectionUtils.isEmpty(filesHandlerConfs))
				throw new AssetRuntimeException("No filesHandlerConfs provided for " + (assetDefinition == null? "no assetDefinition" : assetDefinition.getAssetType()));
			if(assetDefinition == null)
				throw new AssetRuntimeException("No assetDefinition provided"); 
			// Values 0 or 1 select one asset per file, while 2 or more group assets; for example,
			// the default 100 selects MultiItemFileBasedAssetsConfManager with up to 100 per file.
			if(maxItemsPerFile < 2) {
				confManager = new FileBasedAssetsConfManager<A>(assetDefinition, filesHandlerConfs);
			}else {
				confManager = new MultiItemFileBasedAssetsConfManager<A>(assetDefinition, maxItemsPerFile, filesHandlerConfs);
			}
		}catch(Throwable t) {
			log.error("Could not create asset manager for className = " + (assetDefinition == null? "null" : assetDefinition.getBasicAssetClass().getName()), t);
		}
			
	}

	@Override
	public void addAsset(A asset) {
		confManager.setObject(asset.id(), asset, true);
	}

	@Override
	public void updateAsset(A asset) {
		confManager.setObject(asset.id(), asset, true);
	}

	@Override
	public boolean removeAsset(AssetFilter filter) {
		// With an id, the removal goes straight to the manager and reports true even if no asset
		// had that id.
		if(filter.getAssetId() != null) {
			confManager.removeObject(filter.getAssetId(), true);
			return true;
		}
		// Without an id, each match is removed without the flag, then persist() runs once, and
		// only if something matched; this avoids a write per asset.
		Collection<A> assets = assetsSearch(filter);
		assets.forEach(asset -> {
			confManager.removeObject(asset.id());
		});
		if(CollectionUtils.isNotEmpty(assets)) {
			confManager.persist();
		}
		return true;
	}

	@Override
	public Collection<A> assetsSearch(AssetFilter filter) {
		if(filter.getAssetId() != null) {
			A asset = confManager.getObjectById(filter.getAssetId());
			// An id that matches nothing yields null, not an empty collection, so callers must
			// check both.
			return asset == null? null : Collections.singleton(asset);
		}
		
		// Filters every loaded asset through its own accept(filter) and returns the matches as a
		// Set.
		return confManager.getAll().values().stream().filter(asset -> asset.accept(filter)).collect(Collectors.toSet());
	}

	@Override
	public A assetSearch(String id) {
		return confManager.getObjectById(id);
	}

	public void setFilesHandlerConfs(List<FilesHandlerConf> filesHandlerConfs) {
		this.filesHandlerConfs = filesHandlerConfs;
	}
	

	public void setMaxItemsPerFile(int maxItemsPerFile) {
		this.maxItemsPerFile = maxItemsPerFile;
	}


}
