/*
 * Builds a tree grid of application tags. The roots are system metadata entries that have no
 * parents. Each root holds the modules and logs tagged with it, and each module recursively holds
 * those of its own members that carry the same tag. initData builds the root rows through the
 * five-argument initData, wraps them in a TreeGridValue, and passes that through
 * updateTreeGridValue before the grid takes its data and rows. initMembersData recurses per module
 * and fills a Folder/Log type column and a data-generation column. It clears rows for logs the
 * user cannot edit and for empty folders.
 */
package zalmerio.eye.site.ui.grid.models.dashboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.ui.grid.GridRow;
import zalmerio.eye.site.ui.grid.GridTableHelper;
import zalmerio.eye.site.ui.grid.GridValue;
import zalmerio.eye.site.ui.grid.types.TreeGridValue;
import zalmerio.eye.util.ModuleMembersUtil;

public class ComputationApplicationsGridTableModel extends ComputationLogsGridTableModel
{
	protected void initData()
	{
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();	
		
		MetaData[] metaDatas = metaDataMgr.getAllSystemMetaDatas(userContext);
		
		List list = new ArrayList();
		
		// keep only top level app tags
		for(int i = 0; i < metaDatas.length; i++)
		{
			// Any metadata entry with a non-empty parent set is skipped; a null or empty set makes
			// it a root.
			HashSet parents = metaDataMgr.getMetaDataParents(metaDatas[i].getId(),true,false,userContext);
			
			if(parents != null && !parents.isEmpty()) continue;
			
			list.add(metaDatas[i]);
		}
		
		GridValue[][] data = new GridValue[list.size()][columns.length];
		GridRow[] rows = new GridRow[data.length];
		// Each level appends its index, so the child at index 1 under root 2 gets the prefix
		// "rowmodel_2_1_".
		String prefix = "rowmodel_";
			
		initData(metaDataMgr,list,data,rows,prefix);
		
		TreeGridValue treeValue = new TreeGridValue();		
		
		treeValue.setData(data);
		treeValue.setRows(rows);
		
		// The tree root counts as a leaf only when there are no top-level application tags.
		treeValue.setLeaf(rows.length == 0);
		
		list = updateTreeGridValue(treeValue,list);
		
		setData(treeValue.getData());
		setRows(treeValue.getRows());
	}
	
	protected void initData(MetaDataManager metaDataMgr,List list,
		GridValue[][] data,GridRow[] rows,String prefix)
	{
		HashMap objectToAlertsText = new HashMap();
		
		for(int i = 0; i < data.length; i++)
		{
			MetaData metaData = (MetaData)list.get(i);
			
			rows[i] = new GridRow(metaData.getId());
	
			List memebrsList = new ArrayList();
	
			// get the app tag's modules
			String[] modules = metaDataMgr.getXplgObjectIdsByMetaDataAndType(metaData.getId(),"Module");
			
			modules = ModuleMembersUtil.updateModules(modules,true);
			
			for(int j = 0; modules != null && j < modules.length; j++)
			{
				try
				{
					// A member that fails to load is logged and skipped, so one bad id does not
					// drop the whole tag.
					ModuleMember member = SiteManagment.getInstance().getModuleMember(modules[j]);
					
					memebrsList.add(member);
				}
				catch(Exception e)			
				{
					log.error("Failed to get module member (module) " + modules[j],e);
				}
			}
			
			// get the app tag's logs
			String[] logs = metaDataMgr.getXplgObjectIdsByMetaDataAndType(metaData.getId(),"Log");
			
			logs = ModuleMembersUtil.updateLogs(modules,logs,true);
			
			for(int j = 0; logs != null && j < logs.length; j++)
			{
				try
				{
					ModuleMember member = SiteManagment.getInstance().getModuleMember(logs[j]);
					
					memebrsList.add(member);
				}
				catch(Exception e)			
				{
					log.error("Failed to get module member (log) " + logs[j],e);
				}
			}
			
			// initMembersData casts each element to ModuleMemberWrapper, so it must receive the
			// wrapped list, not the raw members.
			memebrsList = getModuleMemberWrappers(memebrsList);
			
			String curPrefix = prefix + i + "_";
			boolean isLeaf = memebrsList == null ? true : memebrsList.size() == 0;
			String image = "images/grid/moduleclosed.gif";
			TreeGridValue treeValue = null;
										
			// When no tree value is created, the row keeps its GridRow but its cells and user data
			// stay null.
			if((treeValue = GridTableHelper.createTreeGridValue(metaData.getName(),isLeaf,
				"MetaData",
				image)) == null) continue;
				
			treeValue.setPrefix(curPrefix);
			
			data[i][0] = treeValue;			
			// Root rows are identified by metadata id, while member rows get their id from
			// getRowId.
			data[i][1] = new GridValue("AppTag");
			
			Properties prop = new Properties();
					
			prop.setProperty("objectType","MetaData");
			
			rows[i].setUserData(prop);
			
			if(treeValue != null && memebrsList != null && memebrsList.size() > 0)
			{
				GridValue[][] childsData = new GridValue[memebrsList.size()][columns.length];
				GridRow[] childsRow = new GridRow[childsData.length];
				
				initMembersData(metaDataMgr,metaData,memebrsList,childsData,childsRow,curPrefix,objectToAlertsText);
				
				treeValue.setData(childsData);
				treeValue.setRows(childsRow);
				
				memebrsList = updateTreeGridValue(treeValue,memebrsList);
			}
			
			// Computed from the member list after updateTreeGridValue when the tag has members;
			// otherwise from the wrapped list as it was built.
			String dataGenerationEnabled = getDataGenerationEnabledText(memebrsList);						
			
			data[i][2] = new GridValue(dataGenerationEnabled);

			if(treeValue.isLeaf())
			{
				// do nothing
			}
		}
	}
	
