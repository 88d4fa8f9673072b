/*
 * Builds, stores and publishes a configuration image: an archive of chosen items (accounts, tasks,
 * schedulers, verifiers, nodes and more) taken from one module. The chosen ids live in
 * per-category maps inside confImageIdsMaps, and parallel override maps flag the ids that should
 * replace existing items on import. getConfiguration and setConfiguration write and read all this
 * state as one XML element. Publishing runs publish(), then publish(publisher), then
 * execute(publisher). execute has a ConfigurationImagePackingUnit pack everything through an
 * ArchiveService. The resulting file is optionally imported on this machine and then posted over
 * HTTP to each node of the publisher, with progress text collected in a JobStatus.
 */
package zalmerio.config.image;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.CloudUtil;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.pack.ArchiveService;
import zalmerio.eye.pack.ExportModuleFlow;
import zalmerio.eye.pack.ImportFlow;
import zalmerio.eye.pack.PackUnitFactory;
import zalmerio.eye.pack.PackingUnit;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.XMLUtil;

/**
 * Export flow for a configuration image. It reuses module, logsToExp, modsToExp, log and type,
 * which it inherits without declaring. It adds the image's id lists, override flags and
 * publishers, and implements Cloneable so that clone and copy can duplicate an image.
 */
public class ConfigurationImage extends ExportModuleFlow implements Cloneable {

	private static final long serialVersionUID = -7399096088304307686L;
	/**
	 * Tag and attribute names shared by getConfiguration and setConfiguration. Changing one
	 * changes the stored XML format, so images saved earlier would no longer be read back into the
	 * same maps.
	 */
	public final static String CONFIGURATION_IMAGE_TAG = "ConfigurationImage";
	public final static String ID_ATT = "id";
	public final static String NAME_ATT = "name";
	public final static String DESC_ATT = "description";
	public final static String LOCAL_MACHINE_ATT = "localMachine";
	/**
	 * Written as "true" or "false". On reading, only the exact string "true" turns
	 * overrideConfImage on.
	 */
	public final static String OVERRIDE_ATT = "override";
	public static final String ACCOUNTS_ELE = "Accounts";
	public static final String ACCOUNT_ELE = "Account";
	public static final String OVERRIDE_ACCOUNT_ELE = "overrideAccount";
	public static final String WIZARDS_ELE = "Wizards";
	public static final String WIZARD_ELE = "Wizard";
	public static final String TEMPLATES_ELE = "Templates";
	public static final String TEMPLATE_ELE = "Template";
	public static final String TASKS_ELE = "Tasks";
	public static final String TASK_ELE = "Task";
	public static final String OVERRIDE_TASK_ELE = "overrideTask";
	/**
	 * Per-item override flags: Account, Task, Scheduler and XplgNode children carry these
	 * attributes. Each id whose flag is "true" is also put into the matching override map.
	 */
	public static final String OVERRIDE_NODE_ELE = "overrideNode";
	public static final String REPORTS_ELE = "Reports";
	public static final String REPORT_ELE = "Report";
	public static final String SCHEDULERS_ELE = "Schedulers";
	public static final String SCHEDULER_ELE = "Scheduler";
	public static final String OVERRIDE_SCHED_ELE = "overrideSched";
	public static final String MULTI_VERIFIERS_ELE = "MultiVerifiers";
	public static final String MULTI_VERIFIER_ELE = "MultiVerifier";
	public static final String VERIFIERS_ELE = "Verifiers";
	public static final String VERIFIER_ELE = "Verifier";
	public static final String METADATAS_ELE = "Metadatas";
	public static final String METADATA_ELE = "Metadata";
	public static final String WORKSPACES_ELE = "Workspaces";
	public static final String WORKSPACE_ELE = "Workspace";

	public static final String PROJECTS_ELE = "Projects";
	public static final String PROJECT_ELE = "Project";

	public static final String TRANSACTIONS_ELE = "Transactions";
	public static final String TRANSACTION_ELE = "Transaction";

	public static final String SEPARATED_TRANSACTIONS_ELE = "Separated_Transactions";
	public static final String SEPARATED_TRANSACTION_ELE = "Separated_Transaction";

	/**
	 * Properties and Property elements are read only by setConfiguration, and only when the
	 * element has no ConfigurationPublisher children. In that case they become the default
	 * publisher's properties, mapping each Property id to its value attribute.
	 */
	public static final String PROPERTIES_ELE = "Properties";
	public static final String PROP_ELE = "Property";
	public static final String PROP_VALUE_ATT = "value";
	public static final String LOG_ENTRY_IN_PROPERTIES = "log";
	public static final String MODULE_ENTRY_IN_PROPERTIES = "module";
	public static final String GLOBAL_LOG_ENTRY_KEY_PROPERTIES = "global_log_key";
	public static final String GLOBAL_LOG_ENTRY_VALUE_PROPERTIES = "global_log_value";

	/**
	 * Serves as both the flow type set in the constructor and the key that PackUnitFactory uses to
	 * return the image packing unit.
	 */
	public final static String CONFIGURATION_IMAGE = "ConfigurationImage";

	protected String id;
	protected String name;
	protected String description;
	/**
	 * Ids of accounts flagged for override, stored with each id as both key and value.
	 * getConfiguration tests membership with containsKey against the account ids it writes.
	 */
	protected HashMap overrideAccounts = new HashMap();
	protected HashMap overrideTasks = new HashMap();
	protected HashMap overrideSched = new HashMap();
	/**
	 * Ids written and read as MultiVerifiers children. They are kept apart from the verifier ids
	 * held in confImageIdsMaps.
	 */
	protected HashMap visitedVerMap = new HashMap();
	protected HashMap overrideXplgNodes = new HashMap();
	/**
	 * Ids written as Separated_Transactions. Unlike most categories, they are held directly on
	 * this object and not in confImageIdsMaps.
	 */
	protected HashMap separatedTransToExp = new HashMap();
	protected boolean overrideConfImage = false;
	/**
	 * Context path of this server, used when building addresses for remote nodes. publish(String,
	 * File) gives it a leading slash in place.
	 */
	protected String sourceContext;
	protected int port;
	protected JobStatus status = new JobStatus();
	/**
	 * Set by stopPublishing and cleared at the start of publish(). publish(publisher) checks it
	 * only between node posts.
	 */
	protected boolean isCancel = false;
	protected boolean isFinished = false;
	protected HashMap publishersMap = new HashMap();
	/**
	 * Only stored and returned here. No publishing method reads it.
	 */
	protected ConfigurationPublisher currentPublisher;
	/**
	 * Passed both to the packing unit in execute and to the local import, so the packing and the
	 * unpacking use the same mode.
	 */
	protected int imagePackingMode;
	protected ConfigurationImagePackingUnit confImagePackingUnit = null;
	/**
	 * Holds every category id map. When the factory supplies a packing unit, the constructor swaps
	 * this for that unit's own maps object, so the setters below edit the maps the unit packs
	 * from.
	 */
	protected PackingUnitIdsMaps confImageIdsMaps = new PackingUnitIdsMaps();

