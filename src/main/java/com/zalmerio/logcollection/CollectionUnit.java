package com.zalmerio.logcollection;

import com.zalmerio.logcollection.admin.CollectionUnitAdminRequest;
import com.zalmerio.logcollection.collection.CollectionHandler;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogsManager;
import com.zalmerio.logcollection.data.CollectionInfo;
import com.zalmerio.logcollection.storage.StorageHandler;
import com.zalmerio.logcollection.system.LogCollectionPolicy;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.XMLUtil;

public class CollectionUnit {

  public final static String COLLECTION_UNIT_TAG = "CollectionUnit";

  public final static String ID_ATT = "id";
  public final static String NAME_ATT = "name";
  public final static String DESC_ATT = "description";
  public final static String PARENT_ID_ATT = "parentId";
  public final static String CHILDREN_IDS_ATT = "childrenIds";
  public final static String EXT_KEY_ATT = "extKey";
  public final static String LOG_COLLECTION_POLICY_ID_ATT = "logCollectionPolicyId";

  protected final static Logger log = Logger.getLogger(CollectionUnit.class);

  protected String id;
  protected String name;
  protected String desc;

  protected String logCollectionPolicyId;
  protected LogCollectionPolicy logCollectionPolicy;

  protected CollectionHandler collectionHandler;
  protected StorageHandler storageHandler;
  protected CollectionInfo collectionInfo;
  protected String parentId;
  protected List childrenIds;
  protected String extKey;

  protected XpoScheduledOperation schedOp;

  public CollectionUnit() {

  }

  /**
   * Storage is initialised before collection, so collection can rely on it.
   */
  public void init() {
    if(storageHandler != null)
      storageHandler.init();
    if(collectionHandler != null)
      collectionHandler.init();
  }

  public void start() {
    if(collectionHandler != null) {
      // Refuses a second start while the handler id is still registered with the collector. This
      // is audited, not logged as an error.
      if(LogCollectionManager.getInstance().getCollector().isRegistered(collectionHandler.getId())) {
        String msg = getName() + " (" + getId() + ") is already being collected - returning - [" + toString() + "]";
        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Log collection", "LOG_COLLECTION", msg);
        return;
      }


      // On a limited license, a slot over its data volume stops the start. Unlimited licenses skip
      // the volume check.
      if(ZalmerioLicenseManager.getInstance().isLimitedLicense() && SiteManagment.getInstance().getZalmerioManagment().isDataVolumeExceeded()) {
        String msgStr = "Cancel execution of collector " + getName() + " (" + getId() + ") - slot data size limitation has been exceeded";
        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Log collection", "LOG_COLLECTION", msgStr);
        return;
      }
    // Any Throwable from the handler start is logged and swallowed, so callers never see a start
    // failure.
    try {
      collectionHandler.start();
    }
    catch(Throwable t) {
      log.error("Failed to start collection handler " + collectionHandler.getName() + "[" + collectionHandler.getId() + "]", t);
    }
    }
    else if(log.isDebugEnabled())
      log.debug("Cannot start collector " + getId() + " - no collection handler available");
  }

  public void stop() {
    if(collectionHandler != null)
      collectionHandler.stop();
  }

  public void stopAll() {
    if(collectionHandler != null)
      collectionHandler.stopAll();
  }

  /**
   * Nulls the handler after disposal, so later start, stop and update calls do nothing.
   */
  public void dispose() {
    if(collectionHandler != null) {
      collectionHandler.dispose();
      collectionHandler = null;
    }
  }

