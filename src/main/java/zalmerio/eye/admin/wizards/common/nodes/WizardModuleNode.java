/*
 * Represents a wizard module (folder) node and writes it into the site's module hierarchy.
 * setCurrentConfiguration binds the node to a stored Module by id or to a new one.
 * updateCurrentData links that module under the nearest selected module parent, either reusing a
 * same-named sibling or adding it, and tags it with metadata. updateNodeData runs an optional
 * reload, then this node's own update when it is selected, then its children, and then persistence
 * when the node is not in save-by-update mode.
 */
package zalmerio.eye.admin.wizards.common.nodes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.ModuleMemberManager;
import zalmerio.eye.ModuleMemberStorage;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.WizardNode;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;

public class WizardModuleNode extends WizardNode
{
	public static final String WIZARD_MODULE_NODE_TYPE = "WizardModule";
	protected boolean overrideExistingModule = false;
	protected boolean reloadModule = false;
	/**
	 * Read from configuration once per node, with a default of false; it decides whether the
	 * same-name sibling lookup ignores case.
	 */
	protected final boolean STRING_EQUALS_IGNORE_CASE = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("stringEqualsIgnoreCase", false);

	/**
	 * A lookup failure is only printed. A missing id or a failed lookup falls back to a new
	 * unsaved Module that carries the node's name and description.
	 */
	protected void setCurrentConfiguration(Element elem)
	{
		super.setCurrentConfiguration(elem);
		Module mod = null;
		String id = getID();
		if (id != null && id.trim().length() > 0)
		{
			try
			{
				mod = SiteManagment.getInstance().getModuleFromId(id);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		if (mod == null)
		{
			mod = new Module();
			mod.setName(getName());
			mod.setDescription(getDescription());
		}
		setValue(mod);
	}

	public void updateNodeData() throws Exception
	{
		updateNodeData(null);
	}

	public void updateNodeData(HashMap map) throws Exception
	{
		// Refreshes the held module from storage when it has an id; a null lookup keeps the
		// previous value.
		if (isReloadModule())
		{
			Module mod = (Module) getValue();
			if (mod != null && mod.getId() != null && mod.getId().length() > 0)
			{
				mod = SiteManagment.getInstance().getModuleFromId(mod.getId());
				if (mod != null)
				{
					setValue(mod);
				}
			}
		}
		if (isSelected)
		{
			updateCurrentData();
			// Tagged applications are updated only for nodes directly under the root node, whose
			// ID is ROOT.
			if (getParent() != null && getParent().getID() != null && getParent().getID().equals("ROOT"))
			{
				updateTaggedApplications();
			}
		}
		updateAllChildsData(map);

		// persist this module: a top-level module is updated, a nested one is updated or removed when empty
		if (!isSaveByUpdate() && getValue() != null)
		{
			SiteAdministrator admin = SiteManagment.getAdminInstance();
			Module mod = (Module) getValue();
			WizardNode parent = getParent();
			Module parentMod = parent != null ? (Module) parent.getValue() : null;
			// A node without a parent module is top-level and is stored on its own; a nested
			// module with no members is removed from its parent instead of being saved.
			if (parentMod == null)
			{
				if (sorter != null)
				{
					mod.sortMembers(sorter);
				} else
				{
					mod.sortMembers();
				}
				admin.updateModule(mod, null);
			} else
			{
				Logger extLog = getExtLog();
				List children = mod.getModuleMembers();
				if (children == null || children.size() == 0)
				{
					admin.removeModule(mod, parentMod, wizardInfo.getUserContext(), false, false, false);
					if (extLog != null && extLog.isInfoEnabled())
					{
						extLog.info("Removing empty module " + mod.getName() + " (" + mod.getId() + ")");
					}
				} else
				{
					if (sorter != null)
					{
						mod.sortMembers(sorter);
					} else
					{
						mod.sortMembers();
					}
					admin.updateModule(mod, parentMod, wizardInfo.getUserContext(), false, false, false);
					if (extLog != null && extLog.isInfoEnabled())
					{
						extLog.info("Updating module " + mod.getName() + " (" + mod.getId() + ")");
					}
				}
			}
		}
	}

	protected void updateCurrentData(HashMap map) throws Exception
	{
		updateCurrentData();
	}

	protected void updateCurrentData() throws Exception
	{
		if (isInternal())
		{
			return;
		}
		SiteAdministrator admin = SiteManagment.getAdminInstance();
		Module mod = (Module) getValue();
		if (mod == null)
		{
			mod = new Module();
			mod.setName(getName());
			setValue(mod);
		}
		String name = mod.getName();
		// A name ending in .x has its last word replaced by the metadata version, so Logs 1.x with
		// version 2.3 becomes Logs 2.3. Without a space the index is -1, and the whole name
		// becomes the version.
		if (name.endsWith(".x") && wizardInfo != null && wizardInfo.getMetaData() != null)
		{
			int index = name.lastIndexOf(" ");
			name = name.substring(0, index + 1) + wizardInfo.getMetaData().getVersion();
			mod.setName(name);
		}
		WizardNode parentNode = getFirstSelectedParent();
		if (parentNode != null && parentNode instanceof WizardModuleNode)
		{
			Module modParent = (Module) parentNode.getValue();
			// In save-by-update mode the parent is re-read from storage, so the module is added to
			// the parent's current stored state.
			if (modParent != null && isSaveByUpdate())
			{
				modParent = SiteManagment.getInstance().getModuleFromId(modParent.getId());
			}
			if (mod != null && modParent != null)
			{
				if (status != null)
				{
					status.setCurrentStatus("Update data for " + name + " folder.");
				}
				boolean addModule = true;
				// With override on, an existing Module member of the parent with the same name is
				// reused, using the configured case rule. A clone of the stored module becomes the
				// node value, and nothing is added.
				if (isOverrideExistingModule())
				{
					ModuleMember mm = modParent.getMemberByNameAndType(mod.getName(), "Module",
							STRING_EQUALS_IGNORE_CASE);
					if (mm != null)
					{
						mod = SiteManagment.getInstance().getModuleFromId(mm.getId());
						if (mod != null)
						{
							addModule = false;
							Module tmpMod = (Module)mod.clone();
							setValue(tmpMod);
							if (sorter != null)
							{
								sorter.addNode(tmpMod, getSequenceId());
							}
							mod = tmpMod;
						}
					}
				}
				if (addModule)
				{
					// A storage id that is already set is kept; otherwise it is taken from the
					// next modules storage, and it stays null when none is available.
					if (ModuleMemberManager.USE_INNER_STORAGE_DIRECTORIES)
					{
						String storageId = mod.getStorageId();
						if (storageId == null)
						{
							ModuleMemberManager moduleMemberManager = SiteManagment.getInstance()
									.getModuleMemberManager();
							ModuleMemberStorage mmStorage = moduleMemberManager.getNextModulesStorage();
							if (mmStorage != null)
							{
								storageId = mmStorage.getStorageId();
							}
						}
						mod.setStorageId(storageId);
					}
					// Save-by-update adds the module through the administrator at once. Otherwise
					// only a module without an id gets one and is linked to the parent in memory,
					// to be stored later by updateNodeData.
					if (isSaveByUpdate())
					{
						admin.addModule(mod, modParent, wizardInfo.getUserContext());
					} else
					{
						if (mod.getId() == null || mod.getId().length() == 0)
						{
							id = admin.updateModuleId(mod);
							modParent.addMember(mod);
						}
					}
					setNewObjectId(mod.getId());
					if (sorter != null)
					{
						sorter.addNode(mod, getSequenceId());
					}

					if (wizardInfo != null && isAddToMetaData())
					{
						MetaData metaData = wizardInfo.getMetaData();
						if (metaData != null)
						{
							MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
							Thread.sleep(10);
							HashSet parentMetaDatas = mdMgr.getMetaDatasByXplgObject("Module", modParent
									.getId());
							// Metadata is attached to the module only when the parent module does
							// not already carry it.
							if (parentMetaDatas == null || !parentMetaDatas.contains(metaData))
							{
								mdMgr.addXplgObjMetaData("Module", mod.getId(), metaData.getId(), true);
							}
						}
					}
					
					String appId = getApplicationId();
					if (appId != null && appId.length() > 0)
					{
						MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
						MetaData metaData = mdMgr.getMetaData(appId);
						if (metaData != null)
						{
							Thread.sleep(10);
							HashSet parentMetaDatas = mdMgr.getMetaDatasByXplgObject("Module", modParent
									.getId());
							if (parentMetaDatas == null || !parentMetaDatas.contains(metaData))
							{
								mdMgr.addXplgObjMetaData("Module", mod.getId(), metaData.getId(), true);
							}
						}
					}
				}
			}
		}
        if (mod != null)
        {
        	wizardInfo.addCreatedModule(mod);
        }		
	}

	public String getType()
	{
		return WIZARD_MODULE_NODE_TYPE;
	}

	public boolean isOverrideExistingModule()
	{
		return overrideExistingModule;
	}

	public void setOverrideExistingModule(boolean overrideExistingModule)
	{
		this.overrideExistingModule = overrideExistingModule;
	}

	public boolean isReloadModule()
	{
		return reloadModule;
	}

	public void setReloadModule(boolean reloadModule)
	{
		this.reloadModule = reloadModule;
	}
}
