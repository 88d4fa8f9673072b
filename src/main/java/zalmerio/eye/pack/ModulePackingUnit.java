/*
 * Packs a module subtree into an archive and rebuilds it on import. On packing,
 * scanEntityForPackInfo walks the module's members and keeps only ids found in the verification
 * maps. It recurses through nested ModulePackingUnit and LogPackingUnit instances that all write
 * into one shared descriptor Document, and gathers their file and property entries into this
 * unit's pack list. On unpacking, the root unit reads meta/Descriptor.xml; each Module element
 * creates or reuses a module under the current parent, and each Log element is unpacked from its
 * directory and attached. One idsMapping object is passed through the whole recursion and records
 * old-to-new module and log ids.
 */
package zalmerio.eye.pack;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.DefaultJobStatusHandler;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * The ModulePackingUnit define a package format of the Module
 */



public class ModulePackingUnit extends PackingUnit
{
    public final static String MODULE_TAG = "Module";
    public final static String LOG_TAG = "Log";
    public final static String ID_ATT = "id";
    public final static String NAME_ATT =  "name";
    public final static String DESC_ATT = "description";
    public final static String DESCRIPTOR_NAME = "Descriptor.xml";

    /**
     * Only the root unit reads the descriptor file on import and attaches its element to the
     * Document on packing; nested units are created with false.
     */
    protected boolean isRoot = false;
    protected zalmerio.eye.Module module = null;
    public final static String ROOT_MODULE_ENTRY="rootModule";
    protected final String MODULES_PATH = "modules";
    
    /**
     * Keys are the member ids selected for packing; only containsKey is used, so the values do not
     * matter. The same map objects are handed down to nested module units.
     */
    protected HashMap logsMap = null;
    protected HashMap modsMap = null;
    
    
    /**
     * Element for this module inside docDescriptor; set by scanning when packing, or by the parent
     * unit (or the parsed file, for the root) before unpacking.
     */
    protected Element elemDescriptor = null;
    protected Document docDescriptor = null;
    
    
    public ModulePackingUnit()
    {
        super();
        logsMap = new HashMap();
        modsMap = new HashMap();
    }
    public void setModule(zalmerio.eye.Module _module)
    {
        module = _module;
    }
    
    /**
     * A null map is replaced by an empty one, so that category packs nothing instead of failing on
     * containsKey.
     */
    public void setVerificationMaps(HashMap logs , HashMap mods)
    {
        if(logs == null) logsMap = new HashMap();
        else logsMap = logs;
        
        if(mods == null) modsMap = new HashMap();
        else modsMap = mods;
    }
    
    public zalmerio.eye.Module getModule()
    {
        return module;
    }
    public void setId(String _id)
    {
        super.setId(_id);
    }
    public Element getElementDescriptor()
    {
        return elemDescriptor;
    }
    /**
     * Must be set before scanEntityForPackInfo, which creates elements from it; nested units
     * receive the parent's Document, so every Module and Log element belongs to one tree.
     */
    public void setDocument(Document docDesc)
    {
        docDescriptor = docDesc;
    }
    public Document getDocument()
    {
        return docDescriptor;
    }
    

