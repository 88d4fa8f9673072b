/*
 * Packs and restores a configuration image made of transaction paradigms, workspaces and data
 * sessions. Packing runs through scanEntityForPackInfo: it resolves the ids held in idsMaps
 * through the control manager, appends a workspaces descriptor to elemDescriptor, and collects
 * pack files from a TransactionPakingUnit. Unpacking runs through unpackFromData: it reads the
 * descriptor, restores properties, saves transactions, then saves workspaces and sessions.
 * saveTransactions fills paradigmIdsMap from imported to saved paradigm ids, and it must run
 * before saveWorkspacesAndSessions, which uses that map to relink each session to its
 * transactions.
 */
package zalmerio.logic.config.image;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.config.image.ConfigurationImagePackingUnit;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.model.LogicDirectedGraph;
import zalmerio.logic.pack.TransactionPakingUnit;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.admin.LogicDirectedGraphHelper;
import zalmerio.logic.ui.admin.UITransactionParadigmBuilder;
import zalmerio.logic.ui.admin.UITransactionParadigmHelper;
import zalmerio.logic.ui.admin.XMLDescriptorTransactionParadigmBuilder;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.Workspace;
import zalmerio.logic.ui.ctrl.admin.xml.CtrlMgrXMLHandler;
import zalmerio.logic.util.LogicMediaManager;

public class LogicConfigurationImagePackingUnit extends ConfigurationImagePackingUnit {
	/**
	 * Maps each imported transaction paradigm id to the id it has after saving; written by
	 * saveTransactions and read by saveWorkspacesAndSessions.
	 */
	protected HashMap paradigmIdsMap = new HashMap();
	/**
	 * Maps each imported data session id to its id after saving.
	 */
	protected HashMap dataSessionsIdsMap = new HashMap();
	/**
	 * Maps each imported workspace id to its id after saving.
	 */
	protected HashMap workspacesIdsMap = new HashMap();
	
	private static final Logger log = Logger.getLogger(LogicConfigurationImagePackingUnit.class);

	public LogicConfigurationImagePackingUnit() {
		super();

	}

	/**
	 * Log and module maps go to the superclass; each other map replaces its idsMaps mapping only
	 * when non-null, so passing null keeps the current mapping.
	 */
	public void setVerificationMaps(
			HashMap logs,
			HashMap mods,
			HashMap accounts,
			HashMap trans,
			HashMap projects,
			HashMap workspaces
			) {
		super.setVerificationMaps(logs, mods);

		if (accounts != null) idsMaps.setAccountsIdsMapping(accounts);
		if (trans != null) idsMaps.setTransactionsIdsMapping(trans);
		if (projects != null) idsMaps.setProjectsIdsMapping(projects);
		if (workspaces != null) idsMaps.setWorkspacesIdsMapping(workspaces);
	}

	/**
	 * Each call sets at most one field, so the caller passes the descriptor element, the document
	 * and the ids maps in separate calls; null and any other type are ignored.
	 */
	public void setData(Object obj) throws Exception {

		if(obj == null) return;

		if (obj instanceof Element) elemDescriptor = (Element)obj;
		else if(obj instanceof Document) docDescriptor = (Document)obj;
		else if (obj instanceof PackingUnitIdsMaps) idsMaps = (PackingUnitIdsMaps)obj;

	}

