/*
 * Translates permissions between core ZalmerioNode objects and the middleware ModelPermissions
 * model through UsersHandler. convertCorePermissions reads a node's own, app-tag and parent
 * permissions into the model, and updateCorePermissions writes the model's chosen mode back onto a
 * node. The String overloads look the node up through SiteManagment and then delegate.
 */
package zalmerio.middleware.bl.commons;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.ZalmerioNode;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.middleware.bl.manager.administration.Users.UsersHandler;
import zalmerio.middleware.bl.manager.administration.Users.pojo.UserPermission;

public class PermissionsHelper {
	
	private static final Logger log = Logger.getLogger(PermissionsHelper.class);
	
	public static void convertCorePermissions(ModelPermissions result, String nodeId) throws Exception {
		//TODO: handler id node not found!
		ZalmerioNode node = SiteManagment.getInstance().getZalmerioNode(nodeId, null);
		convertCorePermissions(result, node);
	}
	
	public static void convertCorePermissions(ModelPermissions result, String nodeId, String type) throws Exception {
		//TODO: handler id node not found!
		ZalmerioNode node = SiteManagment.getInstance().getZalmerioNode(nodeId, type);
		convertCorePermissions(result, node);
	}
	
	/**
	 * The mode comes from the node's own permissions. With none set, parent mode is flagged. With
	 * metadata permissions, the list becomes the app-tag ids, and app-tag mode is flagged only if
	 * that list is non-empty. Otherwise the list becomes the custom ids, specified mode is
	 * flagged, and the node's app-tag permissions are converted as well. The node must be
	 * non-null.
	 */
	public static void convertCorePermissions(ModelPermissions result, ZalmerioNode node) throws Exception {
		
		if (result == null)
			result = new ModelPermissions();
		
		ModuleMemberPermissions moduleMemberPermissions = node.getPermissions();
		
		UsersHandler handler = new UsersHandler();
		
		List<UserPermission> permissionsList = null;
		
		if (moduleMemberPermissions != null) {
			permissionsList = handler.getMiddlewareModel(moduleMemberPermissions);
			
			if (moduleMemberPermissions.isUsingMetaDataPermissions()) {
				
				if (CollectionUtils.isNotEmpty(permissionsList)) {
					result.setUseApptagPermissions(true);
					result.setApptagPermissionsIds(permissionsList);
				}
				
			} else {
				
				result.setUseSpecifiedPermissions(true);
				result.setCustomPermissionsIds(permissionsList);
				
				ModuleMemberPermissions appTagPermissions = node.getAppTagPermissions();
				result.setApptagPermissionsIds(handler.getMiddlewareModel(appTagPermissions));
			}
		}
		
		// Runs in the no-permissions and custom cases, so a metadata node gets no parent ids here.
		if (moduleMemberPermissions == null || !moduleMemberPermissions.isUsingMetaDataPermissions()) {
			ModuleMemberPermissions parentPermissions = node.getParentPermissions();
			if (moduleMemberPermissions == null)
				result.setUseParentPermissions(true);
			if (parentPermissions != null) {
				permissionsList = handler.getMiddlewareModel(parentPermissions);
				result.setParentPermissionsIds(permissionsList);
			}
		} 
	    
	}
	
	/**
	 * Does nothing unless the security manager is enabled. In specified mode, the custom ids are
	 * converted using the node's existing permissions as a base unless those use metadata, and a
	 * null result leaves the node unchanged. Parent or app-tag mode clears the node's own
	 * permissions, and with no mode set the node is untouched.
	 */
	public static void updateCorePermissions (ModelPermissions model, ZalmerioNode result) {
		if (ZalmerioSecurityManager.getInstance().isEnabled()) {	
			UsersHandler usersHandler = new UsersHandler();
			List<UserPermission> permissionsList = null;
			if (model.isUseSpecifiedPermissions()) {
				permissionsList = model.getCustomPermissionsIds();
				
				ModuleMemberPermissions nodesPermissions = result.getPermissions();
				
				if (nodesPermissions == null)
					nodesPermissions = new ModuleMemberPermissions();
				
				ModuleMemberPermissions permissions = null;
				
				if (nodesPermissions.isUsingMetaDataPermissions())
					permissions = usersHandler.getCorePermissions(permissionsList, null);
				else 
					permissions = usersHandler.getCorePermissions(permissionsList, nodesPermissions);
				
				if (permissions != null) {
					// The stored permissions are marked as metadata-based exactly when the model
					// also asks for app-tag permissions.
					permissions.setUsingMetaDataPermissions(model.isUseApptagPermissions());
					result.setPermissions(permissions);
				}
			} else if (model.isUseParentPermissions() || model.isUseApptagPermissions()) {
				result.setPermissions(null);
			}
		 }
	}
	
	
	/**
	 * Parent mode is switched on only when neither other mode is set and the converted list is
	 * non-null. Any exception is logged and swallowed, which can leave permissions partly filled.
	 */
	public static void updatePermissionsParentDefault(ModelPermissions permissions, String type, String parentId) {
		try {
			SiteManagment mngmt = SiteManagment.getInstance();
			ZalmerioNode modelNode = mngmt.getZalmerioNode(parentId, type);
			UsersHandler usersHandler = new UsersHandler();
			if (modelNode != null) {
				List<UserPermission> parentPermissions = usersHandler.getMiddlewareModel(modelNode.getPermissions());
				permissions.setParentPermissionsIds(parentPermissions);
				
				if (!permissions.isUseApptagPermissions() && !permissions.isUseSpecifiedPermissions() && parentPermissions != null)
					permissions.setUseParentPermissions(true);
				
				permissions.setParentName(modelNode.getName());
			}
		} catch (Exception e) {
			log.error("coult not update permissions default for model (id: "+ parentId +")", e);
		}
	}
}