    /**
     * (non-Javadoc)
     * @see zalmerio.eye.pack.PackingUnit#scanEntityForPackInfo()
     * 
     * This method scans the members of this module<br>
     * and packs only the logs and modules found in the verification maps.
     */
    public void scanEntityForPackInfo() throws Exception
    {
        zalmerio.eye.Module m = getModule();
        // A root unit for an ordinary module describes and scans its parent module instead, so the
        // archive's top element is the parent and the chosen module appears as one of its filtered
        // members. If the lookup throws, m keeps its value; if it returns null, the unit's own
        // module is restored.
        if(isRoot && !m.getId().equals(ROOT_MODULE_ENTRY))
        {
            try{ m = SiteManagment.getInstance().getParentModule(m.getId()); }catch(Exception e){}
            if(m == null) m = getModule();
        }
         
        elemDescriptor = docDescriptor.createElement(MODULE_TAG);
        elemDescriptor.setAttribute(ID_ATT, m.getId());
        elemDescriptor.setAttribute(NAME_ATT, m.getName());
        elemDescriptor.setAttribute(DESC_ATT, m.getDescription());
        
        // The descriptor is stored as meta/Descriptor.xml, the same path unpackFromData opens for
        // a root unit. The Document is only referenced here, so elements added later by nested
        // units still reach the archive when packAllToArchiveFile writes xmlInfo after the scan.
        xmlInfo = new XMLInfo();
        xmlInfo.name = "meta/"+DESCRIPTOR_NAME;
        xmlInfo.header = "topology descriptor for folder pack";
        xmlInfo.doc = getDocument();
        
        List members = m.getModuleMembers();
        ModuleMember mem = null;
        String path = "";
        String id ="";
        Element elem = null;
        
        
        // Saved so it can be put back after the loop, because each inner unit below temporarily
        // replaces this unit's status handler with one wrapping the inner unit's own JobStatus.
        JobStatusHandler handler = status.getStatuseHandler();
        LogsManager logsMgr = LogsManager.getInstance();

        for(int i = 0; i < members.size(); i++)
        {

            mem = (ModuleMember)members.get(i);
            id = mem.getId();
            
            
            elem = null;

            // The log map is checked first, so an id present in both maps is packed only as a log.
            if(logsMap.containsKey(id))
            {
	            // The member's type selects the concrete unit class through PackUnitFactory, and
	            // the result is cast to LogPackingUnit.
	            LogPackingUnit unit = (LogPackingUnit)PackUnitFactory.newInstance().getPackByType(mem.getType());
	            unit.setOnlyConfiguration(onlyConfiguration);
                unit.setFilesFromLast(getFilesFromLast());
                
                /** set the status of the inner unit **/
                JobStatus logStatus = unit.getStatus();
                if(logStatus != null) status.setStatusHandler(new DefaultJobStatusHandler(logStatus));
                /**set the status of the inner unit **/
                
                
	            try
		        {
                    // Online or offline request depending on isPackOnlineData; it is marked for
                    // update and bound to this member id before the log browser manager is
                    // fetched. A null manager skips the member and adds no Log element.
                    LbmRequest lbmRequest = (isPackOnlineData())?(logsMgr.getLoadOnlineLbmRequest()):(logsMgr.getLoadOfflineLbmRequest()); 
                    lbmRequest.setDoUpdate(true);
                    lbmRequest.setLbmId(id);
	                LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(id, lbmRequest);
	                if(lbm != null) 
	                {
	                    // The id after ZalmerioUtil.replaceAll with "*" and "" is used both for
	                    // the inner unit and for the Log element's id attribute, which unpacking
	                    // later uses to build the log directory path.
	                    id = ZalmerioUtil.replaceAll(id,"*","");
	                    unit.setRootPath(path);
	                    unit.setId(id);
	                    unit.setLogBrowsingManager(lbm);
	                    unit.setProperties(getProperties());
                        unit.setPackOnlineData(isPackOnlineData());
	                    unit.scanEntityForPackInfo();
	                    
	                    elem = docDescriptor.createElement(LOG_TAG);
	                    elem.setAttribute(ID_ATT,id);
	                    elemDescriptor.appendChild(elem);
	                    // The inner unit's meta and conf entries go into this pack list beside its
	                    // files; packAllToArchiveFile dispatches them by type, and a null entry
	                    // matches no instanceof check and is skipped.
	                    packsList.add(unit.metaInfo);
	                    packsList.add(unit.confEntry);
	                    packsList.addAll(unit.getPackList());
	                }
		            
	            }
	            catch(Exception e){e.printStackTrace();}
	            
            }
            else if(modsMap.containsKey(id))
            {
            	ModulePackingUnit modunit = (ModulePackingUnit)PackUnitFactory.newInstance().getPackByType(mem.getType());
            	// Sharing the Document, the verification maps and the flags keeps the nested
            	// unit's output in the same descriptor with the same filter. Its isRoot stays
            	// false, so it does not attach its element to the Document itself.
            	modunit.setDocument(getDocument());
            	modunit.setVerificationMaps(logsMap,modsMap);
            	modunit.setOnlyConfiguration(this.isOnlyConfiguration());
                modunit.setFilesFromLast(getFilesFromLast());
                
                /** set the status of the inner unit **/
                JobStatus modStatus = modunit.getStatus();
                if(modStatus != null) status.setStatusHandler(new DefaultJobStatusHandler(modStatus));
                /**set the status of the inner unit **/ 
                
            	try
            	{
            		// The nested unit scans the module looked up by id. Its element is then
            		// appended under this one and its collected entries are merged; its own
            		// xmlInfo is not added, because the shared Document is written through the
            		// root's xmlInfo.
            		zalmerio.eye.Module modToscan = SiteManagment.getInstance().getModuleFromId(id);
            		modunit.setModule(modToscan);
            		modunit.scanEntityForPackInfo(); 
            		
            		 elem = modunit.getElementDescriptor();
            		 elemDescriptor.appendChild(elem);
            		 packsList.addAll(modunit.getPackList());
            		
             	}
             	catch(Exception e){e.printStackTrace();}	
            }
        }
        // Only the root attaches the top Module element to the Document, which unpackFromData
        // later reads back with getFirstChild.
        if(isRoot) 
        {
            docDescriptor.appendChild(elemDescriptor);
        }

        // Restores the handler saved before the loop, undoing the replacements made for inner
        // units.
        status.setStatusHandler(handler);    // restore the handler
    }
    