	/**
	 * Registers a publisher under id "default" so that a new image always has one publisher. It
	 * then obtains the image packing unit from the factory. If the factory returns null, the
	 * field's own PackingUnitIdsMaps stays and the packing mode keeps its default of 0.
	 */
	public ConfigurationImage() {
		this.type = CONFIGURATION_IMAGE;
		ConfigurationPublisher defaultPublisher = createDefaultPublisher();
		publishersMap.put(defaultPublisher.getId(), defaultPublisher);
		confImagePackingUnit = (ConfigurationImagePackingUnit) PackUnitFactory.newInstance().getPackByType(CONFIGURATION_IMAGE);
		if (confImagePackingUnit != null) {
			confImageIdsMaps = confImagePackingUnit.getPackingUnitIdsMap();
			imagePackingMode = 0;
		}
	}

	/**
	 * Searches the publishers by id in sorted order and runs the first one that matches, writing
	 * into the site temp directory. It returns null when no publisher has that id.
	 */
	public File execute(String publisherId) throws Exception {
		File file = null;
		ConfigurationPublisher[] publishers = getAllConfigurationPublishers();
		for (int i = 0; i < publishers.length; i++) {
			if (publishers[i].getId().equals(publisherId)) {
				file = execute(publishers[i], true);
				break;
			}
		}
		return file;
	}

	/**
	 * Writes the archive under Configuration.ZALMERIO_TEMP_PATH, not under the site temp
	 * directory.
	 */
	public File execute(ConfigurationPublisher publisher) throws Exception {
		return execute(publisher, false);
	}

	/**
	 * Returns null without touching the packing unit when no module is set. Otherwise it
	 * configures the shared packing unit from scratch, packs it into a new archive and returns the
	 * archive file.
	 */
	public File execute(ConfigurationPublisher publisher, boolean useSiteTempDir) throws Exception {

		if (module == null)
			return null;

		// The packing unit is shared by every call, so it is reset first. Otherwise maps,
		// properties or document state from an earlier publisher would leak into this archive.
		confImagePackingUnit.reset();

		// create archive
		status.addStatus("Creating image file for " + publisher.getName());
		// Module and mode are set before updatePackingUnitMaps, which then hands the unit every id
		// map and override map. Properties come from the chosen publisher, so each publisher can
		// produce a different archive.
		confImagePackingUnit.setModule(module);
		confImagePackingUnit.setImagePackingMode(imagePackingMode);
		// set all id mappings
		updatePackingUnitMaps(confImagePackingUnit);
		// Set properties
		confImagePackingUnit.setProperties(publisher.getProperties());
		// A fresh DOM document for each run, packed as the root unit. The image-level override
		// flag is passed on as well.
		Document doc = XMLUtil.buildXml();
		confImagePackingUnit.setDocument(doc);
		confImagePackingUnit.setIsRoot(true);
		confImagePackingUnit.setOverrideConfImage(overrideConfImage);

		// The archive is named after the image with special characters removed. When the name is
		// null, the image id is used instead.
		String fileName = name;
		if (fileName != null)
			fileName = WebUtil.removeSpecialCharecter(fileName);
		else
			fileName = id;

		ArchiveService service = null;
		// The same fileName goes into either the fixed temp path or the site temp directory,
		// depending on the caller.
		if (!useSiteTempDir)
			service = new ArchiveService(Configuration.ZALMERIO_TEMP_PATH, fileName);
		else
			service = new ArchiveService(ArchiveService.getTempSiteRootDir(), fileName);
		// The order matters: the archive must be created before packing and closed before
		// getArchiveFile is read.
		service.createArchive();
		confImagePackingUnit.packAllToArchiveFile(service);
		service.closeArchive();
		File imageFile = service.getArchiveFile();
		status.addStatus("finsihed creating image file");
		return imageFile;
	}

	/**
	 * Clears any earlier cancel request, then publishes every selected publisher in sorted order.
	 * An exception from one publisher stops the loop and propagates to the caller.
	 */
	public void publish() throws Exception {
		isCancel = false;
		status.addStatus("Start publishing image");
		ConfigurationPublisher[] publishers = getAllConfigurationPublishers();
		for (int i = 0; i < publishers.length; i++)
			if (publishers[i].isSelected())
				publish(publishers[i]);
	}

	/**
	 * Builds the image once and reuses the same file for the local import and for every node of
	 * this publisher.
	 */
	public void publish(ConfigurationPublisher publisher) throws Exception {

		File imageFile = execute(publisher);

		status.addStatus("Start publishing for " + publisher.getName());

		// The local import runs before any remote post. Its failures are logged inside
		// publishToLocalMachine and do not stop the remote posts.
		if (publisher.isLocalMachine()) {
			publishToLocalMachine(imageFile);
		}

		// The keys are node ids that the cloud manager resolves. With no nodes, publishing ends
		// after the optional local import.
		Map xplgNodes = publisher.getXplgNodes();
		if (xplgNodes == null || xplgNodes.isEmpty())
			return;

		Iterator it = xplgNodes.keySet().iterator();
		// Cancellation is checked before each node. A post already in progress runs to completion.
		while (it.hasNext() && !isCancel) {
			String xplgNodeId = (String) it.next();
			publish(xplgNodeId, imageFile);
		}
	}

