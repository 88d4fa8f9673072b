/*
 * Keeps an in-memory registry of tags ("meta datas") and of which objects carry them, such as
 * modules, logs, verifiers, reports and other tags; the repository builder named in the
 * configuration file loads and persists it. Links are held twice: object key to tag ids, and tag
 * id to object keys, where a key is the object type, a dash and its id, such as "Log-42". A second
 * pair of maps with the same shape is rebuilt from each tag's logs source query, and lookups merge
 * both pairs. A tag that is itself tagged by another tag forms a parent chain, which is walked for
 * ancestors, children and permissions. Adding and removing links keep both directions in step and
 * save through the builder, and removing a tag can also delete the objects that carry only that
 * tag.
 */
package zalmerio.eye.meta;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.config.image.ConfigurationImageManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.ModuleMemberChecker;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.global.filters.GlobalFilters;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.jobs.config.ZalmeRioJobsConfiguration;
import zalmerio.eye.logic.LogicMetaDataManager;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.health.ui.DashboardAlertsManager;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.search.SearchHistoryManager;
import zalmerio.eye.search.SearchQueryParseRequest;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;

public class MetaDataManager {

    
    /**
     * Both paths hang off the configured root path; the manager file is read once, by init.
     */
    public static final String META_DATA_CONF_DIR = Configuration.ZALMERIO_ROOT_PATH + "conf/metadata/";
    public static final String META_DATA_MANAGER_FILE = Configuration.ZALMERIO_ROOT_PATH + "conf/metadata/metaDataManager.xml";
    public static final String META_DATA_MANAGER_TAG = "MetaDataManager";
    public static final String ROOT_META_DATA = "rootMetaData";
    public static final String MODULE_TYPE = "Module";
    public static final String LOG_TYPE = "Log";
    public static final String VERIFIER_TYPE = "Verifier";
    public static final String REPORT_TYPE = "Report";
    public static final String WORKSPACE_TYPE = "Workspace";
    public static final String PROJECT_TYPE = "Project";
    public static final String TRANSACTION_TYPE = "Transaction";
    public static final String METADATA_TYPE = "MetaData";

    /**
     * Read once when the class loads, defaulting to false; when true and the node runs in a
     * cluster, most lookups first ask the builder to check for changes before reading the maps.
     */
    public static final boolean CHECK_FOR_CHANGED = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("metadataManager.checkForChanged", false);
    public static final boolean SHOW_ID_FIELD = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("ui.metadata.showIdField", false);
    
    static Logger log = Logger.getLogger(MetaDataManager.class);  
    /**
     * Defaults to true, in which case getMetaDatasPermissions and getApptagsPermissions return
     * null without looking at any tag.
     */
    public static final boolean IGNORE_APPTAG_PERMISSION = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("metadataManager.ignoreApptagPermissions", true);
    /**
     * Orders tags by name ignoring case, so "alpha" sorts before "Beta"; a null first argument
     * sorts first. Used by getAllSystemMetaDatas.
     */
    public static final Comparator metaDataComp = new Comparator() {
            
        public int compare(Object o1, Object o2) {
            
            if(o1 == null){
                
                return -1;
            }

            if(o2 == null){
                
                return 1;
            }

            
            MetaData md1 = (MetaData) o1;
            MetaData md2 = (MetaData) o2;
            return md1.getName().toLowerCase().compareTo(md2.getName().toLowerCase());
        }
    };

    /**
     * Static cache of helper managers by key, shared by all instances; only LOGIC_TYPE is stored,
     * created on first need in getMetaDatasByXplgObject.
     */
    protected static final HashMap mdManagerClasses = new HashMap();
    public static final String LOGIC_TYPE = "logic";
    
    
    /**
     * Static, so removeMetaData calls are serialized across every instance; Java monitors are
     * reentrant, which lets a removal that deletes a child tag call removeMetaData again on the
     * same thread.
     */
    protected static final Object globalLock = new Object();

    /**
     * Created from the configuration in setConfiguration; it stays null when the file or its
     * element is missing, and the constructor then skips loading.
     */
    protected MetaDataRepositoryBuilder repBuilder;
    /**
     * Tag id to the set of object keys ("type-id") it was given directly; addXplgObjMetaData and
     * removeXplgObjectMetaData keep it as the inverse of xplgObjectToMetaData.
     */
    protected HashMap metaDataToXplgObjects;
    /**
     * Object key, such as "Module-7", to the set of tag ids attached directly; removal drops a key
     * once its set becomes empty.
     */
    protected HashMap xplgObjectToMetaData;
    
    /**
     * Tag id to a map of key/value pairs filled by setMetaDataObjectsChildrens; cleared per tag by
     * clearMetaDataMapping.
     */
    protected HashMap metaDataObjectsChildrens;
    /**
     * System tags by id; user tags live in userMetaDatas, and metaDataToType records which of the
     * two maps holds each id.
     */
    protected HashMap systemMetaDatas;
    protected HashMap userMetaDatas;
    /**
     * Tag id to Boolean, true for system; lookups that start from object keys or queries use it to
     * pick the map and skip ids it does not know.
     */
    protected HashMap metaDataToType;
        
    /**
     * Set from the ModuleMemberPermissions element of the configuration; when absent,
     * getDefaultPermissions builds a fallback.
     */
    protected ModuleMemberPermissions defPermissions; 
    
    /**
     * Same shape as the direct maps but derived from each tag's logs source query;
     * updateSourceQueries builds fresh maps and swaps them in whole, and nothing here saves them.
     */
    protected HashMap sourceQueriesMetaDataToXplgObjects;
    protected HashMap sourceQueriesXplgObjectToMetaData;
    /**
     * Set once a rebuild of the source-query maps has finished or been turned off; without force,
     * later rebuild requests then return at once.
     */
    protected boolean sourceQueriesInit = false;
    protected Object sourceQueriesLock = new Object();
    /**
     * Thread doing the current rebuild, null otherwise; used to refuse a nested rebuild from the
     * same thread.
     */
    protected Thread updateSourceQueriesThread = null;    
    /**
     * Last-modified value of module members seen at the last rebuild, -1 before the first;
     * checkForUpdate compares against it to decide on a rebuild.
     */
    protected long lastMemberModified = -1;
    protected long lastSourceQueriesUpdate = -1;
    /**
     * Set through setNeedToUpdateSourceQueries; checkForUpdate consumes it by running a forced
     * rebuild.
     */
    protected boolean needToUpdateSourceQueries = false;
    
    public MetaDataManager() {
        init();
        xplgObjectToMetaData = new HashMap();
        metaDataToXplgObjects = new HashMap();
        
        sourceQueriesXplgObjectToMetaData = new HashMap();
        sourceQueriesMetaDataToXplgObjects = new HashMap();
        
        systemMetaDatas = new HashMap();
        userMetaDatas = new HashMap();
        metaDataToType = new HashMap();
        metaDataObjectsChildrens = new HashMap();
        
        // The load is the last step, after every map above is allocated, while init only creates
        // and wires the builder; with no builder configured the manager starts empty.
        if(repBuilder != null){
            
            repBuilder.loadMetaDataRepository();
        }
    }
    
    
    /**
     * Parses the manager file and hands its first MetaDataManager element to setConfiguration; a
     * missing file or parse failure is only logged, leaving repBuilder and defPermissions null.
     */
    private void init(){
        
        File file = new File(META_DATA_MANAGER_FILE);
        
        try{
            
            Document doc = XMLUtil.parseXML(file.getAbsolutePath());
            NodeList nl = doc.getElementsByTagName(META_DATA_MANAGER_TAG);
            Element elem = (Element) nl.item(0);
            
            if(elem != null){
                
                setConfiguration(elem);
            }
        }
        catch(Exception e){
            
            log.error("failed to load meta data mapping from file " + file.getName());
        }
    }
    
    public MetaData[] getAllSystemMetaDatas(){
    		
			// Same as the context variant with no context, so no visibility filter applies.
			return getAllSystemMetaDatas(null);
    }

    /**
     * Returns visible, non-transient system tags only, sorted by metaDataComp; user tags are never
     * included, and each call builds a new array.
     */
    public MetaData[] getAllSystemMetaDatas(UserContext userContext){
        
        // In a cluster with CHECK_FOR_CHANGED set, the builder is asked to check for changes first
        // so the scan below sees them.
        if(Configuration.getInstance().isCluster() && CHECK_FOR_CHANGED){ 
            
            repBuilder.checkForChanged();
        }
        
        Iterator it = systemMetaDatas.keySet().iterator();
        LinkedList list = new LinkedList();
        
        while(it.hasNext()){
            
            String id = (String)it.next();
            MetaData metaData = (MetaData)systemMetaDatas.get(id);
            
            if(metaData == null || metaData.isTransientMetaData() == true){
                
                continue;
            }
            
            // With a context, tags it cannot see are dropped; a null context keeps all.
            if(userContext != null  && !userContext.isMetaDataVisible(id)){
                
                continue;
            }
            
            list.add(metaData);
        }
    
        Collections.sort(list,metaDataComp);
        return (MetaData[])list.toArray(new MetaData[list.size()]);
    }

    /**
     * Lists the visible system tags that are neither mdId itself nor any of its ancestors.
     * Example: for tag C with parent B and grandparent A, the result holds every visible tag
     * except A, B and C.
     */
    public MetaData[] getAllNonParentsSystemMetaDatas(String mdId, UserContext userContext){

        MetaData[] mds = getAllSystemMetaDatas(userContext);

        if(mds == null)
            return mds;

        // Ids only, walked recursively; an ancestor hidden from the context is left out, and so
        // are the ancestors reached only through it.
        HashSet parentsIds = getMetaDataParents(mdId, true, true,userContext);

        List list = new LinkedList();

        for(int i = 0; i < mds.length; i++){

            if((parentsIds == null || parentsIds.contains(mds[i].getId()) == false) &&
               mds[i].getId().equals(mdId) == false){

                list.add(mds[i]);
            }
        }

        return (MetaData[])list.toArray(new MetaData[list.size()]);
    }