    public void setIsRoot(boolean root)
    { 
        isRoot = root;
    }
    
    
    public void setElementDescriptor(Element _elem)
    {
        elemDescriptor = _elem;
    }
    
    
    /**
     * (non-Javadoc)
     * @see zalmerio.eye.pack.PackingUnit#unpackFromData(java.lang.String)
     */
    public void unpackFromData(String directory) throws Exception
    {
        unpackFromData(directory, new PackingUnitIdsMaps());    
    }
    
    
	/**
	 * Imports the module described by elemDescriptor under getModule(), which acts as the parent;
	 * without a parent nothing is imported. A failure inside one child element is logged, and the
	 * loop continues with the next child.
	 */
	public void unpackFromData(String directory, PackingUnitIdsMaps idsMapping) throws Exception
    {
		// A null mapping is replaced so the recursion can always record ids.
		if(idsMapping == null){
			idsMapping = new PackingUnitIdsMaps();
		}
		
        // Only the root locates the descriptor on disk; nested units already received their
        // element from the caller through setElementDescriptor.
        if(isRoot)
        {
            File dirConf = new File(directory+"/meta/");
            File descfile = new File(dirConf,DESCRIPTOR_NAME);
            if(!descfile.exists()) throw new Exception("The file is not a valid export Module archive.");
            
            Document doc = XMLUtil.parseXML(descfile.getAbsolutePath());
            elemDescriptor = (Element)doc.getFirstChild();
        }
        String name ="";
        String description = "";
        String id = null;
        zalmerio.eye.Module mod = null;
        
        zalmerio.eye.Module parent = getModule();
        if(parent == null)return;
        description = elemDescriptor.getAttribute(DESC_ATT);
        name = elemDescriptor.getAttribute(NAME_ATT);
        id = elemDescriptor.getAttribute(ID_ATT);
        String oldId = id;
        boolean isNewName = false;
        
        // A "module_<id>" property renames the module on import. Example: with id "m7", name "Ops"
        // and property module_m7=Sales, the name becomes Sales and the id is cleared, so no
        // existing module is reused by id. forceCreateChild is also set, and every child unit
        // below inherits it, so the whole subtree is created anew.
        if(getProperties() != null && id != null)
        {
            String newName = getProperties().getProperty("module_"+id);
            if(name != null && newName != null && !name.equals(newName))
            {
                name = newName;
                id = "";
                isNewName = true;
                forceCreateChild = true;    // forces to create new subtree
            }
        }
        
        // The root's top element (the parent module at packing time) and the root entry are not
        // recreated; their children are imported straight into the target parent. Otherwise a
        // module is created or reused, and the old id is mapped to the resulting id.
        if(!isRoot && !id.equals(ROOT_MODULE_ENTRY))
        {
            mod = createModule(name,description,parent,id, isNewName);
            if(idsMapping.getModulesIdsMapping() != null) idsMapping.getModulesIdsMapping().put(oldId, mod.getId());
        }
        else mod = parent;
        
        
        NodeList list = elemDescriptor.getChildNodes();
        Element e = null;
        ModulePackingUnit modunit = null;
        LogPackingUnit logunit = null;
        String logDir = null;
        String lid = null;
        
        Node n = null;
        // Only element children are handled, which skips whitespace text between tags.
        for(int i = 0; i < list.getLength(); i++)
        {
            n = list.item(i);
            if(n.getNodeType() == Node.ELEMENT_NODE)
            {
                e = (Element)n;
                try
                {
                	if(e.getTagName().equals(MODULE_TAG))
                    {
                        // Each child unit inherits the import flags and properties and takes the
                        // created or reused module as its parent, so the tree is rebuilt level by
                        // level with the same idsMapping.
                        modunit = new ModulePackingUnit();
                        modunit.setOverrideConfImage(isOverrideConfImage());
                        modunit.setOnlyConfiguration(isOnlyConfiguration());
                        modunit.setProperties(getProperties());    
                        modunit.setForceCreateChild(isForceCreateChild());
                        
                        modunit.setModule(mod);
                        modunit.setImport(isImport());
                        
	                    modunit.setElementDescriptor(e);
	                    modunit.unpackFromData(directory, idsMapping);
                    }
                    else if(e.getTagName().equals(LOG_TAG))
                    {
                        logunit = new LogPackingUnit();
	                    lid = e.getAttribute(ID_ATT);
	                    // Logs are looked up under logs/<id>/ first, and under <id>/ at the
	                    // archive root otherwise. The canonical-path check rejects ids that
	                    // resolve outside the directory, for example "../x"; that exception is
	                    // caught by the outer handler and logged as a module failure.
	                    logDir = directory+"/logs/"+lid+"/";
	                    File dir = new File(logDir);
	                    if(!dir.exists()) logDir = directory+"/"+lid+"/";
	                    if(!isInsideDirectory(new File(directory+"/"), new File(logDir)))
	                        throw new Exception("Invalid log id in module descriptor: "+lid);
                        
                        
                      try
                      {
                          logunit.setOverrideConfImage(isOverrideConfImage());
	                      logunit.setOnlyConfiguration(isOnlyConfiguration());
	                      logunit.setProperties(getProperties());   
                          logunit.setForceCreateChild(isForceCreateChild());
	                      
	                      logunit.setImport(isImport());
	                      logunit.unpackFromData(logDir, idsMapping);
	                      
	                      // With override, addLog may give the log the id of a same-named member
	                      // of the module; the ids from before and after addLog are recorded as a
	                      // key-value pair in the log mapping.
	                      if(isOverrideConfImage())
	                      {
	                          String newId = logunit.getLogBrowsingManager().getId();
	                          addLog(logunit.getLogBrowsingManager(), mod,true);
	                          idsMapping.getLogIdsMapping().put(newId,logunit.getLogBrowsingManager().getId());
	                      }
	                      else addLog(logunit.getLogBrowsingManager(), mod,false);
	                       
                      }
                      catch(Exception exce){log.error("Failed to import log.",exce);}
                    }
                }
                catch(Exception exc)
                {
                    log.error("Failed to import module:"+mod.getName()+"-",exc);
                }
            }
        }
        
    }
    
