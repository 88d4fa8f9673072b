/*
 * Models one deployed instance as a node in a tree: a standalone, agent, WAR or cluster entry that
 * can hold cluster members and remote instances, each of which can nest further. Identity is the
 * id, optionally prefixed by a chain of source ids. That full id keys a lazily built, transient
 * map over every remote descendant, which lookups and tree merging use. Selection flags drive
 * patch publishing: createPublishingInfo attaches status objects to selected branches,
 * updatePublishingInfo copies version, build and status from a received tree, and non-null status
 * changes are written to the audit log. Display helpers turn the int codes into text and build
 * HTML fragments for the cluster view.
 */
package zalmerio.eye.patch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.site.SystemUserConext;

public class EnterpriseInstance implements Serializable {

  private static final long serialVersionUID = 5694769944710680124L;

  public static final String XPLG_CLUSTER_INSTANCE_TAG = "XplgClusterInstance";
  
  public static final String ID_PREFIX_CLUSTER = "cluster_";
  public static final String ID_PREFIX_REMOTE = "remote_";
  
  /**
   * Joins source ids to each other and to the id; getFullId and updateSourceId both rely on it.
   */
  public static final String SOURCE_ID_SEPARATOR = "---";
  
  /**
   * Deployment type codes; 0 is the default, and any value outside 1 to 4 displays as "Unknown".
   */
  public static final int DEPLOYMENT_TYPE_UNKOWN = 0;
  public static final int DEPLOYMENT_TYPE_STANDALONE = 1;
  public static final int DEPLOYMENT_TYPE_AGENT = 2;
  public static final int DEPLOYMENT_TYPE_WAR = 3;
  public static final int DEPLOYMENT_TYPE_CLUSTER = 4;
  
  
  /**
   * Role of a member within a cluster, shown through getClusterInstanceTypeDisplay.
   */
  public static final int CLUSTER_INSTANCE_TYPE_UNKOWN = 0;
  public static final int CLUSTER_INSTANCE_TYPE_ALLOWED_MASTER = 1;
  public static final int CLUSTER_INSTANCE_TYPE_ALLOWED_PROCESSOR = 2;
  public static final int CLUSTER_INSTANCE_TYPE_UI = 3;

  /**
   * Run state codes read by getStateDisplay; STATE_PARTIAL displays as "Partially Started".
   */
  public static final int STATE_UNKNOWN = 0;
  public static final int STATE_RUNNING = 1;
  public static final int STATE_STOPPED = 2;
  public static final int STATE_PARTIAL = 3;
  public static final int STATE_IGNORE = 4;

  
  
  protected String id;
  /**
   * Chain of source ids joined by the separator; when null or blank, getFullId returns the plain
   * id.
   */
  protected String sourceId;
  
  protected String name;
  protected String host;
  
  protected int deploymentType = DEPLOYMENT_TYPE_UNKOWN;
  protected int clusterInstanceType = CLUSTER_INSTANCE_TYPE_UNKOWN;
  protected boolean isCurrent;
  protected boolean isMaster;

  protected String version;
  /**
   * Default -1 means no build has been reported. updatePublishingInfo copies only a build other
   * than -1, and getClusterInstanceDescription prints "Unknown" unless the build is above 0.
   */
  protected int build = -1;  // 0 means version undetermined
  protected boolean isWar;

  protected int state = STATE_UNKNOWN;

  protected int level = 1;

  /**
   * Members of a cluster entry; the list is created on the first addClusterInstance and searched
   * by plain id.
   */
  protected List<EnterpriseInstance> clusterInstances;

  /**
   * Remote children; each may carry its own remote and cluster children, so the tree can nest to
   * any depth.
   */
  protected List<EnterpriseInstance> remoteInstances;

  /**
   * Index from full id to instance over all remote descendants. Being transient, it is null after
   * deserialization and is rebuilt by updateRemoteInstanceMapping on the first lookup.
   */
  transient protected HashMap<String, EnterpriseInstance> remoteInstancesMap = null;

  /**
   * Resolved node; being transient, only xplgNodeId survives serialization, and getXplgNode
   * resolves the node again.
   */
  transient protected XplgNode xplgNode;
  protected String xplgNodeId;

  protected boolean selected;

  /**
   * Status of the current patch publish for this instance; null when none has been started or
   * after clearPublishingInfo.
   */
  protected EnterpriseInstancePublishingInfo publishingInfo;
  
