/*
 * Packs one metadata definition for export and restores it on import. When packing,
 * scanEntityForPackInfo turns the metadata set through setMeta into an XML descriptor element and
 * a pack entry for its configuration file, and packMetaRepositoryFile adds the repository map
 * file. updateMapsByMetaData records, in a shared PackingUnitIdsMaps, every object tagged with the
 * metadata along with the modules and logs they depend on. When unpacking, the configuration is
 * read back from the extracted directory, renamed if it clashes with an existing metadata, saved,
 * and its object links are re-created through the ids in the shared maps.
 */
package zalmerio.eye.pack;

import java.io.File;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.meta.XMLMetaDataRepositoryBuilder;

public class MetaDataPackingUnit extends PackingUnit{
	
	
	public final static String METADATA_TAG = "MetaData";
	public final static String ID_ATT = "id";
	public final static String NAME_ATT = "name";
	public final static String DESC_ATT = "description";
	public final static String META_DIR = "metaDatas/";
	
	
	/**
	 * Built from docDescriptor by scanEntityForPackInfo but not attached to any node here; callers
	 * reach it through getElemDescriptor.
	 */
	protected Element elemDescriptor = null;
	protected Document docDescriptor = null; 
	protected MetaData meta = null;
	/**
	 * Must be set through setMetaId before unpacking, because it names both the folder and the
	 * file of the packed configuration.
	 */
	protected String metaId = "";
	/**
	 * Together with the inherited overrideConfImage flag, decides whether an imported metadata is
	 * saved under its own id or under a freshly generated id.
	 */
	protected boolean metaExist = false;
	
	
	
	public boolean isMetaExist() {
		return metaExist;
	}

	public void setMetaExist(boolean metaExist) {
		this.metaExist = metaExist;
	}

	public MetaDataPackingUnit(){

	}
	
	@Override
	public void scanEntityForPackInfo(){
		// Both the metadata and the descriptor document must be set first; otherwise nothing is
		// packed.
		if ((meta == null)||(docDescriptor == null)){
			return;
		}
		File conf = null;
		try {
			String confPath = MetaDataManager.META_DATA_CONF_DIR +"system/"+meta.getId() + ".xml";
			if (confPath == null)
				return;
			
			conf = new File(confPath);

		}
		catch (Exception e) {
			
		}
		
		elemDescriptor = docDescriptor.createElement(METADATA_TAG);
		elemDescriptor.setAttribute(ID_ATT, meta.getId());
		elemDescriptor.setAttribute(NAME_ATT, meta.getName());
		elemDescriptor.setAttribute(DESC_ATT, meta.getDescription());
		
		
		confEntry = new PackInfo();
		confEntry.file=conf;
		// For a metadata with id "m1" and a config file named "m1.xml", the entry name is
		// "metaDatas/m1/conf/m1.xml" and its path is "metaDatas/m1". This is exactly where
		// unpackFromData looks for the file.
		confEntry.name = META_DIR +meta.getId()+"/conf/"+conf.getName();
		confEntry.path = META_DIR +meta.getId();
		packsList.add(confEntry);
		
		
	}
	
	
	public void packMetaRepositoryFile(){
		File metaRepository = null;
		try{
			String repPath = XMLMetaDataRepositoryBuilder.META_DATA_MAP_FILE;
			if (repPath == null)
				return;
			metaRepository = new File(repPath);
		}catch (Exception e) {
		
		}
		PackInfo repEntry = new PackInfo();
		repEntry.file= metaRepository;
		repEntry.name= META_DIR + metaRepository.getName();
		repEntry.path= META_DIR + metaRepository.getName();
		packsList.add(repEntry);
	}
	