	/**
	 * Each module row resolves its module by id. A lookup that throws is ignored and the member is
	 * treated as having no children.
	 */
	protected void initMembersData(MetaDataManager metaDataMgr,MetaData metaData,List list,
		GridValue[][] data,GridRow[] rows,String prefix,HashMap objectToAlertsText)
	{
		ModuleMember member = null;
			
		for(int i = 0; i < data.length; i++)
		{						
			ModuleMemberWrapper wrapper = (ModuleMemberWrapper)list.get(i);		
						
			member = wrapper.getModuleMember();

			rows[i] = new GridRow(getRowId("MetaData",
				metaData.getId(),member.getId()));		

			// check if the member is a module
			boolean isModule = member.getType().equals("Module");
			
			zalmerio.eye.Module childModule = null;
			
			try
			{					
				childModule = SiteManagment.getInstance().getModuleFromId(member.getId());
			}
			catch(Exception e)			
			{
				// do nothing
			}

			// Non-module members and failed lookups get an empty list, which makes them leaves.
			List childsList = childModule == null ? new ArrayList() : childModule.getModuleMembers(userContext);
			
			if(childModule != null) 
			{
				// Keeps only those of the module's members that are tagged with the same
				// application tag.
				childsList = getApplicationMembers(metaDataMgr,metaData.getId(),childsList);
			}

			childsList = getModuleMemberWrappers(childsList);
			
			String curPrefix = prefix + i + "_";
			boolean isLeaf = childsList.size() == 0;
			String type = isModule ? "module" : member.getLogType();			
			String image = "images/grid/logicon.gif";
			
			if(isModule)
			{
				image = "images/grid/moduleclosed.gif";
			}
			else if(type != null && type.equals("MergeLog"))
			{						
				image = "images/grid/mergelogicon.gif";
			}

			String name =  member.getName(); 
			
			// Members whose id ends in "_STORAGE" get a " (Storage)" suffix on their displayed
			// name.
			if(member.getId().endsWith("_STORAGE"))name += " (Storage)";			

			TreeGridValue treeValue = null;
			
			if((treeValue = GridTableHelper.createTreeGridValue(name,isLeaf,
				type,image)) == null) continue;
				
			treeValue.setPrefix(curPrefix);			
			data[i][0] = treeValue;			
			data[i][1] = new GridValue(isModule ? "Folder" : "Log");
			
			Properties prop = new Properties();
			
			prop.setProperty("objectType",isModule ? "Module" : "Log");
			
			rows[i].setUserData(prop);
				
			if(isModule && treeValue != null && childModule != null)
			{
				GridValue[][] childsData = new GridValue[childsList.size()][columns.length];
				GridRow[] childsRow = new GridRow[childsData.length];
				
				// Recurses one level deeper with this row's prefix; the depth follows the nesting
				// of modules.
				initMembersData(metaDataMgr,metaData,childsList,childsData,childsRow,curPrefix,objectToAlertsText);
				
				treeValue.setData(childsData);
				treeValue.setRows(childsRow);					
							
				childsList = updateTreeGridValue(treeValue,childsList);
				
				String dataGenerationEnabled = getDataGenerationEnabledText(childsList);			
								
				// The children's data-generation text is stored on the wrapper and read back below
				// for this module's own cell.
				wrapper.setDataGenerationEnabled(dataGenerationEnabled);
			}
			
			String dataGenerationEnabled = "";
			
			if(isModule)
			{
				dataGenerationEnabled = wrapper.getDataGenerationEnabled();
			}		 
			else
			{
				// A log's value comes straight from its dashboard flag and is stored on its
				// wrapper as well.
				dataGenerationEnabled = member.isUseInDashboard() ? "Yes" : "No";
					
				wrapper.setDataGenerationEnabled(dataGenerationEnabled);	
			}						
			
			data[i][2] = new GridValue(dataGenerationEnabled);			
				
			// hide logs the user can't edit and empty folders
			if(!isModule && 
				userContext != null && !userContext.isModuleMemberEditable(member.getId()))			
			{
				// A null userContext skips this check, so every log stays visible; only the row is
				// cleared, while its cells stay filled.
				rows[i] = null;				
			}			
			else if(isModule && (isLeaf || (treeValue != null && treeValue.isLeaf())))
			{
				// A module is hidden both when it had no tagged members at the start and when its
				// tree value reports a leaf after updateTreeGridValue.
				rows[i] = null;			
			}
		}
	}	
	
	/**
	 * Keeps the members whose metadata set contains metaDataId, preserving their order. It walks
	 * backwards and then reverses: for members A, B, C with B untagged, it collects C, A, and
	 * reversing gives A, C. A null list gives an empty one.
	 */
	protected List getApplicationMembers(MetaDataManager metaDataMgr,String metaDataId,List members)
	{
		List applicationMembers = new ArrayList(); 				
		
		if(members != null)
		{
			ModuleMember member = null;
		
			for(int i = members.size() - 1; i >= 0; i--)				
			{
				member = (ModuleMember)members.get(i);
				
				HashSet metaDatas = metaDataMgr.getMetaDatasByXplgObjectAndType
					(member.getType(),member.getId(),true);
				
				// Members with no metadata at all are skipped.
				if(metaDatas == null || metaDatas.size() <= 0) continue;
				
				boolean found = false;
				
				for(Iterator it = metaDatas.iterator(); it.hasNext();)					
				{
					MetaData metaData = (MetaData)it.next();
					
					if(metaData.getId().equals(metaDataId))
					{
						found = true;								
						
						break;
					}
				}									
				
				if(found) applicationMembers.add(member);
			}
		}

		Collections.reverse(applicationMembers);				
		
		return applicationMembers;
	}
}