    /**
     * Builds the builder reflectively from the MetaDataRepositoryBuilder element and points it
     * back at this manager. An element without a builder keeps the previous builder, and the same
     * holds for permissions.
     */
    public void setConfiguration(Element elem) {        
    
        if(elem == null)
            return;

        Element e = XMLUtil.getFirstElementByTagName(elem,"MetaDataRepositoryBuilder");

        if (e != null){

            Object obj = Configurator.createInstance(e);
            repBuilder = (MetaDataRepositoryBuilder)obj;
        }

        if(repBuilder != null){
            
            // The back-reference is in place before the constructor calls loadMetaDataRepository.
            repBuilder.setMetaDataMgr(this);
        }
        
        e = XMLUtil.getFirstElementByTagName(elem,"ModuleMemberPermissions");

        if (e != null){

            defPermissions = new ModuleMemberPermissions();
            defPermissions.setConfiguration(e);
        }
    }    

    /**
     * Union of a tag's direct and source-query members, or null when neither map has an entry.
     * When only one side has members, the stored set itself is returned rather than a copy, so
     * writing to the result writes into the mapping; a new set is made only when both sides are
     * non-empty. Example: direct {"Log-1"} and source {"Log-2"} give a new set {"Log-1","Log-2"}.
     */
    protected HashSet getXplgObjectsByMetaData0(String metaDataId, boolean includeSources){
        
        HashSet fromMetadata = (HashSet) metaDataToXplgObjects.get(metaDataId);
        HashSet fromSourceQueryMetadata = (sourceQueriesMetaDataToXplgObjects != null && includeSources) ? (HashSet) sourceQueriesMetaDataToXplgObjects.get(metaDataId) : null;
        
        if(fromMetadata == null && fromSourceQueryMetadata == null){
            
            return null;
        }
        
        HashSet result = fromMetadata;
        
        if(fromMetadata == null){

            result = fromSourceQueryMetadata;
        }
        else if(fromSourceQueryMetadata != null && fromSourceQueryMetadata.isEmpty() == false){
            
            if(fromMetadata.isEmpty() == true){
                
                result = fromSourceQueryMetadata;
            }
            else{
                
                result = new HashSet(fromMetadata);
                result.addAll(fromSourceQueryMetadata);
            }
        }
        
        return result;
    }
    
    /**
     * Returns member keys such as "Log-42" or "Module-Ancestor-7", source-query members included;
     * null when the tag has nothing recorded. The cluster check runs only when checkForChanged is
     * true.
     */
    public String[] getXplgObjectsByMetaData(String metaDataId, boolean checkForChanged){
        
        if(checkForChanged == true && Configuration.getInstance().isCluster() && CHECK_FOR_CHANGED){ 
            
            repBuilder.checkForChanged();
        }

        HashSet set = getXplgObjectsByMetaData0(metaDataId,true);
        
        if(set == null){
            
            return null;
        }
        
        return (String[])set.toArray(new String[set.size()]);
    }

    public String[] getXplgObjectsByMetaData(String metaDataId){
        
        return getXplgObjectsByMetaData(metaDataId, true);
    }
    
    public String[] getXplgObjectIdsByMetaDataAndType(String metaDataId, String xplgObjectType){
            
        return getXplgObjectIdsByMetaDataAndType(metaDataId,xplgObjectType,true);
    }

    /**
     * Keeps only members of the given type and returns their ids: an empty array when the tag has
     * members but none of that type, null when it has no mapping at all.
     */
    public String[] getXplgObjectIdsByMetaDataAndType(String metaDataId, String xplgObjectType, boolean includeSources){

        if(Configuration.getInstance().isCluster() && CHECK_FOR_CHANGED){ 
            
            repBuilder.checkForChanged();
        }
        
        List list = new LinkedList();
        HashSet set = getXplgObjectsByMetaData0(metaDataId,includeSources);

        if(set == null)
            return null;
            
        Iterator it = set.iterator();

        while(it.hasNext()){

            String xplgObj = (String)it.next();

            // Splits at the first dash only: "Module-Ancestor-7" yields type "Module" and id
            // "Ancestor-7", and "Log-a-b" yields "Log" and "a-b". Keys with no dash are skipped.
            int index = xplgObj.indexOf("-");

            if(index == -1 || index == xplgObj.length())
                continue;

            String type = xplgObj.substring(0, index);

            String id = xplgObj.substring(index+1);

            if(type.equals(xplgObjectType)){

                list.add(id);
            }
        }

        return (String[])list.toArray(new String[list.size()]);
    }    


		/**
		 * Collects the object's system or user tags, with ancestors if asked, and merges them into
		 * one tag; null when none are found.
		 */
		public MetaData getMergedMetaDataByXplgObjectAndType(String type, String id, boolean system, boolean searchInAncestors){

        HashSet set = getMetaDatasByXplgObjectAndType(type, id, system, searchInAncestors);

        if(set == null || set.isEmpty() == true)
            return null;

        return mergeMetaDatas(set);
    }

    /**
     * Folds the set through mergeMetaData in iteration order, so on a shared property key the tag
     * visited later wins; HashSet order decides which one that is.
     */
    public MetaData mergeMetaDatas(HashSet mds){

        if(mds == null || mds.isEmpty() == true)
            return null;

        MetaData result = null;
        Iterator it = mds.iterator();

        while(it.hasNext()){

            MetaData metaData = (MetaData)it.next();

            result = mergeMetaData(result,metaData);
        }

        return result;
    }

	/**
	 * The object's tags found with ancestor search, plus every ancestor tag of each of them; the
	 * ancestors come from getMetaDataParents and are not filtered by the system flag. A null or
	 * empty lookup result is returned as is.
	 */
	public HashSet<MetaData> getMetaDatasByXplgObjectAndTypeWithParents(String type, String id, boolean system){
	    HashSet<MetaData> metadatas = getMetaDatasByXplgObjectAndType(type, id, system, true);
	    
	    if(metadatas != null && metadatas.isEmpty() == false){
	        HashSet<MetaData> metadatasTemp = new HashSet<MetaData>();
	        for (Iterator iterator = metadatas.iterator(); iterator.hasNext();) {
                MetaData metadata = (MetaData) iterator.next();
                // true means recurse, so grandparents and higher are included.
                Set<MetaData> parents = getMetaDataParents(metadata.getId(),true);
                metadatasTemp.addAll(parents);
            }
	        if(metadatasTemp.isEmpty() == false){
	            metadatas.addAll(metadatasTemp);
	        }
	    }
	    return metadatas;
	}
	
    /**
     * Ancestor search on; the next overload also turns descendant search off.
     */
    public HashSet getMetaDatasByXplgObjectAndType(String type, String id, boolean system){
		
        return getMetaDatasByXplgObjectAndType(type, id, system, true);
    }

    public HashSet getMetaDatasByXplgObjectAndType(String type, String id, boolean system, boolean searchInAncestors){

				return getMetaDatasByXplgObjectAndType(type, id, system, searchInAncestors, false);
    }

    /**
     * Filters getMetaDatasByXplgObject to non-transient tags whose system flag equals system. If
     * any tag found has no entry in metaDataToType, the whole call returns null instead of
     * skipping that tag.
     */
    public HashSet getMetaDatasByXplgObjectAndType(String type, String id, boolean system, boolean searchInAncestors, boolean searchInDescendants){

        HashSet mds = getMetaDatasByXplgObject(type, id, searchInAncestors, searchInDescendants);

        if(mds == null)
            return null;

        HashSet result = new HashSet();
        Iterator it = mds.iterator();

        while(it.hasNext()){

            MetaData metaData = (MetaData)it.next();
            
            Boolean sys = (Boolean)metaDataToType.get(metaData.getId());

            if(sys == null){

                return null;
            }

            if(sys.booleanValue() == system && metaData.isTransientMetaData() == false){

                result.add(metaData);
            }
        }

        return result;
    }

    public String[] getMetaDataIdsByXplgObjectAndType(String type, String id){

        return getMetaDataIdsByXplgObjectAndType(type, id, true);
    }


    /**
     * Ids of all tags on the object, system and user alike, since no flag filter applies here.
     * Null for a null or empty type or id, or when the lookup gives null; null tags and null ids
     * are skipped.
     */
    public String[] getMetaDataIdsByXplgObjectAndType(String type, String id, boolean searchInAncestors){

        String[] appIds = null;

        if(type == null || type.length() <= 0 || id == null || id.length() <= 0)
            return appIds;

        HashSet apps = getMetaDatasByXplgObject(type,id,searchInAncestors);

        if(apps == null){

            return appIds;
        }

        List list = new LinkedList();
        Iterator it = apps.iterator();
        MetaData md = null;

        while(it.hasNext()){

            md = (MetaData)it.next();

            if(md == null || md.getId() == null)
                continue;

            list.add(md.getId());
        }

        appIds = (String[])list.toArray(new String[list.size()]);
        return appIds;
    }


    /**
     * Descendant search off and source-query links included by default.
     */
    public HashSet getMetaDatasByXplgObject(String type, String id, boolean searchInAncestors){

        return getMetaDatasByXplgObject(type,id,searchInAncestors,false);
    }


    public HashSet getMetaDatasByXplgObject(String type, String id, boolean searchInAncestors, boolean searchInDescendants){

        return getMetaDatasByXplgObject(type,id,searchInAncestors,searchInDescendants,true);
    }        

