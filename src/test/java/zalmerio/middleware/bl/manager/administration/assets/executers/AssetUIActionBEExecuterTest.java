package zalmerio.middleware.bl.manager.administration.assets.executers;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetFilter;
import zalmerio.core.assets.generic.GenericAsset;
import zalmerio.core.assets.generic.GenericAssetData;
import zalmerio.core.assets.services.actions.AssetsActionsAPI;

/** UI actions: the stored uiAction assets are merged into one response, as the assets resource asks for them. */
public class AssetUIActionBEExecuterTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	private static GenericAsset uiAction(String config) throws Exception {
		GenericAssetData data = new GenericAssetData();
		data.setConfig(new ObjectMapper().readTree(config));
		GenericAsset asset = new GenericAsset();
		asset.setData(data);
		return asset;
	}

	@Test
	public void laterActionsWithoutItemActionsAreSkipped() throws Exception {
		List<GenericAsset> stored = Arrays.asList(uiAction("{\"itemActionResponse\":[{\"id\":\"open\"}]}"),
				uiAction("{\"name\":\"no item actions\"}"), uiAction("{\"itemActionResponse\":[]}"),
				uiAction("{\"itemActionResponse\":[{\"id\":\"edit\"}]}"));
		// the assets as the store hands them over, in this order
		AssetUIActionBEExecuter executer = new AssetUIActionBEExecuter() {
			@Override
			public AssetsActionsAPI<Asset<?>> createAssetAPI() {
				return new AssetsActionsAPI<Asset<?>>() {
					@SuppressWarnings("unchecked")
					@Override
					public <D extends Asset<?>> AssetsActionsAPI<D> createAssetsActionsAPI() {
						return (AssetsActionsAPI<D>) new AssetsActionsAPI<GenericAsset>() {
							@Override
							public Collection<GenericAsset> assetSearch(AssetFilter filter) {
								return stored;
							}
						};
					}
				};
			}
		};

		assertEquals("[{\"itemActionResponse\":[{\"id\":\"open\"},{\"id\":\"edit\"}]}]", executer.executeProcess().toString());
	}
}