	/**
	 * Posts the image to one node. The node is found by id in the cloud manager and skipped when
	 * disabled. Its host, port and context make up the node's API address.
	 */
	private void publish(String enterpriseId, File imageFile) {
		CloudMgr dmg = SiteManagment.getInstance().getCloudMgr();
		XplgNode node = dmg.getNodeById(enterpriseId);
		if (!node.isEnabled())
			return;

		String user, password, name, host, port, context;

		user = node.getUserName();
		password = node.getPassword();
		name = node.getName();
		host = node.getHost();
		port = node.getPort();
		context = node.getContext();

		if (context == null)
			context = "";
		else
			context += "/";

		status.addStatus("Publishing image to ZalmeRio Node " + name);

		String url = "http://" + host + ":" + port + "/" + context + "api/confImageApi.jsp";
		String ip = "";
		// If this machine's address cannot be found, the error is logged and only this node is
		// skipped. The caller goes on to the next node.
		try {
			ip = CloudUtil.getCurrentNodeAddress();
		} catch (Exception e) {
			log.error("Failed to get address", e);
			return;
		}

		// Normalizes the field itself, so "zal" becomes "/zal" for this call and every later one.
		// A null sourceContext is left as it is.
		if (sourceContext != null && !sourceContext.startsWith("/"))
			sourceContext = "/" + sourceContext;

		String params = "confUrl=http://" + ip + ":" + getPort() + sourceContext + "/temp/" + imageFile.getName();
		if (user != null && user.length() > 0)
			params += "&user=" + user + "&password=" + password;

		// post the image file to the node
		try {
			// Sends a multipart POST whose single file part is named after the archive file. The
			// response is not examined. Exceptions are printed and the caller goes on to the next
			// node.
			HttpClient client = new HttpClient();
			PostMethod mPost = new PostMethod(url);
			Part[] parts = { new FilePart(imageFile.getName(), imageFile) };
			mPost.setRequestEntity(new MultipartRequestEntity(parts, mPost.getParams()));
			client.executeMethod(mPost);

			mPost.releaseConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Imports the freshly built image into this machine under the module with id "rootModule".
	 * Override is always on for this import, whatever overrideConfImage holds, and the image's
	 * packing mode is passed along. Any failure is logged and not rethrown.
	 */
	private void publishToLocalMachine(File imageFile) {

		try {
			ImportFlow iml = new ImportFlow();
			iml.setOverrideConfImage(true);
			iml.setFile(imageFile);
			zalmerio.eye.Module parent = SiteManagment.getInstance().getModuleFromId("rootModule");
			new ConfigurationImagePackingUnit();
			iml.executeImportConfigurationImage(parent, false, imagePackingMode);
		} catch (Exception e) {
			log.error("Failed to publish to local machine", e);
		}
	}

	/**
	 * Only sets the flag. It takes effect at the next node boundary inside publish(publisher).
	 */
	public void stopPublishing() {
		isCancel = true;
	}

	/**
	 * Writes the image attributes and then one container element per category, each child carrying
	 * one id. Ids come from the map values, which equal the keys in maps filled by
	 * setConfiguration. Accounts, tasks, schedulers and nodes also get an override attribute,
	 * "true" when the id is in the matching override map. The Accounts, Wizards, Templates, Tasks,
	 * Reports, Schedulers and Separated_Transactions containers are always written, even when
	 * empty. The other containers appear only when their map is non-null.
	 */
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(ID_ATT, id);
		elem.setAttribute(NAME_ATT, name);
		elem.setAttribute(DESC_ATT, description);
		elem.setAttribute(OVERRIDE_ATT, overrideConfImage ? "true" : "false");

		Element addressesElem = doc.createElement(ACCOUNTS_ELE);
		Element address = null;
		// Iterates values() and not keys. The override lookups below therefore depend on the
		// values being the ids themselves.
		Iterator accountsIter = confImageIdsMaps.getAccountsIdsMapping().values().iterator();
		while (accountsIter.hasNext()) {
			String addressId = (String) accountsIter.next();
			address = doc.createElement(ACCOUNT_ELE);
			address.setAttribute(ID_ATT, addressId);
			String overrideAcc = overrideAccounts.containsKey(addressId) ? "true" : "false";
			address.setAttribute(OVERRIDE_ACCOUNT_ELE, overrideAcc);
			addressesElem.appendChild(address);
		}
		elem.appendChild(addressesElem);

		Element wizardsElem = doc.createElement(WIZARDS_ELE);
		Element wizards = null;
		Iterator wizardsIter = confImageIdsMaps.getWizardsIdsMapping().values().iterator();
		while (wizardsIter.hasNext()) {
			String wizardId = (String) wizardsIter.next();
			wizards = doc.createElement(WIZARD_ELE);
			wizards.setAttribute(ID_ATT, wizardId);
			wizardsElem.appendChild(wizards);
		}
		elem.appendChild(wizardsElem);

		Element templatesElem = doc.createElement(TEMPLATES_ELE);
		Element templates = null;
		Iterator templatesIter = confImageIdsMaps.getTemplatesIdsMapping().values().iterator();
		while (templatesIter.hasNext()) {
			String templateId = (String) templatesIter.next();
			templates = doc.createElement(TEMPLATE_ELE);
			templates.setAttribute(ID_ATT, templateId);
			templatesElem.appendChild(templates);
		}
		elem.appendChild(templatesElem);

		Element tasksElem = doc.createElement(TASKS_ELE);
		Element tasks = null;
		Iterator tasksIter = confImageIdsMaps.getTasksIdsMapping().values().iterator();
		while (tasksIter.hasNext()) {
			String taskId = (String) tasksIter.next();
			tasks = doc.createElement(TASK_ELE);
			tasks.setAttribute(ID_ATT, taskId);
			String overrideTask = overrideTasks.containsKey(taskId) ? "true" : "false";
			tasks.setAttribute(OVERRIDE_TASK_ELE, overrideTask);
			tasksElem.appendChild(tasks);
		}
		elem.appendChild(tasksElem);

		Element reportsElem = doc.createElement(REPORTS_ELE);
		Element reports = null;
		Iterator reportsIter = confImageIdsMaps.getReportsIdsMapping().values().iterator();
		while (reportsIter.hasNext()) {
			String reportId = (String) reportsIter.next();
			reports = doc.createElement(REPORT_ELE);
			reports.setAttribute(ID_ATT, reportId);
			reportsElem.appendChild(reports);
		}
		elem.appendChild(reportsElem);

		Element schedulersElem = doc.createElement(SCHEDULERS_ELE);
		Element schedulers = null;
		Iterator schedulersIter = confImageIdsMaps.getSchedulersIdsMapping().values().iterator();
		while (schedulersIter.hasNext()) {
			String schedulerId = (String) schedulersIter.next();
			schedulers = doc.createElement(SCHEDULER_ELE);
			schedulers.setAttribute(ID_ATT, schedulerId);
			String overrideScheduler = overrideSched.containsKey(schedulerId) ? "true" : "false";
			schedulers.setAttribute(OVERRIDE_SCHED_ELE, overrideScheduler);
			schedulersElem.appendChild(schedulers);
		}
		elem.appendChild(schedulersElem);

		Element multiVerElem = doc.createElement(MULTI_VERIFIERS_ELE);
		Element multiVer = null;
		if (visitedVerMap != null) {
			Iterator multiVerIter = visitedVerMap.values().iterator();
			while (multiVerIter.hasNext()) {
				String verId = (String) multiVerIter.next();
				multiVer = doc.createElement(MULTI_VERIFIER_ELE);
				multiVer.setAttribute(ID_ATT, verId);
				multiVerElem.appendChild(multiVer);
			}
			elem.appendChild(multiVerElem);
		}

		Element verElem = doc.createElement(VERIFIERS_ELE);
		Element ver = null;
		if (confImageIdsMaps.getVerifiersIdsMapping() != null) {
			Iterator verifiersIter = confImageIdsMaps.getVerifiersIdsMapping().values().iterator();
			while (verifiersIter.hasNext()) {
				String verId = (String) verifiersIter.next();
				ver = doc.createElement(VERIFIER_ELE);
				ver.setAttribute(ID_ATT, verId);
				verElem.appendChild(ver);
			}
			elem.appendChild(verElem);
		}

		Element wsElem = doc.createElement(WORKSPACES_ELE);
		Element ws = null;
		if (confImageIdsMaps.getWorkspacesIdsMapping() != null) {
			Iterator workspacesIter = confImageIdsMaps.getWorkspacesIdsMapping().values().iterator();
			while (workspacesIter.hasNext()) {
				String wsId = (String) workspacesIter.next();
				ws = doc.createElement(WORKSPACE_ELE);
				ws.setAttribute(ID_ATT, wsId);
				wsElem.appendChild(ws);
			}
			elem.appendChild(wsElem);
		}

		Element projElem = doc.createElement(PROJECTS_ELE);
		Element proj = null;
		if (confImageIdsMaps.getProjectsIdsMapping() != null) {
			Iterator projectsIter = confImageIdsMaps.getProjectsIdsMapping().values().iterator();
			while (projectsIter.hasNext()) {
				String projId = (String) projectsIter.next();
				proj = doc.createElement(PROJECT_ELE);
				proj.setAttribute(ID_ATT, projId);
				projElem.appendChild(proj);
			}
			elem.appendChild(projElem);
		}

		Element transElem = doc.createElement(TRANSACTIONS_ELE);
		Element trans = null;
		if (confImageIdsMaps.getTransactionsIdsMapping() != null) {
			Iterator transactionsIter = confImageIdsMaps.getTransactionsIdsMapping().values().iterator();
			while (transactionsIter.hasNext()) {
				String transId = (String) transactionsIter.next();
				trans = doc.createElement(TRANSACTION_ELE);
				trans.setAttribute(ID_ATT, transId);
				transElem.appendChild(trans);
			}
			elem.appendChild(transElem);
		}

		// Each publisher writes its own element as a direct child of the image. HashMap order is
		// used here, not the sorted order of getAllConfigurationPublishers.
		Iterator publishersIter = publishersMap.values().iterator();
		while (publishersIter.hasNext()) {
			ConfigurationPublisher publisher = (ConfigurationPublisher) publishersIter.next();
			Element publisherElem = publisher.getConfiguration(doc);
			elem.appendChild(publisherElem);
		}

		Element separatedTransElem = doc.createElement(SEPARATED_TRANSACTIONS_ELE);
		Element separatedTrans = null;
		Iterator separatedTransIter = separatedTransToExp.values().iterator();
		while (separatedTransIter.hasNext()) {
			String taskId = (String) separatedTransIter.next();
			separatedTrans = doc.createElement(SEPARATED_TRANSACTION_ELE);
			separatedTrans.setAttribute(ID_ATT, taskId);
			separatedTransElem.appendChild(separatedTrans);
		}
		elem.appendChild(separatedTransElem);

		Element metaDataElem = doc.createElement(METADATAS_ELE);
		Element meta = null;
		if (confImageIdsMaps.getMetaDataIdsMapping() != null) {
			Iterator metaDataIter = confImageIdsMaps.getMetaDataIdsMapping().values().iterator();
			while (metaDataIter.hasNext()) {
				String metaId = (String) metaDataIter.next();
				meta = doc.createElement(METADATA_ELE);
				meta.setAttribute(ID_ATT, metaId);
				metaDataElem.appendChild(meta);
			}
			elem.appendChild(metaDataElem);
		}

		// Nodes use literal tag names, and setConfiguration reads the same literals back. Both
		// places must change together.
		Element xplgNodeElem = doc.createElement("XplgCloud");
		Element xplgNode = null;
		if (confImageIdsMaps.getXplgNodesIdsMapping() != null) {
			Iterator xplgNodesIter = confImageIdsMaps.getXplgNodesIdsMapping().values().iterator();
			while (xplgNodesIter.hasNext()) {
				String nodeId = (String) xplgNodesIter.next();
				xplgNode = doc.createElement("XplgNode");
				xplgNode.setAttribute(ID_ATT, nodeId);
				xplgNodeElem.appendChild(xplgNode);
				String overrideNode = overrideXplgNodes.containsKey(nodeId) ? "true" : "false";
				xplgNode.setAttribute(OVERRIDE_NODE_ELE, overrideNode);
				xplgNodeElem.appendChild(xplgNode);
			}
			elem.appendChild(xplgNodeElem);
		}

		return elem;
	}

	/**
	 * Restores state from an element written by getConfiguration. Each category map is replaced by
	 * a new HashMap before filling, so loading never merges with earlier contents. Each id is
	 * stored as both key and value.
	 */
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		id = elem.getAttribute(ID_ATT);
		name = elem.getAttribute(NAME_ATT);
		description = elem.getAttribute(DESC_ATT);
		String overrideMod = elem.getAttribute(OVERRIDE_ATT);
		// Only "true" changes the flag. Any other value leaves overrideConfImage as it was before
		// this call.
		if (overrideMod != null && overrideMod.equals("true"))
			overrideConfImage = true;

		confImageIdsMaps.setAccountsIdsMapping(new HashMap());
		overrideAccounts = new HashMap();
		Element accountElem = XMLUtil.getFirstElementByTagName(elem, ACCOUNTS_ELE);
		if (accountElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(accountElem, ACCOUNT_ELE);
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String id = e.getAttribute(ID_ATT);
				if (id != null) {
					confImageIdsMaps.getAccountsIdsMapping().put(id, id);
					String overrideAcc = e.getAttribute(OVERRIDE_ACCOUNT_ELE);
					// A DOM Element returns an empty string for a missing attribute, so a child
					// without the flag counts as not overridden.
					if (overrideAcc.equals("true"))
						overrideAccounts.put(id, id);
				}
			}
		}

