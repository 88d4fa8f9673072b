package zalmerio.middleware.bl.commons.assets.services.view.datamodels;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetRef;
import zalmerio.common.assets.config.AssetMetadata;
import zalmerio.core.assets.generic.GenericAsset;
import zalmerio.core.assets.services.actions.AssetsActionsAPI;
import zalmerio.middleware.bl.commons.assets.services.view.AssetZalmeRioView;
import zalmerio.middleware.bl.commons.data.TreeDataModel;
import zalmerio.middleware.bl.commons.data.TreeNodeDataModel;

/** Tree view of assets: each asset is nested under the group node of its own type's parent group. */
public class TreeAssetDataModelBuilderTest {

	static {
		if (System.getProperty("zalmerio.home.root.path") == null) {
			System.setProperty("zalmerio.home.root.path", new File(System.getProperty("java.io.tmpdir"), "zalmerio-test-root").getAbsolutePath());
		}
	}

	private static Asset<?> asset(String type, String name) {
		GenericAsset asset = new GenericAsset();
		asset.setMeta(new AssetMetadata(type, type + "--" + name, name, null));
		return asset;
	}

	@Test
	public void assetsOfTwoGroupsAreNestedUnderTheirOwnGroup() {
		// the parent group that each type's definition names
		Map<String, String> groupOfType = Map.of("syslog", "group--sources", "file", "group--sources", "mail", "group--media");
		TreeAssetDataModelBuilder builder = new TreeAssetDataModelBuilder();
		builder.api = new AssetsActionsAPI<Asset<?>>() {
			@Override
			public AssetRef<?> getParentGroup(String assetType) {
				return new AssetRef<Asset<?>>(groupOfType.get(assetType));
			}
		};
		AssetDataModelBuilderRequest request = new AssetDataModelBuilderRequest();
		request.setAssets(Arrays.asList(asset("syslog", "s1"), asset("mail", "m1"), asset("file", "f1")));

		TreeDataModel model = (TreeDataModel) builder.buildViewDataModel(request);

		List<List<String>> groups = new ArrayList<>();
		for (TreeNodeDataModel group : model.getNodes().get(0).getNodes()) {
			List<String> ids = new ArrayList<>();
			for (TreeNodeDataModel node : group.getNodes()) {
				ids.add(((AssetZalmeRioView<?>) node.getData()).getAsset().id());
			}
			groups.add(ids);
		}
		assertEquals(Arrays.asList(Arrays.asList("syslog--s1", "file--f1"), Arrays.asList("mail--m1")), groups);
	}
}
