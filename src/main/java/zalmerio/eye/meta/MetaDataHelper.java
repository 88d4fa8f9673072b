/*
 * Makes the meta data ids attached to one object match a given list, through the site's
 * MetaDataManager.
 */
package zalmerio.eye.meta;

import java.util.HashSet;
import java.util.Iterator;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.site.UserContext;

/**
 * Facility class for helping on meta data basic features (list/add/remove)
 */
public class MetaDataHelper {

	public static void addMetaData(String[] metaDataIds,String objectType,String objectId, UserContext userContext){		
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();	
		metaDataMgr.removeXplgObjectMetaData(objectType ,objectId, userContext,true);
		HashSet set = metaDataMgr.getMetaDatasByXplgObject(objectType,objectId,true);
		HashSet newIds = new HashSet();
		HashSet setIds = new HashSet();
		for (int i=0; i<metaDataIds.length;i++){
			String id = metaDataIds[i];
			newIds.add(id);
			setIds.add(id);
		}
		if(set != null){
			Iterator it = set.iterator();
			MetaData meta;
			while (it.hasNext()){
				meta = (MetaData)it.next();
				// Attached ids that are still wanted are dropped from setIds so they are not added
				// again, and attached ids missing from the new list are removed.
				if(!newIds.contains(meta.getId())){
					metaDataMgr.removeXplgObjectMetaData(objectType,objectId,meta.getId(),true);
				}
				else{
					setIds.remove(meta.getId());
				}
			}
		}		
		Iterator it = setIds.iterator();
		String id = null;
		while (it.hasNext()){
			id = (String)it.next();
			// The last argument is true only on the final add, and with nothing new to add,
			// addXplgObjMetaData is never called.
			metaDataMgr.addXplgObjMetaData(objectType,objectId,id,true,!it.hasNext());
		}
	}
}