    /**
     * Compares canonical paths, so "." and ".." are resolved before the test. The separator is
     * appended before the prefix test: with base /data/a, the target /data/ab is rejected while
     * /data/a/ab is accepted. Equal paths count as inside.
     */
    private static boolean isInsideDirectory(File base, File target) throws IOException
    {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if(targetPath.equals(basePath)) return true;
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }
    
    /**
     * <br> If modid equal null or empty then it create a new Module by a given
     * name and description otherwise it create by given id.<br> The created
     * Module then added to the parent Module.
     * 
     * @param name the module name
     * @param _desc the module description
     * @param parent the parent module
     * @param modid member id that identify an existing module
     */
    protected zalmerio.eye.Module createModule(String name,String _desc, zalmerio.eye.Module parent, String modid, boolean isNewName)
    {
        // First choice: reuse the module already registered under the packed id, but only when
        // overriding and not forced to create. A lookup error or a null result falls through.
        if(modid != null && !modid.equals("") && isOverrideConfImage() && !isForceCreateChild())
        {
            try
            {
                zalmerio.eye.Module mod  = SiteManagment.getInstance().getModuleFromId(modid);
                if(mod != null) return mod;
            }
            catch(Exception e){}
        }
        
        // look for an existing member of the parent with the same name
        if(name != null && !isNewName && isOverrideConfImage() )
        {
            List list = parent.getModuleMembers();
            for(int i = 0; i < list.size(); i++)
            {
                if(((ModuleMember)list.get(i)).getName().equals(name))
                {
                    String newModId = ((ModuleMember)list.get(i)).getId();
                    try
                    {
                        zalmerio.eye.Module mod  = SiteManagment.getInstance().getModuleFromId(newModId);
                        if(mod != null) return mod;
                    }
                    catch(Exception e){}
                }
            }
        }
        
        // Last choice: a new module, which keeps the packed id under the same conditions as the
        // first choice. It is added to the parent fetched again by id; any failure returns null.
        zalmerio.eye.Module mod = new zalmerio.eye.Module();
        mod.setDescription(_desc);
        mod.setName(name);
        
        if( (modid != null && !modid.equals("")) && isOverrideConfImage() && !isForceCreateChild())
            mod.setId(modid);
        
        try
        {
            SiteManagment.getAdminInstance().addModule(mod,SiteManagment.getInstance().getModuleFromId(parent.getId()));
            return mod;
        }
        catch(Exception e){return null;}
    }
    
