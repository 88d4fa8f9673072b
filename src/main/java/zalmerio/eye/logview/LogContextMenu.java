/*
 * Builds the log-data context menu by loading the popups defined under the logDataCM id, then
 * adjusts and extends them when a LinearBrowsingManager is supplied. Customization popups,
 * per-column merge popups and the log's metadata popups are merged in that order onto popups with
 * the same id, so later sources merge over earlier results. Only the two-argument constructor
 * passes a manager. The no-argument one loads the base popups alone, and the String one loads
 * none.
 */
package zalmerio.eye.logview;

import java.util.HashSet;
import java.util.Iterator;

import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.menu.ContextMenu;
import zalmerio.eye.menu.PopupMenu;
import zalmerio.eye.menu.PopupMenues;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.UserEnvironment;

public class LogContextMenu extends ContextMenu 
{
	public static final String LOG_DATA_CM_ID = "logDataCM";
	public LogContextMenu()
	{
		super();
		setFileName(LOG_DATA_CM_ID);
		loadPopups(null, null);
	}

	public LogContextMenu(UserEnvironment env, LinearBrowsingManager lbm)
	{
		super();
		setFileName(LOG_DATA_CM_ID);
		loadPopups(env, lbm);
	}

	public LogContextMenu(String file)
	{
		super(file);
	}
	
	public void loadPopups(UserEnvironment env, LinearBrowsingManager lbm)
	{
		super.loadPopups(env);
		// Drop the aggregate item when there is no date column, then merge customized and metadata popups
		if(popupMenues != null && lbm != null) {
			CustomizationManager cust = lbm.getCustomizationManager();
			RecordMask mask = lbm.getRecordMask();
			
			if(mask.getDateColumnIndex() == -1){
				PopupMenu menu = popupMenues.getPopupById(LOG_DATA_CM_ID);
				if(menu != null) menu.removeItem("aggregate");
			}
			// Customization popups for index -1 apply to the whole log: each merges into the
			// loaded popup with the same id, or is added as is when there is none.
			PopupMenues menues = cust.getPopupMenues(-1);
			if(menues != null){
				PopupMenu[] popups = menues.getPopups();
				for(int i=0; i<popups.length; i++) {
					PopupMenu menu = popupMenues.getPopupById(popups[i].getPopupId());
					if(menu != null) {
						menu = menu.mergePopup(popups[i], true, true);
					} else {
						menu = popups[i];
					}
					popupMenues.addPopup(menu); 
				}
			}
			// Per-column merge popups are stored under their id plus an underscore and the column
			// index, such as x_2 for column 2, while the lookup before merging uses the unsuffixed
			// id.
			for(int i = 0; i < mask.getCulomnsNumber(); i++){
				menues = cust.getMergePopupMenues(i);
				
				if(menues != null){
					PopupMenu[] popups = menues.getPopups();
					for(int j=0; j<popups.length; j++) {
						PopupMenu menu = popupMenues.getPopupById(popups[j].getPopupId());
						if(menu != null) {
							menu = menu.mergePopup(popups[j], true, true);
						} else {
							menu = popups[j];
						}
						menu.setPopupId(menu.getPopupId() + "_" + i);
						popupMenues.addPopup(menu);
					}
				}
			}
			MetaDataManager metaMgr = SiteManagment.getInstance().getMetaDataMgr();
			// Metadata attached to this log's id is merged last, with the final mergePopup flag
			// false, unlike the two merges above.
			HashSet set = metaMgr.getMetaDatasByXplgObject("Log", lbm.getId(), true);
			if(set != null){
				Iterator iter = set.iterator();
				while(iter.hasNext()){
					MetaData meta = (MetaData)iter.next();
					menues = meta.getPopupMenues();
					if(menues != null){
						PopupMenu[] popups = menues.getPopups();
						for(int i=0; i<popups.length; i++) {
							PopupMenu menu = popupMenues.getPopupById(popups[i].getPopupId());
							if(menu != null) {
								menu = menu.mergePopup(popups[i], true, false);
							} else {
								menu = popups[i];
							}
							popupMenues.addPopup(menu); 
						}
					}
				}
			}
		}
	}
}