	/**
	 * Each member string holds a type and an id joined by a dash, split at the first dash only.
	 * For example, "Report-12" gives type "Report" and id "12", and "Log-a-b" gives "Log" and
	 * "a-b". Strings without a dash are skipped.
	 */
	public void updateMapsByMetaData(PackingUnitIdsMaps idsMap){
		MetaDataManager  metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		if (meta != null){
			String[] members = metaDataMgr.getXplgObjectsByMetaData(meta.getId());
			if (members == null)
				return;
			for (int i = 0; i < members.length; i ++){
				int indx = members[i].indexOf('-');
				if (indx != -1){
					String type = members[i].substring(0, indx);
					String id = members[i].substring(indx+1, members[i].length());
					updateMaps(type, id, idsMap,true);
				
				}
			}
		}
	}
	
	
	/**
	 * Returns the id that the maps assign to a packed object, or the id itself when the type is
	 * unknown or the id has no entry. For example, a "Report" with id "12" mapped to "40" gives
	 * "40". Note that "DataSession" ids are looked up in the projects mapping.
	 */
	public String updateMetaDataByMaps (PackingUnitIdsMaps idsMap,String type, String id){
		
		if (type.equals("Verifier")){
			if (idsMap.getVerifiersIdsMapping().containsKey(id))
				return (String) idsMap.getVerifiersIdsMapping().get(id);
		}
		else if (type.equals("Account")){
			if (idsMap.getAccountsIdsMapping().containsKey(id))
				return (String) idsMap.getAccountsIdsMapping().get(id);
		}
		else if (type.equals("Report")){
			if (idsMap.getReportsIdsMapping().containsKey(id))
				return (String) idsMap.getReportsIdsMapping().get(id);
		}
		else if (type.equals("Template")){
			if (idsMap.getTemplatesIdsMapping().containsKey(id))
				return (String) idsMap.getTemplatesIdsMapping().get(id);
		}
		else if (type.equals("Task")){
			if (idsMap.getTasksIdsMapping().containsKey(id))
				return (String) idsMap.getTasksIdsMapping().get(id);
		}
		else if (type.equals("Scheduler")){
			if (idsMap.getSchedulersIdsMapping().containsKey(id))
				return (String) idsMap.getSchedulersIdsMapping().get(id);
		}
		
		else if (type.equals("Log")){
			if (idsMap.getLogIdsMapping().containsKey(id))
				return (String) idsMap.getLogIdsMapping().get(id);
		}
		
		else if (type.equals("Module")){
			if (idsMap.getModulesIdsMapping().containsKey(id))
				return (String) idsMap.getModulesIdsMapping().get(id);
		}
		else if (type.equals("Wizard")){
			if (idsMap.getWizardsIdsMapping().containsKey(id))
				return (String) idsMap.getWizardsIdsMapping().get(id);
		}
		
		else if (type.equals("TransactionParadigm")){
			if (idsMap.getTransactionsIdsMapping().containsKey(id))
				return (String) idsMap.getTransactionsIdsMapping().get(id);
		}
		
		else if (type.equals("DataSession")){
			if (idsMap.getProjectsIdsMapping().containsKey(id))
				return (String) idsMap.getProjectsIdsMapping().get(id);
		}
		
		else if (type.equals("Workspace")){
			if (idsMap.getWorkspacesIdsMapping().containsKey(id))
				return (String) idsMap.getWorkspacesIdsMapping().get(id);
		}
		
		return id;
	}
	
	
	/**
	 * Records identity entries (id to itself) for one object. A log also pulls in its parent
	 * module, without that module's members. A module with attachAllModuleMembers set pulls in all
	 * its members, recursing into submodules. Any exception ends the call quietly and keeps the
	 * entries already added.
	 */
	protected void updateMaps(String type, String id,PackingUnitIdsMaps idsMap, boolean attachAllModuleMembers){
		try{
			if (type.equals("Verifier")){
				idsMap.getVerifiersIdsMapping().put(id,id);
			}
			else if (type.equals("Account")){
				idsMap.getAccountsIdsMapping().put(id, id);
			}
			else if (type.equals("Report")){
				idsMap.getReportsIdsMapping().put(id, id);
			}
			else if (type.equals("Template")){
				idsMap.getTemplatesIdsMapping().put(id, id);
				
			}
			else if (type.equals("Task")){
				idsMap.getTasksIdsMapping().put(id, id);
				
			}
			else if (type.equals("Scheduler")){
				idsMap.getSchedulersIdsMapping().put(id, id);
				
			}
			else if (type.equals("Log")){
				updateLogMap(id,idsMap);
				zalmerio.eye.Module modParent = SiteManagment.getInstance().getParentModule(id);
				updateMaps("Module",modParent.getId(),idsMap,false);
			}
			else if (type.equals("Module")){
				idsMap.getModulesIdsMapping().put(id, id);
				zalmerio.eye.Module mod = SiteManagment.getInstance().getModuleFromId(id);
				if (attachAllModuleMembers){
					List members = mod.getModuleMembers();
					ModuleMember mem = null;
					for (int i=0;i < members.size(); i++){
						mem = (ModuleMember)members.get(i);
						String memberId = mem.getId();
						if (mem.getType().equals("Module")){
							idsMap.getModulesIdsMapping().put(memberId, memberId);
							updateMaps("Module",memberId,idsMap,true);
						}
						else {
							updateLogMap(memberId,idsMap);
						}
						
					}
				}
				// Climbs the parent chain one module per call, adding each ancestor without its
				// members, and stops at "rootModule", which has no parent lookup.
				if (!id.equals("rootModule")){
					zalmerio.eye.Module modParent = SiteManagment.getInstance().getParentModule(id);
					idsMap.getModulesIdsMapping().put(modParent.getId(), modParent.getId());
					updateMaps("Module",modParent.getId(),idsMap,false);
				}
				
			}
			else if (type.equals("Wizard")){
				idsMap.getWizardsIdsMapping().put(id, id);
			}
			
			else if (type.equals("TransactionParadigm")){
				idsMap.getTransactionsIdsMapping().put(id, id);
			}
			
			else if (type.equals("DataSession")){
				idsMap.getProjectsIdsMapping().put(id, id);
			}
			
			else if (type.equals("Workspace")){
				idsMap.getWorkspacesIdsMapping().put(id, id);
			}
		}catch (Exception e) {
			
		}
		
		
	}
	