  public void setConfiguration(Element elem) {
    setId(XMLUtil.getAttribute(elem, ID_ATT, null));
    setName(XMLUtil.getAttribute(elem, NAME_ATT, null));
    setDesc(XMLUtil.getAttribute(elem, DESC_ATT, null));
    setParentId(XMLUtil.getAttribute(elem, PARENT_ID_ATT, null));
    String logCollectionPolicyId = XMLUtil.getAttribute(elem, LOG_COLLECTION_POLICY_ID_ATT, null);
    setLogCollectionPolicyId(logCollectionPolicyId);

     String children = XMLUtil.getAttribute(elem, CHILDREN_IDS_ATT, null);
    if(children != null && children.length() > 0) {
      // Split on commas with no trimming, so "a, b" adds " b" as an id and "a,,b" adds an empty
      // id.
      String[] ids = children.split(",");
      for(int i=0; i < ids.length; i++) {
        addChildId(ids[i]);
      }
    }
    setExtKey(XMLUtil.getAttribute(elem, EXT_KEY_ATT, null));

    Element chElem = XMLUtil.getFirstElementByTagName(elem, "CollectionHandler");
    if(chElem != null) {
      CollectionHandler ch = null;
      String chId = XMLUtil.getAttribute(chElem, "id", null);
      if(chId != null)
        ch = LogCollectionManager.getInstance().getCollectionHandlersMgr().getCollectionHandler(chId);
      // Creates a fresh handler only when no id was given or the manager has none for it. A shared
      // handler found by id keeps its own configuration and policy.
      if(ch == null) {
        ch = new CollectionHandler();
        // Uses the logCollectionPolicy field as it stands now. setConfiguration never sets that
        // field, only the id, so this is null unless setLogCollectionPolicy ran earlier.
        ch.setLogCollectionPolicy(logCollectionPolicy);
        ch.setConfiguration(chElem);
      }
      collectionHandler = ch;
    }

    Element shElem = XMLUtil.getFirstElementByTagName(elem, "StorageHandler");
    if(shElem != null) {
      StorageHandler sh = null;
      String shId = XMLUtil.getAttribute(shElem, "id", null);
      if(shId != null)
        sh = LogCollectionManager.getInstance().getStorageMgr().getStorageHandlerById(shId);
      // Same lookup-or-create rule as the collection handler: a registered storage handler is
      // reused as is.
      if(sh == null) {
        sh = new StorageHandler();
        sh.setLogCollectionPolicy(logCollectionPolicy);
        sh.setConfiguration(shElem);
      }
      storageHandler = sh;
    }

    Element jobElem = XMLUtil.getFirstElementByTagName(elem, "ScheduleOp");
    if(jobElem != null) {
      schedOp = new XpoScheduledOperation();
      schedOp.setConfiguration(jobElem);
      schedOp.setExternal(true);
    }

  }

  /**
   * Writes this unit to conf/collectionUnits under the collection root, as <id>.xml; a null id
   * gives "null.xml". Failures are logged and not thrown.
   */
  public void saveXml() {
    Document doc = null;
    try {
      doc = XMLUtil.buildXml();
    }
    catch(Exception e) {
      log.error("Failed to build xml for " + getName(), e);
    }
    if(doc != null) {
      try {
        Element colElem = XMLUtil.createZalmerioElement(doc);

        Element cuElem = getConfiguration(doc);
        if(cuElem != null) {
          colElem.appendChild(cuElem);
          // The root is appended only after the unit element is built, so a null configuration
          // leaves no file written.
          doc.appendChild(colElem);

//        create file
          String id = getId();
          String fileName = id + ".xml";
          File file = new File(Configuration.LOG_COLLECTION_ROOT_PATH + "conf/collectionUnits", fileName);
          try {
            XMLUtil.saveXml(doc, file);
          }
          catch(Exception e) {
            log.error("Failed to save xml for " + getName() + " to " + file.getAbsolutePath(), e);
          }
        }
      }
      catch(Exception e1) {
        log.error("Failed to create collection element for collection unit " + getName(), e1);
      }
    }
  }