	/**
	 * Needs idsMaps, docDescriptor and elemDescriptor set beforehand through setData; the first id
	 * that cannot be resolved aborts the whole scan with an exception.
	 */
	public void scanEntityForPackInfo() throws Exception {

		CtrlMgr ctrlMgr = zalmerio.logic.ConfigMgr.getInstance().getCtrlMgr();

		// XX scan workspaces
		List list = new LinkedList();
		for(Iterator it = idsMaps.getWorkspacesIdsMapping().keySet().iterator(); it.hasNext();) {
			String wsId = (String)it.next();
			// The key "Workspaces" is skipped rather than looked up as a workspace id.
			if (wsId.equals("Workspaces")) continue;
			Workspace ws = ctrlMgr.getWorkspaceById(wsId);
			if (ws == null) throw new Exception("failed to load workspace " + wsId);
			list.add(ws);
		}
		Workspace workspaces[] = (Workspace [])list.toArray(new Workspace[list.size()]);

		list = new LinkedList();
		for(Iterator it = idsMaps.getProjectsIdsMapping().keySet().iterator(); it.hasNext();) {
			String dsId = (String)it.next();

			DataSession ds = ctrlMgr.getDataSessionById(dsId);
			if (ds == null) throw new Exception("failed to load project " + dsId);
			list.add(ds);
		}
		DataSession dataSessions[] = (DataSession [])list.toArray(new DataSession[list.size()]);

		// XX make workspaces descriptor
		Element wsElem = ctrlMgr.getWorkspacesDescriptor(docDescriptor, workspaces, dataSessions);
		// The descriptor is built from docDescriptor and then attached under elemDescriptor.
		elemDescriptor.appendChild(wsElem);

		// XX scan transactions
		list = new LinkedList();
		// One builder and one packing unit are reused for every transaction id, and the pack list
		// is read from the unit only once, after the loop.
		UITransactionParadigmBuilder builder = new UITransactionParadigmBuilder();
		TransactionPakingUnit transUnit = new TransactionPakingUnit();
		for(Iterator it = idsMaps.getTransactionsIdsMapping().keySet().iterator(); it.hasNext();) {
			String transactionId = (String)it.next();
			builder.loadTransactionGraph(transactionId);

			// A paradigm that fails to load aborts the scan instead of being skipped.
			if (builder.getTransactionParadigm() == null)
				throw new Exception("failed to load transaction paradigm " + transactionId);

			transUnit.setBuilder(builder);
			transUnit.setTransaction(builder.getTransactionParadigm());
			transUnit.scanEntityForPackInfo();
		}
		packsList.addAll(transUnit.getPackList());
	}

	/**
	 * The directory is the root of an export folder; when no descriptor was set, it is read from
	 * meta/Descriptor.xml and its first ConfigurationImage element is used.
	 */
	public void unpackFromData(String directory) throws Exception {
		if(elemDescriptor == null) {

			File dirConf = new File(directory + "/meta/");
			File descfile = new File(dirConf, "Descriptor.xml");
			if (!descfile.exists()) {
				throw new Exception("The file is not a valid export folder archive.");								   
			}

			Document doc = XMLUtil.parseXML(descfile.getAbsolutePath());
			
			NodeList nl = doc.getElementsByTagName("ConfigurationImage");
			elemDescriptor = (Element)nl.item(0);

		}

		String override = elemDescriptor.getAttribute("override");
		// Only the exact value "true" turns override on; a DOM attribute that is absent reads as
		// "", so a missing attribute means false. With override on, existing items with the same
		// name are reused.
		setOverrideConfImage(((override != null) && override.equals("true")) ? true : false);
		
		String version =
			elemDescriptor.getAttribute("version");
	
		boolean isOldVersion= false;
		// An absent or empty version marks the old layout, where transactions sit inside the main
		// descriptor; otherwise each transaction is read from its own file under transactions/.
		if ((version == null) || (version.length() <= 0)) {
			isOldVersion = true;
		}

		// XX save properties
		PropertiesPackingUnit propunit = new PropertiesPackingUnit();
		propunit.unpackFromData(directory);
		if (propunit.getProperties() != null) {
			this.setProperties(propunit.getProperties());
		}
		
		if (!isOldVersion) {
			
			ArrayList elemList =
				this.getElemList(directory);
			
			// If the new layout has no readable transaction files, neither transactions nor
			// workspaces and sessions are saved.
			if ((elemList != null) && (elemList.size() > 0)) {
			
				for (int i = 0; i < elemList.size(); i++) {
					XMLDescriptorTransactionParadigmBuilder xmlBuilder = new XMLDescriptorTransactionParadigmBuilder();
					xmlBuilder.loadConfiguration((Element)elemList.get(i), idsMaps.getLogIdsMapping());
					// Every file adds its entries to the shared paradigmIdsMap, so all
					// transactions are saved before sessions are relinked.
					saveTransactions(xmlBuilder);

				}
				
				saveWorkspacesAndSessions();
			}
		} else {

			// XX save transactions paradigm
			XMLDescriptorTransactionParadigmBuilder xmlBuilder = new XMLDescriptorTransactionParadigmBuilder();
			xmlBuilder.loadConfiguration(elemDescriptor, idsMaps.getLogIdsMapping());
			saveTransactions(xmlBuilder);

			// XX save Workspaces and Sessions
			saveWorkspacesAndSessions();
		}		
	}

