package zalmerio.eye.menu.ver;

import java.util.ArrayList;

import org.apache.log4j.Logger;

import zalmerio.eye.ModuleFilterMember;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;

/**
 * This class provides options for updating Module site configuration
 * information
 * <b>Overview</b>
 * Site Management objects may contain some settings which may not work or
 * contains some bugs.
 * This class provides updates to Module objects, for now filter
 * 
 */
public class ModulesUpgrade {
	Logger log = Logger.getLogger(ModulesUpgrade.class);
	/**
	 * This method updates Site Management module configuration.
	 * Currently it does nothing.
	 * 
	 * @param mod
	 * site management module object
	 */
	public void updateAll( zalmerio.eye.Module mod ){
		
	}
	
	/**
	 * This method creates a copy of the given module member whose filters
	 * are taken from its log browsing manager
	 * @param mem the module member to copy
	 * @return the updated module member
	 */
	public ModuleMember getUpdatedModuleMemebr( ModuleMember mem ){
		// A failure partway through is logged and the partly filled copy is still returned, so
		// later setters such as the filters may not have run.
		ModuleMember nmem = new ModuleMember();
		
		try{
			
			nmem.setId(mem.getId());
			nmem.setName(mem.getName());
			nmem.setMenuData(mem.getMenuData());
			nmem.setType(mem.getType());
			nmem.setPermissions(mem.getPermissions());
			nmem.setUseIndexing(mem.isUseIndexing());
		
			SiteManagment mgmt = SiteManagment.getInstance();
			String[][] filter = mgmt.getFiltersForLogBrowserManager(mem.getId());
			ArrayList fl = new ArrayList();
			ModuleFilterMember mfm;
			// Each filter row must hold at least two entries; the first two become the filter
			// pair.
			for (int i = 0; i < filter.length; i++){
				mfm = new ModuleFilterMember(filter[i][0],filter[i][1]);
				fl.add(mfm);
			}
			nmem.setFilters(fl);
		}catch (Exception e) {
			log.error("Failed to update lbm , general error"+mem.getId(), e);
		}
		return nmem;
	}
}