    /**
     * Picks a lookup by type. With neither search flag only the object's own links are read.
     * Module and Log go to SiteManagment, any type containing "verifier" in any case goes to the
     * verifier manager, and Workspace, DataSession and TransactionParadigm go to the logic manager
     * only while transaction expo is valid. MetaData returns the tag's parents, and anything else
     * falls back to a direct lookup. Errors are logged and give null.
     */
    public HashSet getMetaDatasByXplgObject(String type, String id, boolean searchInAncestors, boolean searchInDescendants, boolean inscludeSourceQuery){
        if(type == null || id == null)
            return null;

        boolean txExpoViewer = SiteManagment.getInstance().getZalmerioManagment().isTransactionExpoValid();

        try{
            if(searchInAncestors == false && searchInDescendants == false){

                return getMetaDatasByXplgObjectDirect(type,id,inscludeSourceQuery);
            }

            if(type.equals(LOG_TYPE) || type.equals(MODULE_TYPE)){

                return SiteManagment.getInstance().getModuleMemberMetaData(id,searchInAncestors,inscludeSourceQuery);
            }

            // Case-insensitive substring test, so any type name containing "verifier" in any case
            // takes this branch.
            if(type.toLowerCase().indexOf(VERIFIER_TYPE.toLowerCase()) != -1){

                return SiteManagment.getInstance().getVerifierManager().getVerifierMetaData(id,searchInAncestors);
            }

            if((type.equals(WORKSPACE_TYPE) ||
                type.equals("DataSession") ||
                type.equals("TransactionParadigm")) &&
               txExpoViewer == true){

                // Created on first use by class name through ClassResourceManager and kept in the
                // static cache; if creation gives null, this branch returns null.
                LogicMetaDataManager logicMetaDataMgr = (LogicMetaDataManager)mdManagerClasses.get(LOGIC_TYPE);

                if(logicMetaDataMgr == null){

                    mdManagerClasses.put(LOGIC_TYPE,ClassResourceManager.createObject("zalmerio.logic.util.LogicMetaDataManagerImpl"));
                    logicMetaDataMgr = (LogicMetaDataManager)mdManagerClasses.get(LOGIC_TYPE);
                }

                if(logicMetaDataMgr != null){

                    return logicMetaDataMgr.getMetaDatasByXplgObject(type,id,searchInAncestors,searchInDescendants);
                }

                return null;
            }

            // Parents are the tags that list this tag as a "MetaData" member; searchInAncestors
            // decides whether the walk continues upward.
            if(type.equals(METADATA_TYPE)){

                return getMetaDataParents(id, searchInAncestors);
            }
            return getMetaDatasByXplgObjectDirect(type, id,inscludeSourceQuery);
        }
        catch(Exception e){

            log.error("Failed to get meta data for " + type + " " + id,e);
        }

        return null;
    }

    /**
     * Parent tags of id, or all ancestors when searchInAncestors is true, with no visibility
     * filter.
     */
    public HashSet getMetaDataParents(String id, boolean searchInAncestors){
        
        return getMetaDataParents(id,searchInAncestors,false,null); 
    }

    /**
     * Walks upward from id and returns either the tags found or their ids. id itself is added only
     * if a cycle of parents leads back to it.
     */
    public HashSet getMetaDataParents(String id, boolean searchInAncestors, boolean onlyIds,UserContext userContext){

        HashSet mds = null;
        HashSet mdIds = null;

        mds = new HashSet();
        mdIds = new HashSet();  
        getMetaDataParents(id,mds,mdIds,searchInAncestors,userContext);

        if(onlyIds)
            return mdIds;

        return mds;
    }

    /**
     * Depth-first walk where the parents of id are the tags recorded against the key
     * "MetaData-<id>". ids is the visited set, so a tag reached by two paths is added once and a
     * cycle ends. A tag hidden from the context is skipped before recursion, so nothing above it
     * is found through that path. Example: C has parent B and B has parent A; with recurse both B
     * and A are added, without it only B.
     */
    protected void getMetaDataParents(String id, HashSet set, HashSet ids, boolean recurse,UserContext userContext){

        if(set == null)
            return;

        if(ids == null)
            ids = new HashSet();

        // Direct lookup: only links recorded on "MetaData-<id>" count, source-query ones included.
        HashSet parents = getMetaDatasByXplgObject(METADATA_TYPE,id);

        if(parents == null || parents.isEmpty() == true)
            return;

        Iterator it = parents.iterator();
        MetaData md = null;

        while(it.hasNext()){

            md = (MetaData)it.next();

            if(ids.contains(md.getId())){

                continue;
            }
            
            if(userContext != null  && !userContext.isMetaDataVisible(md.getId())){
                
                continue;
            }            

            set.add(md);
            ids.add(md.getId());

            if(recurse){

                getMetaDataParents(md.getId(),set,ids,recurse,userContext);
            }
        }
    }

    /**
     * Direct children only, one level deep: the tags recorded as "MetaData" members of id. A null
     * id gives an empty set.
     */
    public HashSet getMetaDataChildren(String id){

        HashSet mds = new HashSet();

        if(id != null){

            HashSet mdIds = new HashSet();
            getMetaDataChildren(id,mds,mdIds);
        }
        
        return mds;
    }

    public HashSet getMetaDataChildren(Set ids){

        return getMetaDataChildren(ids,false);
    }

    /**
     * Returns each start tag that exists plus its direct children, or with idsOnly their ids.
     * mdIds starts as a copy of all start ids, so a start tag that is also another start tag's
     * child is not added twice, and the id result keeps start ids even when no tag exists for
     * them.
     */
    public HashSet getMetaDataChildren(Set ids, boolean idsOnly){

        if(ids == null)
            return null;

        HashSet mds = new HashSet();
        HashSet mdIds = new HashSet(ids);
        Iterator it = new ArrayList(ids).iterator();

        while(it.hasNext()){
            
            String id = (String)it.next();
            MetaData md = getMetaData(id);
            
            if(md == null){
                
                continue;
            }           
            
            mds.add(md);                     
            // Children are added to mdIds; the loop walks a separate copy of the start ids, so
            // the new entries do not disturb it.
            getMetaDataChildren(id,mds,mdIds);
        }

        if(idsOnly){
            
            return mdIds;
        }

        return mds;
    }

