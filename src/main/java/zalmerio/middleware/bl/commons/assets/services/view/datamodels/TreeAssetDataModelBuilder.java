/*
 * Builds a tree data model from the request's assets. The assets are split into three parts: the
 * root group, found by the id "profile--root"; the other groups; and the remaining assets. The
 * root node carries the root's view, and each other group becomes a childless sub-node. Each
 * remaining asset goes either under a node for its type's parent group, which all assets with the
 * same parent group share, or directly under the root.
 */
package zalmerio.middleware.bl.commons.assets.services.view.datamodels;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.common.assets.Asset;
import zalmerio.common.assets.AssetCruder;
import zalmerio.common.assets.AssetGroup;
import zalmerio.common.assets.AssetIdBuilder;
import zalmerio.common.assets.AssetRef;
import zalmerio.core.assets.ZalmerioAssetsManager;
import zalmerio.core.assets.cruder.BasicFilesAssetCruder;
import zalmerio.middleware.bl.commons.assets.services.view.AssetZalmeRioView;
import zalmerio.middleware.bl.commons.data.TreeDataModel;
import zalmerio.middleware.bl.commons.data.TreeNodeDataModel;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;

public class TreeAssetDataModelBuilder extends AbstractAssetDataModelBuilder {

	@Override
	protected Object buildViewDataModel(AssetDataModelBuilderRequest request) {
		
		TreeDataModel dataModel = new TreeDataModel();
		
		if (request.getAssets() != null) {
			

			Collection<? extends Asset<?>> assets = request.getAssets();			
			List<Asset<?>> nodesAssets = new ArrayList<>();
			List<AssetGroup<?>> groupsAssets = new ArrayList<>();
			
			AssetGroup<?> assetRoot = null;
			
			for (Asset<?> asset : assets) {

				// The root asset must be an AssetGroup or the cast fails. If several assets carry
				// this id the last one wins, and if none does the root node has no data.
				if (asset.id().equals("profile--root")) {
					assetRoot = (AssetGroup<?>)asset;
				} else if (asset instanceof AssetGroup<?> group) {
					groupsAssets.add(group);
				} else {
					nodesAssets.add(asset);
				}
			}
			
			// build the root data model structure recursively 
			TreeNodeDataModel root = buildTreeNode(request, assetRoot, groupsAssets, nodesAssets);
			
			dataModel.addNode(root);
		}
		
		return dataModel;
	}
	
	/**
	 * Children are added in two passes, groups first and then assets, so under the same parent the
	 * group sub-nodes always come before the asset and parent-group nodes.
	 */
	protected TreeNodeDataModel buildTreeNode(AssetDataModelBuilderRequest request, AssetGroup<?> parent, List<AssetGroup<?>> childGroupsAssets, List<Asset<?>> childAssets) {
		
		// build the tree node representation of the parent
		TreeNodeDataModel parentNode = buildSimpleParentTreeNode(request, parent);
		
		// update the parent node with sub-nodes representation of the sub assets groups
		updateTreeNodesWithAssetsGroups(request, parentNode, childGroupsAssets);
		
		// update the provided parent node with sub-nodes representation of the sub assets
		updateTreeNodesWithAssets(request, parentNode, childAssets);
		
		return parentNode;
	}

	protected TreeNodeDataModel buildSimpleParentTreeNode(AssetDataModelBuilderRequest request, AssetGroup<?> parent) {
		
		TreeNodeDataModel parentTreeNode = new TreeNodeDataModel();
		
		if (parent != null) {
			Collection<ZalmerioView> views = convertAssetsToViews(Collections.singletonList(parent));
			
			// The parent's type must give a view through its view service, because get() on an
			// empty result throws NoSuchElementException.
			ZalmerioView view = views.stream().findFirst().get();
			parentTreeNode.setData(view);
		}
		
		return parentTreeNode;
	}
	
	protected void updateTreeNodesWithAssetsGroups(AssetDataModelBuilderRequest request, TreeNodeDataModel parentNode, List<AssetGroup<?>> childGroupsAssets) {
		
		List<TreeNodeDataModel> groupsTreeNodes = new ArrayList<>();
		
		if (childGroupsAssets != null) {
			for (AssetGroup<?> childGroupsAsset : childGroupsAssets) {
				
				// Passing null lists makes each group node a leaf that holds only the group's own
				// view, so the tree stays one group level deep below the root.
				TreeNodeDataModel treeNodeDataModel = buildTreeNode(request, childGroupsAsset, null, null);
				
				if (treeNodeDataModel != null) {
					groupsTreeNodes.add(treeNodeDataModel);
				}
			}
		}
		
		for (TreeNodeDataModel groupTreeNode : groupsTreeNodes) {
			parentNode.addNode(groupTreeNode);
		}
			
	}
	
	protected void updateTreeNodesWithAssets(AssetDataModelBuilderRequest request, TreeNodeDataModel parentNode, List<Asset<?>> childAssets) {
		updateTreeNodeWithParentGroup(request, parentNode, childAssets);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void updateTreeNodeWithParentGroup(AssetDataModelBuilderRequest request, TreeNodeDataModel parentNode, List<Asset<?>> assets) {

		if (assets == null) {
			return;
		}

		// Keyed by parent group id, so all assets that share a parent group land in one node. For
		// example, assets A and B whose types both have parent group G, plus C with none, give the
		// root the children G[A, B] and C.
		Map<Object, TreeNodeDataModel> groupNodes = new HashMap<>();
		ZalmerioAssetsManager mgr = ZalmerioAssetsManager.getInstance();
		
		for (Asset<?> asset : assets) {
			AssetRef<?> parentGroup = api.getParentGroup(asset.type());
			
			// add the node to the group; if not created, create a group node structure
			if (parentGroup != null) {
				
				TreeNodeDataModel groupNode = groupNodes.get(parentGroup.id());
				if (groupNode == null) {
					groupNode = new TreeNodeDataModel();
					groupNodes.put(parentGroup.id(), groupNode);
					
					// The group node's data is the default asset for the group id, fetched through
					// the cruder registered for that id; with no cruder the node has no data. The
					// cruder must be a BasicFilesAssetCruder for the cast to hold.
					AssetCruder<Asset<?>> assetCruderByType = ZalmerioAssetsManager.getInstance().getAssetCruderByType(parentGroup.id());
					if (assetCruderByType != null) {
						
						Asset<?> asset2 = assetCruderByType.getAsset(AssetIdBuilder.defaultIdByType(parentGroup.id()));
						
						AssetZalmeRioView<?> assetZalmeRioView = new AssetZalmeRioView<Asset<?>>(asset2, ((BasicFilesAssetCruder)assetCruderByType).getAssetDefinition());
						groupNode.setData(assetZalmeRioView);
					}
					
					// The group node is added to the parent only when it is first created, so each
					// parent group appears once.
					parentNode.addNode(groupNode);
				}

				TreeNodeDataModel node = new TreeNodeDataModel();
				AssetZalmeRioView<Asset<?>> assetZalmeRioView = new AssetZalmeRioView<>(asset, mgr.getAssetDefinitionByType(asset.type()));
				node.setData(assetZalmeRioView);
				
				groupNode.addNode(node);
				
			} else {
				TreeNodeDataModel node = new TreeNodeDataModel();
				AssetZalmeRioView assetZalmeRioView = new AssetZalmeRioView<>(asset, mgr.getAssetDefinitionByType(asset.type()));
				node.setData(assetZalmeRioView);
				
				parentNode.addNode(node);
			}
		}
	}	
}
