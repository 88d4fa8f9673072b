/*
 * Deploys an uploaded patch archive: it either applies the archive to this server or hands it to
 * the enterprise manager for publishing to selected cluster and remote nodes. The constructor sets
 * the cache key to the upload key, so the model seen in executeProcess is the archive File that
 * UploadPatchBEExecuter stored. executeProcess selects nodes in state 1, writes an audit entry and
 * configures a PatchBuilder. It then switches the cache key to DEPLOY_CACHE_KEY and stores the
 * builder, which DeployPatchToCurrentBEExecuter later loads under the same key. Setting isStop
 * instead only stops a running publish.
 */
package zalmerio.middleware.bl.manager.administration.about.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.util.Arrays;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.patch.EnterpriseInstance;
import zalmerio.eye.patch.EnterpriseManager;
import zalmerio.eye.patch.PatchBuilder;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareMissingResourceException;

public class DeployPatchBEExecuter extends BEExecuter {

    public String getPatchFile() {
        return patchFile;
    }

    public void setPatchFile(String patchFile) {
        this.patchFile = patchFile;
    }

    @Override
    public UserContext getUserContext() {
        return userContext;
    }

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public boolean isPublishToSelf() {
        return publishToSelf;
    }

    public void setPublishToSelf(boolean publishToSelf) {
        this.publishToSelf = publishToSelf;
    }

    public UserEnvironment getEnv() {
        return env;
    }

    public void setEnv(UserEnvironment env) {
        this.env = env;
    }

    public boolean isStop() {
        return isStop;
    }

    public void setStop(boolean isStop) {
        this.isStop = isStop;
    }

    public String[] getClusterNodes() {
        return clusterNodes;
    }

    public void setClusterNodes(String[] clusterNodes) {
        this.clusterNodes = clusterNodes;
    }

    public String[] getRemoteNodes() {
        return remoteNodes;
    }

    public void setRemoteNodes(String[] remoteNodes) {
        this.remoteNodes = remoteNodes;
    }

    public Integer getNumberOfRemotePublishingThreads() {
        return numberOfRemotePublishingThreads;
    }

