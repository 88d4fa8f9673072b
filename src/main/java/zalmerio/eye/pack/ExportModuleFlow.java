/*
 * Packs a module subtree into an archive file by configuring a ModulePackingUnit and running it
 * against an ArchiveService. The module defaults to the one with id "rootModule". The log and
 * module id maps are passed to the unit as verification maps. When no service is supplied, or a
 * support-information document is given, the flow creates its own archive in the temp site root,
 * adds the support XML and dump folders, then packs, closes and returns the archive file.
 * setConfiguration and getConfiguration read and write the root module id and both id maps as XML
 * in matching shapes.
 */
package zalmerio.eye.pack;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.managment.ZalmeRioClusterNodeInfo;
import zalmerio.eye.util.XMLUtil;

/**
 * cretes an instance of ModulePackingUnit and manages all the creation process
 *
 */
public class ExportModuleFlow extends ExportFlow {

	private static final long serialVersionUID = -3548258673918971225L;

	/**
	 * Tag of the child of the configuration element that holds one Module element per module id to
	 * export.
	 */
	public final String MODULES_ELE = "Modules";

	/**
	 * Tag of the child of the configuration element that holds one Log element per log id to
	 * export.
	 */
	public final String LOGS_ELE = "Logs";

	public static final String MODULE_ELE = "Module";

	public static final String LOG_ELE = "Log";

	/**
	 * Attribute on the configuration element itself that names the module whose subtree is
	 * exported.
	 */
	public static final String ROOT_MODULE_ATT = "moduleId";

	public static final String ID_ATT = "id";

	/**
	 * Log ids to export, stored as id to id by setConfiguration so the map works as a set; handed
	 * to the packing unit as a verification map.
	 */
	protected HashMap logsToExp = null;

	/**
	 * Module ids to export, stored the same way as logsToExp and handed to the packing unit
	 * alongside it.
	 */
	protected HashMap modsToExp = null;

	/**
	 * Module whose subtree is packed; while it is null, execute returns null without creating any
	 * archive.
	 */
	protected zalmerio.eye.Module module = null;

	// gives prefix to the archive file of current time.
	protected boolean addTempPrefix = false;

	/**
	 * Starts with empty maps and the module whose id is "rootModule"; a failing lookup is
	 * swallowed, which leaves module null.
	 */
	public ExportModuleFlow() {
		logsToExp = new HashMap();
		modsToExp = new HashMap();
		try {
			module = SiteManagment.getInstance().getModuleFromId("rootModule");
		} catch (Exception ex) {
		}
	}

	public zalmerio.eye.Module getModule() {
		return module;
	}

	public void setModule(zalmerio.eye.Module mod) {
		module = mod;
	}

	public HashMap getLogsToExp() {
		return this.logsToExp;
	}

	public HashMap getModsToExp() {
		return this.modsToExp;
	}

	/**
	 * Null arguments become empty maps, so later calls never see null maps; non-null maps are
	 * stored by reference, so later changes by the caller reach this flow.
	 */
	public void setLogModulesMap(HashMap logm, HashMap modm) {
		if (logm == null) {
			this.logsToExp = new HashMap();
		} else {
			this.logsToExp = logm;
		}

		if (modm == null) {
			this.modsToExp = new HashMap();
		} else {
			this.modsToExp = modm;
		}

		return;
	}

	/**
	 * With no support document, a null service makes the flow build its own archive named after
	 * the module id.
	 */
	@Override
	public File execute(ArchiveService service) throws Exception {
		return execute(service, null);
	}

	public File execute(ArchiveService service, Document supportInfodoc) throws Exception {
		return execute(service, supportInfodoc, false);
	}
        