	@Override
	public void unpackFromData(String directory) throws Exception {
		// With a fresh, empty set of maps, every packed object id is relinked unchanged.
		unpackFromData(directory, null);
	}
	
	public void unpackFromData(String directory, PackingUnitIdsMaps idsMapping) throws Exception{
		
		boolean dataRepositoryFileExist = false;
		if (idsMapping == null)
			idsMapping = new PackingUnitIdsMaps();
		
		// A missing configuration file means the archive cannot be imported, so this fails with an
		// exception before any state changes.
		File dirConf = new File(directory+"/"+META_DIR+metaId+"/conf/"+metaId+".xml");
		if (!dirConf.exists()){
			throw new Exception("Invalid file. ZalmeRio did not find configuration entries in the file.");
		}
		
		File metaRepository = new File(directory + "/"+META_DIR+"xplgMetaDataRepository.xml");
		if (metaRepository.exists()){
			dataRepositoryFileExist = true;
		}
		
		
		XMLMetaDataRepositoryBuilder repBuilder = new XMLMetaDataRepositoryBuilder();
		// A separate manager holds the packed repository, so packed links are read apart from the
		// site's manager, which receives the saved results.
		MetaDataManager metaMng = new MetaDataManager();
		repBuilder.setMetaDataMgr(metaMng);
		
		
		meta = repBuilder.getMetaDataFromFile(dirConf);
		if (meta == null){
			return;
		}
		// Captured before any renaming, because the packed repository still files the objects
		// under the old id.
		String oldMetaId = meta.getId();
		// When the metadata already exists and overriding is off, it is saved under a new id and
		// name, and the mapping from old id to new id is recorded for other units to use.
		if ((metaExist)&&(!overrideConfImage)){
			createNextMetaId();
			idsMapping.getMetaDataIdsMapping().put(oldMetaId, meta.getId());
			SiteManagment.getInstance().getMetaDataMgr().saveMetaData(meta);
		}
		else{
			SiteManagment.getInstance().getMetaDataMgr().saveMetaData(meta);
		}
		
		
		if (dataRepositoryFileExist){
			repBuilder.loadMetaDataMap(metaRepository);
			String[] xplgObjects = metaMng.getXplgObjectsByMetaData(oldMetaId,false);
			// With no linked objects, this returns before the site repository is saved.
			if ((xplgObjects == null)||(xplgObjects.length == 0)){
				return;
			}
			for (int i=0;i < xplgObjects.length;i++){
				int indx = xplgObjects[i].indexOf('-');
				if (indx != -1){
					String type = xplgObjects[i].substring(0, indx);
					String id = xplgObjects[i].substring(indx+1, xplgObjects[i].length());
					// Ids that other units may have renamed during this import are translated
					// first, then linked to the metadata's current id, which may be the new one.
					String updatedId = updateMetaDataByMaps(idsMapping, type, id);
					SiteManagment.getInstance().getMetaDataMgr().addXplgObjMetaData(type, updatedId, meta.getId(), true);
				}
			}
			SiteManagment.getInstance().getMetaDataMgr().saveMetaDataRepository();
		}
		
		
		
	}
	
	
	/**
	 * Collects the ids and names of every system metadata, then bumps the id and the name
	 * separately until each is unused. For example, "meta3" with "meta4" already taken becomes
	 * "meta5".
	 */
	private void createNextMetaId() {
		
		MetaDataManager  metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		
		MetaData[] systemMetaDatas = metaDataMgr.getAllSystemMetaDatas();
		HashSet metaDataIds = new HashSet();
		HashSet metaDataNames = new HashSet();
		for (int i=0; i < systemMetaDatas.length; i++){
			metaDataIds.add(systemMetaDatas[i].getId());
			metaDataNames.add(systemMetaDatas[i].getName());
			
		}
		
		String newId = createNextId(meta.getId());
		while (metaDataIds.contains(newId)){
			newId = createNextId(newId);
		}
		
		String newName = createNextId(meta.getName());
		while (metaDataNames.contains(newName)){
			newName = createNextId(newName);
		}
		
		meta.setId(newId);
		meta.setName(newName);
		
		
	}