    /**
     * Returns false when the lookup or the removal throws, and true otherwise.
     */
    protected boolean deleteModule(String id, zalmerio.eye.Module parent)
    {
        try
        {
            zalmerio.eye.Module mod  = SiteManagment.getInstance().getModuleFromId(id);
            SiteManagment.getAdminInstance().removeModule(mod,SiteManagment.getInstance().getModuleFromId(parent.getId()));
            return true;
        }
        catch(Exception e)
        {
        	
        	
        	return false;
        }
    }
    
    /**
     * When useLogName is set, the first non-Module member of the parent with the log's name gives
     * its id to lbm before addLogBrowser is called. Returns lbm's id afterwards, or null if
     * anything throws.
     */
    protected String addLog(LogBrowsingManager lbm, zalmerio.eye.Module parent, boolean useLogName)
    {
        try
        {
            SiteManagment mgmt = SiteManagment.getInstance();
            SiteAdministrator admin = SiteManagment.getAdminInstance();
            
            List list = parent.getModuleMembers();
            
            if(useLogName)
            {
	            boolean found = false;
	            for(int i = 0; !found && i < list.size(); i++)
	            {
	                ModuleMember member = (ModuleMember)list.get(i);
	                if(member.getName().equals(lbm.getName()) && !member.getType().equals("Module"))
	                {
	                    lbm.setID(member.getId());
	                    found = true;
	                }
	            }
            }
            String[] lbmIds = null;
            String lbmId = admin.addLogBrowser(lbm, mgmt.getModuleFromId(parent.getId()));
            if(lbmId != null && lbmId.length() > 0)
            {
                lbmIds = new String[1];
                lbmIds[0] = lbmId;
                
                
            }
            
        }
        catch(Exception e)
        {
            return null;
        }
        return lbm.getId();
    }
}
