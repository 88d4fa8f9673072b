/*
 * Builds the MenuData that describes each kind of tree node: module folders, logs, filters,
 * verifiers, cloud nodes, snapshots and saved searches. Each builder fills a new MenuData with a
 * link, open and closed images, slide menu id "0" and, in most cases, a popup key made of
 * single-quoted, comma-separated arguments such as 'logMenu','L1',''. Image names sit in public
 * static fields shared by every caller. reloadImageSettings overwrites some of them from the UI
 * configuration, so builders called after it use the configured images.
 */
package zalmerio.eye.menu;

import java.util.HashSet;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleFilterMember;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.ZalmerioNode;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.site.UserSearch;

public class MenuUtil {
	/**
	 * Default image names. reloadImageSettings replaces seven of them: folder, cloud and cloud
	 * root open/close, and the log image. The filter, search, verifier, merge-log and snapshot
	 * images keep these values.
	 */
	public static String imageFolderOpen = "moduleopen.gif";
	public static String imageFolderClose = "moduleclosed.gif";
	public static String imageDoc = "logicon.gif";
	public static String imageMergeDoc = "mergelogicon.gif";
	public static String imageCloudOpen = "cloudopen.gif";
	public static String imageCloudClose = "cloudclosed.gif";
	public static String imageCloudRootOpen = "cloudrootopen.gif";
	public static String imageCloudRootClose = "cloudrootclosed.gif";
	public static String imageSearchRootClose = "searchresult.gif";
	public static String imageSearchRootOpen = "searchresult.gif";
	public static String imageFilterClose = "filter.gif";
	public static String imageFilterOpen = "filter.gif";
	public static String imageVerifierOpen = "verifieropen.gif";
	public static String imageVerifierClose = "verifierclosed.gif";
	public static String imageSnapshotOpen = "app.gif" ;
	public static String imageFolderCloseWidth = "12";
	public static String imageFolderCloseHeight = "11";
	public static String imageFolderOpenWidth = "13";
	public static String imageFolderOpenHeight = "11";
	public static String imageDocWidth = "8";
	public static String imageDocHeight = "9";
	/**
	 * Delegates with isStorage false, so the popup key is the same as for the three-argument form.
	 */
	public static MenuData getMenuDataForModule(ModuleMember member,boolean isSecured) {
		return getMenuDataForModule(member,isSecured,false);
	}
	/**
	 * The popup key is chosen in two steps. Members whose id is in the site's root id set get
	 * "rootModuleMenu" instead of "moduleMenu". The isSecured flag then appends "Secured". For
	 * example, a non-root secured member "m7" yields 'moduleMenuSecured','m7'.
	 */
	@SuppressWarnings("unchecked")
	public static MenuData getMenuDataForModule(ModuleMember member,boolean isSecured,boolean isStorage) {
		MenuData md = new MenuData();
		md.setImageClose(imageFolderClose);
		md.setImageOpen(imageFolderOpen);
		md.setSlideMenuId("0");
		String popupKey = "moduleMenu";
		HashSet ids = SiteManagment.getInstance().getRootsIds();
		if(ids.contains(member.getId())){
			popupKey = "rootModuleMenu";
		}
		if(isSecured){
			popupKey = popupKey + "Secured";
		}
		String memberId = member.getId();
		md.setPopupKey("'"+popupKey+"','"+memberId+"'");
		// Only module data sets extData. createFromModuleMember copies it onto the tree node.
		md.setExtData("openItem");
		return md;
	}
	public static MenuData getMenuDataForLog(ModuleMember member,boolean isSecured) {
		return getMenuDataForLog(member,isSecured,false);
	}
	/**
	 * The log type picks both the icon and the third popup argument. For "MergeLog" the icon is
	 * the merge icon and the argument is "noCollection". When the type is null, the icon is the
	 * plain log icon and the argument is still "noCollection". Any other type gets the plain icon
	 * and an empty third argument. For example, a null-typed secured log "L1" gives
	 * 'logMenuSecured','L1','noCollection'.
	 */
	public static MenuData getMenuDataForLog(ModuleMember member,boolean isSecured,boolean isStorage) {
		MenuData md = new MenuData();
		String memberId = member.getId();
		md.setLink("loggers/logviewAction.jsp?logid="+memberId);
		
		if (member.getLogType()!=null && member.getLogType().equals("MergeLog")){
			md.setImageClose(imageMergeDoc);
			md.setImageOpen(imageMergeDoc);
		}else{
			md.setImageClose(imageDoc);
			md.setImageOpen(imageDoc);
		}
		md.setSlideMenuId("0");
		String noCollection = "";
		if (member.getLogType()==null || member.getLogType().equals("MergeLog")){
			noCollection = "noCollection";
		}
		md.setPopupKey("'logMenu"+ (isSecured?"Secured":"")+"','"+memberId+"','"+noCollection+"'");
		return md;
	}
	