	private String createNextId(String id) {
		
		if (id == null || id.length() == 0) return id;
		// increments the trailing number, or appends "_1" when there is none
		Pattern pattern = Pattern.compile("\\w+?(\\d+)");
		Matcher matcher = pattern.matcher(id);
		if (matcher.matches()){
			String group = matcher.group(1);
			int start = matcher.start(1);
			BigInteger number = new BigInteger(group);
			return id.substring(0,start) + number.add(BigInteger.ONE);
		}
		else{
			return id + "_1";
		}
	}

	/**
	 * Records a log only when the site has a browsing manager for it. A merged log also adds its
	 * component logs, one level deep. Exceptions are swallowed.
	 */
	private  void updateLogMap(String id,PackingUnitIdsMaps idsMap){
		try{
			
			LogBrowsingManager  lbm = SiteManagment.getInstance().getLogBrowserManager(id);
			if (lbm == null)
				return;
			idsMap.getLogIdsMapping().put(id, id);
			if (lbm instanceof MergedLogBrowserManager){
				MergedLogBrowserManager  mergedLbm = (MergedLogBrowserManager)lbm;
				String[] logIds = mergedLbm.getLogBrowsersIds();
				if (logIds != null){
					
					for (int i = 0; i < logIds.length; i++){
						// Leaves any existing entry in place, so an id already remapped is not
						// reset to itself.
						if (!idsMap.getLogIdsMapping().containsKey(logIds[i]))
							idsMap.getLogIdsMapping().put(logIds[i], logIds[i]);
					}
					
				}
				
			}
		}catch (Exception e) {
			
		}
	}


	public Document getDocDescriptor() {
		return docDescriptor;
	}

	public void setDocDescriptor(Document docDescriptor) {
		this.docDescriptor = docDescriptor;
	}

	public Element getElemDescriptor() {
		return elemDescriptor;
	}

	public void setElemDescriptor(Element elemDescriptor) {
		this.elemDescriptor = elemDescriptor;
	}

	public MetaData getMeta() {
		return meta;
	}

	public void setMeta(MetaData meta) {
		this.meta = meta;
	}

	public String getMetaId() {
		return metaId;
	}

	public void setMetaId(String metaId) {
		this.metaId = metaId;
	}

	

}
