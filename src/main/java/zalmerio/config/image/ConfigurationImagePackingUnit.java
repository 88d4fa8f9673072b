/*
 * Exports a configuration image to a descriptor XML named meta/Descriptor.xml plus packed entries,
 * and imports one back. The image covers metadata, the module tree, accounts, cloud nodes,
 * wizards, reports, verifiers, templates, tasks and schedulers. Before export, setVerificationMaps
 * supplies the ids to include for each kind and the ids marked for override. scanEntityForPackInfo
 * then looks each id up in its manager, has a per-kind packing unit or ConfImage wrapper write an
 * element, and collects files into packsList. unpackFromData reads the sections back in a fixed
 * order from an extracted directory, sharing one PackingUnitIdsMaps so ids renamed early can be
 * rewritten by later sections.
 */
package zalmerio.config.image;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.config.image.nodes.ConfImageAccount;
import zalmerio.config.image.nodes.ConfImageScheduler;
import zalmerio.config.image.nodes.ConfImageTask;
import zalmerio.config.image.nodes.ConfImageXplgNode;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.admin.wizards.common.WizardManager;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.pack.LogPackingUnit;
import zalmerio.eye.pack.MetaDataPackingUnit;
import zalmerio.eye.pack.ModulePackingUnit;
import zalmerio.eye.pack.PackUnitFactory;
import zalmerio.eye.pack.PackingUnit;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.pack.ReportPackingUnit;
import zalmerio.eye.pack.TaskPackingUnit;
import zalmerio.eye.pack.TemplatePackingUnit;
import zalmerio.eye.pack.VerifierPackingUnit;
import zalmerio.eye.pack.WizardPackingUnit;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.template.Template;
import zalmerio.eye.template.TemplateManager;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.crypto.CryptoUtil;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;

/**
 * Configuration image Exporter.
 */
public class ConfigurationImagePackingUnit extends ModulePackingUnit {
	
	/**
	 * Element names written by scanEntityForPackInfo and searched for by unpackFromData; both
	 * sides must use the same strings or a section is silently skipped on import.
	 */
	public static final String ACCOUNTS_TAG = "AddressBook";
	public static final String ACCOUNT_TAG = "Account";
	
	public static final String WIZARDS_TAG = "Wizards";
	public static final String WIZARD_TAG = "Wizard";
	public static final String WIZARDS_TYPE = "Wizard";
	
	public static final String REPORTS_TAG = "Reports";
	public static final String REPORTS_TYPE = "Report";
	
	public static final String TASKS_TAG = "Tasks";	
	
	public static final String SCHEDULERDS_TAG = "Schedulers";
	
	/**
	 * Type key passed to PackUnitFactory for the extra transaction unit, which runs only when
	 * isTxExpoViewere is true.
	 */
	public static final String TX_EXPO_TYPE = "LogicConfigurationImage";
	
	public static final String VERIFIERS_TAG = "Verifiers";
	public static final String METADATAS_TAG = "MetaDatas";
	public static final String VERIFIERS_TYPE = "Verifier";
	
	public static final String TEMPLATES_TAG = "Templates";
	public static final String TEMPLATE_TAG = "Template";
	public static final String TEMPLATES_TYPE = "Template";
	
	public static final String METADATA_TYPE = "MetaData";
	public static final String XPLG_NODES_TAG = "XplgCloud";
	
	/**
	 * Root attribute holding "true" when the whole image overrides existing items; on import any
	 * other value counts as false.
	 */
	public static final String OVERRIDE_ATT = "override";
	public static final String OVERRIDE_ACC_ATT = "overrideAccount";
	public static final String OVERRIDE_SCHED_ATT = "overrideScheduler";

	/**
	 * File name under meta/ where PropertiesPackingUnit stores and reads the property mapping.
	 */
	public static final String PROPERTIES_NAME = "properties";
	public static final String CLASS_KEY = "class";
	
	/**
	 * Each Account and XplgNode receives the current mode through setMode; PUBLISH_MODE is the
	 * only value this class compares against.
	 */
	public static final int REGULAR_MODE = 0;  
	public static final int PUBLISH_MODE = 1;  
	public static final int EXPORT_MODE = 2;
	
	/**
	 * image packing mode 
	 * 0 - regular
	 * 1 - publish
	 * 2 - export
	 * 
	 */
	protected int imagePackingMode = REGULAR_MODE;

	/**
	 * set of accounts which can be overriden
	 */
	protected HashMap overrideAccountsMap = new HashMap();

	/**
	 * set of accounts with illigal encryption
	 */
	protected HashMap illegalAccountsMap = new HashMap();;
	
	
	/**
	 * set of Xplg Nodes with illigal encryption
	 */
	protected HashMap illegalXplgNodesMap = new HashMap();
	/**
	 * set of tasks which can be overriden
	 */
	protected HashMap overrideTasksMap = new HashMap();

	/**
	 * set of schedulers which can be overriden
	 */
	protected HashMap overrideSchedulersMap = new HashMap();
	
	/**
	 * set of Xplg Nodes which can be overriden
	 */
	protected HashMap overrideXplgNodesMap = new HashMap();
	
	/**
	 * Include lists for each kind, keyed by id; export reads a clone of it, and the log and module
	 * maps are bound to the inherited logsMap and modsMap at construction.
	 */
	protected PackingUnitIdsMaps idsMaps = new PackingUnitIdsMaps();
	
	/**
	 * Decides whether the transaction packing unit is run during both export and import; computed
	 * once in the constructor.
	 */
	protected boolean isTxExpoViewere = false;