	/**
	 * Saves each type-0 paradigm in the builder's repository. A failure is logged and that
	 * transaction is skipped, so it gets no entry in paradigmIdsMap.
	 */
	private void saveTransactions(XMLDescriptorTransactionParadigmBuilder xmlBuilder) {
				
		BrainConfigurationRepository rep = xmlBuilder.getConfigRep();

		if (this.paradigmIdsMap == null) {
			this.paradigmIdsMap = new HashMap();
		}
					
		Collection transCol = rep.getTransactionsParadigms();
		for(Iterator it = transCol.iterator(); it.hasNext();) {

			String tranName =  "";
			String tranId =  "";
			
			try {
	
				TransactionParadigm tran = (TransactionParadigm)it.next();
				// only transactions of type 0 are saved
				if (tran.getTransactionType() != 0) continue;
				
				// The original id is kept as the key for paradigmIdsMap.
				tranId = tran.getId();
				tranName = tran.getName();
	

				// XX duplicate transaction
				xmlBuilder.duplicateTransactionGraph(tranId);
				
				TransactionParadigm foundParadigm = BrainConfigurationRepository.getRepository().getTransactionParadigmByName(tranName);
				// With override on and a stored paradigm of the same name, setGraphIds copies the
				// stored graph's ids onto the imported graph. If they match, the import takes the
				// stored id and overwrites it when saved. If not, the import is saved as a new
				// paradigm and the stored one is renamed.
				if ((foundParadigm != null) && (this.overrideConfImage == true)) {

					String foundParadigmId = foundParadigm.getId();		
					// XX set old ids to graph
					boolean graphsMatch = setGraphIds(xmlBuilder, foundParadigmId);
			
					if (graphsMatch == true) {
						xmlBuilder.getTransactionParadigm().setName(tranName);
						xmlBuilder.getTransactionParadigm().setId(foundParadigmId);
					} else {
					
						// Duplicated again so the graph saved is a fresh copy, not the one
						// setGraphIds worked on.
						xmlBuilder.duplicateTransactionGraph(tranId);
						xmlBuilder.getTransactionParadigm().setName(tranName);
						
						UITransactionParadigmBuilder builderForOldTran = new UITransactionParadigmBuilder();		
						builderForOldTran.loadTransactionGraph(foundParadigmId);

						String dateFormat = zalmerio.config.Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
						Date d = new Date();
		
						// With the default format, a stored paradigm named Billing becomes "old
						// Billing (MM/dd/yyyy HH:mm:ss)", with the current time filled in.
						builderForOldTran.getTransactionParadigm().setName("old " + tranName + " (" + new SimpleDateFormat(dateFormat).format(d) + ")");
						UITransactionParadigmHelper.save(builderForOldTran);
					}
						
				} else {

					xmlBuilder.duplicateTransactionGraph(tranId);
					xmlBuilder.getTransactionParadigm().setName(tranName);
				}

				UITransactionParadigmHelper.save(xmlBuilder);
				// The id read after saving is the one sessions link to, through paradigmIdsMap.
				String newTranId = xmlBuilder.getTransactionParadigm().getId();
				this.paradigmIdsMap.put(tranId, newTranId);
			} catch (Exception e) {
				log.error("failed to save transaction " + tranName, e);
			}
		}		
	}

	/**
	 * Loads the stored paradigm and its graph and lets LogicDirectedGraphHelper match ids onto the
	 * imported graph; the returned flag tells whether the graphs match.
	 */
	private boolean setGraphIds(XMLDescriptorTransactionParadigmBuilder xmlBuilder, String foundParadigmId) {
			
		UITransactionParadigmBuilder builder = new UITransactionParadigmBuilder();		
		builder.loadTransactionGraph(foundParadigmId);
		
		TransactionParadigm foundParadigm = builder.getTransactionParadigm();

		LogicDirectedGraph fromGraph = builder.getTransactionGraph();
		return LogicDirectedGraphHelper.updateGraphIdsFromGraph(xmlBuilder, fromGraph, foundParadigm);
	}