  public EnterpriseInstance(int level) {
    this.level = level;
  }
  
  
/**
 * Prefixes the source id chain when it is non-blank: sourceId "a---b" with id "c" gives
 * "a---b---c". A null or whitespace-only source id returns the id alone.
 */
public String getFullId() {
    String id = getId();
    String sourceId = getSourceId();
    if (sourceId != null && sourceId.trim().length() > 0)
      id = sourceId + SOURCE_ID_SEPARATOR + id;
    return id;
  }

  public String getId() {
    return id;
  }
  
  public void setId(String id) {
    this.id = id;
  }
  
  public String getSourceId() {
    return sourceId;
  }
  
  public void setSourceId(String sourceId) {
    this.sourceId = sourceId;
  }
  
  /**
   * Adds or strips a source id on this instance and, recursively, on every cluster and remote
   * child, so the whole subtree keeps consistent full ids. Appending puts the new id in front: "b"
   * with "a" becomes "a---b". Removing strips a matching prefix and its separator: "a---b" minus
   * "a" gives "b", and "a" minus "a" gives null. A null argument leaves the subtree untouched.
   */
  public void updateSourceId(String sourceId, boolean append) {
    if (sourceId == null)return;
    if (append) {
      if (this.sourceId == null)
        this.sourceId = sourceId;
      else
        this.sourceId = sourceId + SOURCE_ID_SEPARATOR + this.sourceId;
    } else {
      // startsWith is a plain string prefix test, so the separator is stripped separately
      // afterwards, and a source id that is not a prefix is left as it is.
      if (this.sourceId !=  null && this.sourceId.startsWith(sourceId)) {
        this.sourceId = this.sourceId.substring(sourceId.length());
        if (this.sourceId.startsWith(SOURCE_ID_SEPARATOR))
          this.sourceId = this.sourceId.substring(SOURCE_ID_SEPARATOR.length());
        // An emptied or blank remainder becomes null so that getFullId falls back to the plain id.
        if (this.sourceId.trim().length() == 0)
          this.sourceId = null;
      }
    }
    
    if (clusterInstances != null) {
      for (int i = 0; i < clusterInstances.size(); i++) {
        clusterInstances.get(i).updateSourceId(sourceId, append);
      }
    }
    
    if (remoteInstances != null) {
      for (int i = 0; i < remoteInstances.size(); i++) {
        remoteInstances.get(i).updateSourceId(sourceId, append);
      }
    }
  }


  
  /**
   * Cluster entries keep their stored name. Other entries show the name of their node when the
   * node id resolves, and fall back to the stored name otherwise.
   */
  public String getName() {
    if (deploymentType == DEPLOYMENT_TYPE_CLUSTER)
      return name;
    
    XplgNode xplgNode = getXplgNode();
    if (xplgNode == null)
      return name;
    
    return xplgNode.getName();
    
  }
  public void setName(String name) {
    this.name = name;
  }
  public String getHost() {
    return host;
  }
  public void setHost(String host) {
    this.host = host;
  }
  /**
   * Builds the cluster label from the machine name uid; for example, "host1" gives "host1
   * Cluster".
   */
  public static String getClusterInstanceName()  {
    return getClusterInstanceName(Configuration.getMachineNameUid());
  }
  
  public static String getClusterInstanceName(String name)  {
    return name + " Cluster";
  }

  public int getDeploymentType() {
    return deploymentType;
  }

  public void setDeploymentType(int deploymentType) {
    this.deploymentType = deploymentType;
  }

  public String getDeploymentTypeDisplay() {
    return getDeploymentTypeDisplay(this.deploymentType);
  }
  
  public static String getDeploymentTypeDisplay(int deploymentType) {
    switch (deploymentType) {
      case DEPLOYMENT_TYPE_STANDALONE:
        return "Standalone";
      case DEPLOYMENT_TYPE_AGENT:
        return "Agent";
      case DEPLOYMENT_TYPE_WAR:
        return "WAR";
      case DEPLOYMENT_TYPE_CLUSTER:
        return "Cluster";
      default:
        return "Unknown";    }
  }

  public int getClusterInstanceType() {
    return clusterInstanceType;
  }

  public void setClusterInstanceType(int clusterInstanceType) {
    this.clusterInstanceType = clusterInstanceType;
  }

  public String getClusterInstanceTypeDisplay() {
    return getClusterInstanceTypeDisplay(this.clusterInstanceType);
  }