	private SiteManagment mngmt = SiteManagment.getInstance();
	
	
	/***************************************************************************
	 * 
	 * Constructor
	 * 
	 */
	public ConfigurationImagePackingUnit() {
		// Links the id maps to the inherited log and module maps so a unit that never calls
		// setVerificationMaps still exports with them.
		idsMaps.setLogIdsMapping(logsMap);		
		idsMaps.setModulesIdsMapping(modsMap);

		overrideAccountsMap = new HashMap();
		illegalAccountsMap = new HashMap();
		overrideTasksMap = new HashMap();
		overrideSchedulersMap = new HashMap();
		overrideXplgNodesMap = new HashMap();
		
		// With no SiteManagment instance the flag stays false and no transaction unit is created.
		if( mngmt != null ){
			isTxExpoViewere =   mngmt.getZalmerioManagment().isTransactionExpoValidAndComponentExists(); 
		}

	}

	/***************************************************************************
	 * 
	 * Set verification maps callBack.
	 * 
	 * @param logs, mods, accounts, wizards, reports, tasks, verifiers, schedulers, templates, 
	 * separatedTrans, trans, proj, workspaces, metaData, xplgNodes . 
	 */
	public void setVerificationMaps(HashMap logs, HashMap mods, HashMap accounts, 
			                        HashMap overrideAccounts,HashMap wizards,
			                        HashMap reports, HashMap tasks, HashMap overrideTasks,
			                        HashMap verifiers, HashMap templates, HashMap schedulers,
			                        HashMap overrideSchedulers, HashMap separatedTrans, HashMap trans, 
			                        HashMap proj, HashMap workspaces, HashMap metaData,
			                        HashMap xplgNode, HashMap overrideXplgNode) {
		// The log and module maps also go to the base class, which handles module member packing
		// there.
		super.setVerificationMaps(logs, mods);
		
		// Each null argument is replaced by a new empty HashMap before it is stored. The override
		// maps are kept on this unit rather than in idsMaps because they are only membership tests
		// used while writing elements.
		idsMaps.setLogIdsMapping((logs == null) ? new HashMap(): logs);		
		idsMaps.setModulesIdsMapping((mods == null) ? new HashMap(): mods);
		idsMaps.setAccountsIdsMapping((accounts == null) ? new HashMap(): accounts);
		this.overrideAccountsMap = (overrideAccounts == null) ? new HashMap(): overrideAccounts;
		idsMaps.setWizardsIdsMapping((wizards == null) ? new HashMap(): wizards);
		idsMaps.setReportsIdsMapping((reports == null) ? new HashMap(): reports);
		idsMaps.setTasksIdsMapping((tasks == null) ? new HashMap(): tasks);
		this.overrideTasksMap = (overrideTasks == null) ? new HashMap(): overrideTasks;
		idsMaps.setVerifiersIdsMapping((verifiers == null) ? new HashMap(): verifiers);
		idsMaps.setTemplatesIdsMapping((templates == null) ? new HashMap(): templates);
		idsMaps.setSchedulersIdsMapping((schedulers == null) ? new HashMap(): schedulers);
		this.overrideSchedulersMap = (overrideSchedulers == null) ? new HashMap(): overrideSchedulers;
		
		idsMaps.setTransactionsIdsMapping((trans == null) ? new HashMap(): trans);
		idsMaps.setProjectsIdsMapping((proj == null) ? new HashMap(): proj);
		idsMaps.setWorkspacesIdsMapping((workspaces == null) ? new HashMap(): workspaces);
		idsMaps.setMetaDataIdsMapping((metaData == null) ? new HashMap(): metaData);
		
		idsMaps.setXplgNodesIdsMapping((xplgNode == null) ? new HashMap(): xplgNode);
		this.overrideXplgNodesMap = (overrideXplgNode == null) ? new HashMap(): overrideXplgNode;
		
	}