    public void setNumberOfRemotePublishingThreads(Integer numberOfRemotePublishingThreads) {
        this.numberOfRemotePublishingThreads = numberOfRemotePublishingThreads;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    public File getArch() {
        return arch;
    }

    public void setArch(File arch) {
        this.arch = arch;
    }

    /**
     * Key under which the configured PatchBuilder is stored; DeployPatchToCurrentBEExecuter sets
     * the same key to load it back.
     */
    public static final String DEPLOY_CACHE_KEY = "DeployPatchBEExecuter";
    private String patchFile;
    private UserContext userContext;
    /**
     * A caller may set this, but executeProcess only ever raises it to true: when the local
     * machine id is among the cluster node ids, or when both node lists are empty.
     */
    private boolean publishToSelf;
    private UserEnvironment env;
    private boolean isStop;
    private String[] clusterNodes;
    private String[] remoteNodes;
    private Integer numberOfRemotePublishingThreads;
    private HttpServletRequest request;
    /**
     * Replaced from the loaded model at the start of every run, so a value given through setArch
     * does not survive executeProcess.
     */
    private File arch;
    private PatchBuilder patchBuilder;

    public DeployPatchBEExecuter() {
        super();
        // Starts on the upload key so the model available to executeProcess is the archive File
        // kept by UploadPatchBEExecuter; executeProcess moves to DEPLOY_CACHE_KEY before storing
        // its own result.
        this.setCacheKey(UploadPatchBEExecuter.UPDATE_PATCH_KEY);
    }

    /**
     * @see zalmerio.middleware.bl.commons.core.BEExecuter#getAuditMessage()
     */
    @Override
    public AuditMessage getAuditMessage() {
        // Arrays.toString renders the node ids as, for example, "[a, b]", and a null array as
        // "null".
        return new AuditMessage(Arrays.toString(this.clusterNodes), AuditActionType.CHANGE, AuditActionContext.CONFIGURATION);
    }

    @Override
    protected Object executeProcess() throws Exception {

        // A null model means no uploaded archive is held under the upload key, and that is
        // reported as an upload problem at the end.
        if (this.model != null) {
            this.arch = (File) this.model;
            this.env = UserEnvironment.getUserEnvironment(this.request);

            EnterpriseManager enterpriseManager = EnterpriseManager.getInstance();

            // A stop request only halts the running publish and returns true; no patch file, node
            // list or archive is examined.
            if (this.isStop) {
                enterpriseManager.stopRunning();
            } else {
                // The patch file name is required here but used only in the audit text; the
                // archive itself comes from the model.
                if (StringUtil.isEmpty(this.patchFile)) {
                    throw new MiddlewareMissingResourceException("No patch file was supplied.");
                }

                String auditMessage = "publish patch with file " + this.patchFile;

                boolean hasNodes = false;

                String machineNameUid = Configuration.getMachineNameUid();

                EnterpriseInstance currentInstance = enterpriseManager.getCurrentInstance();

                if (currentInstance != null) {

                    // Selection and publishing info left from an earlier run are cleared first, so
                    // only nodes named in this request end up selected.
                    currentInstance.clearSelection(true);
                    currentInstance.clearPublishingInfo(true);

                    // only nodes in state 1 are selected for publishing
                    int numOfClusterNodes = 0;
                    // The array is iterated directly, so clusterNodes must be non-null on this
                    // path; the same holds for remoteNodes below.
                    for (String xplgClusterNodeId : this.clusterNodes) {
                        // Ids are trimmed so that a value such as " n1" still matches an instance
                        // and the machine id.
                        xplgClusterNodeId = xplgClusterNodeId.trim();

                        EnterpriseInstance tmp = currentInstance.getEnterpriseInstance(xplgClusterNodeId, true, false);

                        // Nodes that are not found or whose state is not 1 are skipped and not
                        // counted.
                        if (tmp != null && tmp.getState() == 1) {
                            numOfClusterNodes++;
                            tmp.setSelected(true);
                        }
                        // Matching the local machine id sets publishToSelf even if that node was
                        // not found or was not in state 1.
                        if (xplgClusterNodeId.equals(machineNameUid)) {
                            this.publishToSelf = true;
                        }
                    }

                    // Cluster nodes count only on a cluster configuration. Example: ids [self,
                    // other], both in state 1, give 2 nodes and hasNodes true; the id self alone
                    // gives 1 node with publishToSelf true, so hasNodes stays false and the patch
                    // is applied locally.
                    if ((numOfClusterNodes > 0) && Configuration.getInstance().isCluster()) {
                        auditMessage += ", " + numOfClusterNodes + " cluster nodes will be updated";
                        if (numOfClusterNodes > 1 || !this.publishToSelf) {
                            hasNodes = true;
                        }

                    }

                    int numOfRemoteNodes = 0;
                    // Remote ids use the other flag pair of getEnterpriseInstance, and any remote
                    // node in state 1 makes hasNodes true whatever publishToSelf is.
                    for (String xplgRemoteNodeId : this.remoteNodes) {
                        xplgRemoteNodeId = xplgRemoteNodeId.trim();
                        EnterpriseInstance tmp = currentInstance.getEnterpriseInstance(xplgRemoteNodeId, false, true);
                        if (tmp != null && tmp.getState() == 1) {
                            numOfRemoteNodes++;
                            tmp.setSelected(true);
                        }
                    }
                    if (numOfRemoteNodes > 0) {
                        auditMessage += ", " + numOfRemoteNodes + " remote nodes will be updated";
                        if (numOfRemoteNodes > 0) {
                            hasNodes = true;
                        }

                    }

                    // With no node ids at all, the deploy targets this server only.
                    if (this.clusterNodes.length == 0 && this.remoteNodes.length == 0) {
                        this.publishToSelf = true;
                    }

                    if (this.numberOfRemotePublishingThreads == null) {
                        // A missing thread count falls back to the property
                        // cluster.patch.numberOfRemotePublishingThreadsDefault, or to 10 when that
                        // property is absent.
                        this.numberOfRemotePublishingThreads = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("cluster.patch.numberOfRemotePublishingThreadsDefault", 10);
                    }

                    // The audit entry is written before the archive is checked or built, so it is
                    // recorded even when the deploy then fails.
                    AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, this.userContext, "CHANGE", "publish patch", "CONFIGURATION",
                            auditMessage);

                    // Any failure below, including a null archive and createPatch errors, is
                    // logged and replaced by one MiddlewareMissingResourceException with a fixed
                    // message; the cause appears only in the log.
                    try {
                        File tempDir = new File("temp/");

                        if (this.arch == null) {
                            throw new MiddlewareMissingResourceException(
                                    "The patch is not valid. Please contact our support team at - support@vendor.example");
                        }

                        PatchBuilder patchBuilder = new PatchBuilder(this.arch);
                        patchBuilder.setManual(true);
                        patchBuilder.setCurrentInstance(currentInstance);
                        patchBuilder.setPublish(hasNodes);
                        // Local application is requested when the local id was named or when no
                        // other node is selected; for example, hasNodes false always gives the
                        // builder publishToSelf true.
                        patchBuilder.setPublishToSelf(this.publishToSelf || !hasNodes);
                        patchBuilder.setNumberOfRemotePublishingThreads(this.numberOfRemotePublishingThreads);
                        patchBuilder.validate();

                        // The temp directory is resolved against the working directory and becomes
                        // the target only outside WAR deployment and when it already exists.
                        if (!Configuration.isWar() && tempDir.getAbsoluteFile().exists()) {
                            patchBuilder.setPatchTargetDir(tempDir.getAbsolutePath());
                        }

                        this.patchBuilder = patchBuilder;

                        // The key is switched before storeModel so the builder goes under
                        // DEPLOY_CACHE_KEY, where DeployPatchToCurrentBEExecuter looks for it.
                        // Storing happens before createPatch or startRunning, so the builder is
                        // stored even if those fail.
                        this.setCacheKey(DeployPatchBEExecuter.DEPLOY_CACHE_KEY);
                        this.storeModel();

                        // With no target nodes the patch is created here, using the request's
                        // context path and server port, with publishing turned off just before
                        // creation.
                        if (!hasNodes) {
                            String context = this.request.getContextPath();
                            int localPort = this.request.getServerPort();
                            patchBuilder.setSourceContext(context);
                            patchBuilder.setPort(localPort);
                            try {
                                patchBuilder.setPublish(false);
                                patchBuilder.createPatch();
                            } catch (Exception e) {
                                throw e;
                            }

                        } else {
                            // With target nodes the enterprise manager runs the publish with this
                            // builder; DeployPatchToCurrentBEExecuter can apply the stored builder
                            // here when its publishToSelf flag is set.
                            enterpriseManager.startRunning(patchBuilder, currentInstance);
                        }

                    } catch (Exception e) {
                        log.error("Error in deploy patch.", e);
                        throw new MiddlewareMissingResourceException("The patch is not valid. Please contact our support team at - support@vendor.example");
                    }
                } else {
                    log.error("there is no current enterprise instance");
                    throw new MiddlewareMissingResourceException("No current enterprise instance was found, so the patch was not deployed.");
                }
            }

            // Reached after a stop, a local patch creation or a started publish run.
            return true;
        } else {
            log.error("there is no arch file");
            throw new MiddlewareMissingResourceException(
                    "There was a problem uploading the patch file. Please contact our support team at - support@vendor.example");
        }
    }

    @Override
    protected Object getStoreModel() {
        // Supplies the builder made by executeProcess as the model to store; it is null until a
        // run reaches that step.
        return this.patchBuilder;
    }

}