        public File execute(ArchiveService service, Document supportInfodoc, boolean exportOnlineData) throws Exception {
                
                if (module == null)
                        return null;
                
                // The factory's "Module" type is cast to ModulePackingUnit; the inherited packu
                // field holds it while packing runs.
                ModulePackingUnit mpa = (ModulePackingUnit) PackUnitFactory.newInstance().getPackByType("Module");

                mpa.setPackOnlineData(exportOnlineData);
                
                mpa.setFilesFromLast(this.getFilesFromLast());
                
                packu = mpa;
                JobStatus stat = mpa.getStatus();
                mpa.setModule(module);
                mpa.setVerificationMaps(logsToExp, modsToExp);

                Document doc = XMLUtil.buildXml();
                mpa.setDocument(doc);
                // The flow owns the archive when no service was given or support data is bundled:
                // execute(null) and execute(s, doc) both create a new archive (s is replaced),
                // while execute(s, null) packs into the caller's s.
                boolean isRoot = (service == null) || (supportInfodoc != null);
                mpa.setIsRoot(isRoot);
                if (isRoot) {
                        stat.setCurrentStatus("Preparing all support information");
                        // The current millisecond count and an underscore are put before the name
                        // when addTempPrefix is set.
                        String archiveName = (supportInfodoc == null) ? module.getId() : "AllSupportInformation";
                        if (addTempPrefix) {
                                archiveName = System.currentTimeMillis() + "_" + archiveName;
                        }
                        service = new ArchiveService(ArchiveService.getTempSiteRootDir(), archiveName);
                        service.createArchive();

                        if (supportInfodoc != null) {
                                service.addXMLEntryToArchive("AllSupportInformation.xml", supportInfodoc, "support data");
                                // In a cluster, each node's dump folder is added with the node
                                // directory's parent as base; a node that fails is logged and the
                                // rest still get added.
                                if (Configuration.getInstance().isCluster()) {

                                        ZalmeRioClusterNodeInfo[] nodes = SiteManagment.getInstance().getClusterNodes();
                                        if (nodes != null) {
                                                for (int i = 0; i < nodes.length; i++) {
                                                        File f = new File(nodes[i].getPath(), "dump").getAbsoluteFile();
                                                        if (f.exists()) {
                                                                try {
                                                                        service.addAllFromDirectory(f, nodes[i].getPath().getParentFile().getAbsoluteFile(), true);
                                                                } catch (Exception ex) {
                                                                        log.error("Failed to add dump nodes", ex);
                                                                }
                                                        }
                                                }
                                        }
                                } else {
                                        // On a single node, the dump folder under the root path's
                                        // log directory is added with that log directory as base.
                                        File f = new File(Configuration.ZALMERIO_ROOT_PATH + "log/dump").getAbsoluteFile();
                                        if (f.exists()) {
                                                try {
                                                        service.addAllFromDirectory(f, f.getParentFile().getAbsoluteFile(), true);
                                                } catch (Exception ex) {
                                                        log.error("Failed to add dump nodes", ex);
                                                }
                                        }
                                }
                        }
                }

                // Packing and closeArchive run for both owned and caller-supplied services, so a
                // service the caller passed in is closed here as well.
                mpa.packAllToArchiveFile(service);
                stat.setCurrentStatus("close archiving");
                service.closeArchive();
                packu = null;
                return service.getArchiveFile();
        }

	/**
	 * Both maps are rebuilt from scratch, so ids that are missing from the element are dropped,
	 * not merged; the root module changes only when moduleId is non-blank and the lookup succeeds.
	 */
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		this.modsToExp = new HashMap();
		Element modulesElem = XMLUtil.getFirstElementByTagName(elem, MODULES_ELE);
		if (modulesElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(modulesElem, MODULE_ELE);
			zalmerio.eye.Module mod = null;
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String id = e.getAttribute(ID_ATT);
				if (id != null) {
					modsToExp.put(id, id);
				}
			}
		}

		logsToExp = new HashMap();
		Element logsElem = XMLUtil.getFirstElementByTagName(elem, LOGS_ELE);

		if (logsElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(logsElem, LOG_ELE);
			LogBrowsingManager lbm = null;
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				String id = e.getAttribute(ID_ATT);
				if (id != null) {
					logsToExp.put(id, id);
				}
			}
		}

		String rootModId = elem.getAttribute(ROOT_MODULE_ATT);
		if (rootModId != null && rootModId.trim().length() > 0) {
			try {
				setModule(SiteManagment.getInstance().getModuleFromId(rootModId));
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Writes what setConfiguration reads: the moduleId attribute, then a Modules and a Logs
	 * element with one child per map value. The two container elements are appended even when the
	 * maps are empty. Values match keys for maps built by setConfiguration.
	 */
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);

		if (module != null) {
			elem.setAttribute(ROOT_MODULE_ATT, module.getId());
		}
		Element modulesElem = doc.createElement(MODULES_ELE);
		Element childMod = null;
		for (Iterator iter = modsToExp.values().iterator(); iter.hasNext();) {
			String modId = (String) iter.next();
			childMod = doc.createElement(MODULE_ELE);
			childMod.setAttribute(ID_ATT, modId);
			modulesElem.appendChild(childMod);
		}
		elem.appendChild(modulesElem);

		Element logsElem = doc.createElement(LOGS_ELE);
		Element childlog = null;
		for (Iterator iter = logsToExp.values().iterator(); iter.hasNext();) {
			String lbmId = (String) iter.next();
			childlog = doc.createElement(LOG_ELE);
			childlog.setAttribute(ID_ATT, lbmId);
			logsElem.appendChild(childlog);
		}
		elem.appendChild(logsElem);

		return elem;
	}

	public boolean isAddTempPrefix() {
		return addTempPrefix;
	}

	public void setAddTempPrefix(boolean addTempPrefix) {
		this.addTempPrefix = addTempPrefix;
	}

}
