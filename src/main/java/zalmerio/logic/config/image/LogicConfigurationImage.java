/*
 * Extends the base configuration image with the sets of workspace, project and transaction ids to
 * export, held in a PackingUnitIdsMaps taken from the image's packing unit. When these sets are
 * supplied, each transaction is traced through its routines to atomic paradigms and their log
 * browsing managers. That trace fills the inherited logsToExp and modsToExp maps with each log and
 * every ancestor module. The three id sets are written to and read from XML beside the base
 * configuration, cloned on copy, and handed with the log and module maps to the packing unit.
 */
package zalmerio.logic.config.image;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.image.ConfigurationImage;
import zalmerio.config.image.ConfigurationPublisher;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.pack.PackUnitFactory;
import zalmerio.eye.pack.PackingUnit;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.atomic.data.AtomicModelParadigm;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.routine.data.AtomicRoutineParadigm;
import zalmerio.logic.routine.data.RoutineParadigm;

public class LogicConfigurationImage extends ConfigurationImage {

    public static final String LOGIC_CONFIGURATION_IMAGE_TAG = "LogicConfigurationImage";
    public static final String WORKSPACES_ELE = "Workspaces";
    public static final String WORKSPACE_ELE = "Workspace";

    public static final String PROJECTS_ELE = "Projects";
    public static final String PROJECT_ELE = "Project";

    public static final String TRANSACTIONS_ELE = "Transactions";
    public static final String TRANSACTION_ELE = "Transaction";

    public static final String LOGIC_CONFIGURATION_IMAGE = "LogicConfigurationImage";

    /**
     * Never null once the constructor finishes, because a new empty instance is used when the
     * packing unit has none.
     */
    protected PackingUnitIdsMaps idsMaps =null;
    
    public LogicConfigurationImage() {
        super();

        // The packing unit is looked up by the same type string that getType returns.
        confImagePackingUnit = (LogicConfigurationImagePackingUnit) PackUnitFactory.newInstance()
                .getPackByType(LOGIC_CONFIGURATION_IMAGE);
        idsMaps = getConfImagePackingUnit().getPackingUnitIdsMap();
        if (idsMaps==null)
            idsMaps = new PackingUnitIdsMaps();
    }
    
    
    /**
     * Stores the maps as given and then derives the logs and modules to export. If that derivation
     * throws, the error is logged and false is returned, but the maps stay set.
     */
    public boolean setTransProjsWorkspacesMap(HashMap transactions,HashMap projects,HashMap workspaces) {
        idsMaps.setTransactionsIdsMapping(transactions); 
        idsMaps.setProjectsIdsMapping(projects); 
        idsMaps.setWorkspacesIdsMapping(workspaces);
        
        try {
            updateLogsFromTransactions();
        }catch(Exception e) {
            log.error("failed to update modules and logs from transactions" ,  e);
            return false;
        }
        
        return true;
    }

    /**
     * Returns true unless some traced paradigm names a non-empty data source node; a node id such
     * as "n1" turns it false. The node check runs before the manager check, so even a paradigm
     * without a log browsing manager can turn the result false. Only ZalmeRioAtomicParadigm
     * instances contribute logs.
     */
    private boolean updateLogsFromTransactions() throws Exception {
        
        boolean usingOnlyLocalLogs = true;
        
        // With no transaction map nothing is traced, and the result stays true.
        if (idsMaps.getTransactionsIdsMapping()==null)
            return usingOnlyLocalLogs;
        
         AtomicConfigurationManager atomicMgr = ConfigMgr.getInstance().getAtomicConfigManager();
        
        Iterator it = idsMaps.getTransactionsIdsMapping().keySet().iterator();
        while(it.hasNext()) {
            String tranId = (String)it.next();
            RoutineParadigm[] routines = BrainConfigurationRepository.getRepository().getRoutineParadigmsByTransactionParadigmId(tranId);
            for(int i=0;i<routines.length;i++) {
                // Every routine is cast to AtomicRoutineParadigm, so any other routine type throws
                // ClassCastException, which setTransProjsWorkspacesMap turns into false.
                AtomicRoutineParadigm routine = (AtomicRoutineParadigm)routines[i];
                String atomicParadigmId = routine.getAtomicParadigmID();
                AtomicModelParadigm amp = atomicMgr.getParadigmById(atomicParadigmId);
                
                if (amp instanceof ZalmeRioAtomicParadigm) {
                    ZalmeRioAtomicParadigm xplgAtomic = (ZalmeRioAtomicParadigm)amp;
                    String nodeId = xplgAtomic.getDateSource().getNodeId();
                    if (nodeId!=null && nodeId.length()>0)
                        usingOnlyLocalLogs = false;
                    LogBrowsingManager lbm  = (LogBrowsingManager) xplgAtomic.getLbm() ;
                    if (lbm == null) continue;
                    // Keyed by log id, so a log reached from several transactions is stored once.
                    logsToExp.put(lbm.getId(), lbm.getId());
                    Module parentModule = SiteManagment.getInstance().getParentModule(lbm.getId());
                    updateLogsFromTransactions(parentModule);
                    
                }
                
    
            }
        
        }
        
        return usingOnlyLocalLogs;
    }
    
