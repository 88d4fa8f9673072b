/*
 * Manages assets stored one per JSON file, extending the generic file-based conf manager. The
 * constructor resolves placeholders in each directory template against the asset definition. It
 * then builds a Jackson mapper that knows the asset class under its type name, and calls init()
 * only after that state is ready. Loading reads a file path into the definition's class, and
 * persisting serializes each cached file's content with the same pretty-printing mapper.
 */
package zalmerio.core.assets.cruder.confmanager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.jsontype.NamedType;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.definition.AssetDefinition;
import zalmerio.core.assets.util.AssetUtil;
import zalmerio.core.assets.util.AssetsLoaderHelper;
import zalmerio.eye.cache.handlers.files.CachedFileWrapper;
import zalmerio.eye.common.confmanager.LoadObjectRequest;
import zalmerio.eye.common.confmanager.files.AbstractFileBasedConfManager;
import zalmerio.eye.common.confmanager.files.FilesHandlerConf;
import zalmerio.eye.common.confmanager.files.InitFileConfManagerRequest;
import zalmerio.eye.util.JSONUtil;

public class FileBasedAssetsConfManager<A extends Asset<?>> extends AbstractFileBasedConfManager<A> {

	protected JsonMapper jsonMapper = null;
	protected AssetDefinition<A> assetDefinition = null;
	public FileBasedAssetsConfManager(AssetDefinition<A> assetDefinition, List<FilesHandlerConf> filesHandlerConfs) {
		// peek rewrites each FilesHandlerConf in place, so the caller's config objects keep the
		// resolved paths, not copies.
		List<FilesHandlerConf> confs = filesHandlerConfs.stream().peek(fhc -> {
			List<String> dirPathTemplates = fhc.getDirPathTemplates();
			dirPathTemplates = dirPathTemplates.stream().map(path -> AssetUtil.updateTextPlaceholders(path, assetDefinition)).collect(Collectors.toList());
			fhc.setDirPathTemplates(dirPathTemplates);
		}).collect(Collectors.toList());
		// Files are matched by the ".json" extension and loaded as the definition's basic asset
		// class.
		setInitRequest(new InitFileConfManagerRequest<A>(".json", confs, assetDefinition.getBasicAssetClass())); 
		// The NamedType binds the basic class to the asset type name, so polymorphic JSON for this
		// type resolves to it.
		JsonMapper tmp = AssetsLoaderHelper.getInstance().createJsonMapper(new NamedType(assetDefinition.getBasicAssetClass(), assetDefinition.getAssetType()));
		tmp.enable(SerializationFeature.INDENT_OUTPUT);
		jsonMapper = tmp;
		this.assetDefinition = assetDefinition;
		// Called last because loadObj and the persistence function read jsonMapper and
		// assetDefinition, which are assigned just above.
		init();
	}

	@Override
	protected Function<CachedFileWrapper<A>, String> getContentPersistenceFunc() {
		return cachedFileWrapper -> {
			try {
				return jsonMapper.writeValueAsString(cachedFileWrapper.getContent());
			} catch (JsonProcessingException e) {
				// Function cannot throw checked exceptions, so serialization errors are rethrown
				// unchecked.
				throw new RuntimeException(e);
			}
		};
	}

	@Override
	protected A loadObj(LoadObjectRequest<String> request) {
		String path = request.getKey();
		// The key may still hold placeholders, so they are resolved here before the file is read.
		path = AssetUtil.updateTextPlaceholders(path, assetDefinition);
		try {
			return JSONUtil.readFromFile(clazz, path, jsonMapper);
		}catch(Exception e) {
			// A file that fails to parse is logged and yields null, so one bad file does not stop
			// other loads.
			log.error("Failed to parse asset from path = " + path, e);
			return null;
		}
		
		 	
	}

	@Override
	protected String getIdFromKeyAndObject(String key, A asset) {
		return asset.id(); 
	}

}