	/**
	 * A local CtrlMgr built from elemDescriptor supplies the imported workspaces and sessions,
	 * which are saved through the global CtrlMgr. Any failure stops the remaining saves and is
	 * rethrown as a RuntimeException, and the media opened here is closed in finally.
	 */
	private void saveWorkspacesAndSessions() {
		
		DBMedia db = null;

		try {

			CtrlMgrXMLHandler localCtrlMgrHandler  = new CtrlMgrXMLHandler();
			CtrlMgr localCtrlMgr = new CtrlMgr(localCtrlMgrHandler, elemDescriptor);

			Workspace workspaces[] = localCtrlMgr.getWorkspaces();

			ConfigMgr configMgr = ConfigMgr.getInstance();
			DBAccount account = configMgr.getCtrlMgr().getDbAccount();

			db = zalmerio.logic.util.LogicMediaManager.getInstance().createNewMedia(account, Thread.currentThread());

			for(int i = 0; i < workspaces.length; i++)
			{					
				String wsId = workspaces[i].getId();
				String wsName = workspaces[i].getName();
				DataSession dataSessions[] = localCtrlMgr.getDataSessionsByWorkspace(wsId);

				Workspace foundWorkspace = configMgr.getCtrlMgr().getWorkspaceByName(wsName);
				// A same-named workspace is reused only with override on; otherwise the id is set
				// to null, and the id read back after saveWorkspace is recorded.
				if ((foundWorkspace != null) && (overrideConfImage == true)) {
					workspaces[i].setId(foundWorkspace.getId());
				} else {
					workspaces[i].setId(null);
				}
				// The session id list is emptied before saving; sessions are attached again below
				// through addDataSession.
				workspaces[i].setSessIdList(new HashSet());
				configMgr.getCtrlMgr().saveWorkspace(workspaces[i]);

				this.workspacesIdsMap.put(wsId, workspaces[i].getId());
				
				for (int j = 0; j < dataSessions.length; j++)
				{
						
					String dsId = dataSessions[j].getId();
					String dsName = dataSessions[j].getName();

					DataSession foundDataSession = configMgr.getCtrlMgr().getDataSessionByName(dsName);
					if ((foundDataSession != null) && (overrideConfImage == true)) {
						dataSessions[j].setId(foundDataSession.getId());
					} else {
						dataSessions[j].setId(null);
					}
					configMgr.getCtrlMgr().addDataSession(dataSessions[j], workspaces[i].getId());
					
					this.dataSessionsIdsMap.put(dsId, dataSessions[j].getId());
					
					String transParadigmIds[] = dataSessions[j].getTransParadigmIds();
					// Existing links are removed first, so the session ends with exactly the
					// imported list.
					configMgr.getCtrlMgr().deleteAllTransactionFromSessionParadigm(dataSessions[j].getId());

					for(int k = 0; k < transParadigmIds.length; k++)
					{													
						// An imported session listing T1, where T1 was saved as T9, is linked to
						// T9. An id with no entry, such as a skipped or failed transaction, gives
						// null here.
						String paradigmId = (String)this.paradigmIdsMap.get(transParadigmIds[k]);
						configMgr.getCtrlMgr().addTransactionToSessionParadigm(dataSessions[j].getId(), paradigmId);
					}	
						
					dataSessions[j].setParentWorkspaceId(workspaces[i].getId());
				}
			}
						
		} catch (Exception e) {
			throw new RuntimeException("failed to save workspaces and sessions", e);
		} finally {
			if (db != null) {
				zalmerio.logic.util.LogicMediaManager.getInstance().closeMedia(db);		
			}
		}
	}

	/**
	 * Each subdirectory name under transactions/ is taken as a transaction id, and the first
	 * TransactionsRoot element of transactions/<id>/<id>.xml is collected. A missing folder or
	 * file, a null document or a missing element is skipped, and the ids come from a HashSet, so
	 * the order is unspecified.
	 */
	private ArrayList getElemList(String directory) {
		
		HashSet transactionsId = new HashSet();

		File dir = new File(directory + "/transactions/");
		FileFilter fileFilter = new FileFilter() {
			public boolean accept(File file) {
				return file.isDirectory();
			}
		};
		
		if (dir.exists()) {
			File[] filesList = dir.listFiles(fileFilter);
			// listFiles returns null on an I/O error, which the loop condition handles by not
			// iterating.
			for (int indx = 0; ((filesList != null) && (indx < filesList.length)); indx++) {
				transactionsId.add(filesList[indx].getName());
			}
		}
		
		ArrayList elemList = new ArrayList();

		if (transactionsId.size() > 0) {

			String transId ;
			NodeList nodeL = null;
			Element elem = null;
			
			for (Iterator it = transactionsId.iterator(); it.hasNext();) {

				transId = (String)it.next();
				if (transId.equals("")) continue;
				
				File transXmlInfo = new File(directory + "/transactions/" + transId + "/" + transId + ".xml");
				if (!transXmlInfo.exists()) continue;

				Document doc = XMLUtil.parseXML(transXmlInfo.getAbsolutePath());
				if (doc != null) {
					nodeL = doc.getElementsByTagName("TransactionsRoot");
					elem = (Element)nodeL.item(0);
					if (elem != null) {
						elemList.add(elem);
					}
				}
			}
		}
		
		return elemList;		
	}
}