    /**
     * Children are the ids found under id with type "MetaData". Ids already in mdIds are skipped
     * and ids without a stored system tag are dropped. Nothing recurses, so grandchildren are not
     * reached.
     */
    protected void getMetaDataChildren(String id, HashSet mds, HashSet mdIds){

        if(id != null){

            String[] ids = getXplgObjectIdsByMetaDataAndType(id,MetaDataManager.METADATA_TYPE);
            
            if(ids != null){
            
                for(int i = 0; i < ids.length; i++){

                    if(mdIds == null || !mdIds.contains(ids[i])){
                        
                        MetaData md = getMetaData(ids[i]);
                        
                        if(md != null){
                            
                            mds.add(md);
                            mdIds.add(md.getId());
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Expands a set of tags with their parents, one level or, with recurse, all the way up.
     * Example: for input {A}, where A's parent is P and P's parent is Q, recurse gives {A,P,Q}, or
     * {P,Q} with removeSelf; without recurse the result is {A,P}, or {P} with removeSelf.
     */
    public HashSet getMetaDatasParents(HashSet mds, boolean recurse, boolean removeSelf, UserContext userContext){

        if(mds == null)
            return null;

        // Works on a shallow clone so the caller's set is untouched; the input ids are pre-marked
        // as visited so the walk never re-enters them.
        HashSet result = (HashSet)mds.clone();

        HashSet mdIds = new HashSet();
        Iterator it = result.iterator();

        while(it.hasNext()){

            MetaData md = (MetaData)it.next();
            mdIds.add(md.getId());
        }

        it = mds.iterator();

        while(it.hasNext()){

            MetaData md = (MetaData)it.next();
            getMetaDataParents(md.getId(),result,mdIds,recurse,userContext);
        }

        // removeSelf drops every input tag, including one that is also a parent of another input
        // tag.
        if(removeSelf){

            it = mds.iterator();

            while(it.hasNext()){

                result.remove(it.next());
            }
        }

        return result;
    }

    /**
     * Maps tags to their ids, skipping null tags and null ids; null input gives null.
     */
    public static HashSet getMetaDataIdsFromMetaDatas(HashSet mdSet){

        if(mdSet == null)
            return null;

        HashSet set = new HashSet();
        Iterator it = mdSet.iterator();

        while(it.hasNext()){
            
            MetaData md = (MetaData)it.next();
            
            if(md == null || md.getId() == null)
                continue;     

            set.add(md.getId());
        }

        return set;
    }

    protected HashSet getMetaDatasByXplgObject0(String key){
        
    		return getMetaDatasByXplgObject0(key,true);
    }
    
    /**
     * Tag ids attached to a key, merged from direct and source-query links as in
     * getXplgObjectsByMetaData0: null when neither map has the key, the stored set itself when
     * only one side has entries, and a new union otherwise.
     */
    protected HashSet getMetaDatasByXplgObject0(String key, boolean inscludeSourceQuery){
        
        HashSet set = (HashSet) xplgObjectToMetaData.get(key);
        HashSet set1 = (sourceQueriesXplgObjectToMetaData != null && inscludeSourceQuery) ? (HashSet) sourceQueriesXplgObjectToMetaData.get(key) : null;

        if(set == null && set1 == null){
            
            return null;
        }
        
        HashSet result = set;
        
        if(set == null){
            
            result = set1;
        }       
        else if(set1 != null && set1.isEmpty() == false){
            
        		if(set.isEmpty() == true){
        				
        				result = set1;
        		}
        		else{
        		
							result = new HashSet(set1);
							result.addAll(set);
        		}
        }
        
        return result;
    }
    
    /**
     * Direct lookup including source-query links, with no ancestor or descendant search.
     */
    public HashSet getMetaDatasByXplgObject(String type, String id){

        return getMetaDatasByXplgObjectDirect(type,id,true);
    }
    
    /**
     * Builds the key as type, dash, id, so ("Log","42") gives "Log-42", then resolves each tag id
     * through metaDataToType to the system or user map. Unknown ids, missing tags and transient
     * tags are dropped, so the result may be empty; null only when the key has no links.
     */
    public HashSet getMetaDatasByXplgObjectDirect(String type, String id, boolean inscludeSourceQuery){
        
        if(Configuration.getInstance().isCluster() && CHECK_FOR_CHANGED){ 
            
            repBuilder.checkForChanged();
        }

        String s = type + "-" + id;
        
        HashSet idsSet = getMetaDatasByXplgObject0(s,inscludeSourceQuery);
        HashSet result = null;
        MetaData md = null;
        
        if(idsSet == null)
            return result;
        
        result = new HashSet();
        
        Iterator it = idsSet.iterator();

        while(it.hasNext()){
            
            String mdId = (String)it.next();
            Boolean sys = (Boolean)metaDataToType.get(mdId);
            
            if(sys == null)
                continue;
            
            md = getMetaData(mdId, sys.booleanValue());

            if(md != null && md.isTransientMetaData() == false){

                result.add(md);
            }
        }
        
        return result;
    }
    
    /**
     * System tags only; use the two-argument form for user tags.
     */
    public MetaData getMetaData(String id){
        
        return getMetaData(id, true);
    }
    
    /**
     * Exact, case-sensitive name match among non-transient system tags; user tags are not
     * searched.
     */
    public boolean isExist(String name){
        
    	boolean result=false;
    	
        Iterator it = systemMetaDatas.keySet().iterator();
        
        while(it.hasNext()){
            
            String id = (String)it.next();
            MetaData metaData = (MetaData)systemMetaDatas.get(id);
            
            if(metaData == null || metaData.isTransientMetaData() == true){
                
                continue;
            }

            if(metaData.getName().equals(name)){
                
                return true;
            }
        }
        
        return result;
    }
    
    /**
     * Linear scan returning the first non-transient system tag whose name equals name exactly;
     * with duplicate names, HashMap order decides which one is returned.
     */
    public MetaData getMetaDataByName(String name){
        
        Iterator it = systemMetaDatas.keySet().iterator();
        
        while(it.hasNext()){
            
            String id = (String)it.next();
            MetaData metaData = (MetaData)systemMetaDatas.get(id);
            
            if(metaData == null || metaData.isTransientMetaData() == true){
                
                continue;
            }
            
            if(metaData.getName().equals(name)){
                
                return metaData;
            }
        }
        
        return null;
    }
    
    /**
     * Plain map lookup; null when the id is not in the chosen map, with no fallback to the other
     * map.
     */
    public MetaData getMetaData(String id, boolean system){

        MetaData md = null;
        
        if(system){
            
            md = (MetaData)systemMetaDatas.get(id);
        }
        else{
            
            md = (MetaData)userMetaDatas.get(id);
        }
        
        return md;
    }
    
    /**
     * Scans every tag known to metaDataToType, system and user, transient ones included, and keeps
     * those whose properties satisfy the query. Returns ids or tags depending on onlyIds; null for
     * a null query or null query properties.
     */
    public HashSet getMetaDatasByQuery(MetaDataSearchQuery query,
                                       boolean onlyIds){
        
        if(query == null)
            return null;
        
        Properties prop = query.getProperties();
        
        if(prop == null)
            return null;
        
        HashSet set = new HashSet();
      
        Iterator it = metaDataToType.keySet().iterator();
      
        while(it.hasNext()){
            
            String metaDataId = (String)it.next();
            Boolean sys = (Boolean)metaDataToType.get(metaDataId);
            
            if(sys == null)
                continue;
            
            MetaData metaData = getMetaData(metaDataId,sys.booleanValue());
            
            if(compareMetaDataPropsToQuery(metaData,query) == true){
                
                if(onlyIds){
                    
                    set.add(metaData.getId());
                }
                else{
                    
                    set.add(metaData);
                }
            }
        }
        
        return set;
    }
    
    /**
     * With any operator other than 1, every query property must be equal. The loop stops at the
     * first result that settles the answer. Example: query {a=1,b=2} against tag {a=1,b=3} stops
     * at a and matches with operator 1, but stops at b and fails otherwise. A query with no
     * properties never matches.
     */
    private boolean compareMetaDataPropsToQuery(MetaData md, MetaDataSearchQuery query){
        
        if(md == null || query == null || query.getProperties() == null)
            return false;
        
        Properties qProp = query.getProperties();
        int op = query.getOperator();
        // operator 1: a single matching property is enough
        boolean atLeastOne = (op == 1);
        
        Properties mdProp = md.getProperties();
        Iterator it = query.getProperties().keySet().iterator();
        boolean matchFound = false;
        
        while(it.hasNext()){
            
            String key = (String)it.next();
            String vQuery = qProp.getProperty(key);
            // A key missing from the tag gives null, which never equals the query value.
            String vMetaData = mdProp.getProperty(key);
            
            matchFound = vQuery.equals(vMetaData);
            
            if(matchFound && atLeastOne || 
               !matchFound && !atLeastOne){
                
                break;
            }
        }
        
        return matchFound;
    }
    
    /**
     * Delegates to the builder; nothing here is cached or registered.
     */
    public MetaData loadMetaData(Object object){
        
        return repBuilder.loadMetaData(object);
    }
    
    public void saveMetaData(MetaData md){
    
    		saveMetaData(md, null);
    }
    
    /**
     * Links the tag under each tag in the context's include set, making those its parents, then
     * stores it in the system or user map, records its flag and saves it through the builder. With
     * a null context or an empty include set no parent links are made. The parents are linked as
     * system tags and each must already exist in the builder.
     */
    public void saveMetaData(MetaData md, UserContext userContext){
        
        if(md == null)
            return;
        
        // Runs before the tag is stored here; each link made also saves the repository.
        addXplgObjMetaData(MetaDataManager.METADATA_TYPE, md.getId(), userContext, true, true);
        
        if(md.isSystemMetaData()){
            
            systemMetaDatas.put(md.getId(),md);
        }
        else{
            
            userMetaDatas.put(md.getId(),md);
        }
        
        // Must be set together with the store above: lookups from object keys and queries resolve
        // the map through this flag and skip ids without it.
        metaDataToType.put(md.getId(), new Boolean(md.isSystemMetaData()));
        repBuilder.saveMetaData(md);
    }
    
    public void saveMetaDataRepository(){
        
        repBuilder.saveMetaDataRepository();
    }
    
    /**
     * Removes a tag and all its links under globalLock. With removeAllMembers, the objects
     * carrying only this tag are deleted first. Then the member maps, the stored tag, its flag and
     * its id in every object's set are cleared; the builder deletes the tag and saves, and the
     * dashboard alert for "MetaData-<id>" is removed.
     */
    public void removeMetaData(String metaDataId, boolean systemMetaData, boolean removeAllMembers){
        
        synchronized(globalLock){

            // Must come before the mappings are cleared below, since deleteMetadataMembers finds
            // the members through them.
            if(removeAllMembers){
                
                deleteMetadataMembers(metaDataId, removeAllMembers);
            }
            
            if(Configuration.getInstance().isCluster() && CHECK_FOR_CHANGED){ 
                
                repBuilder.checkForChanged();
            }
            
            metaDataToXplgObjects.remove(metaDataId);
            sourceQueriesMetaDataToXplgObjects.remove(metaDataId);
            
            if(systemMetaData){
                
                systemMetaDatas.remove(metaDataId);
            }
            else{
                
                userMetaDatas.remove(metaDataId);
            }
            
            metaDataToType.remove(metaDataId);
            // Strips the id from every object key in both mappings; without this, objects would
            // still list the deleted tag.
            removeMetaDataForXplgObject(metaDataId);
            repBuilder.deleteMetaData(metaDataId, systemMetaData);
            repBuilder.saveMetaDataRepository();
            
            DashboardAlertsManager.getInstance().removeVerifier("MetaData-" 
                    + metaDataId);
        }
    }
    
    /**
     * Deletes each direct member of the tag, excluding source-query members, through the owner of
     * its type. Module and Log members go to deleteModuleMember and all others to
     * deleteNonModuleMember. A child tag carrying only this tag is removed through removeMetaData,
     * so removal cascades down the tag tree.
     */
    private void deleteMetadataMembers(String metaDataId, boolean removeChildren){
            
        HashSet members = getXplgObjectsByMetaData0(metaDataId, false);
        
        if(members != null){
            
            Iterator membersIterator = members.iterator();
            ArrayList membersList = new ArrayList();
            String typeAndId = null;
            String type = null;
            String id = null;
            int seperatorIndex = -1;
            
            // Copies the members into a list first, so the loop walks a snapshot that changes to
            // the stored set cannot disturb.
            while(membersIterator.hasNext()){
                
                membersList.add(membersIterator.next());
            }
            
            for(int i = 0; i < membersList.size(); i++){
                
                typeAndId = (String)membersList.get(i);
                seperatorIndex = typeAndId.indexOf("-");
                type = typeAndId.substring(0, seperatorIndex);
                id = typeAndId.substring(seperatorIndex+1);
                
                if(type.equals(MODULE_TYPE) || type.equals(LOG_TYPE)){
                    
                    deleteModuleMember(type, id);
                }
                else{
                    
                    deleteNonModuleMember(type, id, removeChildren);
                }
            }
        }
    }
    
    /**
     * Deletes a module or log only when it carries exactly one system tag, found with ancestor
     * search, so an object also tagged elsewhere survives. The object is removed from its parent
     * module; one without a parent module, such as a root, is kept.
     */
    private void deleteModuleMember(String type, String id){
            
        HashSet metaDatas = getMetaDatasByXplgObjectAndType(type,id,true,true);
        if(metaDatas != null && metaDatas.size() == 1){
            try{
                     
                SiteManagment mgmt = SiteManagment.getInstance();
                SiteAdministrator admin = SiteManagment.getAdminInstance();
   
                if(type.equals(MODULE_TYPE)){
                    
                    Module module = mgmt.getModuleFromId(id);
                    
                    
                    if(module != null){
                    
                        Module parent = mgmt.getParentModule(id);
                                
                        if(parent != null){
                            
                            admin.removeModule(module, parent);
                        }
                    }
                }
                else if(type.equals(LOG_TYPE)){
                    
                    LogBrowsingManager lbm = mgmt.getLogBrowserManager(id);

                    if(lbm != null){
                        
                        
                        Module parent = mgmt.getParentModule(id);
                        
                        if(parent != null){
                            
                            admin.removeLogBrowser(lbm, parent);
                        }
                    }
                }
            }
            catch(Exception e){
                
                ;
            }
        }
        
    }
    
    /**
     * Applies the same exactly-one-tag rule as deleteModuleMember, then dispatches to the manager
     * that owns the type; removeChildren is passed only to the verifier manager. Workspace,
     * DataSession and TransactionParadigm are matched but nothing is deleted for them, and other
     * types are left as is.
     */
    public void deleteNonModuleMember(String type, String id, boolean removeChildren){
        
        HashSet metaDatas = getMetaDatasByXplgObjectAndType(type,id,true,true);
        if(metaDatas != null && metaDatas.size() == 1){
            try{
                SiteManagment mgmt = SiteManagment.getInstance();
                if(type.equals(VERIFIER_TYPE)){
                    mgmt.getVerifierManager().removeVerifier(id, removeChildren);
                }
                else if(type.equals("Account")){
                    AddressBook.getInstance().removeAccount(id);
                }
                else if(type.equals(REPORT_TYPE)){
                    ReportsManager.getInstance().removeReport(id);
                }
                else if(type.equals("Template")){
                    mgmt.getTemplateManager().removeUserTemplate(id);
                }
                else if(type.equals("Task")){
                    XpoTaskManager.getInstance().removeTask(id);
                }
                else if(type.equals("Scheduler")){
                    ZalmeRioScheduleFactory.getSchdulingManager().removeScheduleOp(id);
                }
                else if(type.equals("ConfigImage")){
                    ConfigurationImageManager.getInstance().removeConfigurationImage(id);
                }
                else if(type.equals("XplgNode")){
                    
                    mgmt.getCloudMgr().removeXplgNode(id);
                }
                else if(type.equals(MetaDataManager.METADATA_TYPE)){
                    
                    // A tag member carrying only this tag is removed as a system tag together with
                    // its own members; this recursion is what cascades removal down the tag tree.
                    removeMetaData(id, true, true);
                }
                else if(type.equals("Widget")){
                    
                    ZalmeRioWidgetsManager.getIntsance().removeWidgetsView((UserContext) null, "portal", id);
                }
                else if(type.equals("SavedSearches")){
                    
                    SearchHistoryManager.getInstance().deleteSavedSearch(null, id);
                }
                else if(type.equals("GlobalFilter")){
                    
                    GlobalFilters.getInstance().removeFilterSet(id, null);
                }
                else if(type.equals("TransactionParadigm") ||
                        type.equals("DataSession") ||
                        type.equals(WORKSPACE_TYPE)){
                    
                    ;
                }
            }
            catch(Exception e){
                ;
            }
        }
    }
    
    /**
     * Clears the tag's member links, its children map and its id in every object's set. Unlike
     * removeMetaData it keeps the tag itself and its flag, leaves the builder untouched and saves
     * nothing.
     */
    public void clearMetaDataMapping(String metaDataId,boolean systemMetaData){
        
        metaDataToXplgObjects.remove(metaDataId);
        sourceQueriesMetaDataToXplgObjects.remove(metaDataId);
        removeMetaDataChildrenMap(metaDataId);
        removeMetaDataForXplgObject(metaDataId);
    }
    
    /**
     * Removes the id from every object's set in both mappings and drops keys left empty. Empty
     * keys are collected first and removed after the scan, because removing from a HashMap while
     * iterating its key set would throw ConcurrentModificationException.
     */
    private void removeMetaDataForXplgObject(String metaDataId){
        
        Iterator it = xplgObjectToMetaData.keySet().iterator();
        HashSet set = null;
        ArrayList keysToRemove = new ArrayList();
        String key = null;
        
        while(it.hasNext()){
            
            key = (String)it.next();
            set = (HashSet)xplgObjectToMetaData.get(key);
            
            if(set != null){
                
                set.remove(metaDataId);
            }
            
            if(set != null && set.isEmpty()){
                
                keysToRemove.add(key);
            }
        }
        
        for(int i = 0; i < keysToRemove.size(); i++){
            
            xplgObjectToMetaData.remove(keysToRemove.get(i));
        }
        
        /*
         * remove metadata from source queries mapping as well
         */
        it = sourceQueriesXplgObjectToMetaData.keySet().iterator();
        keysToRemove = new ArrayList();

        while(it.hasNext()){
            
            key = (String)it.next();
            set = (HashSet)sourceQueriesXplgObjectToMetaData.get(key);
            
            if(set != null){
                
                set.remove(metaDataId);
            }
            
            if(set != null && set.isEmpty()){
                
                keysToRemove.add(key);
            }
        }
        
        for(int i = 0; i < keysToRemove.size(); i++){
            
            sourceQueriesXplgObjectToMetaData.remove(keysToRemove.get(i));
        }
    }

    /**
     * Links with save, doRemove and ancestor search all on.
     */
    public void addXplgObjMetaData(String type, String id, String metaDataId, boolean systemMetaData){
        
        addXplgObjMetaData(type,id,metaDataId,systemMetaData,true);
    }
    
    /**
     * Links the object to every tag in the context's include set; a null context or an empty
     * include set does nothing.
     */
    public void addXplgObjMetaData(String type, String id, UserContext userContext, boolean systemMetaData, boolean save){

		    if(userContext == null || userContext.getIncludeSet() == null || userContext.getIncludeSet().isEmpty()){
        		
        		return;
        }
		
    		Iterator it = userContext.getIncludeSet().iterator();
    		
    		while(it.hasNext()){
    				
		        String metaDataId = (String)it.next(); 
		        addXplgObjMetaData(type, id, metaDataId, systemMetaData, save);
    		}
    }
    
    public void addXplgObjMetaData(String type, String id, String metaDataId, boolean systemMetaData, boolean save){
        
        addXplgObjMetaData(type,id,metaDataId,systemMetaData,save,true);
    }
    
    public void addXplgObjMetaData(String type, String id, String metaDataId,
                                   boolean systemMetaData, boolean save, boolean doRemove){
    
    		addXplgObjMetaData(type,id,metaDataId,systemMetaData,save,doRemove,true);
    }	
    
    /**
     * Links an object to a tag in both directions and can save. Nothing happens when an argument
     * is null, the builder has no such tag, or the object already carries the tag. With
     * searchInAncestors an inherited tag counts, so an object under a tagged module is not tagged
     * again directly. Example: ("Log","42","md1") adds "md1" under "Log-42" and "Log-42" under
     * "md1".
     */
    public void addXplgObjMetaData(String type, String id, String metaDataId,
                                   boolean systemMetaData, boolean save, boolean doRemove, boolean searchInAncestores){
        
        // The cluster check runs only when saving, so internal calls with save off skip it.
        if(save && Configuration.getInstance().isCluster() && CHECK_FOR_CHANGED){ 
            
            repBuilder.checkForChanged();
        }
        
        if(type == null || id == null || metaDataId == null){
            
            return;
        }
        
        if(repBuilder.metaDataExists(metaDataId,systemMetaData) == false){
            
            return;
        }

        String[] currApps = getMetaDataIdsByXplgObjectAndType(type,id,searchInAncestores);

        if(currApps != null){
            
            for(int i = 0; i < currApps.length; i++){
                
                if(currApps[i].equals(metaDataId)){
                    
                    return;
                }
            }
        }
        
        // Clears any leftover link between the two, in both mapping kinds, without saving or
        // checking for changes, before the new link is added.
        if(doRemove){
        
        		removeXplgObjectMetaData(type,id,metaDataId,systemMetaData,save,false);
        }
        
        String s = type + "-" + id;
        HashSet  set = (HashSet)xplgObjectToMetaData.get(s);
        
        if(set == null){
            
            set = new HashSet();
            xplgObjectToMetaData.put(s, set);
        }
        
        set.add(metaDataId);
        
        HashSet xplgObjSet = (HashSet)metaDataToXplgObjects.get(metaDataId);
        
        if(xplgObjSet == null){
            
            xplgObjSet = new HashSet();
            metaDataToXplgObjects.put(metaDataId, xplgObjSet);
        }
        
        xplgObjSet.add(s);
        
        // Persists the whole repository and flags the jobs configuration for update;
        // removeModuleMemberFromParentsApplication passes false and relies on the save of the
        // removal that follows it.
        if(save){
            
            repBuilder.saveMetaDataRepository();
            ZalmeRioJobsConfiguration.getInstance().setNeedToBeUpdate(true);
        }
    }
 
    public void removeXplgObjectMetaDataByType(String type, String id, boolean systemMetaData){
    			     
    }
    
    public void removeXplgObjectMetaData(String type, String id, UserContext userContext, boolean systemMetaData){
    
    		removeXplgObjectMetaData(type,id,userContext,systemMetaData, true);
    }
    
	/**
	 * Unlinks the object from each tag in the context's include set, or from every known tag when
	 * the context is null or its include set is empty.
	 */
	public void removeXplgObjectMetaData(String type, String id, UserContext userContext, boolean systemMetaData, boolean save){
    	
    	Iterator it = null;
    	
    	if(userContext == null || userContext.getIncludeSet() == null || userContext.getIncludeSet().isEmpty()){
    		
    		it = metaDataToType.keySet().iterator();
    	}
    	else{
    		
    		it = userContext.getIncludeSet().iterator();
    	}
    	
		
		while(it.hasNext()){
				
		    String metaDataId = (String)it.next(); 
		    removeXplgObjectMetaData(type, id, metaDataId, systemMetaData, save, true);
		}
    }
    
    
    public void removeXplgObjectMetaData(String type, String id, String metaDataId,boolean systemMetaData){
    
    		removeXplgObjectMetaData(type,id,metaDataId,systemMetaData, true, true);
    }
    
    /**
     * Unlinks an object from one tag with the given system flag in every map, and saves only when
     * the direct maps changed. A Log with no direct links may carry the tag through an ancestor
     * module. In that case the tag is pushed down to that module's other members and removed from
     * the module, leaving the log untagged.
     */
    public void removeXplgObjectMetaData(String type, String id, String metaDataId,boolean systemMetaData, boolean save, boolean checkForChange){
        
        if(checkForChange && Configuration.getInstance().isCluster() && CHECK_FOR_CHANGED){ 
            
            repBuilder.checkForChanged();
        }
        
        if(type == null || id == null || metaDataId == null){
            
            return;
        }
        
        boolean needToSave = false;
        
        String s = type + "-" + id;
        HashSet set = (HashSet)xplgObjectToMetaData.get(s);
        
        if(set != null){
        		
        	Iterator it = set.iterator();
        	
        	while(it.hasNext()){
        				
        			String mdId = (String)it.next();
        			
		            Boolean sys = (Boolean)metaDataToType.get(mdId);
		            
		            if(sys == null){
		                
		                continue;
		            }
		            
		            // Breaks right after removing: the set was changed outside its iterator, so
		            // another next() would throw ConcurrentModificationException.
		            if(mdId.equals(metaDataId) && sys.booleanValue() == systemMetaData){
		            		
		            		boolean removed = set.remove(mdId);
		            		
		            		if(needToSave == false && removed)
		            				needToSave = true;
		            		break;
		            }
        	}
        }
        else if(type.equals(LOG_TYPE)){
        	
        	needToSave = removeModuleMemberFromParentApplication(id,metaDataId,systemMetaData, save, checkForChange);
        }
        
        // An object key whose set became empty is dropped, so the map holds no empty sets.
        if(set != null && set.isEmpty()){
            
            set = null;
            
            Object o = xplgObjectToMetaData.remove(s);
            
            if(needToSave == false && o != null)
        				needToSave = true;
        }
        
        /*
         * remove metadata from source queries mapping as well
         */    
			  set = (HashSet)sourceQueriesXplgObjectToMetaData.get(s);
			        
			  // Source-query links are updated the same way but never set needToSave, since
			  // nothing here saves those maps.
			  if(set != null){
			        		
			    	Iterator it = set.iterator();
			        	
			      while(it.hasNext()){
			        				
			        	String mdId = (String)it.next();
			        			
					    Boolean sys = (Boolean)metaDataToType.get(mdId);
					            
					    if(sys == null){
					                
					    		continue;
					    }
					            
					    if(mdId.equals(metaDataId) && sys.booleanValue() == systemMetaData){
					            		
					    		set.remove(mdId);
					        break;
					    }
			        }
			  }
			        
			  if(set != null && set.isEmpty()){
			            
					set = null;
					sourceQueriesXplgObjectToMetaData.remove(s);
			  }        
        
        // Reverse direction: the key is removed from the tag's member set, and that set stays even
        // when empty.
        set = (HashSet)metaDataToXplgObjects.get(metaDataId);
        
        if(set != null){
            
            boolean removed = set.remove(type + "-" + id);
            
            if(needToSave == false && removed){
            
            		needToSave = true;
            }
        }
        
         /*
         * remove metadata from source queries mapping as well
         */    
				set = (HashSet)sourceQueriesMetaDataToXplgObjects.get(metaDataId);
				        
				if(set != null){
				            
				   set.remove(type + "-" + id);
				}
        
        
        // Saves only when asked to and something in the direct maps actually changed.
        if(save && needToSave)
        		repBuilder.saveMetaDataRepository();
    }
    
    /**
     * Handles a log whose tag is inherited. Among its ancestors, found through ModuleMembersUtil,
     * the first module in set order that is a direct member of the tag has its members retagged,
     * except the log itself and the ancestor path, and then loses the tag. Example: module M
     * tagged md1 holds logs L1 and L2; removing L1 tags L2 directly and untags M. Returns false
     * when nothing was done or on error.
     */
    protected boolean removeModuleMemberFromParentApplication(String id, String metaDataId,boolean systemMetaData, boolean save, boolean checkForChange){
    	
    	HashSet set = (HashSet)metaDataToXplgObjects.get(metaDataId);
    	
    	if(set == null || set.isEmpty()){
				
				return false;
        }
    	
    	boolean removed = false;
    	HashSet<String> ancestors = new HashSet<String>();
        ModuleMembersUtil.getAllParents(null, id, ancestors, false, true);
        
        if(ancestors.size() > 0){
        	
        	Iterator<String> it = ancestors.iterator();
        	
        	while(it.hasNext()){
        		
        		String parentId = it.next();
        		String key = "Module-" + parentId;
        		
        		if(set.contains(key)){
        			
        			try{
        			
	        			// The retagging must run before the ancestor is untagged; each new link is
	        			// made without ancestor search, so it is not skipped even though the
	        			// ancestor still has the tag.
	        			removeModuleMemberFromParentsApplication(ancestors,parentId,parentId,id,metaDataId,systemMetaData);
	        			removeXplgObjectMetaData(MODULE_TYPE, parentId, metaDataId, systemMetaData,save, checkForChange);
	        			removed = true;
	        			break;
        			}
        			catch(Exception e){
        				
        				log.error("Failed to remove module member " + id + " from application " + metaDataId + " of parent " + parentId,e);
        				break;
        			}
        		}
        	}
        }
        
        return removed;
    }
        
    
    /**
     * Walks down from parentModuleId: members that are ancestors of id are entered rather than
     * tagged, and every other member except id gets the tag directly, so the tag reaches exactly
     * the siblings along the path. Links are made without saving, without removing first and
     * without ancestor search.
     */
    public void removeModuleMemberFromParentsApplication(HashSet ancestors, String topModuleId, String parentModuleId,String id, String metaDataId,boolean systemMetaData) throws Exception{
    	
    	SiteManagment mgmt = SiteManagment.getInstance();
    	Module parentModule = mgmt.getModuleFromId(parentModuleId);
    	
    	if(parentModule != null){
    				
    			List moduleMembers = parentModule.getModuleMembers();
    			
    			for(int i = 0; i < moduleMembers.size(); i++){
    					
    					ModuleMember mm = (ModuleMember)moduleMembers.get(i);
    					String mmId = mm.getId();
    					
							if(ancestors.contains(mmId)){
								
								removeModuleMemberFromParentsApplication(ancestors,topModuleId,mmId,id,metaDataId,systemMetaData);
								continue;
							}
							if(!mmId.equals(id)){
								
								// Ancestor search must stay off here, because the ancestor being
								// untagged still carries the tag, which would make every member
								// look already tagged.
								addXplgObjMetaData(mm.getType(),mmId,metaDataId,systemMetaData,false,false,false);
							}
    			}    					
    	}
    }
    
    /**
     * Returns a clone of whichever side is non-null, or null when both are null. When both exist,
     * meta2's properties overwrite meta1's on equal keys and the permissions are merged by
     * ModuleMemberPermissions.mergePermissions. Example: {color=red,a=1} with {color=blue} gives
     * {color=blue,a=1}. On failure the error is logged and whatever result was built so far is
     * returned, possibly null.
     */
    public static MetaData mergeMetaData(MetaData meta1, MetaData meta2){
        
        MetaData result = null;
        
        try{
            
            if(meta1 == null && meta2 == null){
                
                return null;
            }
            
            if(meta1 == null){
                
                result = (MetaData)meta2.clone();
            }
            else if(meta2 == null){
                
                result = (MetaData)meta1.clone();
            }
            else{
                
                result = (MetaData)meta1.clone();
                
                Properties props = result.getProperties();
                Properties prop2 = meta2.getProperties();
                Iterator it = prop2.entrySet().iterator();
                Map.Entry entry = null;
                
                while(it.hasNext()){
                    
                    entry = (Map.Entry)it.next();
                    String key = (String)entry.getKey();
                    String value = (String)entry.getValue();
                    props.put(key,value);
                }
                
                result.setProperties(props);
                ModuleMemberPermissions perms1 = result.getPermissions();
                ModuleMemberPermissions perms2 = meta2.getPermissions();
                

                        ModuleMemberPermissions perms = ModuleMemberPermissions
                                .mergePermissions(perms1, perms2);
                        result.setPermissions(perms);
                                
                
            }
        }
        catch(Exception e){
            
            log.error("failed to merge meta datas", e);
        }
        
        return result;
    }
    
    public ModuleMemberPermissions getDefaultPermissions(){
        
        // Returns the configured permissions when present; otherwise a new object is built on each
        // call.
        if(defPermissions != null){
            
            return defPermissions;
        }
        
        //by default it is editable by:
        //administrators and all users.
        ModuleMemberPermissions permissions = new ModuleMemberPermissions();
        String[] editNames = {"All","administrators"};
        permissions.setEditMembers(Arrays.asList(editNames));
        return permissions;
    }

    /**
     * Fills modules and logs, mapping id to id, with the members of every root module that carry
     * no tag of their own, working on a clone of each root. A failure on one root is logged and
     * the next root is still processed.
     */
    public void getNonAssociatedModuleMembers(UserContext userContext, HashMap modules,HashMap logs, boolean recurse){

        SiteManagment mgmt = SiteManagment.getInstance();
        Module[] rootModules = mgmt.getRoots();

        Module mod = null;

        for(int i = 0; i < rootModules.length; i++){
            
            try{
                
            		mod  = (Module)rootModules[i].clone();
            }
            catch(CloneNotSupportedException e){
            		
            		log.error("Failed to clone root module", e);
            }
   
            try{
                
            		updateModuleMember(userContext,mod,modules,logs,recurse,mod);
            }
            catch(Exception e){
                
                log.error("Failed to update module " + mod,e);
            }
        }
    }


    /**
     * Returns true when member was recorded or, for a module, when something under it was. A
     * module with a direct tag is skipped with its whole subtree. Without recurse, any module
     * other than root is recorded whole without looking inside. With recurse, its members as
     * returned for the context are visited last to first, and the module is recorded only if a
     * member was recorded and the module is not a root. A log is recorded when it has no direct
     * tag.
     */
    public boolean updateModuleMember(UserContext userContext, ModuleMember member, HashMap modules, HashMap logs, boolean recurse, Module root) throws Exception{

        SiteManagment mgmt = SiteManagment.getInstance();

        if(member == null){

            return false;
        }

        HashSet rootIds = mgmt.getRootsIds();

        if(member.getType().equals(MODULE_TYPE)){

            // Direct lookup only, so a module whose tag is inherited from a parent still counts as
            // untagged here.
            HashSet set = getMetaDatasByXplgObject(MetaDataManager.MODULE_TYPE,member.getId());

            if(set != null && !set.isEmpty()){

                return false;
            }

            if(!recurse && !member.getId().equals(root.getId())){

                modules.put(member.getId(),member.getId());
                return true;
            }

            Module mod = mgmt.getModuleFromId(member.getId());

            List members = new LinkedList(mod.getModuleMembers(userContext));

            ModuleMember mm = null;
            boolean added = false;

            for(int i = members.size()-1; i >= 0; i--){

                mm = (ModuleMember)members.get(i);

                if(updateModuleMember(userContext,mm,modules,logs,recurse, root)){

                    added = true;
                }
            }

            // Example: for an untagged module M under a root, holding an untagged log L, L is
            // recorded and so M is recorded too; a root itself is never recorded.
            if(added && rootIds != null && !rootIds.contains(member.getId())){

                modules.put(member.getId(),member.getId());
                return true;
            }

            return false;
        }
        else{

            HashSet set = getMetaDatasByXplgObject(MetaDataManager.LOG_TYPE,member.getId());

            if(set != null && !set.isEmpty()){

                return false;
            }

            logs.put(member.getId(),member.getId());
            return true;
        }
    }    

    /**
     * The builder's last update time, or -1 with no builder.
     */
    public long lastUpdate(){
        
        if(repBuilder != null){
            
            return repBuilder.lastUpdate();
        }
        
        return -1;
    }

    /**
     * True when the tag has a member of that type and id, direct or from a source query; for
     * example ("md1","Log","42") looks for "Log-42".
     */
    public boolean containsObject(String mdId, String type, String id){

        String[] ids = getXplgObjectIdsByMetaDataAndType(mdId,type);

        if(ids == null)
            return false;

        for(int i = 0; i < ids.length; i++){

            if(ids[i].equals(id))
                return true;
        }

        return false;
    }

    /**
     * Returns whether the builder saw repository changes. Only when it did not, and the property
     * allows it, are the source-query maps considered. A pending request forces a rebuild;
     * otherwise, after a first rebuild, the module members are checked and a changed last-modified
     * value forces one. The rebuild is still subject to the minimum interval.
     */
    public boolean checkForUpdate(){

        boolean result = repBuilder.checkForChanged();

        if(result == false && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("metadataManager.updateSourceQueries.checkForUpdate",true)){

            if(needToUpdateSourceQueries){

                needToUpdateSourceQueries = false;
                updateSourceQueries(true);
            }
            else if(lastMemberModified != -1){

                ModuleMemberChecker moduleMemberChecker = ModuleMemberChecker.getInstance();
                moduleMemberChecker.update();
                long lastModified = moduleMemberChecker.getLastMemberModified();

                if(lastModified != lastMemberModified){

                    updateSourceQueries(true);
                }
            }
        }

        return result;
    }
    
    public HashMap getMetaDataObjectsChildrens() {
    	
    		return metaDataObjectsChildrens;
    }
    
    /**
     * Creates the per-tag map on first use, then stores or overwrites the pair.
     */
    public void setMetaDataObjectsChildrens(String mdId, String key, String value) {
    		
    				HashMap childsPerMdMap = (HashMap)metaDataObjectsChildrens.get(mdId);
    				if(childsPerMdMap == null){
    					childsPerMdMap = new HashMap();
    					metaDataObjectsChildrens.put(mdId, childsPerMdMap);
    				}
    				childsPerMdMap.put(key, value);
    }
    
    /**
     * Null when nothing was stored for the tag.
     */
    public HashMap getMetaDataChildrenMap(String mdId){
    		
    		return ((HashMap)metaDataObjectsChildrens.get(mdId));
    }
    
    public void removeMetaDataChildrenMap(String mdId){
    		
    		if(mdId == null){
    				
    				return;
    		}
    		metaDataObjectsChildrens.remove(mdId);
    }
    
    /**
     * Visible system tags with at least one direct member key, such as "Log-42", in filtersIds;
     * source-query members are not looked at. Each tag is added once.
     */
    public HashSet<MetaData> getMetaDataByFilterObjects(UserContext userContext, HashSet<String> filtersIds){
    	
    	HashSet<MetaData> set = new HashSet<MetaData>();
    	MetaData[] metas = getAllSystemMetaDatas(userContext);

    	if (metas == null) {

			return set;
        }        	

        HashSet<String> objects = null;
        Iterator objectsIt = null;
        String objId = null;
        
        for (int i = 0; i < metas.length; i++) {
        		
        		MetaData metaData = metas[i];
    		    objects = (HashSet<String>)metaDataToXplgObjects.get(metaData.getId());
				if(objects != null){
					objectsIt = objects.iterator();
					while(objectsIt.hasNext()){
						
						objId = (String)objectsIt.next();
						if(filtersIds.contains(objId)){
							set.add(metaData);
							break;
						}
					}
						
				}
        }
        return set;
    }
    
	/**
	 * An empty query or "*" returns every visible tag name. Otherwise the text from "apptag." up
	 * to the first separate word "in" is split on commas, and each name is expanded to its direct child tags;
	 * the named tag itself is not included. Queries without "apptag." are reported as errors.
	 */
	public SearchUtil.SourcesQueryResponse getMetadatasListFromInputQuery(SearchUtil.SourcesQueryRequest sourcesQueryRequest, UserContext userContext) {

		ArrayList<String> sourceTags = new ArrayList<String>();
        SearchUtil.SourcesQueryResponse response = new SearchUtil.SourcesQueryResponse();
	    HashMap<String, Collection<String>> sourcesByType = new HashMap<String, Collection<String>>();
   
	    if (sourcesQueryRequest.getSourcesQuery() == null || sourcesQueryRequest.getSourcesQuery().equals("") || sourcesQueryRequest.getSourcesQuery().equals("*")) {
	    		
	    		List<MetaData> sysMetas = null;
	    		// The context's visibility applies, so hidden tags are not listed.
	    		sysMetas = Arrays.asList(getAllSystemMetaDatas(userContext));
	    		
	    		for (MetaData meta : sysMetas) {
	    			
	    			sourceTags.add(meta.getName());
	            }
			
	        }
	        else {
	            String query = sourcesQueryRequest.getSourcesQuery();
	            if(query.contains("apptag.")){
	            	// Drops everything before the first "apptag.", so for "x apptag.Billing,
	            	// apptag.Ops" the rest starts at "apptag.Billing".
	            	query = query.substring(query.indexOf("apptag."));
	            	// Cuts at the first separate word "in" after "apptag.", so letters inside
	            	// a tag name are kept.
	            	if(query.contains("in"))
	            		query = query.split("\\s+in(\\s|$)", 2)[0];
		    		// Example: "apptag.Billing, apptag.Ops" splits into "apptag.Billing" and "
		    		// apptag.Ops"; the text after the first dot is then kept, trimmed, giving
		    		// "Billing" and "Ops".
		    		String[] tags = query.split(",");
			
	            	for(String tag : tags){
			    		
	            		tag = tag.substring(tag.indexOf(".") + 1).trim();
	            		MetaData meta = getMetaDataByName(tag);
	            		// Unknown names yield nothing and no error. Children come from the tag's
	            		// "MetaData" members, skipping the tag's own id, and only system children
	            		// are listed.
	            		String[] metas = (meta != null ? getXplgObjectIdsByMetaDataAndType(meta.getId(), "MetaData") : null);
	            		if(metas != null){
	            			for (String metaId : metas) {
	            				if (!metaId.equals(meta.getId())) {
	            					MetaData m = getMetaData(metaId);
	            					if (m != null) {
	            						sourceTags.add(m.getName());
	            					}
	            				}
	            			}
	            		}
			        }
	            	
	            }
	            else{
	                response.setError(true);
	    		    response.setErrorMessage("apptags query by metadata with source query no supported: " + sourcesQueryRequest.getSourcesQuery());
	            }
	        }
	
		    // The "apptags" entry is always set, and is empty on error.
		    sourcesByType.put("apptags", sourceTags);
		    response.setSourcesByType(sourcesByType);
		
		    return response;
	}
	
	/**
	 * Links each system tag whose id starts with "regulation_" and does not end in a digit under
	 * the tag named "Regulations". Example: "regulation_abc" is linked, but "regulation_7" is not.
	 * Each link saves the repository, and a link already present, directly or through an ancestor
	 * tag, is left alone.
	 */
	public void connectAllRegulationMetasToParent(){
		
		MetaData[] sysMetas = getAllSystemMetaDatas(null);
		
		MetaData regMeta = getMetaDataByName("Regulations");
		
		for (MetaData meta : sysMetas) {
			
			if (meta.getId().startsWith("regulation_") && !Character.isDigit(meta.getId().charAt(meta.getId().length() - 1))) {
				
				addXplgObjMetaData(MetaDataManager.METADATA_TYPE, meta.getId(),regMeta.getId(), true);
			}
		}
	}

    public boolean isSourceQueriesInit() {
        return sourceQueriesInit;
    }

    public void setSourceQueriesInit(boolean sourceQueriesInit) {
        this.sourceQueriesInit = sourceQueriesInit;
    }

    public boolean isNeedToUpdateSourceQueries() {
        return needToUpdateSourceQueries;
    }

    public void setNeedToUpdateSourceQueries(boolean needToUpdateSourceQueries) {
        this.needToUpdateSourceQueries = needToUpdateSourceQueries;
    }

    /**
     * Rebuilds the source-query maps from each system tag's logs sources query. New maps are
     * filled locally and assigned at the end, so readers see either the old maps or the complete
     * new ones, and on failure the old maps stay. The finally block marks the maps initialized,
     * clears the rebuild thread and stamps the time whether or not the rebuild worked.
     */
    public void updateSourceQueries(boolean forceUpdate){

        if(isSourceQueriesInit() && !forceUpdate){
            return;
        }

		if(sourceQueriesXplgObjectToMetaData == null || sourceQueriesMetaDataToXplgObjects == null){
			
			return;
		}

        // A call from the thread already rebuilding returns at once, so a rebuild never nests
        // inside itself.
        if(updateSourceQueriesThread != null && updateSourceQueriesThread == Thread.currentThread()){

            return;
        }

        // Disabled by property: the maps are marked initialized without building anything.
        if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("metadataManager.updateSourceQueries.enabled",true) == false){

            setSourceQueriesInit(true);
            return;
        }

        // Throttle of 10000 ms by default: with the last rebuild at time t, a call at t+4000
        // returns without rebuilding, even when forced; a value of 0 or less turns the throttle
        // off.
        long minTimeFromLastUpdate = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("metadataManager.updateSourceQueries.minTimeFromLastUpdate",10000);

        if(minTimeFromLastUpdate > 0 && lastSourceQueriesUpdate > 0 && System.currentTimeMillis() - lastSourceQueriesUpdate < minTimeFromLastUpdate){

            return;
        }


        synchronized(sourceQueriesLock){

	        needToUpdateSourceQueries = false;

	        // Checked again under the lock, since another thread may have finished a rebuild while
	        // this one waited.
	        if(isSourceQueriesInit() && !forceUpdate){
	            return;
	        }

            if(updateSourceQueriesThread != null){

                return;
            }

            try{

                ModuleMemberChecker moduleMemberChecker = ModuleMemberChecker.getInstance();
                moduleMemberChecker.update();

                // Recorded before building, so checkForUpdate can later tell whether members
                // changed since this rebuild started.
                lastMemberModified = moduleMemberChecker.getLastMemberModified();
                updateSourceQueriesThread = Thread.currentThread();
                // These locals shadow the fields; the fields are replaced only at the end.
                HashMap sourceQueriesXplgObjectToMetaData = new HashMap();
                HashMap sourceQueriesMetaDataToXplgObjects = new HashMap();

                MetaData[] allSystemMetaDatas = getAllSystemMetaDatas();

                if(allSystemMetaDatas != null){

                    SearchQueryParseRequest req;
                    SearchQueryParseResponse response;
                    HashMap<String,String> sourcesToQueries;
                    String metaDataId;
                    String searchString;
                    String logId;

                    String metaDataLogIdToSearch;
                    HashSet metaDatasLogs;
                    HashSet metaDataModules;

                    // With the default true, queries that refer to "apptag." are skipped, so tags
                    // defined through other tags do not enter these maps.
                    boolean ignoreAppTag = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("metadataManager.updateSourceQueries.ignoreAppTag",true);

                    for(MetaData allSystemMetaData : allSystemMetaDatas){

                        searchString = allSystemMetaData.getLogsSourcesQuery();
                        if(StringUtil.isNotEmpty(searchString) && (ignoreAppTag == false || searchString.contains("apptag.") == false)){
                            metaDataId = allSystemMetaData.getId();
                            try{
                                // Turns a bare source filter into a full search: "host=a" becomes
                                // "* in host=a", while a query already starting with "* " is used
                                // as is.
                                if(searchString.startsWith("* ") == false){
                                    searchString = "* in " + searchString.trim();
                                }
                                req = new SearchQueryParseRequest(null, searchString);
                                req.setAddSourcesFolders(true);
                                response = SearchUtil.getSearchQueryParseResponse(req);
                                // A query that fails to parse is skipped for this tag only.
                                if((response.getErrorMessage() == null || response.getErrorMessage().length() <= 0)){
                                    sourcesToQueries = response.getSourcesToQueries();
                                    if(sourcesToQueries != null){
                                        // Ancestor modules of the matched sources are gathered
                                        // into one set; a source already in that set is not walked
                                        // again.
                                        HashSet<String> ancestors = new HashSet<String>();
                                        for(String s : sourcesToQueries.keySet()){
                                            if(ancestors.contains(s) == false){
                                                ModuleMembersUtil.getAllParents("rootModule", s, ancestors, true, false);
                                            }
                                        }
                                        // Ancestors that are themselves matched sources are
                                        // removed here and recorded below as plain members. The
                                        // rest are keyed "Module-Ancestor-<id>", which the
                                        // first-dash split elsewhere reads as type Module with id
                                        // "Ancestor-<id>".
                                        ancestors.removeAll(sourcesToQueries.keySet());
                                        for(String ancestor : ancestors){
                                            metaDataLogIdToSearch = MODULE_TYPE + "-Ancestor-" + ancestor;
                                            metaDatasLogs = (HashSet)sourceQueriesXplgObjectToMetaData.get(metaDataLogIdToSearch);
                                            if(metaDatasLogs == null){
                                                metaDatasLogs = new HashSet();
                                                sourceQueriesXplgObjectToMetaData.put(metaDataLogIdToSearch,metaDatasLogs);
                                            }
                                            metaDatasLogs.add(metaDataId);

                                            metaDataModules = (HashSet)sourceQueriesMetaDataToXplgObjects.get(metaDataId);

                                            if(metaDataModules == null){
                                                metaDataModules = new HashSet();
                                                sourceQueriesMetaDataToXplgObjects.put(metaDataId,metaDataModules);
                                            }

                                            metaDataModules.add(metaDataLogIdToSearch);
                                        }

                                        ModuleMember moduleMember;
                                        String type = "";

                                        // Each matched source is keyed as a Module when
                                        // SiteManagment reports it as one, and as a Log otherwise,
                                        // and is linked in both directions.
                                        for(String s : sourcesToQueries.keySet()){
                                            logId = s;

                                            type = MetaDataManager.LOG_TYPE;
                                            moduleMember = SiteManagment.getInstance().getModuleMember(logId);

                                            if(moduleMember != null && moduleMember.getType().equals(MODULE_TYPE)){
                                                type = MetaDataManager.MODULE_TYPE;
                                            }

                                            metaDataLogIdToSearch = type + "-" + logId;
                                            metaDatasLogs = (HashSet)sourceQueriesXplgObjectToMetaData.get(metaDataLogIdToSearch);
                                            if(metaDatasLogs == null){
                                                metaDatasLogs = new HashSet();
                                                sourceQueriesXplgObjectToMetaData.put(metaDataLogIdToSearch,metaDatasLogs);
                                            }
                                            metaDatasLogs.add(metaDataId);

                                            metaDataModules = (HashSet)sourceQueriesMetaDataToXplgObjects.get(metaDataId);

                                            if(metaDataModules == null){
                                                metaDataModules = new HashSet();
                                                sourceQueriesMetaDataToXplgObjects.put(metaDataId,metaDataModules);
                                            }

                                            metaDataModules.add(metaDataLogIdToSearch);
                                        }
                                    }
                                }
                            }
                            catch(Exception e1){

                                // One tag's failure is logged, and the loop moves on to the next
                                // tag.
                                log.error("Failed to update app tag " + metaDataId + " with source query " + searchString, e1);
                            }
                        }
                    }
                }

                this.sourceQueriesXplgObjectToMetaData = sourceQueriesXplgObjectToMetaData;
                this.sourceQueriesMetaDataToXplgObjects = sourceQueriesMetaDataToXplgObjects;
            }
            catch(Throwable t){

                log.error("Failed to update source queries for app tags", t);
            }
            finally{

                setSourceQueriesInit(true);
                updateSourceQueriesThread = null;
                lastSourceQueriesUpdate = System.currentTimeMillis();
            }
        }
    }
    
    /**
     * Returns null while IGNORE_APPTAG_PERMISSION is set. Otherwise it merges the tags'
     * permissions; if that gives none, or only empty permissions, it moves to the direct parents
     * of the set and tries again, until permissions are found or no parents remain. Example: tags
     * with no permissions under a parent P that has some yield P's permissions.
     */
    public ModuleMemberPermissions getMetaDatasPermissions(HashSet mds) {
        
        if (!IGNORE_APPTAG_PERMISSION && mds!=null) {
            

                ModuleMemberPermissions result = null;
                
                //merge the permissions of the given meta datas
                MetaData merged = mergeMetaDatas(mds);
                
                if (merged!=null) {
                    
                    result = merged.getPermissions();
                }
                
            
                
                if (result!=null && result.isEmpty())
                    result = null;
                
                if (result!=null)
                    return result;
                
                
                // otherwise climb to the parents until permissions are found
                while ( result==null && CollectionUtils.isNotEmpty(mds)) {
                        
                    // Direct parents only, with the current tags removed, so each step climbs
                    // exactly one level.
                    mds = getMetaDatasParents(mds,false, true, null);
                            
                    result =  getMetaDatasPermissions(mds);
                    
                }
                
            
        
            return result;
       
        } 
        else {
            
            return null;
        }
    
    }
    /**
     * Null while IGNORE_APPTAG_PERMISSION is set. The tag lookup and permission search run on the
     * manager returned by SiteManagment, which need not be this instance.
     */
    public ModuleMemberPermissions getApptagsPermissions(String type, String id,
            boolean system, boolean searchInAncestors) {
        if (IGNORE_APPTAG_PERMISSION)
            return null;
        
        ModuleMemberPermissions result = null;
        MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
        
        HashSet metaDatas = metaDataMgr.getMetaDatasByXplgObjectAndType(type, id, system, searchInAncestors);
        
        if (CollectionUtils.isNotEmpty(metaDatas)) {
            result = metaDataMgr.getMetaDatasPermissions(metaDatas);
        }
        
        return result;
    }
    
}