  public static String getClusterInstanceTypeDisplay(int clusterInstanceType) {
    switch (clusterInstanceType) {
      case CLUSTER_INSTANCE_TYPE_ALLOWED_MASTER:
        return "Allowed Master";
      case CLUSTER_INSTANCE_TYPE_ALLOWED_PROCESSOR:
        return "Allowed Processor";
      case CLUSTER_INSTANCE_TYPE_UI:
        return "UI";
      default:
        return "Unknown";
    }
  }

  public boolean isCurrent() {
    return isCurrent;
  }
  
  public void setCurrent(boolean isCurrent) {
    this.isCurrent = isCurrent;
  }

  public boolean isMaster() {
    return isMaster;
  }
  public void setMaster(boolean isMaster) {
    this.isMaster = isMaster;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public int getBuild() {
    return build;
  }

  public void setBuild(int build) {
    this.build = build;
  }

  public boolean isWar() {
    return isWar;
  }

  public void setWar(boolean isWar) {
    this.isWar = isWar;
  }

  public int getState() {
    return state;
  }

  public void setState(int state) {
    this.state = state;
  }

  public String getStateDisplay() {
    return getStateDisplay(state);
  }
  public static String getStateDisplay(int state) {
    switch (state) {
      case STATE_RUNNING:
        return "Started";
      case STATE_STOPPED:
        return "Stopped";
      case STATE_PARTIAL:
        return "Partially Started";
      case STATE_IGNORE:
        return "Ignore";
      default:
        return "Unknown";
    }
  }

  public int getLevel() {
    return level;
  }
  public void setLevel(int level) {
    this.level = level;
  }

  public List<EnterpriseInstance> getClusterInstances() {
    return this.clusterInstances;
  }
  public void setClusterInstances(List<EnterpriseInstance> clusterInstances) {
    this.clusterInstances = clusterInstances;
  }
  public void addClusterInstance(EnterpriseInstance clusterInstance) {
    if (clusterInstances == null)
      clusterInstances = new ArrayList<EnterpriseInstance>();
    clusterInstances.add(clusterInstance);
  }

  public List<EnterpriseInstance> getRemoteInstances() {
    return remoteInstances;
  }

  public void setRemoteInstances(List<EnterpriseInstance> remoteInstances) {
    this.remoteInstances = remoteInstances;
  }
  
  /**
   * The list is appended first, so that when the map does not exist yet, the rebuild inside
   * addRemoteInstanceMapping already includes the new child.
   */
  synchronized public void addRemoteInstance(EnterpriseInstance remoteInstance) {
    if (remoteInstances == null)
      remoteInstances = new ArrayList<EnterpriseInstance>();
    this.remoteInstances.add(remoteInstance);
    addRemoteInstanceMapping(remoteInstance);
  }

  /**
   * Indexes the new child and all its remote descendants by full id. Keys already present are
   * overwritten, so the second insertion after a fresh rebuild does no harm. Cluster members of
   * the child are not indexed.
   */
  private void addRemoteInstanceMapping(EnterpriseInstance remoteInstance) {
    if (remoteInstancesMap == null)
      updateRemoteInstanceMapping();
    
    remoteInstancesMap.put(remoteInstance.getFullId(), remoteInstance);
    
    List<EnterpriseInstance> allRemoteInstances = new ArrayList<EnterpriseInstance>();
    remoteInstance.updateAllRemoteInstances(allRemoteInstances);
    for (int i = 0; i < allRemoteInstances.size(); i++) {
      EnterpriseInstance instance = allRemoteInstances.get(i);
      remoteInstancesMap.put(instance.getFullId(), instance);
    }
  }

  private void updateRemoteInstanceMapping() {
    if (remoteInstancesMap == null)
      remoteInstancesMap = new HashMap<String, EnterpriseInstance>();
    
    List<EnterpriseInstance> allRemoteInstances = new ArrayList<EnterpriseInstance>();
    updateAllRemoteInstances(allRemoteInstances);
    for (int i = 0; i < allRemoteInstances.size(); i++) {
      EnterpriseInstance instance = allRemoteInstances.get(i);
      remoteInstancesMap.put(instance.getFullId(), instance);
    }
 }

  /**
   * Depth-first and pre-order: each remote child is added before its own remote descendants.
   * Cluster members are not visited at any level.
   */
  protected void updateAllRemoteInstances(List<EnterpriseInstance> list) {
    if (remoteInstances != null) {
      for (int i = 0; i < remoteInstances.size(); i++) {
        list.add(remoteInstances.get(i));
        remoteInstances.get(i).updateAllRemoteInstances(list);
      }
    }
  }

  public HashMap<String, EnterpriseInstance> getRemoteInstancesMap() {
    return remoteInstancesMap;
  }

  /**
   * True if any cluster member or any remote entry at any depth is selected; this entry's own flag
   * is not checked.
   */
  public boolean hasSelectedInstances() {
    return  hasSelectedInstances(true, true);
  }
  /**
   * Cluster members are checked only by their own flag, one level deep. Remote children are
   * checked by their flag and then recursively with the same include flags.
   */
  public boolean hasSelectedInstances(boolean includeClusterInstances, boolean includeRemoteInstances) {
    if (this.clusterInstances != null && includeClusterInstances) {
      for (int i = 0; i < this.clusterInstances.size(); i++) {
        if (this.clusterInstances.get(i).isSelected())
          return true;
      }
    }
    if (this.remoteInstances != null && includeRemoteInstances) {
      for (int i = 0; i < this.remoteInstances.size(); i++) {
        if (this.remoteInstances.get(i).isSelected() || this.remoteInstances.get(i).hasSelectedInstances(includeClusterInstances, includeRemoteInstances))
            return true;
      }
    }
    
    return false;
  }

  public EnterpriseInstance getEnterpriseInstance(String id) {
    return getEnterpriseInstance(id, true, true);
  }
  
  /**
   * Cluster members are matched by plain id against direct children. Remote instances are looked
   * up in the full-id map, so a remote descendant with a source id must be asked for by its full
   * id. The map is built on first use. Returns null when nothing matches or both flags are false.
   * The id must not be null when cluster members are searched.
   */
  public EnterpriseInstance getEnterpriseInstance(String id, boolean includeCluster, boolean includeRemote) {
    if (this.clusterInstances != null && includeCluster) {
      for (int i = 0; i < this.clusterInstances.size(); i++) {
        if (id.equals(this.clusterInstances.get(i).getId()))
          return this.clusterInstances.get(i);
      }
    }
    
    if (includeRemote) {
      if (remoteInstancesMap == null) {
        updateRemoteInstanceMapping();
      }
      return remoteInstancesMap.get(id);
    }
    
    return null;

  }

  /**
   * Resolves the node lazily through the cloud manager on first access; if the lookup returns
   * null, the next call tries again.
   */
  public XplgNode getXplgNode() {

    if (xplgNode == null && xplgNodeId != null) {
      CloudMgr cloudMgr = SiteManagment.getInstance().getCloudMgr();
      XplgNode node = cloudMgr.getNodeById(xplgNodeId);
      this.xplgNode = node;
    }
    
    
    return xplgNode;
  }
  
  /**
   * Inverse of getXplgNode: when only the node object is set, its id is cached so that
   * serialization keeps it.
   */
  public String getXplgNodeId() {
    if (xplgNodeId == null && xplgNode != null)
      xplgNodeId = xplgNode.getId();
    
    return xplgNodeId;
  }

  public void setXplgNodeId(String xplgNodeId) {
    this.xplgNodeId = xplgNodeId;
  }

  public boolean isSelected() {
    return selected;
  }

  /**
   * Selecting a cluster entry selects or deselects all its members as well; other entries change
   * only their own flag.
   */
  public void setSelected(boolean selected) {
    this.selected = selected;
    if (deploymentType == DEPLOYMENT_TYPE_CLUSTER && clusterInstances != null) {
      for (int i = 0; i < clusterInstances.size(); i++) {
        clusterInstances.get(i).setSelected(selected);
      }
    }
  }

  /**
   * With recursive false, only this entry is cleared; otherwise every cluster and remote
   * descendant is cleared too.
   */
  public void clearSelection(boolean recursive) {
    selected = false;
    
    if (!recursive)
      return;
    
    List<EnterpriseInstance> clusterInstances = getClusterInstances();
    if (clusterInstances != null) {
      for (int i = 0; i < clusterInstances.size(); i++) {
        clusterInstances.get(i).clearSelection(recursive);
      }
    }
    List<EnterpriseInstance> remoteInstances = getRemoteInstances();
    if (remoteInstances != null) {
      for (int i = 0; i < remoteInstances.size(); i++) {
        remoteInstances.get(i).clearSelection(recursive);
      }
    }
  }

  public EnterpriseInstancePublishingInfo getPublishingInfo() {
    return publishingInfo;
  }

  /**
   * Every non-null assignment writes a basic-level audit record with the full id, status, message
   * and build; assigning null is not audited.
   */
  synchronized public void setPublishingInfo(EnterpriseInstancePublishingInfo publishingInfo) {
    this.publishingInfo = publishingInfo;
    if (publishingInfo != null) {
      AuditManager auditMgr = AuditManager.getInstance();
      auditMgr.write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),
          "CHANGE", "publish patch", "CONFIGURATION",
          "update status for instance " + getFullId() + " with status " 
              + EnterpriseInstancePublishingInfo.getDisplayStatus(publishingInfo.getStatus())
              + " and message " + publishingInfo.getMessage() + "  , build: " + getBuild());
    }
  }

  /**
   * Gives a fresh status object, status 0 ("Ready"), to this entry if it or a descendant is
   * selected, and each such assignment writes one audit record. With recursive true the same rule
   * applies to every cluster and remote child, so only selected branches end up with a status.
   */
  public void createPublishingInfo(boolean recursive) {
    if (isSelected() || hasSelectedInstances()) {

      EnterpriseInstancePublishingInfo publishingInfo = new EnterpriseInstancePublishingInfo();
      setPublishingInfo(publishingInfo);
    }
    
    if (!recursive)
      return;
    
    List<EnterpriseInstance> clusterInstances = getClusterInstances();
    if (clusterInstances != null) {
      for (int i = 0; i < clusterInstances.size(); i++) {
        clusterInstances.get(i).createPublishingInfo(recursive);
      }
    }
    List<EnterpriseInstance> remoteInstances = getRemoteInstances();
    if (remoteInstances != null) {
      for (int i = 0; i < remoteInstances.size(); i++) {
        remoteInstances.get(i).createPublishingInfo(recursive);
      }
    }

  }

  /**
   * Creates the status object when it is missing, then sets status and message and always writes
   * an audit record. setPublishingInfo, by contrast, replaces the whole object.
   */
  synchronized public void updatePublishingnfo(int status, String message) {
    if (publishingInfo == null)
      publishingInfo = new EnterpriseInstancePublishingInfo();
    
    publishingInfo.setStatus(status);
    publishingInfo.setMessage(message);
    AuditManager auditMgr = AuditManager.getInstance();
    auditMgr.write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),
        "CHANGE", "publish patch", "CONFIGURATION",
        "update status for instance " + getFullId() + " with status " 
            + EnterpriseInstancePublishingInfo.getDisplayStatus(status)
            + " and message " + message + " , build: " + getBuild());
    } 
  
  /**
   * Merges a received copy of this tree into the local one. Cluster members are matched by plain
   * id among local members, and remote instances by full id over the whole remote index. Each
   * match is updated non-recursively; a remote instance with no local match produces an audit
   * record instead. Finally this entry copies version, build and status.
   */
  public void updatePublishingInfo(EnterpriseInstance instance, boolean recursive) {
    
    if (recursive) {
      List<EnterpriseInstance> clusterInstances = instance.getClusterInstances();
      if (clusterInstances != null) {
        for (int i = 0; i < clusterInstances.size(); i++) {
          EnterpriseInstance clusterInstance = clusterInstances.get(i);
          EnterpriseInstance currentClusterInstance = getEnterpriseInstance(clusterInstance.getId(), true, false);
          if (currentClusterInstance != null) {
            currentClusterInstance.updatePublishingInfo(clusterInstance, false);
          }
        }
      }

      List<EnterpriseInstance> allRemoteInstances = new ArrayList<EnterpriseInstance>();
      instance.updateAllRemoteInstances(allRemoteInstances);
      for (int i = 0; i < allRemoteInstances.size(); i++) {
        EnterpriseInstance currentRemoteInstance = getEnterpriseInstance(allRemoteInstances.get(i).getFullId(), false, true);
        if (currentRemoteInstance != null) {
          currentRemoteInstance.updatePublishingInfo(allRemoteInstances.get(i), false);
        } else {
          AuditManager auditMgr = AuditManager.getInstance();
          auditMgr.write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),
              "CHANGE", "publish patch", "CONFIGURATION",
              "update status instance not found " + allRemoteInstances.get(i).getFullId() + " , build: " + allRemoteInstances.get(i).getBuild());
        }
      }       
    }

    if (instance.getVersion() != null) 
      setVersion(instance.getVersion());
    // -1 is the unset default, so a received build of -1 never overwrites a known one.
    if (instance.getBuild() != -1) 
      setBuild(instance.getBuild());

    // If the received copy carries no status while the local one is still updating or running, the
    // publish is taken as finished and marked completed with no message.
    if (instance.getPublishingInfo() != null)
      setPublishingInfo(instance.getPublishingInfo());
    else if(getPublishingStatus() == EnterpriseInstancePublishingInfo.STATUS_UPDATING 
        || getPublishingStatus() == EnterpriseInstancePublishingInfo.STATUS_RUNNING) {
      // set to complete
      updatePublishingnfo(EnterpriseInstancePublishingInfo.STATUS_COMPLETED, null);
    }
  }

  /**
   * Sets the status object to null, so getPublishingStatus then returns -1; no audit record is
   * written.
   */
  public void clearPublishingInfo(boolean recursive) {
    publishingInfo = null;
    if (!recursive)
      return;
    
    List<EnterpriseInstance> clusterInstances = getClusterInstances();
    if (clusterInstances != null) {
      for (int i = 0; i < clusterInstances.size(); i++) {
        EnterpriseInstance clusterInstance = clusterInstances.get(i);
        clusterInstance.clearPublishingInfo(recursive);
      }
    }
    List<EnterpriseInstance> remoteInstances = getRemoteInstances();
    if (remoteInstances != null) {
      for (int i = 0; i < remoteInstances.size(); i++) {
        EnterpriseInstance remoteInstance = remoteInstances.get(i);
        remoteInstance.clearPublishingInfo(recursive);
      }
    }
    
  }
  
  /**
   * -1 lies outside the status codes 0 to 6 and means that no publish info exists.
   */
  public int getPublishingStatus() {
    if (publishingInfo != null)
      return publishingInfo.getStatus();
    
    return -1;
  }

  public String getPublishingInfoText() {
    return getPublishingInfoText(false);
  }
  
  /**
   * A cluster entry, unless ignoreClusterInfo is set, yields HTML. It has one line per member,
   * giving the member's description and then, after "&nbsp; ", its status text. Lines are joined
   * by "<br>", and the entry's own status text comes last. Any other entry yields its message when
   * non-empty, otherwise its display status, or "" when it has no status object.
   */
  public String getPublishingInfoText(boolean ignoreClusterInfo) {
    if (getDeploymentType() == EnterpriseInstance.DEPLOYMENT_TYPE_CLUSTER && !ignoreClusterInfo) {
      List<EnterpriseInstance> clusterInstances = getClusterInstances();
      String description = "";
      
      for (int i = 0; clusterInstances != null && i < clusterInstances.size(); i++) {
        if (i > 0)
          description += "<br>";
        EnterpriseInstance clusterInstance = clusterInstances.get(i);
        description += clusterInstance.getClusterInstanceDescription();
        String d = clusterInstance.getPublishingInfoText();
        if (d != null && d.length() > 0)
          description += "&nbsp; " + d;
      }
      
      // Re-enters with ignoreClusterInfo true to get this cluster entry's own status text without
      // looping over the members again.
      String currentInstanceText = getPublishingInfoText(true);
      if (currentInstanceText != null && currentInstanceText.length() > 0) {
        if (description.length() > 0)
          description += "<br>";
        description += currentInstanceText;
      }
      
      return description;
      
    } else {
      EnterpriseInstancePublishingInfo publishingInfo = getPublishingInfo();
      if (publishingInfo == null)
        return "";
      String message = publishingInfo.getMessage();
      String displayStatus = publishingInfo.getDisplayStatus();
      if (message != null && message.length() > 0)
        return message;
      
      return displayStatus;
    }
  }
  
  /**
   * Example: name "n1", current, master, type 1, version "7", build 12, not WAR, state 1 gives "n1
   * - Current Node, Master (Type: Allowed Master, Version: 7.12, State: Started)".
   */
  public String getClusterInstanceDescription() {
    String instanceDescription = getName();
    
    if (isCurrent()) {
      instanceDescription += " - Current Node";
      if (isMaster())
        instanceDescription += ", Master";
    } else if (isMaster()) {
      instanceDescription += " - Master";
    }
    
    instanceDescription += " (Type: ";
    instanceDescription += getClusterInstanceTypeDisplay(getClusterInstanceType());

    instanceDescription += ", Version: ";
    // Builds of 0 or less, including the unset -1, print "Unknown"; a known build with no version
    // uses the configured version.
    if (getBuild() > 0) {
      String version = getVersion();
      if (version == null)
        version = Configuration.getVersion();
      instanceDescription += version + "." + getBuild();
    } else {
      instanceDescription += "Unknown";
    }
    
    
    if (isWar())
      instanceDescription += ", WAR Deployment";
    
    instanceDescription += ", State: " + getStateDisplay(getState());
    
    instanceDescription += ")";

    return instanceDescription;
  }
}
