/*
 * Stores several assets per JSON file, up to maxItemsPerFile each, by setting up the generic
 * multi-item file conf manager for one asset definition. The constructor builds a pretty-printing
 * mapper bound to the asset type, resolves placeholders in the directory templates, then passes
 * everything to super.init in one request.
 */
package zalmerio.core.assets.cruder.confmanager;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.jsontype.NamedType;

import java.util.List;
import java.util.stream.Collectors;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.definition.AssetDefinition;
import zalmerio.core.assets.util.AssetUtil;
import zalmerio.core.assets.util.AssetsLoaderHelper;
import zalmerio.eye.common.confmanager.files.FilesHandlerConf;
import zalmerio.eye.common.confmanager.files.InitMultiFileConfManagerRequest;
import zalmerio.eye.common.confmanager.files.MultiItemFileBasedConfManager;

public class MultiItemFileBasedAssetsConfManager<A extends Asset<?>> extends MultiItemFileBasedConfManager<A>{
	public MultiItemFileBasedAssetsConfManager(AssetDefinition<A> assetDefinition, int maxItemsPerFile, List<FilesHandlerConf> filesHandlerConfs) {
		JsonMapper tmp = AssetsLoaderHelper.getInstance().createJsonMapper(new NamedType(assetDefinition.getBasicAssetClass(), assetDefinition.getAssetType()));
		tmp.enable(SerializationFeature.INDENT_OUTPUT);
		// The mapper is assigned before super.init so it is in place when init runs.
		this.mapper = tmp;
		// Like the single-file manager, this mutates each FilesHandlerConf's templates in place.
		List<FilesHandlerConf> confs = filesHandlerConfs.stream().peek(fhc -> {
			List<String> dirPathTemplates = fhc.getDirPathTemplates();
			dirPathTemplates = dirPathTemplates.stream().map(path -> AssetUtil.updateTextPlaceholders(path, assetDefinition)).collect(Collectors.toList());
			fhc.setDirPathTemplates(dirPathTemplates);
		}).collect(Collectors.toList());
		// maxItemsPerFile travels in the request and caps how many assets share one file.
		InitMultiFileConfManagerRequest<A> request = new InitMultiFileConfManagerRequest<A>(".json", confs, assetDefinition.getBasicAssetClass(), maxItemsPerFile);
		
		super.init(request);
	}

	
}