  public Element getConfiguration(Document doc) {
    Element elem = doc.createElement(COLLECTION_UNIT_TAG);

    if(id != null) elem.setAttribute(ID_ATT, id);
    if(name != null) elem.setAttribute(NAME_ATT, name);
    if(desc != null) elem.setAttribute(DESC_ATT, desc);
    if(parentId != null) elem.setAttribute(PARENT_ID_ATT, parentId);
    if(logCollectionPolicyId != null) elem.setAttribute(LOG_COLLECTION_POLICY_ID_ATT, logCollectionPolicyId);
    // Ids are joined in list order with commas, e.g. [a, b] gives "a,b". This matches the split in
    // setConfiguration.
    if(childrenIds != null && childrenIds.size() > 0) {
      StringBuffer sb = new StringBuffer();
      for(int i=0; i < childrenIds.size(); i++) {
        if(sb.length() > 0)
          sb.append(",");
        sb.append((String) childrenIds.get(i));
      }
      elem.setAttribute(CHILDREN_IDS_ATT, sb.toString());
    }
    if(extKey != null)
      elem.setAttribute(EXT_KEY_ATT, extKey);

    if(collectionHandler != null) {
      Element e = collectionHandler.getConfiguration(doc);
      if(e != null)
        elem.appendChild(e);
    }
    if(storageHandler != null) {
      Element e = storageHandler.getConfiguration(doc);
      if(e != null)
        elem.appendChild(e);
    }
    if(schedOp != null) {
      Element e = schedOp.getConfiguration(doc);
      if(e != null)
        elem.appendChild(e);
    }
    return elem;
  }

  public void addChildId(String id) {
    // The list is created lazily, so getChildrenIds returns null until an id is added. Duplicates
    // are kept.
    if(childrenIds == null)
      childrenIds = new LinkedList();
    childrenIds.add(id);
  }

  public void removeChildId(String id) {
    if(childrenIds != null)
      childrenIds.remove(id);
  }

  // Not implemented
  protected void moveData() {

  }

  public void update(CollectionUnitAdminRequest request) {
    // Syslog settings are updated even when no collection handler is attached.
    SyslogsManager.getInstance().update(this, request);
    if(collectionHandler != null)
      collectionHandler.update(this, request);
  }

  public String getDesc() {
    return desc;
  }

  public void setDesc(String desc) {
    this.desc = desc;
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

  public CollectionHandler getCollectionHandler() {
    return collectionHandler;
  }

  public void setCollectionHandler(CollectionHandler collectionHandler) {
    this.collectionHandler = collectionHandler;
  }

  public StorageHandler getStorageHandler() {
    return storageHandler;
  }

  public void setStorageHandler(StorageHandler storageHandler) {
    this.storageHandler = storageHandler;
  }

  public CollectionInfo getCollectionInfo() {
    return collectionInfo;
  }

  public void setCollectionInfo(CollectionInfo collectionInfo) {
    this.collectionInfo = collectionInfo;
  }

  public String getParentId() {
    return parentId;
  }

  public void setParentId(String parentId) {
    this.parentId = parentId;
  }

  public List getChildrenIds() {
    return childrenIds;
  }

  public void setChildrenIds(List childrenIds) {
    this.childrenIds = childrenIds;
  }

  public String getExtKey() {
    return extKey;
  }

  public void setExtKey(String extKey) {
    this.extKey = extKey;
  }

  public String getLogCollectionPolicyId() {
    return logCollectionPolicyId;
  }

  public void setLogCollectionPolicyId(String logCollectionPolicyId) {
    // An absent or empty policy id falls back to "defaultLogCollectionPolicy", so the stored id is
    // never null or empty after this setter.
    if(logCollectionPolicyId == null || logCollectionPolicyId.length() == 0) {
      logCollectionPolicyId = "defaultLogCollectionPolicy";
    }
    this.logCollectionPolicyId = logCollectionPolicyId;
  }

  public LogCollectionPolicy getLogCollectionPolicy() {
    return logCollectionPolicy;
  }

  /**
   * Pushes the policy to handlers already attached. Handlers set afterwards do not get it from
   * here.
   */
  public void setLogCollectionPolicy(LogCollectionPolicy logCollectionPolicy) {
    this.logCollectionPolicy = logCollectionPolicy;
    if(collectionHandler != null) collectionHandler.setLogCollectionPolicy(logCollectionPolicy);
    if(storageHandler != null) storageHandler.setLogCollectionPolicy(logCollectionPolicy);
  }

  public XpoScheduledOperation getSchedOp() {
    return schedOp;
  }

  public void setSchedOp(XpoScheduledOperation schedOp) {
    this.schedOp = schedOp;
  }
}
