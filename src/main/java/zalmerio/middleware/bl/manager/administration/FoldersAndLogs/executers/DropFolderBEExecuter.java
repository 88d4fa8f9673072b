package zalmerio.middleware.bl.manager.administration.FoldersAndLogs.executers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;
import zalmerio.middleware.bl.exceptions.MiddlewareIllegalArgumentException;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.FoldersAndLogsHelper;
import zalmerio.middleware.bl.manager.administration.FoldersAndLogs.pojo.DropState;

public class DropFolderBEExecuter extends BEExecuter {

	private String targetId;
	private String[] sourceIds;
	private DropState dropState;
	
	@Override
	protected Object executeProcess() throws Exception {
		return executeDrop();
	}

	/**
	 * checkParams validates the source ids before they are converted.
	 */
	public boolean executeDrop() throws Exception {
		boolean success = false;
		checkParams();
		
			// Converts middleware ids to core ids in place, overwriting the caller's array.
			for (int i=0;i<sourceIds.length;i++)
				sourceIds[i]=FoldersAndLogsHelper.getCoreId(sourceIds[i]);
			
			List<String> sources = Arrays.asList(sourceIds);
			SiteManagment mgmt = SiteManagment.getInstance();
			//fetch module according to target id given
			ModuleMember targetMember;
	
			FoldersAndLogsHelper.getTypeByMiddlewareId(targetId);
			
			targetId	= FoldersAndLogsHelper.getCoreId(targetId);
			
			targetMember = mgmt.getModuleMember(targetId);
			
			
	
			// Checked after lookup and id conversion, so the comparison is against the core id.
			if (targetId.equals("rootModule")) {
				throw new MiddlewareIllegalArgumentException("can not move root folder");
			}
	
			/*
			 * If the drop-state is inside than the only role of the target id is
			 * to be the parent of the new inserted module. In such case we find
			 * the correct module and then we add the new modules to it.
			 * 
			 * In the other case -> dropstate is either above or below than than the
			 * modules will be located in the target's parent at index according to
			 * the drop state (above or below the target id)
			 */
			Module parent = dropState.equals(DropState.INSIDE) ? 
					mgmt.getModuleFromId(targetId) : mgmt.getParentModule(targetId);
			
			
			// No move happens and false is returned when the parent cannot be resolved.
			if (parent != null) {
				
				int index = 0;
				//if target is parent of module (for example inside a folder) index can be -1 
				//So location 0 is used in that case
				if(parent.indexOf(targetMember) != -1)
				{
					index = dropState.equals(DropState.INSIDE) ? parent.getModuleMembers().size() :
						//above 
						dropState.equals(DropState.ABOVE) ? parent.indexOf(targetMember):
							//below		
							parent.indexOf(targetMember) + 1;
				}
				
				// Keeps first occurrence order, drops duplicate ids and ids with no member.
				List<ModuleMember> sourcesObjs = new ArrayList<>();
				HashSet<String> set = new HashSet<>();
	
				for (String id : sources) {
					ModuleMember m = SiteManagment.getInstance().getModuleMember(id);
					if (m != null && !set.contains(id)) {
						set.add(id);
						sourcesObjs.add(m);
					}
				}
				
				success = SiteManagment.getAdminInstance().updateMemberLocation(sourcesObjs, parent, index ,getUserContext());
			}
		
		return success;
	}
	

	/**
	 * Requires at least one source and refuses any source whose core id is the root module.
	 */
	private boolean checkParams() throws MiddlewareException
	{
		//no folder to move were chosen show error msg
		if(sourceIds == null || sourceIds.length == 0)
		{
			throw new MiddlewareException("No folders or log to move were chosen");
		}
		else
		{
			//can't move folder to be at the top level, check if one of sources is "rootModule" which means user trying to add it to top level ,root folder.
			for( String id : sourceIds)
			{
				String coreId = FoldersAndLogsHelper.getCoreId(id);
				if(coreId.equals("rootModule"))
				{
					throw new MiddlewareException("It is not allowed to move a top folder");
				}
			}
		}
		
		return true;
	}
	
	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String[] getSourceIds() {
		return sourceIds;
	}

	public void setSourceIds(String[] sourceIds) {
		this.sourceIds = sourceIds;
	}

	public DropState getDropState() {
		return dropState;
	}

	public void setDropState(DropState dropState) {
		this.dropState = dropState;
	}
}
