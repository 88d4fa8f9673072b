/*
 * Removes a site member (a module or a log) and/or app-tag metadata named in a message. The member
 * is found by "memberId", with "all" meaning the root module, or else by a path property. When
 * "removeEmptyFolders" is set, the target widens to the highest ancestor folder that holds nothing
 * else. Modules are removed through removeModule and other members through removeLogBrowser, and
 * any apptags are then removed from the metadata manager. Failures of single removals are only
 * logged, so the response carries an error only when nothing was named or an exception escapes
 * them.
 */
package zalmerio.eye.messaging.consumers.admin;

import java.util.List;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserContext;

public class RemoveMemberConsumerHandler extends ZalmerioMessageConsumerHandler {

	@Override
	public void messageArrived(ZalmeRioMessage message) {

		String memberId = null;
		try {
			UserSecurity user = getUser(message);

			UserContext userContext = getUserContext(user);

			memberId = message.getProperty("memberId");

			SiteManagment mgmt = SiteManagment.getInstance();

			ModuleMember member = (memberId == null) ? null
					: (memberId.equals("all") ? mgmt
							.getModuleMember("rootModule") : mgmt
							.getModuleMember(memberId));
			if (member == null) {
				// Path properties are tried in the order folderPath, logPath, memberPath. A path
				// not starting with "root" in any case gets "ROOT->" prefixed, so "A->B" becomes
				// "ROOT->A->B".
				String path = message.getProperty("folderPath");
				if (path == null || path.length() == 0)
					path = message.getProperty("logPath");
				if (path == null || path.length() == 0)
					path = message.getProperty("memberPath");

				if (path != null && path.length() > 0
						&& !path.toLowerCase().startsWith("root"))
					path = "ROOT->" + path;

				member = SiteManagment.getInstance().getPathMember(userContext,
						path);
				if (member != null)
					memberId = member.getId();
			}
			String apptag = message.getPropertyStr("apptag", null);

			// Either a resolved member or an apptag is required. An unresolved member with an
			// apptag still goes on to remove only the metadata.
			if (member == null && apptag == null) {
				responseMessage
						.setError("Nothing to remove - Member does not exists "
								+ memberId + " and no apptag supplied");
				return;
			}

			if (member != null) {
				Module parent = mgmt.getParentModule(memberId);

				boolean removeEmptyFolders = message.getProperty(
						"removeEmptyFolders", false);
				if (parent != null && removeEmptyFolders) {
					// Example: a log L inside folder B inside folder A under root, where B holds
					// only L and A holds only B. The loop moves the target to B, then to A, stops
					// at root, and A is removed with root as its parent. The climb stops at the
					// first folder with more than one child.
					String tmpId = memberId;
					Module mod = parent;
					// climb up while the folder holds only this member
					while (mod != null
							&& !mod.getId().equalsIgnoreCase("rootModule")) {
						if (Module.getChildrenCount(mod.getId(), false) == 1) {
							tmpId = mod.getId();
							member = mod;
							mod = mgmt.getParentModule(mod.getId());
							parent = mod;
						} else
							break;
					}
					memberId = tmpId;
				}

				if (member instanceof Module) {
					// The root itself is never removed. Each of its children is removed separately
					// with root as the parent, and a failing child is logged so the remaining
					// children are still processed.
					if (member.getId().equals("rootModule")) {
						Module rootModule = mgmt.getModuleFromId(member.getId());
						List<ModuleMember> members = ((Module) member)
								.getModuleMembers();
						if (members != null) {
							for (int i = 0; i < members.size(); i++) {
								rootModule = mgmt.getModuleFromId(member
										.getId());
								ModuleMember child = members.get(i);
								Module childMember = mgmt.getModuleFromId(child
										.getId());
								if (childMember instanceof Module)
									try {
										SiteManagment.getAdminInstance()
												.removeModule(
														childMember,
														rootModule);
									} catch (Exception e) {
										log.error("Failed to remove module "
												+ childMember.getName() + " ("
												+ childMember.getId() + ")");
									}
								else
									try {
										SiteManagment.getAdminInstance()
												.removeLogBrowser(child.getId());
									} catch (Exception e) {
										log.error("Failed to remove module "
												+ child.getName() + " ("
												+ child.getId() + ")");
									}
							}
						}
					} else
						try {
							SiteManagment.getAdminInstance().removeModule(
									(Module) member, parent);
						} catch (Exception e) {
							log.error("Failed to remove module "
									+ member.getName() + " (" + member.getId()
									+ ")");
						}
				} else
					try {
						SiteManagment.getAdminInstance().removeLogBrowser(
								memberId);
					} catch (Exception e) {
						log.error("Failed to remove log " + memberId);
					}
			}

			if (apptag != null) {
				MetaDataManager metaDataMgr = SiteManagment.getInstance()
						.getMetaDataMgr();

				// Apptags are comma-separated ids, and "all" instead removes every system
				// metadata.
				if (!apptag.equals("all")) {
					String[] apptags = apptag.split(",");
					for (int i = 0; i < apptags.length; i++)
						metaDataMgr.removeMetaData(apptags[i], true, true);
				} else {
					MetaData[] metaDatas = metaDataMgr.getAllSystemMetaDatas();
					for (int i = 0; i < metaDatas.length; i++)
						metaDataMgr.removeMetaData(metaDatas[i].getId(), true,true);
				}
			}
		} catch (Exception e) {
			log.error("Failed to remove member " + memberId, e);

			responseMessage.setError("Failed to remove member " + memberId, e);
		}
	}
}
