/*
 * Reads JSON assets from a stream, a string, the files of a directory or an http URL, and returns
 * those that match a target class. Each read parses one root Asset, unwraps collections
 * recursively and filters leaf assets through isInstance. The mapper is chosen on the first read
 * and kept for the loader's lifetime. A loader holding the global mapper therefore never sees
 * classes that are registered on the helper later.
 */
package zalmerio.core.assets.util;

import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.jsontype.NamedType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetCollection;
import zalmerio.common.assets.AssetCollectionData;
import zalmerio.common.assets.AssetException;

public class AssetsStreamLoader<A extends Asset<?>> {

	private static final Logger log = Logger.getLogger(AssetsStreamLoader.class);

	protected JsonMapper mapper = null;
	/**
	 * When null, every asset is accepted.
	 */
	protected Class<A> clazz = null;
	/**
	 * This is the type id under which clazz is bound, and it is used only when clazz is also set.
	 */
	protected String subType = null;
    
	public AssetsStreamLoader() {
	}

	public AssetsStreamLoader(Class<A> clazz) {
		this.clazz = clazz;
	}


	public AssetsStreamLoader(Class<A> clazz, String subType) {
		this.clazz = clazz;
		this.subType = subType;
	}

	
	/**
	 * The stream is closed in every case, and any failure, including a parse error, is rethrown as
	 * an AssetException.
	 */
	public Collection<A> createAsset(InputStream inputStream) throws Exception {
		try {
			if (mapper == null) {
				createJSONMapper();
			}
			
			List<A> assets = new ArrayList<A>();
			// The root is read as Asset, so its type id decides the concrete class.
			Asset<?> asset = mapper.readValue(inputStream, Asset.class);
			
			addAssets(assets, asset);

			return assets;
		} catch (Exception e) {
			throw new AssetException(e);
		} finally {
			inputStream.close();
		}
	}
	
	/**
	 * The second check inside the lock makes concurrent first reads build only one mapper.
	 */
	private synchronized void createJSONMapper() {
		if (this.mapper != null) {
			return;
		}
		
		// With both values set, the loader gets a private mapper: global subtypes plus this
		// binding. Otherwise it shares the global mapper.
		if (subType != null && clazz != null) {
			JsonMapper mapper = AssetsLoaderHelper.getInstance().createJsonMapper(new NamedType(clazz, subType));
			this.mapper = mapper;
		} else {
        	this.mapper = AssetsLoaderHelper.getInstance().getGlobalJsonMapper();
		}
	}
	
	/**
	 * Depth-first in collection order, so nested collections are flattened. Leaves that fail
	 * isInstance are dropped.
	 */
	protected void addAssets(List<A> assets, Asset<?> asset) {
		if (asset instanceof AssetCollection) {
			AssetCollection<? extends Asset<?>> collection = (AssetCollection<? extends Asset<?>>) asset;
			AssetCollectionData<? extends Asset<?>> data = collection.data();
			List<? extends Asset<?>> assetsFromCollectionData = data.getAssets();
			for (Asset<?> assetFromCollectionData : assetsFromCollectionData) {
				addAssets(assets, assetFromCollectionData);
			}
		} else {
			if (isInstance(asset)) {
				assets.add((A) asset);	
			}
		}
	}
	
	/**
	 * A path that exists locally wins over the http check. An existing plain file yields no
	 * assets, because createFileAsset reads only directories. Any other path yields an empty list.
	 */
	public Collection<A> createAssetFromPath(String path) {
		Collection<A> assets = null;
		 
		File f = new File(path);
		
		try {
			if (f.exists()) {
				assets = createFileAsset(f);
			} else if(path.startsWith("http")) {
				assets = createURLAsset(path);
			}
		} catch (Exception e) {
			log.error("Failed to create asset from path " + path, e);
			throw e;
		}
		
		return assets == null ? Collections.emptyList() : assets;
	}
	
	public Collection<A> createAssetFromContent(String content) throws Exception {
		
		Collection<A> assets = null;
		// Null or empty content returns an empty list without parsing. Text is encoded as UTF-8.
		if (content != null && !content.isEmpty()) {
			ByteArrayInputStream inputStream = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
			assets = createAsset(inputStream);
		}

		return assets == null ? Collections.emptyList() : assets;
	}
	

	protected Collection<A> createFileAsset(File f) {
		List<A> list = new ArrayList<A>();

		// Reads only the direct children that are files, without descending into subdirectories.
		// Each file is parsed separately, so one bad file is reported and skipped.
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			
			if (files != null) {
				for(File file : files) {
					if (file.isFile()) {
						try (InputStream inputStream = new FileInputStream(file);) {
							list.addAll(createAsset(inputStream));
						} catch (Exception e1) {
							System.out.println("Failed ot parse file - " + file);
							e1.printStackTrace();
						}
					}
				}
			}
		}
		
		return list;
	}

	/**
	 * A bad URI, a failed connection or a parse error leaves the list empty.
	 */
	protected Collection<A> createURLAsset(String path) {
		List<A> list = new ArrayList<A>();
		
		try {
			URI uri = new URI(path);
	
			try (InputStream inputStream = uri.toURL().openStream();){
				list.addAll(createAsset(inputStream));
			} catch(Exception e) {
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return list;
	}


	/**
	 * Given a null clazz, this returns true even for null. Otherwise null is rejected.
	 */
	public boolean isInstance(Object obj) {
		return clazz == null ? true : clazz.isInstance(obj);
	}
}