	/**
	 * Links to the log view with this one filter applied. The popup key never carries the
	 * "Secured" suffix.
	 */
	public static MenuData getMenuDataForFilter(String logId,ModuleFilterMember mfm)
	{
		MenuData md = new MenuData();
		md.setLink("loggers/logview.jsp?logid="+logId+"&filters="+mfm.getFilterId());
		md.setImageClose(imageFilterClose);
		md.setImageOpen(imageFilterOpen);
		md.setSlideMenuId("0");
		md.setPopupKey("'logMenu','"+ logId + "'");
		return md;
		
	}
	
	/**
	 * Same as getMenuDataForFilter but with an empty filters parameter. The loader uses it for the
	 * "Filters" folder node.
	 */
	public static MenuData getMenuDataForModFilter(String logId)
	{
		MenuData md = new MenuData();
		md.setLink("loggers/logview.jsp?logid="+logId+"&filters=");
		md.setImageClose(imageFilterClose);
		md.setImageOpen(imageFilterOpen);
		md.setSlideMenuId("0");
		md.setPopupKey("'logMenu','"+ logId + "'");
		return md;
		
	}
	
	
	public static MenuData getMenuDataForVerifier(ZalmerioNode node,boolean isSecured){
		MenuData md = new MenuData();
		md.setLink("monitor/monitorsView.jsp?MONITOR_ID="+node.getId());
		md.setImageClose(imageVerifierClose);
		md.setImageOpen(imageVerifierOpen);
		md.setSlideMenuId("0");
		String popupKey = "verifierMenu";
		// Only the exact id "rootVerifier" gets the root menu. The "Secured" suffix is appended
		// after that choice, as for modules.
		if(node.getId().equals("rootVerifier")){
			popupKey = "rootVerifierMenu";
		}
		if(isSecured){
			popupKey = popupKey + "Secured";
		}
		md.setPopupKey("'"+popupKey+"','"+ node.getId() + "'");
		return md;
	}
	public static MenuData getMenuDataForCloudNode(XplgNode node){
		MenuData md = new MenuData();
		md.setLink("cloud/cloudAction.jsp?NODE_ID="+node.getId());
		md.setImageClose(imageCloudClose);
		md.setImageOpen(imageCloudOpen);
		md.setSlideMenuId("0");
		md.setPopupKey("'cloudMenu','"+ node.getId() + "'");
		return md;
	}
	
	public static MenuData getMenuDataForRootCloudNode(){
		MenuData md = new MenuData();
		md.setLink("cloud/cloud.jsp");
		md.setImageClose(imageCloudRootClose);
		md.setImageOpen(imageCloudRootOpen);
		md.setSlideMenuId("0");
		// The root cloud node has no id, so the second popup argument is an empty quoted string:
		// 'rootCloudMenu',''.
		md.setPopupKey("'rootCloudMenu','"+  "'");
		return md;
	}
	public static MenuData getMenuDataForSnapshotNode(ZalmerioNode node){
		MenuData md = new MenuData();
		md.setLink("snapshot/snapshotView.jsp?SNAPSHOT_ID="+node.getId());
		md.setImageClose(imageSnapshotOpen);
		md.setImageOpen(imageSnapshotOpen);
		md.setSlideMenuId("0");
		md.setPopupKey("'snapshotMenu','"+ node.getId() + "'");
		// A tooltip is set only when the description is non-null and non-empty.
		if(node.getDescription() != null && node.getDescription().length() > 0)
			md.setTooltip(node.getDescription());
		return md;
	}
	/**
	 * The root snapshot node gets an empty link and no popup key.
	 */
	public static MenuData getMenuDataForRootSnapshotNode(){
		MenuData md = new MenuData();
		md.setLink("");
		md.setImageClose(imageSnapshotOpen);
		md.setImageOpen(imageSnapshotOpen);
		md.setSlideMenuId("0");
		return md;
	}
	public static MenuData getMenuDataForSearchNode(UserSearch node){
		MenuData md = new MenuData();
		md.setLink("search/search.jsp?SEARCH_ID="+node.getId());
		md.setImageClose(imageSearchRootClose);
		md.setImageOpen(imageSearchRootOpen);
		md.setSlideMenuId("0");
		md.setPopupKey("'searchMenu','"+ node.getId() + "'");
		return md;
	}
	public static MenuData getMenuDataForRootSearchNode(){
		MenuData md = new MenuData();
		md.setLink("search/search.jsp");
		md.setImageClose(imageSearchRootClose);
		md.setImageOpen(imageSearchRootOpen);
		md.setSlideMenuId("0");
		md.setPopupKey("'rootSearchMenu','"+  "'");
		return md;
	}
	/**
	 * The loader calls this before building each tree, so configuration changes appear on the next
	 * build. Properties.getProperty returns null for a missing key, and that null is stored in the
	 * field.
	 */
	public static void reloadImageSettings() {
		Properties prop = Configuration.getInstance().getUIData();
		imageFolderOpen = prop.getProperty("tree.module.open.image");
		imageFolderClose = prop.getProperty("tree.module.close.image");
		imageCloudOpen = prop.getProperty("tree.cloud.open.image");
		imageCloudClose = prop.getProperty("tree.cloud.close.image");
		imageCloudRootClose = prop.getProperty("tree.cloudroot.close.image");
		imageCloudRootOpen = prop.getProperty("tree.cloudroot.open.image");
		imageDoc = prop.getProperty("tree.log.image");
	}
}