    /**
     * Records the module and climbs its parents until it reaches one with no parent or one already
     * recorded. Example: module M2 under M1, with M1 having no parent, adds M2 then M1. A later
     * log under M2 stops at once because M2 is already present, so shared ancestors are not walked
     * twice.
     */
    private void updateLogsFromTransactions(Module  mod) throws Exception {
        if (modsToExp.containsKey(mod.getId()))
            return;
        modsToExp.put(mod.getId(),mod.getId());
        Module parentModule = SiteManagment.getInstance().getParentModule(mod.getId());
        if (parentModule!=null)
            updateLogsFromTransactions(parentModule);
        
    }
    
    
    /**
     * Clones the base object, then gives the copy its own cloned module and a new map of cloned
     * publishers keyed by each publisher's id. If any step throws, the error is logged and the
     * copy is returned as far as it got, or null when the first clone fails.
     */
    public ConfigurationImage copy() {
        LogicConfigurationImage image = null;
       try {
           
       image = (LogicConfigurationImage)super.clone();
       // The copy gets its own idsMaps holding clones of this image's maps.
       image.idsMaps = (PackingUnitIdsMaps)idsMaps.clone();
       
       image.module = (Module)module.clone();
       
       image.publishersMap = new HashMap();
       Iterator iter = publishersMap.values().iterator();
       while(iter.hasNext()) {
           ConfigurationPublisher publisher = (ConfigurationPublisher)iter.next();
           publisher = (ConfigurationPublisher)publisher.clone();
           image.publishersMap.put(publisher.getId(), publisher);
       }
       
       
       }catch(Exception e) {
           log.error("Failed to copy ConfigurationImage ",e);
       }
       return image;
       
    }
    
    /**
     * Appends Workspaces, Projects and Transactions elements after the base content, with one
     * child per id holding the id in an "id" attribute. Values are written rather than keys, which
     * gives the same ids for maps built as id-to-id. Output order follows the hash map, not
     * insertion order.
     */
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        
        Element workspacesElem = doc.createElement(WORKSPACES_ELE);
        Element wsElem = null;
        
        Iterator iter = idsMaps.getWorkspacesIdsMapping().values().iterator();
        while(iter.hasNext()) {
            String wsId = (String)iter.next();
            wsElem = doc.createElement(WORKSPACE_ELE);
            wsElem.setAttribute("id",wsId);
            workspacesElem.appendChild(wsElem);
        }
        elem.appendChild(workspacesElem);
        
        
        Element projectsElem = doc.createElement(PROJECTS_ELE);
        Element projectElem = null;
        Iterator iter1 = idsMaps.getProjectsIdsMapping().values().iterator();
        while(iter1.hasNext()) {
            String wsId = (String)iter1.next();
            projectElem = doc.createElement(PROJECT_ELE);
            projectElem.setAttribute("id",wsId);
            projectsElem.appendChild(projectElem);
        }
        elem.appendChild(projectsElem);
        
        Element transactionsElem = doc.createElement(TRANSACTIONS_ELE);
        Element transactionElem = null;
        Iterator iter2 = idsMaps.getTransactionsIdsMapping().values().iterator();
        while(iter2.hasNext()) {
            String tranId = (String)iter2.next();
            transactionElem = doc.createElement(TRANSACTION_ELE);
            transactionElem.setAttribute("id",tranId);
            transactionsElem.appendChild(transactionElem);
        }
        elem.appendChild(transactionsElem);
        
        
        return elem;
    }
    
    /**
     * Each of the three maps is replaced by a new empty one before reading, so a section missing
     * from the XML leaves that set empty instead of keeping old ids. getElementsByTagName matches
     * at any depth below the section element.
     */
    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        
        idsMaps.setWorkspacesIdsMapping( new HashMap());
        Element workspacesElem = XMLUtil.getElementByTagName(elem, WORKSPACES_ELE);
        if (workspacesElem!=null) {
            NodeList nl = workspacesElem.getElementsByTagName(WORKSPACE_ELE);
            Element wsElem = null;
            for (int i=0;i<nl.getLength();i++) {
                wsElem = (Element)nl.item(i);
                String id = wsElem.getAttribute("id");
                idsMaps.getWorkspacesIdsMapping().put(id, id);
            }
            
        }
        
        idsMaps.setProjectsIdsMapping(new HashMap());
        Element projectsElem = XMLUtil.getElementByTagName(elem, PROJECTS_ELE);
        if (projectsElem!=null) {
            NodeList nl = projectsElem.getElementsByTagName(PROJECT_ELE);
            Element projectElem = null;
            for (int i=0;i<nl.getLength();i++) {
                projectElem = (Element)nl.item(i);
                String id = projectElem.getAttribute("id");
                idsMaps.getProjectsIdsMapping().put(id, id);
            }
            
        }
        
        idsMaps.setTransactionsIdsMapping(new HashMap());
        Element transactionsElem = XMLUtil.getElementByTagName(elem, TRANSACTIONS_ELE);
        if (transactionsElem!=null) {
            NodeList nl = transactionsElem.getElementsByTagName(TRANSACTION_ELE);
            Element tranElem = null;
            for (int i=0;i<nl.getLength();i++) {
                tranElem = (Element)nl.item(i);
                String id = tranElem.getAttribute("id");
                idsMaps.getTransactionsIdsMapping().put(id, id);
            }
            
        }
        
    }
    
    public String getType() {

        return LOGIC_CONFIGURATION_IMAGE;
    }
    
    /**
     * Passes the inherited log and module maps, then the accounts, transactions, projects and
     * workspaces maps, in that order, to the packing unit.
     */
    public void updatePackingUnitMaps(PackingUnit pu) {
        ((LogicConfigurationImagePackingUnit)pu).setVerificationMaps(logsToExp, modsToExp, idsMaps.getAccountsIdsMapping(), idsMaps.getTransactionsIdsMapping() ,idsMaps.getProjectsIdsMapping() ,idsMaps.getWorkspacesIdsMapping() );
    }

    public PackingUnitIdsMaps getIdsMaps() {
        return idsMaps;
    }


    
}