	@Override
	public void scanEntityForPackInfo() throws Exception {
		Element elem = null;

		// Root element attributes: class name, override flag and product version. On import, an
		// empty version marks an old-format image whose account passwords need separate handling.
		elemDescriptor = docDescriptor.createElement("ConfigurationImage");		
		elemDescriptor.setAttribute(CLASS_KEY, getClass().getName());
		elemDescriptor.setAttribute(OVERRIDE_ATT, isOverrideConfImage() ? "true"
				: "false");
		elemDescriptor.setAttribute("version", Configuration.getVersion());

		// Scanning works on a clone of idsMaps. Metadata is scanned first because
		// updateMapsByMetaData is given this clone before every later section reads its id lists.
		PackingUnitIdsMaps idsMapToScan = (PackingUnitIdsMaps)idsMaps.clone();
		if (idsMapToScan.getMetaDataIdsMapping() != null) {
			MetaDataManager metaDataMgr = mngmt.getMetaDataMgr();
			boolean repositoryFileExist = false;
			Iterator it = idsMapToScan.getMetaDataIdsMapping().keySet()
					.iterator();
			Element metaDescriptore = docDescriptor
					.createElement(METADATAS_TAG);
			// Ids that no longer resolve to a MetaData are skipped without error.
			while (it.hasNext()) {
				id = (String) it.next();
				MetaData metaData = metaDataMgr.getMetaData(id);

				if (metaData == null)
					continue;

				MetaDataPackingUnit metaUnit = (MetaDataPackingUnit) PackUnitFactory
						.newInstance().getPackByType(METADATA_TYPE);
				metaUnit.setMeta(metaData);
				metaUnit.setDocDescriptor(getDocument());
				// Only the first metadata unit found packs the shared repository file; the flag
				// keeps it from being packed once per item.
				if (!repositoryFileExist) {
					metaUnit.packMetaRepositoryFile();
					repositoryFileExist = true;
				}

				metaUnit.scanEntityForPackInfo();
				metaUnit.updateMapsByMetaData(idsMapToScan);
				elem = metaUnit.getElemDescriptor();

				metaDescriptore.appendChild(elem);
				packsList.addAll(metaUnit.getPackList());
			}
			elemDescriptor.appendChild(metaDescriptore);
		}

		zalmerio.eye.Module m = getModule();
		// A root image that is not built on "rootModule" describes the parent module instead. If
		// the lookup throws or returns null, the unit's own module is used.
		if (isRoot && !m.getId().equals("rootModule") ) {
			try {
				m = mngmt.getParentModule(m.getId());
			} catch (Exception e) {
			}
			if (m == null)
				m = getModule();
		}

		Element moduleDescriptor = docDescriptor.createElement("Module");
		moduleDescriptor.setAttribute("id", m.getId());
		moduleDescriptor.setAttribute("name", m.getName());
		moduleDescriptor.setAttribute("description", m.getDescription());
		// This name must match the meta/Descriptor.xml path that unpackFromData opens.
		xmlInfo = new PackingUnit.XMLInfo();
		xmlInfo.name = "meta/Descriptor.xml";
		xmlInfo.header = "topology descriptor for folder pack";
		xmlInfo.doc = getDocument();

		List members = m.getModuleMembers();
		ModuleMember mem = null;
		String path = "";
		String id = "";
		// Each direct member is included only if its id is in the module map or the log map,
		// checked in that order; members in neither map are left out.
		for (int i = 0; i < members.size(); i++) {
			mem = (ModuleMember) members.get(i);
			id = mem.getId();
			elem = null;
			if (idsMapToScan.getModulesIdsMapping().containsKey(id)) {
				// A nested module gets a packing unit chosen by the member's type, limited to
				// configuration and sharing this unit's document and properties, so its elements
				// land in the same descriptor.
				ModulePackingUnit modunit = (ModulePackingUnit) PackUnitFactory
						.newInstance().getPackByType(mem.getType());
				modunit.setOnlyConfiguration(true);
				modunit.setProperties(getProperties());
				modunit.setDocument(getDocument());
				modunit.setVerificationMaps(idsMapToScan.getLogIdsMapping(),
						idsMapToScan.getModulesIdsMapping());
				try {
					zalmerio.eye.Module modToscan = mngmt.getModuleFromId(id);
					modunit.setModule(modToscan);
					modunit.scanEntityForPackInfo();
					elem = modunit.getElementDescriptor();
					moduleDescriptor.appendChild(elem);
					packsList.addAll(modunit.getPackList());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			else if (idsMapToScan.getLogIdsMapping().containsKey(id)) {
				LogPackingUnit unit = (LogPackingUnit) PackUnitFactory
						.newInstance().getPackByType(mem.getType());
				unit.setOnlyConfiguration(onlyConfiguration);
				LogBrowsingManager lbm = null;
				try {
					lbm = mngmt.getLogBrowserManager(id);
					if (lbm != null) {
						// Logs are packed with an empty root path. onlyConfiguration is forced to
						// true here regardless of the value set just above.
						unit.setRootPath(path);
						unit.setId(mem.getId());
						unit.setOnlyConfiguration(true);
						unit.setLogBrowsingManager(lbm);
						unit.setProperties(getProperties());

						unit.scanEntityForPackInfo();
						elem = docDescriptor.createElement("Log");
						elem.setAttribute("id", id);

						moduleDescriptor.appendChild(elem);
						// The meta info entry is added only when a configuration entry exists.
						if (unit.getConfEntry() != null) {
							packsList.add(unit.getConfEntry());
							if (unit.getMetaInfo() != null)
								packsList.add(unit.getMetaInfo());
						}
						packsList.addAll(unit.getPackList());

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}

		// Only a root image gets the Module element and the properties file; nested units write no
		// module tree here.
		if (isRoot) {
			elemDescriptor.appendChild(moduleDescriptor);	
             if ((properties != null) && (!properties.isEmpty())){
            	PropertiesPackingUnit propunit = new PropertiesPackingUnit();
				propunit.setProperties(properties);
				propunit.scanEntityForPackInfo();
				packsList.add(propunit.getMetaInfo());
            }
		}

		if (idsMapToScan.getAccountsIdsMapping() != null) {
			AddressBook ab = AddressBook.getInstance();
			Iterator it = idsMapToScan.getAccountsIdsMapping().keySet()
					.iterator();
			Element accountsDescriptor = docDescriptor
					.createElement(ACCOUNTS_TAG);
			while (it.hasNext()) {
				ConfImageAccount confImageAcc = new ConfImageAccount();
				id = (String) it.next();
				Account acc = ab.getAccountById(id);
				if (acc == null)
					continue;
				
				// A failure while exporting one account is logged, and that account is left out of
				// the AddressBook element.
				try {
					String passwd = "";

					// The packing mode is stored on the account before its element is built, so
					// getConfiguration can write the password according to that mode.
					acc.setMode(imagePackingMode);
					// In publish mode the password from getPassword is written back with
					// setPassword when non-empty; if that throws, the error is logged and the
					// account is still exported.
					if ( acc.getMode() ==  PUBLISH_MODE ){
						try{
							passwd = acc.getPassword();
							if( passwd != null && !passwd.equals("") ){
								  acc.setPassword(passwd);
							 }
						}catch(Exception exc ){
							log.error("Failed to decrypt passwd -",exc);
						}
					}	
					confImageAcc.setAccount(acc);
					if ((overrideAccountsMap != null)
							&& overrideAccountsMap.containsKey(acc.getId())) {
						confImageAcc.setOverride(true);
					} else {
						confImageAcc.setOverride(false);
					}
					elem = confImageAcc.getConfiguration(docDescriptor);
					accountsDescriptor.appendChild(elem);
					
				} catch (Exception exce ){
					log.error("Failed to export accout :" + acc.getAccountName() + "-" , exce);
				}
				
			}

			elemDescriptor.appendChild(accountsDescriptor);
		}

		// add nodes to configuration image
		if (idsMapToScan.getXplgNodesIdsMapping() != null) {
			CloudMgr cmgr = mngmt.getCloudMgr();
			Iterator it = idsMapToScan.getXplgNodesIdsMapping().keySet().iterator();
			Element xplgNodeDescriptor = docDescriptor.createElement(XPLG_NODES_TAG);
			while (it.hasNext()) {
				ConfImageXplgNode confImageNode = new ConfImageXplgNode();
				id = (String) it.next();
				XplgNode node = cmgr.getNodeById(id);
				if (node == null)
					continue;
				
					String passwd = node.getPassword();
					boolean usesPasswd =  node.isAutoLogin();
					// In publish mode an auto-login node's stored hex password is decrypted with
					// CryptoUtil.decryptFromHex, and a failure is ignored. In every other mode the
					// password is blanked before the element is built.
					if( imagePackingMode == PUBLISH_MODE ){
						try{
							if(usesPasswd){
								node.setPassword(CryptoUtil.decryptFromHex(passwd));
							}
						}catch(Exception exc ){
						}
					}
					else{
						node.setPassword("");
					}	
					
					node.setMode(imagePackingMode);
					confImageNode.setNode(node);
					
					if ((overrideXplgNodesMap != null) && overrideXplgNodesMap.containsKey(node.getId())) {
						confImageNode.setOverride(true);
					} else {
						confImageNode.setOverride(false);
					}
					elem = confImageNode.getConfiguration(docDescriptor);
					xplgNodeDescriptor.appendChild(elem);
				
			}
            elemDescriptor.appendChild(xplgNodeDescriptor);
		}

		// Wizards, reports, verifiers and templates follow one pattern: resolve the id, skip it if
		// missing, let the per-type unit write its element into the shared document, and add its
		// files to packsList.
		if (idsMapToScan.getWizardsIdsMapping() != null) {
			WizardManager wm = mngmt.getWizardManager(null);
			Iterator it = idsMapToScan.getWizardsIdsMapping().keySet()
					.iterator();
			Element wizardsDescriptor = docDescriptor.createElement(WIZARDS_TAG);
			while (it.hasNext()) {
				id = (String) it.next();
				WizardInfo wiz = wm.getWizardById(id);
				if (wiz == null)
					continue;
				WizardPackingUnit wizardUnit = (WizardPackingUnit) PackUnitFactory
						.newInstance().getPackByType(WIZARDS_TYPE);
				wizardUnit.setWizardInfo(wiz);
				wizardUnit.setDocDescriptor(getDocument());
				wizardUnit.scanEntityForPackInfo();
				elem = wizardUnit.getElemDescriptor();
				wizardsDescriptor.appendChild(elem);
				packsList.addAll(wizardUnit.getPackList());
			}
			elemDescriptor.appendChild(wizardsDescriptor);
		}

		if (idsMapToScan.getReportsIdsMapping() != null) {
			ReportsManager repMng = ReportsManager.getInstance();
			Iterator it = idsMapToScan.getReportsIdsMapping().keySet()
					.iterator();
			Element reportsDescriptor = docDescriptor.createElement(REPORTS_TAG);
			while (it.hasNext()) {
				id = (String) it.next();
				Report rep = repMng.getReportById(id);
				if (rep == null)
					continue;
				ReportPackingUnit reportUnit = (ReportPackingUnit) PackUnitFactory
						.newInstance().getPackByType(REPORTS_TYPE);

				reportUnit.setReport(rep);
				reportUnit.setDocDescriptor(getDocument());

				reportUnit.scanEntityForPackInfo();
				elem = reportUnit.getElemDescriptor();
				reportsDescriptor.appendChild(elem);
				packsList.addAll(reportUnit.getPackList());
			}
			elemDescriptor.appendChild(reportsDescriptor);
		}

		if (idsMapToScan.getVerifiersIdsMapping() != null) {
			VerifierManager verMgr = mngmt.getVerifierManager();
			Iterator it = idsMapToScan.getVerifiersIdsMapping().keySet()
					.iterator();
			Element verifiersDescriptor = docDescriptor
					.createElement(VERIFIERS_TAG);
			while (it.hasNext()) {
				id = (String) it.next();
				Verifier ver = verMgr.getVerfierFromId(id);
				if (ver == null)
					continue;
				VerifierPackingUnit verifierUnit = (VerifierPackingUnit) PackUnitFactory
						.newInstance().getPackByType(VERIFIERS_TYPE);
				verifierUnit.setVerifier(ver);
				verifierUnit.setDocDescriptor(getDocument());

				verifierUnit.scanEntityForPackInfo();
				elem = verifierUnit.getElemDescriptor();
				verifiersDescriptor.appendChild(elem);
				packsList.addAll(verifierUnit.getPackList());
			}
			elemDescriptor.appendChild(verifiersDescriptor);
		}

		if (idsMapToScan.getTemplatesIdsMapping() != null) {
			TemplateManager tempMng = mngmt.getTemplateManager();
			Iterator it = idsMapToScan.getTemplatesIdsMapping().keySet()
					.iterator();
			Element templatesDescriptor = docDescriptor
					.createElement(TEMPLATES_TAG);
			while (it.hasNext()) {
				id = (String) it.next();
				Template tem = tempMng.getTemplateById(id);
				if (tem == null)
					continue;
				TemplatePackingUnit templateUnit = (TemplatePackingUnit) PackUnitFactory
						.newInstance().getPackByType(TEMPLATES_TYPE);
				templateUnit.setTemplate(tem);
				templateUnit.setDocDescriptor(getDocument());

				templateUnit.scanEntityForPackInfo();
				elem = templateUnit.getElemDescriptor();
				templatesDescriptor.appendChild(elem);
				packsList.addAll(templateUnit.getPackList());
			}
			elemDescriptor.appendChild(templatesDescriptor);
		}

		// Tasks and schedulers are written inline through ConfImage wrappers carrying the override
		// flag and add no files to packsList.
		if (idsMapToScan.getTasksIdsMapping() != null) {
			XpoTaskManager taskmgr = XpoTaskManager.getInstance();

			Iterator it = idsMapToScan.getTasksIdsMapping().keySet().iterator();
			Element taskssDescriptor = docDescriptor.createElement(TASKS_TAG);
			while (it.hasNext()) {
				id = (String) it.next();
				XpoTask task = taskmgr.getXpoTaskById(id);
				if (task == null)
					continue;

				ConfImageTask confImageTask = new ConfImageTask();
				confImageTask.setTask(task);
				if ((overrideTasksMap != null)
						&& overrideTasksMap.containsKey(task.getId())) {
					confImageTask.setOverride(true);
				} else {
					confImageTask.setOverride(false);
				}
				elem = confImageTask.getConfiguration(docDescriptor);
				taskssDescriptor.appendChild(elem);
			}
			elemDescriptor.appendChild(taskssDescriptor);
		}

		if (idsMapToScan.getSchedulersIdsMapping() != null) {
			SchedulingMgr schedMng = ZalmeRioScheduleFactory.getSchdulingManager();
			Iterator it = idsMapToScan.getSchedulersIdsMapping().keySet()
					.iterator();

			Element schedulersDescriptor = docDescriptor
					.createElement(SCHEDULERDS_TAG);
			while (it.hasNext()) {
				id = (String) it.next();
				XpoScheduledOperation sched = schedMng
						.getScheduedOp(id);
				ConfImageScheduler confImageScheduler = new ConfImageScheduler();
				if (sched == null)
					continue;
				confImageScheduler.setScheduler(sched);
				if ((overrideSchedulersMap != null)
						&& overrideSchedulersMap.containsKey(sched.getDetails()
								.getId())) {
					confImageScheduler.setOverride(true);
				} else {
					confImageScheduler.setOverride(false);
				}
				elem = confImageScheduler.getConfiguration(docDescriptor);
				schedulersDescriptor.appendChild(elem);
			}

			elemDescriptor.appendChild(schedulersDescriptor);
		}

		// The transaction unit receives the root element, the document and the id maps through
		// three setData calls, and runs before the root element is attached.
		if (isTxExpoViewere) {
			PackingUnit txPackingUnit = PackUnitFactory
					.newInstance().getPackByType(TX_EXPO_TYPE);
			if( txPackingUnit  != null ){
				txPackingUnit.setData(elemDescriptor);
				txPackingUnit.setData(docDescriptor);
				txPackingUnit.setData(idsMapToScan);
				txPackingUnit.scanEntityForPackInfo();
				packsList.addAll(txPackingUnit.getPackList());
			}
		}

		// The root element is attached to the document only after every section has been added to
		// it.
		docDescriptor.appendChild(elemDescriptor);
	}

	/**
	 * Convenience form that imports with a fresh id remapping.
	 */
	public void unpackFromData(String directory) throws Exception {
        unpackFromData(directory, null);
	}

	/***************************************************************************
	 * unpackFromData
	 */
	public void unpackFromData(String directory, PackingUnitIdsMaps idsMapping)
			throws Exception {
		
		// idsMapping gathers old-to-new id renames made during this import. Every section below
		// receives the same instance, so later sections can rewrite references to items renamed
		// earlier.
		if( idsMapping == null ){
			idsMapping = new PackingUnitIdsMaps();
		}
		String id = "";
		Element tmpElemDescriptor = null;
		// A preset elemDescriptor is used as is. Otherwise the first ConfigurationImage element of
		// the extracted meta/Descriptor.xml is loaded, and a folder without that file is rejected
		// with an exception.
		if (elemDescriptor == null) {
			File dirConf = new File(directory + "/meta/");
			File descfile = new File(dirConf, "Descriptor.xml");
			if (!descfile.exists()) {
				throw new Exception("The file is not a valid export folder archive.");
			}
			Document doc = XMLUtil.parseXML(descfile.getAbsolutePath());
			NodeList nl = doc.getElementsByTagName("ConfigurationImage");
			elemDescriptor = (Element) nl.item(0);
		}
		// elemDescriptor is reused for each section below and ends up pointing at the last section
		// found, so the root is kept in tmpElemDescriptor for the section lookups.
		tmpElemDescriptor = elemDescriptor;
		String override = elemDescriptor.getAttribute(OVERRIDE_ATT);
		boolean isOverride = (override != null && override.equals("true"));
		String version = elemDescriptor.getAttribute("version");
		// DOM getAttribute returns an empty string for a missing attribute, so an image written
		// without a version counts as old.
		boolean isOldVersion = (version == null || version.length() <= 0);
		
		this.setOverrideConfImage(isOverride);

		PropertiesPackingUnit propunit = new PropertiesPackingUnit();
		propunit.unpackFromData(directory);
		if ((propunit.getProperties() != null)){
			setProperties(propunit.getProperties());
		}

		// Searches descendants for the first AddressBook element; if there is none, item(0) yields
		// null and the section is skipped.
		NodeList tmpNodeList = tmpElemDescriptor.getElementsByTagName(ACCOUNTS_TAG);
		if (tmpNodeList != null) {
			elemDescriptor = (Element) tmpNodeList.item(0);
			if (elemDescriptor != null) {
				NodeList nl = elemDescriptor.getElementsByTagName(ACCOUNT_TAG);
				AddressBook ab = AddressBook.getInstance();
				HashSet accountSet = new HashSet();

				// Ids of accounts already in the address book, used to detect clashes with the
				// imported accounts.
				for (int i = 0; i < ab.getAllAccountList().size(); i++) {
					Account account = ab.getAllAccountList().get(i);
					accountSet.add(account.getId());
				}

				for (int i = 0; i < nl.getLength(); i++) {
					Element e = (Element) nl.item(i);
					String overrideAcc = e.getAttribute(OVERRIDE_ACC_ATT);
					boolean isOverrideAcc = overrideAcc.equals("true");
					// Elements from which Configurator cannot build an instance are skipped.
					Object obj = Configurator.createInstance(e);
					if (obj != null) {
						Account acc = (Account) obj;
						ConfImageAccount confImageAcc = new ConfImageAccount();
						confImageAcc.setAccount(acc);
						confImageAcc.setOverride(isOverrideAcc);
						confImageAcc.setConfiguration(e);
						try{
							id = confImageAcc.getAccount().getId();
							boolean accountExist = accountSet.contains(id);
							String accOldPasswd = "";
							// Old images keep the password as a hex-encrypted attribute. It is
							// decrypted here, an empty string is used if decryption fails, and the
							// account is always recorded as illegal.
							if( isOldVersion ){
								accOldPasswd = e.getAttribute("Password");
								if( (accOldPasswd != null) && !accOldPasswd.equals("") ){
									try {
										accOldPasswd = CryptoUtil.decryptFromHex(accOldPasswd);
									} catch(Exception ex ){
										accOldPasswd = "";
									}
								}
								accOldPasswd = (accOldPasswd == null) ? "" : accOldPasswd;
								confImageAcc.getAccount().setPassword(accOldPasswd);
								illegalAccountsMap.put(confImageAcc.getAccount().getId(), 
										confImageAcc.getAccount().getId());	
							}

							// Clash handling: a new or override-flagged account is added as is; a
							// clashing account without its flag is added under a new id only when
							// the whole image is not an override; otherwise it is dropped.
							if (accountExist && !isOverrideAcc) {
								if (!isOverride && !isOverrideAcc) {
									// The new id is the current millisecond time plus the loop
									// index, so accounts renamed in one pass stay distinct; if the
									// clock reads 1000 and i is 3 the id is "1003". The old-to-new
									// entry lets later sections follow the rename.
									String newId = new String(String.valueOf(System
											.currentTimeMillis()
											+ i));
									String oldId = acc.getId();
									acc.setId(newId);
									ab.addAccount(acc);
									idsMapping.getAccountsIdsMapping().put(oldId, newId);
									if( acc.getMode() != PUBLISH_MODE && acc.getPassword() != null ){
										illegalAccountsMap.put(confImageAcc.getAccount().getId(), 
												confImageAcc.getAccount().getId());	
									}
								}
							} else {
								ab.addAccount(confImageAcc.getAccount());
								if( acc.getMode() != PUBLISH_MODE && acc.getPassword() != null ){
									illegalAccountsMap.put(confImageAcc.getAccount().getId(), 
											confImageAcc.getAccount().getId());	
								}
						    }
						} catch (Exception exp ){
							log.error("Failed to import account :" + acc.getAccountName() + "-" , exp);
						}				
					}
				}
			}
		}
		
		// xplg nodes
		tmpNodeList = tmpElemDescriptor.getElementsByTagName(XPLG_NODES_TAG);
		if (tmpNodeList != null) {
			elemDescriptor = (Element) tmpNodeList.item(0);
			if (elemDescriptor != null) {
				// Nodes use the "overrideNode" attribute. A clashing node without it is skipped
				// instead of being renamed, so no node ids go into idsMapping.
				NodeList nl = elemDescriptor.getElementsByTagName("XplgNode");
				CloudMgr cmgr = mngmt.getCloudMgr();
				HashSet nodesSet = new HashSet();

				 if( (cmgr != null) &&  (cmgr.getAllXplgNodes() != null) ){
					for (int i = 0; i < cmgr.getAllXplgNodes().length; i++) {
						XplgNode node = cmgr.getAllXplgNodes()[i];
						nodesSet.add(node.getId());
					}
				 }
				 
				 XplgNode xplgNode = null;
				 for (int i = 0; i < nl.getLength(); i++) {
					Element e = (Element) nl.item(i);
					String overrideNode = e.getAttribute("overrideNode");
					boolean isOverrideNode = (overrideNode != null) && overrideNode.equals("true");

					xplgNode = new XplgNode();
					// Mode is set from this unit's imagePackingMode before setConfiguration reads
					// the element.
					xplgNode.setMode(imagePackingMode);
					xplgNode.setConfiguration(e);
					
					if (xplgNode != null) {

						ConfImageXplgNode confImageNode = new ConfImageXplgNode();
						confImageNode.setNode(xplgNode);
						confImageNode.setOverride(isOverrideNode);
						confImageNode.setConfiguration(e);
						try {
							id = confImageNode.getNode().getId();
							boolean nodeExist = nodesSet.contains(id);

							// Cloud data is saved after each added node, not once at the end.
							if (!nodeExist || overrideNode.equals("true")) {
								cmgr.addXplgNode(xplgNode);
								cmgr.saveCloudData();
								if( (xplgNode.getMode() != PUBLISH_MODE)  && (xplgNode.isAutoLogin()) ){
									illegalXplgNodesMap.put(xplgNode.getId(), xplgNode.getId());	
								}
							}
						} catch (Exception excpt) {
							log.error("Failed to import xplg node :" + xplgNode.getName() + "-" , excpt);
						}
					}
				}

			}
		}

		tmpNodeList = tmpElemDescriptor.getElementsByTagName(TEMPLATES_TAG);
		if (tmpNodeList != null) {
			elemDescriptor = (Element) tmpNodeList.item(0);
			if (elemDescriptor != null) {
				NodeList nl = elemDescriptor
						.getElementsByTagName(TEMPLATE_TAG);
				// Templates and wizards are not imported one by one here: any matching child
				// element triggers a single unit that unpacks the whole directory.
				if (nl.getLength() > 0) {
					TemplatePackingUnit templateUnit = new TemplatePackingUnit();
					templateUnit.unpackFromData(directory, idsMapping);
				}
			}
		}

		tmpNodeList = tmpElemDescriptor.getElementsByTagName(WIZARDS_TAG);
		if (tmpNodeList != null) {
			elemDescriptor = (Element) tmpNodeList.item(0);
			if (elemDescriptor != null) {
				NodeList nl = elemDescriptor.getElementsByTagName(WIZARD_TAG);
				if (nl.getLength() > 0) {
					WizardPackingUnit wizUnit = new WizardPackingUnit();
					wizUnit.unpackFromData(directory, idsMapping);
				}
			}
		}

		// The module tree is unpacked through a non-root ModulePackingUnit that is given this
		// unit's module, override and import flags, and properties, so imported members attach
		// under the current module.
		NodeList nl = tmpElemDescriptor.getElementsByTagName("Module");
		if (nl != null) {
			elemDescriptor = (Element) nl.item(0);
			ModulePackingUnit modu = new ModulePackingUnit();
			
			modu.setModule(getModule());
			modu.setOverrideConfImage(isOverrideConfImage());
			modu.setOnlyConfiguration(true);
			modu.setImport(isImport());
			modu.setIsRoot(false);
			modu.setElementDescriptor(elemDescriptor);
			modu.setProperties(properties);
			modu.unpackFromData(directory, idsMapping);
		}

		tmpNodeList = tmpElemDescriptor.getElementsByTagName(TASKS_TAG);
		if (tmpNodeList != null) {
			elemDescriptor = (Element) tmpNodeList.item(0);
			if (elemDescriptor != null) {
				// The whole Tasks element goes to one TaskPackingUnit, which receives the id
				// renames recorded so far.
				TaskPackingUnit taskUnit = new TaskPackingUnit();
				taskUnit.setElemDescriptor(elemDescriptor);
				taskUnit.setOverrideConfImage(isOverrideConfImage());
				taskUnit.unpackFromData(directory, idsMapping);
			}
		}

		tmpNodeList = tmpElemDescriptor.getElementsByTagName(VERIFIERS_TAG);
		if (tmpNodeList != null) {
			elemDescriptor = (Element) tmpNodeList.item(0);
			if (elemDescriptor != null) {
				nl = elemDescriptor.getElementsByTagName(VERIFIERS_TYPE);
				
				VerifierManager verMng = mngmt.getVerifierManager();
				// One set of existing verifier ids is shared by every per-verifier unit so each
				// can detect clashes.
				Verifier verArr[] = verMng.getAllVerifiers();
				
				HashSet verIdsSet = new HashSet();
				
				for(int i = 0; i <verArr.length; i++ ){
					verIdsSet.add(verArr[i].getId());
				}
				
				for (int i = 0; i < nl.getLength(); i++) {
					try {
						Element e = (Element) nl.item(i);
						String  verId = e.getAttribute("id");
						
						VerifierPackingUnit verifierUnit = new VerifierPackingUnit();
						verifierUnit.setElemDescriptor(e);
						verifierUnit.setVerifierDirName(verId);
						verifierUnit.setVerIdsSet(verIdsSet);
						verifierUnit.setOverrideConfImage(isOverrideConfImage());
						verifierUnit.unpackFromData(directory, idsMapping);
					} catch(Exception ec ){
						log.error("Failed to import verifier" ,ec);
					}
				}
				// Clears the static added-ids set on VerifierPackingUnit after the loop, so the
				// next import starts from an empty set.
				VerifierPackingUnit.setAddedVerIdsSet(null);
			}
		}

		tmpNodeList = tmpElemDescriptor.getElementsByTagName(SCHEDULERDS_TAG);
		if (tmpNodeList != null) {
			elemDescriptor = (Element) tmpNodeList.item(0);
			if (elemDescriptor != null) {
				nl = elemDescriptor.getElementsByTagName("ScheduleOp");
				
				SchedulingMgr schedMng = ZalmeRioScheduleFactory.getSchdulingManager();
				HashSet schedSet = new  HashSet();

				// Collects the ids of every scheduled operation currently known, taken from their
				// details objects.
				for(int i = 0; i <schedMng.getXpoOpslByFilter(null, null).size(); i++ ){
					XpoScheduledOperation  scheduler = (XpoScheduledOperation)schedMng.getXpoOpslByFilter(null, null).get(i);
					schedSet.add(scheduler.getDetails().getId());
				}
				
				for (int i = 0; i < nl.getLength(); i++) {
					
					try {
						Element e = (Element) nl.item(i);
						XpoScheduledOperation sched = new XpoScheduledOperation();
                        ConfImageScheduler confImageScheduler = new ConfImageScheduler();
                        confImageScheduler.setScheduler(sched);
                        // setConfiguration fills the new operation from the element, so oldId and
                        // the clash check below see the imported id.
                        confImageScheduler.setConfiguration(e);
   
                        String overrideSched = e.getAttribute("overrideScheduler");
                        String oldId = sched.getDetails().getId();
                        boolean isOverrideSched = (overrideSched != null) && overrideSched.equals("true");
                        boolean schedExist =  schedSet.contains(sched.getDetails().getId());
                        
                        // Same clash rule as for accounts: a rename by time plus index is recorded
                        // in the scheduler mapping, and a clash inside an overriding image is
                        // dropped. updateXpoScheduledOperation runs before the put so references
                        // use the renames recorded earlier.
                        if( schedExist &&  !isOverrideSched ){
                        	if (!isOverride && !isOverrideSched) {
								String newId = new String(String.valueOf(System.currentTimeMillis() + i));
								sched.getDetails().setId(newId);
								sched.updateXpoScheduledOperation(idsMapping);
								schedMng.putXpoScheduledOp(sched);
								idsMapping.getSchedulersIdsMapping().put(oldId, newId);
                        }
                        }
                        else {
                        	sched.updateXpoScheduledOperation(idsMapping);
							schedMng.putXpoScheduledOp(sched);
                        }
                        
					} catch (Exception exp) {
						log.error("Failed to import scheduler" ,exp);
					}
				}
			}
		}

		tmpNodeList = tmpElemDescriptor.getElementsByTagName(REPORTS_TAG);
		if (tmpNodeList != null) {
			elemDescriptor = (Element) tmpNodeList.item(0);
			if (elemDescriptor != null) {
				nl = elemDescriptor.getElementsByTagName(REPORTS_TYPE);
				for (int i = 0; i < nl.getLength(); i++) {
					try {
						Element e = (Element) nl.item(i);
						String  reportId = e.getAttribute("id");
						
						ReportPackingUnit reportUnit = new ReportPackingUnit();
						reportUnit.setReportId(reportId);
						// Reports and metadata receive the image-wide override flag and handle
						// clashes inside their own units.
						reportUnit.setOverrideConfImage(overrideConfImage);
						reportUnit.unpackFromData(directory, idsMapping);
					} catch(Exception exp) {
						log.error("Failed to import report" ,exp);
					}
				}
			}
		}

		// Only system metadata ids count as existing; each imported entry is told through
		// setMetaExist whether its id matches one of them.
		MetaDataManager metaDataMgr = mngmt.getMetaDataMgr();
		MetaData systemMetaDatas[] = metaDataMgr.getAllSystemMetaDatas();

		HashSet metaDataIds = new HashSet();
		for (int i = 0; i < systemMetaDatas.length; i++) {
			metaDataIds.add(systemMetaDatas[i].getId());
		}
		boolean metaIdExist = false;

		tmpNodeList = tmpElemDescriptor.getElementsByTagName(METADATAS_TAG);
		if (tmpNodeList != null) {
			elemDescriptor = (Element) tmpNodeList.item(0);
			if (elemDescriptor != null) {
				nl = elemDescriptor.getElementsByTagName(METADATA_TYPE);
				for (int i = 0; i < nl.getLength(); i++) {
					try {
						Element e = (Element) nl.item(i);
						String  metaId = e.getAttribute("id");
						MetaDataPackingUnit metaUnit = new MetaDataPackingUnit();
						
						metaIdExist = metaDataIds.contains(metaId);
						metaUnit.setMetaId(metaId);
						metaUnit.setMetaExist(metaIdExist);
						metaUnit.setOverrideConfImage(overrideConfImage);
						metaUnit.unpackFromData(directory, idsMapping);
					} catch(Exception exp) {
						log.error("Failed to import metaData" ,exp);
					}
				}
			}
		}
			
		// The transaction unit runs after every other section so it sees all id renames in
		// idsMapping.
		if( isTxExpoViewere  ){
			PackingUnit txPackingUnit = PackUnitFactory
			.newInstance().getPackByType(TX_EXPO_TYPE);
			if( txPackingUnit  != null ){
				txPackingUnit.setData(idsMapping);
				txPackingUnit.unpackFromData(directory);
			}
		}

		// The extracted directory is deleted after a successful import. An exception thrown
		// earlier ends the method before this point, so the folder is then kept.
		File f = new File(directory);
		FileUtil.deleteFile(f);

	}

	/**
	 * Packs and restores the properties mapping as the single file meta/properties.
	 */
	public class PropertiesPackingUnit extends PackingUnit {
		@Override
		public void scanEntityForPackInfo() {
			// Writes only meta info, naming the file meta/properties and holding the current
			// properties.
			metaInfo = new MetaInfo();
			metaInfo.name = "meta/" + PROPERTIES_NAME;
			metaInfo.header = "direcotry mapping";
			metaInfo.prop = properties;
			new PackingUnit.PackInfo();

			
		}

		/**
		 * A missing or unreadable file still leaves properties set, to an empty Properties object;
		 * a load failure is logged, and the stream is closed in every case.
		 */
		public void unpackFromData(String directory) throws Exception {
			File dirConf = new File(directory + "/meta/");
			File propfile = new File(dirConf, PROPERTIES_NAME);
			FileInputStream fis = null;
			Properties prop = new Properties();

			if (propfile.exists()) {
				try {
					fis = new FileInputStream(propfile);
					prop.load(fis);
				} catch (Exception e) {
					log.error("Failed to load properties file " + propfile , e);
				} finally {
					if (fis != null)
						try {
							fis.close();
						} catch (Exception e) {
						}
				}
			}
			properties = prop;
		}
	}

	public HashMap getOverrideSchedulersMap() {
		return overrideSchedulersMap;
	}

	public void setOverrideSchedulersMap(HashMap overrideSchedulersMap) {
		this.overrideSchedulersMap = overrideSchedulersMap;
	}

	public HashMap getOverrideTasksMap() {
		return overrideTasksMap;
	}

	public void setOverrideTasksMap(HashMap overrideTasksMap) {
		this.overrideTasksMap = overrideTasksMap;
	}

	
	/**
	 * Read after import to find accounts whose credentials were flagged; keys and values are both
	 * the account id.
	 */
	public HashMap getIllegalAccountsMap() {
		return illegalAccountsMap;
	}
	
	public PackingUnitIdsMaps  getPackingUnitIdsMap(){
		return this.idsMaps; 
	}

	/**
	 * Replaces the include maps used by the next scan, including the log and module maps bound in
	 * the constructor.
	 */
	public void setPackingUnitIdsMap(PackingUnitIdsMaps idsMaps){
		 this.idsMaps = idsMaps;
	}
	
	public int getImagePackingMode() {
		return imagePackingMode;
	}
	
	public void setImagePackingMode(int imagePackingMode) {
		this.imagePackingMode = imagePackingMode;
	}

	/**
	 * Read after import to find nodes that were added with auto-login outside publish mode.
	 */
	public HashMap getIllegalXplgNodesMap() {
		return illegalXplgNodesMap;
	}

}