		confImageIdsMaps.setTasksIdsMapping(new HashMap());
		overrideTasks = new HashMap();
		Element taskElem = XMLUtil.getFirstElementByTagName(elem, TASKS_ELE);
		if (taskElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(taskElem, TASK_ELE);
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String id = e.getAttribute(ID_ATT);
				if (id != null) {
					confImageIdsMaps.getTasksIdsMapping().put(id, id);
					String overrideTask = e.getAttribute(OVERRIDE_TASK_ELE);
					if (overrideTask.equals("true"))
						overrideTasks.put(id, id);
				}
			}
		}

		confImageIdsMaps.setReportsIdsMapping(new HashMap());
		Element reportElem = XMLUtil.getFirstElementByTagName(elem, REPORTS_ELE);
		if (reportElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(reportElem, REPORT_ELE);
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String id = e.getAttribute(ID_ATT);
				if (id != null) {
					confImageIdsMaps.getReportsIdsMapping().put(id, id);
				}
			}
		}

		confImageIdsMaps.setTemplatesIdsMapping(new HashMap());
		Element templateElem = XMLUtil.getFirstElementByTagName(elem, TEMPLATES_ELE);
		if (templateElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(templateElem, TEMPLATE_ELE);
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String id = e.getAttribute(ID_ATT);
				if (id != null) {
					confImageIdsMaps.getTemplatesIdsMapping().put(id, id);
				}
			}
		}

		confImageIdsMaps.setSchedulersIdsMapping(new HashMap());
		overrideSched = new HashMap();
		Element schedulerElem = XMLUtil.getFirstElementByTagName(elem, SCHEDULERS_ELE);
		if (schedulerElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(schedulerElem, SCHEDULER_ELE);
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String id = e.getAttribute(ID_ATT);
				if (id != null) {
					confImageIdsMaps.getSchedulersIdsMapping().put(id, id);
					String overrideScheduler = e.getAttribute(OVERRIDE_SCHED_ELE);
					if (overrideScheduler.equals("true"))
						overrideSched.put(id, id);
				}
			}
		}

		confImageIdsMaps.setWizardsIdsMapping(new HashMap());
		Element wizardElem = XMLUtil.getFirstElementByTagName(elem, WIZARDS_ELE);
		if (wizardElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(wizardElem, WIZARD_ELE);
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String id = e.getAttribute(ID_ATT);
				if (id != null) {
					confImageIdsMaps.getWizardsIdsMapping().put(id, id);
				}
			}
		}

		confImageIdsMaps.setVerifiersIdsMapping(new HashMap());
		Element verElem = XMLUtil.getFirstElementByTagName(elem, VERIFIERS_ELE);
		if (verElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(verElem, VERIFIER_ELE);
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String id = e.getAttribute(ID_ATT);
				if (id != null) {
					confImageIdsMaps.getVerifiersIdsMapping().put(id, id);
				}
			}
		}

		// Filled from MultiVerifiers children, separately from the Verifiers ids loaded above.
		visitedVerMap = new HashMap();
		Element multiVerElem = XMLUtil.getFirstElementByTagName(elem, MULTI_VERIFIERS_ELE);
		if (multiVerElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(multiVerElem, MULTI_VERIFIER_ELE);
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String id = e.getAttribute(ID_ATT);
				if (id != null) {
					visitedVerMap.put(id, id);
				}
			}
		}

		confImageIdsMaps.setWorkspacesIdsMapping(new HashMap());
		Element wsElem = XMLUtil.getFirstElementByTagName(elem, WORKSPACES_ELE);
		if (wsElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(wsElem, WORKSPACE_ELE);
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String id = e.getAttribute(ID_ATT);
				if (id != null) {
					confImageIdsMaps.getWorkspacesIdsMapping().put(id, id);
				}
			}
		}

		confImageIdsMaps.setProjectsIdsMapping(new HashMap());
		Element projElem = XMLUtil.getFirstElementByTagName(elem, PROJECTS_ELE);
		if (projElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(projElem, PROJECT_ELE);
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String id = e.getAttribute(ID_ATT);
				if (id != null) {
					confImageIdsMaps.getProjectsIdsMapping().put(id, id);
				}
			}
		}

		confImageIdsMaps.setTransactionsIdsMapping(new HashMap());
		Element transElem = XMLUtil.getFirstElementByTagName(elem, TRANSACTIONS_ELE);
		if (transElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(transElem, TRANSACTION_ELE);
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String id = e.getAttribute(ID_ATT);
				if (id != null) {
					confImageIdsMaps.getTransactionsIdsMapping().put(id, id);
				}
			}
		}

		separatedTransToExp = new HashMap();
		Element separatedTransElem = XMLUtil.getFirstElementByTagName(elem, SEPARATED_TRANSACTIONS_ELE);
		if (separatedTransElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(separatedTransElem, SEPARATED_TRANSACTION_ELE);
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String id = e.getAttribute(ID_ATT);
				if (id != null) {
					separatedTransToExp.put(id, id);
				}
			}
		}

		confImageIdsMaps.setMetaDataIdsMapping(new HashMap());
		Element metaElem = XMLUtil.getFirstElementByTagName(elem, METADATAS_ELE);
		if (metaElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(metaElem, METADATA_ELE);
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String id = e.getAttribute(ID_ATT);
				if (id != null) {
					confImageIdsMaps.getMetaDataIdsMapping().put(id, id);
				}
			}
		}

		// XplgCloud children fill both the node id map and the node override map. The same
		// children are read again below for the default publisher.
		confImageIdsMaps.setXplgNodesIdsMapping(new HashMap());
		overrideXplgNodes = new HashMap();
		Element nodeElem = XMLUtil.getFirstElementByTagName(elem, "XplgCloud");
		if (nodeElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(nodeElem, "XplgNode");
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String id = e.getAttribute(ID_ATT);
				if (id != null) {
					confImageIdsMaps.getXplgNodesIdsMapping().put(id, id);
					String overrideNode = e.getAttribute(OVERRIDE_NODE_ELE);
					if (overrideNode.equals("true"))
						overrideXplgNodes.put(id, id);
				}
			}
		}

		// Publisher children are read only from directly under the image element. Clearing the map
		// first removes the default publisher that the constructor added.
		List list = XMLUtil.getChildsElementsByTagName(elem, "ConfigurationPublisher");
		boolean havePublishers = list.size() > 0;

		// clear publishers
		publishersMap.clear();

		for (int i = 0; i < list.size(); i++) {
			Element e = (Element) list.get(i);
			ConfigurationPublisher publisher = new ConfigurationPublisher();
			publisher.setConfiguration(e);
			addPublisher(publisher);
		}

		// add a default publisher built from the image attributes if none is configured
		if (!havePublishers) {
			ConfigurationPublisher defaultPublisher = createDefaultPublisher();

			HashMap xplgNodes = new HashMap();
			Element xplgNodeElem = XMLUtil.getFirstElementByTagName(elem, "XplgCloud");
			if (xplgNodeElem != null) {
				list = XMLUtil.getChildsElementsByTagName(xplgNodeElem, "XplgNode");
				for (int i = 0; i < list.size(); i++) {
					Element e = (Element) list.get(i);
					String id = e.getAttribute(ID_ATT);
					if (id != null)
						xplgNodes.put(id, id);
				}
			}

			Properties properties = new Properties();
			Element pElem = XMLUtil.getFirstElementByTagName(elem, PROPERTIES_ELE);

			if (pElem != null) {
				list = XMLUtil.getChildsElementsByTagName(pElem, PROP_ELE);
				for (int i = 0; i < list.size(); i++) {
					Element e = (Element) list.get(i);
					String logId = e.getAttribute(ID_ATT);
					String path = e.getAttribute(PROP_VALUE_ATT);
					if (logId != null)
						properties.put(logId, path);
				}
			}

			// hasAttribute is checked first, so a missing localMachine attribute keeps the new
			// publisher's own default. Only "true" turns local import on.
			if (elem.hasAttribute(LOCAL_MACHINE_ATT))
				defaultPublisher.setLocalMachine(elem.getAttribute(LOCAL_MACHINE_ATT).equals("true"));

			defaultPublisher.setXplgNodes(xplgNodes);
			defaultPublisher.setProperties(properties);

			addPublisher(defaultPublisher);
		}
	}

	/**
	 * Ignores null. A publisher with a null or empty id gets the current time in milliseconds as a
	 * string for its id. A publisher whose id is already in the map replaces the stored one.
	 */
	public void addPublisher(ConfigurationPublisher publisher) {
		if (publisher == null)
			return;

		String id = publisher.getId();
		if (id == null || id.equals("")) {
			id = String.valueOf(System.currentTimeMillis());
			publisher.setId(id);
		}

		publishersMap.put(publisher.getId(), publisher);
	}

	public void removePublisher(String id) {
		publishersMap.remove(id);
	}

	public ConfigurationPublisher getConfigurationPublisher(String id) {
		return (ConfigurationPublisher) publishersMap.get(id);
	}

	/**
	 * Clones the publisher with that id, blanks its id and prefixes "copy of " to its name. The
	 * copy is not added to the map; passing it to addPublisher gives it a fresh id. Returns null
	 * when the id is unknown or the clone fails.
	 */
	public ConfigurationPublisher duplicateConfigurationPublisher(String id) {
		ConfigurationPublisher publisher = getConfigurationPublisher(id);
		if (publisher != null) {
			try {
				publisher = (ConfigurationPublisher) publisher.clone();
			} catch (CloneNotSupportedException e) {
				log.error("Failed to duplicate publisher", e);
				return null;
			}
			publisher.setId("");
			publisher.setName("copy of " + publisher.getName());
		}
		return publisher;
	}

	/**
	 * Returns a new sorted array on each call, using ConfigurationPublisher's natural ordering,
	 * which Arrays.sort on objects requires. Both execute(String) and publish() rely on this
	 * ordering.
	 */
	public ConfigurationPublisher[] getAllConfigurationPublishers() {
		Collection col = publishersMap.values();
		ConfigurationPublisher[] publishers = (ConfigurationPublisher[]) col.toArray(new ConfigurationPublisher[col.size()]);
		Arrays.sort(publishers);
		return publishers;
	}

	/**
	 * Returns the live map, so changes made by the caller affect this image directly.
	 */
	public Map getConfigurationPublishers() {
		return publishersMap;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Like the other ...ToExp getters, this returns the live map from confImageIdsMaps, or a
	 * detached empty map when that object is null. Entries put into the detached map are lost.
	 */
	public HashMap getAccountsToExp() {
		if (confImageIdsMaps != null)
			return confImageIdsMaps.getAccountsIdsMapping();
		return new HashMap();
	}

	/**
	 * Writes into confImageIdsMaps, so when the factory supplied the packing unit, the unit sees
	 * the change on its next run.
	 */
	public void setAccountsToExp(HashMap accountsToExp) {
		confImageIdsMaps.setAccountsIdsMapping(accountsToExp);
	}

	public String getSourceContext() {
		return sourceContext;
	}

	public void setSourceContext(String sourceContext) {
		this.sourceContext = sourceContext;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public JobStatus getJobStatus() {
		return status;
	}

	public boolean isOverrideConfImage() {
		return overrideConfImage;
	}

	public void setOverrideConfImage(boolean overrideConfImage) {
		this.overrideConfImage = overrideConfImage;
	}

	/**
	 * Builds on a shallow super.clone. It puts HashMap copies of each category map through the
	 * confImageIdsMaps setters, copies the override, visited, separated, log and module maps, and
	 * clones the module. publishersMap is copied shallowly, so both images share the same
	 * publisher objects.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		ConfigurationImage image = (ConfigurationImage) super.clone();
		if (confImageIdsMaps != null) {
			image.confImageIdsMaps.setAccountsIdsMapping((HashMap) confImageIdsMaps.getAccountsIdsMapping().clone());
			image.overrideAccounts = (HashMap) overrideAccounts.clone();
			image.confImageIdsMaps.setWizardsIdsMapping((HashMap) confImageIdsMaps.getWizardsIdsMapping().clone());
			image.confImageIdsMaps.setTemplatesIdsMapping((HashMap) confImageIdsMaps.getTemplatesIdsMapping().clone());
			image.confImageIdsMaps.setReportsIdsMapping((HashMap) confImageIdsMaps.getReportsIdsMapping().clone());
			image.confImageIdsMaps.setTasksIdsMapping((HashMap) confImageIdsMaps.getTasksIdsMapping().clone());
			image.confImageIdsMaps.setSchedulersIdsMapping((HashMap) confImageIdsMaps.getSchedulersIdsMapping().clone());
			image.logsToExp = (HashMap) logsToExp.clone();
			image.modsToExp = (HashMap) modsToExp.clone();
			// Module.clone is called without a null check inside the confImageIdsMaps branch.
			image.module = (zalmerio.eye.Module) module.clone();
			image.publishersMap = (HashMap) publishersMap.clone();
			image.confImageIdsMaps.setVerifiersIdsMapping((HashMap) confImageIdsMaps.getVerifiersIdsMapping().clone());
			image.visitedVerMap = (HashMap) visitedVerMap.clone();
			image.confImageIdsMaps.setWorkspacesIdsMapping((HashMap) confImageIdsMaps.getWorkspacesIdsMapping().clone());
			image.confImageIdsMaps.setProjectsIdsMapping((HashMap) confImageIdsMaps.getProjectsIdsMapping().clone());
			image.confImageIdsMaps.setTransactionsIdsMapping((HashMap) confImageIdsMaps.getTransactionsIdsMapping().clone());
			image.confImageIdsMaps.setMetaDataIdsMapping((HashMap) confImageIdsMaps.getMetaDataIdsMapping().clone());
			image.confImageIdsMaps.setXplgNodesIdsMapping((HashMap) confImageIdsMaps.getXplgNodesIdsMapping().clone());
			image.separatedTransToExp = (HashMap) separatedTransToExp.clone();
		}
		return image;
	}

	/**
	 * Like clone, but it also clones each publisher and keys the clone by its id, so edits to the
	 * copy's publishers do not reach the original. Any exception is logged. The method then
	 * returns whatever was built so far, or null if super.clone itself failed.
	 */
	public ConfigurationImage copy() {
		ConfigurationImage image = null;
		try {
			image = (ConfigurationImage) super.clone();
			image.confImageIdsMaps.setAccountsIdsMapping((HashMap) confImageIdsMaps.getAccountsIdsMapping().clone());
			image.overrideAccounts = (HashMap) overrideAccounts.clone();
			image.confImageIdsMaps.setWizardsIdsMapping((HashMap) confImageIdsMaps.getWizardsIdsMapping().clone());
			image.confImageIdsMaps.setTemplatesIdsMapping((HashMap) confImageIdsMaps.getTemplatesIdsMapping().clone());
			image.confImageIdsMaps.setReportsIdsMapping((HashMap) confImageIdsMaps.getReportsIdsMapping().clone());
			image.confImageIdsMaps.setTasksIdsMapping((HashMap) confImageIdsMaps.getTasksIdsMapping().clone());
			image.confImageIdsMaps.setSchedulersIdsMapping((HashMap) confImageIdsMaps.getSchedulersIdsMapping().clone());
			image.confImageIdsMaps.setVerifiersIdsMapping((HashMap) confImageIdsMaps.getVerifiersIdsMapping().clone());
			image.visitedVerMap = (HashMap) visitedVerMap.clone();
			image.confImageIdsMaps.setWorkspacesIdsMapping((HashMap) confImageIdsMaps.getWorkspacesIdsMapping().clone());
			image.confImageIdsMaps.setProjectsIdsMapping((HashMap) confImageIdsMaps.getProjectsIdsMapping().clone());
			image.confImageIdsMaps.setTransactionsIdsMapping((HashMap) confImageIdsMaps.getTransactionsIdsMapping().clone());
			image.confImageIdsMaps.setMetaDataIdsMapping((HashMap) confImageIdsMaps.getMetaDataIdsMapping().clone());
			image.confImageIdsMaps.setXplgNodesIdsMapping((HashMap) confImageIdsMaps.getXplgNodesIdsMapping().clone());
			image.separatedTransToExp = (HashMap) separatedTransToExp.clone();
			image.logsToExp = (HashMap) logsToExp.clone();
			image.modsToExp = (HashMap) modsToExp.clone();
			image.module = (zalmerio.eye.Module) module.clone();
			image.publishersMap = new HashMap();
			Iterator iter = publishersMap.values().iterator();
			while (iter.hasNext()) {
				ConfigurationPublisher publisher = (ConfigurationPublisher) iter.next();
				publisher = (ConfigurationPublisher) publisher.clone();
				image.publishersMap.put(publisher.getId(), publisher);
			}
		} catch (Exception e) {
			log.error("Failed to copy ConfigurationImage ", e);
		}
		return image;
	}

	/**
	 * Creates an unregistered publisher with id "default" and name "Default". Callers add it to
	 * publishersMap themselves.
	 */
	public ConfigurationPublisher createDefaultPublisher() {
		ConfigurationPublisher defaultPublisher = new ConfigurationPublisher();
		defaultPublisher.setId("default");
		defaultPublisher.setName("Default");
		return defaultPublisher;

	}

	/**
	 * Replaces the whole map. Later addPublisher and removePublisher calls act on the map passed
	 * in.
	 */
	public void setPublishersMap(HashMap publishersMap) {
		this.publishersMap = publishersMap;
	}

	public ConfigurationPublisher getCurrentPublisher() {
		return currentPublisher;
	}

	public void setCurrentPublisher(ConfigurationPublisher currentPublisher) {
		this.currentPublisher = currentPublisher;
	}

	/**
	 * Always reports the configuration image type, matching the value the constructor sets.
	 */
	public String getType() {
		return CONFIGURATION_IMAGE;
	}

	public PackingUnit getPackigUnit() {
		return confImagePackingUnit;
	}

	/**
	 * Hands every id map and override map to the packing unit in one call. The argument order must
	 * match setVerificationMaps' parameter list, since many parameters share the HashMap type and
	 * a swap would still compile. The cast requires a ConfigurationImagePackingUnit.
	 */
	public void updatePackingUnitMaps(PackingUnit pu) {
		((ConfigurationImagePackingUnit) pu).setVerificationMaps(logsToExp, modsToExp, confImageIdsMaps.getAccountsIdsMapping(),
				overrideAccounts, confImageIdsMaps.getWizardsIdsMapping(), confImageIdsMaps.getReportsIdsMapping(),
				confImageIdsMaps.getTasksIdsMapping(), overrideTasks, confImageIdsMaps.getVerifiersIdsMapping(),
				confImageIdsMaps.getTemplatesIdsMapping(), confImageIdsMaps.getSchedulersIdsMapping(), overrideSched,
				separatedTransToExp, confImageIdsMaps.getTransactionsIdsMapping(), confImageIdsMaps.getProjectsIdsMapping(),
				confImageIdsMaps.getWorkspacesIdsMapping(), confImageIdsMaps.getMetaDataIdsMapping(),
				confImageIdsMaps.getXplgNodesIdsMapping(), overrideXplgNodes);
	}

	/**
	 * Reads the merged metadata recorded for type "ConfigImage" and this image's id. Returns its
	 * permissions, or null when no metadata exists.
	 */
	public ModuleMemberPermissions getPermissions() {
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		MetaData metaData = metaDataMgr.getMergedMetaDataByXplgObjectAndType("ConfigImage", id, true, false);
		if (metaData != null)
			return metaData.getPermissions();
		return null;
	}

	/**
	 * Returns the verifier ids packed with the image. This is a different set from the
	 * MultiVerifiers ids in visitedVerMap.
	 */
	public HashMap getVerifiers() {
		if (confImageIdsMaps != null)
			return confImageIdsMaps.getVerifiersIdsMapping();
		return new HashMap();
	}

	public void setVerifiers(HashMap verifiers) {
		confImageIdsMaps.setVerifiersIdsMapping(verifiers);
	}

	/**
	 * Returns and replaces the field directly. Passing null makes getConfiguration skip the
	 * MultiVerifiers container.
	 */
	public HashMap getVisitedVerMap() {
		return visitedVerMap;
	}

	public void setVisitedVerMap(HashMap visitedVerMap) {
		this.visitedVerMap = visitedVerMap;
	}

	public HashMap getProjToExp() {
		if (confImageIdsMaps != null)
			return confImageIdsMaps.getProjectsIdsMapping();
		return new HashMap();
	}

	public void setProjToExp(HashMap projToExp) {
		confImageIdsMaps.setProjectsIdsMapping(projToExp);
	}

	public HashMap getTransToExp() {
		if (confImageIdsMaps != null)
			return confImageIdsMaps.getTransactionsIdsMapping();
		return new HashMap();
	}

	public void setTransToExp(HashMap transToExp) {
		confImageIdsMaps.setTransactionsIdsMapping(transToExp);
	}

	public HashMap getWsToExp() {
		if (confImageIdsMaps != null)
			return confImageIdsMaps.getWorkspacesIdsMapping();
		return new HashMap();
	}

	public void setWsToExp(HashMap wsToExp) {
		confImageIdsMaps.setWorkspacesIdsMapping(wsToExp);
	}

	public HashMap getWizardsToExp() {
		if (confImageIdsMaps != null)
			return confImageIdsMaps.getWizardsIdsMapping();
		return new HashMap();
	}

	public void setWizardsToExp(HashMap wizardsToExp) {
		confImageIdsMaps.setWizardsIdsMapping(wizardsToExp);
	}

	public HashMap getTemplatesToExp() {
		if (confImageIdsMaps != null)
			return confImageIdsMaps.getTemplatesIdsMapping();
		return new HashMap();
	}

	public void setTemplatesToExp(HashMap templatesToExp) {
		confImageIdsMaps.setTemplatesIdsMapping(templatesToExp);
	}

	public HashMap getTasksToExp() {
		if (confImageIdsMaps != null)
			return confImageIdsMaps.getTasksIdsMapping();
		return new HashMap();
	}

	public void setTasksToExp(HashMap tasksToExp) {
		confImageIdsMaps.setTasksIdsMapping(tasksToExp);
	}

	public HashMap getReportsToExp() {
		if (confImageIdsMaps != null)
			return confImageIdsMaps.getReportsIdsMapping();
		return new HashMap();
	}

	public void setReportsToExp(HashMap reportsToExp) {
		confImageIdsMaps.setReportsIdsMapping(reportsToExp);
	}

	public HashMap getSchedulersToExp() {
		if (confImageIdsMaps != null)
			return confImageIdsMaps.getSchedulersIdsMapping();
		return new HashMap();
	}

	public void setSchedulersToExp(HashMap schedulersToExp) {
		confImageIdsMaps.setSchedulersIdsMapping(schedulersToExp);
	}

	public HashMap getMetaDataToExp() {
		if (confImageIdsMaps != null)
			return confImageIdsMaps.getMetaDataIdsMapping();
		return new HashMap();
	}

	public void setMetaDataToExp(HashMap metaDataToExp) {
		confImageIdsMaps.setMetaDataIdsMapping(metaDataToExp);
	}

	public HashMap getXplgNodeToExp() {
		if (confImageIdsMaps != null)
			return confImageIdsMaps.getXplgNodesIdsMapping();
		return new HashMap();
	}

	public void setXplgNodeToExp(HashMap xplgNodeToExp) {
		confImageIdsMaps.setXplgNodesIdsMapping(xplgNodeToExp);
	}

	/**
	 * Held on this object and not in confImageIdsMaps. A null here would break getConfiguration,
	 * which iterates the map without a check.
	 */
	public HashMap getSeparatedTransToExp() {
		return separatedTransToExp;
	}

	public void setSeparatedTransToExp(HashMap separatedTransToExp) {
		this.separatedTransToExp = separatedTransToExp;
	}

	/**
	 * The override maps are read by key in getConfiguration and passed as they are to the packing
	 * unit. Ids in them should also be present in the matching category map.
	 */
	public HashMap getOverrideAccounts() {
		return overrideAccounts;
	}

	public void setOverrideAccounts(HashMap overrideAccounts) {
		this.overrideAccounts = overrideAccounts;
	}

	public HashMap getOverrideSched() {
		return overrideSched;
	}

	public void setOverrideSched(HashMap overrideSched) {
		this.overrideSched = overrideSched;
	}

	public HashMap getOverrideTasks() {
		return overrideTasks;
	}

	public void setOverrideTasks(HashMap overrideTasks) {
		this.overrideTasks = overrideTasks;
	}

	public ConfigurationImagePackingUnit getConfImagePackingUnit() {
		return confImagePackingUnit;
	}

	/**
	 * Unlike the ...ToExp getters, this creates and keeps a new maps object when the field is
	 * null, so later writes through it are kept.
	 */
	public PackingUnitIdsMaps getIdsMaps() {
		if (confImageIdsMaps == null)
			confImageIdsMaps = new PackingUnitIdsMaps();
		return confImageIdsMaps;
	}

	public int getImagePackingMode() {
		return imagePackingMode;
	}

	/**
	 * Takes effect on the next execute and on the next local import.
	 */
	public void setImagePackingMode(int imagePackingMode) {
		this.imagePackingMode = imagePackingMode;
	}

	public HashMap getOverrideXplgNodes() {
		return overrideXplgNodes;
	}

	/**
	 * Node ids whose override flag is written as "true" by getConfiguration and passed on to the
	 * packing unit.
	 */
	public void setOverrideXplgNodes(HashMap overrideXplgNodes) {
		this.overrideXplgNodes = overrideXplgNodes;
	}
}
